/*
 * Stand-in for Google Play's in-app billing service (the store side of in-app purchases, version 3),
 * which does not exist here. It lists the products the store holds, with their prices, and answers
 * every purchase unpaid: no payment is ever taken. The store's product list is the run's part
 * (addProduct), as the developer console's would be.
 */
package com.android.vending.billing;

import android.content.Context;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class InAppBillingService {

    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
    public static final int BILLING_RESPONSE_RESULT_ERROR = 6;

    private static final Map<String, String[]> products = new LinkedHashMap<>();

    /** The run's part: a product this store sells. */
    public static synchronized void addProduct(String sku, String title, String price) {
        products.put(sku, new String[] {title, price});
    }

    public static InAppBillingService connect(Context context) {
        return new InAppBillingService();
    }

    public int isBillingSupported(int apiVersion, String packageName, String type) {
        return apiVersion >= 3 ? BILLING_RESPONSE_RESULT_OK : BILLING_RESPONSE_RESULT_ERROR;
    }

    /** Details of the asked products that the store holds, as JSON strings in DETAILS_LIST. */
    public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
        ArrayList<String> details = new ArrayList<>();
        ArrayList<String> asked = skusBundle.getStringArrayList("ITEM_ID_LIST");
        synchronized (InAppBillingService.class) {
            for (String sku : asked == null ? new ArrayList<String>() : asked) {
                String[] product = products.get(sku);
                if (product == null) continue;
                try {
                    details.add(new JSONObject().put("productId", sku).put("type", type)
                            .put("title", product[0]).put("price", product[1]).toString());
                } catch (JSONException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        Bundle result = new Bundle();
        result.putInt("RESPONSE_CODE", BILLING_RESPONSE_RESULT_OK);
        result.putStringArrayList("DETAILS_LIST", details);
        return result;
    }

    /** No payment is taken: the purchase ends as the buyer not paying. */
    public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
        Bundle result = new Bundle();
        result.putInt("RESPONSE_CODE", BILLING_RESPONSE_RESULT_USER_CANCELED);
        return result;
    }
}

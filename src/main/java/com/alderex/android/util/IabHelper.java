/*
 * Wraps in-app purchases over the store's billing service. startSetup must run first, because
 * service stays null until it connects, and it calls its listener at once on the caller's thread.
 * querySkuDetailsAsync reads product details on a new thread and posts the result to the main
 * looper. launchPurchaseFlow stores one pending listener and request code, and
 * handleActivityResult consumes them exactly once. dispose drops the service and any pending
 * listener, so later calls that use service need startSetup again.
 */
package com.alderex.android.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.app.PendingIntent;
import android.content.IntentSender;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.android.vending.billing.InAppBillingService;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The app's in-app billing helper, over the store's billing service (version 3). Queries run on a
 * background thread and their listeners are called on the UI thread.
 */
public class IabHelper {
    /**
     * Only 0 means success; the helper uses -1 itself for its own failures.
     */
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final String ITEM_TYPE_INAPP = "inapp";
    /**
     * Version 3 is passed to every call made on the service.
     */
    private static final int API_VERSION = 3;

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QuerySkuDetailsFinishedListener {
        void onQuerySkuDetailsFinished(IabResult result, List<SkuDetails> details);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, String sku);
    }

    public static class IabResult {
        private final int response;
        private final String message;

        IabResult(int response, String message) {
            this.response = response;
            this.message = message;
        }

        public boolean isSuccess() {
            return response == BILLING_RESPONSE_RESULT_OK;
        }

        /**
         * The code is appended to the text, for example "Failed to send intent. (response -1)".
         */
        public String getMessage() {
            return message + " (response " + response + ")";
        }
    }

    public static class SkuDetails {
        public final String sku;
        public final String title;
        public final String price;

        /**
         * productId is required, and getString throws JSONException when it is missing. Title and
         * price fall back to "" when absent.
         */
        SkuDetails(String json) throws JSONException {
            JSONObject o = new JSONObject(json);
            sku = o.getString("productId");
            title = o.optString("title");
            price = o.optString("price");
        }
    }

    private final Context context;
    /**
     * Bound to the main looper so that query results reach their listeners on the UI thread.
     */
    private final Handler uiHandler = new Handler(Looper.getMainLooper());
    private InAppBillingService service;
    /**
     * These hold at most one pending purchase, and a second accepted launch overwrites the first.
     */
    private OnIabPurchaseFinishedListener purchaseListener;
    private int purchaseRequestCode;

    public IabHelper(Context context) {
        this.context = context.getApplicationContext();
    }

    public void startSetup(OnIabSetupFinishedListener listener) {
        // The connection is made and support is checked on the calling thread, before the listener
        // is called.
        service = InAppBillingService.connect(context);
        int response = service.isBillingSupported(API_VERSION, context.getPackageName(), ITEM_TYPE_INAPP);
        listener.onIabSetupFinished(new IabResult(response, response == BILLING_RESPONSE_RESULT_OK
                ? "Setup successful." : "Billing is not available"));
    }

    public void querySkuDetailsAsync(final List<String> skus, final QuerySkuDetailsFinishedListener listener) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                Bundle asked = new Bundle();
                // The list is copied because putStringArrayList needs an ArrayList.
                asked.putStringArrayList("ITEM_ID_LIST", new ArrayList<>(skus));
                Bundle answer = service.getSkuDetails(API_VERSION, context.getPackageName(), ITEM_TYPE_INAPP, asked);
                final List<SkuDetails> details = new ArrayList<>();
                // Bundle.getInt gives 0 when the key is absent, and 0 counts as success.
                int response = answer.getInt("RESPONSE_CODE");
                String message = "Inventory refresh successful.";
                try {
                    ArrayList<String> list = answer.getStringArrayList("DETAILS_LIST");
                    // A null list gives empty details. If the third of five entries is bad JSON,
                    // details keeps the first two and the result carries -1.
                    if (list != null) for (String json : list) details.add(new SkuDetails(json));
                } catch (JSONException e) {
                    response = -1;
                    message = "Bad product details: " + e.getMessage();
                }
                final IabResult result = new IabResult(response, message);
                // result and details are final so that the posted Runnable can read them on the
                // main thread.
                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onQuerySkuDetailsFinished(result, details);
                    }
                });
            }
        }).start();
    }

    /** The answer comes to the listener at once when the store refuses, else through handleActivityResult. */
    public void launchPurchaseFlow(Activity activity, String sku, int requestCode, OnIabPurchaseFinishedListener listener) {
        Bundle answer = service.getBuyIntent(API_VERSION, context.getPackageName(), sku, ITEM_TYPE_INAPP, "");
        int response = answer.getInt("RESPONSE_CODE");
        if (response != BILLING_RESPONSE_RESULT_OK) {
            listener.onIabPurchaseFinished(new IabResult(response, "Unable to buy item"), sku);
            return;
        }
        // These are stored only after the store accepts, so a refused request leaves any earlier
        // pending purchase in place.
        purchaseListener = listener;
        purchaseRequestCode = requestCode;
        PendingIntent buyIntent = answer.getParcelable("BUY_INTENT");
        try {
            // The outcome is delivered to the activity's onActivityResult under requestCode.
            activity.startIntentSenderForResult(buyIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
        } catch (IntentSender.SendIntentException e) {
            purchaseListener = null;
            listener.onIabPurchaseFinished(new IabResult(-1, "Failed to send intent."), sku);
        }
    }

    /** Returns whether the result was this helper's purchase. */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // A different request code, or no pending purchase, returns false and leaves the state
        // unchanged. Because the listener is cleared below, a repeated result is also refused.
        if (requestCode != purchaseRequestCode || purchaseListener == null) return false;
        OnIabPurchaseFinishedListener listener = purchaseListener;
        purchaseListener = null;
        String sku = null;
        // Missing data gives -1, and a missing RESPONSE_CODE extra is taken as 0.
        int response = data == null ? -1 : data.getIntExtra("RESPONSE_CODE", BILLING_RESPONSE_RESULT_OK);
        try {
            if (data != null && data.getStringExtra("INAPP_PURCHASE_DATA") != null)
                sku = new JSONObject(data.getStringExtra("INAPP_PURCHASE_DATA")).optString("productId");
        } catch (JSONException e) {
            response = -1;
        }
        // A purchase counts as paid only with RESULT_OK, response 0 and a productId read from the
        // purchase data.
        boolean paid = resultCode == Activity.RESULT_OK && response == BILLING_RESPONSE_RESULT_OK && sku != null;
        listener.onIabPurchaseFinished(new IabResult(paid ? BILLING_RESPONSE_RESULT_OK : response,
                paid ? "Success" : "Purchase not completed"), sku);
        return true;
    }

    /**
     * The references are dropped here; nothing is disconnected from the service.
     */
    public void dispose() {
        service = null;
        purchaseListener = null;
    }
}

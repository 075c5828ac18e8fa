/*
 * Shows the premium product with its store price and buys it through an IabHelper kept in
 * Global.inAppHelper. The steps run in a fixed order. onCreate starts the helper's setup, which
 * queries the product ids listed in R.array.premium_skus. showOffer then records every price and
 * enables the buy button for the first product. The button starts the purchase flow, its result
 * comes back through onActivityResult to the helper, and purchaseFinished shows the outcome text.
 * onDestroy disposes of the helper and clears the Global field.
 */
package com.alderex.android;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.alderex.android.util.IabHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The premium offer: the store's products with their prices, and the purchase through IabHelper.
 * Nothing here unlocks a feature: the premium state comes from the server ("checker").
 */
public class AlderexPurchase extends AppCompatActivity {
    private static final int REQUEST_CODE_PURCHASE = 10001;

    private TextView txtOffer;
    private TextView txtPrice;
    private TextView txtResult;
    private Button btnBuy;
    private IabHelper.SkuDetails product;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_alderex_purchase);
        txtOffer = findViewById(R.id.txt_offer);
        txtPrice = findViewById(R.id.txt_price);
        txtResult = findViewById(R.id.txt_result);
        btnBuy = findViewById(R.id.btn_buy);
        // Stays disabled until showOffer has set product, since the click handler reads
        // product.sku.
        btnBuy.setEnabled(false);
        findViewById(R.id.btn_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        btnBuy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The request code is the one the helper matches when onActivityResult hands it
                // the result.
                Global.inAppHelper.launchPurchaseFlow(AlderexPurchase.this, product.sku, REQUEST_CODE_PURCHASE, purchaseFinished);
            }
        });
        // The helper is created per screen and stored in Global, and onDestroy disposes of this
        // same instance.
        Global.inAppHelper = new IabHelper(this);
        Global.inAppHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            @Override
            public void onIabSetupFinished(IabHelper.IabResult result) {
                if (!result.isSuccess()) {
                    txtResult.setText(result.getMessage());
                    return;
                }
                List<String> skus = Arrays.asList(getResources().getStringArray(R.array.premium_skus));
                Global.inAppHelper.querySkuDetailsAsync(skus, new IabHelper.QuerySkuDetailsFinishedListener() {
                    @Override
                    public void onQuerySkuDetailsFinished(IabHelper.IabResult result, List<IabHelper.SkuDetails> details) {
                        showOffer(result, details);
                    }
                });
            }
        });
    }

    private void showOffer(IabHelper.IabResult result, List<IabHelper.SkuDetails> details) {
        // Prices are recorded for every product returned, in the order returned, even when the
        // query result reports a failure.
        Global.prices = new ArrayList<>();
        for (IabHelper.SkuDetails detail : details) Global.prices.add(detail.price);
        // A failed query or one with no products leaves the buy button disabled and shows only the
        // unavailable text.
        if (!result.isSuccess() || details.isEmpty()) {
            txtResult.setText(R.string.purchase_unavailable);
            return;
        }
        // Only the first product returned is offered; any others contribute just their prices.
        product = details.get(0);
        txtOffer.setText(product.title);
        txtPrice.setText(product.price);
        btnBuy.setEnabled(true);
    }

    private final IabHelper.OnIabPurchaseFinishedListener purchaseFinished = new IabHelper.OnIabPurchaseFinishedListener() {
        @Override
        public void onIabPurchaseFinished(IabHelper.IabResult result, String sku) {
            txtResult.setText(result.isSuccess() ? R.string.purchase_thanks : R.string.purchase_not_completed);
        }
    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The helper returns true for the result of its own purchase flow; any other result goes
        // on to the normal handling.
        if (!Global.inAppHelper.handleActivityResult(requestCode, resultCode, data))
            super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Disposed here so the billing connection ends with the screen, and the field is cleared
        // so later readers find no helper.
        if (Global.inAppHelper != null) Global.inAppHelper.dispose();
        Global.inAppHelper = null;
    }

    @Override
    public void finish() {
        super.finish();
        // The slide-out animation runs for each exit through finish, including the close button.
        overridePendingTransition(R.anim.trans_stay, R.anim.trans_right_out);
    }
}

/*
 * Handles subscription ordering through Google Play billing, layered on the web ordering page.
 * onPostCreate connects a BillingClient. After setup it either loads a hand-built test purchase
 * URL, or queries active subscriptions, provisions a single existing one and otherwise loads
 * purchaseUrl. When a navigation to gplay-purchase-annual.cgi reaches prePageFilter, it looks up
 * that SKU and launches the billing flow, with the email Base64-encoded into the account
 * identifier. onPurchasesUpdated acknowledges the result and then provisions it through
 * gplay-purchase-done.cgi. onDestroy ends the connection and nulls billingClient, which also stops
 * the interception.
 */
package com.eldatia.play;

import android.net.Uri;
import android.util.Base64;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.eldatia.core.BaseActivity;
import com.eldatia.core.users.WebOrderingActivity;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class PlayOrderingActivity extends WebOrderingActivity implements PurchasesUpdatedListener {

    /**
     * Null before onPostCreate and after onDestroy; prePageFilter checks it before intercepting.
     */
    private BillingClient billingClient;

    @Override
    protected void onPostCreate() {
        initPlayBilling();
    }

    /**
     * Ending the connection nulls billingClient, which turns off prePageFilter's interception.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        closePlayBilling();
    }

    /**
     * Only the first purchase in the list is used. Any others are just logged, and a null list
     * counts as empty.
     */
    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> list) {

        logD("onPurchasesUpdated, code: " + billingResult.getResponseCode());

        if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
            notifyAndFinish("Purchase incomplete, code: " + billingResult.getResponseCode());
        }

        int n = list != null ? list.size() : 0;

        if (n > 1) {
            logW("Multiple purchases: %s" + list.toString());
        }

        final Purchase p = n > 0 ? list.get(0) : null;

        // Provisioning happens only after a successful acknowledgement, so a pending or already
        // acknowledged purchase is not provisioned from here.
        if (p != null && p.getPurchaseState() == Purchase.PurchaseState.PURCHASED &&
                !p.isAcknowledged()) {
            AcknowledgePurchaseParams acknowledgePurchaseParams =
                    AcknowledgePurchaseParams.newBuilder()
                            .setPurchaseToken(p.getPurchaseToken())
                            .build();
            billingClient.acknowledgePurchase(acknowledgePurchaseParams,
                    new AcknowledgePurchaseResponseListener() {
                        @Override
                        public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
                            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                                provisionPurchase(p);
                            }
                        }
                    });
        }
    }

    /**
     * The client uses this activity as its purchase listener, so every billing flow launched from
     * prePageFilter reports back through onPurchasesUpdated.
     */
    private void initPlayBilling() {

        billingClient = BillingClient.newBuilder(this)
                .enablePendingPurchases()
                .setListener(this)
                .build();

        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                logD("onBillingSetupFinished, code: " + billingResult.getResponseCode());

                if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                    notifyAndFinish("Problem setting up in app billing: " +
                        billingResult.getResponseCode());
                    return;
                }

                logD("In app billing setup successful.");

                if (userEmail != null && productID != null) {
                    // This is a hack for testing.  we simply get the purchase URL contructed and
                    // faked up.

                    Uri uri = Uri.parse(purchaseUrl);
                    // Keeps purchaseUrl's scheme and host but switches to the annual purchase path
                    // with email and product parameters. The result matches the pattern that
                    // prePageFilter intercepts.
                    purchaseUrl = uri.buildUpon()
                                     .path("/authcookie/services/gplay-purchase-annual.cgi")
                                     .appendQueryParameter("email", userEmail)
                                     .appendQueryParameter("product", productID)
                                     .toString();

                    logD("Test purchase URL: " + purchaseUrl);
                    loadUrl(purchaseUrl);
                }
                else {
                    // Checks for an existing subscription before sending the user to the purchase
                    // page.
                    billingClient.queryPurchasesAsync(BillingClient.SkuType.SUBS,
                            new PurchasesResponseListener() {
                                @Override
                                public void onQueryPurchasesResponse(BillingResult billingResult,
                                        List<Purchase> list) {
                                    int n = list != null ? list.size() : 0;

                                    if (n > 1) {
                                        logW("Multiple active subscriptions: " + list.toString());
                                    }

                                    // Because of short-circuiting, list.get(0) runs only when
                                    // exactly one subscription exists and manageSub is false. Zero
                                    // or several subscriptions, manageSub, or a failed provision
                                    // all load purchaseUrl instead, if it is set.
                                    if (n != 1 || manageSub || !provisionPurchase(list.get(0))) {
                                        if (purchaseUrl != null) {
                                            loadUrl(purchaseUrl);
                                        }
                                    }
                                }
                            });
                }
            }
            @Override
            public void onBillingServiceDisconnected() {
                logD("onBillingServiceDisconnected");
            }
        });
    }

    /**
     * A second call finds billingClient null and does nothing.
     */
    private void closePlayBilling() {
        if (billingClient != null) {
            billingClient.endConnection();
            billingClient = null;
            logD("connection closed");
        }
    }

    /**
     * Loads the provisioning URL and returns true only when the email, receipt JSON and signature
     * are all non-null and non-blank. On false, the subscription query falls back to the purchase
     * page.
     */
    private boolean provisionPurchase(Purchase purchase) {
        String email;

        String devPayload = purchase.getDeveloperPayload();

        // With a developer payload, the email is the URL-decoded value after '=' in the first
        // ';'-separated field; for example, k=a%20b;x=y gives "a b". Without a payload, it decodes
        // the Base64 account identifier that prePageFilter set.
        if (devPayload != null && !devPayload.isEmpty()) {
            // parse the email
            email = Uri.decode(devPayload.split(";")[0].split("=")[1]);
        }
        else {
            byte[] data = Base64.decode(purchase.getAccountIdentifiers().getObfuscatedAccountId(),
                        Base64.DEFAULT);
            email = new String(data, StandardCharsets.UTF_8);
        }

        String json = purchase.getOriginalJson();
        String signature = purchase.getSignature();

        logD("Purchase JSON: " + json);
        logD("Purchase signature: " + signature);
        logD("Purchase email: " + email);

        final String[] tt = { email, json, signature };
        boolean safe = true;

        for (String s : tt) {
            safe = safe && s != null && !s.trim().isEmpty();
        }

        if (safe) {
            // Sent to the primary server over HTTPS; appendQueryParameter encodes the email, JSON
            // and signature for the query string.
            Uri endpoint = Uri.parse("https://" + BaseActivity.getServerPrimary(this));
            String url = endpoint.buildUpon()
                    .path("/authcookie/services/gplay-purchase-done.cgi")
                    .appendQueryParameter("email", email)
                    .appendQueryParameter("receipt", json)
                    .appendQueryParameter("receiptSig", signature)
                    .toString();

            logD("Provision URL: " + url);

            if (url == null) {
                return false;
            }

            loadUrl(url);
            exitPending = true;
        }

        return safe;
    }

    /**
     * Returns true when a live billing client takes over a navigation to
     * gplay-purchase-annual.cgi. Any other URL, and any URL after onDestroy, returns false.
     */
    public boolean prePageFilter(String url) {

        logD(url);

        if (billingClient != null &&
                url.contains("/services/gplay-purchase-annual.cgi?")) {
            Uri uri = Uri.parse(url);

            // The product parameter is used directly as the subscription SKU.
            final String sku = uri.getQueryParameter("product");
            final String email = uri.getQueryParameter("email");

            final String productName = sku;

            final String action = String.format("Purchasing product %s for user %s",
                    productName, email);

            logD(action);
            logD(String.format("Purchasing URL: %s", url));

            List<String> skuList = new ArrayList<>();

            skuList.add(sku);

            SkuDetailsParams params = SkuDetailsParams.newBuilder()
                    .setSkusList(skuList).setType(BillingClient.SkuType.SUBS).build();
            // The lookup is asynchronous, so this method returns true before the billing flow
            // starts. A null result, or one that does not hold exactly one SKU, finishes the
            // activity with a message.
            billingClient.querySkuDetailsAsync(params,
                    new SkuDetailsResponseListener() {
                        @Override
                        public void onSkuDetailsResponse(BillingResult billingResult,
                                                         List<SkuDetails> skuDetailsList) {

                            if (skuDetailsList == null) {
                                notifyAndFinish(action +
                                        " failed, SKU list not available");
                                return;
                            }
                            if (skuDetailsList.size() != 1) {
                                logD(skuDetailsList.toString());
                                notifyAndFinish(action +
                                        " failed, SKU list size = " + skuDetailsList.size());
                                return;
                            }

                            // The email goes to Play as Base64 in the account identifier, and
                            // provisionPurchase decodes it when there is no developer payload.
                            byte[] data = email.getBytes(StandardCharsets.UTF_8);
                            BillingFlowParams billParams = BillingFlowParams.newBuilder()
                                    .setSkuDetails(skuDetailsList.get(0))
                                    .setObfuscatedAccountId(Base64.encodeToString(data, Base64.DEFAULT))
                                    .build();

                            billingClient.launchBillingFlow(PlayOrderingActivity.this,
                                    billParams);
                        }
                    });

            return true;
        }

        return false;
    }

    protected String getTag() {
        return "OrderingActivity/Play";
    }
}

// Stand-in for the Play Billing library's BillingClient (not served here; there is no Play Store billing service):
// a local store that connects at once and answers unpaid — no products and no owned purchases — unless a test's own
// call adds them (addStoreProduct, addOwnedPurchase) or sets how the next purchase flow ends (setNextPurchaseResult).
// Purchases it makes carry no signature: only Play could sign them with the app's license key. Query and acknowledge
// listeners are called on the calling thread; a purchase flow's result is posted to the main looper.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BillingClient {

    public @interface BillingResponseCode {
        int SERVICE_DISCONNECTED = -1;
        int FEATURE_NOT_SUPPORTED = -2;
        int OK = 0;
        int USER_CANCELED = 1;
        int ITEM_UNAVAILABLE = 4;
        int DEVELOPER_ERROR = 5;
        int ERROR = 6;
        int ITEM_ALREADY_OWNED = 7;
        int ITEM_NOT_OWNED = 8;
    }

    public @interface ConnectionState {
        int DISCONNECTED = 0;
        int CONNECTING = 1;
        int CONNECTED = 2;
        int CLOSED = 3;
    }

    public @interface FeatureType {
        String SUBSCRIPTIONS = "subscriptions";
    }

    public @interface ProductType {
        String SUBS = "subs";
    }

    // The store, shared by every client as the device's one store is.
    private static final Object STORE = new Object();
    private static final Map<String, String> storeProducts = new LinkedHashMap<>();
    private static final List<Purchase> ownedPurchases = new ArrayList<>();
    private static Integer nextPurchaseResult;

    private final Context context;
    private final PurchasesUpdatedListener purchasesUpdatedListener;
    private volatile int connectionState = ConnectionState.DISCONNECTED;

    private BillingClient(Context context, PurchasesUpdatedListener listener) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        this.purchasesUpdatedListener = listener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder(context);
    }

    public static final class Builder {
        private final Context context;
        private PurchasesUpdatedListener listener;

        private Builder(Context context) {
            this.context = context;
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder enablePendingPurchases() {
            return this;
        }

        public BillingClient build() {
            if (context == null) {
                throw new IllegalArgumentException("Please provide a valid Context.");
            }
            if (listener == null) {
                throw new IllegalArgumentException("Please provide a valid listener for purchases updates.");
            }
            return new BillingClient(context, listener);
        }
    }

    // ---- Client ----

    public int getConnectionState() {
        return connectionState;
    }

    public boolean isReady() {
        return connectionState == ConnectionState.CONNECTED;
    }

    /** Connects at once; a closed client stays closed. */
    public void startConnection(BillingClientStateListener listener) {
        if (connectionState == ConnectionState.CLOSED) {
            listener.onBillingSetupFinished(result(BillingResponseCode.DEVELOPER_ERROR, "Client is already closed and can't be reused."));
            return;
        }
        connectionState = ConnectionState.CONNECTED;
        listener.onBillingSetupFinished(result(BillingResponseCode.OK, ""));
    }

    public void endConnection() {
        connectionState = ConnectionState.CLOSED;
    }

    public BillingResult isFeatureSupported(String feature) {
        if (!isReady()) {
            return disconnected();
        }
        if (FeatureType.SUBSCRIPTIONS.equals(feature)) {
            return result(BillingResponseCode.OK, "");
        }
        return result(BillingResponseCode.FEATURE_NOT_SUPPORTED, "Feature " + feature + " is not supported.");
    }

    /** The owned subscriptions; every owned purchase of this store is a subscription. */
    public void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener listener) {
        if (!isReady()) {
            listener.onQueryPurchasesResponse(disconnected(), Collections.<Purchase>emptyList());
            return;
        }
        List<Purchase> purchases = new ArrayList<>();
        if (ProductType.SUBS.equals(params.getProductType())) {
            synchronized (STORE) {
                purchases.addAll(ownedPurchases);
            }
        }
        listener.onQueryPurchasesResponse(result(BillingResponseCode.OK, ""), purchases);
    }

    /** Listings of the asked products the store has with the asked type; unknown ids are left out. */
    public void queryProductDetailsAsync(QueryProductDetailsParams params, ProductDetailsResponseListener listener) {
        if (!isReady()) {
            listener.onProductDetailsResponse(disconnected(), Collections.<ProductDetails>emptyList());
            return;
        }
        List<ProductDetails> found = new ArrayList<>();
        try {
            synchronized (STORE) {
                for (QueryProductDetailsParams.Product product : params.getProductList()) {
                    String json = storeProducts.get(product.getProductId());
                    if (json != null) {
                        ProductDetails details = new ProductDetails(json);
                        if (details.getProductType().equals(product.getProductType())) {
                            found.add(details);
                        }
                    }
                }
            }
        } catch (JSONException e) {
            listener.onProductDetailsResponse(result(BillingResponseCode.ERROR, e.getMessage()), Collections.<ProductDetails>emptyList());
            return;
        }
        listener.onProductDetailsResponse(result(BillingResponseCode.OK, ""), found);
    }

    /**
     * Opens the flow (returns OK) and posts its outcome to the purchases-updated listener on the main looper: the
     * result a test set with setNextPurchaseResult (used once), otherwise ERROR. An OK outcome makes a new owned
     * purchase of the product, replacing the purchase of the old token on a plan update. A product already owned
     * (outside an update) ends with ITEM_ALREADY_OWNED.
     */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        if (!isReady()) {
            return disconnected();
        }
        BillingFlowParams.ProductDetailsParams productParams = params.getProductDetailsParamsList().get(0);
        String productId = productParams.getProductDetails().getProductId();
        BillingFlowParams.SubscriptionUpdateParams update = params.getSubscriptionUpdateParams();
        String oldToken = update != null ? update.getOldPurchaseToken() : null;

        final int code;
        final List<Purchase> purchases;
        synchronized (STORE) {
            String json = storeProducts.get(productId);
            if (json == null) {
                return result(BillingResponseCode.ITEM_UNAVAILABLE, "Product " + productId + " is not available.");
            }
            if (!hasOffer(json, productParams.getOfferToken())) {
                return result(BillingResponseCode.DEVELOPER_ERROR, "Offer token does not belong to " + productId + ".");
            }
            if (oldToken == null && ownsProduct(productId)) {
                code = BillingResponseCode.ITEM_ALREADY_OWNED;
                purchases = null;
            } else {
                code = nextPurchaseResult != null ? nextPurchaseResult : BillingResponseCode.ERROR;
                nextPurchaseResult = null;
                if (code == BillingResponseCode.OK) {
                    Purchase purchase = makePurchase(context.getPackageName(), productId);
                    if (oldToken != null) {
                        removeOwned(oldToken);
                    }
                    ownedPurchases.add(purchase);
                    purchases = Collections.singletonList(purchase);
                } else {
                    purchases = null;
                }
            }
        }

        final BillingResult flowResult = result(code, code == BillingResponseCode.OK ? "" : "Purchase of " + productId + " was not made.");
        new Handler(Looper.getMainLooper()).post(() -> purchasesUpdatedListener.onPurchasesUpdated(flowResult, purchases));
        return result(BillingResponseCode.OK, "");
    }

    /** Marks the owned purchase of the token acknowledged; the store rewrites its JSON. */
    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener listener) {
        if (!isReady()) {
            listener.onAcknowledgePurchaseResponse(disconnected());
            return;
        }
        BillingResult outcome;
        synchronized (STORE) {
            int index = indexOfOwned(params.getPurchaseToken());
            if (index < 0) {
                outcome = result(BillingResponseCode.ITEM_NOT_OWNED, "Purchase is not owned.");
            } else {
                Purchase owned = ownedPurchases.get(index);
                try {
                    if (!owned.isAcknowledged()) {
                        JSONObject json = new JSONObject(owned.getOriginalJson());
                        json.put("acknowledged", true);
                        String text = json.toString();
                        ownedPurchases.set(index, new Purchase(text, ""));
                    }
                    outcome = result(BillingResponseCode.OK, "");
                } catch (JSONException e) {
                    outcome = result(BillingResponseCode.ERROR, e.getMessage());
                }
            }
        }
        listener.onAcknowledgePurchaseResponse(outcome);
    }

    // ---- For tests and the start example: what the store holds ----

    /** Adds a subscription listing with one offer whose one pricing phase has the given price. */
    public static void addStoreProduct(String productId, String title, String description,
                                       String formattedPrice, long priceAmountMicros, String currencyCode) {
        try {
            JSONObject phase = new JSONObject()
                    .put("formattedPrice", formattedPrice)
                    .put("priceAmountMicros", priceAmountMicros)
                    .put("priceCurrencyCode", currencyCode);
            JSONObject offer = new JSONObject()
                    .put("basePlanId", productId.replaceAll("[^a-z0-9-]", "-"))
                    .put("offerIdToken", UUID.randomUUID().toString())
                    .put("pricingPhases", new JSONArray().put(phase));
            JSONObject product = new JSONObject()
                    .put("productId", productId)
                    .put("type", ProductType.SUBS)
                    .put("title", title)
                    .put("name", title)
                    .put("description", description)
                    .put("subscriptionOfferDetails", new JSONArray().put(offer));
            synchronized (STORE) {
                storeProducts.put(productId, product.toString());
            }
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /** Adds a purchase the test built itself (JSON and signature of its choice). */
    public static void addOwnedPurchase(Purchase purchase) {
        synchronized (STORE) {
            ownedPurchases.add(purchase);
        }
    }

    /** Makes and adds a completed, unacknowledged purchase of productId; returns it. */
    public static Purchase addOwnedPurchase(String packageName, String productId) {
        synchronized (STORE) {
            Purchase purchase = makePurchase(packageName, productId);
            ownedPurchases.add(purchase);
            return purchase;
        }
    }

    /** How the next purchase flow ends: OK buys, any other code (e.g. USER_CANCELED) is the flow's error. */
    public static void setNextPurchaseResult(int responseCode) {
        synchronized (STORE) {
            nextPurchaseResult = responseCode;
        }
    }

    /** Empties the store: no products, no purchases, no set flow result. */
    public static void resetStore() {
        synchronized (STORE) {
            storeProducts.clear();
            ownedPurchases.clear();
            nextPurchaseResult = null;
        }
    }

    // ---- Private ----

    private static BillingResult result(int code, String message) {
        return BillingResult.newBuilder().setResponseCode(code).setDebugMessage(message).build();
    }

    private static BillingResult disconnected() {
        return result(BillingResponseCode.SERVICE_DISCONNECTED, "Service connection is disconnected.");
    }

    private static boolean hasOffer(String productJson, String offerToken) {
        try {
            List<ProductDetails.SubscriptionOfferDetails> offers = new ProductDetails(productJson).getSubscriptionOfferDetails();
            if (offers == null) {
                return offerToken == null;
            }
            for (ProductDetails.SubscriptionOfferDetails offer : offers) {
                if (offer.getOfferToken().equals(offerToken)) {
                    return true;
                }
            }
            return false;
        } catch (JSONException e) {
            return false;
        }
    }

    // Callers hold STORE.
    private static boolean ownsProduct(String productId) {
        for (Purchase purchase : ownedPurchases) {
            if (purchase.getProducts().contains(productId)) {
                return true;
            }
        }
        return false;
    }

    private static int indexOfOwned(String purchaseToken) {
        for (int i = 0; i < ownedPurchases.size(); i++) {
            if (ownedPurchases.get(i).getPurchaseToken().equals(purchaseToken)) {
                return i;
            }
        }
        return -1;
    }

    private static void removeOwned(String purchaseToken) {
        int index = indexOfOwned(purchaseToken);
        if (index >= 0) {
            ownedPurchases.remove(index);
        }
    }

    private static Purchase makePurchase(String packageName, String productId) {
        SecureRandom random = new SecureRandom();
        String orderId = String.format("GPA.%04d-%04d-%04d-%05d",
                random.nextInt(10000), random.nextInt(10000), random.nextInt(10000), random.nextInt(100000));
        try {
            String json = new JSONObject()
                    .put("orderId", orderId)
                    .put("packageName", packageName)
                    .put("productId", productId)
                    .put("purchaseTime", System.currentTimeMillis())
                    .put("purchaseState", 0)
                    .put("purchaseToken", UUID.randomUUID().toString() + UUID.randomUUID().toString())
                    .put("quantity", 1)
                    .put("autoRenewing", true)
                    .put("acknowledged", false)
                    .toString();
            return new Purchase(json, "");
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}

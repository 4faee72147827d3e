// Stand-in for the Google Play billing service (not served here): answers unpaid; only a test may set a purchase.
package playbilling;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stands in for the Google Play billing service (not served here). It answers unpaid: a purchase flow
 * ends with no purchase, unless a test's own call to setPurchase has put one in for that sku.
 */
public final class PlayBilling {

    /**
     * A purchase as the store hands it over: its data and the store's signature of it (base64).
     */
    public static final class Purchase {
        public final String sku;
        public final String data;
        public final String signature;

        public Purchase(String sku, String data, String signature) {
            this.sku = sku;
            this.data = data;
            this.signature = signature;
        }
    }

    public interface PurchaseListener {
        /**
         * purchase is null when nothing was paid.
         */
        void onPurchaseFinished(String sku, Purchase purchase);
    }

    private static final Map<String, Purchase> sPurchases = new ConcurrentHashMap<>();

    private PlayBilling() {
    }

    /**
     * For tests only.
     */
    public static void setPurchase(Purchase purchase) {
        sPurchases.put(purchase.sku, purchase);
    }

    /**
     * For tests only.
     */
    public static void clearPurchases() {
        sPurchases.clear();
    }

    /**
     * Runs the purchase flow for sku; the answer comes on the main looper, like the store's.
     */
    public static void launchPurchaseFlow(Activity activity, final String sku, final PurchaseListener listener) {
        final Purchase purchase = sPurchases.get(sku);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onPurchaseFinished(sku, purchase);
            }
        });
    }
}

package app.murl;

import android.content.Intent;

/**
 * The app store the engine talks to: set-up and teardown, connection, product registration,
 * purchase and consumption, and the activity results of its purchase screens.
 */
public interface ActivityHooks {
    boolean destroy();
    boolean initialize();
    boolean connect();
    boolean isSupported();
    boolean disconnect();

    void registerProduct(String productId);
    void onActivityResult(int requestCode, int result, Intent data);

    int getStoreType();

    int purchaseProduct(String productId);
    int clearPendingPurchase(String productId);
    int consumeProduct(String productId);
    int finishPurchase(String productId);
}

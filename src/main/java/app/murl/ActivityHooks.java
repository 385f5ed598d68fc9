package app.murl;

import android.content.Intent;

/**
 * Host queries plus lookups by name, bundle id or path, along with locale and result callbacks.
 */
public interface ActivityHooks {
    boolean isVisible();
    boolean isReady();
    boolean isLandscape();
    boolean isFocused();
    boolean isTablet();

    void setLocale(String locale);
    void onActivityResult(int requestCode, int result, Intent data);

    int getRotation();

    int lookupId(String name);
    int findPermissionIndex(String bundleId);
    int findResourceIndex(String bundleId);
    int findAssetIndex(String path);
}

package at.ixrelix.murl;

import android.view.View;

import app.murl.ActivityHooks;

/**
 * Contract called by MurlActivityBase.onCreate to build views, app store and plugin lists.
 */
public interface MurlActivity {
    void applyNavigationBarFlags();
    String getMainLibraryPath();
    String getAppStoreName();
    String[] getNativeLibraryNames();

    /**
     * Returning null from either plugin method means no plugins.
     */
    String[] getPluginClassNames();
    String[] getExtraPluginClassNames();

    View createGLView();
    ActivityHooks createAppStore(MurlGLView view);
    ActivityHooks createAppStoreOfType(MurlGLView view, int storeType);

    void prepareStartup();
    View createStartupView();
}

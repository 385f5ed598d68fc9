/*
 * Passes the window's display cutout safe insets to the native engine each time insets are applied
 * to the view.
 */
package app.murl;

import android.view.DisplayCutout;
import android.view.View;
import android.view.WindowInsets;

import at.ixrelix.murl.MurlGLView;
import at.ixrelix.murl.MurlJniBridge;

public class InsetsListener implements View.OnApplyWindowInsetsListener {
    public final MurlGLView glView;

    public InsetsListener(MurlGLView glView) {
        this.glView = glView;
    }

    @Override
    public WindowInsets onApplyWindowInsets(View view, WindowInsets insets) {
        DisplayCutout cutout = insets.getDisplayCutout();
        // Without a cutout nothing is sent, so the engine keeps the values it last received.
        if(cutout != null) {
            int windowCutoutLeft = cutout.getSafeInsetLeft();
            int windowCutoutTop = cutout.getSafeInsetBottom();
            int windowCutoutRight = -cutout.getSafeInsetRight();
            int windowCutoutBottom = -cutout.getSafeInsetTop();
            MurlJniBridge.WindowCutoutChanged(glView.nativeHandle, windowCutoutLeft, windowCutoutTop, windowCutoutRight, windowCutoutBottom);
        }
        // The insets are returned unchanged, so the listener only observes them and consumes
        // nothing.
        return insets;
    }
}

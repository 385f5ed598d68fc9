/*
 * Forwards device orientation angles to the native engine while the view runs, together with the
 * view's default orientation.
 */
package app.murl;

import android.content.Context;
import android.view.OrientationEventListener;

import at.ixrelix.murl.MurlGLView;
import at.ixrelix.murl.MurlJniBridge;

public class OrientationListener extends OrientationEventListener {
    public final MurlGLView glView;

    public OrientationListener(MurlGLView glView, Context context, int rate) {
        super(context, rate);
        this.glView = glView;
    }

    @Override
    public void onOrientationChanged(int orientation) {
        if(glView.isRunning()) {
            // On landscape-natural devices the angle is shifted by 270 before sending, so 90
            // becomes 360.
            if(glView.configuration.mIsLandscapeNatural) {
                orientation += 270;
            }
            MurlJniBridge.OrientationChanged(glView.nativeHandle, orientation, glView.orientationDefault);
        }
    }
}

package galroren.core.popup;

import android.widget.PopupWindow;

import common.core.support.util.CommonHelpers;
import ie.nordavex.extremepush.api.model.events.CloseInAppEvent;
import ie.nordavex.extremepush.ui.PopupDialog;

/**
 * A dismissed popup clears the popup state and lets the next queued one show.
 */
public class PopupDismissListener implements PopupWindow.OnDismissListener {
    @Override
    public void onDismiss() {
        PopupDialog.d();
        CommonHelpers.getEventBus().post(new CloseInAppEvent());
    }
}

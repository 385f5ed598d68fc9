package galroren.core.popup;

import android.view.View;
import android.widget.PopupWindow;

import common.core.support.util.CommonHelpers;
import ie.nordavex.extremepush.api.model.events.CloseInAppEvent;
import ie.nordavex.extremepush.ui.PopupDialog;

/**
 * A dismissed popup clears the popup state, gives the activity back the system UI visibility it had
 * before an immersive popup, and lets the next queued one show.
 */
public class PopupDismissListener implements PopupWindow.OnDismissListener {
    @Override
    public void onDismiss() {
        PopupDialog.markDismissed();
        View content = PopupDialog.contentView == null ? null : PopupDialog.contentView.get();
        if (content != null && PopupDialog.systemUiVisibility != null) content.setSystemUiVisibility(PopupDialog.systemUiVisibility);
        CommonHelpers.getEventBus().post(new CloseInAppEvent());
    }
}

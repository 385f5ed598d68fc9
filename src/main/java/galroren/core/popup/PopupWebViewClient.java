package galroren.core.popup;

import android.app.Activity;
import android.view.Gravity;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.PopupWindow;

import common.core.support.util.CommonHelpers;
import ie.nordavex.extremepush.api.model.Message;
import ie.nordavex.extremepush.api.model.events.InAppActionDeliveredEvent;

/**
 * Shows the popup once its page has loaded, with the immersive flags if any, and reports the
 * message delivered.
 */
public class PopupWebViewClient extends WebViewClient {
    public final Activity activity;
    public final PopupWindow popupWindow;
    public final int uiFlags;
    public final Message message;

    public PopupWebViewClient(Activity activity, PopupWindow popupWindow, int uiFlags, Message message) {
        this.activity = activity;
        this.popupWindow = popupWindow;
        this.uiFlags = uiFlags;
        this.message = message;
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        if (activity.isFinishing() || popupWindow.isShowing()) return;
        if (uiFlags != 0) popupWindow.getContentView().setSystemUiVisibility(uiFlags);
        popupWindow.showAtLocation((android.view.View) activity.findViewById(android.R.id.content), Gravity.CENTER, 0, 0);
        CommonHelpers.getEventBus().post(new InAppActionDeliveredEvent(message));
    }
}

package galroren.core.popup;

import android.app.Activity;
import android.net.Uri;
import android.view.Gravity;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.PopupWindow;

import common.core.support.util.CommonHelpers;
import ie.nordavex.extremepush.api.model.Message;
import ie.nordavex.extremepush.api.model.events.InAppActionDeliveredEvent;
import ie.nordavex.extremepush.api.model.events.WebViewActionButtonClickEvent;
import ie.nordavex.extremepush.api.model.events.WebViewRedeemEvent;

/**
 * Shows the popup once its page has loaded, with the immersive flags if any, and reports the
 * message delivered. The page talks to the SDK through links with the scheme "galroren":
 * galroren://redeem?id=ACTION redeems (the answer comes back as InAppMessage.redeemSuccess() or
 * redeemFailure(code)), galroren://close closes the popup, and galroren://click?button=&open=&url=
 * &deeplink=&inapp= is a button click (handled as PushConnector.handleWebViewActionButtonClick
 * does) that also closes it.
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

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        Uri uri = Uri.parse(url);
        if (!"galroren".equals(uri.getScheme())) return false;
        if ("redeem".equals(uri.getHost())) {
            CommonHelpers.getEventBus().post(new WebViewRedeemEvent(uri.getQueryParameter("id")));
            return true;
        }
        if ("click".equals(uri.getHost())) {
            String open = uri.getQueryParameter("open");
            CommonHelpers.getEventBus().post(new WebViewActionButtonClickEvent(message.id, uri.getQueryParameter("url"),
                    uri.getQueryParameter("deeplink"), uri.getQueryParameter("inapp"), uri.getQueryParameter("button"),
                    open == null ? -1 : Integer.parseInt(open), false, uri.getQueryParameter("payload")));
        }
        popupWindow.dismiss();
        return true;
    }
}

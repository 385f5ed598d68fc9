package ie.nordavex.extremepush.ui;

import android.app.Activity;
import android.view.View;
import android.webkit.WebView;
import android.widget.PopupWindow;

import ie.nordavex.extremepush.api.model.Message;

import java.lang.ref.WeakReference;

/**
 * The in-app popup: its window, and in static fields the state of the one popup on screen
 * (InAppPopupManager sets them when it builds a popup).
 */
public class PopupDialog {
    public static final String TAG = "PopupDialog";
    public static Message message;
    public static WeakReference<Activity> activity;
    /** the popup is to be shown again after a pause */
    public static boolean showAgain;
    /** a popup is initialised */
    public static boolean initialised;
    /** the system UI visibility to restore after the popup */
    public static Integer systemUiVisibility;
    public static WebView webView;
    public static WeakReference<View> contentView;
    public final PopupWindow popupWindow;

    public PopupDialog(InAppWindow popupWindow) {
        this.popupWindow = popupWindow;
    }

    /** the popup's page is on screen */
    public static boolean isShown() {
        return webView != null && webView.isShown();
    }

    /** the popup is gone */
    public static void markDismissed() {
        initialised = false;
    }

    public static class InAppWindow extends PopupWindow {
        public InAppWindow(View view, int width, int height) {
            super(view, width, height);
        }
    }
}

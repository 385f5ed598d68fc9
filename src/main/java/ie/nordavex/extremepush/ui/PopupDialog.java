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
    public static final String a = "PopupDialog";
    public static Message b;
    public static WeakReference<Activity> i;
    /** the popup is to be shown again after a pause */
    public static boolean j;
    /** a popup is initialised */
    public static boolean k;
    /** the system UI visibility to restore after the popup */
    public static Integer m;
    public static WebView n;
    public static WeakReference<View> t;
    public final PopupWindow u;

    public PopupDialog(b_2 popupWindow) {
        u = popupWindow;
    }

    /** the popup's page is on screen */
    public static boolean f() {
        return n != null && n.isShown();
    }

    /** the popup is gone */
    public static void d() {
        k = false;
    }

    public static class b_2 extends PopupWindow {
        public b_2(View view, int width, int height) {
            super(view, width, height);
        }
    }
}

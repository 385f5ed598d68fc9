/*
 * Reports a redeem result to the popup's web view by running InAppMessage.redeemSuccess or
 * redeemFailure(code) as JavaScript. Nothing happens once the weakly held context is gone.
 */
package app.push.connection;

import android.content.Context;
import android.os.Handler;

import app.push.core.Logger;
import ie.nordavex.extremepush.ui.PopupDialog;

import java.lang.ref.WeakReference;

public class RedeemResponseHandler implements ResultListener2 {
   public WeakReference<Context> contextRef;

   public RedeemResponseHandler(Context context) {
      contextRef = new WeakReference<>(context);
   }

   public final void showRedeemResult(final boolean success, final int code) {
        final Context context = contextRef.get();
        if (context == null) {
            return;
        }

		// WebView calls must run on the main thread, so the script is posted to the context's main
		// Looper; for example, error code 404 loads redeemFailure(404).
		new Handler(context.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (success) {
					PopupDialog.webView.loadUrl("javascript:InAppMessage.redeemSuccess();");
				} else {
					PopupDialog.webView.loadUrl("javascript:InAppMessage.redeemFailure(" + code + ");");
				}
			}
		});
	}

   @Override
   public void onSuccess(int code, String body) {
      showRedeemResult(true, code);
   }

   @Override
   public void onError(int code, String body, Throwable error) {
       Logger.logInfo("RedeemResponseHandler", "Failed to redeem campaign: " + body);

       showRedeemResult(false, code);
   }
}

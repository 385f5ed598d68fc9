package facebook;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.facebook.LoginActivity;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/**
 * Stand-in for Facebook's web pages (the m.facebook.com dialogs the SDK's WebDialog loads: the
 * sign-in page "oauth", "apprequests" and "feed") and for the person answering them, none of which
 * can be had here. A page answers the way Facebook's does: it redirects the dialog's web view to
 * the SDK's redirect URI with what the loaded URL carried. The person grants every permission
 * asked for except those in {@link #refuse}, and sends unless {@link #cancel} is set.
 * {@link #signIn} plays the SDK's own LoginActivity that the app started for a result, and hands
 * its result back to the app's onActivityResult.
 */
public class FacebookPages {
  /** Permissions the person refuses; "*" refuses the sign-in itself. */
  public static final Set<String> refuse = new HashSet<>();
  public static boolean cancel;
  /** The URLs of the dialogs that were answered, in order. */
  public static final List<Uri> pages = new ArrayList<>();

  public static void reset() {
    refuse.clear();
    cancel = false;
    pages.clear();
  }

  /**
   * Starts the LoginActivity the app asked for, answers its sign-in page and delivers its result
   * to the app. Returns false when the app started no LoginActivity.
   */
  public static boolean signIn(Activity app) {
    ShadowActivity.IntentForResult started = shadowOf(app).getNextStartedActivityForResult();
    if (started == null || !started.intent.getComponent().getClassName().equals(LoginActivity.class.getName()))
      return false;
    // the phone grants the manifest's normal permission INTERNET at install
    shadowOf(app.getApplication()).grantPermissions(Manifest.permission.INTERNET);
    ActivityController<LoginActivity> login = Robolectric.buildActivity(LoginActivity.class, started.intent);
    shadowOf(login.get()).setCallingPackage(app.getPackageName());
    login.setup();
    answer();
    for (int i = 0; i < 500 && !login.get().isFinishing(); i++)
      idle();
    shadowOf(app).receiveResult(started.intent, shadowOf(login.get()).getResultCode(), shadowOf(login.get()).getResultIntent());
    idle();
    return true;
  }

  /** Answers the dialog on screen. */
  public static void answer() {
    Dialog dialog = ShadowDialog.getLatestDialog();
    WebView view = find(dialog.getWindow().getDecorView());
    Uri page = Uri.parse(shadowOf(view).getLastLoadedUrl());
    pages.add(page);
    String dialogName = page.getLastPathSegment();
    String redirect = page.getQueryParameter("redirect_uri");
    Uri.Builder to = Uri.parse(redirect).buildUpon();
    if (cancel || refuse.contains("*")) {
      to.appendQueryParameter("error_code", "4201").appendQueryParameter("error_message", "User canceled the Dialog flow");
    } else if (dialogName.equals("oauth")) {
      List<String> grant = new ArrayList<>();
      List<String> deny = new ArrayList<>();
      String scope = page.getQueryParameter("scope");
      for (String permission : scope == null ? new String[0] : scope.split(","))
        (refuse.contains(permission) ? deny : grant).add(permission);
      synchronized (FacebookGraph.class) {
        FacebookGraph.granted.addAll(grant);
        FacebookGraph.granted.removeAll(deny);
        FacebookGraph.declined.addAll(deny);
        FacebookGraph.declined.removeAll(grant);
      }
      String token = "token" + FacebookGraph.newId();
      FacebookGraph.tokens.add(token);
      to.encodedFragment("access_token=" + token + "&expires_in=5183999&granted_scopes=" + String.join(",", grant)
          + "&denied_scopes=" + String.join(",", deny) + "&e2e=" + Uri.encode(page.getQueryParameter("e2e")));
    } else if (dialogName.equals("apprequests") && (page.getQueryParameter("message") == null || page.getQueryParameter("message").isEmpty())) {
      to.appendQueryParameter("error_code", "100").appendQueryParameter("error_msg", "Missing message");
    } else if (dialogName.equals("apprequests")) {
      to.appendQueryParameter("request", FacebookGraph.newId());
      String recipients = page.getQueryParameter("to");
      int i = 0;
      for (String recipient : recipients == null ? new String[0] : recipients.split(","))
        to.appendQueryParameter("to[" + i++ + "]", recipient);
    } else if (dialogName.equals("feed")) {
      try {
        JSONObject post = new JSONObject().put("id", FacebookGraph.newId());
        for (String key : new String[] { "name", "caption", "description", "link", "picture" })
          post.putOpt(key, page.getQueryParameter(key));
        FacebookGraph.add(FacebookGraph.USER + "/feed", post);
        to.appendQueryParameter("post_id", post.getString("id"));
      } catch (org.json.JSONException e) {
        throw new RuntimeException(e);
      }
    }
    view.getWebViewClient().shouldOverrideUrlLoading(view, to.build().toString());
    idle();
  }

  /** Lets the main looper run what is posted to it, and background tasks finish. */
  public static void idle() {
    shadowOf(Looper.getMainLooper()).idle();
    try {
      Thread.sleep(10);
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
    }
    shadowOf(Looper.getMainLooper()).idle();
  }

  private static WebView find(View view) {
    if (view instanceof WebView)
      return (WebView) view;
    if (view instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
        WebView found = find(((ViewGroup) view).getChildAt(i));
        if (found != null)
          return found;
      }
    }
    return null;
  }
}

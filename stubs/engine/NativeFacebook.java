/*
 * Intercepts the Facebook bridge's reply natives under Robolectric, so no native engine receives
 * the replies; each appears instead in NativeEngine's call list, by name and arguments.
 */
package engine;

import at.ixrelix.addons.MurlFacebookJniBridge;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the native engine's Facebook add-on behind MurlFacebookJniBridge's reply natives
 * (the engine can't be had here). A Robolectric shadow that records each reply with its arguments
 * into {@link NativeEngine}'s list of calls.
 */
@Implements(MurlFacebookJniBridge.class)
public class NativeFacebook {
  @Implementation
  protected static void DoOpenSessionReply(String error) { NativeEngine.record("DoOpenSessionReply", error); }

  @Implementation
  protected static void DoAuthorizeReadPermissionsReply(String error) { NativeEngine.record("DoAuthorizeReadPermissionsReply", error); }

  @Implementation
  protected static void DoAuthorizePublishPermissionsReply(String error) { NativeEngine.record("DoAuthorizePublishPermissionsReply", error); }

  @Implementation
  protected static void SetSessionOpen(boolean sessionOpen) { NativeEngine.record("SetSessionOpen", sessionOpen); }

  @Implementation
  protected static void SetAppLinkUrl(String appLinkUrl) { NativeEngine.record("SetAppLinkUrl", appLinkUrl); }

  @Implementation
  protected static void DoRequestGraphReply(String[] data) { NativeEngine.record("DoRequestGraphReply", (Object) data); }

  @Implementation
  protected static void DoRequestGraphReplyEnd(String error, String userMessage, int errorCategory) { NativeEngine.record("DoRequestGraphReplyEnd", error, userMessage, errorCategory); }

  @Implementation
  protected static void DoSendRequestReply(boolean bSuccess, String error) { NativeEngine.record("DoSendRequestReply", bSuccess, error); }

  @Implementation
  protected static void DoSendShareReply(boolean bSuccess, String error) { NativeEngine.record("DoSendShareReply", bSuccess, error); }
}

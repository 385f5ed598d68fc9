/*
 * Connects native code, reached through static MurlFacebookJniBridge calls, to the Facebook
 * Android SDK's Session. It opens and closes sessions, requests read or publish permissions, runs
 * Graph API requests and shows the request and feed web dialogs. Results go back as reply calls in
 * which an empty or null error string means success. Graph results are flattened into alternating
 * key/value string arrays by AddJsonObject, with AddJsonToString serializing nested objects. The
 * host must call onCreate before any other lifecycle method, because the UiLifecycleHelper those
 * methods forward to is only created there.
 */
package at.ixrelix.addons;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import app.murl.ActivityLifecycle;

import com.facebook.FacebookException;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.FacebookRequestError;
import com.facebook.HttpMethod;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionDefaultAudience;
import com.facebook.SessionLoginBehavior;
import com.facebook.SessionState;
import com.facebook.UiLifecycleHelper;
import com.facebook.model.GraphObject;
import com.facebook.widget.WebDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Implements ActivityLifecycle so the host activity can forward its callbacks here, where most of
 * them are passed on to the SDK's UiLifecycleHelper.
 */
public class MurlFacebookControl implements ActivityLifecycle {

	/**
	 * Used to build SDK requests and dialogs, to post work to the UI thread, to resolve
	 * user-facing error strings and to read the launching intent.
	 */
	Activity activity;
	/**
	 * Null until onCreate runs; every forwarding lifecycle method dereferences it.
	 */
	private UiLifecycleHelper uiHelper;
	/**
	 * Set once the launching URI has been forwarded; nothing in this class clears it, so the URI
	 * is sent at most once per instance.
	 */
	private boolean appLinkSent = false;
	/**
	 * Holds the list from the most recent authorize call; the permission callbacks read this field
	 * when they fire, not when the request was made.
	 */
	List<String> permissions;

	public MurlFacebookControl(Activity activity) {
		this.activity = activity;
	}

	/**
	 * Sends one object as a single DoRequestGraphReply of alternating key and value strings, in
	 * the order names() gives. For example {"id":"42","name":"A"} becomes ["id","42","name","A"].
	 * Top-level numbers and booleans are dropped. Nested objects are sent as JSON text, and each
	 * object element of an array is added under the same key, so {"t":[{"a":1},{"b":2}]} yields
	 * ["t","{\"a\":1}","t","{\"b\":2}"].
	 */
	final void AddJsonObject(JSONObject object) {
		JSONArray keys = object.names();
		ArrayList<String> replyParameters = new ArrayList<String>();
		// names() returns null for an object with no keys; the guard skips the loop and an empty
		// array is still sent.
		for (int i = 0; keys != null && i < keys.length(); ++i) {
			String key = keys.optString(i);
			Object value = object.opt(key);
			if (value != null) {
				if (value instanceof JSONArray) {
					JSONArray arr = (JSONArray) value;
					for (int arrAt = 0; arrAt < arr.length(); ++arrAt) {
						// optJSONObject returns null for elements that are not objects, so strings
						// or numbers inside arrays are skipped.
						JSONObject arrObj = arr.optJSONObject(arrAt);
						if (arrObj != null) {
							if ((Object) arrObj instanceof String) {
								String strValue = (String) (Object) arrObj;
								replyParameters.add(key);
								replyParameters.add(strValue);
							} else if (arrObj instanceof JSONObject) {
								StringBuilder stringBuilder = new StringBuilder();
								AddJsonToString(stringBuilder, arrObj);
								replyParameters.add(key);
								replyParameters.add(stringBuilder.toString());
							}
						}
					}
				} else if (value instanceof String) {
					String strValue = (String) value;
					replyParameters.add(key);
					replyParameters.add(strValue);
				} else if (value instanceof JSONObject) {
					StringBuilder stringBuilder = new StringBuilder();
					AddJsonToString(stringBuilder, (JSONObject) value);
					replyParameters.add(key);
					replyParameters.add(stringBuilder.toString());
				}
			}
		}
		// Called once per flattened object, so a single Graph request can produce several of these
		// replies before its DoRequestGraphReplyEnd.
		MurlFacebookJniBridge.DoRequestGraphReply(
				replyParameters.toArray(new String[replyParameters.size()]));
	}

	/**
	 * Recursively appends the object as compact JSON text. Keys and strings are escaped with
	 * JSONObject.quote, nested objects recurse, and any other value is appended through its
	 * toString, so {"n":3,"s":"x"} gives {"n":3,"s":"x"}. Arrays keep only their object elements.
	 */
	private void AddJsonToString(StringBuilder stringBuilder, JSONObject object) {
		JSONArray keys = object.names();
		boolean needSeperator = false;
		stringBuilder.append("{");
		for (int i = 0; keys != null && i < keys.length(); ++i) {
			// A comma goes before every key except the first, so no trailing comma is left before
			// the closing brace.
			if (needSeperator)
				stringBuilder.append(",");
			needSeperator = true;
			String key = keys.optString(i);
			stringBuilder.append(JSONObject.quote(key) + ":");
			Object value = object.opt(key);
			if (value != null) {
				if (value instanceof JSONArray) {
					JSONArray arr = (JSONArray) value;
					stringBuilder.append("[");
					boolean needArraySeperator = false;
					for (int arrAt = 0; arrAt < arr.length(); ++arrAt) {
						JSONObject arrObj = arr.optJSONObject(arrAt);
						if (arrObj != null) {
							// The array separator is set only after an emitted element, so skipped
							// non-object elements leave no stray commas.
							if (needArraySeperator) {
								stringBuilder.append(",");
							}
							needArraySeperator = true;
							if ((Object) arrObj instanceof String) {
								String strValue = (String) (Object) arrObj;
								stringBuilder.append(JSONObject.quote(strValue));
							} else if (arrObj instanceof JSONObject) {
								AddJsonToString(stringBuilder, arrObj);
							}
						}
					}
					stringBuilder.append("]");
				} else if (value instanceof String) {
					stringBuilder.append(JSONObject.quote((String) value));
				} else if (value instanceof JSONObject) {
					AddJsonToString(stringBuilder, (JSONObject) value);
				} else {
					stringBuilder.append(value);
				}
			}
		}
		stringBuilder.append("}");
	}

    /**
     * Does nothing and sends no reply unless an active session exists and is open. Audience 0 to 3
     * selects NONE, ONLY_ME, FRIENDS or EVERYONE; any other value leaves the request's default
     * audience in place.
     */
    public void DoAuthorizePublishPermissions(String[] permissions,
            final int audience) {
        for (int i = 0; i < permissions.length; i++) {
            new StringBuilder("MurlFacebookControl::DoAuthorizePublishPermissions() permission:")
                    .append(permissions[i]);
        }
        Session session = Session.getActiveSession();
        if (session != null) {
            if (session.isOpened()) {

                // Stored in the field so the asynchronous callback can check what was granted
                // against what was asked.
                this.permissions = Arrays.asList(permissions);

                Session.NewPermissionsRequest newPermissionsRequest = new Session.NewPermissionsRequest(
                        activity, this.permissions);
                if (audience == 0) {
                    newPermissionsRequest
                            .setDefaultAudience(SessionDefaultAudience.NONE);
                } else if (audience == 1) {
                    newPermissionsRequest
                            .setDefaultAudience(SessionDefaultAudience.ONLY_ME);
                } else if (audience == 2) {
                    newPermissionsRequest
                            .setDefaultAudience(SessionDefaultAudience.FRIENDS);
                } else if (audience == 3) {
                    newPermissionsRequest
                            .setDefaultAudience(SessionDefaultAudience.EVERYONE);
                }
                newPermissionsRequest.setCallback(new Session.StatusCallback() {
                    @Override
                    public void call(Session session, SessionState state,
                            Exception exception) {
                        // An empty reply string means success. A failure always carries non-empty
                        // text, and fixed wording is used when the exception has no message.
                        if (exception != null) {
                            String error = exception.getMessage();
                            MurlFacebookJniBridge
                                    .DoAuthorizePublishPermissionsReply(error == null || error
                                            .isEmpty() ? "session.requestNewPublishPermissions exception"
                                            : error);
                        } else {
                            // Success needs every requested permission in the granted list, so a
                            // partial grant is reported as failure.
                            if (session.getPermissions().containsAll(
                                    MurlFacebookControl.this.permissions))
                                MurlFacebookJniBridge
                                        .DoAuthorizePublishPermissionsReply("");
                            else
                                MurlFacebookJniBridge
                                        .DoAuthorizePublishPermissionsReply("session.requestNewPublishPermissions failed");
                        }
                    }
                });
                // Returns at once; the outcome reaches the callback above later, after the login
                // flow's activity result has been forwarded through onActivityResult.
                session.requestNewPublishPermissions(newPermissionsRequest);
            }
        }
    }
        
    /**
     * Same flow and reply contract as the publish variant, but for read permissions and with the
     * audience fixed to FRIENDS.
     */
    public void DoAuthorizeReadPermissions(String[] permissions) {
        for (int i = 0; i < permissions.length; i++) {
            new StringBuilder("MurlFacebookControl::DoAuthorizeReadPermissions() permission:")
                    .append(permissions[i]);
        }
        Session session = Session.getActiveSession();
        if (session != null) {
            if (session.isOpened()) {

                // Overwrites the list that any still-pending publish callback will compare
                // against.
                this.permissions = Arrays.asList(permissions);
                Session.NewPermissionsRequest newPermissionsRequest = new Session.NewPermissionsRequest(
                        activity, this.permissions);
                newPermissionsRequest
                        .setDefaultAudience(SessionDefaultAudience.FRIENDS);
                newPermissionsRequest.setCallback(new Session.StatusCallback() {
                    @Override
                    public void call(Session session, SessionState state,
                            Exception exception) {
                        if (exception != null) {
                            String error = exception.getMessage();
                            MurlFacebookJniBridge
                                    .DoAuthorizeReadPermissionsReply(error == null || error
                                            .isEmpty() ? "session.requestNewReadPermissions exception"
                                            : error);
                        } else {
                            if (session.getPermissions().containsAll(
                                    MurlFacebookControl.this.permissions))
                                MurlFacebookJniBridge
                                        .DoAuthorizeReadPermissionsReply("");
                            else
                                MurlFacebookJniBridge
                                        .DoAuthorizeReadPermissionsReply("session.requestNewReadPermissions failed");
                        }
                    }
                });
                session.requestNewReadPermissions(newPermissionsRequest);
            }
        }
    }
        
    /**
     * Closes the active session and clears its cached token. No reply is sent; an absent session
     * is ignored.
     */
    public void DoCloseSession() {
        Session session = Session.getActiveSession();
        if (session != null)
            session.closeAndClearTokenInformation();
    }
        
    /**
     * Replies through DoOpenSessionReply, with an empty string on success. No reply is sent when
     * there is no active session.
     */
    public void DoOpenSession(String[] permissions, boolean allowUI) {
    	Session.StatusCallback statusCallback = new Session.StatusCallback() {
    		@Override
    		public void call(Session session, SessionState state,
                    Exception exception) {
    			if (exception != null) {
    				String error = exception.getMessage();
    				MurlFacebookJniBridge.DoOpenSessionReply(error != null && !error.isEmpty() ? error : "DoOpenSession() Session.StatusCallback exception");
    			} else {
    				// OPENING is an intermediate state, so no reply is sent for it; the reply
    				// waits for the next state change, when the session is either open or not.
    				if (state != SessionState.OPENING)
    					if (session.isOpened())
    		                    MurlFacebookJniBridge.DoOpenSessionReply("");
    					else
    					    MurlFacebookJniBridge.DoOpenSessionReply("DoOpenSession() Session.StatusCallback isClosed");
    			}
            }
        };
        for (int i = 0; i < permissions.length; i++) {
            new StringBuilder("MurlFacebookControl::DoOpenSession() permission:").append(permissions[i]);
        }
        Session session = Session.getActiveSession();
        // Only a session that is neither open nor closed is opened with the given permissions and
        // login behavior. An open or closed one goes through Session.openActiveSession with login
        // UI allowed, which ignores both permissions and allowUI.
        if (session != null) {
            if (!session.isOpened() && !session.isClosed()) {
                Session.OpenRequest openRequest = new Session.OpenRequest(activity);
                openRequest.setDefaultAudience(SessionDefaultAudience.FRIENDS);
                openRequest.setPermissions(Arrays.asList(permissions));
                // With allowUI false the login must go through single sign-on, with no fallback.
                if (allowUI)
                	openRequest.setLoginBehavior(SessionLoginBehavior.SSO_WITH_FALLBACK);
                else
                	openRequest.setLoginBehavior(SessionLoginBehavior.SSO_ONLY);
                openRequest.setCallback(statusCallback);
                session.openForRead(openRequest);
            } else
            	Session.openActiveSession(activity, true, statusCallback);
        }
    }
        
    /**
     * graphParameters holds key/value pairs; integer division drops an odd trailing element, so 5
     * entries give 2 pairs. graphHttpMethod must be an exact HttpMethod constant name such as
     * "GET" or "POST", or valueOf throws to the caller. Replies are zero or more
     * DoRequestGraphReply calls followed by DoRequestGraphReplyEnd. Nothing happens unless the
     * session is open.
     */
    public void DoRequestGraph(String graphPath, String[] graphParameters, String graphHttpMethod) {
        for (int i = 0; i < graphParameters.length; i++) {
            new StringBuilder("MurlFacebookControl::DoRequestGraph() graphParameter:").append(graphParameters[i]);
        }
        final Session session = Session.getActiveSession();
        if (session != null) {
            if (session.isOpened()) {
                final Bundle bundle = new Bundle();
                for (int i = 0; i < graphParameters.length / 2; i++) {
                    bundle.putString(graphParameters[i * 2 + 0], graphParameters[i * 2 + 1]);
                }
                // Parsed before posting to the UI thread, so an invalid method name fails in the
                // caller's thread before any request is built.
                final HttpMethod method = HttpMethod.valueOf(graphHttpMethod);
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Request request = new Request(
                                session,
                                graphPath,
                                bundle,
                                method,
                                new Request.Callback() {
                                    @Override
                                    public void onCompleted(Response response) {
                                        if (response != null){
                                            FacebookRequestError errorObject = response.getError();
                                            if (errorObject != null) {
                                            	// An SDK error ends the exchange with the error
                                            	// text, a user-facing message (possibly empty) and
                                            	// the numeric category from GetErrorCategory.
                                            	MurlFacebookJniBridge
                        								.DoRequestGraphReplyEnd(
                        										errorObject.toString(),
                        										GetNotifyUserString(errorObject),
                        										GetErrorCategory(errorObject));
                                            } else {
                                            	// If the active session was replaced while the
                                            	// request was in flight, the result is dropped and
                                            	// no end reply is sent.
                                            	if (session == Session.getActiveSession()){
                                            		GraphObject graph = response.getGraphObject();
                                            		// A non-empty "data" array is treated as a list,
                                            		// with one reply per element. Otherwise the "from"
                                            		// object is sent, and failing that the whole
                                            		// response object.
                                            		JSONArray dataArray = (JSONArray)graph.getProperty("data");
                                            		if (dataArray != null && dataArray.length() > 0){
        	                                            for (int dataAt = 0; dataAt < dataArray.length(); ++dataAt){
        	                                            	JSONObject dataObject = dataArray.optJSONObject(dataAt);
        	                                            	AddJsonObject(dataObject);
        	                                            }
                                            		} else {
                            	                        JSONObject fromObject = (JSONObject)graph.getProperty("from");
                            	                        if (fromObject != null) {
                            		                        AddJsonObject(fromObject);
                            	                        } else {
                                    	                    AddJsonObject(graph.getInnerJSONObject());
                            	                        }
                                            		}
                                            		// A null error with category 0 marks success after
                                            		// all data replies have been sent.
                                            		MurlFacebookJniBridge.DoRequestGraphReplyEnd(null, null, 0);
                                            	}
                                            }
                                        } else {
                                            String requestError = "Graph Request: empty response";
                                            // A null response still ends the exchange, with a
                                            // fixed message and category 0.
                                            MurlFacebookJniBridge.DoRequestGraphReplyEnd(requestError, null, 0);
                                        }
                                    }
                                });
                        
                        request.executeAsync();
                    }
                });
           
            }
        }
    }
    
    /**
     * Builds the dialog parameters from message, title and key/value pairs, an odd trailing
     * element being dropped. Pairs are written after message and title, so a pair keyed "message"
     * or "title" replaces them. Replies with (sent, error).
     */
    public void DoSendRequest(String requestMessage, String requestTitle, String[] parameters) {
        for (int i = 0; i < parameters.length; i++) {
            new StringBuilder("MurlFacebookControl::DoSendRequest() parameter:").append(parameters[i]);
        }
        Bundle params = new Bundle();
        params.putString("message", requestMessage);
        params.putString("title", requestTitle);
        for (int i = 0; i < parameters.length / 2; i++) {
            params.putString(parameters[i * 2 + 0], parameters[i * 2 + 1]);
        }
        // The dialog is built and shown inside a Runnable posted to the UI thread, so the caller
        // may be on any thread.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Session session = Session.getActiveSession();
                WebDialog requestsDialog = (new WebDialog.RequestsDialogBuilder(
                        activity,
                        session,
                        params))
                        .setOnCompleteListener(new WebDialog.OnCompleteListener() {

                            @Override
                            public void onComplete(Bundle values,
                                    FacebookException error) {
                                if (error == null) {
                                    // When the send button is clicked, no error is returned. When the cancel button
                                    // is clicked an FacebookOperationCanceledException is returned.
                                    final String requestId = values.getString("request");
                                    // Only a returned request id counts as sent; completion
                                    // without one is reported as not sent with no error text.
                                    if (requestId != null) {
                                        MurlFacebookJniBridge.DoSendRequestReply(true, "");
                                    } else {
                                        MurlFacebookJniBridge.DoSendRequestReply(false, "");
                                    }
                                } else if (error instanceof FacebookOperationCanceledException) {
                                    // Cancellation is not an error, so it is reported as not sent
                                    // with an empty message.
                                    MurlFacebookJniBridge.DoSendRequestReply(false, "");
                                } else {
                                    String errorMessage = error.getMessage();
                                    if (errorMessage == null || errorMessage.isEmpty())
                                        errorMessage = "WebDialog.RequestsDialog exception";
                                    MurlFacebookJniBridge.DoSendRequestReply(false, errorMessage);
                                }
                            }
                        })
                        .build();
                requestsDialog.show();
            }
        });
    }
        
    /**
     * Shows the feed dialog with the given share fields and replies through DoSendShareReply with
     * the same (sent, error) contract as DoSendRequest.
     */
    public void DoSendShare(String link, String name, String caption,
            String picture, String description) {
        Bundle params = new Bundle();
        params.putString("name", name);
        params.putString("caption", caption);
        params.putString("description", description);
        params.putString("link", link);
        params.putString("picture", picture);
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Session session = Session.getActiveSession();
                WebDialog feedDialog = (new WebDialog.FeedDialogBuilder(
                        activity,
                        session,
                        params))
                        .setOnCompleteListener(new WebDialog.OnCompleteListener() {

                            @Override
                            public void onComplete(Bundle values,
                                    FacebookException error) {
                                if (error == null) {
                                    // When the send button is clicked, no error is returned. When the cancel button
                                    // is clicked an FacebookOperationCanceledException is returned.
                                    final String postId = values.getString("post_id");
                                    // A post id in the result is the only signal that the share
                                    // was published.
                                    if (postId != null) {
                                        MurlFacebookJniBridge.DoSendShareReply(true, "");
                                    } else {
                                        MurlFacebookJniBridge.DoSendShareReply(false, "");
                                    }
                                } else if (error instanceof FacebookOperationCanceledException) {
                                    MurlFacebookJniBridge.DoSendShareReply(false, "");
                                } else {
                                    String errorMessage = error.getMessage();
                                    if (errorMessage == null || errorMessage.isEmpty())
                                        errorMessage = "WebDialog.FeedDialog exception";
                                    MurlFacebookJniBridge.DoSendShareReply(false, errorMessage);
                                }
                            }
                        })
                        .build();
                feedDialog.show();
            }
        });
    }
        
	/**
	 * Maps the SDK error category to the integer sent to native code: AUTHENTICATION_RETRY 1,
	 * AUTHENTICATION_REOPEN_SESSION 2, PERMISSION 3, SERVER 4, THROTTLING 5, OTHER 6, BAD_REQUEST
	 * 7, CLIENT 9. Any category not listed returns 0, the same value the success path sends.
	 */
	int GetErrorCategory(FacebookRequestError error) {
		switch (error.getCategory()) {
		case AUTHENTICATION_RETRY:
			return 1;
		case AUTHENTICATION_REOPEN_SESSION:
			return 2;
		case PERMISSION:
			return 3;
		case SERVER:
			return 4;
		case THROTTLING:
			return 5;
		case OTHER:
			return 6;
		case BAD_REQUEST:
			return 7;
		case CLIENT:
			return 9;
		}
		return 0;
	}

	/**
	 * Returns the localized message for the SDK's user action resource id when the error says the
	 * user should be notified, otherwise an empty string.
	 */
	String GetNotifyUserString(FacebookRequestError error) {
		return error.shouldNotifyUser() ? activity.getResources().getString(
				error.getUserActionMessageId()) : "";
	}
		
	/**
	 * Forwards activity results so the SDK can finish login and permission flows and fire the
	 * pending status callbacks.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		uiHelper.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Creates the helper whose status callback pushes the session's open flag to native code on
	 * every state change, then lets it restore any saved session state.
	 */
	public void onCreate(Bundle savedInstanceState) {
		uiHelper = new UiLifecycleHelper(activity,
				new Session.StatusCallback() {
					@Override
					public void call(Session session, SessionState state,
							Exception exception) {
						MurlFacebookJniBridge.SetSessionOpen(state.isOpened());
					}
				});
		uiHelper.onCreate(savedInstanceState);
	}

	public void onDestroy() {
		uiHelper.onDestroy();
	}

	public void onPause() {
		uiHelper.onPause();
	}

	public void onRestart() {
	}

	/**
	 * The helper resumes first, so the active session's state is current before it is checked.
	 */
	public void onResume() {
		uiHelper.onResume();

		Session session = Session.getActiveSession();
		if (session != null && session.isOpened() && !appLinkSent) {
			// Pass the launching intent's URI on once per session
			Intent intent = activity.getIntent();
			// getData is null when the activity was launched without a URI; the flag then stays
			// false and later resumes check again.
			Uri uri = intent.getData();
			if (uri != null) {
				MurlFacebookJniBridge.SetAppLinkUrl(uri.toString());
				appLinkSent = true;
			}
		}
	}

	/**
	 * Lets the helper save session state into the bundle so onCreate can restore it.
	 */
	public void onSaveState(Bundle outState) {
		uiHelper.onSaveInstanceState(outState);
	}

	public void onStart() {
	}

	public void onStop() {
		uiHelper.onStop();
	}

}

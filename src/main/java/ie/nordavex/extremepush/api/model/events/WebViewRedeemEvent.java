package ie.nordavex.extremepush.api.model.events;

/**
 * Event bus event: the in-app page asked to redeem the action with this id.
 */
public class WebViewRedeemEvent {
    public final String mActionId;

    public WebViewRedeemEvent(String actionId) {
        mActionId = actionId;
    }
}

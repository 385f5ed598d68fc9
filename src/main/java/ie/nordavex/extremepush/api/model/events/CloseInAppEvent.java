package ie.nordavex.extremepush.api.model.events;

/**
 * Event bus event: the in-app popup closed, so the next queued one may show.
 */
public class CloseInAppEvent {
}

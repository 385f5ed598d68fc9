package app.push.connection;

/**
 * Listener for the result of an HTTP request.
 */
public interface ResultListener2 {

    /**
     * RequestCallback calls this only for a status of -1 or -14.
     */
    void onError(int statusCode, String error, Throwable exception);

    void onSuccess(int statusCode, String responseBody);
}

/*
 * Puts the User-Agent string given at construction on each outgoing OkHttp request, and sets the
 * shared RequestCallback.networkFailed flag when building or proceeding with the request throws.
 */
package app.push.connection;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

import app.push.core.Logger;

/**
 * Interceptor that sets the User-Agent header on every request.
 */
public class HeaderInterceptor implements Interceptor {
    public static final String TAG = HeaderInterceptor.class.getSimpleName();
    public final String userAgent;

    public HeaderInterceptor(String str) {
        userAgent = str;
    }

    @Override
    public Response intercept(Chain aVar) throws IOException {
        try {
            Request request = aVar.request();
            Request newRequest = request.newBuilder()
                    .header("User-Agent", userAgent)
                    .build();
            return aVar.proceed(newRequest);
        } catch (Exception e) {
            // Any exception, not only IO errors, sets this flag, which makes
            // RequestCallback.onFailure report -2; non-IO exceptions are wrapped so that
            // Interceptor's IOException contract holds.
            RequestCallback.networkFailed = true;
            if (e instanceof IOException) {
                Logger.logInfo(TAG, e.toString());
                throw e;
            }
            throw new IOException(e);
        }
    }
}

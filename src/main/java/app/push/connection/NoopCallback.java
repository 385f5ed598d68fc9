/*
 * OkHttp callback whose failure and response methods are both empty, so any call using it has its
 * outcome ignored.
 */
package app.push.connection;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

public class NoopCallback implements Callback {
	public NoopCallback() {
	}

	public void onFailure(final Call call, final IOException e) {
	}

	public void onResponse(final Call call, final Response response) {
	}
}

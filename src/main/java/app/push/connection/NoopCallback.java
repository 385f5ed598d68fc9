package app.push.connection;

import java.io.IOException;

import l.g0;

/**
 * Ignores both the response and any failure.
 */
public class NoopCallback implements l.g_2 {
	public NoopCallback() {
	}

	public void onFailure(final l.i call, final IOException e) {
	}

	public void onResponse(final l.i call, final g0 response) {
	}
}

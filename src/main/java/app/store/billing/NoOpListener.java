package app.store.billing;

import f.b.a.a.b_2;

/**
 * Stateless listener that ignores its result; share NO_OP instead of allocating.
 */
public final class NoOpListener implements b_2 {
	public static final NoOpListener NO_OP = new NoOpListener();

	@Override
	public void a(f.b.a.a.g_2 result) {
	}
}

/*
 * Implements Runnable with an empty run, so running it has no effect.
 */
package app.push.core;

public class NoOpRunnable implements Runnable {
    @Override
    public void run() {
    }
}

/*
 * Doubles a duration once per retry: 500 with retry count 3 gives 4000.
 */
package app.push.core;

public class DurationScaler {
  public DurationScaler() {
  }

  public long scaleByPowerOfTwo(long initialDuration, int retryCount) {
    return (long)(initialDuration * Math.pow(2.0D, retryCount));
  }
}

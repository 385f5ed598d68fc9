/*
 * Shared durations: five minutes as 300000 milliseconds and three days as 259200 seconds.
 */
package h.a.a.config;

import java.util.concurrent.TimeUnit;

public class Durations {
    public static final Long FIVE_MINUTES_MS = TimeUnit.MINUTES.toMillis(5);
    public static final Long THREE_DAYS_SECONDS = TimeUnit.DAYS.toSeconds(3);
}

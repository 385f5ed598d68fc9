package core.lang.enums;

/**
 * The command thread's command codes, 1 to 11 in the order of MurlPlatform.CommandThread's cases:
 * 1 none, 2 restart, 3 start, 4 stop, 5 pause, 6 resume, 7 surface created, 8 surface destroyed,
 * 9 surface resized, 10 window focus, 11 destroy.
 */
public class CommandCode {
    public static final int COUNT = 11;

    /** The case a code is handled by. */
    public static int switchIndex(int code) {
        return code - 1;
    }

    /** Refuses a code that names no command. */
    public static void check(int code) {
        if (code < 1 || code > COUNT)
            throw new IllegalArgumentException("unknown command code " + code);
    }
}

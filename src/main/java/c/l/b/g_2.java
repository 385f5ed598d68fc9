package c.l.b;

/**
 * Shrinker helper: turns a 1-based value into the 0-based index the switches use.
 */
public class g_2 {
    public static int c(int i) {
        return i - 1;
    }
}

/*
 * Lookup table mapping each value 0 to 15 to its uppercase hexadecimal digit.
 */
package h.a.a.beacon;

import android.annotation.TargetApi;
import android.os.Build;

@TargetApi(Build.VERSION_CODES.O)
public class Hex {
    public static final char[] HEX_DIGITS = "0123456789ABCDEF".toCharArray();
}

package h.a.a.beacon;

import android.annotation.TargetApi;

@TargetApi(26)
public class Hex {
    /**
     * Indexed by nibble value 0 to 15, giving uppercase digits.
     */
    public static final char[] HEX_DIGITS = "0123456789ABCDEF".toCharArray();
}

/*
 * Computes the MD5 digest of a string and returns it as 32 uppercase hex characters. If MD5 is
 * unavailable, it logs a warning and returns an empty string.
 */
package app.murl;

import android.util.Log;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class HashUtil {
	public static String md5Hex(String input) {
        MessageDigest m;
        StringBuffer hexString = new StringBuffer();
		
        try {
        	m = MessageDigest.getInstance("MD5");
            // Hashes the first input.length() bytes of the default-charset encoding of the input.
            m.update(input.getBytes(), 0, input.length());
            byte[] digest = m.digest();

            for (int i=0; i<digest.length; i++) {
                // Masking with 0xFF maps negative bytes into 0..255, so byte -1 becomes 255 and
                // prints as FF.
                hexString.append(String.format("%02X", (0xFF & digest[i])));
            }
        }
        catch (NoSuchAlgorithmException exception) {
            Log.w("Murl", "MurlUtil::CreateMD5Hash Exception:" + exception.getMessage());
        }
        
		return hexString.toString();
	}
}

package tw.org.fennefen.phonereg.paymentActive.data;

import android.annotation.SuppressLint;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

@SuppressLint({"SimpleDateFormat", "DefaultLocale"}) public class HexDigest {

	/*
	 * Create a digest string from a string
	 */

	public static String hashString(String text) {

		String str = "" + text;

		byte[] data = str.getBytes();

		String digest = HexDigest.hashBytes(data);

		digest = digest.toUpperCase();

		return digest;
	}

	/*
	 * Create a digest string from a set of bytes
	 */

	public static String hashBytes(byte[] data){

		try {

			MessageDigest digest = MessageDigest
					.getInstance("MD5");

			digest.reset();

			digest.update(data);

			return toHexString(digest.digest(), "");

		}

		catch (NoSuchAlgorithmException e) {

			throw new RuntimeException(e);
		}
	}

	/*
	 * Convert a set of bytes to a hex string
	 */

	private static String toHexString(byte[] hash, String delimiter) {

		StringBuilder hexString = new StringBuilder();

		for (byte aHash : hash) {

			int i = aHash & 0xff;

			if (Integer.toHexString(i).length() == 1) {

				hexString.append("0");
			}

			hexString.append(Integer.toHexString(i));
			hexString.append(delimiter);

        }
		return hexString.toString();
	}


}

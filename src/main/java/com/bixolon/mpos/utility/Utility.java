/*
 * Static helpers for byte handling: two methods format byte arrays as two-digit hex, one formats a
 * String's chars as hex, two load a whole raw resource or asset into a byte array, one copies a
 * sub-range, and one derives 8 bytes from a 24-byte input. The methods share no state. The loaders
 * report failure by printing the stack trace and returning null.
 */
package com.bixolon.mpos.utility;

import android.content.Context;
import android.content.res.AssetManager;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;

public final class Utility {
	private static final String TAG = Utility.class.getSimpleName();

	public static String toHexString(byte[] buffer) {
		String buf = null;
		if (buffer != null && buffer.length > 0) {
			String temp;
			StringBuffer sb = new StringBuffer();
			for (int i = 0; i < buffer.length; i++) {
				// Masking with 0xff maps a negative byte to 0 to 255, so (byte)0xFF gives "ff"
				// rather than "ffffffff". Single digits get a leading 0, so {0x0A, (byte)0xFF}
				// becomes "0a ff", with no trailing space.
				temp = Integer.toHexString(buffer[i] & 0xff);
				if (temp.length() == 1) {
					sb.append('0');
				}
				sb.append(temp);

				if (i < buffer.length - 1) {
					sb.append(' ');
				}
			}
			buf = sb.toString();
		}
		return buf;
	}

	/**
	 * Gives the same digits as toHexString without separators, e.g. "0aff", and also returns null
	 * for null or empty input.
	 */
	public static String toHexStringNoSpace(byte[] buffer) {
		String buf = null;
		if (buffer != null && buffer.length > 0) {
			String temp;
			StringBuffer sb = new StringBuffer();
			for (int i = 0; i < buffer.length; i++) {
				temp = Integer.toHexString(buffer[i] & 0xff);
				if (temp.length() == 1) {
					sb.append('0');
				}
				sb.append(temp);
			}
			buf = sb.toString();
		}
		return buf;
	}

	public static String stringToHex(String buffer) {
		String out = "";
		for (int i = 0; i < buffer.length(); i++) {
			int ch = buffer.charAt(i);
			// %02X pads to two uppercase digits but never truncates, so 'A' gives "41" and a char
			// above 0xFF gives three or four digits. An empty string returns "", and a null string
			// throws NullPointerException at length().
			String strHex = String.format("%02X", ch);
			out += strHex;
		}
		return out;
	}

	/**
	 * The buffer is sized from available() and filled by one read. A read of zero or fewer bytes,
	 * including an empty resource, returns null. The stream is closed on every path.
	 */
	public static byte[] getBinary(Context context, int resId) {
		InputStream is = context.getResources().openRawResource(resId);
		BufferedInputStream bis = new BufferedInputStream(is);
		int available = 0;
		try {
			available = bis.available();
		} catch (IOException e) {
			e.printStackTrace();
			try {
				bis.close();
			} catch (IOException e1) {
				e1.printStackTrace();
			}
			return null;
		}
		byte[] image = new byte[available];
		int read = 0;
		try {
			read = bis.read(image);
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				bis.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		if (read > 0) {
			return image;
		}
		else {
			return null;
		}
	}


	/**
	 * Unlike the resource version, a failure to open the asset is caught here and returns null.
	 * The finally block closes both streams, including after the early returns.
	 */
	public static byte[] getBinary(Context context, String fileName) {
		byte[] image = null;
		AssetManager assetManager = context.getAssets();
		InputStream is = null;
		BufferedInputStream bis = null;
		int available = 0;
		int read = 0;
		try {
			is = assetManager.open(fileName);
			bis = new BufferedInputStream(is);
			try {
				available = bis.available();
				image = new byte[available];
				read = 0;
				read = bis.read(image);
			} catch (IOException e) {
				e.printStackTrace();
				image = null;
				return image;
			}
			if (read > 0) {
				return image;
			}
			else {
				image = null;
				return image;
			}

		} catch (IOException e) {
			e.printStackTrace();
			image = null;
			return image;
		} finally {
			if (bis != null)
				try {
					bis.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			if (is != null)
				try {
					is.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
		}
	}


	public static byte[] copyOfRange(byte[] original, int start, int end) throws ArrayIndexOutOfBoundsException, 
	IllegalArgumentException, NullPointerException {
		if (original == null) { 
			throw new NullPointerException(); 
		}
		// end is not checked against the length, so an end past original.length throws
		// ArrayIndexOutOfBoundsException inside the loop. start equal to end returns an empty
		// array, and ({1,2,3}, 1, 3) gives {2,3}.
		if (start < 0 || start > original.length) { 
			throw new ArrayIndexOutOfBoundsException(); 
		}
		if (start > end) { 
			throw new IllegalArgumentException(); 
		}

		byte[] result = new byte[end - start];
		for (int index = start; index < end; index++) { 
			result[index - start] = original[index]; 
		}

		return result;
	}

	/**
	 * Null or inputs shorter than 24 bytes return null. Otherwise output byte i is the byte at
	 * index 3i+2 minus byte 0, wrapped to a byte: with fetchedKey[0] = 0x10 and fetchedKey[2] =
	 * 0x05, key[0] is (byte)(5 - 16) = (byte)0xF5.
	 */
	public static byte[] decodeKey(byte[] fetchedKey) {
		byte[] key = null;
		if (fetchedKey != null && fetchedKey.length >= 24)
		{
			key = new byte[8];

			key[0] = (byte) (fetchedKey[2] - fetchedKey[0]);
			key[1] = (byte) (fetchedKey[5] - fetchedKey[0]);
			key[2] = (byte) (fetchedKey[8] - fetchedKey[0]);
			key[3] = (byte) (fetchedKey[11] - fetchedKey[0]);
			key[4] = (byte) (fetchedKey[14] - fetchedKey[0]);
			key[5] = (byte) (fetchedKey[17] - fetchedKey[0]);
			key[6] = (byte) (fetchedKey[20] - fetchedKey[0]);
			key[7] = (byte) (fetchedKey[23] - fetchedKey[0]);
		}
		return key;
	}
}

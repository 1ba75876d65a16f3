/*
 * Converts bytes to standard Base64 text with '=' padding. The public String overload takes the
 * string's bytes in the platform default charset and hands them to the private byte[] encoder.
 * That encoder handles whole 3-byte groups in a loop, adds a CRLF after some groups, and then
 * encodes and pads the 1- or 2-byte tail.
 */
package http;

public final class Base64Encoder {
	// 負責將一般數值轉成 Base64 字串
	private static String encode(byte[] numbers) {
		StringBuffer result = new StringBuffer();
		int index = 0;
		// Number of bytes covered by whole groups; for example, 5 bytes give 3, leaving a 2-byte
		// tail. Empty input skips both parts and returns an empty string.
		int length = numbers.length - (numbers.length % 3); // 3的倍數

		// 每三個 8bit unsigned前進
		for (; index < length; index = index + 3) {
			// Each 3 bytes become four 6-bit alphabet indices. Masking after each shift drops the
			// sign extension of Java's signed bytes.
			result
					.append("ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/"
							.charAt((byte) (numbers[index] >> 2 & 63)));
			result
					.append("ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/"
							.charAt((byte) (((numbers[index] & 3) << 4)
									+ (numbers[index + 1] >> 4 & 15))));
			result
					.append("ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/"
							.charAt((byte) (((numbers[index + 1] & 15) << 2)
									+ (numbers[index + 2] >> 6 & 3))));
			result
					.append("ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/"
							.charAt((byte) (numbers[index + 2] & 63)));

			if (((index + 2) % 56) == 0) {
				// 如果 index 一直加到是 56 的則換行
				result.append("\r\n");
			}
		}

		// 處理有可能未湊足 3 bytes 的情況
		if (numbers.length % 3 != 0) {
			// A 2-byte tail yields three characters plus one '=', and a 1-byte tail yields two
			// plus '=='. So 5 bytes encode to 8 characters.
			if (numbers.length % 3 == 2) {
				result
						.append("ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/"
								.charAt((byte) (numbers[index] >> 2 & 63)));
				result
						.append("ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/"
								.charAt((byte) (((numbers[index] & 3) << 4)
										+ (numbers[index + 1] >> 4 & 15))));
				result
						.append("ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/"
								.charAt((byte) ((numbers[index + 1] & 15) << 2)));
				result.append("=");
			} else if (numbers.length % 3 == 1) {
				result
						.append("ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/"
								.charAt((byte) (numbers[index] >> 2 & 63)));
				result
						.append("ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/"
								.charAt((byte) ((numbers[index] & 3) << 4)));
				result.append("==");
			}
		}

		return result.toString();
	}

	// provide the encode(String)
	public static String encode(String src) {
		return encode(src.getBytes());
	}

}

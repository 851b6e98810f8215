package com.bbpos.bbdevice;

import android.bluetooth.BluetoothDevice;
import com.bbpos.bbdevice001.PosController;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Hashtable;
import java.util.List;

/**
 * Encoding helpers of the controller: the printer raster of a barcode, request values as
 * BER-TLV hex, the controller's enums in the delegate's (PosController) forms, and log text.
 */
final class BarcodeEncoder {
	private BarcodeEncoder() {
	}

	/**
	 * The print command of a barcode given as modules (1 bar, 0 space): height identical rows in
	 * the printer's run-length row format, the same as getImageCommand's (1B 2A 43, width low byte
	 * first, alternating runs starting with white, 0A).
	 */
	static byte[] encode(String bars, int height) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ByteArrayOutputStream row = new ByteArrayOutputStream();
		row.write(0x1B);
		row.write(0x2A);
		row.write(0x43);
		row.write((byte) bars.length());
		row.write((byte) (bars.length() >> 8));
		char current = '0';
		int count = 0;
		for (int i = 0; i < bars.length(); i++) {
			char c = bars.charAt(i);
			if (c == current) {
				count++;
				if (count > 0xFF) {
					row.write(0xFF);
					row.write(0);
					count -= 0xFF;
				}
			} else {
				row.write((byte) count);
				current = c;
				count = 1;
			}
		}
		if (count > 0) {
			row.write((byte) count);
		}
		row.write(0x0A);
		byte[] rowBytes = row.toByteArray();
		for (int y = 0; y < height; y++) {
			out.write(rowBytes, 0, rowBytes.length);
		}
		return out.toByteArray();
	}

	/** ISO-8859-1 bytes, one a char. */
	static byte[] encode(String text) {
		return text.getBytes(StandardCharsets.ISO_8859_1);
	}

	/**
	 * One value as a TLV under the tag, as hex. Integers go out big-endian in as few bytes as they
	 * need, a hex string as its bytes, any other string in ASCII, a boolean as 01/00, an enum as
	 * its ordinal, currency characters as their display bytes. Null when the value can't be
	 * encoded.
	 */
	static String encode(Object value, String tag) {
		byte[] bytes = valueBytes(value);
		if (bytes == null || tag == null || !ByteUtils.isValidHexString(tag)) {
			return null;
		}
		return tag + TlvParser.encodeLength(bytes.length) + HexUtil.toHexString(bytes);
	}

	/**
	 * The amount fields of a request: 9F02 amount and 9F03 cashback (numeric, 6 bytes BCD of the
	 * digits, so "1.00" is 000000000100), 5F2A currency code (2 bytes BCD) and 9C transaction type
	 * (its ordinal). A missing field is left out; a malformed one gives null.
	 */
	static String encode(Object amount, Object cashback, Object currencyCode, Object transactionType) {
		StringBuilder sb = new StringBuilder();
		Object[] amounts = { amount, cashback };
		String[] tags = { "9F02", "9F03" };
		for (int i = 0; i < 2; i++) {
			if (amounts[i] == null) {
				continue;
			}
			String digits = String.valueOf(amounts[i]).replace(".", "");
			if (!digits.matches("[0-9]{1,12}")) {
				return null;
			}
			sb.append(tags[i]).append("06").append(String.format("%12s", digits).replace(' ', '0'));
		}
		if (currencyCode != null) {
			String code = String.valueOf(currencyCode);
			if (!code.matches("[0-9]{1,4}")) {
				return null;
			}
			sb.append("5F2A02").append(String.format("%4s", code).replace(' ', '0'));
		}
		if (transactionType != null) {
			if (!(transactionType instanceof BBDeviceController.TransactionType)) {
				return null;
			}
			sb.append(encode(transactionType, "9C"));
		}
		return sb.toString();
	}

	private static byte[] valueBytes(Object value) {
		if (value instanceof Integer || value instanceof Long || value instanceof Short || value instanceof Byte) {
			long v = ((Number) value).longValue();
			if (v < 0) {
				return null;
			}
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			int n = 1;
			while (n < 8 && (v >>> (8 * n)) != 0) {
				n++;
			}
			for (int i = n - 1; i >= 0; i--) {
				out.write((int) (v >>> (8 * i)));
			}
			return out.toByteArray();
		}
		if (value instanceof String) {
			String s = (String) value;
			return ByteUtils.isValidHexString(s) ? HexUtil.hexToBytes(s) : s.getBytes(StandardCharsets.US_ASCII);
		}
		if (value instanceof Boolean) {
			return new byte[] { (byte) (((Boolean) value) ? 1 : 0) };
		}
		if (value instanceof Enum) {
			return new byte[] { (byte) ((Enum<?>) value).ordinal() };
		}
		if (value instanceof BBDeviceController.CurrencyCharacter[]) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			for (BBDeviceController.CurrencyCharacter c : (BBDeviceController.CurrencyCharacter[]) value) {
				byte[] b = CurrencyCodes.characterBytes.get(c);
				out.write(b, 0, b.length);
			}
			return out.toByteArray();
		}
		if (value instanceof byte[]) {
			return (byte[]) value;
		}
		return null;
	}

	static String buildTlv(String value, String tag) {
		return encode(value, tag);
	}

	static String encodeField(Object value, String tag) {
		return encode(value, tag);
	}

	static boolean isHexString(String s) {
		return ByteUtils.isValidHexString(s);
	}

	static boolean isValidHex(String s) {
		return ByteUtils.isValidHexString(s);
	}

	static byte[] toBytes(String hex) {
		return HexUtil.hexToBytes(hex);
	}

	static byte[] hexToBytes(String hex) {
		return HexUtil.hexToBytes(hex);
	}

	static String toHexString(byte[] data) {
		return HexUtil.toHexString(data);
	}

	/** The tags of a data object list, by the BER tag rules. */
	static List<String> parseTags(String dol) {
		return ByteUtils.splitTags(dol);
	}

	static PosController.TransactionType toPosTransactionType(BBDeviceController.TransactionType value) {
		return ByteUtils.convertTransactionType(value);
	}

	static PosController.TransactionType encodeEnum(BBDeviceController.TransactionType value) {
		return ByteUtils.convertTransactionType(value);
	}

	static PosController.CheckCardMode toPosCheckCardMode(BBDeviceController.CheckCardMode value) {
		return ByteUtils.convertCheckCardMode(value);
	}

	static PosController.CheckCardMode encodeEnum(BBDeviceController.CheckCardMode value) {
		return ByteUtils.convertCheckCardMode(value);
	}

	static PosController.CurrencyCharacter[] toPosCurrencyCharacters(BBDeviceController.CurrencyCharacter[] values) {
		return ByteUtils.convertCurrencyCharacters(values);
	}

	static PosController.CurrencyCharacter[] encodeCurrencyCharacters(BBDeviceController.CurrencyCharacter[] values) {
		return ByteUtils.convertCurrencyCharacters(values);
	}

	static PosController.CurrencyCharacter[] encode(BBDeviceController.CurrencyCharacter[] values) {
		return ByteUtils.convertCurrencyCharacters(values);
	}

	static PosController.AmountType encodeAmountInputType(BBDeviceController.AmountInputType value) {
		return ByteUtils.byName(value, PosController.AmountType.class);
	}

	static PosController.AppType toAppType(BBDeviceController.VASTerminalMode value) {
		return ByteUtils.byName(value, PosController.AppType.class);
	}

	static PosController.LedMode toLedMode(BBDeviceController.LEDMode value) {
		return ByteUtils.byName(value, PosController.LedMode.class);
	}

	static PosController.ReadMode toNdefRecord(BBDeviceController.ReadNdefRecord value) {
		return ByteUtils.byName(value, PosController.ReadMode.class);
	}

	static String formatData(Hashtable<String, Object> data) {
		return String.valueOf(data);
	}

	static String describe(Hashtable<String, Object> data) {
		return formatData(data);
	}

	static String describeCurrencyCharacters(BBDeviceController.CurrencyCharacter[] values) {
		return values == null ? "null" : java.util.Arrays.toString(values);
	}

	static String formatDeviceName(BluetoothDevice device) {
		if (device == null) {
			return "null";
		}
		return device.getAddress();
	}
}

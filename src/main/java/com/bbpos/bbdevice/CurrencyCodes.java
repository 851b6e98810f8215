package com.bbpos.bbdevice;

import java.util.Hashtable;
import java.util.Map;

/**
 * The bytes each currency character is shown with on the reader's display: the letters, space,
 * dot and dollar sign as their ASCII byte, the other signs as their Unicode code point in two
 * bytes, high byte first.
 */
final class CurrencyCodes {
	static final Map<BBDeviceController.CurrencyCharacter, byte[]> characterBytes = new Hashtable<>();

	static {
		for (BBDeviceController.CurrencyCharacter c : BBDeviceController.CurrencyCharacter.values()) {
			if (c.name().length() == 1) {
				characterBytes.put(c, new byte[] { (byte) c.name().charAt(0) });
			}
		}
		characterBytes.put(BBDeviceController.CurrencyCharacter.SPACE, new byte[] { ' ' });
		characterBytes.put(BBDeviceController.CurrencyCharacter.DOT, new byte[] { '.' });
		characterBytes.put(BBDeviceController.CurrencyCharacter.DOLLAR, new byte[] { '$' });
		put(BBDeviceController.CurrencyCharacter.SLASH_AND_DOT, '\u2E13');
		put(BBDeviceController.CurrencyCharacter.RUPEE, '\u20B9');
		put(BBDeviceController.CurrencyCharacter.YEN, '\u00A5');
		put(BBDeviceController.CurrencyCharacter.POUND, '\u00A3');
		put(BBDeviceController.CurrencyCharacter.EURO, '\u20AC');
		put(BBDeviceController.CurrencyCharacter.WON, '\u20A9');
		put(BBDeviceController.CurrencyCharacter.DIRHAM, '\u062F');
		put(BBDeviceController.CurrencyCharacter.RIYAL, '\uFDFC');
		put(BBDeviceController.CurrencyCharacter.RIYAL_2, '\u0631');
		put(BBDeviceController.CurrencyCharacter.YUAN, '\u5143');
		put(BBDeviceController.CurrencyCharacter.NEW_SHEKEL, '\u20AA');
	}

	private static void put(BBDeviceController.CurrencyCharacter c, char sign) {
		characterBytes.put(c, new byte[] { (byte) (sign >> 8), (byte) sign });
	}

	private CurrencyCodes() {
	}
}

/*
 * Maps status bytes to P2PE error kinds. fromByte handles 0x00 and 0x81 to 0x85 explicitly.
 */
package com.dravator.paycorptransactlib;

public enum P2PeErrorEnum {
	NoError,
	RootCertError,
	ProductCertError,
	TerminalCertError,
	KeySigningError,
	InternalError;
	public static P2PeErrorEnum fromByte(byte i) {
        switch (i) {
            case (byte)0x00: return NoError;
			case (byte)0x81: return RootCertError;
			case (byte)0x82: return ProductCertError;
			case (byte)0x83: return TerminalCertError;
			case (byte)0x84: return KeySigningError;
			case (byte)0x85: return InternalError;
        }
        // Any byte not matched above, such as 0x01 or 0x86, falls back to NoError.
        return NoError;
    }
}

/*
 * Translates the controller's public enums and CAPK records into the audio-jack driver's types
 * before a value crosses into that driver. Every enum method hands its value and the target enum
 * class to ByteUtils.byName. Only toAudioCapk builds an object itself, field by field.
 */
package com.bbpos.bbdevice;

import com.bbpos.device.AudioConstants;
import com.bbpos.device.AudioEnumMapper;
import com.bbpos.device.CapkInfo;

/**
 * The controller's public values in the forms the audio-jack driver (com.bbpos.device) takes.
 * Enums map by constant name; a null or unknown value gives null.
 */
final class EnumConverter {
	private EnumConverter() {
	}

	static AudioEnumMapper.AudioTransactionType convert(BBDeviceController.TransactionType value) {
		return ByteUtils.byName(value, AudioEnumMapper.AudioTransactionType.class);
	}

	static AudioEnumMapper.AudioCheckCardMode convert(BBDeviceController.CheckCardMode value) {
		return ByteUtils.byName(value, AudioEnumMapper.AudioCheckCardMode.class);
	}

	static AudioEnumMapper.AudioEmvOption convert(BBDeviceController.EmvOption value) {
		return ByteUtils.byName(value, AudioEnumMapper.AudioEmvOption.class);
	}

	/**
	 * Gives the same result as convert(TransactionType), to which it delegates; the overload is
	 * picked from the parameter's static type at compile time.
	 */
	static AudioEnumMapper.AudioTransactionType toAudioTransactionType(BBDeviceController.TransactionType value) {
		return convert(value);
	}

	static AudioEnumMapper.AudioCheckCardMode toAudioCheckCardMode(BBDeviceController.CheckCardMode value) {
		return convert(value);
	}

	/**
	 * The four toAudioValue overloads share one name, and Java picks the one whose parameter
	 * matches the argument's static type. A bare null argument without a cast is ambiguous and
	 * will not compile.
	 */
	static AudioEnumMapper.AudioEncryptionMethod toAudioValue(BBDeviceController.EncryptionMethod value) {
		return ByteUtils.byName(value, AudioEnumMapper.AudioEncryptionMethod.class);
	}

	static AudioEnumMapper.AudioEncryptionKeySource toAudioValue(BBDeviceController.EncryptionKeySource value) {
		return ByteUtils.byName(value, AudioEnumMapper.AudioEncryptionKeySource.class);
	}

	static AudioEnumMapper.AudioEncryptionPaddingMethod toAudioValue(BBDeviceController.EncryptionPaddingMethod value) {
		return ByteUtils.byName(value, AudioEnumMapper.AudioEncryptionPaddingMethod.class);
	}

	static AudioEnumMapper.AudioEncryptionKeyUsage toAudioValue(BBDeviceController.EncryptionKeyUsage value) {
		return ByteUtils.byName(value, AudioEnumMapper.AudioEncryptionKeyUsage.class);
	}

	static AudioEnumMapper.AudioReadNdefRecord toNdefRecord(BBDeviceController.ReadNdefRecord value) {
		return ByteUtils.byName(value, AudioEnumMapper.AudioReadNdefRecord.class);
	}

	static AudioConstants.AudioVasModeValue toVasMode(BBDeviceController.VASTerminalMode value) {
		return ByteUtils.byName(value, AudioConstants.AudioVasModeValue.class);
	}

	/**
	 * A null capk gives null, not an empty CapkInfo. Each of the seven fields is assigned as it
	 * stands, with no conversion. A field added to both types must also be copied here, or it
	 * arrives unset.
	 */
	static CapkInfo toAudioCapk(CAPK capk) {
		if (capk == null) {
			return null;
		}
		CapkInfo info = new CapkInfo();
		info.location = capk.location;
		info.rid = capk.rid;
		info.index = capk.index;
		info.exponent = capk.exponent;
		info.modulus = capk.modulus;
		info.checksum = capk.checksum;
		info.size = capk.size;
		return info;
	}
}

package com.bbpos.bbdevice;

import com.bbpos.bbdevice001.PosController;
import com.bbpos.device.AudioDevice;
import java.io.ByteArrayOutputStream;
import java.util.Hashtable;

/**
 * Every field that holds connection, queue and chunk state is static and so shared by all
 * instances. The synchronized methods lock only the instance they are called on.
 */
public class BBDeviceController {

	static byte commandHeader = 0x00;
	private static CommandQueue commandQueue;

	private static AudioDeviceReceiver audioReceiver;

	static PosController delegateController = null;
	static AudioDevice audioController = null;
	static boolean bluetoothEnabled= false;
	
	enum ConnectionMode {
		NONE, AUDIO, BLUETOOTH_2, BLUETOOTH_4, SERIAL, USB
	};

    private static ConnectionMode connectionMode;

    /**
     * Pending upload buffer, sent chunk by chunk from chunkIndex by sendPendingDataChunk.
     */
    private static byte[] encryptData = null;
	/**
	 * Shared by the CAPK upload and the encrypt-data upload. Each one sets it back to 0 before
	 * sending its first chunk.
	 */
	private static int chunkIndex = 0;
    static boolean isAuthenticated = false;

    /**
     * Pending TLV-encoded CAPK, sent chunk by chunk from chunkIndex by sendPendingLargeDataChunk.
     */
    private static byte[] capkData = null;

    /**
     * Holds the busy state and the current command type for all channels, not only the Bluetooth
     * channel.
     */
    CommandTracker bluetoothReceiver;

	public enum EncryptionMethod {
		TDES_ECB, TDES_CBC, AES_ECB, AES_CBC, MAC_ANSI_X9_9, MAC_ANSI_X9_19,
		MAC_METHOD_1, MAC_METHOD_2 
	}

	public enum EncryptionKeyUsage {
		TEK, TAK, TPK }

	public enum EncryptionKeySource {
		BY_DEVICE_16_BYTES_RANDOM_NUMBER,
		BY_DEVICE_8_BYTES_RANDOM_NUMBER,
		BOTH,
		BY_SERVER_16_BYTES_WORKING_KEY,
		BY_SERVER_8_BYTES_WORKING_KEY,
		STORED_IN_DEVICE_16_BYTES_KEY
	}

	public enum EncryptionPaddingMethod {
		ZERO_PADDING, PKCS7 }
	
	public synchronized void getCAPKList() {
		Logger.debug("[BBDeviceController] [getCAPKList]");
		// Refused while the tracker is busy, on every channel, including audio and the delegate.
		// Otherwise the command type is recorded before dispatch.
		if (bluetoothReceiver.isBusy() == true) {
			handleError(Error.DEVICE_BUSY,
					"Device busy with command or waiting for callback: "
							+ bluetoothReceiver.getCurrentCommand() + " ***", true);
		} else {
			bluetoothReceiver.setCurrentCommand(CommandTracker.CommandType.GET_CAPK_LIST);

			// Dispatch order: the audio controller first, then the delegate when bluetoothEnabled
			// is set, and only otherwise the frame is built and sent here.
			if (getConnectionType() == ConnectionMode.AUDIO) {
				audioController.getCAPKList();
			} else if (bluetoothEnabled) {
				delegateController.getCAPKList();
            } else {
                // On the local path, an audio connection with no headset plugged in stops before
                // anything is queued.
                if (connectionMode == ConnectionMode.AUDIO
                        && audioReceiver.isHeadsetPlugged() == false) {
                    onNoAudioDeviceDetected();
                } else {
                    commandQueue.reset();
                    // This request carries only the header byte and no TLV data.
                    byte[] data = {commandHeader};
                    if (sendCommand(new GetDeviceInfoCommand(
                            (byte) 110, data)) == false) {
                        // A false result from sendCommand is reported as DEVICE_BUSY with an empty
                        // message.
                        onError(Error.DEVICE_BUSY, "");
                    }
                }
            }
		}
	}

	/**
	 * Get CAPK (Certificate Authority Public Key) Detail
	 * 
	 * @param location CAPK location in hexadecimal string
	 */
	public synchronized void getCAPKDetail(String location) {
		Logger.debug("[BBDeviceController] [getCAPKDetail] location : "
				+ location);
		if (bluetoothReceiver.isBusy() == true) {
			handleError(Error.DEVICE_BUSY,
					"Device busy with command or waiting for callback: "
							+ bluetoothReceiver.getCurrentCommand() + " ***", true);
		} else {
			bluetoothReceiver.setCurrentCommand(CommandTracker.CommandType.GET_CAPK_DETAIL);

			if (getConnectionType() == ConnectionMode.AUDIO) {
				audioController.getCAPKDetail(location);
			} else if (bluetoothEnabled) {
				delegateController.getCAPKDetail(location);
			} else {
				if (connectionMode == ConnectionMode.AUDIO && audioReceiver.isHeadsetPlugged() == false) {
					onNoAudioDeviceDetected();
				}
				else if (ByteUtils.isValidHexString(location) == false) {
					onError(Error.INPUT_INVALID, "Invalid HEX string");
				}
				else {
					Hashtable<String, String> validateData = new Hashtable<String, String>();
					validateData.put("location", location);
					boolean isValid = ByteUtils.validateInput(validateData);
					if (isValid == false) {
						onError(Error.INPUT_INVALID, "Invalid CAPK location");
					} else {
						// Odd-length hex is padded on the left to whole bytes before the length is
						// computed. For example, "ABC" becomes "0ABC", and encodeLength receives
						// 2.
						if (location.length() % 2 != 0) {
							location = "0" + location;
						}

						String data = "";
						// The frame is commandHeader followed by the TLV bytes. Here that is one
						// TLV object with tag DF824A holding the location.
						data += "DF824A"
								+ TlvParser.encodeLength(location.length() / 2)
								+ location;
						
						// The concatenated string is checked again because the encoded length is
						// part of it too.
						if (ByteUtils.isValidHexString(data) == false) {
							onError(Error.INPUT_INVALID, "Invalid HEX string");
						} else {
							ByteArrayOutputStream out = new ByteArrayOutputStream();
							out.write(commandHeader);
							byte[] dataBytes = HexUtil.hexToBytes(data);
							out.write(dataBytes, 0, data.length() / 2);

							commandQueue.reset();
							if (sendCommand(new GetDeviceInfoCommand(
									(byte) 100,
									out.toByteArray())) == false) {
								onError(Error.DEVICE_BUSY, "");
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Find CAPK (Certificate Authority Public Key) location using RID and index 
	 * @param info a Hashtable with the following keys
	 * <br>"rid": Registered Application Identifier (RID) in hex string
	 * <br>"index": CA index in hex string
	 */
	public synchronized void findCAPKLocation(Hashtable<String, String> info) {
		Logger.debug("[BBDeviceController] [findCAPKLocation] data : "
				+ info);
		if (bluetoothReceiver.isBusy() == true) {
			handleError(Error.DEVICE_BUSY,
					"Device busy with command or waiting for callback: "
							+ bluetoothReceiver.getCurrentCommand() + " ***", true);
		} else {
			bluetoothReceiver.setCurrentCommand(CommandTracker.CommandType.FIND_CAPK_LOCATION);
			findCAPKLocationInternal(info);
		}
	}

    /**
     * Callers must run the busy check and record the command type first, because this method does
     * neither. findCAPKLocation and removeCAPK both send the same command 102 frame through here
     * and differ only in the command type recorded beforehand.
     */
    public synchronized void findCAPKLocationInternal(Hashtable<String, String> info) {
        if (getConnectionType() == ConnectionMode.AUDIO) {
            audioController.findCAPKLocation(info);
        } else if (bluetoothEnabled) {
            delegateController.findCAPKLocation(info);
        } else {
            if (connectionMode == ConnectionMode.AUDIO && audioReceiver.isHeadsetPlugged() == false) {
                onNoAudioDeviceDetected();
            } else {
                String rid = info.get("rid");
                String index = info.get("index");

                // Both keys are required. A missing key is reported before the whole map is
                // validated.
                if (rid == null || index == null) {
                    onError(Error.INPUT_INVALID, "");
                } else {
                    boolean isValid = ByteUtils.validateInput(info);
                    if (isValid == false) {
                        onError(Error.INPUT_INVALID, "Invalid input");
                    } else {
                        String data = "";
                        if (index.length() % 2 != 0) {
                            index = "0" + index;
                        }
                        // Index (9F22) comes first and RID (DF824B) second. The order here is the
                        // reverse of the order in storeCapk.
                        data += "9F22" + TlvParser.encodeLength(index.length() / 2) + index;

                        if (rid.length() % 2 != 0) {
                            rid = "0" + rid;
                        }
                        data += "DF824B" + TlvParser.encodeLength(rid.length() / 2) + rid;


                        if (ByteUtils.isValidHexString(data) == false) {
                            onError(Error.INPUT_INVALID, "Invalid HEX string");
                        } else {
                            ByteArrayOutputStream out = new ByteArrayOutputStream();
                            out.write(commandHeader);
                            byte[] dataBytes = HexUtil.hexToBytes(data);
                            out.write(dataBytes, 0, data.length() / 2);

                            commandQueue.reset();
                            if (sendCommand(new GetDeviceInfoCommand(
                                    (byte) 102, out.toByteArray())) == false) {
                                onError(Error.DEVICE_BUSY, "");
                            }
                        }
                    }
                }
            }
        }
    }

	/**
	 * Remove CAPK (Certificate Authority Public Key) stored in the device 
	 * @param info a Hashtable with the following keys
	 * <br>"rid": Registered Application Identifier (RID) in hex string
	 * <br>"index": CA index in hex string
	 */
	public synchronized void removeCAPK(Hashtable<String, String> info) {
		Logger.debug("[BBDeviceController] [removeCAPK] data : " + info);
		if (bluetoothReceiver.isBusy() == true) {
			handleError(Error.DEVICE_BUSY,
					"Device busy with command or waiting for callback: "
							+ bluetoothReceiver.getCurrentCommand() + " ***", true);
		} else {
			bluetoothReceiver.setCurrentCommand(CommandTracker.CommandType.REMOVE_CAPK);
            findCAPKLocationInternal(info);
		}
	}

	/**
	 * Update CAPK (Certificate Authority Public Key) to the device.
	 */
	public synchronized void updateCAPK(CAPK capk) {
		Logger.debug("[BBDeviceController] [updateCAPK] CAPK : "
				+ ByteUtils.capkToString(capk));
		if (bluetoothReceiver.isBusy() == true) {
			handleError(Error.DEVICE_BUSY,
					"Device busy with command or waiting for callback: "
							+ bluetoothReceiver.getCurrentCommand() + " ***", true);
		} else {
			bluetoothReceiver.setCurrentCommand(CommandTracker.CommandType.UPDATE_CAPK);
			storeCapk(capk);
		}
	}

	synchronized void storeCapk(CAPK capk) {
		// The CAPK is converted to each channel's own type. Validation and the checksum check
		// happen only on the local path.
		if (getConnectionType() == ConnectionMode.AUDIO) {
			audioController.updateCAPK(EnumConverter.toAudioCapk(capk));
		} else if (bluetoothEnabled) {
			delegateController.updateCAPK(ByteUtils.toDelegateCapk(capk));
		} else {
			if (connectionMode == ConnectionMode.AUDIO && audioReceiver.isHeadsetPlugged() == false) {
				onNoAudioDeviceDetected();
			}
			else if (ByteUtils.isValidCapk(capk) == false) {
				onError(Error.INPUT_INVALID, "Invalid input. CAPK format error");
			} else if (ByteUtils.calculateCapkChecksum(capk).equalsIgnoreCase(capk.checksum) == false) {
				onError(Error.INPUT_INVALID, "Invalid input. CAPK checksum error");
			} else {
				// The TLV objects go in this order: location, RID, index, exponent, size, modulus,
				// checksum. Each value is padded to whole bytes the same way.
				String data = "";

				String location = capk.location;
				if (location.length() % 2 != 0) {
					location = "0" + location;
				}
				data += "DF824A" + TlvParser.encodeLength(location.length() / 2) + location;

				String rid = capk.rid;
				if (rid.length() % 2 != 0) {
					rid = "0" + rid;
				}
				data += "DF824B" + TlvParser.encodeLength(rid.length() / 2) + rid;

				String index = capk.index;
				if (index.length() % 2 != 0) {
					index = "0" + index;
				}
				data += "9F22" + TlvParser.encodeLength(index.length() / 2) + index;

				String exponent = capk.exponent;
				if (exponent.length() % 2 != 0) {
					exponent = "0" + exponent;
				}
				data += "DF824D" + TlvParser.encodeLength(exponent.length() / 2) + exponent;

				String size = capk.size;
				if (size.length() % 2 != 0) {
					size = "0" + size;
				}
				data += "DF8250" + TlvParser.encodeLength(size.length() / 2) + size;

				String modulus = capk.modulus;
				if (modulus.length() % 2 != 0) {
					modulus = "0" + modulus;
				}
				data += "DF824E" + TlvParser.encodeLength(modulus.length() / 2) + modulus;

				String checksum = capk.checksum;
				if (checksum.length() % 2 != 0) {
					checksum = "0" + checksum;
				}
				data += "DF824F" + TlvParser.encodeLength(checksum.length() / 2) + checksum;

				if (ByteUtils.isValidHexString(data) == false) {
					onError(Error.INPUT_INVALID, "Invalid HEX string");
				} else {
					// The CAPK is sent as a multi-chunk upload from capkData instead of as a
					// single command. Unlike the single commands, no commandHeader byte is put in
					// front of it here.
					capkData = HexUtil.hexToBytes(data);
					chunkIndex = 0;

					sendPendingLargeDataChunk();
				}
			}
		}
	}

	/**
	 * Get EMV report for all applications inserted 
	 */
	public synchronized void getEmvReportList() {
		Logger.debug("[BBDeviceController] [getEmvReportList]");
		if (getConnectionType() == ConnectionMode.AUDIO) {
			audioController.getEmvReportList();
		} else if (bluetoothEnabled) {
			delegateController.getEmvReportList();
		} else {
			if (connectionMode == ConnectionMode.AUDIO && audioReceiver.isHeadsetPlugged() == false) {
				onNoAudioDeviceDetected();
			} else {
				commandQueue.reset();
				byte[] data = {commandHeader};
				if (sendCommand(new GetDeviceInfoCommand(
						(byte) 106, data)) == false) {
					onError(Error.DEVICE_BUSY, "");
				}
			}
		}
	}

	/**
	 * Get EMV report for a specific application, based on the Application Index 
	 * @param applicationIndex Specifies the index of the application as a hexadecimal string. Example: "01"
	 */
	public synchronized void getEmvReport(String applicationIndex) {
		Logger.debug(
				"[BBDeviceController] [getEmvReport] applicationIndex : "
						+ applicationIndex);
		// Unlike the CAPK methods, this one has no busy check and records no command type.
		if (getConnectionType() == ConnectionMode.AUDIO) {
			audioController.getEmvReport(applicationIndex);
		} else if (bluetoothEnabled) {
			delegateController.getEmvReport(applicationIndex);
		} else {
			if (connectionMode == ConnectionMode.AUDIO && audioReceiver.isHeadsetPlugged() == false) {
				onNoAudioDeviceDetected();
			} else {
				// The index is padded to whole bytes, so "1" is sent as DF24 with a length of 1
				// and value 01.
				if (applicationIndex.length() % 2 != 0) {
					applicationIndex = "0" + applicationIndex;
				}

				String data = "";
				data += "DF24"
						+ TlvParser.encodeLength(applicationIndex.length() / 2)
						+ applicationIndex;
				
				if (ByteUtils.isValidHexString(data) == false) {
					onError(Error.INPUT_INVALID, "Invalid HEX string");
				} else {
					ByteArrayOutputStream out = new ByteArrayOutputStream();
					out.write(commandHeader);
					byte[] dataBytes = HexUtil.hexToBytes(data);
					out.write(dataBytes, 0, data.length() / 2);

					commandQueue.reset();
					if (sendCommand(new GetDeviceInfoCommand(
							(byte) 108,
							out.toByteArray())) == false) {
						onError(Error.DEVICE_BUSY, "");
					}
				}
			}
		}
	}

	/**
	 * Encrypts a PIN through the audio or delegate channel; other channels report CMD_NOT_AVAILABLE.
	 */
	public synchronized void encryptPin(Hashtable<String, Object> data) {
		Logger.debug("[BBDeviceController] [encryptPin]");
		
		if (getConnectionType() == ConnectionMode.AUDIO) {
			audioController.encryptPin(data);
		} else if (bluetoothEnabled) {
			delegateController.encryptPin(data);
		} else {
			// Only the audio and delegate channels support this, and every other channel reports
			// CMD_NOT_AVAILABLE.
			onError(Error.CMD_NOT_AVAILABLE, "");
		}
	}

	/**
	 * @param dataSettings the following keys
	 * <li>"data": data to be encrypted, hex string. Length is in multiples of 16
	 * <li>"encryptionMethod": an EncryptionMethod
	 * <li>"encryptionPaddingMethod": an EncryptionPaddingMethod
	 * <li>"encryptionKeySource": an EncryptionKeySource
	 * <li>"keyUsage": an EncryptionKeyUsage
	 */
	public synchronized void encryptDataWithSettings(
			Hashtable<String, Object> dataSettings) {
		Logger.debug(
				"[BBDeviceController] [encryptDataWithSettings] data : "
						+ dataSettings);
		if (getConnectionType() == ConnectionMode.AUDIO) {
			try {
				if (dataSettings.containsKey("encryptionMethod")) {
					// The conversions overwrite the values in the caller's Hashtable. After this
					// call the map no longer holds the enum constants. A value of the wrong type
					// throws ClassCastException, which is reported as INPUT_INVALID. The catch
					// also covers the audioController call.
					dataSettings.put("encryptionMethod",
							EnumConverter.toAudioValue((EncryptionMethod) dataSettings
									.get("encryptionMethod")));
				}
				if (dataSettings.containsKey("encryptionKeySource")) {
					dataSettings
							.put("encryptionKeySource",
									EnumConverter.toAudioValue((EncryptionKeySource) dataSettings
											.get("encryptionKeySource")));
				}
				
				if (dataSettings.containsKey("encryptionPaddingMethod")) {
					dataSettings
							.put("encryptionPaddingMethod",
									EnumConverter.toAudioValue((EncryptionPaddingMethod) dataSettings
											.get("encryptionPaddingMethod")));
				}
				if (dataSettings.containsKey("keyUsage")) {
					dataSettings
							.put("keyUsage",
									EnumConverter.toAudioValue((EncryptionKeyUsage) dataSettings
											.get("keyUsage")));
				}
                audioController.encryptDataWithSettings(dataSettings);
            } catch (Exception e) {
                onError(Error.INPUT_INVALID, "");
            }
        } else if (bluetoothEnabled) {
            try {
                if (dataSettings.containsKey("encryptionMethod")) {
                    dataSettings.put("encryptionMethod",
                            ByteUtils.toDelegateValue((EncryptionMethod) dataSettings.get("encryptionMethod")));
                }
                if (dataSettings.containsKey("encryptionKeySource")) {
                    dataSettings.put("encryptionKeySource",
                            ByteUtils.toDelegateValue((EncryptionKeySource) dataSettings.get("encryptionKeySource")));
                }
                if (dataSettings.containsKey("encryptionPaddingMethod")) {
                    dataSettings.put("encryptionPaddingMethod",
                            ByteUtils.toDelegateValue((EncryptionPaddingMethod) dataSettings.get("encryptionPaddingMethod")));
                }
                if (dataSettings.containsKey("keyUsage")) {
                    dataSettings.put("keyUsage",
                            ByteUtils.toDelegateValue((EncryptionKeyUsage) dataSettings.get("keyUsage")));
                }
                delegateController.encryptDataWithSettings(dataSettings);
            } catch (Exception e) {
                onError(Error.INPUT_INVALID, "");
            }
            return;
        } else {
            if (connectionMode == ConnectionMode.AUDIO && audioReceiver.isHeadsetPlugged() == false) {
                onNoAudioDeviceDetected();
            } else {
                // The queue is reset before the input is validated, so it is reset even when the
                // call ends in INPUT_INVALID.
                commandQueue.reset();
                // A Hashtable cannot hold null values, so when the key is present the value is
                // non-null. A value that is not a String is caught below.
                if (dataSettings.containsKey("data") == false) {
                    onError(Error.INPUT_INVALID, "");
                } else {
                    // This path reads only "data" from the settings map.
                    String data = "";
                    try {
                        data = (String) dataSettings.get("data");
                    } catch (Exception e) {
                        onError(Error.INPUT_INVALID, "");
                        return;
                    }
                    // The length is counted in hex characters, so it must be a whole number of
                    // 8-byte blocks. For example, 32 characters make 16 bytes and pass, while 20
                    // characters are rejected.
                    if (data.length() % 16 != 0) {
                        onError(Error.INPUT_INVALID, "");
                        return;
                    } else {
                        if (ByteUtils.isValidHexString(data) == false) {
                            onError(Error.INPUT_INVALID, "Invalid HEX string");
                        } else {
                            encryptData = HexUtil.hexToBytes(data);
                            chunkIndex = 0;
                            sendPendingDataChunk();
                        }
                    }
                }
            }
        }
	}

	/**
	 * input: <ul>
	 * <li>"data": the key data, sent as TLV data object DF827D. Hexadecimal string
	 * <br>or, when "data" is missing or empty:
	 * <li>"index": key index, 0 to 4
	 * <li>"encSK": encrypted session key, 8 or 16 bytes. Hexadecimal string
	 * <li>"kcv": key check value, 3 bytes. Hexadecimal string
	 * </ul>
	 */
    public synchronized void injectSessionKey(Hashtable<String, String> info) {
        Logger.debug("[BBDeviceController] [injectSessionKey] data : " + info);

        if (getConnectionType() == ConnectionMode.AUDIO) {
            // The audio channel is refused outright and never reaches the audio controller.
            onError(Error.CMD_NOT_AVAILABLE, "injectSessionKey is not available in audio channel");
        } else if (bluetoothEnabled) {
            delegateController.injectSessionKey(info);
        } else {
            if (connectionMode == ConnectionMode.AUDIO && audioReceiver.isHeadsetPlugged() == false) {
                onNoAudioDeviceDetected();
            } else {
                String data = info.get("data");
                String keyIndex = info.get("index");
                String encSK = info.get("encSK");
                String kcv = info.get("kcv");


                // A non-empty "data" takes precedence. The index/encSK/kcv branch is used only
                // when "data" is null or empty, and then all three must be non-empty.
                if ((data != null) && (data.equals("") == false)) {
                    commandQueue.reset();
                    // The local copy is cleared so that the payload is built only from the TLV
                    // encoding.
                    data = "";

                    String tlvData = "";
                    Object key;
                    // Already known to be non-empty from the check above. The value is re-read and
                    // wrapped as a TLV object with tag DF827D. A null result from buildTlv means
                    // the key could not be encoded.
                    if ((key = info.get("data")) != null) {
                        tlvData = ByteUtils.buildTlv(key, "DF827D");
                        if (tlvData == null) {
                            onError(Error.INPUT_INVALID, "");
                            return;
                        }
                        data += tlvData;
                    }
                    // the key data TLV is appended once more to the payload
                    data += tlvData;

                    if (ByteUtils.isValidHexString(data) == false) {
                        onError(Error.INPUT_INVALID, "Invalid HEX string");
                    } else {
                        ByteArrayOutputStream out = new ByteArrayOutputStream();
                        byte[] dataBytes = HexUtil.hexToBytes(data);
                        out.write(commandHeader);
                        out.write(dataBytes, 0, dataBytes.length);

                        // A byte value of -94 is sent as 0xA2.
                        if (sendCommand(new GetDeviceInfoCommand(
                                (byte) -94,
                                out.toByteArray())) == false) {
                            onError(Error.DEVICE_BUSY, "");
                        } else {
                            // Set as soon as sendCommand accepts the frame, before any reply from
                            // the device.
                            isAuthenticated = true;
                        }
                    }
                } else if ((keyIndex != null) && (encSK != null) && (kcv != null)
                        && (keyIndex.equals("") == false) && (encSK.equals("") == false) && (kcv.equals("") == false)) {

                    int index;
                    try {
                        // The index is parsed as a decimal, so a hex digit such as "A" ends in
                        // INPUT_INVALID.
                        index = Integer.parseInt(keyIndex);
                        if ((index < 0) || (index > 4)) {
                            onError(Error.INPUT_INVALID, "");
                            return;
                        }
                    } catch (Exception e) {
                        onError(Error.INPUT_INVALID, "");
                        return;
                    }

                    byte[] sessionKey;
                    try {
                        sessionKey = HexUtil.hexToBytes(encSK);
                        // Only 8-byte or 16-byte encrypted keys are accepted. A hex conversion
                        // failure is also reported as INPUT_INVALID.
                        if ((sessionKey.length != 16) && (sessionKey.length != 8)) {
                            onError(Error.INPUT_INVALID, "");
                            return;
                        }
                    } catch (Exception e) {
                        onError(Error.INPUT_INVALID, "");
                        return;
                    }

                    byte[] checkValue;
                    try {
                        checkValue = HexUtil.hexToBytes(kcv);
                        if (checkValue.length != 3) {
                            onError(Error.INPUT_INVALID, "");
                            return;
                        }
                    } catch (Exception e) {
                        onError(Error.INPUT_INVALID, "");
                        return;
                    }

                    commandQueue.reset();
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    // The length byte counts the key, the index byte and the 3-byte KCV. A 16-byte
                    // key gives 16 + 1 + 3 = 20 (0x14), and an 8-byte key gives 12 (0x0C).
                    byte[] header = HexUtil.hexToBytes(
                            "A8000101" + HexUtil.toHexString((byte) (sessionKey.length + 1 + checkValue.length))
                    );
                    out.write(commandHeader);
                    out.write(header, 0, header.length);
                    // Writes the low byte of the index, which is already limited to 0 to 4.
                    out.write(index);
                    out.write(sessionKey, 0, sessionKey.length);
                    out.write(checkValue, 0, checkValue.length);

                    // A byte value of -112 is sent as 0x90. The payload is the header, then the
                    // length-prefixed block of the index, key and KCV.
                    if (sendCommand(new GetDeviceInfoCommand(
                            (byte) -112, out.toByteArray())) == false) {
                        onError(Error.DEVICE_BUSY, "");
                    } else {
                        isAuthenticated = true;
                    }
                } else {
                    onError(Error.INPUT_INVALID, "");
                }

            }
        }

    }

	/**
	 * Command to power on ICC (Integrated Circuit Card). 
	 */
	public synchronized void powerOnIcc(Hashtable<String, Object> data) {
		Logger.debug("[BBDeviceController] [powerOnIcc]");
		if (getConnectionType() == ConnectionMode.AUDIO) {
			// The data map is passed on only to the delegate. The audio path and the local command
			// 38 do not use it.
			audioController.powerOnIcc();
		} else if (bluetoothEnabled) {
			delegateController.powerOnIcc(data);
		} else {
			if (connectionMode == ConnectionMode.AUDIO
					&& audioReceiver.isHeadsetPlugged() == false) {
				onNoAudioDeviceDetected();
			} else {
				commandQueue.reset();
				byte[] dataBytes = { commandHeader };
				if (sendCommand(new GetDeviceInfoCommand(
						(byte) 38,
						dataBytes)) == false) {
					onError(Error.DEVICE_BUSY, "");
				}
			}
		}
	}

	/**
	 * Command to power off ICC (Integrated Circuit Card). 
	 */
	public synchronized void powerOffIcc() {
		Logger.debug("[BBDeviceController] [powerOffIcc]");
		if (getConnectionType() == ConnectionMode.AUDIO) {
			audioController.powerOffIcc();
		} else if (bluetoothEnabled) {
			delegateController.powerOffIcc();
		} else {
			if (connectionMode == ConnectionMode.AUDIO
					&& audioReceiver.isHeadsetPlugged() == false) {
				onNoAudioDeviceDetected();
			} else {
				commandQueue.reset();
				byte[] dataBytes = { commandHeader };
				// Like power on, this sends only the header byte.
				if (sendCommand(new GetDeviceInfoCommand(
						(byte) 40, dataBytes)) == false) {
					onError(Error.DEVICE_BUSY, "");
				}
			}
		}
	}
}

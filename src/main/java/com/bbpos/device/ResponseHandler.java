/*
 * Turns packets from a card reader into callbacks on a DeviceController. dispatchPacket switches
 * on the command code, decodes that command's payload and calls one listener method for each
 * completed result. Most branches first record the packet through acknowledgePacket; the saved
 * code and data let an exact repeat that has a nonzero status be acknowledged again without a
 * second callback. Payloads split across packets are reassembled in order by readMessage or
 * readTrimmedMessage into one shared buffer, so only one such message can be in progress at a
 * time. Nested parsers unpack track-data formats and encrypted card blocks into string maps, and
 * helper methods turn TLV trees into CAPK lists and EMV report tables.
 */
package com.bbpos.device;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;

import com.bbpos.device.DeviceTypes.CardReadStatus;
import com.bbpos.device.DeviceTypes.CommandResult;
import com.bbpos.device.DeviceTypes.DisplayMessage;
import com.bbpos.device.DeviceTypes.EmvResult;
import com.bbpos.device.DeviceTypes.ErrorCode;
import com.bbpos.device.DeviceTypes.PowerState;
import com.bbpos.device.DeviceTypes.TlvResult;

/**
 * Parses the packets received from the reader and passes the results to the device controller.
 */

final class ResponseHandler {
	
	/**
	 * Receives every callback, and through setLastCommand the code of each acknowledged packet.
	 */
	private DeviceController deviceListener;
	/**
	 * Shared by readMessage and readTrimmedMessage for every multi-packet command and emptied
	 * whenever a packet with index 1 arrives, so packets of two different messages must not
	 * interleave.
	 */
	private ByteArrayOutputStream messageBuffer = new ByteArrayOutputStream(); // store the data for messages with multiple packets
	/**
	 * Also reset and advanced by the application-selection branch, so that list shares this
	 * counter with the reassembly methods.
	 */
	private int messageIndex = 0; // the index of the packets for a message
	/**
	 * Labels gathered across the packets of an application-selection request; replaced by a new
	 * list when packet 1 arrives and handed to the listener when the last packet is in.
	 */
	private ArrayList<String> applicationLabels;
	/**
	 * Code and payload of the last acknowledged packet. Each incoming packet with nonzero status
	 * is compared with them to spot an exact repeat, and resetState clears both.
	 */
	private byte lastCommand;
	private byte[] lastData;
	
	/**
	 * Battery levels in ascending order, one per percent: the device-info branch reports the
	 * highest index whose entry is below the measured level. The table has 101 entries, so the
	 * result runs from 0 to 100. For example 3.700 is above index 42 (3.698) but not above index
	 * 43 (3.702), which gives 42 percent.
	 */
	private static final double batteryVoltageTable[] = {
		3.397,3.442,3.475,3.500,3.518,3.534,3.546,3.555,3.565,3.573,3.579,3.584,3.588,3.596,
		3.601,3.605,3.609,3.613,3.618,3.621,3.626,3.629,3.634,3.637,3.641,3.644,3.648,3.651,
		3.654,3.657,3.661,3.663,3.665,3.669,3.672,3.675,3.678,3.681,3.684,3.688,3.692,3.695,
		3.698,3.702,3.706,3.710,3.714,3.717,3.721,3.726,3.730,3.734,3.738,3.743,3.748,3.753,
		3.758,3.763,3.768,3.773,3.778,3.784,3.787,3.795,3.801,3.806,3.812,3.819,3.823,3.830,
		3.837,3.843,3.850,3.856,3.862,3.869,3.877,3.884,3.889,3.899,3.907,3.914,3.922,3.932,
		3.940,3.948,3.955,3.966,3.975,3.982,3.993,4.002,4.011,4.022,4.033,4.043,4.054,4.066,
		4.077,4.092,4.110};

	// key part (placeholder value)
	static final byte[] keyMask = {0x00, 0x00, 0x00, 0x00};
	static final byte[] transformationPrefix = {68, 69, 83, 101, 100, 101, 47, 69};
	
	/**
	 * Only the listener is stored; the buffer, counter and last-packet record start empty from
	 * their field initialisers.
	 */
	ResponseHandler(DeviceController deviceListener) {
		this.deviceListener = deviceListener;
	}
	
	/**
	 * Flattens a TLV tree into CAPK records. An FF8241 node is a container whose children are
	 * parsed recursively and appended, and each FF8242 node becomes one CapkInfo built from its
	 * child tags. Tags match case-insensitively and unknown tags at either level are skipped. A
	 * tree with neither tag gives an empty list, which the CAPK status branch turns into a null
	 * result.
	 */
	private List<CapkInfo> parseCapks(List<TlvNode> tree) {
		List<CapkInfo> capks = new ArrayList<CapkInfo>();
		for (int i = 0; i < tree.size(); i++) {
			TlvNode capkTlv = tree.get(i);
			if (capkTlv.tag.equalsIgnoreCase("FF8241")) {
				capks.addAll(parseCapks(capkTlv.children));
			}
			else if (capkTlv.tag.equalsIgnoreCase("FF8242")) {
				List<TlvNode> childrenTlvs = capkTlv.children;
				CapkInfo capkInfo = new CapkInfo();
				for (int j = 0; j < childrenTlvs.size(); j++) {
					TlvNode childTlv = childrenTlvs.get(j);
					// Each known child tag fills one field; a repeated tag overwrites the value
					// read earlier.
					if (childTlv.tag.equalsIgnoreCase("DF824A")) { // location
						capkInfo.location = childTlv.value;
					}
					else if (childTlv.tag.equalsIgnoreCase("DF824B")) { // RID
						capkInfo.rid = childTlv.value;
					}
					else if (childTlv.tag.equalsIgnoreCase("DF824D")) { // exponent
						capkInfo.exponent = childTlv.value;
						// Keeps only the first six hex characters, at most three bytes, so an
						// eight-character value loses its last two.
						if (capkInfo.exponent.length() > 6) {
							capkInfo.exponent = capkInfo.exponent.substring(0, 6);
						}
					}
					else if (childTlv.tag.equalsIgnoreCase("DF824E")) { // modulus
						capkInfo.modulus = childTlv.value;
					}
					else if (childTlv.tag.equalsIgnoreCase("DF824F")) { // checksum
						capkInfo.checksum = childTlv.value;
					}
					else if (childTlv.tag.equalsIgnoreCase("DF8250")) { // size
						capkInfo.size = childTlv.value;
					}
					else if (childTlv.tag.equalsIgnoreCase("9F22")) { // index
						capkInfo.index = childTlv.value;
						// Keeps only the last two hex characters, one byte; for example "0009"
						// becomes "09".
						if (capkInfo.index.length() > 2) {
							capkInfo.index = capkInfo.index.substring(capkInfo.index.length()-2, capkInfo.index.length());
						}
					}
				}
				// Added even when some child tags were missing, so callers can receive partly
				// filled records.
				capks.add(capkInfo);
			}
		}
		return capks;
	}
	
	/**
	 * Builds a table from each FF8240 node, keyed by its DF24 value and holding its 9F06 value. A
	 * missing child leaves an empty string in its place. A later node with the same key replaces
	 * the earlier entry, so the table can hold fewer entries than there are nodes.
	 */
	private Hashtable<String, String> parseEmvReport(List<TlvNode> tree) {
		Hashtable<String, String> emvData = new Hashtable<String, String>();

		for (int i = 0; i < tree.size(); i++) {
			TlvNode emvDataTlv = tree.get(i);
			if (emvDataTlv.tag.equalsIgnoreCase("FF8240")) {
				List<TlvNode> childrenTlvs = emvDataTlv.children;
				String aid = "";
				String atc = "";
				for (int j = 0; j < childrenTlvs.size(); j++) {
					TlvNode childTlv = childrenTlvs.get(j);
					if (childTlv.tag.equalsIgnoreCase("DF24")) {
						aid = childTlv.value;
					}
					else if (childTlv.tag.equalsIgnoreCase("9F06")) {
						atc = childTlv.value;
					}
				}
				emvData.put(aid, atc);
			}
		}

		return emvData;
	}
	
	/**
	 * Records the packet as the last one handled and passes its code to the controller. Branches
	 * call this only once a packet is accepted, and the saved code and data are what the repeat
	 * check at the top of dispatchPacket compares against.
	 */
	private void acknowledgePacket(Command command) {
		lastCommand = command.getCommand();
		lastData = command.getData();
		deviceListener.setLastCommand(lastCommand);
	}
	
	/**
	 * Reassembles a message that the reader splits across packets. Byte 0 of each payload is the
	 * packet count and byte 1 the 1-based index of this packet, and the rest is appended to
	 * messageBuffer. For a count of 3, packets 1, 2 and 3 return null, null and then the hex of
	 * all appended bytes. If packet 3 follows packet 1, the index check fails, the listener gets
	 * onInvalidCommand and null is returned.
	 */
	private String readMessage(Command command) {
		byte[] data = command.getData();
		int totalCount = 0;
		int currentIndex = 0;
		
		totalCount = data[0] & 0xff;
		currentIndex = data[1] & 0xff;
		
		// Packet 1 always starts a new message, dropping whatever an unfinished earlier message
		// left behind.
		if (currentIndex == 1) {
			messageBuffer.reset();
			messageIndex = 0;
		}
		
		// if the expected packet is received
		if (messageIndex + 1 == currentIndex) {
			// Skips the two header bytes so only payload bytes reach the assembled message.
			messageBuffer.write(data, 2, data.length - 2);
			messageIndex++;
		}
		else {
			deviceListener.onInvalidCommand(command.getCommand());
			return null;
		}

		// Only accepted packets are acknowledged; a rejected one leaves the last-packet record
		// unchanged.
		acknowledgePacket(command);
		// The count is read from the current packet, so the message ends when an accepted packet's
		// index equals the count that packet carries.
		if (currentIndex == totalCount) {
			byte[] message = messageBuffer.toByteArray();
			return HexUtils.toHexString(message);
		}
		return null;
	}
	
	/**
	 * Same reassembly as readMessage, except that the last payload byte is removed before the
	 * header is read, so a trailing check byte is never appended. A payload of n bytes adds n - 3
	 * bytes to the buffer.
	 */
	private String readTrimmedMessage(Command command) {
		byte[] dataWithoutStatus = new byte[command.getData().length - 1];
		System.arraycopy(command.getData(), 0, dataWithoutStatus, 0, dataWithoutStatus.length);
		int totalCount = 0;
		int currentIndex = 0;

		totalCount = dataWithoutStatus[0] & 0xff;
		currentIndex = dataWithoutStatus[1] & 0xff;

		if (currentIndex == 1) {
			messageBuffer.reset();
			messageIndex = 0;
		}

		// if the expected packet is received
		if (messageIndex + 1 == currentIndex) {
			messageBuffer.write(dataWithoutStatus, 2, dataWithoutStatus.length - 2);
			messageIndex++;
		}
		else {
			deviceListener.onInvalidCommand(command.getCommand());
			return null;
		}

		acknowledgePacket(command);
		if (currentIndex == totalCount) {
			byte[] message = messageBuffer.toByteArray();
			return HexUtils.toHexString(message);
		}
		return null;
	}
	
	/**
	 * Compares by length and then byte by byte; two nulls count as equal, and a null against a
	 * non-null array counts as different.
	 */
	private boolean bytesEqual(byte[] arr1, byte[] arr2) {
		if ((arr1 == null && arr2 == null)) {
			return true;
		}
		if (arr1 == null && arr2 != null) {
			return false;
		}
		if (arr1 != null && arr2 == null) {
			return false;
		}
		if (arr1.length != arr2.length) {
			return false;
		}
		
		for (int i = 0; i < arr1.length; i++) {
			if (arr1[i] != arr2[i]) {
				return false;
			}
		}
		return true;
	}

	// hides a sensitive value, keeping only whether it is present
	private static String hideForLog(String value) {
		// Null and empty values come back unchanged, so a log still shows that the field was
		// absent; any other value becomes three asterisks.
		if (value == null || value.length() == 0) {
			return value;
		}
		return "***";
	}

	// keeps only the last four digits of a PAN
	private static String maskPanForLog(String pan) {
		// Every character but the last four becomes X, so a 16-character value logs as twelve X
		// followed by its final four; null and values of four characters or fewer are returned as
		// they are.
		if (pan == null || pan.length() <= 4) {
			return pan;
		}
		StringBuilder masked = new StringBuilder();
		for (int i = 0; i < pan.length() - 4; i++) {
			masked.append('X');
		}
		return masked.append(pan.substring(pan.length() - 4)).toString();
	}

	/**
	 * Handles a packet received from the reader.
	 */
	synchronized void dispatchPacket(final Command command) {
		// Synchronized, so the shared reassembly buffer, packet counter and last-packet record are
		// never updated by two threads at once. Negative literals below are the signed byte values
		// of codes above 0x7F. Any exception thrown while decoding, such as an index past the end
		// of a short payload, is caught at the end and reported as an invalid command.
		byte commandCode = command.getCommand();
		// A packet with nonzero status whose code and payload match the last acknowledged packet
		// exactly is acknowledged again and otherwise ignored, so the listener does not see it
		// twice. Packets with status 0 skip this check and are always processed.
		if (command.getStatus() != 0) {
			if (commandCode == lastCommand && bytesEqual(command.getData(), lastData)) {
				acknowledgePacket(command);
				return;
			}
		}

		try {
			// CARD_READER_STATUS_CHANGED
			if (commandCode == 123) {
				// The first payload byte selects the card reader event; values above 0x0a match no
				// case and get neither acknowledgement nor callback.
				byte cardReaderStatus = command.getData()[0];

				if (cardReaderStatus == 0x00) {
					acknowledgePacket(command);
					deviceListener.onCardReadStatus(CardReadStatus.NONE);
				}
				else if (cardReaderStatus == 0x01) {
					acknowledgePacket(command);
					deviceListener.onCardReadStatus(CardReadStatus.INSERTED_CARD);
				}
				else if (cardReaderStatus == 0x02) {
					acknowledgePacket(command);
					deviceListener.onCardReadStatus(CardReadStatus.NOT_ICC);
				}
				else if (cardReaderStatus == 0x03) {
					acknowledgePacket(command);
					deviceListener.onCardReadStatus(CardReadStatus.BAD_SWIPE);
				}
				else if (cardReaderStatus == 0x04) {
					// Everything after the status byte is track data, and the parser reads its own
					// format byte from the first of those bytes.
					byte[] data = command.getData();
					byte[] trackData = new byte[data.length-1];
					System.arraycopy(data, 1, trackData, 0, trackData.length);
					TrackDataParser dataParser = new TrackDataParser(trackData);
					// Acknowledged before the check result is tested. crcError is set only by the
					// 0x60 format, which has already reported CRC_ERROR itself; in that case
					// onCardData is skipped.
					acknowledgePacket(command);
					if (!dataParser.crcError) {
						deviceListener.onCardData(CardReadStatus.MCR, dataParser.toMap());
					}
				}
				else if (cardReaderStatus == 0x05) {
					acknowledgePacket(command);
					deviceListener.onCardReadStatus(CardReadStatus.MAG_HEAD_FAIL);
				}
				else if (cardReaderStatus == 0x06) {
					acknowledgePacket(command);
					deviceListener.onCardReadStatus(CardReadStatus.NO_RESPONSE);
				}
				else if (cardReaderStatus == 0x07) { // only track 2 data
					byte[] data = command.getData();
					byte[] trackData = new byte[data.length-1];
					System.arraycopy(data, 1, trackData, 0, trackData.length);
					TrackDataParser dataParser = new TrackDataParser(trackData);
					acknowledgePacket(command);
					if (!dataParser.crcError) {
						deviceListener.onCardData(CardReadStatus.TRACK2_ONLY, dataParser.toMap());
					}
				}
				else if (cardReaderStatus == 0x08) { // NFC
					byte[] data = command.getData();
					byte[] trackData = new byte[data.length-1];
					System.arraycopy(data, 1, trackData, 0, trackData.length);
					TrackDataParser dataParser = new TrackDataParser(trackData);
					acknowledgePacket(command);
					if (!dataParser.crcError) {
						deviceListener.onCardData(CardReadStatus.NFC_TRACK2, dataParser.toMap());
					}
				}
				else if (cardReaderStatus == 0x09) {
					// A payload longer than the status byte carries track data to parse; a bare
					// status byte only tells the listener to use the chip.
					if (command.getData().length > 1) { // ICC
						byte[] data = command.getData();
						byte[] trackData = new byte[data.length-1];
						System.arraycopy(data, 1, trackData, 0, trackData.length);
						TrackDataParser dataParser = new TrackDataParser(trackData);
						acknowledgePacket(command);
						if (!dataParser.crcError) {
							deviceListener.onCardData(CardReadStatus.USE_ICC_CARD, dataParser.toMap());
						}
					}
					else {
						acknowledgePacket(command);
						deviceListener.onCardReadStatus(CardReadStatus.USE_ICC_CARD);
					}
				}
				else if (cardReaderStatus == 0x0a) {
					acknowledgePacket(command);
					// Status 0x0a is reported as an invalid-input error instead of a card read
					// status.
					deviceListener.onError(ErrorCode.INPUT_INVALID, "");
				}
			}

			// CALLBACK_RETURN_COMMAND_RESULT
			else if (commandCode == -121) {
				byte[] data = command.getData();
				// A one-byte payload is a plain result, 0x00 for success and anything else for
				// failure. A ten-byte payload is passed on whole as hex with SUCCESS. Any other
				// length is rejected without acknowledgement.
				if (data.length == 1) {
					if (data[0] == 0x00) {
						acknowledgePacket(command);
						deviceListener.onCommandResult(CommandResult.SUCCESS);
					}
					else {
						acknowledgePacket(command);
						deviceListener.onCommandResult(CommandResult.FAIL);
					}
				}
				else if (data.length == 10) {
					acknowledgePacket(command);
					deviceListener.onCommandResultData(CommandResult.SUCCESS, HexUtils.toHexString(data));
				}
				else {
					deviceListener.onInvalidCommand(commandCode);
				}
			}
			
			// CALLBACK_REQUEST_SET_AMOUNT
			else if (commandCode == 5) {
				acknowledgePacket(command);
				deviceListener.onRequestSetAmount();
			}

			// CALLBACK_REQUEST_SELECT_APPLICATION
			else if (commandCode == 7) {
				byte[] data = command.getData();

				// Same framing as readMessage, byte 0 the packet count and byte 1 the packet
				// index, but labels go into a list instead of the shared buffer.
				int totalCount = data[0] & 0xff;
				int currentIndex = data[1] & 0xff;

				if (currentIndex == 1) {
					applicationLabels = new ArrayList<String>();
					messageIndex = 0;
				}

				// if the expected packet is received
				if (messageIndex + 1 == currentIndex) {
					// the label ends at the first 0x00
					ByteArrayOutputStream tempBuffer = new ByteArrayOutputStream();
					// Copies label bytes from offset 2 up to the first 0x00 or the end of the
					// payload; for a payload 05 02 41 42 00 43 the label is the two bytes 41 42.
					for (int i = 2; i < data.length; i++) {
						if (data[i] != 0x00) {
							tempBuffer.write(data[i]);
						}
						else {
							break;
						}
					}

					if (currentIndex != 1) { // the first packet's content is not added
						applicationLabels.add(new String(tempBuffer.toByteArray()));
					}
					messageIndex++;
				}
				else {
					// An out-of-order packet is dropped silently, with neither onInvalidCommand
					// nor acknowledgement.
					return;
				}

				acknowledgePacket(command);
				// With a count of 3 the listener receives the labels from packets 2 and 3.
				if (currentIndex == totalCount) {
					deviceListener.onRequestSelectApplication(applicationLabels);
				}
			}
			
			// CALLBACK_REQUEST_CARD_REMOVAL
			else if (commandCode == 11) {
				acknowledgePacket(command);
				deviceListener.onRequestCardRemoval();
			}
			
			// CALLBACK_RETURN_DEVICE_INFO
			else if (commandCode == 9) {
				byte[] data = command.getData();
				Hashtable<String, String> deviceInfo = new Hashtable<String, String>();
				String hardwareVersion = "";
				String pinKsn = "";
				String trackKsn = "";
				String emvKsn = "";
				String uid = "";
				String csn = "";
				String firmwareVersion = "";
				String formatID = "";

				// Byte 1 gives a first setting of the three track flags. A payload of 14 bytes or
				// more overrides all three from byte 13 below, and other values of byte 1 leave
				// the flags unset unless that byte is present.
				if (data[1] == 0x0c) {
					deviceInfo.put("isSupportedTrack1", "true");
					deviceInfo.put("isSupportedTrack2", "true");
					deviceInfo.put("isSupportedTrack3", "false");
				}
				else if (data[1] == 0x17) {
					deviceInfo.put("isSupportedTrack1", "false");
					deviceInfo.put("isSupportedTrack2", "true");
					deviceInfo.put("isSupportedTrack3", "true");
				}
				else if (data[1] == 0x7b) {
					deviceInfo.put("isSupportedTrack1", "true");
					deviceInfo.put("isSupportedTrack2", "true");
					deviceInfo.put("isSupportedTrack3", "true");
				}
				// Hardware version stays empty when either byte is 0xff, and an empty value also
				// suppresses the battery percentage further down.
				if (data[2] != (byte)0xff && data[3] != (byte)0xff) {
					hardwareVersion += (data[2] & 0xff) + "." + (data[3] & 0xff);
				}
				// Versions are major.minor built from unsigned bytes: 4 and 5 for the bootloader,
				// 6 and 7 for the firmware.
				String bootloaderVersion = (data[4] & 0xff) + "." + (data[5] & 0xff);
				firmwareVersion = (data[6] & 0xff) + "." + (data[7] & 0xff);
				// Only exactly 0x01 gives true; any other value, including 0x02, gives false.
				boolean isUsbConnected = data[8] == 0x01 ? true : false;
				boolean isCharging = data[9] == 0x01 ? true : false;
				byte[] batteryLevelByteArray = new byte[2];
				System.arraycopy(data, 10, batteryLevelByteArray, 0, batteryLevelByteArray.length);
				// Bytes 10 and 11 form a big-endian unsigned reading, scaled and rounded to three
				// decimals. For a reading of 0x4335 (17205), 17205 / 47 * 69 / 5 * 3 / 4.096 is
				// about 3699.96, which rounds to 3700 and becomes "3.7".
				String batteryLevel = "" + (Math.round(Integer.parseInt(HexUtils.toHexString(batteryLevelByteArray), 16) / 47.0 * 69 / 5 * 3 / 4.096) / 1000.0);
				
				// Byte 12 is one character appended to the firmware version. A dot is inserted for
				// majors above 8 and left out for majors below 8; for major 8 it is inserted only
				// when the minor is above 2. Firmware 8.3 with 'a' becomes "8.3.a", and 8.2
				// becomes "8.2a".
				if (data.length >= 13) {
					if ((data[6] & 0xff) > 8) {
						firmwareVersion += "." + new String(new byte[] {data[12]});
					}
					else if ((data[6] & 0xff) < 8) {
						firmwareVersion += new String(new byte[] {data[12]});
					}
					else {
						if ((data[7] & 0xff) > 2 ) {
							firmwareVersion += "." + new String(new byte[] {data[12]});
						}
						else {
							firmwareVersion += new String(new byte[] {data[12]});
						}
					}
				}
				// Empty means the payload is too short to tell; the branch below replaces it with
				// true or false.
				deviceInfo.put("isSupportedNfc", "");
				if (data.length >= 14) {
					// Byte 13 is a set of bits: 0x10 NFC, 0x04 track 3, 0x02 track 2 and 0x01
					// track 1. For 0x13 the result is NFC, track 1 and track 2 supported and track
					// 3 not.
					if ((data[13] & 0x10) != 0) {
						deviceInfo.put("isSupportedNfc", "true");
					}
					else {
						deviceInfo.put("isSupportedNfc", "false");
					}
					if ((data[13] & 0x04) != 0) {
						deviceInfo.put("isSupportedTrack3", "true");
					}
					else {
						deviceInfo.put("isSupportedTrack3", "false");
					}
					if ((data[13] & 0x02) != 0) {
						deviceInfo.put("isSupportedTrack2", "true");
					}
					else {
						deviceInfo.put("isSupportedTrack2", "false");
					}
					if ((data[13] & 0x01) != 0) {
						deviceInfo.put("isSupportedTrack1", "true");
					}
					else {
						deviceInfo.put("isSupportedTrack1", "false");
					}
				}

				// A payload of 56 bytes or more holds four fixed fields: PIN KSN at bytes 14-23,
				// track KSN at 24-33, EMV KSN at 34-43 and a 12-byte UID at 44-55.
				if (data.length >= 56) {
					byte[] pinKsnByteArray = new byte[10];
					System.arraycopy(data, 14, pinKsnByteArray, 0, pinKsnByteArray.length);
					pinKsn = HexUtils.toHexString(pinKsnByteArray);
					byte[] trackKsnByteArray = new byte[10];
					System.arraycopy(data, 24, trackKsnByteArray, 0, trackKsnByteArray.length);
					trackKsn = HexUtils.toHexString(trackKsnByteArray);
					byte[] emvKsnByteArray = new byte[10];
					System.arraycopy(data, 34, emvKsnByteArray, 0, emvKsnByteArray.length);
					emvKsn = HexUtils.toHexString(emvKsnByteArray);
					byte[] uidByteArray = new byte[12];
					System.arraycopy(data, 44, uidByteArray, 0, uidByteArray.length);
					uid = HexUtils.toHexString(uidByteArray);

					// When the PIN KSN text begins with 888888 and the track KSN text begins with
					// 8001 to 8008, the first six characters of the PIN KSN become the first four
					// of the track KSN followed by 01. A track KSN starting 8003 turns a PIN KSN
					// of 888888 followed by tail T into 800301 followed by T.
					if ((pinKsn.startsWith("888888")) &&
							(trackKsn.startsWith("8001") || trackKsn.startsWith("8002") || trackKsn.startsWith("8003") ||
									trackKsn.startsWith("8004") || trackKsn.startsWith("8005") || trackKsn.startsWith("8006") ||
									trackKsn.startsWith("8007") || trackKsn.startsWith("8008"))) {
						pinKsn = trackKsn.substring(0, 4) + "01" + pinKsn.substring(6);
					}
				}

				if (!hardwareVersion.equals("")) {
					// Walks the table while the level is above each entry and keeps the last index
					// passed. A level at or below the first entry, or above only the first, gives
					// 0; a level above the last gives 100.
					double targetBatteryLevel = Double.parseDouble(batteryLevel);
					int batteryPercentage = 0;
					for (int i = 0; i < batteryVoltageTable.length; i++) {
						if (targetBatteryLevel > batteryVoltageTable[i]) {
							batteryPercentage = i;
						}
						else {
							break;
						}
					}
					deviceInfo.put("batteryPercentage", "" + batteryPercentage);
				}

				// Bytes 64-73 give the CSN when present; a length-prefixed value at byte 74 may
				// replace it.
				if (data.length >= 74) {
					byte[] csnByteArray = new byte[10];
					System.arraycopy(data, 64, csnByteArray, 0, csnByteArray.length);
					csn = HexUtils.toHexString(csnByteArray);
				}

				// Byte 74 is a length, and that many following bytes replace the CSN. A length
				// that claims more bytes than the payload holds rejects the whole packet as
				// invalid, with no acknowledgement. For a length of 8, bytes 75-82 are read and
				// the format byte is looked for at 83; a length of 0 puts it at 75.
				int startIndex = 74;
				if (data.length >= startIndex + 1) {
					int ksnLength = data[startIndex];
					if (ksnLength > 0) {
						if (data.length < startIndex + 1 + ksnLength) {
							deviceListener.onInvalidCommand(commandCode);
							return;
						}
						byte[] ksnByteArray = new byte[ksnLength];
						System.arraycopy(data, startIndex+1, ksnByteArray, 0, ksnByteArray.length);
						csn = HexUtils.toHexString(ksnByteArray);
					}
					startIndex += 1 + ksnLength;
				}

				// The format ID byte, when present, is also appended to the firmware version as a
				// dot and two hex digits.
				if (data.length >= startIndex + 1) {
					formatID = HexUtils.toHexString(data[startIndex]);
					firmwareVersion += "." + HexUtils.toHexString(data[startIndex]);
				}

				deviceInfo.put("bootloaderVersion", bootloaderVersion);
				deviceInfo.put("firmwareVersion", firmwareVersion);
				deviceInfo.put("isUsbConnected", "" + isUsbConnected);
				deviceInfo.put("isCharging", "" + isCharging);
				deviceInfo.put("batteryLevel", batteryLevel);
				deviceInfo.put("hardwareVersion", hardwareVersion);
				deviceInfo.put("pinKsn", pinKsn);
				deviceInfo.put("trackKsn", trackKsn);
				deviceInfo.put("emvKsn", emvKsn);
				deviceInfo.put("uid", uid);
				deviceInfo.put("csn", csn);
				deviceInfo.put("formatID", formatID);
				// These keys are always present but hold empty strings in this branch.
				deviceInfo.put("terminalSettingVersion", "");
				deviceInfo.put("deviceSettingVersion", "");
				deviceInfo.put("productID", "");
				deviceInfo.put("vendorID", "");

				// Acknowledged only after the whole payload is decoded, so a packet that throws
				// while being read is reported invalid instead.
				acknowledgePacket(command);
				deviceListener.onReturnDeviceInfo(deviceInfo);
			}
			
			// CALLBACK_REQUEST_READY
			else if (commandCode == 13) {
				acknowledgePacket(command);
				deviceListener.onRequestReady();
			}

			// online process request data
			else if (commandCode == 0x0F) {
				String encryptedCardInfo = readMessage(command);
				if (encryptedCardInfo == null) {
					return;
				}
				// Reassembled text that does not begin with FF61 goes to the listener unchanged.
				// Text that does is a framed block that is checked and unpacked, and only its
				// final message is sent.
				if (!encryptedCardInfo.toUpperCase(Locale.ENGLISH).startsWith("FF61")) {
					deviceListener.onRequestOnlineProcess(encryptedCardInfo);
					return;
				}

				byte[] encryptedCardInfoByteArray = HexUtils.hexToBytes(encryptedCardInfo);
				// The check covers every byte between the first and the last, and the last byte
				// holds the expected value; for a 10-byte block, bytes 1 to 8 are checksummed and
				// compared with byte 9.
				byte[] message = new byte[encryptedCardInfoByteArray.length - 2];
				System.arraycopy(encryptedCardInfoByteArray, 1, message, 0, message.length);
				if (CrcUtils.checksum(message) == encryptedCardInfoByteArray[encryptedCardInfoByteArray.length-1]) {
					// Converted again from the hex text, so the parser gets the whole block,
					// including its first and last bytes.
					byte[] finalMessage = HexUtils.hexToBytes(encryptedCardInfo);
					EncryptedCardParser dataParser = new EncryptedCardParser(finalMessage);
					Hashtable<String, String> decodedData = dataParser.toMap();
					deviceListener.onRequestOnlineProcess(decodedData.get("finalMessage"));
				}
				else {
					// The reassembled message is dropped and nothing reaches
					// onRequestOnlineProcess; its packets were already acknowledged by
					// readMessage.
					deviceListener.onError(ErrorCode.CRC_ERROR, "");
				}
			}

			// batch data
			else if (commandCode == 0x15) {
				String dukptInitKeyResult = readMessage(command);
				if (dukptInitKeyResult == null) {
					return;
				}
				// Same framed handling as the 0x0F branch above, but the result goes to
				// onReturnBatchData.
				if (!dukptInitKeyResult.toUpperCase(Locale.ENGLISH).startsWith("FF61")) {
					deviceListener.onReturnBatchData(dukptInitKeyResult);
					return;
				}

				byte[] dukptInitKeyResultByteArray = HexUtils.hexToBytes(dukptInitKeyResult);
				byte[] message = new byte[dukptInitKeyResultByteArray.length - 2];
				System.arraycopy(dukptInitKeyResultByteArray, 1, message, 0, message.length);
				if (CrcUtils.checksum(message) == dukptInitKeyResultByteArray[dukptInitKeyResultByteArray.length-1]) {
					byte[] finalMessage = HexUtils.hexToBytes(dukptInitKeyResult);
					EncryptedCardParser dataParser = new EncryptedCardParser(finalMessage);
					Hashtable<String, String> decodedData = dataParser.toMap();
					deviceListener.onReturnBatchData(decodedData.get("finalMessage"));
				}
				else {
					deviceListener.onError(ErrorCode.CRC_ERROR, "");
				}
			}

			// CALLBACK_RETURN_PIN
			else if (commandCode == 0x17) {
				String pinData = readMessage(command);
				if (pinData == null) {
					return;
				}
				deviceListener.onReturnPinData(pinData);
			}
			
			// CALLBACK_RESULT_REVERSAL_DATA
			else if (commandCode == 0x19) {
				String reversalData = readMessage(command);
				if (reversalData == null) {
					return;
				}
				// A block beginning with FF61 is checked the same way. Bytes 2-3 then give the
				// payload length, and the payload starts at byte 4, hex character 8; for a length
				// of 5, characters 8 to 17 are kept. Any other text is passed on unchanged.
				if (reversalData.toUpperCase(Locale.ENGLISH).startsWith("FF61")) {
					byte[] reversalDataByteArray = HexUtils.hexToBytes(reversalData);
					byte[] message = new byte[reversalDataByteArray.length - 2];
					System.arraycopy(reversalDataByteArray, 1, message, 0, message.length);
					if (CrcUtils.checksum(message) == reversalDataByteArray[reversalDataByteArray.length-1]) {
						int dataLength = ((reversalDataByteArray[2] & 0xff) << 8) | (reversalDataByteArray[3] & 0xff);
						reversalData = reversalData.substring(8, 8 + dataLength*2);
					}
					else {
						deviceListener.onError(ErrorCode.CRC_ERROR, "");
						return;
					}
				}
				deviceListener.onReturnReversalData(reversalData);
			}

			// EMV transaction result
			else if (commandCode == 0x11) {
				byte[] data = command.getData();
				// The status byte maps to an EmvResult. 0x0e is reported as INPUT_INVALID instead,
				// and values without a mapping, including 0x0f to 0x13, are rejected without
				// acknowledgement.
				int status = data[0] & 0xff;
				EmvResult emvResult;

				if (status == 0x00) {
					emvResult = EmvResult.APPROVED;
				}
				else if (status == 0x01) {
					emvResult = EmvResult.TERMINATED;
				}
				else if (status == 0x02) {
					emvResult = EmvResult.DECLINED;
				}
				else if (status == 0x03) {
					emvResult = EmvResult.CANCELED_OR_TIMEOUT;
				}
				else if (status == 0x04) {
					emvResult = EmvResult.CAPK_FAIL;
				}
				else if (status == 0x05) {
					emvResult = EmvResult.NOT_ICC;
				}
				else if (status == 0x06) {
					emvResult = EmvResult.CARD_BLOCKED;
				}
				else if (status == 0x07) {
					emvResult = EmvResult.DEVICE_ERROR;
				}
				else if (status == 0x08) {
					emvResult = EmvResult.CARD_NOT_SUPPORTED;
				}
				else if (status == 0x09) {
					emvResult = EmvResult.MISSING_MANDATORY_DATA;
				}
				else if (status == 0x0a) {
					emvResult = EmvResult.NO_EMV_APPS;
				}
				else if (status == 0x0b) {
					emvResult = EmvResult.INVALID_ICC_DATA;
				}
				else if (status == 0x0c) {
					emvResult = EmvResult.CONDITION_NOT_SATISFIED;
				}
				else if (status == 0x0d) {
					emvResult = EmvResult.APPLICATION_BLOCKED;
				}
				else if (status == 0x0e) {
					acknowledgePacket(command);
					deviceListener.onError(ErrorCode.INPUT_INVALID, "");
					return;
				}
				else if (status == 0x14) {
					emvResult = EmvResult.ICC_CARD_REMOVED;
				}
				else {
					deviceListener.onInvalidCommand(commandCode);
					return;
				}

				// The table sent from this branch is always empty.
				Hashtable<String, String> result = new Hashtable<String, String>();
				acknowledgePacket(command);
				deviceListener.onEmvStatus(emvResult, result);
			}

			// CALLBACK_RETURN_ENCRYPTED_BLOCK
			else if (commandCode == 0x1B) {
				String encryptedBlock = readMessage(command);
				if (encryptedBlock == null) {
					return;
				}
				deviceListener.onReturnEncryptedBlock(encryptedBlock);
			}

			// CALLBACK_RETURN_HEX_DATA
			else if (commandCode == 0x1D) {
				// The whole payload is passed as hex, with no framing or check.
				String hexData = HexUtils.toHexString(command.getData());
				acknowledgePacket(command);
				deviceListener.onReturnHexData(hexData);
			}

			// CALLBACK_REQUEST_TERMINAL_TIME
			else if (commandCode == -0x7F) {
				acknowledgePacket(command);
				deviceListener.onRequestTerminalTime();
			}

			// CALLBACK_RETURN_DISPLAY_MESSAGE
			else if (commandCode == 0x21) {
				// Read as a signed byte, which changes nothing here because every mapped value is
				// below 0x80.
				int displayValue = command.getData()[0];

				DisplayMessage displayMessage;
				if (displayValue == 0x01) {
					displayMessage = DisplayMessage.AMOUNT;
				}
				else if (displayValue == 0x02) {
					displayMessage = DisplayMessage.AMOUNT_OK_OR_NOT;
				}
				else if (displayValue == 0x03) {
					displayMessage = DisplayMessage.APPROVED;
				}
				else if (displayValue == 0x04) {
					displayMessage = DisplayMessage.CALL_YOUR_BANK;
				}
				else if (displayValue == 0x05) {
					displayMessage = DisplayMessage.CANCEL_OR_ENTER;
				}
				else if (displayValue == 0x06) {
					displayMessage = DisplayMessage.CARD_ERROR;
				}
				else if (displayValue == 0x07) {
					displayMessage = DisplayMessage.DECLINED;
				}
				else if (displayValue == 0x08) {
					displayMessage = DisplayMessage.ENTER_AMOUNT;
				}
				else if (displayValue == 0x09) {
					displayMessage = DisplayMessage.ENTER_PIN;
				}
				else if (displayValue == 0x0a) {
					displayMessage = DisplayMessage.INCORRECT_PIN;
				}
				else if (displayValue == 0x0b) {
					displayMessage = DisplayMessage.INSERT_CARD;
				}
				else if (displayValue == 0x0c) {
					displayMessage = DisplayMessage.NOT_ACCEPTED;
				}
				else if (displayValue == 0x0d) {
					displayMessage = DisplayMessage.PIN_OK;
				}
				else if (displayValue == 0x0e) {
					displayMessage = DisplayMessage.PLEASE_WAIT;
				}
				else if (displayValue == 0x0f) {
					displayMessage = DisplayMessage.PROCESSING_ERROR;
				}
				else if (displayValue == 0x10) {
					displayMessage = DisplayMessage.REMOVE_CARD;
				}
				else if (displayValue == 0x11) {
					displayMessage = DisplayMessage.USE_CHIP_READER;
				}
				else if (displayValue == 0x12) {
					displayMessage = DisplayMessage.USE_MAG_STRIPE;
				}
				else if (displayValue == 0x13) {
					displayMessage = DisplayMessage.TRY_AGAIN;
				}
				else if (displayValue == 0x14) {
					displayMessage = DisplayMessage.REFER_TO_YOUR_PAYMENT_DEVICE;
				}
				else if (displayValue == 0x15) {
					displayMessage = DisplayMessage.TRANSACTION_TERMINATED;
				}
				else if (displayValue == 0x16) {
					displayMessage = DisplayMessage.TRY_ANOTHER_INTERFACE;
				}
				else if (displayValue == 0x17) {
					displayMessage = DisplayMessage.ONLINE_REQUIRED;
				}
				else if (displayValue == 0x18) {
					displayMessage = DisplayMessage.PROCESSING;
				}
				else if (displayValue == 0x19) {
					displayMessage = DisplayMessage.WELCOME;
				}
				else if (displayValue == 0x1a) {
					displayMessage = DisplayMessage.PRESENT_ONLY_ONE_CARD;
				}
				else if (displayValue == 0x1b) {
					displayMessage = DisplayMessage.CAPK_LOADING_FAILED;
				}
				else if (displayValue == 0x1f) {
					displayMessage = DisplayMessage.LAST_PIN_TRY;
				}
				else {
					acknowledgePacket(command);
					return;
				}

				acknowledgePacket(command);
				deviceListener.onDisplayMessage(displayMessage);
			}

			// CALLBACK_REQUEST_CLEAR_DISPLAY
			else if (commandCode == 0x23) {
				acknowledgePacket(command);
				deviceListener.onRequestClearDisplay();
			}

			// CALLBACK_REQUEST_FINAL_CONFIRM
			else if (commandCode == 0x25) {
				acknowledgePacket(command);
				deviceListener.onRequestFinalConfirm();
			}

			// CALLBACK_RETURN_POWER_ON_ICC_RESULT
			else if (commandCode == 0x27) {
				byte[] commandWithoutCrc = command.getData();

				// The last payload byte is compared with CrcUtils.CRC16 over all bytes before it,
				// masked to 0 to 255. On a match, bytes 0-9 are the ATR, bytes 10-11 a big-endian
				// length, and bytes 12 up to the check byte the response APDU; for a 20-byte
				// payload the APDU is bytes 12-18, seven bytes.
				if (commandWithoutCrc != null && commandWithoutCrc.length != 0) {
					byte[] commandForCrc = new byte[commandWithoutCrc.length-1];
					System.arraycopy(commandWithoutCrc, 0, commandForCrc, 0, commandForCrc.length);
					if ((commandWithoutCrc[commandWithoutCrc.length-1] & 0xff) == CrcUtils.CRC16(commandForCrc)) {
						byte[] atr = new byte[10];
						System.arraycopy(commandWithoutCrc, 0, atr, 0, atr.length);
						int dataLength = ((commandWithoutCrc[10] & 0xff) << 8) | (commandWithoutCrc[11] & 0xff);
						byte[] respApdu = new byte[commandWithoutCrc.length-13];
						System.arraycopy(commandWithoutCrc, 12, respApdu, 0, respApdu.length);

						acknowledgePacket(command);
						deviceListener.onReturnPowerOnIccResult(true, HexUtils.toHexString(atr), HexUtils.toHexString(respApdu), dataLength);
					}
					else {
						acknowledgePacket(command);
						deviceListener.onError(ErrorCode.UNKNOWN, "");
					}
				}
				else {
					// An empty payload means the card did not power on.
					acknowledgePacket(command);
					deviceListener.onReturnPowerOnIccResult(false, "", "", 0);
				}
			}

			// CALLBACK_RETURN_POWER_OFF_ICC_RESULT
			else if (commandCode == 0x29) {
				int success = command.getData()[0];

				acknowledgePacket(command);
				// Only 0x00 counts as success.
				if (success == 0x00) {
					deviceListener.onReturnPowerOffIccResult(true);
				}
				else {
					deviceListener.onReturnPowerOffIccResult(false);
				}
			}

			// CALLBACK_RETURN_PRINT_STATUS / CALLBACK_RETURN_DISPLAY_TEXT
			else if (commandCode == 0x77) {
				byte[] commandWithoutCrc = command.getData();

				// Checked like the power-on branch. An empty payload is reported as an empty print
				// status.
				if (commandWithoutCrc != null && commandWithoutCrc.length != 0) {
					byte[] commandForCrc = new byte[commandWithoutCrc.length-1];
					System.arraycopy(commandWithoutCrc, 0, commandForCrc, 0, commandForCrc.length);
					if ((commandWithoutCrc[commandWithoutCrc.length-1] & 0xff) == CrcUtils.CRC16(commandForCrc)) {
						// Byte 1 gives the result length and the result starts at byte 2, so for
						// 21 03 x y z c the three bytes x, y and z are sent.
						byte[] resultByteArray = new byte[commandWithoutCrc[1] & 0xff];
						System.arraycopy(commandWithoutCrc, 2, resultByteArray, 0, resultByteArray.length);

						acknowledgePacket(command);
						// Byte 0 selects the kind of result: 0x21 display data, 0x1b display text,
						// and anything else an UNKNOWN error even though the check passed.
						if (commandWithoutCrc[0] == 0x21) {
							deviceListener.onReturnDisplayData(HexUtils.toHexString(resultByteArray));
						}
						else if (commandWithoutCrc[0] == 0x1b) {
							deviceListener.onReturnDisplayText(HexUtils.toHexString(resultByteArray));
						}
						else {
							deviceListener.onError(ErrorCode.UNKNOWN, "");
						}
					}
					else {
						acknowledgePacket(command);
						deviceListener.onError(ErrorCode.UNKNOWN, "");
					}
				}
				else {
					acknowledgePacket(command);
					deviceListener.onReturnPrintStatus("");
				}
			}

			// multi-packet data with a status header and CRC16
			else if (commandCode == 0x79) {
				byte[] commandWithoutCrc = command.getData();

				// An empty payload is reported as failure with no data.
				if (commandWithoutCrc == null || commandWithoutCrc.length == 0) {
					acknowledgePacket(command);
					if (DeviceController.omitDataStatus) {
						deviceListener.onReturnData(false, "");
					}
					else {
						deviceListener.onReturnDataWithStatus(false, "", 0);
					}
				}
				else {
					// The check is made on the reassembled message, not per packet: its last byte
					// against CRC16 of the rest, bytes 0-1 a big-endian status, and the bytes
					// between them the payload. For a 7-byte message the payload is bytes 2-5.
					String resultData = readMessage(command);
					if (resultData == null) {
						return;
					}
					byte[] resultDataByteArray = HexUtils.hexToBytes(resultData);
					byte[] commandForCrc = new byte[resultDataByteArray.length-1];
					System.arraycopy(resultDataByteArray, 0, commandForCrc, 0, commandForCrc.length);
					if ((resultDataByteArray[resultDataByteArray.length-1] & 0xff) == CrcUtils.CRC16(commandForCrc)) {
						int status = ((resultDataByteArray[0] & 0xff) << 8) | (resultDataByteArray[1] & 0xff);
						byte[] payloadByteArray = new byte[resultDataByteArray.length-3];
						System.arraycopy(resultDataByteArray, 2, payloadByteArray, 0, payloadByteArray.length);
						// omitDataStatus, a static switch on DeviceController, chooses whether the
						// status goes to the listener.
						if (DeviceController.omitDataStatus) {
							deviceListener.onReturnData(true, HexUtils.toHexString(payloadByteArray));
						}
						else {
							deviceListener.onReturnDataWithStatus(true, HexUtils.toHexString(payloadByteArray), status);
						}
					}
					else {
						deviceListener.onError(ErrorCode.UNKNOWN, "");
					}
				}
			}

			// CALLBACK_RETURN_EMV_CARD_DATA_RESULT
			else if (commandCode == 0x2D) {
				byte[] commandWithoutCrc = command.getData();

				// An empty payload reports failure; otherwise the reassembled hex is passed on as
				// the result.
				if (commandWithoutCrc == null || commandWithoutCrc.length == 0) {
					acknowledgePacket(command);
					deviceListener.onReturnEmvCardDataResult(false, "");
				}
				else {
					String uid = readMessage(command);
					if (uid == null) {
						return;
					}
					deviceListener.onReturnEmvCardDataResult(true, uid);
				}
			}

			// operation result
			else if (commandCode == 0x39) {
				// Only 0x00 in the first byte counts as success.
				if (command.getData()[0] == 0x00) {
					acknowledgePacket(command);
					deviceListener.onReturnOperationResult(true);
				}
				else {
					acknowledgePacket(command);
					deviceListener.onReturnOperationResult(false);
				}
			}

			// CALLBACK_RETURN_ENCRYPT_PIN_RESULT
			else if (commandCode == 0x41) {
				byte[] data = command.getData();
				// Fixed layout: a 10-byte KSN at bytes 0-9 and 8 epb bytes at 10-17. The result is
				// always reported as successful, and a shorter payload throws and ends at the
				// catch below as an invalid command.
				byte[] ksnByteArray = new byte[10];
				System.arraycopy(data, 0, ksnByteArray, 0, ksnByteArray.length);
				byte[] epbByteArray = new byte[8];
				System.arraycopy(data, 10, epbByteArray, 0, epbByteArray.length);
				acknowledgePacket(command);
				Hashtable<String, String> result = new Hashtable<String, String>();
				result.put("epb", HexUtils.toHexString(epbByteArray));
				result.put("ksn", HexUtils.toHexString(ksnByteArray));
				deviceListener.onReturnEncryptPinResult(true, result);
			}

			// CALLBACK_RETURN_ENCRYPT_DATA_RESULT
			else if (commandCode == 0x43) {
				byte[] data = command.getData();

				// A one-byte payload is reported as COMM_ERROR. Longer payloads are checked one
				// packet at a time, the last byte against CRC16 of the rest, and then reassembled
				// by readTrimmedMessage, which drops that check byte before appending.
				if (data.length != 1) {
					byte[] commandForCrc = new byte[data.length-1];
					System.arraycopy(data, 0, commandForCrc, 0, commandForCrc.length);
					if ((data[data.length-1] & 0xff) == CrcUtils.CRC16(commandForCrc)) {
						String encryptedData = readTrimmedMessage(command);
						if (encryptedData != null) {
							// The first 20 hex characters, ten bytes, are the KSN and the
							// remainder the encrypted data; a message shorter than 20 characters
							// throws and is reported as invalid.
							String ksn = encryptedData.substring(0, 20);
							String encData = encryptedData.substring(20);
							Hashtable<String, String> result = new Hashtable<String, String>();
							result.put("ksn", ksn);
							result.put("encData", encData);
							deviceListener.onReturnEncryptDataResult(true, result);
						}
						else {
							// notify without data after a short delay
							new Thread(new Runnable() {
								@Override
								public void run() {
									try {
										Thread.sleep(100L);
									} catch (InterruptedException e) {}
									deviceListener.onEncryptDataPacket((Hashtable<String, String>) null);
								}
							}).start();
						}
					}
					else {
						acknowledgePacket(command);
						deviceListener.onError(ErrorCode.UNKNOWN, "");
					}
				}
				else {
					acknowledgePacket(command);
					deviceListener.onError(ErrorCode.COMM_ERROR, "");
				}
			}

			// raw data as hex
			else if (commandCode == 0x45) {
				byte[] data = command.getData();
				String hexData = "";
				// Null and empty payloads both give an empty string.
				if (data != null && data.length > 0) {
					hexData = HexUtils.toHexString(data);
				}
				acknowledgePacket(command);
				deviceListener.onReturnRawHexData(hexData);
			}

			// CALLBACK_RETURN_POWER_STATUS
			else if (commandCode == 0x3B) {
				byte[] commandWithoutCrc = command.getData();

				// Fewer than two bytes cannot hold the error code and are reported as NO_RESPONSE.
				if (commandWithoutCrc == null || commandWithoutCrc.length == 0 || commandWithoutCrc.length == 1) {
					acknowledgePacket(command);
					deviceListener.onPowerResult(PowerState.NO_RESPONSE, "", 0);
				}
				else {
					// Bytes 0-1 are a big-endian error code and the rest is the state. Error code
					// 1 with state 01 means no response, and with state 02 not yet powered on;
					// anything else is SUCCESS with the state hex and the code. So 00 01 02 gives
					// NOT_YET_POWER_ON, while 00 00 02 gives SUCCESS.
					int errorCode = ((commandWithoutCrc[0] & 0xff) << 8) | (commandWithoutCrc[1] & 0xff);
					byte[] stateByteArray = new byte[commandWithoutCrc.length-2];
					System.arraycopy(commandWithoutCrc, 2, stateByteArray, 0, stateByteArray.length);

					acknowledgePacket(command);
					String state = HexUtils.toHexString(stateByteArray);
					if (state.equals("01") && errorCode == 0x01) {
						deviceListener.onPowerResult(PowerState.NO_RESPONSE, "", 0);
					}
					else if (state.equals("02") && errorCode == 0x01) {
						deviceListener.onPowerResult(PowerState.NOT_YET_POWER_ON, "", 0);
					}
					else {
						deviceListener.onPowerResult(PowerState.SUCCESS, HexUtils.toHexString(stateByteArray), errorCode);
					}
				}
			}

			// power status with CRC16
			else if (commandCode == 0x3D) {
				byte[] commandWithoutCrc = command.getData();

				// Decoded like the branch above, except that the last byte is a check value over
				// the rest and no outcome here is acknowledged.
				if (commandWithoutCrc == null || commandWithoutCrc.length == 0 || commandWithoutCrc.length == 1) {
					deviceListener.onPowerResultData(PowerState.NO_RESPONSE, "");
				}
				else {
					byte[] commandForCrc = new byte[commandWithoutCrc.length-1];
					System.arraycopy(commandWithoutCrc, 0, commandForCrc, 0, commandForCrc.length);
					if ((commandWithoutCrc[commandWithoutCrc.length-1] & 0xff) == CrcUtils.CRC16(commandForCrc)) {
						int errorCode = ((commandForCrc[0] & 0xff) << 8) | (commandForCrc[1] & 0xff);
						byte[] stateByteArray = new byte[commandForCrc.length-2];
						System.arraycopy(commandForCrc, 2, stateByteArray, 0, stateByteArray.length);

						String state = HexUtils.toHexString(stateByteArray);
						if (state.equals("01") && errorCode == 0x01) {
							deviceListener.onPowerResultData(PowerState.NO_RESPONSE, "");
						}
						else if (state.equals("02") && errorCode == 0x01) {
							deviceListener.onPowerResultData(PowerState.NOT_YET_POWER_ON, "");
						}
						else {
							// On SUCCESS the listener gets every byte but the check byte, error
							// code included, as hex.
							deviceListener.onPowerResultData(PowerState.SUCCESS, HexUtils.toHexString(commandForCrc));
						}
					}
					else {
						deviceListener.onError(ErrorCode.UNKNOWN, "");
					}
				}
			}

			// CALLBACK_RETURN_ICC_STATUS
			else if (commandCode == 0x37) {
				byte[] commandWithoutCrc = command.getData();

				if (commandWithoutCrc == null || commandWithoutCrc.length == 0) {
					acknowledgePacket(command);
					deviceListener.onIccStatus(false, "", 0);
				}
				else {
					// Bytes 0-1 are a big-endian error code and the rest is the response APDU; a
					// one-byte payload cannot hold the code, throws, and is reported as invalid by
					// the catch below.
					int errorCode = ((commandWithoutCrc[0] & 0xff) << 8) | (commandWithoutCrc[1] & 0xff);
					byte[] respApduByteArray = new byte[commandWithoutCrc.length-2];
					System.arraycopy(commandWithoutCrc, 2, respApduByteArray, 0, respApduByteArray.length);

					acknowledgePacket(command);
					deviceListener.onIccStatus(true, HexUtils.toHexString(respApduByteArray), errorCode);
				}
			}

			// CALLBACK_RETURN_KSN_DATA
			else if (commandCode == 0x2B) {
				byte[] commandWithoutCrc = command.getData();

				if (commandWithoutCrc == null || commandWithoutCrc.length == 0) {
					acknowledgePacket(command);
					deviceListener.onReturnKsnData(null);
				}
				else {
					Hashtable<String, String> ksnData = new Hashtable<String, String>();
					String pinKsn = "";
					String trackKsn = "";
					String emvKsn = "";
					String uid = "";
					String csn = "";

					// Fixed layout: PIN KSN at bytes 0-9, track KSN at 10-19, EMV KSN at 20-29 and
					// a 12-byte UID at 30-41, so a payload shorter than 42 bytes throws and ends
					// as an invalid command.
					byte[] pinKsnByteArray = new byte[10];
					byte[] trackKsnByteArray = new byte[10];
					byte[] emvKsnByteArray = new byte[10];
					byte[] uidByteArray = new byte[12];

					System.arraycopy(commandWithoutCrc, 0, pinKsnByteArray, 0, pinKsnByteArray.length);
					System.arraycopy(commandWithoutCrc, 10, trackKsnByteArray, 0, trackKsnByteArray.length);
					System.arraycopy(commandWithoutCrc, 20, emvKsnByteArray, 0, emvKsnByteArray.length);
					System.arraycopy(commandWithoutCrc, 30, uidByteArray, 0, uidByteArray.length);

					pinKsn = HexUtils.toHexString(pinKsnByteArray);
					trackKsn = HexUtils.toHexString(trackKsnByteArray);
					emvKsn = HexUtils.toHexString(emvKsnByteArray);
					uid = HexUtils.toHexString(uidByteArray);

					// Same PIN KSN rewrite as in the device-info branch.
					if ((pinKsn.startsWith("888888")) &&
							(trackKsn.startsWith("8001") || trackKsn.startsWith("8002") || trackKsn.startsWith("8003") ||
									trackKsn.startsWith("8004") || trackKsn.startsWith("8005") || trackKsn.startsWith("8006") ||
									trackKsn.startsWith("8007") || trackKsn.startsWith("8008"))) {
						pinKsn = trackKsn.substring(0, 4) + "01" + pinKsn.substring(6);
					}

					// Bytes 42-51 give the CSN. A length at byte 52 followed by that many bytes
					// replaces it when the payload is long enough: a length of 8 needs at least 61
					// bytes and uses bytes 53-60.
					if (commandWithoutCrc.length >= 52) {
						byte[] csnByteArray = new byte[10];
						System.arraycopy(commandWithoutCrc, 42, csnByteArray, 0, csnByteArray.length);
						csn = HexUtils.toHexString(csnByteArray);
					}

					if (commandWithoutCrc.length >= 53) {
						int ksnLength = commandWithoutCrc[52];

						if (commandWithoutCrc.length >= 53+ksnLength) {
							byte[] ksnByteArray = new byte[ksnLength];
							System.arraycopy(commandWithoutCrc, 53, ksnByteArray, 0, ksnByteArray.length);
							csn = HexUtils.toHexString(ksnByteArray);
						}
					}

					ksnData.put("pinKsn", pinKsn);
					ksnData.put("trackKsn", trackKsn);
					ksnData.put("emvKsn", emvKsn);
					// The same UID text as the uid variable, converted again from its bytes.
					ksnData.put("uid", HexUtils.toHexString(uidByteArray));
					ksnData.put("csn", csn);
					acknowledgePacket(command);
					deviceListener.onReturnKsnData(ksnData);
				}
			}

			// CALLBACK_RETURN_TLV_STATUS
			else if (commandCode == 0x47) {
				int status = command.getData()[0] & 0xff;

				// Acknowledged before the status is mapped; statuses above 0x03 become an UNKNOWN
				// error.
				acknowledgePacket(command);
				if (status == 0x00) {
					deviceListener.onTlvStatus(TlvResult.SUCCESS);
				}
				else if (status == 0x01) {
					deviceListener.onTlvStatus(TlvResult.TAG_NOT_FOUND);
				}
				else if (status == 0x02) {
					deviceListener.onTlvStatus(TlvResult.LENGTH_INCORRECT);
				}
				else if (status == 0x03) {
					deviceListener.onTlvStatus(TlvResult.TLV_INCORRECT);
				}
				else {
					deviceListener.onError(ErrorCode.UNKNOWN, "");
				}
			}

			// CALLBACK_RETURN_TLV_RESULT
			else if (commandCode == 0x49) {
				int status = command.getData()[0] & 0xff;
				String dataString;

				// Only status 0x00 carries data, the bytes after the status byte. Here 0x02 maps
				// to TLV_INCORRECT, whereas in the status branch above 0x02 maps to
				// LENGTH_INCORRECT.
				if (status == 0x00) {
					byte[] dataByteArray = new byte[command.getData().length-1];
					System.arraycopy(command.getData(), 1, dataByteArray, 0, dataByteArray.length);
					dataString = HexUtils.toHexString(dataByteArray);
					acknowledgePacket(command);
					deviceListener.onTlvResult(TlvResult.SUCCESS, dataString);
				}
				else if (status == 0x01) {
					acknowledgePacket(command);
					deviceListener.onTlvResult(TlvResult.TAG_NOT_FOUND, "");
				}
				else if (status == 0x02) {
					acknowledgePacket(command);
					deviceListener.onTlvResult(TlvResult.TLV_INCORRECT, "");
				}
				else {
					acknowledgePacket(command);
					deviceListener.onError(ErrorCode.UNKNOWN, "");
				}
			}

			// CALLBACK_RETURN_TERMINAL_AUTHENTICATION_STATUS
			else if (commandCode == 0x4B) {
				// An exact match with DeviceConstants.expectedResponse marks the terminal
				// authenticated and anything else clears the mark; this branch makes no
				// acknowledgement and no listener call.
				if (bytesEqual(command.getData(), DeviceConstants.expectedResponse)) {
					DeviceConstants.setAuthenticated(true);
				}
				else {
					DeviceConstants.setAuthenticated(false);
				}
			}

			// three status bytes, offset by two when the status flag 0x80 is set
			else if (commandCode == 0x51) {
				byte[] data = command.getData();
				byte[] statusByteArray = new byte[3];
				// Bit 0x80 of the packet status moves the three status bytes from offset 0 to
				// offset 2, so a payload under 3 or under 5 bytes, depending on that bit, is
				// rejected. No outcome of this branch is acknowledged.
				if ((command.getStatus() & 0x80) == 0) {
					if (data.length >= 3) {
						System.arraycopy(data, 0, statusByteArray, 0, statusByteArray.length);
						deviceListener.onReturnStatusBytes(statusByteArray);
					}
					else {
						deviceListener.onInvalidCommand(commandCode);
					}
				}
				else {
					if (data.length >= 5) {
						System.arraycopy(data, 2, statusByteArray, 0, statusByteArray.length);
						deviceListener.onReturnStatusBytes(statusByteArray);
					}
					else {
						deviceListener.onInvalidCommand(commandCode);
					}
				}
			}

			// CALLBACK_RETURN_EMV_REPORT
			else if (commandCode == 0x6d) {
				String emvReport = readMessage(command);
				if (emvReport == null) {
					return;
				}
				deviceListener.onReturnEmvReport(emvReport);
			}

			// CALLBACK_RETURN_EMV_REPORT_LIST
			else if (commandCode == 0x6b) {
				String emvReport = readMessage(command);
				if (emvReport == null) {
					return;
				}
				// Turns the reassembled hex into a TLV tree and then into the DF24-to-9F06 table.
				Hashtable<String, String> emvData = parseEmvReport(TlvParser.parse(emvReport));
				deviceListener.onReturnEmvReportList(emvData);
			}

			// CALLBACK_RETURN_CAPK_LOCATION
			else if (commandCode == 0x67) {
				// An empty payload, like a tree without a DF824A value, gives an empty location.
				if (command.getData() == null || command.getData().length == 0) {
					acknowledgePacket(command);
					deviceListener.onReturnCAPKLocation("");
					return;
				}

				String tlv = HexUtils.toHexString(command.getData());
				List<TlvNode> tree = TlvParser.parse(tlv);
				String location = TlvParser.findTag(tree, "DF824A").value;
				if (location == null) {
					acknowledgePacket(command);
					deviceListener.onReturnCAPKLocation("");
					return;
				}
				acknowledgePacket(command);
				deviceListener.onReturnCAPKLocation(location);
			}

			// CALLBACK_RETURN_CAPK_STATUS
			else if (commandCode == 0x65) {
				String loadCAPK = readMessage(command);
				if (loadCAPK == null) {
					return;
				}
				List<CapkInfo> capks = parseCapks(TlvParser.parse(loadCAPK));
				// Only the first record is reported; an empty list becomes null.
				if (capks.size() > 0) {
					deviceListener.onCapkStatus(capks.get(0));
				}
				else {
					deviceListener.onCapkStatus(null);
				}
			}

			// CALLBACK_RETURN_CAPK_LIST
			else if (commandCode == 0x61) {
				String capkList = readMessage(command);
				if (capkList == null) {
					return;
				}
				List<CapkInfo> capks = parseCapks(TlvParser.parse(capkList));
				deviceListener.onReturnCAPKList(capks);
			}

			// CALLBACK_RETURN_UPDATE_CAPK_RESULT
			else if (commandCode == 0x69) {
				// Acknowledged first; only 0x00 in the first byte counts as success.
				acknowledgePacket(command);
				if (command.getData()[0] == 0x00) {
					deviceListener.onReturnUpdateCAPKResult(true);
				}
				else {
					deviceListener.onReturnUpdateCAPKResult(false);
				}
			}

			// batch data
			else if (commandCode == 0x4d) {
				String batchData = readMessage(command);
				if (batchData == null) {
					return;
				}
				deviceListener.onReturnBatchData(batchData);
			}

			// online process request data
			else if (commandCode == -107) {
				String onlineProcessBatchData = readMessage(command);
				if (onlineProcessBatchData == null) {
					return;
				}
				deviceListener.onRequestOnlineProcess(onlineProcessBatchData);
			}

			// online process request data
			else if (commandCode == -105) {
				String onlineProcessBatchData = readMessage(command);
				if (onlineProcessBatchData == null) {
					return;
				}
				deviceListener.onRequestOnlineProcess(onlineProcessBatchData);
			}

			// CALLBACK_RETURN_BATCH_DATA
			else if (commandCode == -109) {
				String batchData = readMessage(command);
				if (batchData == null) {
					return;
				}
				deviceListener.onReturnBatchData(batchData);
			}

			// CALLBACK_POWER_DOWN
			else if (commandCode == 78) {
				// Passed on with no acknowledgement.
				deviceListener.onPowerDown();
			}

			// any other command, e.g. the app info response
			else {
				final byte[] payload = command.getData();

				// Decoding runs on a new thread, so dispatchPacket returns at once and this
				// handler's lock is not held while the waiter is notified. Only payloads starting
				// 0x50 0x01 are handled; others are ignored without acknowledgement, and any
				// exception inside the thread is swallowed.
				new Thread(new Runnable() {
					@Override
					public void run() {
						try {
							// The whole payload except its last byte is first checksummed against
							// that last byte. Then bytes 3-4 give a big-endian data length, bytes
							// 0 to 4 + length are checksummed against the byte after them, and the
							// data from byte 5 is read as TLV. For a length of 0x0010, bytes 0-20
							// are checked against byte 21 and bytes 5-20 are parsed.
							if (payload[0] == 0x50 && payload[1] == 0x01) {
								byte[] message = new byte[payload.length - 1];
								System.arraycopy(payload, 0, message, 0, message.length);
								if (CrcUtils.checksum(message) == payload[message.length]) {
									if (payload.length > 2) {
										if (payload[0] == 0x50) {
											if (payload[1] == 0x01) {
												if (payload.length >= 5) {
													int packetDataLength = ((payload[3] & 0xff) << 8) | (payload[4] & 0xff);

													if (payload.length >= 6 + packetDataLength) {
														byte[] dataReceivedWithoutCrc = new byte[5 + packetDataLength];
														System.arraycopy(payload, 0, dataReceivedWithoutCrc, 0, dataReceivedWithoutCrc.length);
														if (CrcUtils.checksum(dataReceivedWithoutCrc) == payload[dataReceivedWithoutCrc.length]) {
															byte[] packetData = new byte[packetDataLength];
															System.arraycopy(payload, 5, packetData, 0, packetData.length);
															List<TlvNode> tree = TlvParser.parse(HexUtils.toHexString(packetData));
															// Tags D7, D3, D4 and DF3A fill the firmware
															// version, product ID, packet format ID and maximum
															// send packet size.
															String firmwareVersion = TlvParser.findTag(tree, "D7").value;
															String productId = TlvParser.findTag(tree, "D3").value;
															String packetFormatId = TlvParser.findTag(tree, "D4").value;
															String maxSendPacketSize = TlvParser.findTag(tree, "DF3A").value;

															Hashtable<String, String> result = new Hashtable<String, String>();
															result.put("firmwareVersion", firmwareVersion);
															result.put("productId", productId);
															result.put("packetFormatId", packetFormatId);
															result.put("maxSendPacketSize", maxSendPacketSize);

															deviceListener.onReturnAppInfo(result);
														}
													}
												}
											}
										}
									}
								}
								else {
									deviceListener.onError(ErrorCode.CRC_ERROR, "");
								}
								// Runs after the outer check whether it passed or failed: pending
								// data is cleared and one thread waiting on
								// DeviceController.responseLock is woken. A failure of the inner
								// length checks still reaches here, but an exception does not.
								DeviceController.pendingData = new byte[0];
								synchronized (DeviceController.responseLock) {
									DeviceController.responseLock.notify();
								}
							}
						} catch (Exception e) {}
					}
				}).start();
			}

		}
		catch (Exception e) {
			// Any exception from a branch ends here. The listener gets onInvalidCommand, and a
			// packet not yet acknowledged stays unacknowledged.
			e.printStackTrace();
			deviceListener.onInvalidCommand(commandCode);
		}
	}
	
	
	/**
	 * Parses card track data returned by the reader.
	 */
	private class TrackDataParser {
		
		/**
		 * Every field starts as an empty string, so a field that a format does not carry is
		 * reported as empty; Hashtable.put rejects null, so no assignment may store null.
		 */
		private String formatID = "";
		private String maskedPAN = "";
		private String pan = "";
		private String expiryDate = "";
		private String cardholderName = "";
		private String ksn = "";
		private String serviceCode = "";
		private String track1Length = "";
		private String track2Length = "";
		private String track3Length = "";
		private String encTracks = "";
		private String encTrack1 = "";
		private String encTrack2 = "";
		private String encTrack3 = "";
		private String partialTrack = "";
		private String trackDataLength = "";
		private String encoding = "";
		private String finalMessage = "";
		private String randomNumber = "";
		private String encWorkingKey = "";
		/**
		 * Set only by the 0x60 format when its decrypted block fails the check; dispatchPacket
		 * then skips onCardData.
		 */
		private boolean crcError = false;
		
		/**
		 * Reads the first byte as a format ID and decodes the rest with that format's fixed or
		 * flag-driven layout. A format other than the eight handled leaves every field empty.
		 * Fields sit at fixed offsets, so a short payload throws an index exception that reaches
		 * the catch in dispatchPacket.
		 */
		private TrackDataParser(byte[] data) {
			if (data[0] == 0x16) {
				// This format records its ID in decimal, "22", while the other formats use hex
				// text such as "54".
				this.formatID = "" + (data[0] & 0xff);
				// Byte 1 is the full PAN length. The two leading and two trailing bytes give four
				// digits each, and the gap between them is filled with X: a length of 16 gives
				// four digits, eight X and four digits, and a length of 8 or less adds no X.
				int maskedPANLength = data[1] & 0xff;
				byte[] firstFourDigitsPANByteArray = new byte[2];
				System.arraycopy(data, 2, firstFourDigitsPANByteArray, 0, firstFourDigitsPANByteArray.length);
				String first4Digits = HexUtils.toHexString(firstFourDigitsPANByteArray);
				byte[] last4DigitsPANByteArray = new byte[2];
				System.arraycopy(data, 4, last4DigitsPANByteArray, 0, last4DigitsPANByteArray.length);
				String last4Digits = HexUtils.toHexString(last4DigitsPANByteArray);
				maskedPAN = first4Digits;
				for (int i = 0; i < maskedPANLength-first4Digits.length()-last4Digits.length(); i++) {
					maskedPAN += "X";
				}
				maskedPAN += last4Digits;
				byte[] expiryDateByteArray = new byte[2];
				System.arraycopy(data, 6, expiryDateByteArray, 0, expiryDateByteArray.length);
				expiryDate = HexUtils.toHexString(expiryDateByteArray);
				byte[] cardholderNameByteArray = new byte[26];
				System.arraycopy(data, 8, cardholderNameByteArray, 0, cardholderNameByteArray.length);
				// The 26-byte field at bytes 8-33 is kept whole as the partial track, and the name
				// is the text before its first caret, or all of it when there is none.
				partialTrack = new String(cardholderNameByteArray);
				int caretIndex = partialTrack.indexOf("^");
				if (caretIndex > -1) {
					cardholderName = partialTrack.substring(0, caretIndex);
				}
				else {
					cardholderName = partialTrack;
				}
				// Bytes 34-43 are the KSN and bytes 44-107 the encrypted tracks, so this format
				// needs at least 108 bytes.
				byte[] ksnByteArray = new byte[10];
				System.arraycopy(data, 34, ksnByteArray, 0, ksnByteArray.length);
				ksn = HexUtils.toHexString(ksnByteArray);
				byte[] encTracksByteArray = new byte[64];
				System.arraycopy(data, 44, encTracksByteArray, 0, encTracksByteArray.length);
				encTracks = HexUtils.toHexString(encTracksByteArray);
			}
			else if (data[0] == 0x54) {
				this.formatID = "" + HexUtils.toHexString(data[0]);
				// Byte 1 is skipped and byte 2 is a flag byte. Each set bit adds one field in the
				// order tested, and index moves past each field read, so a cleared bit shifts
				// every later field forward.
				int index = 2;
				byte trackFlag = data[index++];
				if ((trackFlag & 0x80) != 0) { // PAN exists
					int totalPanLength = data[index++] & 0xff;
					// Three leading bytes give six digits and two trailing bytes four, so a
					// 16-digit PAN gets six X between them.
					byte[] firstFourDigitsPANByteArray = new byte[3];
					System.arraycopy(data, index, firstFourDigitsPANByteArray, 0, firstFourDigitsPANByteArray.length);
					index += firstFourDigitsPANByteArray.length;
					String first4Digits = HexUtils.toHexString(firstFourDigitsPANByteArray);
					byte[] last4DigitsPANByteArray = new byte[2];
					System.arraycopy(data, index, last4DigitsPANByteArray, 0, last4DigitsPANByteArray.length);
					index += last4DigitsPANByteArray.length;
					String last4Digits = HexUtils.toHexString(last4DigitsPANByteArray);
					maskedPAN = first4Digits;
					for (int i = 0; i < totalPanLength-first4Digits.length()-last4Digits.length(); i++) {
						maskedPAN += "X";
					}
					maskedPAN += last4Digits;
				}

				if ((trackFlag & 0x40) != 0) { // Expiry date exists
					byte[] expiryDateByteArray = new byte[2];
					System.arraycopy(data, index, expiryDateByteArray, 0, expiryDateByteArray.length);
					expiryDate = HexUtils.toHexString(expiryDateByteArray);
					index += expiryDateByteArray.length;
				}

				if ((trackFlag & 0x20) != 0) { // Cardholder name exists
					byte[] cardholderNameByteArray = new byte[26];
					System.arraycopy(data, index, cardholderNameByteArray, 0, cardholderNameByteArray.length);
					cardholderName = new String(cardholderNameByteArray);
					index += cardholderNameByteArray.length;
				}

				if ((trackFlag & 0x10) != 0) { // KSN exists
					byte[] ksnByteArray = new byte[10];
					System.arraycopy(data, index, ksnByteArray, 0, ksnByteArray.length);
					ksn = HexUtils.toHexString(ksnByteArray);
					index += ksnByteArray.length;
				}

				if ((trackFlag & 0x08) != 0) { // service code exists
					byte[] scByteArray = new byte[2];
					System.arraycopy(data, index, scByteArray, 0, scByteArray.length);
					// Drops the first hex digit and keeps three, so bytes 02 01 give "201".
					serviceCode = HexUtils.toHexString(scByteArray).substring(1);
					index += scByteArray.length;
				}

				if ((trackFlag & 0x04) != 0) { // etracks 1 exists
					byte[] encT1ByteArray = new byte[64];
					System.arraycopy(data, index, encT1ByteArray, 0, encT1ByteArray.length);
					encTrack1 = HexUtils.toHexString(encT1ByteArray);
					index += encT1ByteArray.length;
				}

				if ((trackFlag & 0x02) != 0) { // etracks 2 exists
					byte[] encT2ByteArray = new byte[24];
					System.arraycopy(data, index, encT2ByteArray, 0, encT2ByteArray.length);
					encTrack2 = HexUtils.toHexString(encT2ByteArray);
					index += encT2ByteArray.length;
				}

				if ((trackFlag & 0x01) != 0) { // etracks 3 exists
					byte[] encT3ByteArray = new byte[56];
					System.arraycopy(data, index, encT3ByteArray, 0, encT3ByteArray.length);
					// The last field, so index is not advanced.
					encTrack3 = HexUtils.toHexString(encT3ByteArray);
				}
			}
			else if (data[0] == 0x36) {
				this.formatID = "" + HexUtils.toHexString(data[0]);
				// Fixed layout: PAN length at byte 1, six leading digits at 2-4, four trailing
				// digits at 5-6, expiry at 7-8, a 26-byte name at 9-34 and a KSN at 35-44.
				int maskedPANLength = data[1] & 0xff;
				byte[] firstFourDigitsPANByteArray = new byte[3];
				System.arraycopy(data, 2, firstFourDigitsPANByteArray, 0, firstFourDigitsPANByteArray.length);
				String first4Digits = HexUtils.toHexString(firstFourDigitsPANByteArray);
				byte[] last4DigitsPANByteArray = new byte[2];
				System.arraycopy(data, 5, last4DigitsPANByteArray, 0, last4DigitsPANByteArray.length);
				String last4Digits = HexUtils.toHexString(last4DigitsPANByteArray);
				maskedPAN = first4Digits;
				for (int i = 0; i < maskedPANLength-first4Digits.length()-last4Digits.length(); i++) {
					maskedPAN += "X";
				}
				maskedPAN += last4Digits;
				byte[] expiryDateByteArray = new byte[2];
				System.arraycopy(data, 7, expiryDateByteArray, 0, expiryDateByteArray.length);
				expiryDate = HexUtils.toHexString(expiryDateByteArray);
				byte[] cardholderNameByteArray = new byte[26];
				System.arraycopy(data, 9, cardholderNameByteArray, 0, cardholderNameByteArray.length);
				cardholderName = new String(cardholderNameByteArray);
				byte[] ksnByteArray = new byte[10];
				System.arraycopy(data, 35, ksnByteArray, 0, ksnByteArray.length);
				ksn = HexUtils.toHexString(ksnByteArray);
				// A track length byte of 0xff marks the track as absent and is reported as 0; any
				// other byte is read unsigned.
				int c = 0xff;
				int track1Length = data[45] == (byte)c ? 0 : data[45] & 0xff;
				int track2Length = data[46] == (byte)c ? 0 : data[46] & 0xff;
				this.track1Length = track1Length + "";
				this.track2Length = track2Length + "";
				// 120 bytes of encrypted tracks follow from byte 47, so the payload must reach
				// byte 166.
				byte[] encTracksByteArray = new byte[120];
				System.arraycopy(data, 47, encTracksByteArray, 0, encTracksByteArray.length);
				encTracks = HexUtils.toHexString(encTracksByteArray);
			}
			else if (data[0] == 0x46) {
				this.formatID = "" + HexUtils.toHexString(data[0]);
				// Byte 1 is the PAN length in digits; the 10-byte field gives 20 hex digits, which
				// are cut to that length, so a length above 20 throws.
				int panLength = data[1] & 0xff;
				byte[] panByteArray = new byte[10];
				System.arraycopy(data, 2, panByteArray, 0, panByteArray.length);
				this.pan = HexUtils.toHexString(panByteArray).substring(0, panLength);
				byte[] expiryDateByteArray = new byte[2];
				System.arraycopy(data, 12, expiryDateByteArray, 0, expiryDateByteArray.length);
				expiryDate = HexUtils.toHexString(expiryDateByteArray);
				byte[] ksnByteArray = new byte[10];
				System.arraycopy(data, 14, ksnByteArray, 0, ksnByteArray.length);
				ksn = HexUtils.toHexString(ksnByteArray);
				track2Length = "" + (data[24] & 0xff);
				track3Length = "" + (data[25] & 0xff);
				byte[] encTrack2ByteArray = new byte[40];
				System.arraycopy(data, 26, encTrack2ByteArray, 0, encTrack2ByteArray.length);
				// Encrypted track 2 is read as characters, not converted to hex, and cut to its
				// track length rounded up to even plus 2; a track 2 length of 37 keeps 38 + 2 = 40
				// characters.
				encTrack2 = new String(encTrack2ByteArray).substring(0, ((data[24] & 0xff) + 1) / 2 * 2 + 2);
				byte[] encTrack3ByteArray = new byte[108];
				System.arraycopy(data, 66, encTrack3ByteArray, 0, encTrack3ByteArray.length);
				// Track 3 uses the same rounding plus 4, so a length of 0 keeps 4 characters.
				encTrack3 = new String(encTrack3ByteArray).substring(0, ((data[25] & 0xff) + 1) / 2 * 2 + 4);
				byte[] randomNumberByteArray = new byte[8];
				System.arraycopy(data, 174, randomNumberByteArray, 0, randomNumberByteArray.length);
				randomNumber = HexUtils.toHexString(randomNumberByteArray);

				if (data.length > 182) {
					byte[] serviceCodeByteArray = new byte[2];
					System.arraycopy(data, 182, serviceCodeByteArray, 0, serviceCodeByteArray.length);
					// Keeps the first three of the four hex digits, so bytes 02 01 give "020",
					// unlike format 0x54, which keeps the last three.
					serviceCode = HexUtils.toHexString(serviceCodeByteArray).substring(0, 3);
				}
			}
			else if (data[0] == 0x55) {
				this.formatID = "" + HexUtils.toHexString(data[0]);
				// Same PAN and expiry layout as 0x46, followed by a 16-byte encrypted working key
				// at 14-29, a 16-byte KSN at 30-45, track lengths at 46 and 47, and encrypted
				// tracks 2 and 3 at 48-87 and 88-191 as hex.
				int panLength = data[1] & 0xff;
				byte[] panByteArray = new byte[10];
				System.arraycopy(data, 2, panByteArray, 0, panByteArray.length);
				this.pan = HexUtils.toHexString(panByteArray).substring(0, panLength);
				byte[] expiryDateByteArray = new byte[2];
				System.arraycopy(data, 12, expiryDateByteArray, 0, expiryDateByteArray.length);
				expiryDate = HexUtils.toHexString(expiryDateByteArray);
				byte[] encWorkingKeyByteArray = new byte[16];
				System.arraycopy(data, 14, encWorkingKeyByteArray, 0, encWorkingKeyByteArray.length);
				encWorkingKey = HexUtils.toHexString(encWorkingKeyByteArray);
				byte[] ksnByteArray = new byte[16];
				System.arraycopy(data, 30, ksnByteArray, 0, ksnByteArray.length);
				ksn = HexUtils.toHexString(ksnByteArray);
				track2Length = "" + (data[46] & 0xff);
				track3Length = "" + (data[47] & 0xff);
				byte[] encTrack2ByteArray = new byte[40];
				System.arraycopy(data, 48, encTrack2ByteArray, 0, encTrack2ByteArray.length);
				encTrack2 = HexUtils.toHexString(encTrack2ByteArray);
				byte[] encTrack3ByteArray = new byte[104];
				System.arraycopy(data, 88, encTrack3ByteArray, 0, encTrack3ByteArray.length);
				encTrack3 = HexUtils.toHexString(encTrack3ByteArray);

				// The service code sits at bytes 192-193, hence the 194-byte requirement.
				if (data.length >= 194) {
					byte[] serviceCodeByteArray = new byte[2];
					System.arraycopy(data, 192, serviceCodeByteArray, 0, serviceCodeByteArray.length);
					serviceCode = HexUtils.toHexString(serviceCodeByteArray).substring(0, 3);
				}
			}
			else if (data[0] == 0x60) {
				this.formatID = "" + HexUtils.toHexString(data[0]);
				// Byte 1 is kept as the track data length and bytes 5-6 form a 16-bit flag word.
				// The block from byte 7 up to, but not including, the last payload byte is
				// decrypted, and the decrypted block carries its own check byte at its end.
				int formatLength = data[1] & 0xff;
				this.trackDataLength = "" + formatLength;
				int flag = ((data[5] & 0xff) << 8) | (data[6] & 0xff);

				byte[] trackDataFormat60ByteArray = new byte[data.length - 8];
				System.arraycopy(data, 7, trackDataFormat60ByteArray, 0, trackDataFormat60ByteArray.length);

				// The 24-byte key is built as six groups of four: each byte is the XOR of the
				// bytes at the same position in two four-byte keyMask arrays, one pair per group,
				// with this class's keyMask on one side of bytes 20-23. Changing any of these
				// arrays changes the key and so every decrypted field.
				byte[] keyMaskCombined = new byte[24];
				keyMaskCombined[0] = (byte) (Command.keyMask[0] ^ DeviceController.keyMask[0]);
				keyMaskCombined[1] = (byte) (Command.keyMask[1] ^ DeviceController.keyMask[1]);
				keyMaskCombined[2] = (byte) (Command.keyMask[2] ^ DeviceController.keyMask[2]);
				keyMaskCombined[3] = (byte) (Command.keyMask[3] ^ DeviceController.keyMask[3]);
				keyMaskCombined[4] = (byte) (HexUtils.keyMask[0] ^ KeyPartB.keyMask[0]);
				keyMaskCombined[5] = (byte) (HexUtils.keyMask[1] ^ KeyPartB.keyMask[1]);
				keyMaskCombined[6] = (byte) (HexUtils.keyMask[2] ^ KeyPartB.keyMask[2]);
				keyMaskCombined[7] = (byte) (HexUtils.keyMask[3] ^ KeyPartB.keyMask[3]);
				keyMaskCombined[8] = (byte) (CrcUtils.keyMask[0] ^ KeyPartC.keyMask[0]);
				keyMaskCombined[9] = (byte) (CrcUtils.keyMask[1] ^ KeyPartC.keyMask[1]);
				keyMaskCombined[10] = (byte) (CrcUtils.keyMask[2] ^ KeyPartC.keyMask[2]);
				keyMaskCombined[11] = (byte) (CrcUtils.keyMask[3] ^ KeyPartC.keyMask[3]);
				keyMaskCombined[12] = (byte) (KeyPartD.keyMask[0] ^ Logger.keyMask[0]);
				keyMaskCombined[13] = (byte) (KeyPartD.keyMask[1] ^ Logger.keyMask[1]);
				keyMaskCombined[14] = (byte) (KeyPartD.keyMask[2] ^ Logger.keyMask[2]);
				keyMaskCombined[15] = (byte) (KeyPartD.keyMask[3] ^ Logger.keyMask[3]);
				keyMaskCombined[16] = (byte) (KeyPartE.keyMask[0] ^ KeyPartF.keyMask[0]);
				keyMaskCombined[17] = (byte) (KeyPartE.keyMask[1] ^ KeyPartF.keyMask[1]);
				keyMaskCombined[18] = (byte) (KeyPartE.keyMask[2] ^ KeyPartF.keyMask[2]);
				keyMaskCombined[19] = (byte) (KeyPartE.keyMask[3] ^ KeyPartF.keyMask[3]);
				keyMaskCombined[20] = (byte) (ResponseHandler.keyMask[0] ^ KeyPartG.keyMask[0]);
				keyMaskCombined[21] = (byte) (ResponseHandler.keyMask[1] ^ KeyPartG.keyMask[1]);
				keyMaskCombined[22] = (byte) (ResponseHandler.keyMask[2] ^ KeyPartG.keyMask[2]);
				keyMaskCombined[23] = (byte) (ResponseHandler.keyMask[3] ^ KeyPartG.keyMask[3]);

				// CryptoUtils.process receives the block and the combined key, and its result is
				// parsed in place of the received bytes.
				byte[] trackDataFormat60ByteArrayDe = CryptoUtils.process(trackDataFormat60ByteArray, keyMaskCombined);
				byte[] commandWithoutCrc = trackDataFormat60ByteArrayDe;

				byte[] commandForCrc = new byte[commandWithoutCrc.length-1];
				System.arraycopy(commandWithoutCrc, 0, commandForCrc, 0, commandForCrc.length);
				// On a mismatch the parser reports CRC_ERROR, sets crcError and stops, leaving
				// every later field empty.
				if (CrcUtils.checksum(commandForCrc) != commandWithoutCrc[commandWithoutCrc.length-1]) {
					crcError = true;
					deviceListener.onError(ErrorCode.CRC_ERROR, "");
					return;
				}

				// Fields follow in flag-bit order from the top bit down, each present only when
				// its bit is set, and index advances past each field read.
				int index = 0;
				int keySet = 0;
				if ((flag & 0x8000) != 0) { // encoding exists
					// The top three bits of the encoding word give the key set, and bit 0x10
					// selects BCD over ASCII. For 0x4010 the key set is 2 and the encoding BCD;
					// key set 2 later widens encrypted track 2 from 40 to 48 bytes.
					int encoding = ((commandWithoutCrc[index++] & 0xff) << 8)
							| (commandWithoutCrc[index++] & 0xff);
					keySet = (encoding >>> 13) & 0x07;
					if ((encoding & 0x10) == 0) {
						this.encoding = "ASCII";
					}
					else {
						this.encoding = "BCD";
					}
				}
				if ((flag & 0x4000) != 0) { // masked PAN exists
					int totalPanlength = commandWithoutCrc[index++] & 0xff;
					byte[] first6DigitsPANByteArray = new byte[3];
					System.arraycopy(commandWithoutCrc, index, first6DigitsPANByteArray, 0, first6DigitsPANByteArray.length);
					index += first6DigitsPANByteArray.length;
					String first6Digits = HexUtils.toHexString(first6DigitsPANByteArray);
					// A leading part ending in ff holds only four digits, so it is cut to four
					// characters before the X fill is counted.
					if (first6Digits.endsWith("ff")) {
						first6Digits = first6Digits.substring(0, 4);
					}

					byte[] last4DigitsPANByteArray = new byte[2];
					System.arraycopy(commandWithoutCrc, index, last4DigitsPANByteArray, 0, last4DigitsPANByteArray.length);
					index += last4DigitsPANByteArray.length;
					String last4Digits = HexUtils.toHexString(last4DigitsPANByteArray);
					maskedPAN = first6Digits;
					for (int i = 0; i < totalPanlength-first6Digits.length()-last4Digits.length(); i++) {
						maskedPAN += "X";
					}
					maskedPAN += last4Digits;
				}

				if ((flag & 0x2000) != 0) { // Expiry date exists
					byte[] expiryDateByteArray = new byte[2];
					System.arraycopy(commandWithoutCrc, index, expiryDateByteArray, 0, expiryDateByteArray.length);
					expiryDate = HexUtils.toHexString(expiryDateByteArray);
					index += expiryDateByteArray.length;
				}

				if ((flag & 0x1000) != 0) { // Cardholder name exists
					byte[] cardholderNameByteArray = new byte[26];
					System.arraycopy(commandWithoutCrc, index, cardholderNameByteArray, 0, cardholderNameByteArray.length);
					cardholderName = new String(cardholderNameByteArray);
					index += cardholderNameByteArray.length;
				}

				if ((flag & 0x800) != 0) { // service code exists
					byte[] scByteArray = new byte[2];
					System.arraycopy(commandWithoutCrc, index, scByteArray, 0, scByteArray.length);
					// Keeps the first three of the four hex digits, as in formats 0x46 and 0x55.
					serviceCode = HexUtils.toHexString(scByteArray).substring(0, 3);
					index += scByteArray.length;
				}

				if ((flag & 0x400) != 0) { // KSN exists
					int ksnLength = commandWithoutCrc[index++] & 0xff;
					// The KSN length counts hex digits, so ceil(length / 2) bytes are read and the
					// text cut back: 20 reads 10 bytes, and 19 also reads 10 bytes but keeps 19
					// digits.
					byte[] ksnByteArray = new byte[(int) Math.ceil(ksnLength / 2.0)];
					System.arraycopy(commandWithoutCrc, index, ksnByteArray, 0, ksnByteArray.length);
					ksn = HexUtils.toHexString(ksnByteArray).substring(0, ksnLength);
					index += ksnByteArray.length;
				}

				if ((flag & 0x200) != 0) { // etrack 1 exists
					this.track1Length = "" + (commandWithoutCrc[index++] & 0xff);
					byte[] encT1ByteArray = new byte[80];
					System.arraycopy(commandWithoutCrc, index, encT1ByteArray, 0, encT1ByteArray.length);
					encTrack1 = HexUtils.toHexString(encT1ByteArray);
					index += encT1ByteArray.length;
				}
				else {
					// Absent tracks report a length of "0" here, whereas the fixed-layout formats
					// leave such lengths empty.
					this.track1Length = "0";
				}

				if ((flag & 0x100) != 0) { // etrack 2 exists
					this.track2Length = "" + (commandWithoutCrc[index++] & 0xff);
					int encT2Length = 40;
					if (keySet == 2) {
						encT2Length = 48;
					}
					byte[] encT2ByteArray = new byte[encT2Length];
					System.arraycopy(commandWithoutCrc, index, encT2ByteArray, 0, encT2ByteArray.length);
					encTrack2 = HexUtils.toHexString(encT2ByteArray);
					index += encT2Length;
				}
				else {
					this.track2Length = "0";
				}

				if ((flag & 0x80) != 0) { // etrack 3 exists
					this.track3Length = "" + (commandWithoutCrc[index++] & 0xff);
					byte[] encT3ByteArray = new byte[112];
					System.arraycopy(commandWithoutCrc, index, encT3ByteArray, 0, encT3ByteArray.length);
					encTrack3 = HexUtils.toHexString(encT3ByteArray);
					index += encT3ByteArray.length;
				}
				else {
					this.track3Length = "0";
				}

				if ((flag & 0x40) != 0) { // PAN exists
					// The PAN is the last field read, so index is not advanced; its 20 hex digits
					// are cut to the length byte.
					int panLength = commandWithoutCrc[index++] & 0xff;
					byte[] panByteArray = new byte[10];
					System.arraycopy(commandWithoutCrc, index, panByteArray, 0, panByteArray.length);
					pan = HexUtils.toHexString(panByteArray).substring(0, panLength);
				}
			}
			else if (data[0] == 0x61) {
				this.formatID = "" + HexUtils.toHexString(data[0]);
				// Byte 1 is the length of a TLV block starting at byte 2.
				// DeviceController.decodeTlv turns its hex into a map, and the masked PAN stored
				// there is hex of its characters, so it is converted back to text.
				byte[] encTLVDataByteArray = new byte[data[1] & 0xff];
				System.arraycopy(data, 2, encTLVDataByteArray, 0, encTLVDataByteArray.length);
				String encTLVData = HexUtils.toHexString(encTLVDataByteArray);
				Hashtable<String, String> emvtlvs = DeviceController.decodeTlv(encTLVData);
				maskedPAN = new String(HexUtils.hexToBytes(emvtlvs.get("maskedPAN")));
				this.finalMessage = emvtlvs.get("finalMessage");
				this.serviceCode = emvtlvs.get("serviceCode");
			}
			else if (data[0] == 0x64) {
				this.formatID = "" + HexUtils.toHexString(data[0]);
				// Same PAN layout as 0x36, then expiry at 7-8, an 8-byte random number at 9-16, a
				// 16-byte KSN at 17-32, track lengths at 33 and 34, and encrypted tracks 2 and 3
				// at 35-58 and 59-114.
				int maskedPANLength = data[1] & 0xff;
				byte[] firstFourDigitsPANByteArray = new byte[3];
				System.arraycopy(data, 2, firstFourDigitsPANByteArray, 0, firstFourDigitsPANByteArray.length);
				String first4Digits = HexUtils.toHexString(firstFourDigitsPANByteArray);
				byte[] last4DigitsPANByteArray = new byte[2];
				System.arraycopy(data, 5, last4DigitsPANByteArray, 0, last4DigitsPANByteArray.length);
				String last4Digits = HexUtils.toHexString(last4DigitsPANByteArray);
				maskedPAN = first4Digits;
				for (int i = 0; i < maskedPANLength-first4Digits.length()-last4Digits.length(); i++) {
					maskedPAN += "X";
				}
				maskedPAN += last4Digits;
				byte[] expiryDateByteArray = new byte[2];
				System.arraycopy(data, 7, expiryDateByteArray, 0, expiryDateByteArray.length);
				expiryDate = HexUtils.toHexString(expiryDateByteArray);
				byte[] randomNumberByteArray = new byte[8];
				System.arraycopy(data, 9, randomNumberByteArray, 0, randomNumberByteArray.length);
				randomNumber = HexUtils.toHexString(randomNumberByteArray);
				byte[] ksnByteArray = new byte[16];
				System.arraycopy(data, 17, ksnByteArray, 0, ksnByteArray.length);
				ksn = HexUtils.toHexString(ksnByteArray);
				track2Length = "" + (data[33] & 0xff);
				track3Length = "" + (data[34] & 0xff);
				byte[] encTrack2ByteArray = new byte[24];
				System.arraycopy(data, 35, encTrack2ByteArray, 0, encTrack2ByteArray.length);
				encTrack2 = HexUtils.toHexString(encTrack2ByteArray);
				byte[] encTrack3ByteArray = new byte[56];
				System.arraycopy(data, 59, encTrack3ByteArray, 0, encTrack3ByteArray.length);
				encTrack3 = HexUtils.toHexString(encTrack3ByteArray);

				// Optional trailing fields: a service code at 115-116, then a 10-byte PAN at
				// 117-126 cut to the masked PAN length from byte 1.
				if (data.length >= 117) {
					byte[] serviceCodeByteArray = new byte[2];
					System.arraycopy(data, 115, serviceCodeByteArray, 0, serviceCodeByteArray.length);
					serviceCode = HexUtils.toHexString(serviceCodeByteArray).substring(0, 3);
				}

				if (data.length >= 127) {
					byte[] panByteArray = new byte[10];
					System.arraycopy(data, 117, panByteArray, 0, panByteArray.length);
					pan = HexUtils.toHexString(panByteArray).substring(0, maskedPANLength);
				}
			}
		}
		
		/**
		 * Returns the parsed fields and logs them.
		 */
		private Hashtable<String, String> toMap() {
			// Puts nineteen keys, eighteen parsed fields plus "mac", which is always empty, so
			// listeners find every key whatever the format.
			Hashtable<String, String> decodeData = new Hashtable<String, String>();
			decodeData.put("formatID", formatID);
			decodeData.put("maskedPAN", maskedPAN);
			decodeData.put("pan", pan);
			decodeData.put("expiryDate", expiryDate);
			decodeData.put("cardholderName", cardholderName);
			decodeData.put("ksn", ksn);
			decodeData.put("serviceCode", serviceCode);
			decodeData.put("track1Length", track1Length);
			decodeData.put("track2Length", track2Length);
			decodeData.put("track3Length", track3Length);
			decodeData.put("encTracks", encTracks);
			decodeData.put("encTrack1", encTrack1);
			decodeData.put("encTrack2", encTrack2);
			decodeData.put("encTrack3", encTrack3);
			decodeData.put("partialTrack", partialTrack);
			decodeData.put("finalMessage", finalMessage);
			decodeData.put("randomNumber", randomNumber);
			decodeData.put("encWorkingKey", encWorkingKey);
			decodeData.put("mac", "");
			
			// The log differs from the map: the PAN is cut down to its last four characters, and
			// expiry date, cardholder name and partial track appear only as *** when set; the
			// other fields are logged as parsed.
			String content = "";
			content += "formatID: " + formatID + "\n";
			content += "maskedPAN: " + maskedPAN + "\n";
			content += "PAN: " + maskPanForLog(pan) + "\n";
			content += "expiryDate: " + hideForLog(expiryDate) + "\n";
			content += "cardHolderName: " + hideForLog(cardholderName) + "\n";
			content += "ksn: " + ksn + "\n";
			content += "serviceCode: " + serviceCode + "\n";
			content += "track1Length: " + track1Length + "\n";
			content += "track2Length: " + track2Length + "\n";
			content += "track3Length: " + track3Length + "\n";
			content += "encTracks: " + encTracks + "\n";
			content += "encTrack1: " + encTrack1 + "\n";
			content += "encTrack2: " + encTrack2 + "\n";
			content += "encTrack3: " + encTrack3 + "\n";
			content += "partialTrack: " + hideForLog(partialTrack) + "\n";
			content += "finalMessage: " + finalMessage + "\n";
			content += "randomNumber: " + randomNumber + "\n";
			content += "encWorkingKey: " + encWorkingKey + "\n";
			Logger.log(content);
			
			return decodeData;
		}
	}

	/**
	 * Unpacks a framed encrypted card block into strings: a format ID, a final message, and a run
	 * of variable-length fields whose lengths sit in a header. The 0x0F and 0x15 branches use it
	 * after the block's check byte has been verified.
	 */
	private class EncryptedCardParser {

		/**
		 * Every field is overwritten by the constructor, which throws on a block too short for its
		 * own length bytes.
		 */
		private String formatID = "";
		private String expiryDate = "";
		private String panSequenceNumber = "";
		private String ksn = "";
		private String finalMessage = "";
		private String encCardData = "";
		private String encCardRandomNumber = "";
		private String encPan = "";
		private String encPanRandomNumber = "";
		private String macData = "";
		private String macRandomNumber = "";

		/**
		 * Byte 1 is the format ID, and bytes 2-3 are a big-endian length of the final message
		 * starting at byte 4. The header for the other fields sits at bytes 7-12, inside that
		 * span: a two-byte card data length, then one-byte lengths for card random number, PAN
		 * random number, KSN and encrypted PAN.
		 */
		private EncryptedCardParser(byte[] data) {
			formatID = HexUtils.toHexString(data[1]);
			byte[] finalMessageByteArray = new byte[((data[2] & 0xff) << 8) | (data[3] & 0xff)];
			System.arraycopy(data, 4, finalMessageByteArray, 0, finalMessageByteArray.length);
			finalMessage = HexUtils.toHexString(finalMessageByteArray);
			int encCardDataLength = ((data[7] & 0xff) << 8) | (data[8] & 0xff);
			int encCardRandomLength = (data[9] & 0xff);
			int encPanRandomLength = (data[10] & 0xff);
			int ksnLength = (data[11] & 0xff);
			int encPanLength = (data[12] & 0xff);
			// Fields start at byte 13 in this order: card data, card random number, KSN, encrypted
			// PAN, PAN random number, then a 3-byte sequence number, 4-byte expiry, 4-byte MAC and
			// 4-byte MAC random number. This order differs from the order of the length bytes.
			// With variable lengths summing to 50, the last field ends at byte 13 + 50 + 15 - 1 =
			// 77.
			byte[] encCardDataByteArray = new byte[encCardDataLength];
			System.arraycopy(data, 13, encCardDataByteArray, 0, encCardDataByteArray.length);
			encCardData = HexUtils.toHexString(encCardDataByteArray);
			int index = 13 + encCardDataByteArray.length;
			byte[] encCardRandomNumberByteArray = new byte[encCardRandomLength];
			System.arraycopy(data, index, encCardRandomNumberByteArray, 0, encCardRandomNumberByteArray.length);
			encCardRandomNumber = HexUtils.toHexString(encCardRandomNumberByteArray);
			index += encCardRandomNumberByteArray.length;
			byte[] ksnByteArray = new byte[ksnLength];
			System.arraycopy(data, index, ksnByteArray, 0, ksnByteArray.length);
			ksn = HexUtils.toHexString(ksnByteArray);
			index += ksnByteArray.length;
			byte[] encPanByteArray = new byte[encPanLength];
			System.arraycopy(data, index, encPanByteArray, 0, encPanByteArray.length);
			encPan = HexUtils.toHexString(encPanByteArray);
			index += encPanByteArray.length;
			byte[] encPanRandomNumberByteArray = new byte[encPanRandomLength];
			System.arraycopy(data, index, encPanRandomNumberByteArray, 0, encPanRandomNumberByteArray.length);
			encPanRandomNumber = HexUtils.toHexString(encPanRandomNumberByteArray);
			index += encPanRandomNumberByteArray.length;
			byte[] panSequenceNumberByteArray = new byte[3];
			System.arraycopy(data, index, panSequenceNumberByteArray, 0, panSequenceNumberByteArray.length);
			// The sequence number and expiry date are read as characters, not as hex.
			panSequenceNumber = new String(panSequenceNumberByteArray);
			index += panSequenceNumberByteArray.length;
			byte[] expiryDateByteArray = new byte[4];
			System.arraycopy(data, index, expiryDateByteArray, 0, expiryDateByteArray.length);
			expiryDate = new String(expiryDateByteArray);
			index += expiryDateByteArray.length;
			byte[] macDataByteArray = new byte[4];
			System.arraycopy(data, index, macDataByteArray, 0, macDataByteArray.length);
			macData = HexUtils.toHexString(macDataByteArray);
			index += macDataByteArray.length;
			byte[] macRandomNumberByteArray = new byte[4];
			System.arraycopy(data, index, macRandomNumberByteArray, 0, macRandomNumberByteArray.length);
			macRandomNumber = HexUtils.toHexString(macRandomNumberByteArray);
		}
		
		/**
		 * Returns the parsed fields and logs them.
		 */
		private Hashtable<String, String> toMap() {
			// The map and the log hold the same eleven values, and the log lines end with a
			// carriage return and line feed.
			Hashtable<String, String> decodeData = new Hashtable<String, String>();
			decodeData.put("formatID", formatID);
			decodeData.put("finalMessage", finalMessage);
			decodeData.put("encCardData", encCardData);
			decodeData.put("encCardRandomNumber", encCardRandomNumber);
			decodeData.put("ksn", ksn);
			decodeData.put("encPan", encPan);
			decodeData.put("encPanRandomNumber", encPanRandomNumber);
			decodeData.put("panSequenceNumber", panSequenceNumber);
			decodeData.put("expiryDate", expiryDate);
			decodeData.put("macData", macData);
			decodeData.put("macRandomNumber", macRandomNumber);

			String content = "";
			content += "formatID: " + formatID + "\r\n";
			content += "finalMessage: " + finalMessage + "\r\n";
			content += "encCardData: " + encCardData + "\r\n";
			content += "encCardRandomNumber: " + encCardRandomNumber + "\r\n";
			content += "ksn: " + ksn + "\r\n";
			content += "encPan: " + encPan + "\r\n";
			content += "encPanRandomNumber: " + encPanRandomNumber + "\r\n";
			content += "panSequenceNumber: " + panSequenceNumber + "\r\n";
			content += "expiryDate: " + expiryDate + "\r\n";
			content += "macData: " + macData + "\r\n";
			content += "macRandomNumber: " + macRandomNumber + "\r\n";
			Logger.log(content);

			return decodeData;
		}
	}

	/**
	 * Clears the last-packet record so the next packet is never taken as a repeat of one handled
	 * earlier; the reassembly buffer and counter are left as they are.
	 */
	void resetState() {
		lastCommand = 0x00;
		lastData = null;
	}

	/**
	 * Code of the last acknowledged packet; 0 before any packet and after resetState.
	 */
	byte getLastCommand() {
		return lastCommand;
	}

}

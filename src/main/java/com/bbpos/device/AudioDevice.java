/*
 * Public facade for a card reader on the headphone jack, keeping one instance per listener in a
 * static field. Jack start and stop swap a connection held statically in DeviceController, under
 * the AudioDevice.class lock, so only one facade's controller owns the jack at a time. Each
 * request first checks that a wired headset is present, then either posts a request class or has
 * send build a Command from a payload, often BER-TLV tags encoded as hex. Bad input found while
 * building a payload is reported as INPUT_INVALID on the caller's thread, and nothing is posted.
 * Auto-config runs on a thread of its own, stepping the shared volume offset and probing the
 * reader at each step.
 */
package com.bbpos.device;

import java.io.ByteArrayOutputStream;
import java.util.Enumeration;
import java.util.Hashtable;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;

/**
 * The audio-jack reader: the public face of this package. Every request runs on the controller's
 * worker thread and its result comes back through the AudioDeviceListener given to getInstance.
 */
public class AudioDevice {

	/**
	 * The single facade, replaced when getInstance gets another listener; it is read and written
	 * only under the AudioDevice.class lock.
	 */
	private static AudioDevice instance;

	private final Context context;
	private final AudioDeviceListener listener;
	private final DeviceController controller;
	private BroadcastReceiver plugReceiver;
	private volatile boolean autoConfigRunning = false;

	private AudioDevice(Context context, AudioDeviceListener listener) {
		// The application context is kept where there is one, since the facade outlives callers in
		// a static field and registers the plug receiver on this context.
		this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
		this.listener = listener;
		// Each facade has its own controller, fed with the same listener.
		this.controller = new DeviceController(listener);
	}

	/**
	 * The facade for this listener. A call with another listener releases the previous facade and
	 * makes a new one.
	 */
	public static synchronized AudioDevice getInstance(Context context, AudioDeviceListener listener) {
		// Listeners are compared by identity, so an equal but different listener object still gets
		// a new facade.
		if (instance != null && instance.listener == listener) {
			return instance;
		}
		if (instance != null) {
			// The old facade's jack, plug receiver and controller are shut down before the new one
			// is made.
			instance.release();
		}
		instance = new AudioDevice(context, listener);
		return instance;
	}

	// ---- the jack ----

	/** Starts listening on the jack and sending to it. */
	public void startAudio() {
		synchronized (AudioDevice.class) {
			// Nothing to do only when the jack is started and belongs to this facade's controller;
			// a connection owned by another controller is disconnected and replaced instead.
			if (DeviceController.connection != null && DeviceController.connection.isStarted()
					&& DeviceController.connection.controller == controller) {
				return;
			}
			if (DeviceController.connection != null) {
				DeviceController.connection.disconnect();
			}
			DeviceController.connection = new AudioJackConnection(context, controller);
			// On a failed start the field is cleared, so later checks never see a dead connection.
			if (!DeviceController.connection.start()) {
				DeviceController.connection = null;
				listener.onError(AudioEnumMapper.ErrorCode.FAIL_TO_START_AUDIO, "");
				return;
			}
		}
		// Reached only after a successful or already-running start, since the failure path
		// returns.
		controller.resetState();
	}

	public void stopAudio() {
		synchronized (AudioDevice.class) {
			// Only this controller's connection is stopped, so a stale facade cannot stop the jack
			// another facade owns.
			if (DeviceController.connection != null && DeviceController.connection.controller == controller) {
				DeviceController.connection.disconnect();
				DeviceController.connection = null;
			}
		}
	}

	/** Stops and starts the jack again, e.g. after its settings changed. */
	public void resetAudio() {
		// stopAudio clears the connection, so startAudio always builds a fresh one with the
		// current static settings.
		stopAudio();
		startAudio();
	}

	public void restart() {
		resetAudio();
	}

	public void release() {
		// Clearing the flag first makes a running auto-config thread stop at its next check and
		// report INTERRUPTED.
		autoConfigRunning = false;
		setDetectDevicePlugged(false);
		stopAudio();
		controller.shutdown();
		synchronized (AudioDevice.class) {
			// Cleared only if still current; getInstance also calls release on the old facade and
			// then installs the new one.
			if (instance == this) {
				instance = null;
			}
		}
	}

	public void dispose() {
		release();
	}

	/** Whether a wired headset (the reader) is in the jack. */
	public boolean isAudioDevicePlugged() {
		AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		for (AudioDeviceInfo device : audioManager.getDevices(AudioManager.GET_DEVICES_ALL)) {
			// Only TYPE_WIRED_HEADSET counts, so a device shown as wired headphones without a
			// microphone is not taken for the reader.
			if (device.getType() == AudioDeviceInfo.TYPE_WIRED_HEADSET) {
				return true;
			}
		}
		return false;
	}

	/** Reports plugging and unplugging of the jack while on. */
	public void setDetectDevicePlugged(boolean detect) {
		if (detect && plugReceiver == null) {
			plugReceiver = new BroadcastReceiver() {
				@Override
				public void onReceive(Context c, Intent intent) {
					// Registering for this action delivers the current state as a sticky
					// broadcast; it is skipped so that only real changes are reported.
					if (isInitialStickyBroadcast()) {
						return;
					}
					// Plugged needs state 1 and a microphone; a missing microphone extra counts as
					// present, and a plug without microphone is reported as unplugged.
					if (intent.getIntExtra("state", 0) == 1 && intent.getIntExtra("microphone", 1) == 1) {
						listener.onDevicePlugged();
					}
					else {
						listener.onDeviceUnplugged();
					}
				}
			};
			context.registerReceiver(plugReceiver, new IntentFilter(Intent.ACTION_HEADSET_PLUG));
		}
		else if (!detect && plugReceiver != null) {
			context.unregisterReceiver(plugReceiver);
			plugReceiver = null;
		}
	}

	/** The jack's settings as "volume=N" (N steps below the maximum music volume). */
	public void setAutoConfig(String config) {
		setConfig(config);
	}

	public void setConfig(String config) {
		// A negative result means the string is not a valid setting; the offset is static, so it
		// applies to every facade's jack.
		int offset = AudioJackConnection.parseVolumeOffset(config);
		if (offset < 0) {
			listener.onError(AudioEnumMapper.ErrorCode.INPUT_INVALID, "config");
			return;
		}
		AudioJackConnection.volumeOffset = offset;
	}

	public void resetConfig() {
		AudioJackConnection.volumeOffset = AudioJackConnection.DEFAULT_VOLUME_OFFSET;
	}

	/**
	 * Finds the lowest music volume at which the reader answers: probes it at each volume from the
	 * lowest up, reporting the progress, and ends with the setting found (which stays in use).
	 */
	public void startAutoConfig() {
		// One run at a time; a second call while one runs is ignored without a callback.
		if (autoConfigRunning) {
			return;
		}
		if (!isAudioDevicePlugged()) {
			listener.onNoDeviceDetected();
			return;
		}
		autoConfigRunning = true;
		new Thread(new Runnable() {
			@Override
			public void run() {
				// The jack is started only for the run and stopped afterwards if it was not
				// already running.
				boolean wasStarted = controller.isReady();
				if (!wasStarted) {
					startAudio();
				}
				// Kept so a cancelled or unanswered run leaves the earlier setting in place.
				int previousOffset = AudioJackConnection.volumeOffset;
				AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
				int max = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
				String found = null;
				// The offset counts steps below the maximum, so counting it down raises the volume
				// from lowest up; with a maximum of 15 the offsets 15 to 0 give at most 16 probes.
				for (int offset = max; offset >= 0 && autoConfigRunning; offset--) {
					AudioJackConnection.volumeOffset = offset;
					if (probe()) {
						found = "volume=" + offset;
					}
					if (!autoConfigRunning) {
						break;
					}
					// With a maximum of 15, the first probe (offset 15) reports 1 × 100 / 16 =
					// 6.25 and the probe at offset 0 reports 100.
					listener.onAutoConfigProgressUpdate((max - offset + 1) * 100.0 / (max + 1));
					// Stopping at the first answer makes the found setting the lowest volume that
					// works.
					if (found != null) {
						break;
					}
				}
				if (!wasStarted) {
					stopAudio();
				}
				// A cancel at any point ends in INTERRUPTED with the earlier offset restored, even
				// if a setting was found.
				if (!autoConfigRunning) {
					AudioJackConnection.volumeOffset = previousOffset;
					listener.onAutoConfigError(AudioEnumMapper.AudioAutoConfigError.INTERRUPTED);
					return;
				}
				autoConfigRunning = false;
				// On success the probed offset is left in volumeOffset, so the found setting stays
				// in use.
				if (found == null) {
					AudioJackConnection.volumeOffset = previousOffset;
					listener.onAutoConfigCompleted(false, "");
				}
				else {
					listener.onAutoConfigCompleted(true, found);
				}
			}
		}).start();
	}

	public void cancelAutoConfig() {
		autoConfigRunning = false;
	}

	/** One device-here probe, answered or timed out. */
	private boolean probe() {
		// Cleared so that an answer from an earlier request is not taken for this probe's.
		DeviceController.detectedDevice = null;
		// The probe command goes straight to the controller, bypassing post and the ready check; a
		// refused send counts as no answer.
		if (!controller.sendCommand(new Command((byte) 80, new byte[]{DeviceConstants.DEFAULT_PARAM, (byte) 0, (byte) 0xFA}))) {
			return false;
		}
		// Called only once the command was accepted.
		DeviceController.connection.prepare();
		synchronized (DeviceController.lock) {
			// Checking under the lock skips the wait when the answer is already in.
			if (DeviceController.detectedDevice == null) {
				try {
					// Waits at most deviceHereTimeout; an interrupt just ends the wait, and the
					// result is read afterwards either way.
					DeviceController.lock.wait(DeviceController.deviceHereTimeout);
				} catch (InterruptedException e) {
				}
			}
		}
		return DeviceController.detectedDevice != null;
	}

	// ---- requests ----

	/** Runs a request unless nothing is in the jack. */
	private void post(Runnable runnable) {
		// The plug check runs on the caller's thread at call time; with no headset the request is
		// dropped after onNoDeviceDetected.
		if (!isAudioDevicePlugged()) {
			listener.onNoDeviceDetected();
			return;
		}
		controller.post(runnable);
	}

	/** Sends one request without a runnable of its own. */
	private void send(final byte code, final byte[] data) {
		post(new Runnable() {
			@Override
			public void run() {
				// When the controller is not ready the request is dropped with no callback.
				if (!controller.isReady()) return;
				DeviceController.buffer.clear();
				if (!controller.sendCommand(new Command(code, data))) {
					// A refused send is reported as DEVICE_BUSY through the controller rather than
					// straight to the listener.
					controller.notifyError(AudioEnumMapper.ErrorCode.DEVICE_BUSY, "");
				}
			}
		});
	}

	public void isDeviceHere() {
		post(new DeviceHereCheckRunnable(controller));
	}

	public void setEnabled(boolean isEnabled) {
		post(new SetEnabledRunnable(controller, isEnabled));
	}

	public void startUsb() {
		post(new StartUsbRunnable(controller));
	}

	public void powerDown() {
		post(new StartPowerOffRunnable(controller));
	}

	public void reprint() {
		post(new ReprintRunnable(controller));
	}

	public void setTransactionResult(AudioEnumMapper.TransactionResult result) {
		post(new SetTransactionResultRunnable(controller, result));
	}

	public void getDeviceInfo() {
		post(new GetDeviceInfoRunnable(controller));
	}

	public void getKsn() {
		send(DeviceConstants.CMD_GET_KSN, new byte[0]);
	}

	/**
	 * @param data "checkCardMode" (AudioCheckCardMode, SWIPE_OR_INSERT when absent) and
	 * "checkCardTimeout" (seconds)
	 */
	public void checkCard(Hashtable<String, Object> data) {
		CheckCardRunnable runnable;
		try {
			// The runnable reads the table in its constructor, so bad input is caught here and
			// nothing is posted.
			runnable = new CheckCardRunnable(controller, data);
		} catch (Exception e) {
			listener.onError(AudioEnumMapper.ErrorCode.INPUT_INVALID, "");
			return;
		}
		post(runnable);
	}

	public void startSwipe() {
		Hashtable<String, Object> data = new Hashtable<String, Object>();
		// Only the mode is given; the timeout is left to CheckCardRunnable.
		data.put("checkCardMode", AudioEnumMapper.AudioCheckCardMode.SWIPE);
		checkCard(data);
	}

	public void cancelCheckCard() {
		post(new CancelCheckCardRunnable(controller));
	}

	public void getEmvCardData() {
		post(new GetEmvCardDataRunnable(controller));
	}

	public void getEmvCardNumber() {
		post(new GetEmvCardNumberRunnable(controller));
	}

	/**
	 * @param data "emvOption" (AudioEmvOption), "checkCardMode" (AudioCheckCardMode),
	 * "checkCardTimeout" (seconds), and optionally the amount keys of setAmount
	 */
	public void startEmv(Hashtable<String, Object> data) {
		try {
			StringBuilder tlv = new StringBuilder();
			Object option = data.get("emvOption");
			tlv.append(TlvParser.encode("DF20", HexUtils.toHexString(AudioEnumMapper.toByte(option == null ? AudioEnumMapper.AudioEmvOption.START : (Enum<?>) option))));
			Object mode = data.get("checkCardMode");
			tlv.append(TlvParser.encode("DF0E", HexUtils.toHexString(AudioEnumMapper.toByte(mode == null ? AudioEnumMapper.AudioCheckCardMode.INSERT : (Enum<?>) mode))));
			// The timeout is cut to one byte, so 30 is sent as 1E, and 300 wraps to 44 (2C).
			tlv.append(TlvParser.encode("DF19", HexUtils.toHexString((byte) timeout(data))));
			if (data.get("amount") != null) {
				tlv.append(amountTlv(data));
			}
			send(DeviceConstants.CMD_START_EMV, HexUtils.hexToBytes(tlv.toString()));
		} catch (Exception e) {
			listener.onError(AudioEnumMapper.ErrorCode.INPUT_INVALID, "");
		}
	}

	public void stopEmv() {
		send(DeviceConstants.CMD_STOP_EMV, new byte[0]);
	}

	public void cancelTransaction() {
		stopEmv();
	}

	/**
	 * @param data "amount", "cashbackAmount" (decimal strings), "currencyCode" (numeric, e.g.
	 * "840"), "transactionType" (AudioTransactionType)
	 * @return false when the amount is not valid
	 */
	public boolean setAmount(Hashtable<String, Object> data) {
		// True means the request was built; post may still only report onNoDeviceDetected.
		String tlv;
		try {
			tlv = amountTlv(data);
		} catch (Exception e) {
			listener.onError(AudioEnumMapper.ErrorCode.INPUT_INVALID, "");
			return false;
		}
		send(DeviceConstants.CMD_SET_AMOUNT, HexUtils.hexToBytes(tlv));
		return true;
	}

	public boolean setAmount(String amount, String cashbackAmount, String currencyCode, AudioEnumMapper.AudioTransactionType transactionType) {
		Hashtable<String, Object> data = new Hashtable<String, Object>();
		// Null arguments are left out of the table, so a null amount fails in toN12 and this
		// returns false.
		if (amount != null) {
			data.put("amount", amount);
		}
		if (cashbackAmount != null) {
			data.put("cashbackAmount", cashbackAmount);
		}
		if (currencyCode != null) {
			data.put("currencyCode", currencyCode);
		}
		if (transactionType != null) {
			data.put("transactionType", transactionType);
		}
		return setAmount(data);
	}

	public void cancelSetAmount() {
		send(DeviceConstants.CMD_CANCEL_SET_AMOUNT, new byte[0]);
	}

	public void selectApplication(int index) {
		// The caller counts from 0 and the reader from 1: index 2 is sent as byte 3.
		send(DeviceConstants.CMD_SELECT_APPLICATION, new byte[]{(byte) (index + 1)});
	}

	public void cancelSelectApplication() {
		post(new CancelSelectApplicationRunnable(controller));
	}

	public void sendPinEntryResult(String pin) {
		// Four to twelve digits, sent as their character codes: "1234" becomes 31 32 33 34.
		if (pin == null || !pin.matches("[0-9]{4,12}")) {
			listener.onError(AudioEnumMapper.ErrorCode.INPUT_INVALID, "");
			return;
		}
		send(DeviceConstants.CMD_PIN_ENTRY, pin.getBytes());
	}

	public void bypassPinEntry() {
		post(new BypassPinEntryRunnable(controller));
	}

	public void cancelPinEntry() {
		post(new CancelPinEntryRunnable(controller));
	}

	public void sendOnlineProcessResult(String tlv) {
		try {
			// A null result string is sent as an empty payload; hex that hexToBytes rejects is
			// reported as INPUT_INVALID.
			send(DeviceConstants.CMD_ONLINE_PROCESS_RESULT, tlv == null ? new byte[0] : HexUtils.hexToBytes(tlv));
		} catch (Exception e) {
			listener.onError(AudioEnumMapper.ErrorCode.INPUT_INVALID, "");
		}
	}

	/** @param terminalTime YYMMDDhhmmss */
	public void sendTerminalTime(String terminalTime) {
		// Read as hex, so the twelve digits pack into six bytes, two digits to a byte:
		// "123456789012" becomes 12 34 56 78 90 12.
		if (terminalTime == null || !terminalTime.matches("[0-9]{12}")) {
			listener.onError(AudioEnumMapper.ErrorCode.INPUT_INVALID, "");
			return;
		}
		send(DeviceConstants.CMD_TERMINAL_TIME, HexUtils.hexToBytes(terminalTime));
	}

	public void sendServerConnectivity(boolean isConnected) {
		send(DeviceConstants.CMD_SERVER_CONNECTIVITY, new byte[]{(byte) (isConnected ? 1 : 0)});
	}

	public void sendFinalConfirmResult(boolean isConfirmed) {
		post(new SendFinalConfirmRunnable(controller, isConfirmed));
	}

	public void sendFinalConfirmResult(boolean isConfirmed, String data) {
		post(new SendFinalConfirmWithDataRunnable(controller, isConfirmed, data));
	}

	public void displayText(String text) {
		// The text goes in the platform's default charset.
		send(DeviceConstants.CMD_DISPLAY_TEXT, text == null ? new byte[0] : text.getBytes());
	}

	// ---- CAPK and reports ----

	public void getCAPKList() {
		post(new GetCapkListRunnable(controller));
	}

	public void getCAPKDetail(String location) {
		try {
			// The location string becomes the value of tag DF824A as given.
			send(DeviceConstants.CMD_GET_CAPK_DETAIL, HexUtils.hexToBytes(TlvParser.encode("DF824A", location)));
		} catch (Exception e) {
			listener.onError(AudioEnumMapper.ErrorCode.INPUT_INVALID, "");
		}
	}

	/** @param info "rid" and "index", hex */
	public void findCAPKLocation(Hashtable<String, String> info) {
		try {
			String tlv = TlvParser.encode("9F06", info.get("rid")) + TlvParser.encode("9F22", info.get("index"));
			send(DeviceConstants.CMD_FIND_CAPK_LOCATION, HexUtils.hexToBytes(tlv));
		} catch (Exception e) {
			listener.onError(AudioEnumMapper.ErrorCode.INPUT_INVALID, "");
		}
	}

	/** The fields left null are not sent; the reader works out the size itself. */
	public void updateCAPK(CapkInfo capk) {
		try {
			// Fields are encoded in this fixed order; a null capk throws on the first field and is
			// reported as INPUT_INVALID.
			String[][] fields = {{"DF824A", capk.location}, {"DF824B", capk.rid}, {"9F22", capk.index}, {"DF824D", capk.exponent},
					{"DF824E", capk.modulus}, {"DF824F", capk.checksum}, {"DF8250", capk.size}};
			StringBuilder entry = new StringBuilder();
			for (String[] field : fields) {
				if (field[1] != null) {
					// Run only to reject a value that is not hex before anything is encoded.
					HexUtils.hexToBytes(field[1]);
					entry.append(TlvParser.encode(field[0], field[1]));
				}
			}
			// The whole entry is wrapped in the FF8242 template.
			send(DeviceConstants.CMD_UPDATE_CAPK, HexUtils.hexToBytes(TlvParser.encode("FF8242", entry.toString())));
		} catch (Exception e) {
			listener.onError(AudioEnumMapper.ErrorCode.INPUT_INVALID, "");
		}
	}

	public void sendCapk(CapkInfo capk) {
		updateCAPK(capk);
	}

	public void getEmvReportList() {
		post(new GetEmvReportListRunnable(controller));
	}

	/** @param applicationIndex hex, e.g. "01" */
	public void getEmvReport(String applicationIndex) {
		try {
			// The index is hex: "0A" is 10; a larger value wraps in the byte cast, so "1FF" is
			// sent as FF.
			send(DeviceConstants.CMD_GET_EMV_REPORT, new byte[]{(byte) Integer.parseInt(applicationIndex, 16)});
		} catch (Exception e) {
			listener.onError(AudioEnumMapper.ErrorCode.INPUT_INVALID, "");
		}
	}

	// ---- ICC ----

	public void powerOnIcc() {
		send(DeviceConstants.CMD_POWER_ON_ICC, new byte[]{DeviceConstants.DEFAULT_PARAM});
	}

	public void powerOnIccNoSlot() {
		powerOnIcc();
	}

	public void powerOffIcc() {
		post(new PowerOffIccRunnable(controller));
	}

	public void sendApdu(String apdu, int apduLength) {
		try {
			byte[] apduBytes = HexUtils.hexToBytes(apdu);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			// A two-byte big-endian length comes first: 300 is sent as 01 2C; the length is the
			// caller's and is not checked against the APDU.
			out.write((apduLength >> 8) & 0xff);
			out.write(apduLength & 0xff);
			out.write(apduBytes, 0, apduBytes.length);
			send(DeviceConstants.CMD_SEND_APDU, out.toByteArray());
		} catch (Exception e) {
			listener.onError(AudioEnumMapper.ErrorCode.INPUT_INVALID, "");
		}
	}

	public void sendApduAutoLength(String apdu) {
		// Two hex characters per byte, so an odd trailing character is not counted in the length.
		sendApdu(apdu, apdu == null ? 0 : apdu.length() / 2);
	}

	// ---- terminal settings and AID ----

	/** @param tags the tags to read, e.g. "9F1A9F35" */
	public void readTerminalSetting(String tags) {
		try {
			send(DeviceConstants.CMD_READ_TLV, HexUtils.hexToBytes(tags));
		} catch (Exception e) {
			listener.onError(AudioEnumMapper.ErrorCode.INPUT_INVALID, "");
		}
	}

	/** @param tlv the settings, e.g. "9F1A020840" */
	public void updateTerminalSetting(String tlv) {
		try {
			send(DeviceConstants.CMD_UPDATE_TLV, HexUtils.hexToBytes(tlv));
		} catch (Exception e) {
			listener.onError(AudioEnumMapper.ErrorCode.INPUT_INVALID, "");
		}
	}

	/** The tags of an AID entry by the key updateAID takes. */
	private static final String[][] AID_TAGS = {
		{"aid", "9F06"},
		{"appVersion", "9F09"},
		{"terminalFloorLimit", "9F1B"},
		{"contactTACDefault", "DF11"},
		{"contactTACDenial", "DF12"},
		{"contactTACOnline", "DF13"},
		{"defaultDDOL", "DF14"},
	};

	/** @param aid the AID whose entry to read, hex */
	public void readAID(String aid) {
		try {
			// The AID goes as 9F06 inside an FF8243 template, through the same read command as
			// terminal settings.
			send(DeviceConstants.CMD_READ_TLV, HexUtils.hexToBytes(TlvParser.encode("FF8243", TlvParser.encode("9F06", aid))));
		} catch (Exception e) {
			listener.onError(AudioEnumMapper.ErrorCode.INPUT_INVALID, "");
		}
	}

	/** @param data the keys of AID_TAGS, values hex; "aid" is required */
	public void updateAID(Hashtable<String, String> data) {
		try {
			// Without "aid" the request is rejected before anything is built.
			if (data.get("aid") == null) {
				throw new IllegalArgumentException("aid");
			}
			StringBuilder entry = new StringBuilder();
			// Tags follow the order of AID_TAGS, whatever the table's own order.
			for (String[] keyTag : AID_TAGS) {
				if (data.get(keyTag[0]) != null) {
					entry.append(TlvParser.encode(keyTag[1], data.get(keyTag[0])));
				}
			}
			// Any key outside AID_TAGS rejects the whole request, and since this runs before send,
			// nothing is sent.
			for (Enumeration<String> keys = data.keys(); keys.hasMoreElements();) {
				String key = keys.nextElement();
				if (tagOf(key) == null) {
					throw new IllegalArgumentException(key);
				}
			}
			send(DeviceConstants.CMD_UPDATE_TLV, HexUtils.hexToBytes(TlvParser.encode("FF8243", entry.toString())));
		} catch (Exception e) {
			listener.onError(AudioEnumMapper.ErrorCode.INPUT_INVALID, "");
		}
	}

	/**
	 * Linear lookup in AID_TAGS; null means the key is not known.
	 */
	private static String tagOf(String key) {
		for (String[] keyTag : AID_TAGS) {
			if (keyTag[0].equals(key)) {
				return keyTag[1];
			}
		}
		return null;
	}

	// ---- encryption ----

	/** @param data "pin" and "pan", digits */
	public void encryptPin(Hashtable<String, Object> data) {
		try {
			String pin = (String) data.get("pin");
			String pan = (String) data.get("pan");
			// The PIN must be 4 to 12 digits and the PAN 12 to 19.
			if (pin == null || !pin.matches("[0-9]{4,12}") || pan == null || !pan.matches("[0-9]{12,19}")) {
				throw new IllegalArgumentException();
			}
			// Digits are sent as character codes in hex: PIN "1234" is the DF28 value 31323334.
			String tlv = TlvParser.encode("DF28", HexUtils.toHexString(pin.getBytes()))
					+ TlvParser.encode("DF03", HexUtils.toHexString(pan.getBytes()));
			send(DeviceConstants.CMD_ENCRYPT_PIN, HexUtils.hexToBytes(tlv));
		} catch (Exception e) {
			listener.onError(AudioEnumMapper.ErrorCode.INPUT_INVALID, "");
		}
	}

	/**
	 * @param data "data" (hex, whole 8-byte blocks), "encryptionMethod", "encryptionKeySource",
	 * "encryptionPaddingMethod", "keyUsage" (the AudioEnumMapper enums)
	 */
	public void encryptDataWithSettings(Hashtable<String, Object> data) {
		try {
			String hex = (String) data.get("data");
			// Sixteen hex characters make one 8-byte block, so 14 characters are rejected and 32
			// pass.
			if (hex == null || hex.length() == 0 || hex.length() % 16 != 0) {
				throw new IllegalArgumentException();
			}
			// Called only to reject non-hex data before encoding.
			HexUtils.hexToBytes(hex);
			StringBuilder tlv = new StringBuilder(TlvParser.encode("DF01", hex));
			String[][] settings = {{"encryptionMethod", "DF02"}, {"encryptionKeySource", "DF05"}, {"encryptionPaddingMethod", "DF06"}, {"keyUsage", "DF07"}};
			for (String[] setting : settings) {
				if (data.get(setting[0]) != null) {
					// Each setting present is sent as its enum's byte; absent ones are left out.
					tlv.append(TlvParser.encode(setting[1], HexUtils.toHexString(AudioEnumMapper.toByte((Enum<?>) data.get(setting[0])))));
				}
			}
			send(DeviceConstants.CMD_ENCRYPT_DATA, HexUtils.hexToBytes(tlv.toString()));
		} catch (Exception e) {
			listener.onError(AudioEnumMapper.ErrorCode.INPUT_INVALID, "");
		}
	}

	// ---- contactless ----

	/** @param data "nfcCardDetectionTimeout" (seconds), optionally "vasTerminalMode" (AudioVasModeValue) */
	public void startNfcDetection(Hashtable<String, Object> data) {
		try {
			StringBuilder tlv = new StringBuilder(TlvParser.encode("DF0E", HexUtils.toHexString(AudioEnumMapper.toByte(AudioEnumMapper.AudioCheckCardMode.TAP))));
			Object timeout = data.get("nfcCardDetectionTimeout");
			tlv.append(TlvParser.encode("DF19", HexUtils.toHexString((byte) (timeout == null ? 30 : Integer.parseInt("" + timeout)))));
			if (data.get("vasTerminalMode") != null) {
				// A VAS mode of any other type throws ClassCastException and is reported as
				// INPUT_INVALID.
				tlv.append(TlvParser.encode("DF8610", HexUtils.toHexString(AudioEnumMapper.toByte((AudioConstants.AudioVasModeValue) data.get("vasTerminalMode")))));
			}
			send(DeviceConstants.CMD_START_NFC_DETECTION, HexUtils.hexToBytes(tlv.toString()));
		} catch (Exception e) {
			listener.onError(AudioEnumMapper.ErrorCode.INPUT_INVALID, "");
		}
	}

	public void stopNfcDetection(Hashtable<String, Object> data) {
		// The table is ignored; the command carries no data.
		send(DeviceConstants.CMD_STOP_NFC_DETECTION, new byte[0]);
	}

	/** @param data "apdu" (hex) */
	public void nfcDataExchange(Hashtable<String, Object> data) {
		try {
			// Unlike sendApdu, the two-byte length prefix is taken from the decoded APDU itself.
			byte[] apdu = HexUtils.hexToBytes((String) data.get("apdu"));
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			out.write((apdu.length >> 8) & 0xff);
			out.write(apdu.length & 0xff);
			out.write(apdu, 0, apdu.length);
			send(DeviceConstants.CMD_NFC_DATA_EXCHANGE, out.toByteArray());
		} catch (Exception e) {
			listener.onError(AudioEnumMapper.ErrorCode.INPUT_INVALID, "");
		}
	}

	// ---- raw data and sessions ----

	/** Sends caller-made bytes (hex); the reader's raw answer comes back as hex. */
	public void sendData(String hex) {
		try {
			send(DeviceConstants.CMD_SEND_DATA, HexUtils.hexToBytes(hex));
		} catch (Exception e) {
			listener.onError(AudioEnumMapper.ErrorCode.INPUT_INVALID, "");
		}
	}

	/** Encrypts data (hex, whole 8-byte blocks) with the reader's default settings. */
	public void processData(String hex) {
		Hashtable<String, Object> data = new Hashtable<String, Object>();
		// A null hex stays out of the table, so encryptDataWithSettings rejects it; no settings
		// are given, so the reader's defaults apply.
		if (hex != null) {
			data.put("data", hex);
		}
		encryptDataWithSettings(data);
	}

	/** Hands caller-made bytes to the reader; its raw answer comes back as hex. */
	public void loadData(byte[] data) {
		// Same command as sendData, but the bytes go as given with no hex check; null is sent as
		// empty.
		send(DeviceConstants.CMD_SEND_DATA, data == null ? new byte[0] : data);
	}

	/** The audio reader takes no command table. */
	public void loadCommandTable(Hashtable<Integer, String[]> commands) {
		// Always reported as CMD_NOT_AVAILABLE; the table is not read.
		listener.onError(AudioEnumMapper.ErrorCode.CMD_NOT_AVAILABLE, "");
	}

	public void initSession(String vendorToken) {
		if (vendorToken == null || vendorToken.length() == 0) {
			listener.onError(AudioEnumMapper.ErrorCode.INPUT_INVALID, "");
			return;
		}
		// The token goes in the platform's default charset.
		send(DeviceConstants.CMD_INIT_SESSION, vendorToken.getBytes());
	}

	public boolean isSessionInitialized() {
		return controller.sessionInitialized;
	}

	public void resetSession() {
		// Only the local flag is cleared; nothing is sent to the reader.
		controller.sessionInitialized = false;
	}

	public void endSession() {
		// End-session is sent only while the flag is set, and the flag is cleared before posting.
		if (controller.sessionInitialized) {
			controller.sessionInitialized = false;
			send(DeviceConstants.CMD_END_SESSION, new byte[0]);
		}
	}

	// ---- encoding ----

	private static int timeout(Hashtable<String, Object> data) {
		Object timeout = data.get("checkCardTimeout");
		// Going through a string accepts both Integer and String values: "45" and 45 both give 45.
		return timeout == null ? 30 : Integer.parseInt("" + timeout);
	}

	/** The amount tags: 9F02 and 9F03 n12 in cents, 5F2A n4, 9C the type's byte. */
	private static String amountTlv(Hashtable<String, Object> data) {
		String tlv = TlvParser.encode("9F02", toN12((String) data.get("amount")));
		// An empty cashback string is treated as absent.
		if (data.get("cashbackAmount") != null && !"".equals(data.get("cashbackAmount"))) {
			tlv += TlvParser.encode("9F03", toN12((String) data.get("cashbackAmount")));
		}
		String currencyCode = (String) data.get("currencyCode");
		// One to four digits, so "840" passes and "EUR" is rejected.
		if (currencyCode == null || !currencyCode.matches("[0-9]{1,4}")) {
			throw new IllegalArgumentException("currencyCode");
		}
		// %4s pads on the left with spaces, which then become zeros: "840" becomes "0840".
		tlv += TlvParser.encode("5F2A", String.format("%4s", currencyCode).replace(' ', '0'));
		Object type = data.get("transactionType");
		// A missing transaction type defaults to GOODS.
		tlv += TlvParser.encode("9C", HexUtils.toHexString(AudioEnumMapper.toByte(type == null ? AudioEnumMapper.AudioTransactionType.GOODS : (Enum<?>) type)));
		return tlv;
	}

	/** "12.34" or "1234" (whole units) as 12 BCD digits of cents. */
	private static String toN12(String amount) {
		// Up to ten whole digits and at most two decimals, so the cents always fit in twelve
		// digits.
		if (amount == null || !amount.matches("[0-9]{1,10}(\\.[0-9]{1,2})?")) {
			throw new IllegalArgumentException("amount");
		}
		// Moving the point two places always leaves a whole number: "12.3" gives 1230, formatted
		// as "000000001230", and "1234" gives 123400.
		long cents = new java.math.BigDecimal(amount).movePointRight(2).longValueExact();
		return String.format("%012d", cents);
	}
}

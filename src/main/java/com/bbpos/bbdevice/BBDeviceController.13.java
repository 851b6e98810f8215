package com.bbpos.bbdevice;

import android.annotation.TargetApi;
import android.content.Context;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.os.Build;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.Hashtable;

public class BBDeviceController {
    /**
     * This is sent as the first byte of the initSession message.
     */
    static byte commandHeader;

    private static Context context;

    private static ConnectionType connectionMode;
    private static AudioDeviceReceiver audioReceiver;
    private static CommandQueue commandQueue;

    /**
     * This is the internal link type. The public ConnectionMode merges BLUETOOTH_2 and
     * BLUETOOTH_4.
     */
    enum ConnectionType { NONE, AUDIO, BLUETOOTH_2, BLUETOOTH_4, SERIAL, USB }
    enum ConnectionState { IDLE, CONNECTING, DISCONNECTING, CONNECTED }
    enum DeviceModel { WisePOS1, WisePOS2, WisePOS1_1, WisePOSPlus, WisePOS_SEVEN }
    public enum LEDMode { DEFAULT, ON, OFF, FLASH }
    public enum ReadNdefRecord { READ_1ST, READ_NEXT }
    public enum ConnectionMode { NONE, AUDIO, BLUETOOTH, SERIAL, USB }

    public enum VASTerminalMode { VAS, DUAL, SINGLE, PAYMENT }

    static com.bbpos.bbdevice001.PosController delegateController = null;
    static com.bbpos.device.AudioDevice audioController = null;

    static ApduHandler apduHandler = null;
    static com.bbpos.bbdevice001.BarcodeDevice barcodeDevice = null;


    /**
     * While this is set, calls not handled by the audio path are forwarded to delegateController
     * instead of being built here.
     */
    static boolean delegateActive = false;
    static BBDeviceController instance;

    // Set when an APDU is sent without an explicit length
    static boolean autoLength = false;

    private String pendingTag = "";

    /**
     * The audio link is checked first, then the delegate, then the local packet path. Only the
     * local path rejects an empty or non-hex APDU string. A missing "apdu" or a value of any other
     * type reports INPUT_INVALID on every path.
     */
    public synchronized void sendApdu(Hashtable<String, Object> data) {
        Logger.log("[BBDeviceController] [sendApdu] data : " + data);
        if (getConnectionType() == ConnectionType.AUDIO) {
            if (data.containsKey("apdu")) {
                String apdu = null;
                if (data.get("apdu") instanceof String) {
                    apdu = (String) data.get("apdu");
                } else {
                    onError(Error.INPUT_INVALID, "");
                    return;
                }
                if (data.containsKey("apduLength")) {
                    if (data.get("apduLength") instanceof String) {
                        try {
                            audioController.sendApdu(apdu, Integer.parseInt((String) data.get("apduLength")));
                        } catch (Exception e) {
                            onError(Error.INPUT_INVALID, "");
                        }
                    } else if (data.get("apduLength") instanceof Integer) {
                        audioController.sendApdu(apdu, (Integer) data.get("apduLength"));
                    } else {
                        onError(Error.INPUT_INVALID, "");
                    }
                } else {
                    audioController.sendApduAutoLength(apdu);
                }
            } else {
                onError(Error.INPUT_INVALID, "");
                return;
            }
            return;
        }

        if (delegateActive) {
            delegateController.sendApdu(data);
            return;
        }

        // This stays 0 when the caller gives no "apduLength", and autoLength then marks the packet
        // as carrying no explicit length.
        int apduLength = 0;
        String hexString;
        if (data.containsKey("apdu")) {
            if (data.get("apdu") instanceof String) {
                hexString = (String) data.get("apdu");
            } else {
                onError(Error.INPUT_INVALID, "");
                return;
            }
        } else {
            onError(Error.INPUT_INVALID, "");
            return;
        }
        if (data.containsKey("apduLength")) {
            if (data.get("apduLength") instanceof String) {
                try {
                    apduLength = Integer.parseInt((String) data.get("apduLength"));
                } catch (Exception e) {
                    onError(Error.INPUT_INVALID, "");
                    return;
                }
            } else if (data.get("apduLength") instanceof Integer) {
                apduLength = (Integer) data.get("apduLength");
            } else {
                onError(Error.INPUT_INVALID, "");
                return;
            }
        }
        if (hexString.length() == 0 || !BarcodeEncoder.isHexString(hexString)) {
            onError(Error.INPUT_INVALID, "");
            return;
        }

        // This is static, so the flag keeps the last sendApdu caller's choice until the next call
        // sets it again. It is set before the queue is cleared and the packet is sent.
        if (data.containsKey("apduLength")) {
            autoLength = false;
        } else {
            autoLength = true;
        }

        // Any commands still queued are dropped before this APDU goes out.
        commandQueue.clear();
        if (!BarcodeEncoder.isHexString(hexString)) {
            onError(Error.INPUT_INVALID, "Invalid HEX string");
            return;
        }

        // The payload is a two-byte big-endian length followed by the APDU bytes. For example,
        // apduLength 300 gives 0x01 0x2C. Only the low 16 bits survive, so 65536 gives 0x00 0x00
        // and -1 gives 0xFF 0xFF. Without "apduLength" the prefix is 0x00 0x00.
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        b.write((byte) ((apduLength >> 8) & 0xFF));
        b.write((byte) ((apduLength & 0xFF)));
        byte[] apdu = HexUtil.hexToBytes(hexString);
        b.write(apdu, 0, apdu.length);
        // A false return from sendCommand is reported as DEVICE_BUSY.
        if (!sendCommand(new CommandPacket((byte) 0x78, b.toByteArray())))
            onError(Error.DEVICE_BUSY, "");
    }

    public synchronized void initSession(String tag) {
        // The tag value is masked, and only whether it is null shows in the log.
        Logger.log("[BBDeviceController] [initSession] vendorToken : " + (tag == null ? "null" : "***"));
        if (getConnectionType() == ConnectionType.AUDIO) {
            audioController.initSession(tag);
            return;
        }
        if (delegateActive) {
            delegateController.initSession(tag);
            return;
        }
        if (connectionMode == ConnectionType.AUDIO && !audioReceiver.isHeadsetPlugged()) {
            onNoAudioDeviceDetected();
            return;
        }

        commandQueue.clear();
        String encodeTLV = "";
        if (tag != null && !tag.equalsIgnoreCase("")) {
            try {
                String _encodeTLV1 = BarcodeEncoder.buildTlv("00", "DF8303");
                if (_encodeTLV1 == null) {
                    onError(Error.INPUT_INVALID, "");
                    return;
                }
                encodeTLV += _encodeTLV1;
            } catch (Exception e) {
                onError(Error.INPUT_INVALID, "");
                return;
            }
        }
        // This is reached for null and empty tags too. The early returns above leave the pending
        // data untouched when the TLV cannot be built.
        setPendingData(tag);

        // The message is three header bytes (commandHeader, 0x00, 0xFA) followed by the TLV bytes.
        // With a null or empty tag the TLV is empty, and the message is exactly those three bytes.
        byte[] bytes = BarcodeEncoder.toBytes(encodeTLV);
        byte[] message = new byte[bytes.length + 3];
        System.arraycopy(bytes, 0, message, 3, bytes.length);
        message[0] = commandHeader;
        message[1] = (byte) 0x00;
        message[2] = (byte) 0xFA;
        sendCommand(new CommandPacket((byte) 0x50, message));
    }

    public synchronized boolean isSessionInitialized() {
        Logger.log("[BBDeviceController] [isSessionInitialized]");
        if (getConnectionType() == ConnectionType.AUDIO) {
            return audioController.isSessionInitialized();
        }
        if (delegateActive) {
            return delegateController.isSessionInitialized();
        }
        // A session counts as initialized only while pendingTag is non-null and non-empty.
        return (pendingTag != null && !pendingTag.equalsIgnoreCase("")) ? true : false;
    }

    public synchronized void resetSession() {
        Logger.log("[BBDeviceController] [resetSession]");
        if (getConnectionType() == ConnectionType.AUDIO) {
            audioController.resetSession();
            return;
        }
        if (delegateActive) {
            delegateController.resetSession();
            return;
        }
        clearPendingState();
    }

    /**
     * The audio configuration calls are not gated on the connection mode, so they run before
     * startAudio as well.
     */
    public synchronized void startAudioAutoConfig() {
        Logger.log("[BBDeviceController] [startAudioAutoConfig]");
        ensureAudioDriver();
        audioController.startAutoConfig();
    }

    public synchronized void cancelAudioAutoConfig() {
        Logger.log("[BBDeviceController] [cancelAudioAutoConfig]");
        ensureAudioDriver();
        audioController.cancelAutoConfig();
    }

    public synchronized void setAudioAutoConfig(String config) {
        Logger.log("[BBDeviceController] [setAudioAutoConfig] settings : " + config);
        ensureAudioDriver();
        audioController.setAutoConfig(config);
    }

    public synchronized void resetAudioConfig() {
        Logger.log("[BBDeviceController] [resetConfig]");
        ensureAudioDriver();
        audioController.resetConfig();
    }

    /**
     * On both forwarding paths the caller's table is changed in place, so "vasTerminalMode" is
     * replaced by the driver's own type. Passing the same table again fails the enum cast and
     * reports INPUT_INVALID, as does a mode the converter maps to null.
     */
    public synchronized void startNfcDetection(Hashtable<String, Object> data) {
        Logger.log("[BBDeviceController] [startNfcDetection] data : " + data);
        if (getConnectionType() == ConnectionType.AUDIO) {
            if (data.containsKey("vasTerminalMode")) {
                VASTerminalMode vasTerminalMode = null;
                try {
                    vasTerminalMode = (VASTerminalMode) data.get("vasTerminalMode");
                } catch (Exception e) {
                    onError(Error.INPUT_INVALID, "");
                    return;
                }
                com.bbpos.device.AudioConstants.AudioVasModeValue vas = EnumConverter.toVasMode(vasTerminalMode);
                if (vas == null) {
                    onError(Error.INPUT_INVALID, "");
                    return;
                }
                data.put("vasTerminalMode", vas);
            }

            audioController.startNfcDetection(data);
            return;
        }
        if (delegateActive) {
            if (data.containsKey("vasTerminalMode")) {
                VASTerminalMode vasTerminalMode = null;
                try {
                    vasTerminalMode = (VASTerminalMode) data.get("vasTerminalMode");
                } catch (Exception e) {
                    onError(Error.INPUT_INVALID, "");
                    return;
                }
                com.bbpos.bbdevice001.PosController.AppType appType = BarcodeEncoder.toAppType(vasTerminalMode);
                if (appType == null) {
                    onError(Error.INPUT_INVALID, "");
                    return;
                }
                data.put("vasTerminalMode", appType);
            }

            delegateController.startNfcDetection(data);
            return;
        }
        onError(Error.CMD_NOT_AVAILABLE, "");
    }

    public synchronized void startBarcodeReader() {
        Logger.log("[BBDeviceController] [startBarcodeReader]");
        // Barcode calls are refused by device model alone, whatever the connection mode. All other
        // models go straight to barcodeDevice.
        if (detectHardwareModel() == DeviceModel.WisePOS_SEVEN) {
            onError(Error.CMD_NOT_AVAILABLE, "startBarcodeReader is not supported in this device (7)");
            return;
        }
        barcodeDevice.startBarcodeReader();
    }

    public synchronized void stopBarcodeReader() {
        Logger.log("[BBDeviceController] [stopBarcodeReader]");
        if (detectHardwareModel() == DeviceModel.WisePOS_SEVEN) {
            onError(Error.CMD_NOT_AVAILABLE, "stopBarcodeReader is not supported in this device (7)");
            return;
        }
        barcodeDevice.stopBarcodeReader();
    }

    public synchronized boolean getBarcode() {
        Logger.log("[BBDeviceController] [getBarcode]");
        if (detectHardwareModel() == DeviceModel.WisePOS_SEVEN) {
            onError(Error.CMD_NOT_AVAILABLE, "getBarcode is not supported in this device (7)");
            return false;
        }
        return barcodeDevice.getBarcode();
    }

    public synchronized void stopNfcDetection(Hashtable<String, Object> data) {
        Logger.log("[BBDeviceController] [stopNfcDetection] data : " + data);
        if (getConnectionType() == ConnectionType.AUDIO) {
            audioController.stopNfcDetection(data);
            return;
        }
        if (delegateActive) {
            delegateController.stopNfcDetection(data);
            return;
        }
        onError(Error.CMD_NOT_AVAILABLE, "");
    }

    /**
     * Unlike startNfcDetection, this works on a shallow clone, so the caller's table keeps its
     * ReadNdefRecord value. A "readNdefRecord" value of another type throws ClassCastException,
     * which is not caught here.
     */
    public synchronized void nfcDataExchange(Hashtable<String, Object> data) {
        Logger.log("[BBDeviceController] [nfcDataExchange] data : " + data);
        if (getConnectionType() == ConnectionType.AUDIO) {
            Hashtable<String, Object> convertedData = (Hashtable<String, Object>) data.clone();
            if (data.containsKey("readNdefRecord")) {
                convertedData.put("readNdefRecord", EnumConverter.toNdefRecord((ReadNdefRecord) data.get("readNdefRecord")));
            }
            audioController.nfcDataExchange(convertedData);
            return;
        }
        if (delegateActive) {
            Hashtable<String, Object> convertedData = (Hashtable<String, Object>) data.clone();
            if (data.containsKey("readNdefRecord")) {
                convertedData.put("readNdefRecord", BarcodeEncoder.toNdefRecord((ReadNdefRecord) data.get("readNdefRecord")));
            }
            delegateController.nfcDataExchange(convertedData);
            return;
        }
        onError(Error.CMD_NOT_AVAILABLE, "");
    }

    /**
     * This is available only through the delegate. Otherwise it reports CMD_NOT_AVAILABLE.
     */
    public synchronized void powerDown() {
        Logger.log("[BBDeviceController] [powerDown]");
        if (delegateActive) {
            delegateController.powerDown();
            return;
        }
        onError(Error.CMD_NOT_AVAILABLE, "");
    }

    public synchronized void enterStandbyMode() {
        Logger.log("[BBDeviceController] [enterStandbyMode]");
        if (delegateActive) {
            delegateController.enterStandbyMode();
            return;
        }
        onError(Error.CMD_NOT_AVAILABLE, "");
    }

    /**
     * LED control exists only through the delegate. Entries without a "mode" key are forwarded
     * unchanged.
     */
    public synchronized void controlLED(Hashtable<String, Object> data) {
        Logger.log("[BBDeviceController] [controlLED] data : " + data);
        if (delegateActive) {

            // The keys are a snapshot, so replacing values during the loop is allowed. Sorting
            // needs mutually comparable keys, so a non-String key throws. The order is
            // lexicographic, so "ledIndex10" comes before "ledIndex2".
            Object[] keyArray = data.keySet().toArray();
            Arrays.sort(keyArray);

            for (Object keyObject : keyArray) {
                String key = (String) keyObject;
                if (key.startsWith("ledIndex")) {
                    Hashtable<String, Object> ledData = (Hashtable<String, Object>) data.get(key);
                    if (ledData.containsKey("mode")) {
                        LEDMode ledMode;
                        try {
                            ledMode = (LEDMode) ledData.get("mode");
                        } catch (Exception e) {
                            onError(Error.INPUT_INVALID, "");
                            return;
                        }
                        com.bbpos.bbdevice001.PosController.LedMode posLEDMode = BarcodeEncoder.toLedMode(ledMode);
                        if (posLEDMode == null) {
                            onError(Error.INPUT_INVALID, "");
                            return;
                        }
                        // The caller's table is rewritten in place. If a later entry is invalid,
                        // the method returns with earlier entries already converted.
                        ledData.put("mode", posLEDMode);
                        data.put(key, ledData);
                    }
                }
            }

            delegateController.controlLED(data);
            return;
        }
        onError(Error.CMD_NOT_AVAILABLE, "");
    }

    /**
     * Unlike the public calls, this is not synchronized, and it does nothing without an active
     * delegate.
     */
    void releaseSerial() {
        if (delegateActive) {
            delegateController.releaseSerial();
            return;
        }
    }

    public synchronized void isDeviceHere() {
        Logger.log("[BBDeviceController] [isDeviceHere]");
        if (getConnectionType() == ConnectionType.AUDIO) {
            audioController.isDeviceHere();
            return;
        }
        if (delegateActive) {
            delegateController.isDeviceHere();
            return;
        }
        onError(Error.CMD_NOT_AVAILABLE, "");
    }

    /**
     * On API 23 and above, every device is scanned and any TYPE_WIRED_HEADSET makes the result
     * true. Other wired types such as headphones do not count. Older releases fall back to
     * isWiredHeadsetOn.
     */
    @TargetApi(23)
    public synchronized boolean isAudioDevicePlugged() {
        Logger.log("[BBDeviceController] [isAudioDevicePlugged]");
        boolean result = false;
        if (Build.VERSION.SDK_INT >= 23) {
            AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            AudioDeviceInfo[] devices = audioManager.getDevices(AudioManager.GET_DEVICES_ALL);
            for (AudioDeviceInfo device : devices) {
                if (device.getType() == AudioDeviceInfo.TYPE_WIRED_HEADSET) {
                    result = true;
                }
            }
            Logger.log("[BBDeviceController] [isAudioDevicePlugged] result : " + result);
        } else {
            AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            result = audioManager.isWiredHeadsetOn();
        }
        return result;
    }

    ConnectionType getConnectionType() {
        return connectionMode;
    }

    /**
     * Both Bluetooth kinds collapse into BLUETOOTH. A null connectionMode matches no branch and
     * yields NONE.
     */
    public synchronized ConnectionMode getConnectionMode() {
        ConnectionMode result = ConnectionMode.NONE;
        if (getConnectionType() == ConnectionType.AUDIO) {
            result = ConnectionMode.AUDIO;
        } else if (getConnectionType() == ConnectionType.BLUETOOTH_2) {
            result = ConnectionMode.BLUETOOTH;
        } else if (getConnectionType() == ConnectionType.BLUETOOTH_4) {
            result = ConnectionMode.BLUETOOTH;
        } else if (getConnectionType() == ConnectionType.NONE) {
            result = ConnectionMode.NONE;
        } else if (getConnectionType() == ConnectionType.SERIAL) {
            result = ConnectionMode.SERIAL;
        } else if (getConnectionType() == ConnectionType.USB) {
            result = ConnectionMode.USB;
        } else {
            result = ConnectionMode.NONE;
        }
        Logger.log("[BBDeviceController] [getConnectionMode] result : " + result);
        return result;
    }

    /**
     * The permission is checked before the mode. Serial starts only from NONE. Mode and state are
     * set to SERIAL/CONNECTING before startConnection, so any later start or stop call made during
     * connecting gets the "connecting" error.
     */
    public synchronized void startSerial() {
        Logger.log("[BBDeviceController] [startSerial]");
        Logger.log("[BBDeviceController] [startSerial] " + Build.MANUFACTURER + "-" + Build.MODEL + "-" + Build.VERSION.RELEASE);
        if (!hasBbposPermission()) {
            onError(Error.SERIAL_PERMISSION_DENIED, "android.permission.BBPOS is required");
            return;
        }

        if (connectionMode == ConnectionType.NONE) {
            setConnectionMode(ConnectionType.SERIAL);
            setConnectionState(ConnectionState.CONNECTING);
            startConnection();
            return;
        }

        if (connectionMode == ConnectionType.AUDIO) {
            onError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot start serial while audio is started");
            return;
        }
        if (connectionMode == ConnectionType.BLUETOOTH_2) {
            onError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot start serial while bluetooth 2.0 is connected");
            return;
        }
        if (connectionMode == ConnectionType.BLUETOOTH_4) {
            onError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot start serial while bluetooth low energy is connected");
            return;
        }
        if (connectionMode == ConnectionType.USB) {
            onError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot start serial while USB is connected");
            return;
        }
        if (connectionMode == ConnectionType.SERIAL) {
            if (getConnectionState() == ConnectionState.CONNECTING) {
                onError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot start serial because serial is connecting.");
                return;
            } else {
                onError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot start serial again while serial is connected");
                return;
            }
        }
    }

    public synchronized void stopSerial() {
        Logger.log("[BBDeviceController] [stopSerial]");

        if (!hasBbposPermission()) {
            onError(Error.SERIAL_PERMISSION_DENIED, "android.permission.BBPOS is required");
            return;
        }

        // Stopping is refused while connecting. The delegate may be null here. Only the mode is
        // reset to NONE, and the connection state is left as it was.
        if (connectionMode == ConnectionType.SERIAL) {
            if (getConnectionState() == ConnectionState.CONNECTING) {
                onError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot stop serial because serial is connecting.");
                return;
            }

            if (delegateController != null) {
                delegateController.stopSerial();
            }
            setConnectionMode(ConnectionType.NONE);
            return;
        }
        if (connectionMode == ConnectionType.AUDIO) {
            onError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot stop serial because serial is not connected. Current connection mode is audio");
            return;
        }

        if (connectionMode == ConnectionType.BLUETOOTH_2) {
            onError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot stop serial because serial is not connected. Current connection mode is bluetooth 2.0");
            return;
        }
        if (connectionMode == ConnectionType.BLUETOOTH_4) {
            onError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot stop serial because serial is not connected. Current connection mode is bluetooth low energy");
            return;
        }
        if (connectionMode == ConnectionType.USB) {
            onError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot stop serial because serial is not connected. Current connection mode is USB");
            return;
        }
        if (connectionMode == ConnectionType.NONE) {
            onError(Error.COMM_LINK_UNINITIALIZED, "Cannot stop serial because serial is not connected.");
            return;
        }
    }

    /**
     * Audio starts only from NONE. The mode is set to AUDIO before the driver starts. The APDU
     * handler is created once and reused across later starts.
     */
    public synchronized void startAudio() {
        Logger.log("[BBDeviceController] [startAudio]");
        Logger.log("[BBDeviceController] [startAudio] " + Build.MANUFACTURER + "-" + Build.MODEL + "-" + Build.VERSION.RELEASE);
        if (!hasRecordAudioPermission()) {
            onError(Error.AUDIO_PERMISSION_DENIED, "android.permission.RECORD_AUDIO is required");
            return;
        }
        if (connectionMode == ConnectionType.NONE) {
            setConnectionMode(ConnectionType.AUDIO);
            if (apduHandler == null) {
                apduHandler = new ApduHandler(instance);
            }
            ensureAudioDriver();
            audioController.startAudio();
        } else if (connectionMode == ConnectionType.AUDIO) {
            onError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot start audio again while audio is started");
        } else if (connectionMode == ConnectionType.BLUETOOTH_2) {
            onError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot start audio while bluetooth 2.0 is connected");
        } else if (connectionMode == ConnectionType.BLUETOOTH_4) {
            onError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot start audio while bluetooth low energy is connected");
        } else if (connectionMode == ConnectionType.SERIAL) {
            onError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot start audio while serial is connected");
        } else if (connectionMode == ConnectionType.USB) {
            onError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot start audio while USB is connected");
        }
    }
}

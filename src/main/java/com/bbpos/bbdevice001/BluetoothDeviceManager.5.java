package com.bbpos.bbdevice001;

import android.graphics.Rect;

import java.io.ByteArrayOutputStream;
import java.util.Hashtable;
import java.util.List;
import java.util.regex.Pattern;

// Builds device commands (AID and terminal settings reads, Wi-Fi and GPRS settings, APDU, PIN entry,
// print data and terminal time) and queues them from a background thread.
final class BluetoothDeviceManager {
    /**
     * Shared by every method here; all validation failures and input errors are reported through
     * it, since the public methods return before any work is done.
     */
    private static PosController listener;
    private static CommandQueue commandQueue;
    /**
     * Holds the last command handed to the queue; each method replaces it just before sending.
     */
    private static ApduCommand pendingCommand;
    /**
     * Reset to 0 each time a new command is queued, so progress from an earlier command never
     * carries over.
     */
    private static int commandIndex;
    private static byte[] printData;
    /**
     * Each worker thread holds this lock while it builds and queues its command, so only one
     * command is prepared at a time. Java monitors are not fair, so two calls made close together
     * may still reach the queue in either order.
     */
    private final Object lock = new Object();


    /**
     * Asks the device for the settings stored under an AID. The reply arrives through the
     * listener, not as a return value.
     */
    void readAID(final String aid) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                synchronized (lock) {
                    if (!isReady()) {
                        return;
                    }
                    if (!isSessionActive()) {
                        return;
                    }
                    if (!HexUtil.isValidHex(aid)) {
                        listener.onError(PosController.ErrorCode.INPUT_INVALID, "Invalid HEX string (appIndex)");
                        return;
                    }

                    // Keep the last 8 hex digits and left-pad with zeros to 8 digits
                    String aidTemp = aid;
                    // For example, "A0000000031010" becomes "00031010" and "1F" becomes
                    // "0000001F". DF837C therefore always carries 4 bytes.
                    if (aidTemp.length() > 8) {
                        aidTemp = aidTemp.substring(aidTemp.length() - 8);
                    }
                    while (aidTemp.length() < 8) {
                        aidTemp = "0" + aidTemp;
                    }

                    String stringToSend = "";
                    stringToSend += "DF837C" + HexUtil.encodeLength(aidTemp.length() / 2) + aidTemp;
                    // The tag list is 64 hex digits, which is 32 bytes and matches the fixed
                    // length 32. Adding or removing a tag means changing that number too.
                    stringToSend += "DF0A" + HexUtil.encodeLength(32) + "9F069F099F1BDF8120DF8121DF8122979F49DF24DF26DF23DF20DF21DF22DF25";

                    commandIndex = 0;
                    pendingCommand = new ApduCommand(CommandCodes.READ_SETTING, (byte) 0x00, (byte) 0x00, HexUtil.hexToBytes(stringToSend));
                    commandQueue.sendCommand(pendingCommand);
                }
            }
        }).start();
    }

    void readGprsSettings() {
        readTerminalSetting("DF8238");
    }

    /**
     * Reads one terminal setting tag. A string that parses as several tags is handed to
     * listener.readTerminalSettingTags instead of being sent from here.
     */
    void readTerminalSetting(final String tag) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                synchronized (lock) {
                    if (!isReady()) {
                        return;
                    }
                    // The audio path gets the tag before any validation below.
                    if (PosController.audioDevice!=null) {
                        PosController.audioDevice.readTerminalSetting(tag);
                        return;
                    }

                    // Hex must be whole bytes, so an empty string or an odd length is rejected
                    // before parsing.
                    if (tag.length() == 0 || tag.length() % 2 != 0) {
                        listener.onError(PosController.ErrorCode.INPUT_INVALID, "");
                        return;
                    }

                    if (!HexUtil.isValidHex(tag)) {
                        listener.onError(PosController.ErrorCode.INPUT_INVALID, "Invalid HEX string");
                        return;
                    }

                    List<String> tagList = HexUtil.parseTlvList(tag);
                    if (tagList.size() > 1) {
                        listener.readTerminalSettingTags(tag);
                        return;
                    }
                    if (tagList.size() == 0) {
                        listener.onError(PosController.TlvError.INVALID_TLV_FORMAT, "");
                        return;
                    }

                    int tagInt = 0;
                    try {
                        tagInt = Integer.parseInt(tag, 16);
                    } catch (Exception e) {
                        listener.onError(PosController.ErrorCode.INPUT_INVALID, "");
                    }
                    // A tag is allowed if it is on this list or falls in the numeric range.
                    // 14648320 is 0xDF8400 and 14648447 is 0xDF847F, so DF8400 through DF847F
                    // pass. For example, "DF8410" passes but "DF8480" is rejected.
                    if (!tag.equalsIgnoreCase("9F01")
                            && !tag.equalsIgnoreCase("9F1A") && !tag.equalsIgnoreCase("5F2A") && !tag.equalsIgnoreCase("5F36") && !tag.equalsIgnoreCase("9F4E")
                            && !tag.equalsIgnoreCase("9F16") && !tag.equalsIgnoreCase("9F1C") && !tag.equalsIgnoreCase("DF8238")
                            && !tag.equalsIgnoreCase("DF8272") && !tag.equalsIgnoreCase("DF8273") && !tag.equalsIgnoreCase("DF8274") && !tag.equalsIgnoreCase("DF8275") && !tag.equalsIgnoreCase("DF8276") && !tag.equalsIgnoreCase("DF8277")
                            && !tag.equalsIgnoreCase("9F33")
                            && !tag.equalsIgnoreCase("9F35")
                            && !tag.equalsIgnoreCase("DF8367")
                            && !tag.equalsIgnoreCase("DF8370")
                            && !tag.equalsIgnoreCase("DF837B")
                            && !tag.equalsIgnoreCase("DFDF02") && !tag.equalsIgnoreCase("DFDF05")
                            && !tag.equalsIgnoreCase("DFDF45")
                            && !tag.equalsIgnoreCase("DFDF46")
                            && ( (tagInt < 14648320)
                                    || (tagInt > 14648447) ) ) {
                        listener.onError(PosController.ErrorCode.INPUT_INVALID, "Tag " + tag + " not allowed to read");
                        return;
                    }

                    String stringToSend = "";
                    // The length is in bytes. For example, "DF8238" is 6 hex digits, so the length
                    // is 3.
                    stringToSend += "DF0A" + HexUtil.encodeLength(tag.length() / 2) + tag;

                    commandIndex = 0;
                    pendingCommand = new ApduCommand(CommandCodes.READ_SETTING, (byte) 0x00, (byte) 0x00, HexUtil.hexToBytes(stringToSend));
                    commandQueue.sendCommand(pendingCommand);
                }
            }
        }).start();
    }

    /**
     * Reads several tags in one command. The whole input string is sent as one DF0A value, not tag
     * by tag.
     */
    void readTerminalSettings(final String tags) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                synchronized (lock) {
                    if (!isReady()) {
                        return;
                    }
                    if (!isSessionActive()) {
                        return;
                    }

                    if (tags.length() == 0 || tags.length() % 2 != 0) {
                        listener.onError(PosController.ErrorCode.INPUT_INVALID, "");
                        return;
                    }

                    if (!HexUtil.isValidHex(tags)) {
                        listener.onError(PosController.ErrorCode.INPUT_INVALID, "Invalid HEX string");
                        return;
                    }

                    List<String> tagList = HexUtil.parseTlvList(tags);
                    if (tagList.size() > 0) {
                        // The allow list is enforced only for GENERAL settings. For any other
                        // settings type, every well-formed tag list is sent as given.
                        if (listener.settingsType == PosController.SettingType.GENERAL) {
                            for (int i = 0; i < tagList.size(); i++) {
                                String tag = tagList.get(i);

                                int tagInt = 0;
                                try {
                                    tagInt = Integer.parseInt(tag, 16);
                                } catch (Exception e) {
                                    listener.onError(PosController.ErrorCode.INPUT_INVALID, "");
                                }
                                if (!tag.equalsIgnoreCase("9F01")
                                        && !tag.equalsIgnoreCase("9F1A")
                                        && !tag.equalsIgnoreCase("5F2A")
                                        && !tag.equalsIgnoreCase("5F36")
                                        && !tag.equalsIgnoreCase("9F4E")
                                        && !tag.equalsIgnoreCase("9F16")
                                        && !tag.equalsIgnoreCase("9F1C")
                                        && !tag.equalsIgnoreCase("DF8238")
                                        && !tag.equalsIgnoreCase("DF8272")
                                        && !tag.equalsIgnoreCase("DF8273")
                                        && !tag.equalsIgnoreCase("DF8274")
                                        && !tag.equalsIgnoreCase("DF8275")
                                        && !tag.equalsIgnoreCase("DF8276")
                                        && !tag.equalsIgnoreCase("DF8277")
                                        && !tag.equalsIgnoreCase("9F33")
                                        && !tag.equalsIgnoreCase("9F35")

                                        && !tag.equalsIgnoreCase("DF8367")
                                        && !tag.equalsIgnoreCase("DF8370")
                                        && !tag.equalsIgnoreCase("DF837B")
                                        && !tag.equalsIgnoreCase("DFDF02")
                                        && !tag.equalsIgnoreCase("DFDF05")
                                        && !tag.equalsIgnoreCase("DFDF45")
                                        && !tag.equalsIgnoreCase("DFDF46")
                                ) {

                                    // Same range as in readTerminalSetting, 0xDF8400 to 0xDF847F.
                                    // The first tag outside both the list and the range stops the
                                    // whole request.
                                    if ((tagInt < 14648320)

                                            || (tagInt > 14648447)
                                    ) {
                                        listener.onError(PosController.ErrorCode.INPUT_INVALID, "Tag " + tag + " not allowed to read");
                                        return;
                                    }
                                }
                            }
                        }
                    } else if (tagList.size() == 0) {
                        listener.onError(PosController.TlvError.INVALID_TLV_FORMAT, "");
                        return;
                    }

                    String stringToSend = "";
                    stringToSend += "DF0A" + HexUtil.encodeLength(tags.length() / 2) + tags;

                    commandIndex = 0;
                    pendingCommand = new ApduCommand(CommandCodes.READ_SETTING, (byte) 0x00, (byte) 0x00, HexUtil.hexToBytes(stringToSend));
                    commandQueue.sendCommand(pendingCommand);
                }
            }
        }).start();
    }

    void readWiFiSettings() {
        // Four 3-byte tags make up 24 hex digits, so DF0A carries 12 bytes.
        readTerminalSettings("DF8209DF820ADF8214DF8212");
    }

    void selectApplication(final int appIndex) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                synchronized (lock) {
                    if (!isReady()) {
                        return;
                    }
                    if (PosController.audioDevice!=null) {
                        PosController.audioDevice.selectApplication(appIndex);
                        return;
                    }

                    String stringToSend = "";
                    String appIndexStr = HexUtil.toHexValue(Integer.valueOf(appIndex), Integer.class);

                    // The length comes from however many hex digits toHexValue produces, not from
                    // a fixed width.
                    stringToSend += "DF24" + HexUtil.encodeLength(appIndexStr.length() / 2) + appIndexStr;

                    commandIndex = 0;
                    pendingCommand = new ApduCommand(CommandCodes.SELECT_APPLICATION, (byte) 0x00, (byte) 0x00, HexUtil.hexToBytes(stringToSend));
                    commandQueue.sendCommand(pendingCommand);
                }
            }
        }).start();
    }

    /**
     * Expects "apdu" and, optionally, "apduLength" in params.
     */
    void sendApdu(final Hashtable<String, Object> params) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                synchronized (lock) {
                    if (!isReady()) {
                        return;
                    }
                    if (PosController.audioDevice!=null) {
                        try {
                            String apdu = (String)params.get("apdu");
                            // A missing apduLength becomes the string "null" here. parseInt then
                            // throws, and the call is reported as invalid input, so on the audio
                            // path the length is required.
                            int apduLength = Integer.parseInt(""+params.get("apduLength"));
                            PosController.audioDevice.sendApdu(apdu, apduLength);
                        } catch (Exception e) {
                            listener.onError(PosController.ErrorCode.INPUT_INVALID, "");
                        }
                        return;
                    }

                    String stringToSend = "";
                    try {
                        Object value = params.get("apdu");
                        if (value == null) {
                            listener.onError(PosController.ErrorCode.INPUT_INVALID, "");
                            return;
                        }
                        // DF14 is required. DF43 is added only when a length was supplied.
                        String apdu = HexUtil.encodeTlv(value, "DF14");
                        if (apdu == null) {
                            listener.onError(PosController.ErrorCode.INPUT_INVALID, "");
                            return;
                        }
                        stringToSend += apdu;

                        Object lengthValue = params.get("apduLength");
                        if (lengthValue != null) {
                            String apduLength = HexUtil.encodeTlv(lengthValue, "DF43");
                            if (apduLength == null) {
                                listener.onError(PosController.ErrorCode.INPUT_INVALID, "");
                                return;
                            }
                            stringToSend += apduLength;
                        }
                    } catch (Exception e) {
                        listener.onError(PosController.ErrorCode.INPUT_INVALID, "");
                        return;
                    }

                    commandIndex = 0;
                    pendingCommand = new ApduCommand(CommandCodes.SEND_APDU, (byte) 0x00, (byte) 0x00, HexUtil.hexToBytes(stringToSend));
                    commandQueue.sendCommand(pendingCommand);
                }
            }
        }).start();
    }

    /**
     * A confirmed result is sent as 00 and a declined one as 01, one byte under tag DE.
     */
    void sendFinalConfirmResult(final boolean isConfirmed) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                synchronized (lock) {
                    if (!isReady()) {
                        return;
                    }
                    if (PosController.audioDevice!=null) {
                        PosController.audioDevice.sendFinalConfirmResult(isConfirmed);
                        return;
                    }

                    String stringToSend = "";
                    String isConfirmedStr = isConfirmed ? "00" : "01";

                    stringToSend += "DE" + HexUtil.encodeLength(isConfirmedStr.length() / 2) + isConfirmedStr;

                    commandIndex = 0;
                    pendingCommand = new ApduCommand(CommandCodes.FINAL_CONFIRM_RESULT, (byte) 0x00, (byte) 0x00, HexUtil.hexToBytes(stringToSend));
                    commandQueue.sendCommand(pendingCommand);
                }
            }
        }).start();
    }

    void sendFinalConfirmResult(final boolean isConfirmed, final String patchData) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                synchronized (lock) {
                    if (!isReady()) {
                        return;
                    }
                    if (PosController.audioDevice!=null) {
                        PosController.audioDevice.sendFinalConfirmResult(isConfirmed, patchData);
                        return;
                    }

                    String stringToSend = "";
                    String isConfirmedStr = isConfirmed ? "00" : "01";

                    stringToSend += "DE" + HexUtil.encodeLength(isConfirmedStr.length() / 2) + isConfirmedStr;

                    if (!HexUtil.isValidHex(patchData)) {
                        listener.onError(PosController.ErrorCode.INPUT_INVALID, "Invalid HEX string");
                        return;
                    }
                    // A null or empty patchData sends only the DE byte. Otherwise it must parse as
                    // at least one TLV and is wrapped in DF3B.
                    if (patchData != null && !patchData.equals("")) {
                        if (TlvParser.parse(patchData).size() == 0) {
                            listener.onError(PosController.TlvError.INVALID_TLV_FORMAT);
                            return;
                        }
                        stringToSend += "DF3B" + HexUtil.encodeLength(patchData.length() / 2) + patchData;
                    }

                    commandIndex = 0;
                    pendingCommand = new ApduCommand(CommandCodes.FINAL_CONFIRM_RESULT, (byte) 0x00, (byte) 0x00, HexUtil.hexToBytes(stringToSend));
                    commandQueue.sendCommand(pendingCommand);
                }
            }
        }).start();
    }

    void sendOnlineProcessResult(final String onlineProcessData) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                synchronized (lock) {
                    if (!isReady()) {
                        return;
                    }
                    if (PosController.audioDevice!=null) {
                        PosController.audioDevice.sendOnlineProcessResult(onlineProcessData);
                        return;
                    }

                    String pData = onlineProcessData;
                    // A null value is treated as empty, so DF3B is still sent with length 0 rather
                    // than skipped.
                    if (pData == null) {
                        pData = "";
                    }

                    if (!pData.equals("") && !HexUtil.isValidHex(pData)) {
                        listener.onError(PosController.ErrorCode.INPUT_INVALID, "Invalid HEX string");
                        return;
                    }

                    String stringToSend = "";
                    stringToSend += "DF3B" + HexUtil.encodeLength(pData.length() / 2) + pData;

                    commandIndex = 0;
                    pendingCommand = new ApduCommand(CommandCodes.ONLINE_PROCESS_RESULT, (byte) 0x00, (byte) 0x00, HexUtil.hexToBytes(stringToSend));
                    commandQueue.sendCommand(pendingCommand);
                }
            }
        }).start();
    }

    /**
     * No audio-device branch exists here. This path always builds the Bluetooth command, and only
     * after an active session is confirmed.
     */
    void sendPinKey(final String pinKey) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                synchronized (lock) {
                    if (!isReady()) {
                        return;
                    }
                    if (!isSessionActive()) {
                        return;
                    }

                    String pData = pinKey;
                    if (pData == null) {
                        pData = "";
                    }

                    if (!pData.equals("") && !HexUtil.isValidHex(pData)) {
                        listener.onError(PosController.ErrorCode.INPUT_INVALID,"Invalid HEX string");
                        return;
                    }

                    String stringToSend = "";
                    // The key bytes follow the fixed prefix directly, with no length of their own.
                    // A null or empty key sends the prefix alone.
                    stringToSend += "DD0400000000" + pData;

                    commandIndex = 0;
                    pendingCommand = new ApduCommand(CommandCodes.SEND_PIN_KEY, (byte) 0x00, (byte) 0x00, HexUtil.hexToBytes(stringToSend));
                    commandQueue.sendCommand(pendingCommand);
                }
            }
        }).start();
    }

    void sendPinEntryResult(final String pin) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                synchronized (lock) {
                    if (!isReady()) {
                        return;
                    }
                    if (PosController.audioDevice!=null) {
                        PosController.audioDevice.sendPinEntryResult(pin);
                        return;
                    }

                    // Only 4 to 12 decimal digits are accepted. A bad or null PIN both reports the
                    // error and cancels PIN entry, so the entry is closed rather than left
                    // waiting.
                    if (pin == null || !Pattern.matches("\\d{4,12}", pin)) {
                        listener.onError(PosController.ErrorCode.INPUT_INVALID, "");
                        cancelPinEntry();
                        return;
                    }

                    // One byte per PIN digit
                    ByteArrayOutputStream pinBytes = new ByteArrayOutputStream();
                    for (int i = 0; i < pin.length(); i++) {
                        // For example, "1234" becomes bytes 01 02 03 04, which DF28 sends with
                        // length 4.
                        pinBytes.write(Integer.parseInt(pin.substring(i, i + 1)));
                    }

                    String stringToSend = "";
                    String txt = HexUtil.toHexString(pinBytes.toByteArray());
                    stringToSend += "DF28" + HexUtil.encodeLength(txt.length() / 2) + txt;

                    commandIndex = 0;
                    pendingCommand = new ApduCommand(CommandCodes.PIN_ENTRY_RESULT, (byte) 0x00, (byte) 0x00, HexUtil.hexToBytes(stringToSend));
                    commandQueue.sendCommand(pendingCommand);
                }
            }
        }).start();
    }

    /**
     * The same map supplies both the key list (DF850C) and the coordinate list (DF850D). If either
     * cannot be encoded, nothing is sent.
     */
    void setPinPadButtons(final Hashtable<String, Rect> keyMap) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                synchronized (lock) {
                    if (!isReady()) {
                        return;
                    }
                    if (!isSessionActive()) {
                        return;
                    }

                    if (keyMap == null) {
                        listener.onError(PosController.ErrorCode.INPUT_INVALID, "Input is null");
                        return;
                    } else if (keyMap.size() == 0) {
                        listener.onError(PosController.ErrorCode.INPUT_INVALID, "Input size is zero");
                        return;
                    }

                    String stringToSend = "";

                    String temp = HexUtil.encodeTlv(keyMap, "DF850C");
                    if (temp != null) {
                        stringToSend += temp;
                    } else {
                        listener.onError(PosController.ErrorCode.INPUT_INVALID, "Invalid key value list");
                        return;
                    }

                    temp = HexUtil.encodeTlv(keyMap, "DF850D");
                    if (temp != null) {
                        stringToSend += temp;
                    } else {
                        listener.onError(PosController.ErrorCode.INPUT_INVALID, "Invalid key coordinate list");
                        return;
                    }

                    commandIndex = 0;
                    // The serial connection on this one device model takes a separate command
                    // code. Every other combination uses the standard one.
                    if (listener.getConnectionMode() == PosController.ConnectionMode.SERIAL && PosController.getDeviceModel() == PosController.DeviceModel.WisePOS_SEVEN){
                        pendingCommand = new ApduCommand(CommandCodes.SET_PIN_PAD_BUTTONS_SERIAL, (byte) 0x00, (byte) 0x00, HexUtil.hexToBytes(stringToSend));
                    } else {
                        pendingCommand = new ApduCommand(CommandCodes.SET_PIN_PAD_BUTTONS, (byte) 0x00, (byte) 0x00, HexUtil.hexToBytes(stringToSend));
                    }
                    commandQueue.sendCommand(pendingCommand);
                }
            }
        }).start();
    }

    void sendPrintData(final byte[] printData) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                synchronized (lock) {
                    if (!isReady()) {
                        return;
                    }
                    if (!isSessionActive()) {
                        return;
                    }

                    // The class name is needed because the parameter has the same name as the
                    // static field. Without it, the assignment would only write the parameter back
                    // to itself.
                    BluetoothDeviceManager.printData = printData;
                    // Unlike the other methods, printing is started through executeCommand rather
                    // than by queuing a prepared command here.
                    executeCommand(0);
                }
            }
        }).start();
    }

    void sendTerminalTime(final String terminalTime) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                synchronized (lock) {
                    if (!isReady()) {
                        return;
                    }
                    if (PosController.audioDevice!=null) {
                        PosController.audioDevice.sendTerminalTime(terminalTime);
                        return;
                    }

                    // Exactly 12 characters are required, which gives six two-digit fields.
                    if (terminalTime.length() != 12) {
                        listener.onError(PosController.ErrorCode.INPUT_INVALID,"");
                        return;
                    }

                    byte[] termTimeArr;
                    try {
                        termTimeArr = new byte[terminalTime.length() / 2];
                        // For example, "123456789012" becomes bytes 0C 22 38 4E 5A 0C, sent as
                        // DF04 with length 6. A field that is not a decimal number throws and is
                        // reported as invalid input.
                        for (int i = 0; i < terminalTime.length() - 1; i += 2) {
                            // Each two-digit decimal field becomes one byte holding its value
                            termTimeArr[i / 2] = (byte) (Integer.parseInt(terminalTime.substring(i, i + 2)) & 0xFF);
                        }
                    } catch (Exception e) {
                        listener.onError(PosController.ErrorCode.INPUT_INVALID,"");
                        return;
                    }

                    String stringToSend = "";
                    String time = HexUtil.toHexString(termTimeArr);
                    stringToSend += "DF04" + HexUtil.encodeLength(time.length() / 2) + time;

                    commandIndex = 0;
                    pendingCommand = new ApduCommand(CommandCodes.SET_TERMINAL_TIME, (byte) 0x00, (byte) 0x00, HexUtil.hexToBytes(stringToSend));
                    commandQueue.sendCommand(pendingCommand);
                }
            }
        }).start();
    }

}

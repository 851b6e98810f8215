package com.bbpos.bbdevice001;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;

/**
 * Device operations for the reader. Each public method returns at once and does its work on a new
 * thread that holds lock, so building and queueing commands happens one operation at a time. The
 * state below is static and shared by every instance.
 */
final class BluetoothDeviceManager {

    private static PosController listener;

    private static CommandQueue commandQueue;

    private static Hashtable<Integer, String> responses;
    private static String[] statusLabels;
    private static String[] errorMessages;
    private static String[] checksums;
    private static int[] keyIndexes;
    private static String[] extraParams;

    /**
     * pendingCommand is the command last handed to commandQueue. Single-command operations reset
     * commandIndex to 0 before queueing.
     */
    private static ApduCommand pendingCommand;
    private static boolean busy = false;
    private static int commandIndex;

    /**
     * Both are reset to 0 whenever a new command table is loaded.
     */
    private static int packetOffset;
    private static int packetLength;

    /** Synchronization lock for all blocking SDK operations. */
    private final Object lock = new Object();

    /**
     * Builds one TLV string from the optional keys ssid, password, url and portNumber. Tags are
     * always emitted in that order, whatever order the map holds them in. The first invalid value
     * reports INPUT_INVALID and nothing is sent.
     */
    void updateWiFiSettings(final Hashtable<String, String> parameters) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                synchronized (lock) {
                    if (!checkConnection()) {
                        return;
                    }
                    if (!checkIdle()) {
                        return;
                    }

                    String message = "";
                    String tag, value, portPrefix;

                    // ssid and url must be 1 to 63 characters and password 0 to 63. Lengths are
                    // counted in characters before hex encoding.
                    if (parameters.containsKey("ssid")) {
                        tag = "DF8209";
                        value = (String) parameters.get("ssid");
                        if (value.length() <= 0) {
                            listener.onError(PosController.ErrorCode.INPUT_INVALID, "Invalid length \"ssid\". Length should be larger than 0 and smaller than 64");
                            return;
                        } else if (value.length() >= 64) {
                            listener.onError(PosController.ErrorCode.INPUT_INVALID, "Invalid length \"ssid\". Length should be larger than 0 and smaller than 64");
                            return;
                        }
                        value = HexUtil.toHex((String) parameters.get("ssid"));
                        // Each field is tag + length + value. The hex digit count divided by 2
                        // gives the byte count, e.g. 8 hex digits give a length of 4.
                        message += tag + HexUtil.lengthToHex(value.length() / 2) + value;
                    }
                    if (parameters.containsKey("password")) {
                        tag = "DF820A";
                        value = (String) parameters.get("password");
                        if (value.length() < 0) {
                            listener.onError(PosController.ErrorCode.INPUT_INVALID, "Invalid length \"password\". Length should be larger than or equal to 0 and smaller than 64");
                            return;
                        } else if (value.length() >= 64) {
                            listener.onError(PosController.ErrorCode.INPUT_INVALID, "Invalid length \"password\". Length should be larger than or equal to 0 and smaller than 64");
                            return;
                        }
                        value = HexUtil.toHex((String) parameters.get("password"));
                        message += tag + HexUtil.lengthToHex(value.length() / 2) + value;
                    }
                    if (parameters.containsKey("url")) {
                        tag = "DF8214";
                        value = (String) parameters.get("url");
                        if (value.length() <= 0) {
                            listener.onError(PosController.ErrorCode.INPUT_INVALID, "Invalid length \"url\". Length should be larger than 0 and smaller than 64");
                            return;
                        } else if (value.length() >= 64) {
                            listener.onError(PosController.ErrorCode.INPUT_INVALID, "Invalid length \"url\". Length should be larger than 0 and smaller than 64");
                            return;
                        }
                        value = HexUtil.toHex((String) parameters.get("url"));
                        message += tag + HexUtil.lengthToHex(value.length() / 2) + value;
                    }
                    // Accepted range is 0 to 65535. A non-numeric or null value throws and lands
                    // in the catch below.
                    if (parameters.containsKey("portNumber")) {
                        portPrefix = "DF8212";
                        String portN = (String) parameters.get("portNumber");

                        try {
                            int portNumber = Integer.parseInt(portN);
                            if (portNumber < 0) {
                                listener.onError(PosController.ErrorCode.INPUT_INVALID, "Invalid length \"portNumber\". Port number should be larger than or equal to 0 and smaller than 65536");
                                return;
                            } else if (portNumber >= 65536) {
                                listener.onError(PosController.ErrorCode.INPUT_INVALID, "Invalid length \"portNumber\". Port number should be larger than or equal to 0 and smaller than 65536");
                                return;
                            }
                            // port number as four bytes, least significant first
                            byte[] portByteArray = ByteBuffer.allocate(4).putInt(portNumber).array();
                            // ByteBuffer writes big-endian, so reading it back from index 3 to 0
                            // reverses the order. For 8080 (0x1F90) the buffer holds 00 00 1F 90
                            // and the value sent is 90 1F 00 00.
                            String portHex = HexUtil.toHexString(portByteArray[3]) + HexUtil.toHexString(portByteArray[2]) + HexUtil.toHexString(portByteArray[1]) + HexUtil.toHexString(portByteArray[0]);
                            message += portPrefix + HexUtil.lengthToHex(portHex.length() / 2) + portHex;
                        } catch (Exception e) {
                            listener.onError(PosController.ErrorCode.INPUT_INVALID, "Invalid \"portNumber\"");
                            return;
                        }
                    }
                    // None of the known keys was present, so there is nothing to send.
                    if (message.equalsIgnoreCase("")) {
                        listener.onError(PosController.ErrorCode.INPUT_INVALID, "");
                        return;
                    }

                    sendTagData(message);
                    return;

                }
            }
        }).start();
    }

    /**
     * Validates a table of commands keyed by Integer and stores it in parallel arrays, then starts
     * processing it. There is no idle check here. With an audio device connected, the whole table
     * goes to that device unvalidated.
     */
    void loadCommandTable(final Hashtable<Integer, String[]> commands) {
        // This is the same object as lock, so loading is serialized with every other operation.
        final Object readerLock = lock;
        new Thread(new Runnable() {
            @Override
            public void run() {
                synchronized (readerLock) {
                    if (!checkConnection()) {
                        return;
                    }
                    if (PosController.audioDevice != null) {
                        PosController.audioDevice.loadCommandTable(commands);
                        return;
                    }

                    if (commands == null || commands.size() == 0) {
                        listener.onError(PosController.ErrorCode.INPUT_INVALID, "");
                        return;
                    }
                    List<String> statusLabels1 = new ArrayList<String>();
                    List<String> messages1 = new ArrayList<String>();
                    List<String> checksums1 = new ArrayList<String>();
                    Object[] keys = commands.keySet().toArray();
                    Object[] objArray = keys;
                    // objArray and keys are the same array, so this sorts keys. All arrays built
                    // below follow ascending key order.
                    Arrays.sort(objArray);
                    for (int i = 0; i < keys.length; i++) {
                        String[] commandObj = commands.get(keys[i]);

                        String[] command = commandObj;
                        // Each entry needs [0] a 2-character label, [1] a 14-character value and
                        // [2] a hex string. Only label "15" may carry further hex values after the
                        // third.
                        if (command == null || command.length < 3) {
                            listener.onError(PosController.ErrorCode.INPUT_INVALID, "");
                            return;
                        }
                        if (!command[0].equalsIgnoreCase("15") && command.length != 3) {
                            listener.onError(PosController.ErrorCode.INPUT_INVALID, "");
                            return;
                        }
                        for (int j = 0; j < command.length; j++) {
                            String param = command[j];
                            if (param == null || param.length() == 0) {
                                listener.onError(PosController.ErrorCode.INPUT_INVALID, "");
                                return;
                            }
                        }
                        if (command[0].length() != 2) {
                            listener.onError(PosController.ErrorCode.INPUT_INVALID, "");
                            return;
                        }
                        if (command[1].length() != 14) {
                            listener.onError(PosController.ErrorCode.INPUT_INVALID, "");
                            return;
                        }
                        if (!HexUtil.isHex(command[2])) {
                            listener.onError(PosController.ErrorCode.INPUT_INVALID, "");
                            return;
                        }
                        statusLabels1.add(command[0]);
                        messages1.add(command[1]);
                        checksums1.add(command[2]);

                        // Each "15" entry replaces extraParams, so after the loop it holds the
                        // values of the highest-keyed "15" entry.
                        if (command[0].equalsIgnoreCase("15")) {
                            extraParams = new String[command.length - 3];
                            for (int j = 0; j < extraParams.length; j++) {
                                if (!HexUtil.isHex(command[j + 3])) {
                                    listener.onError(PosController.ErrorCode.INPUT_INVALID, "");
                                    return;
                                }
                                extraParams[j] = command[j + 3];
                            }
                        }
                    }
                    packetOffset = 0;
                    packetLength = 0;

                    // Every key added exactly one entry, so this size equals keys.length.
                    // keyIndexes[i], statusLabels[i], errorMessages[i] and checksums[i] describe
                    // the same command.
                    keyIndexes = new int[checksums1.size()];
                    for (int i = 0; i < keys.length; i++) {
                        keyIndexes[i] = (Integer) keys[i];
                    }

                    statusLabels = new String[statusLabels1.size()];
                    for (int i = 0; i < statusLabels1.size(); i++) {
                        statusLabels[i] = statusLabels1.get(i);
                    }

                    errorMessages = new String[messages1.size()];
                    for (int i = 0; i < messages1.size(); i++) {
                        errorMessages[i] = messages1.get(i);
                    }

                    checksums = new String[checksums1.size()];
                    for (int i = 0; i < checksums1.size(); i++) {
                        checksums[i] = checksums1.get(i);
                    }

                    // Each load starts with an empty responses table.
                    responses = new Hashtable<Integer, String>();

                    processNextCommand();

                    busy = true;
                    return;
                }
            }
        }).start();
    }

    /**
     * With null parameters, LED_CONTROL is sent with empty data. Otherwise "duration" is required
     * and at least one key starting with "ledIndex" must map to a Hashtable holding "mode". The
     * flash intervals are optional.
     */
    void controlLED(final Hashtable<String, Object> parameters) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                synchronized (lock) {
                    if (!checkConnection()) {
                        return;
                    }
                    if (!checkIdle()) {
                        return;
                    }

                    String tlvData = "";
                    try {
                        if (parameters != null) {
                            if (!parameters.containsKey("duration")) {
                                listener.onError(PosController.ErrorCode.INPUT_INVALID, "");
                                return;
                            }
                            Object duration = parameters.get("duration");
                            Object object = duration;
                            if (duration != null) {
                                String tlv = HexUtil.encodeTlv(object, "DF8616");
                                String string = tlv;
                                if (tlv == null) {
                                    listener.onError(PosController.ErrorCode.INPUT_INVALID, "");
                                    return;
                                }
                                tlvData += string;
                            }

                            int ledCount = 0;
                            Object[] keys = parameters.keySet().toArray();
                            Object[] objArray = keys;
                            // Keys are sorted as strings, so "ledIndex10" comes before
                            // "ledIndex2". Every key must be a String or the cast below throws.
                            Arrays.sort(keys);
                            for (final Object key : objArray) {
                                Object key1 = key;
                                if (((String) key1).startsWith("ledIndex")) {
                                    ledCount++;
                                    Hashtable ledParams;
                                    if (!((ledParams = (Hashtable) parameters.get((String) key1)).containsKey("mode"))) {
                                        listener.onError(PosController.ErrorCode.INPUT_INVALID, "");
                                        return;
                                    }
                                    String ledValue = "";

                                    // keys are "ledIndex<n>" with n counted from 1
                                    Integer ledIndex = Integer.parseInt(((String) key1).substring(8)) - 1;
                                    Integer n = ledIndex;
                                    if (ledIndex != null) {
                                        String tlv2 = HexUtil.encodeTlv(n, "DF8614");
                                        String string2 = tlv2;
                                        if (tlv2 == null) {
                                            listener.onError(PosController.ErrorCode.INPUT_INVALID, "");
                                            return;
                                        }
                                        ledValue += string2;
                                    }
                                    Object ledMode = ledParams.get("mode");
                                    Object object2 = ledMode;
                                    if (ledMode != null) {
                                        String tlv3 = HexUtil.encodeTlv(object2, "DF8615");
                                        String string3 = tlv3;
                                        if (tlv3 == null) {
                                            listener.onError(PosController.ErrorCode.INPUT_INVALID, "");
                                            return;
                                        }
                                        ledValue += string3;
                                    }
                                    Object flashOnInterval = ledParams.get("flashOnInterval");
                                    Object object3 = flashOnInterval;
                                    if (flashOnInterval != null) {
                                        String tlv4 = HexUtil.encodeTlv(object3, "DF8617");
                                        String string4 = tlv4;
                                        if (tlv4 == null) {
                                            listener.onError(PosController.ErrorCode.INPUT_INVALID, "");
                                            return;
                                        }
                                        ledValue += string4;
                                    }
                                    Object flashOffInterval = ledParams.get("flashOffInterval");
                                    Object object4 = flashOffInterval;
                                    if (flashOffInterval != null) {
                                        String tlv5 = HexUtil.encodeTlv(object4, "DF8618");
                                        String string5 = tlv5;
                                        if (tlv5 == null) {
                                            listener.onError(PosController.ErrorCode.INPUT_INVALID, "");
                                            return;
                                        }
                                        ledValue += string5;
                                    }
                                    // Wraps one LED's index, mode and intervals in an E5 template
                                    // whose length counts the bytes of ledValue.
                                    tlvData += "E5" + HexUtil.lengthToHex(ledValue.length() / 2) + ledValue;
                                }
                            }
                            if (ledCount == 0) {
                                listener.onError(PosController.ErrorCode.INPUT_INVALID, "");
                                return;
                            }
                        }
                    } catch (Exception e) {
                    }

                    // This point is also reached after an exception in the block above. In that
                    // case the command carries tlvData as far as it was built.
                    commandIndex = 0;
                    pendingCommand = new ApduCommand(CommandCodes.LED_CONTROL, (byte) 0, (byte) 0, HexUtil.hexToBytes(tlvData));
                    commandQueue.enqueue(pendingCommand);
                }
            }
        }).start();
    }

    void requestStatus() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                synchronized (lock) {
                    if (!checkConnection()) {
                        return;
                    }
                    if (!checkIdle()) {
                        return;
                    }
                    commandIndex = 0;
                    // A status request carries no data.
                    pendingCommand = new ApduCommand(CommandCodes.STATUS_REQUEST, (byte) 0, (byte) 0, null);
                    commandQueue.enqueue(pendingCommand);
                }
            }
        }).start();
    }

    /**
     * rawCommand is the whole command in hex and is queued without validation.
     */
    void sendRawCommand(final String rawCommand) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                synchronized (lock) {
                    if (!checkConnection()) {
                        return;
                    }
                    if (!checkIdle()) {
                        return;
                    }

                    commandIndex = 0;
                    pendingCommand = new ApduCommand(HexUtil.hexToBytes(rawCommand));
                    commandQueue.enqueue(pendingCommand);
                }
            }
        }).start();
    }
}

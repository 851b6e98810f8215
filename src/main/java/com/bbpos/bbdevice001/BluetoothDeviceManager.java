package com.bbpos.bbdevice001;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothSocket;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;

final class BluetoothDeviceManager {

    private static PosController listener;
    private static CommandQueue commandQueue;
    private static ApduCommand pendingCommand;
    private final Object lock = new Object();

    static boolean connected = false;
    private static final String LOG_TAG = "com.bbpos.bbdevice001.aaa015zz";

    private static final double[] batteryCurve = {
        3.397, 3.442, 3.475, 3.500, 3.518, 3.534, 3.546, 3.555, 3.565, 3.573, 3.579, 3.584,
        3.588, 3.596, 3.601, 3.605, 3.609, 3.613, 3.618, 3.621, 3.626, 3.629, 3.634, 3.637,
        3.641, 3.644, 3.648, 3.651, 3.654, 3.657, 3.661, 3.663, 3.665, 3.669, 3.672, 3.675,
        3.678, 3.681, 3.684, 3.688, 3.692, 3.695, 3.698, 3.702, 3.706, 3.710, 3.714, 3.717,
        3.721, 3.726, 3.730, 3.734, 3.738, 3.743, 3.748, 3.753, 3.758, 3.763, 3.768, 3.773,
        3.778, 3.784, 3.787, 3.795, 3.801, 3.806, 3.812, 3.819, 3.823, 3.830, 3.837, 3.843,
        3.850, 3.856, 3.862, 3.869, 3.877, 3.884, 3.889, 3.899, 3.907, 3.914, 3.922, 3.932,
        3.940, 3.948, 3.955, 3.966, 3.975, 3.982, 3.993, 4.002, 4.011, 4.022, 4.033, 4.043,
        4.054, 4.066, 4.077, 4.092, 4.110};

    static boolean lowBatteryWarned = false;
    private static boolean ready = false;
    private static boolean paused = false;
    private static ApduCommand previousCommand;
    private static String pendingText = "";
    static String pendingData = "";
    static String version = "";
    static int retryCount = -1;
    private static boolean initialized = false;
    static boolean cancelled = false;
    static boolean sendingCommand = false;
    static int lastStatusCode = -1;
    static int errorCount = 0;
    static int eventCount = 0;
    static boolean debugEnabled = false;
    static String deviceName = "";
    static String deviceAddress = "";
    static String firmwareVersion = "";
    static int lastError = -1;
    static String lastResponse = "";
    private static int commandIndex;
    PacketQueue packetQueue;

    private static int[] keyIndexes;
    private static String[] statusLabels;
    private static String[] errorMessages;
    private static String[] checksums;
    private static String[] extraParams;
    private static int packetOffset;
    private static int packetLength;

    private static Hashtable<Integer, String> responses;
    private static byte[] printData;
    private static List<String> logLines;
    int pendingRequests;
    List<CapkEntry> listeners;

    private static Object dataLockA;
    private static Object dataLockB;
    private static Object dataLockC;
    private static Object dataLockD;

    BluetoothDeviceManager(PosController controller) {
        pendingRequests = 0;
        listeners = null;
        // listener is static, so each new instance replaces the callback target for every
        // instance.
        listener = controller;
        packetQueue = new PacketQueue();
    }

    /**
     * The queue is created only once. Later calls are ignored, whatever their parameters, until
     * stopMode clears the field.
     */
    void startWorker(PosController.ConnectionMode mode, BluetoothSocket btSocket, BluetoothGatt btGatt, BluetoothGattCharacteristic btCharacteristic, PipedInputStream audioInputStream, boolean isAudioConnection, Object outputStream, Hashtable<String, String> capkParams, InputStream inputStream, OutputStream outputStreamRaw, PipedInputStream pipedIn, PipedOutputStream pipedOut) {
        synchronized (lock) {
            if (commandQueue == null) {
                commandQueue = new CommandQueue(listener, this, mode, btSocket, btGatt, btCharacteristic, audioInputStream, isAudioConnection, outputStream, capkParams, inputStream, outputStreamRaw, pipedIn, pipedOut);
            }
        }
    }

    /**
     * This shuts the queue down but keeps the reference, so startWorker will not build a new one
     * afterwards.
     */
    void stopWorker() {
        synchronized (lock) {
            if (commandQueue != null) {
                commandQueue.shutdown();
            }
        }
    }

    /**
     * The queue is stopped and released only when the requested mode matches its mode. A mismatch
     * reports INVALID_FUNCTION_IN_CURRENT_MODE, and a missing queue returns silently.
     */
    void stopMode(PosController.ConnectionMode mode) {
        synchronized (lock) {
            if (commandQueue == null) {
                return;
            } else if (mode == commandQueue.getMode()) {
                if (commandQueue != null) {
                    commandQueue.stop();
                    commandQueue = null;
                }
            } else {
                listener.notifyError(PosController.ErrorCode.INVALID_FUNCTION_IN_CURRENT_MODE, "");
                return;
            }
        }
    }

    PosController.ConnectionMode getMode() {
        // The field is read once into a local so the null check and the call use the same
        // reference without taking the lock.
        CommandQueue queue = commandQueue;
        if (queue != null) {
            return queue.getMode();
        } else {
            return PosController.ConnectionMode.NONE;
        }
    }

    void clearPendingCommand() {
        pendingCommand = null;
    }

    // Frame: 5-byte header with big-endian payload length in bytes 3..4, then payload, then a checksum byte.
    void handleResponse(byte[] dataBytes, boolean fromCandidate) {
        // A frame of 5 bytes or fewer cannot carry a checksum and is answered with status 15, the
        // same as a bad checksum.
        if (dataBytes.length <= 5) {
            sendStatus((byte) 15);
        } else {
            // Payload length is big-endian in header bytes 3 and 4. For example, 0x01 0x2C gives
            // 300, so the frame must hold at least 306 bytes: a 5-byte header, 300 payload bytes
            // and one checksum byte.
            int length = ((dataBytes[3] & 0xFF) << 8) | (dataBytes[4] & 0xFF);
            // This bounds check must come before the copy and the checksum read. Without it, a
            // truncated frame would make arraycopy or the index at 5 + length throw.
            if (dataBytes.length < 6 + length) {
                sendStatus((byte) 15);
                return;
            }
            // The checksum covers the header plus the payload, 5 + length bytes, and is compared
            // with the byte right after them. With length 3, bytes 0..7 are summed and byte 8 is
            // the checksum.
            byte[] checksumData = new byte[5 + length];
            System.arraycopy(dataBytes, 0, checksumData, 0, checksumData.length);
            if (Checksum.cal(checksumData) == dataBytes[checksumData.length]) {
                ApduCommand apduCommand = new ApduCommand(dataBytes);
                // ACK responses and candidate frames leave the pending command in place. Any other
                // valid response clears it and records its ID, with zero bytes and no payload, as
                // previousCommand.
                if (!Arrays.equals(apduCommand.getCommandId(), CommandCodes.ACK_COMMAND) && !fromCandidate) {
                    ApduCommand current = pendingCommand;
                    if (current != null) {
                        previousCommand = new ApduCommand(current.getCommandId(), (byte) 0, (byte) 0, null);
                    }
                    pendingCommand = null;
                }
                // Status 1 warns of low battery only once. The flag is re-armed only by a status
                // other than 1 or 2.
                if (apduCommand.getStatusCode() == 1) {
                    if (!lowBatteryWarned) {
                        listener.notifyBatteryLevel(PosController.BatteryLevel.LOW);
                        lowBatteryWarned = true;
                    }
                } else if (apduCommand.getStatusCode() != 2) {
                    lowBatteryWarned = false;
                } else if (!Arrays.equals(apduCommand.getCommandId(), CommandCodes.LOW_BATTERY_CMD_A) && !Arrays.equals(apduCommand.getCommandId(), CommandCodes.ACK_COMMAND) && !Arrays.equals(apduCommand.getCommandId(), CommandCodes.LOW_BATTERY_CMD_B) && !Arrays.equals(apduCommand.getCommandId(), CommandCodes.LOW_BATTERY_CMD_C) && !Arrays.equals(apduCommand.getCommandId(), CommandCodes.LOW_BATTERY_CMD_D) && !Arrays.equals(apduCommand.getCommandId(), CommandCodes.LOW_BATTERY_CMD_E)) {
                    listener.notifyBatteryLevel(PosController.BatteryLevel.CRITICALLY_LOW);
                    return;
                }
                // Result codes other than 0, 9, 11, 12, 13 and 15 produce no callback at all.
                if (apduCommand.getResultCode() == 0) {
                    handleCommand(apduCommand, fromCandidate);
                } else if (apduCommand.getResultCode() == 15) {
                    sendStatus((byte) 0);
                } else if (apduCommand.getResultCode() == 13) {
                    listener.notifyError(PosController.ErrorCode.CMD_NOT_SUPPORT, "");
                } else if (apduCommand.getResultCode() == 12) {
                    listener.notifyError(PosController.ErrorCode.INPUT_INVALID, "");
                } else if (apduCommand.getResultCode() == 11) {
                    String errorMessage = "";
                    byte[] payload = apduCommand.getPayload();
                    String busyCommandId = "";
                    // busyCommandId is assigned inside this condition. It stays empty when the
                    // payload is missing or empty, and then no busy callback name is added.
                    if (payload != null && payload.length > 0 && (busyCommandId = TlvParser.findTag(TlvParser.parse(payload), "DF59").value) != null) {
                        byte[] commandId = HexUtil.hexToBytes(busyCommandId);
                        if (Arrays.equals(commandId, CommandCodes.CHECK_CARD_A) || Arrays.equals(commandId, CommandCodes.CHECK_CARD_B)) {
                            errorMessage = "Device busy with command or waiting for callback: checkCard";
                        } else if (Arrays.equals(commandId, CommandCodes.START_PIN_ENTRY)) {
                            errorMessage = "Device busy with command or waiting for callback: startPinEntry";
                        } else if (Arrays.equals(commandId, CommandCodes.ENCRYPT_DATA_WITH_SETTINGS)) {
                            errorMessage = "Device busy with command or waiting for callback: encryptDataWithSettings";
                        } else if (Arrays.equals(commandId, CommandCodes.DISPLAY_PROMPT)) {
                            errorMessage = "Device busy with command or waiting for callback: displayPrompt";
                        } else if (Arrays.equals(commandId, CommandCodes.ENABLE_ACCOUNT_SELECTION)) {
                            errorMessage = "Device busy with command or waiting for callback: enableAccountSelection";
                        } else if (Arrays.equals(commandId, CommandCodes.ENABLE_INPUT_AMOUNT)) {
                            errorMessage = "Device busy with command or waiting for callback: enableInputAmount";
                        } else if (Arrays.equals(commandId, CommandCodes.SET_AMOUNT)) {
                            errorMessage = "Device busy with command or waiting for callback: setAmount";
                        } else if (Arrays.equals(commandId, CommandCodes.START_GET_PHONE_NUMBER)) {
                            errorMessage = "Device busy with command or waiting for callback: startGetPhoneNumber";
                        } else if (busyCommandId.equalsIgnoreCase("820E")) {
                            errorMessage = "Device busy with command or waiting for callback: onRequestEnablePinEntry";
                        } else if (Arrays.equals(commandId, CommandCodes.ON_REQUEST_SET_AMOUNT)) {
                            errorMessage = "Device busy with command or waiting for callback: onRequestSetAmount";
                        } else if (Arrays.equals(commandId, CommandCodes.ON_WAITING_FOR_CARD)) {
                            errorMessage = "Device busy with command or waiting for callback: onWaitingForCard";
                        } else if (Arrays.equals(commandId, CommandCodes.ON_REQUEST_SELECT_APPLICATION)) {
                            errorMessage = "Device busy with command or waiting for callback: onRequestSelectApplication";
                        } else if (Arrays.equals(commandId, CommandCodes.ON_REQUEST_PIN_ENTRY_A) || Arrays.equals(commandId, CommandCodes.ON_REQUEST_PIN_ENTRY_B)) {
                            errorMessage = "Device busy with command or waiting for callback: onRequestPinEntry";
                        } else if (Arrays.equals(commandId, CommandCodes.ON_REQUEST_FINAL_CONFIRM)) {
                            errorMessage = "Device busy with command or waiting for callback: onRequestFinalConfirm";
                        } else if (Arrays.equals(commandId, CommandCodes.ON_REQUEST_ONLINE_PROCESS)) {
                            errorMessage = "Device busy with command or waiting for callback: onRequestOnlineProcess/onReturnBatchData/onReturnReversalData/onReturnTransactionResult";
                        } else {
                            errorMessage = "Device busy with command or waiting for callback: ";
                        }
                    }
                    // For this command, both the sent and the busy command IDs are appended to the
                    // message.
                    if (Arrays.equals(apduCommand.getCommandId(), CommandCodes.SEND_DEVICE_STATUS)) {
                        errorMessage = errorMessage + " (send command ID : " + HexUtil.toHexString(apduCommand.getCommandId()) + ", busy command ID : " + busyCommandId + ")";
                    }
                    // A cancel-entry response whose DF8675 tag equals "AB" reports the fixed send
                    // ID 0CF5 alongside the busy ID.
                    if (Arrays.equals(apduCommand.getCommandId(), CommandCodes.CANCEL_ENTRY_CMD) && payload != null && payload.length > 0) {
                        String cmdIdHex = TlvParser.findTag(TlvParser.parse(payload), "DF8675").value;
                        if (cmdIdHex != null && cmdIdHex.equalsIgnoreCase("AB")) {
                            errorMessage = errorMessage + " (send command ID : 0CF5, busy command ID : " + busyCommandId + ")";
                        }
                    }
                    listener.notifyError(PosController.ErrorCode.DEVICE_BUSY, errorMessage);
                } else if (apduCommand.getResultCode() == 9) {
                    listener.notifyError(PosController.ErrorCode.HARDWARE_NOT_SUPPORTED, "");
                }
            } else {
                // A checksum mismatch is answered with status 15 and the frame is not parsed.
                sendStatus((byte) 15);
            }
        }
    }

}

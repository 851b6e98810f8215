/*
 * Drives the command and reply exchange with a card reader. Each operation validates the caller's
 * input, encodes it as TLV hex, stores it as pendingCommand and queues it, mostly from a new
 * thread holding lock. handleResponse checks each reply's frame and checksum, resends
 * pendingCommand on damage, reports error results and passes successes to handleCommand, which
 * turns tags into PosController callbacks. Static flags set by the operations steer how later
 * replies are routed, and table loading, printing and USB CAPK paging advance one step per reply.
 * With PosController.audioDevice set, most operations forward to it or refuse.
 */
package com.bbpos.bbdevice001;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothSocket;
import android.graphics.Rect;
import com.bbpos.bbdevice.BBDeviceController;
import com.bbpos.bbdevice.VASMerchantConfig;
import com.bbpos.bbdevice001.PosController.ErrorCode;
import com.bbpos.bbdevice001.PosController.TlvError;
import com.bbpos.device.AudioDevice;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Nearly all state is static, so every instance shares one queue, one pendingCommand, one resend
 * counter and one set of routing flags. Only lock, packetQueue, pendingRequests and capkList
 * belong to an instance, and each constructor overwrites the shared listener.
 */
final class BluetoothDeviceManager {

    /**
     * Receiver of every callback and error. It is static and replaced by each constructor, so the
     * controller of the most recently built manager receives the replies for every instance.
     */
    private static PosController listener;
    /**
     * Built once by startWorker and set to null by stopMode. Every sending path tests it: null
     * means the link was never started or was stopped, which checkDeviceReady reports as
     * COMM_LINK_UNINITIALIZED.
     */
    static CommandQueue commandQueue;
    /**
     * The last command an operation built. resendCommand sends a copy of it after a damaged or
     * rejected frame, and handleResponse clears it when a reply other than an ACK arrives, so
     * while it is null a resend request sends nothing.
     */
    private static ApduCommand pendingCommand;
    /**
     * The monitor each background operation of this manager holds while it builds and queues a
     * command, so two operations cannot interleave their writes to pendingCommand and
     * commandIndex. It belongs to the instance, while the state it guards is static.
     */
    private final Object lock = new Object();

    static boolean connected = false;
    /** Set by the Bluetooth helper while a connection is being made. */
    static boolean connecting = false;
    /** Set by the serial helper while the serial link is being brought up. */
    static boolean serialBusy = false;
    private static final String LOG_TAG = "com.bbpos.bbdevice001.aaa015zz";

    /**
     * Battery voltages in ascending order, 101 entries. batteryPercentage counts the entries at or
     * below a reading, so an index from 0 to 100 comes out directly as a percentage.
     */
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

    /**
     * Set when a reply carries status 1 and the LOW callback has fired, so the warning is raised
     * only once. Any reply whose status is neither 1 nor 2 clears it, and so does startEmv, after
     * which the next status 1 warns again.
     */
    static boolean lowBatteryWarned = false;
    private static boolean ready = false;
    /**
     * Chooses how a GET_EMV_CARD_DATA reply is reported. getEmvCardNumber sets it, so the reply
     * goes to onReturnEmvCardNumber; getEmvCardData, checkCard and startEmv clear it, so the reply
     * goes to onReturnEmvCardDataResult.
     */
    private static boolean paused = false;
    /**
     * Id of the command that was pending when its reply arrived, kept without payload.
     * cancelPinEntry reads it to cancel SECONDARY_PIN_ENTRY instead of PIN_ENTRY when that was the
     * last command answered.
     */
    private static ApduCommand previousCommand;
    /**
     * Amount TLVs that setAmount holds back on the audio link before the reader has asked for an
     * amount. startEmv appends them when its own parameters carry no amount, and empties the field
     * whenever it sends an amount.
     */
    private static String pendingText = "";
    static String pendingData = "";
    /**
     * Firmware version text from the last device-info reply that carried D7. sendPacketSizeTest
     * compares it with two fixed version strings before sending.
     */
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
    /**
     * Resend counter for pendingCommand. Every operation sets it to 0 when it queues a new
     * command, and resendCommand increments it and stops at 2, so one command goes out at most
     * three times in all.
     */
    private static int commandIndex;
    PacketQueue packetQueue;

    /**
     * The sorted keys of the table given to loadCommandTable. keyIndexes[i] is the response key of
     * the entry at position i, the position packetOffset walks through.
     */
    private static int[] keyIndexes;
    /**
     * statusLabels, errorMessages and checksums hold the first, second and third strings of each
     * table entry in key order. sendEntryData sends them as DF2E, DF4F and DF2B for the entry at
     * packetOffset.
     */
    private static String[] statusLabels;
    private static String[] errorMessages;
    private static String[] checksums;
    /**
     * The strings after the third in the last table entry whose first string is "15".
     * sendNextExtraEntry sends them one at a time once every entry has been answered.
     */
    private static String[] extraParams;
    /**
     * Position of the table entry whose LOAD_DATA reply is awaited; loadCommandTable sets it to 0
     * and handleCommand advances it after storing each reply.
     */
    private static int packetOffset;
    /**
     * Cursor into extraParams; loadCommandTable resets it and sendNextExtraEntry advances it as
     * each extra string is queued.
     */
    private static int extraParamIndex;

    /**
     * The C8 value of each table entry's LOAD_DATA reply, under that entry's key. The whole table
     * is handed to onReturnTlvData once all entries and extra strings have been sent and answered.
     */
    private static Hashtable<Integer, String> responses;
    /**
     * Data given to sendPrintData, sent in 512-byte blocks. It is kept so each PRINT_DATA reply
     * can decide whether another block follows or printing is complete.
     */
    private static byte[] printData;
    private static List<String> logLines;
    /**
     * Number of CAPK list pages requested by the current getCAPKList call. It is 1 or more only on
     * USB, where handleCommand follows each reply that names a further page; 0 means the list
     * arrives in a single reply.
     */
    int pendingRequests;
    /**
     * CAPK entries gathered across the pages of one list request. getCAPKList sets it to null
     * before a new request, and handleCommand sets it to null again after delivering the list.
     */
    List<CapkEntry> capkList;

    /**
     * Values taken from loadKeyBundle's table. Only the tsk value goes into the command payload;
     * this one and the other three are also stored here as given.
     */
    private static Object bundleTsk;
    private static Object bundleTkek;
    private static Object bundleTcmack;
    private static Object keyBundle;

    /**
     * Replaces the static listener, so building a second manager also redirects the callbacks for
     * the shared queue.
     */
    BluetoothDeviceManager(PosController controller) {
        pendingRequests = 0;
        capkList = null;
        listener = controller;
        packetQueue = new PacketQueue();
    }

    /**
     * Builds the queue only when none exists, so later calls keep the first link and ignore their
     * streams. The lock keeps two calls on the same manager from building two queues.
     */
    void startWorker(PosController.ConnectionMode mode, BluetoothSocket btSocket, BluetoothGatt btGatt, BluetoothGattCharacteristic btCharacteristic, PipedInputStream audioInputStream, boolean isAudioConnection, Object outputStream, Hashtable<String, String> capkParams, InputStream inputStream, OutputStream outputStreamRaw, PipedInputStream pipedIn, PipedOutputStream pipedOut) {
        synchronized (lock) {
            if (commandQueue == null) {
                commandQueue = new CommandQueue(listener, this, mode, btSocket, btGatt, btCharacteristic, audioInputStream, isAudioConnection, outputStream, capkParams, inputStream, outputStreamRaw, pipedIn, pipedOut);
            }
        }
    }

    /**
     * Shuts the queue down but leaves commandQueue set, so a later startWorker does not build a
     * new one and checkDeviceReady still sees a link.
     */
    void stopWorker() {
        synchronized (lock) {
            if (commandQueue != null) {
                commandQueue.shutdown();
            }
        }
    }

    /**
     * Stops and drops the queue only when the requested mode matches the running one. A mismatch
     * reports INVALID_FUNCTION_IN_CURRENT_MODE and keeps the queue; no queue at all returns
     * without a callback.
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
                listener.onError(PosController.ErrorCode.INVALID_FUNCTION_IN_CURRENT_MODE, "");
                return;
            }
        }
    }

    PosController.ConnectionMode getMode() {
        // Reads the static field once, so a stopMode on another thread that sets it to null
        // between the test and the call cannot make this throw; NONE stands for no queue.
        CommandQueue queue = commandQueue;
        if (queue != null) {
            return queue.getMode();
        } else {
            return PosController.ConnectionMode.NONE;
        }
    }

    /**
     * With pendingCommand null, resendCommand sends nothing until an operation builds a new
     * command.
     */
    void clearPendingCommand() {
        pendingCommand = null;
    }

    // Frame: 5-byte header with big-endian payload length in bytes 3..4, then payload, then a checksum byte.
    void handleResponse(byte[] dataBytes, boolean fromCandidate) {
        // A frame of five bytes or fewer has no room for payload and checksum, so it is treated
        // like a checksum failure and the pending command is resent with code 15.
        if (dataBytes.length <= 5) {
            resendCommand((byte) 15);
        } else {
            // Payload length from bytes 3 and 4, big-endian. Bytes 0x01 and 0x02 give 258, so the
            // frame needs 5 + 258 + 1 = 264 bytes before it is parsed.
            int length = ((dataBytes[3] & 0xFF) << 8) | (dataBytes[4] & 0xFF);
            // A frame shorter than header, payload and checksum byte is incomplete; it is answered
            // with a resend rather than parsed. Bytes after the checksum are allowed and ignored.
            if (dataBytes.length < 6 + length) {
                resendCommand((byte) 15);
                return;
            }
            // The checksum covers header and payload only. With length 2, bytes 0 to 6 are passed
            // to Checksum.cal and the result is compared with byte 7.
            byte[] checksumData = new byte[5 + length];
            System.arraycopy(dataBytes, 0, checksumData, 0, checksumData.length);
            if (Checksum.cal(checksumData) == dataBytes[checksumData.length]) {
                // Only a frame that passed the checksum is parsed; a mismatch goes to the final
                // else and triggers a resend with code 15.
                ApduCommand apduCommand = new ApduCommand(dataBytes);
                // A real reply ends the wait for pendingCommand, so no later resend repeats a
                // command that was answered. ACKs and frames with fromCandidate set leave it in
                // place, so a later resend can still repeat it.
                if (!Arrays.equals(apduCommand.getCommandId(), CommandCodes.ACK_COMMAND) && !fromCandidate) {
                    ApduCommand current = pendingCommand;
                    if (current != null) {
                        // Only the command id is kept, which is all cancelPinEntry needs to choose
                        // its target.
                        previousCommand = new ApduCommand(current.getCommandId(), (byte) 0, (byte) 0, null);
                    }
                    pendingCommand = null;
                }
                // Status 1 warns of low battery once per episode and handling goes on. Status 2
                // reports critically low and drops the reply, except for the listed command ids,
                // which are handled as usual. Any other status re-arms the low warning.
                if (apduCommand.getStatusCode() == 1) {
                    if (!lowBatteryWarned) {
                        listener.onBatteryLevel(PosController.BatteryLevel.LOW);
                        lowBatteryWarned = true;
                    }
                } else if (apduCommand.getStatusCode() != 2) {
                    // Back to a normal status: the next status 1 will warn again.
                    lowBatteryWarned = false;
                } else if (!Arrays.equals(apduCommand.getCommandId(), CommandCodes.LOW_BATTERY_CMD_A) && !Arrays.equals(apduCommand.getCommandId(), CommandCodes.ACK_COMMAND) && !Arrays.equals(apduCommand.getCommandId(), CommandCodes.LOW_BATTERY_CMD_B) && !Arrays.equals(apduCommand.getCommandId(), CommandCodes.LOW_BATTERY_CMD_C) && !Arrays.equals(apduCommand.getCommandId(), CommandCodes.LOW_BATTERY_CMD_D) && !Arrays.equals(apduCommand.getCommandId(), CommandCodes.LOW_BATTERY_CMD_E)) {
                    // The reply is dropped after the warning, so its result code is never handled
                    // and no other callback fires for it.
                    listener.onBatteryLevel(PosController.BatteryLevel.CRITICALLY_LOW);
                    return;
                }
                // Result 0 is success and is decoded by handleCommand; 15, 13, 12, 11 and 9 each
                // get a fixed treatment; any other result code produces no callback at all.
                if (apduCommand.getResultCode() == 0) {
                    handleCommand(apduCommand, fromCandidate);
                } else if (apduCommand.getResultCode() == 15) {
                    // The reader reports that it received a damaged frame, so the pending command
                    // is sent again, this time with response code 0.
                    resendCommand((byte) 0);
                } else if (apduCommand.getResultCode() == 13) {
                    listener.onError(PosController.ErrorCode.CMD_NOT_SUPPORT, "");
                } else if (apduCommand.getResultCode() == 12) {
                    listener.onError(PosController.ErrorCode.INPUT_INVALID, "");
                } else if (apduCommand.getResultCode() == 11) {
                    // Result 11 means busy. The DF59 tag of the payload names the command the
                    // reader is still working on or waiting for, and the message names the
                    // matching API call or callback.
                    String errorMessage = "";
                    byte[] payload = apduCommand.getPayload();
                    String busyCommandId = "";
                    // busyCommandId is assigned inside the condition, so the suffixes below can
                    // use it. Without payload or a DF59 value, errorMessage stays empty.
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
                            // This id is compared as hex text rather than through a CommandCodes
                            // array.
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
                            // An unknown busy command id still yields the common prefix, with
                            // nothing after the colon.
                            errorMessage = "Device busy with command or waiting for callback: ";
                        }
                    }
                    // For a busy reply to SEND_DEVICE_STATUS both ids are appended, so the caller
                    // can see which command collided with which.
                    if (Arrays.equals(apduCommand.getCommandId(), CommandCodes.SEND_DEVICE_STATUS)) {
                        errorMessage = errorMessage + " (send command ID : " + HexUtil.toHexString(apduCommand.getCommandId()) + ", busy command ID : " + busyCommandId + ")";
                    }
                    if (Arrays.equals(apduCommand.getCommandId(), CommandCodes.CANCEL_ENTRY_CMD) && payload != null && payload.length > 0) {
                        // A busy reply to CANCEL_ENTRY_CMD gets the ids appended only when its
                        // DF8675 value is "AB"; the sent id in that text is fixed rather than read
                        // from the frame.
                        String cmdIdHex = TlvParser.findTag(TlvParser.parse(payload), "DF8675").value;
                        if (cmdIdHex != null && cmdIdHex.equalsIgnoreCase("AB")) {
                            errorMessage = errorMessage + " (send command ID : 0CF5, busy command ID : " + busyCommandId + ")";
                        }
                    }
                    // DEVICE_BUSY is reported even when no busy command could be named, then with
                    // an empty message.
                    listener.onError(PosController.ErrorCode.DEVICE_BUSY, errorMessage);
                } else if (apduCommand.getResultCode() == 9) {
                    listener.onError(PosController.ErrorCode.HARDWARE_NOT_SUPPORTED, "");
                }
            } else {
                resendCommand((byte) 15);
            }
        }
    }





    /**
     * The reply dispatcher: turns each reply or reader event (result 0) into its PosController
     * callback. The reply layouts are those written in CommandCodes.
     */
    void handleCommand(ApduCommand apduCommand, boolean fromCandidate) {
        // Dispatch goes by the command id the reply carries, so the callback depends on that id
        // and not on what is pending; unsolicited reader events arrive through the same path.
        byte[] id = apduCommand.getCommandId();
        List<TlvItem> items = TlvParser.parse(apduCommand.getPayload());
        Hashtable<String, String> tags = new Hashtable<String, String>();
        // The flat tag table keeps the first occurrence of a repeated tag. Branches that need
        // every repeat, such as CC labels, E6 passes and UPDATE_SETTING codes, walk items instead.
        for (TlvItem item : items) {
            if (!tags.containsKey(item.tag)) {
                tags.put(item.tag, item.value);
            }
        }
        // The whole payload as hex, kept in a static field and passed on unchanged by the
        // STATUS_REQUEST and DIRECT_COMMAND branches.
        lastResponse = HexUtil.toHexString(apduCommand.getPayload());
        // Outcome is the first byte of tag C1 read as hex, or -1 without C1. C1 "03" gives 3, and
        // "0A10" gives 10, since only the first two characters are read.
        int outcome = tags.containsKey("C1") && tags.get("C1").length() > 0 ? Integer.parseInt(tags.get("C1").substring(0, 2), 16) : -1;
        // A missing C1 (-1) and outcome 0 both count as success; any positive outcome is failure.
        boolean ok = outcome <= 0;

        // ACKs, packet size test replies and entry cancels need no callback.
        if (Arrays.equals(id, CommandCodes.ACK_COMMAND) || Arrays.equals(id, CommandCodes.PACKET_SIZE_TEST) || Arrays.equals(id, CommandCodes.CANCEL_ENTRY_CMD)) {
            return;
        } else if (Arrays.equals(id, CommandCodes.GET_DEVICE_INFO) || Arrays.equals(id, CommandCodes.START_USB)) {
            // START_USB replies carry the same device-info tags, so both ids share this branch and
            // both update version.
            Hashtable<String, String> info = toDeviceInfo(items);
            if (info.containsKey("firmwareVersion")) {
                version = info.get("firmwareVersion");
                firmwareVersion = version;
            }
            debugEnabled = false;
            // connected was set by isDeviceHere and cleared by the getDeviceInfo calls, so it
            // tells which of them this reply answers.
            if (connected) {
                listener.onDeviceHere(true);
            } else {
                listener.onReturnDeviceInfo(info);
            }
        } else if (Arrays.equals(id, CommandCodes.STATUS_REQUEST)) {
            listener.onReturnTerminalStatus(ok, lastResponse);
        } else if (Arrays.equals(id, CommandCodes.SEND_DEVICE_STATUS)) {
            if (tags.containsKey("D8")) {
                // D8 holds the battery voltage in millivolts as hex; a status reply without D8
                // fires no callback.
                listener.onBatteryPercent(batteryPercentage(tags.get("D8")));
            }
        } else if (Arrays.equals(id, CommandCodes.POWER_DOWN)) {
            listener.onPowerDown();
        } else if (Arrays.equals(id, CommandCodes.ENTER_STANDBY_MODE)) {
            listener.onEnterStandbyMode();
        } else if (Arrays.equals(id, CommandCodes.LED_CONTROL)) {
            // LED replies report ok and the C8 value, empty when absent.
            listener.onReturnControlLEDResult(ok, valueOf(tags, "C8"));
        } else if (Arrays.equals(id, CommandCodes.DIRECT_COMMAND)) {
            // DIRECT_COMMAND replies pass the whole payload hex rather than a single tag.
            listener.onDataReceived(lastResponse);
        } else if (Arrays.equals(id, CommandCodes.LOAD_DATA)) {
            // Each entry's reply is kept under its table key; the extra entries of a "15" entry
            // follow the last one, and the table goes out once they are sent too.
            if (keyIndexes != null && packetOffset < keyIndexes.length) {
                // packetOffset names the entry this reply answers; its C8 value is stored under
                // that entry's key before the next entry goes out. With keys 3 and 7, the first
                // reply is stored under 3 and then entry 7 is sent.
                responses.put(keyIndexes[packetOffset], valueOf(tags, "C8"));
                packetOffset++;
                if (packetOffset < keyIndexes.length) {
                    sendEntryData();
                    return;
                }
            }
            // Reached after the last entry's reply and after each extra string's reply: the next
            // extra string is sent or, when none remain, the table is delivered. Replies to extra
            // strings are not stored in responses.
            sendNextExtraEntry();
        } else if (Arrays.equals(id, CommandCodes.CHECK_CARD) || Arrays.equals(id, CommandCodes.CHECK_CARD_SERIAL)) {
            // The outcome indexes CardDetectResult; -1 or any value past the end of the enum falls
            // back to NO_CARD.
            PosController.CardDetectResult result = outcome >= 0 && outcome < PosController.CardDetectResult.values().length
                    ? PosController.CardDetectResult.values()[outcome] : PosController.CardDetectResult.NO_CARD;
            listener.onCardDetected(result, toCardData(tags));
        } else if (Arrays.equals(id, CommandCodes.CANCEL) || Arrays.equals(id, CommandCodes.CANCEL_SERIAL)) {
            // DF59 names the command that was cancelled, so the cancel is reported through that
            // command's own callback; an id not listed here fires nothing.
            byte[] cancelled = HexUtil.hexToBytes(valueOf(tags, "DF59"));
            if (Arrays.equals(cancelled, CommandCodes.CHECK_CARD) || Arrays.equals(cancelled, CommandCodes.CHECK_CARD_SERIAL)) {
                listener.onReturnCancelCheckCardResult(ok);
            } else if (Arrays.equals(cancelled, CommandCodes.SET_AMOUNT)) {
                listener.onReturnAmountConfirmResult(false);
            } else if (Arrays.equals(cancelled, CommandCodes.PIN_ENTRY) || Arrays.equals(cancelled, CommandCodes.SECONDARY_PIN_ENTRY)) {
                listener.onPinEntryError(PosController.PinEntryError.CANCEL, new Hashtable<String, String>());
            } else if (Arrays.equals(cancelled, CommandCodes.ACCOUNT_SELECTION)) {
                listener.onReturnDisableAccountSelectionResult(ok);
            } else if (Arrays.equals(cancelled, CommandCodes.INPUT_AMOUNT)) {
                listener.onReturnDisableInputAmountResult(ok);
            } else if (Arrays.equals(cancelled, CommandCodes.GET_PHONE_NUMBER)) {
                // A cancelled phone number request is reported as a CANCEL pin entry result with
                // an empty value.
                listener.onPinEntryResult(PosController.PinEntryResult.CANCEL, "");
            }
        } else if (Arrays.equals(id, CommandCodes.START_NFC_DETECTION) || Arrays.equals(id, CommandCodes.STOP_NFC_DETECTION)) {
            // Detection replies use CardStatus for the outcome, with CARD_NOT_SUPPORTED as
            // fallback, and copy the same card fields as a card-check reply.
            PosController.CardStatus status = outcome >= 0 && outcome < PosController.CardStatus.values().length
                    ? PosController.CardStatus.values()[outcome] : PosController.CardStatus.CARD_NOT_SUPPORTED;
            Hashtable<String, Object> data = new Hashtable<String, Object>();
            data.putAll(toCardData(tags));
            listener.onCardStatus(status, data);
            // Each E6 template yields its own SUCCESS callback after onCardStatus, one per pass in
            // the reply, in reply order.
            for (TlvItem item : items) {
                if (item.tag.equals("E6")) {
                    // a pass of a merchant the detection asked for (vasMerchantConfigs)
                    Hashtable<String, String> pass = new Hashtable<String, String>();
                    for (TlvItem field : TlvParser.parse(item.value)) {
                        pass.put(field.tag, field.value);
                    }
                    Hashtable<String, Object> vas = new Hashtable<String, Object>();
                    vas.put("merchantID", valueOf(pass, "DF8611"));
                    vas.put("vasData", valueOf(pass, "C8"));
                    listener.onVasResult(PosController.VasResult.SUCCESS, vas);
                }
            }
        } else if (Arrays.equals(id, CommandCodes.FORMAL_EXCHANGE)) {
            Hashtable<String, String> data = new Hashtable<String, String>();
            data.put("nfcData", valueOf(tags, "C8"));
            // FORMAL_EXCHANGE is the command nfcDataExchange sends; its C8 comes back as nfcData.
            listener.onReturnNfcDataExchangeResult(ok, data);
        } else if (Arrays.equals(id, CommandCodes.RF_TRANSMISSION)) {
            Hashtable<String, String> data = new Hashtable<String, String>();
            // RF_TRANSMISSION is what the powerOnIcc variants send; the answer uses the same
            // callback as SEND_APDU, with C8 under "atr" instead of "apdu".
            data.put("atr", valueOf(tags, "C8"));
            listener.onReturnApduResult(ok, data);
        } else if (Arrays.equals(id, CommandCodes.ICC_TRANSLATION)) {
            // ICC_TRANSLATION is the command powerOffIcc sends.
            listener.onReturnPowerOffIccResult(ok);
        } else if (Arrays.equals(id, CommandCodes.SEND_APDU)) {
            Hashtable<String, String> data = new Hashtable<String, String>();
            data.put("apdu", valueOf(tags, "C8"));
            listener.onReturnApduResult(ok, data);
        } else if (Arrays.equals(id, CommandCodes.GET_EMV_CARD_DATA)) {
            // paused was set by getEmvCardNumber; then C2 comes back as ASCII text, otherwise the
            // raw C8 hex is returned.
            if (paused) {
                listener.onReturnEmvCardNumber(ok, ascii(valueOf(tags, "C2")));
            } else {
                listener.onReturnEmvCardDataResult(ok, valueOf(tags, "C8"));
            }
        } else if (Arrays.equals(id, CommandCodes.START_EMV) || Arrays.equals(id, CommandCodes.FINAL_CONFIRM_RESULT)
                || Arrays.equals(id, CommandCodes.ONLINE_PROCESS_RESULT)) {
            // START_EMV and the two transaction answers can each deliver batch data (C8), reversal
            // data (C9) and a final EmvResult; each part fires only when present, in that order.
            if (tags.containsKey("C8")) {
                listener.onReturnBatchData(tags.get("C8"));
            }
            if (tags.containsKey("C9")) {
                listener.onReturnReversalData(tags.get("C9"));
            }
            // The outcome indexes EmvResult; -1 or an outcome past the end of the enum reports no
            // result.
            if (outcome >= 0 && outcome < PosController.EmvResult.values().length) {
                listener.onEmvResult(PosController.EmvResult.values()[outcome]);
            }
        } else if (Arrays.equals(id, CommandCodes.ON_WAITING_FOR_CARD)) {
            // The reader's card-wait event carries the CheckCardMode it waits with; an outcome
            // outside the enum fires nothing.
            if (outcome >= 0 && outcome < PosController.CheckCardMode.values().length) {
                listener.onCheckCardMode(PosController.CheckCardMode.values()[outcome]);
            }
        } else if (Arrays.equals(id, CommandCodes.ON_REQUEST_SET_AMOUNT)) {
            // From here on setAmount sends at once, also on the audio link.
            initialized = true;
            listener.onRequestSetAmount();
        } else if (Arrays.equals(id, CommandCodes.SET_AMOUNT)) {
            listener.onReturnAmountConfirmResult(ok);
        } else if (Arrays.equals(id, CommandCodes.ON_REQUEST_SELECT_APPLICATION)) {
            // Each CC tag is one application label in ASCII, kept in reply order; the flat table
            // could hold only the first label.
            List<String> labels = new ArrayList<String>();
            for (TlvItem item : items) {
                if (item.tag.equals("CC")) {
                    labels.add(ascii(item.value));
                }
            }
            listener.onSelectionList(labels, true);
        } else if (Arrays.equals(id, CommandCodes.SELECT_APPLICATION)) {
            // The application chosen is no account selection (onSelectionResult): a wrong index is an input error.
            if (!ok) {
                listener.onError(PosController.ErrorCode.INPUT_INVALID, "Invalid application index");
            }
        } else if (Arrays.equals(id, CommandCodes.SET_TERMINAL_TIME)) {
            String time = "";
            // Each byte of DF04 becomes two decimal digits, so bytes 0x0B 0x16 give "1122", the
            // reverse of sendTerminalTime's packing. A byte above 99 would give three digits.
            for (byte b : HexUtil.hexToBytes(valueOf(tags, "DF04"))) {
                time += String.format(java.util.Locale.ENGLISH, "%02d", b & 0xFF);
            }
            listener.onReturnDeviceTime(time);
        } else if (Arrays.equals(id, CommandCodes.ON_REQUEST_PIN_ENTRY_A)) {
            // The three pin-entry request events differ only in the PinEntryDevice they report.
            listener.onPinEntryDevice(PosController.PinEntryDevice.KEYPAD);
        } else if (Arrays.equals(id, CommandCodes.ON_REQUEST_PIN_ENTRY_B)) {
            listener.onPinEntryDevice(PosController.PinEntryDevice.PHONE);
        } else if (Arrays.equals(id, CommandCodes.ON_REQUEST_ENABLE_PIN_ENTRY)) {
            listener.onPinEntryDevice(PosController.PinEntryDevice.SMARTPOS);
        } else if (Arrays.equals(id, CommandCodes.START_PIN_ENTRY) || Arrays.equals(id, CommandCodes.SECONDARY_PIN_ENTRY)
                || Arrays.equals(id, CommandCodes.PIN_ENTRY_RESULT)) {
            // The outcome is a PinEntryError (ENTERED first); the table carries epb and ksn.
            PosController.PinEntryError result = outcome >= 0 && outcome < PosController.PinEntryError.values().length
                    ? PosController.PinEntryError.values()[outcome] : PosController.PinEntryError.ENTERED;
            // toPinData copies CB as epb and C7 as ksn when present.
            listener.onPinEntryError(result, toPinData(tags));
        } else if (Arrays.equals(id, CommandCodes.PIN_ENTRY)) {
            // PIN_ENTRY is the command bypassPinEntry sends, so its reply reports the bypass.
            listener.onReturnBypassResult(ok);
        } else if (Arrays.equals(id, CommandCodes.ENCRYPT_PIN)) {
            listener.onReturnEncryptPinResult(ok, toPinData(tags));
        } else if (Arrays.equals(id, CommandCodes.SET_PIN_PAD_BUTTONS) || Arrays.equals(id, CommandCodes.SET_PIN_PAD_BUTTONS_SERIAL)) {
            listener.onReturnSetPinPadButtonsResult(ok);
        } else if (Arrays.equals(id, CommandCodes.SEND_PIN_KEY) || Arrays.equals(id, CommandCodes.UPDATE_SYMMETRIC_KEY)) {
            // Both key commands report through onReturnSetKeyResult with an empty table; only ok
            // carries information.
            listener.onReturnSetKeyResult(ok, new Hashtable<String, String>());
        } else if (Arrays.equals(id, CommandCodes.ON_REQUEST_FINAL_CONFIRM)) {
            listener.onRequestFinalConfirm();
        } else if (Arrays.equals(id, CommandCodes.ON_REQUEST_ONLINE_PROCESS)) {
            // C8 carries the data for the host; an empty string when absent.
            listener.onRequestOnlineProcess(valueOf(tags, "C8"));
        } else if (Arrays.equals(id, CommandCodes.ENABLE_INPUT_AMOUNT)) {
            // A reply with 9F02 carries the amount the cardholder entered; without it the reply
            // only acknowledges that input was enabled.
            if (tags.containsKey("9F02")) {
                Hashtable<String, String> amount = new Hashtable<String, String>();
                // 5F36 gives the exponent in hex, default 2. With 5F36 "03" and 9F02
                // "000000012345" the amount is "12.345".
                int exponent = tags.containsKey("5F36") ? Integer.parseInt(tags.get("5F36"), 16) : 2;
                amount.put("amount", toDecimal(tags.get("9F02"), exponent));
                // Up to three tip amounts use the same exponent and are added only when their tag
                // is present.
                String[][] tips = {{"DF852D", "tipsAmount1"}, {"DF852E", "tipsAmount2"}, {"DF852F", "tipsAmount3"}};
                for (String[] tip : tips) {
                    if (tags.containsKey(tip[0])) {
                        amount.put(tip[1], toDecimal(tags.get(tip[0]), exponent));
                    }
                }
                listener.onReturnAmount(amount);
            } else {
                listener.onReturnEnableInputAmountResult(ok);
            }
        } else if (Arrays.equals(id, CommandCodes.ENABLE_ACCOUNT_SELECTION)) {
            // CD marks a final choice: its hex value is the chosen account, reported with the
            // outcome as a SelectionResult. Without CD, or with an outcome outside the enum, the
            // reply only acknowledges that selection was enabled.
            if (tags.containsKey("CD") && outcome >= 0 && outcome < PosController.SelectionResult.values().length) {
                // the account the cardholder chose on the reader during the transaction
                listener.onSelectionResult(PosController.SelectionResult.values()[outcome], Integer.parseInt(tags.get("CD"), 16));
            } else {
                listener.onReturnEnableAccountSelectionResult(ok);
            }
        } else if (Arrays.equals(id, CommandCodes.GET_PHONE_NUMBER)) {
            // CE holds the phone number as ASCII; the false flag is passed as given.
            listener.onReturnDataAvailable(ascii(valueOf(tags, "CE")), false);
        } else if (Arrays.equals(id, CommandCodes.READ_SETTING)) {
            Hashtable<String, Object> result = new Hashtable<String, Object>();
            // listener.settingsType was set by whoever started the read and decides how the same
            // READ_SETTING reply is decoded.
            if (listener.settingsType == PosController.SettingType.WIFI) {
                String[][] keys = {{"DF8209", "ssid"}, {"DF820A", "password"}, {"DF8214", "url"}};
                for (String[] key : keys) {
                    if (tags.containsKey(key[0])) {
                        result.put(key[1], ascii(tags.get(key[0])));
                    }
                }
                // DF8212 must be exactly 4 bytes, 8 hex characters; any other length leaves the
                // port out.
                if (tags.containsKey("DF8212") && tags.get("DF8212").length() == 8) {
                    byte[] port = HexUtil.hexToBytes(tags.get("DF8212"));
                    // The port is little-endian, matching updateWiFiSettings: "901F0000" gives
                    // 0x00001F90, which is 8080.
                    result.put("portNumber", "" + (((port[3] & 0xFF) << 24) | ((port[2] & 0xFF) << 16) | ((port[1] & 0xFF) << 8) | (port[0] & 0xFF)));
                }
                listener.onReturnReadWiFiSettingsResult(!result.isEmpty(), result);
            } else if (listener.settingsType == PosController.SettingType.GPRS) {
                // operator length + 1, 01, operator, then length and text of apn, username, password
                byte[] gprs = HexUtil.hexToBytes(valueOf(tags, "DF8238"));
                // Layout written by updateGprsSettings: operator length + 1, then 01 and the
                // operator, then a length byte before each of apn, username and password.
                String[] names = {"operator", "apn", "username", "password"};
                int i = 0;
                // Trace for bytes 03 01 41 42 01 58 00 00: operator length 3 - 1 = 2 read from 2
                // gives "AB", apn length 1 read from 5 gives "X", then two empty strings. Parsing
                // stops at the end of the data or at a length running past it, keeping fields read
                // so far.
                for (int k = 0; k < names.length && i < gprs.length; k++) {
                    int length = (gprs[i] & 0xFF) - (k == 0 ? 1 : 0);
                    i += k == 0 ? 2 : 1;
                    if (length < 0 || i + length > gprs.length) {
                        break;
                    }
                    result.put(names[k], new String(gprs, i, length, java.nio.charset.StandardCharsets.US_ASCII));
                    i += length;
                }
                // Success means at least one field was decoded.
                listener.onReturnReadGprsSettingsResult(!result.isEmpty(), result);
            } else {
                // AID and general reads return every tag of the reply as raw hex under its tag
                // name.
                result.putAll(tags);
                if (listener.settingsType == PosController.SettingType.AID) {
                    listener.onReturnReadAIDResult(result);
                } else {
                    listener.onReturnReadTerminalSettingResult(result);
                }
            }
        } else if (Arrays.equals(id, CommandCodes.UPDATE_SETTING)) {
            Hashtable<String, PosController.TlvError> result = new Hashtable<String, PosController.TlvError>();
            boolean success = true;
            for (TlvItem item : items) {
                // Each tag's value starts with a one-byte status that indexes TlvError; a shorter
                // value or a status past the end of the enum counts as INVALID_VALUE.
                int code = item.value.length() >= 2 ? Integer.parseInt(item.value.substring(0, 2), 16) : -1;
                PosController.TlvError error = code >= 0 && code < PosController.TlvError.values().length ? PosController.TlvError.values()[code] : PosController.TlvError.INVALID_VALUE;
                // success stays true only when every tag reported SUCCESS, and also when the reply
                // held no tags.
                success &= error == PosController.TlvError.SUCCESS;
                result.put(item.tag, error);
            }
            // AID updates report only the per-tag table; the other setting types pass the overall
            // success as well.
            if (listener.settingsType == PosController.SettingType.AID) {
                listener.onReturnUpdateAIDResult(result);
            } else if (listener.settingsType == PosController.SettingType.GPRS) {
                listener.onReturnUpdateGprsSettingsResult(success, result);
            } else if (listener.settingsType == PosController.SettingType.WIFI) {
                listener.onReturnUpdateWiFiSettingsResult(success, result);
            } else {
                listener.onReturnUpdateSettings(success, result);
            }
        } else if (Arrays.equals(id, CommandCodes.INIT_SESSION)) {
            // The vendor token comes from the queue, which initSession handed it.
            String token = commandQueue == null ? null : commandQueue.getVendorToken();
            byte[] key = null;
            if (token != null && tags.containsKey("DF8642")) {
                // DF8642 and the vendor token bytes are passed to TripleDesCipher.decrypt; the
                // result is the session key given to the listener as hex.
                key = TripleDesCipher.decrypt(HexUtil.hexToBytes(tags.get("DF8642")), HexUtil.hexToBytes(token));
            }
            // Without token, DF8642 or DF8641, or when decrypt returns null, the session fails as
            // an invalid vendor token.
            if (key == null || !tags.containsKey("DF8641")) {
                listener.onSessionError(PosController.SessionError.SessionError_InvalidVendorToken, "");
            } else {
                // Session id and key are stored before onSessionInitialized, so the callback can
                // use them.
                listener.setSessionId(tags.get("DF8641"));
                listener.setSessionKeyData(HexUtil.toHexString(key));
                listener.onSessionInitialized();
            }
        } else if (Arrays.equals(id, CommandCodes.INJECT_SESSION_KEY)) {
            // Session key injection replies return epb and ksn tags where present, through
            // toPinData.
            listener.onReturnInjectSessionKeyResult(ok, toPinData(tags));
        } else if (Arrays.equals(id, CommandCodes.LOAD_UNIFIED_KEY_BUNDLE)) {
            // The key bundle reply reports only ok.
            listener.onReturnInjectMasterKeyResult(ok, new Hashtable<String, String>());
        } else if (Arrays.equals(id, CommandCodes.ENCRYPT_DATA_WITH_SETTINGS)) {
            Hashtable<String, String> data = new Hashtable<String, String>();
            // encData is C8 and ksn is C7, each empty when absent.
            data.put("encData", valueOf(tags, "C8"));
            data.put("ksn", valueOf(tags, "C7"));
            listener.onReturnEncryptDataResult(ok, data);
        } else if (Arrays.equals(id, CommandCodes.GET_CAPK_LIST)) {
            // Entries accumulate across pages until the list is delivered.
            if (capkList == null) {
                capkList = new ArrayList<CapkEntry>();
            }
            capkList.addAll(toCapkEntries(items));
            // USB pages the list: a reply naming a next page (DF824A) is followed up.
            if (pendingRequests > 0 && tags.containsKey("DF824A")) {
                // Counts one more page; the DF824A value of this reply is sent back unchanged to
                // ask for the next page.
                pendingRequests++;
                String commandData = "DF824A" + HexUtil.encodeLength(tags.get("DF824A").length() / 2) + tags.get("DF824A");
                synchronized (lock) {
                    // A follow-up page is a new command with a fresh resend counter. This runs on
                    // the reply path, so it takes lock itself.
                    commandIndex = 0;
                    pendingCommand = new ApduCommand(CommandCodes.GET_CAPK_LIST, (byte) 0x00, (byte) 0x00, HexUtil.hexToBytes(commandData));
                    commandQueue.send(pendingCommand);
                }
            } else {
                // No further page, or a non-USB request: the gathered list is handed over and the
                // state reset, so the next getCAPKList starts empty.
                pendingRequests = 0;
                List<CapkEntry> list = capkList;
                capkList = null;
                listener.onReturnCAPKList(list);
            }
        } else if (Arrays.equals(id, CommandCodes.GET_CAPK_DETAIL)) {
            List<CapkEntry> entries = toCapkEntries(items);
            // Only the first E7 entry is reported; with none the callback receives null.
            listener.onReturnCapkEntry(entries.isEmpty() ? null : entries.get(0));
        } else if (Arrays.equals(id, CommandCodes.FIND_CAPK_LOCATION)) {
            listener.onReturnCAPKLocation(valueOf(tags, "DF824A"));
        } else if (Arrays.equals(id, CommandCodes.UPDATE_CAPK)) {
            listener.onReturnUpdateCAPKResult(ok);
        } else if (Arrays.equals(id, CommandCodes.GET_EMV_REPORT)) {
            listener.onReturnEmvReport(valueOf(tags, "C8"));
        } else if (Arrays.equals(id, CommandCodes.GET_EMV_REPORT_LIST)) {
            // The flat tag table is handed over as it is, holding the first occurrence of each
            // tag.
            listener.onReturnEmvReportList(tags);
        } else if (Arrays.equals(id, CommandCodes.DISPLAY_PROMPT) || Arrays.equals(id, CommandCodes.CANCEL_DISPLAY_PROMPT)) {
            // The outcome indexes ConfirmResult when in range. Without a usable outcome, a cancel
            // reply reports CANCELLED_BY_COMMAND and a prompt reply reports that the prompt is
            // shown.
            if (outcome >= 0 && outcome < PosController.ConfirmResult.values().length) {
                listener.onConfirmResult(PosController.ConfirmResult.values()[outcome]);
            } else if (Arrays.equals(id, CommandCodes.CANCEL_DISPLAY_PROMPT)) {
                listener.onConfirmResult(PosController.ConfirmResult.CANCELLED_BY_COMMAND);
            } else {
                listener.onDeviceDisplayingPrompt();
            }
        } else if (Arrays.equals(id, CommandCodes.REPRINT_RECEIPT)) {
            // CD gives the receipt count in hex, default 0; the flag is true only for outcome 1.
            listener.onRequestPrintData(tags.containsKey("CD") ? Integer.parseInt(tags.get("CD"), 16) : 0, outcome == 1);
        } else if (Arrays.equals(id, CommandCodes.PRINT_DATA)) {
            // A reply with a PrintResult outcome ends printing. Otherwise it acknowledges block
            // DF8222, and the next block follows until the last one.
            if (outcome >= 0 && outcome < PosController.PrintResult.values().length) {
                listener.onPrintResult(PosController.PrintResult.values()[outcome]);
            } else if (printData != null) {
                int block = tags.containsKey("DF8222") ? Integer.parseInt(tags.get("DF8222"), 16) : 0;
                // For 1300 bytes, ceil(1300 / 512) - 1 = 2, so blocks 0, 1 and 2 are sent and the
                // reply for block 2 ends with onPrintDataEnd.
                int lastBlock = (int) Math.ceil(printData.length / 512.0) - 1;
                if (block < lastBlock) {
                    // The next block is queued from the reply path; sendPrintDataBlock takes lock
                    // itself.
                    sendPrintDataBlock(block + 1);
                } else {
                    listener.onPrintDataEnd();
                }
            }
        }
    }

    /**
     * Missing tags read as empty strings, so callbacks never receive null for these fields.
     */
    private static String valueOf(Hashtable<String, String> tags, String tag) {
        String value = tags.get(tag);
        return value == null ? "" : value;
    }

    /**
     * Hex to text, one character per byte, for tags the reader sends as ASCII.
     */
    private static String ascii(String hex) {
        return new String(HexUtil.hexToBytes(hex), java.nio.charset.StandardCharsets.US_ASCII);
    }

    /** BCD minor units as a decimal amount: "000000001000" with exponent 2 gives "10.00". */
    private static String toDecimal(String digits, int exponent) {
        return new java.math.BigDecimal(new java.math.BigInteger(digits)).movePointLeft(exponent).toPlainString();
    }

    /** The battery voltage (mV, D8) as a percentage: the steps of batteryCurve at or below it. */
    private static int batteryPercentage(String millivoltsHex) {
        // Trace: D8 "0E10" is 3600 mV, 3.600 V. The entries up to 3.596 lie at or below it, 14 of
        // them, so the result is 14 - 1 = 13.
        double volts = Integer.parseInt(millivoltsHex, 16) / 1000.0;
        int steps = 0;
        while (steps < batteryCurve.length && batteryCurve[steps] <= volts) {
            steps++;
        }
        // Clamped: a voltage below every entry gives -1, reported as 0, and one at or above every
        // entry gives 101 - 1 = 100.
        return Math.max(0, Math.min(100, steps - 1));
    }

    /**
     * Known device-info tags are renamed and ASCII or flag values converted; every other tag is
     * copied raw under its hex name, so new tags still reach the caller.
     */
    private static Hashtable<String, String> toDeviceInfo(List<TlvItem> items) {
        Hashtable<String, String> info = new Hashtable<String, String>();
        for (TlvItem item : items) {
            String tag = item.tag;
            String value = item.value;
            if (tag.equals("D3")) {
                info.put("productId", value);
            } else if (tag.equals("D4")) {
                info.put("packetFormatId", value);
            } else if (tag.equals("D6")) {
                info.put("hardwareVersion", ascii(value));
            } else if (tag.equals("D7")) {
                info.put("firmwareVersion", ascii(value));
            } else if (tag.equals("D8") && value.length() > 0) {
                // D8 millivolts become volts with three decimals, "0E10" giving "3.600", plus the
                // same reading as a percentage.
                info.put("batteryLevel", String.format(java.util.Locale.ENGLISH, "%.3f", Integer.parseInt(value, 16) / 1000.0));
                info.put("batteryPercentage", "" + batteryPercentage(value));
            } else if (tag.equals("D9")) {
                // Flags are true only for the exact value "01"; any other value is false.
                info.put("isCharging", "" + value.equals("01"));
            } else if (tag.equals("DA")) {
                info.put("isUsbConnected", "" + value.equals("01"));
            } else if (tag.equals("DB")) {
                info.put("isSupportedTrack1", "" + value.equals("01"));
            } else if (tag.equals("DF05")) {
                info.put("trackKsn", value);
            } else if (tag.equals("DF06")) {
                info.put("emvKsn", value);
            } else if (tag.equals("DF07")) {
                info.put("pinKsn", value);
            } else if (tag.equals("DF12")) {
                info.put("serialNumber", ascii(value));
            } else if (tag.equals("DF3F")) {
                info.put("isSupportedNfc", "" + value.equals("01"));
            } else if (tag.equals("DF31")) {
                info.put("uid", value);
            } else {
                info.put(tag, value);
            }
        }
        return info;
    }

    /**
     * C2 to C5 are ASCII and are decoded; C6 to C8 stay hex. Only tags present in the reply appear
     * in the result.
     */
    private static Hashtable<String, String> toCardData(Hashtable<String, String> tags) {
        Hashtable<String, String> data = new Hashtable<String, String>();
        String[][] text = {{"C2", "maskedPAN"}, {"C3", "expiryDate"}, {"C4", "serviceCode"}, {"C5", "cardholderName"}};
        for (String[] key : text) {
            if (tags.containsKey(key[0])) {
                data.put(key[1], ascii(tags.get(key[0])));
            }
        }
        String[][] hex = {{"C6", "encTrack2"}, {"C7", "ksn"}, {"C8", "tlv"}};
        for (String[] key : hex) {
            if (tags.containsKey(key[0])) {
                data.put(key[1], tags.get(key[0]));
            }
        }
        return data;
    }

    /**
     * Only present tags are added, so a reply without CB yields a table without epb.
     */
    private static Hashtable<String, String> toPinData(Hashtable<String, String> tags) {
        Hashtable<String, String> data = new Hashtable<String, String>();
        if (tags.containsKey("CB")) {
            data.put("epb", tags.get("CB"));
        }
        if (tags.containsKey("C7")) {
            data.put("ksn", tags.get("C7"));
        }
        return data;
    }

    /**
     * Each E7 template in the reply is one CAPK; its fields are decoded on their own, and a field
     * the template lacks stays null.
     */
    private static List<CapkEntry> toCapkEntries(List<TlvItem> items) {
        List<CapkEntry> entries = new ArrayList<CapkEntry>();
        for (TlvItem item : items) {
            if (!item.tag.equals("E7")) {
                continue;
            }
            Hashtable<String, String> fields = TlvParser.decode(item.value);
            CapkEntry entry = new CapkEntry();
            entry.checksum = fields.get("DF824F");
            entry.exponent = fields.get("DF824D");
            entry.index = fields.get("9F22");
            entry.location = fields.get("DF824A");
            entry.modulus = fields.get("DF824E");
            entry.rid = fields.get("DF824B");
            entry.size = fields.get("DF8250");
            entries.add(entry);
        }
        return entries;
    }

    // 命令生成和发送
    void sendCommand(final byte[] commandName, final byte dataLength, final byte[] data) {
        // Queued without becoming pendingCommand, so a damaged reply to it resends whatever
        // command was last pending, or nothing.
        ApduCommand apduCommand = new ApduCommand(commandName, (byte) 0, dataLength, data);
        synchronized (lock) {
            if (commandQueue != null) {
                commandQueue.send(apduCommand);
            }
        }
    }

    /**
     * Same as above with no payload.
     */
    void sendCommand(final byte[] commandName, final byte dataLength) {
        sendCommand(commandName, dataLength, null);
    }

    // 重发当前命令，最多两次，之后报告错误
    void resendCommand(final byte responseErrorCode) {
        // Up to two resends per command, counted in commandIndex, which every operation resets
        // when it queues a new command. Without pendingCommand nothing is sent and the counter
        // stays where it is.
        if (commandIndex < 2) {
            if (pendingCommand != null) {
                commandIndex++;
                // A copy is sent, so the stored command keeps its own response code for any later
                // resend.
                ApduCommand apduCommand = pendingCommand.duplicate();
                apduCommand.setResponseCode(responseErrorCode);
                synchronized (lock) {
                    if (commandQueue != null) {
                        commandQueue.send(apduCommand);
                    }
                }
            }
        } else {
            // After two resends, codes 15 (framing or checksum) and 0 (the reader's result 15) end
            // in CRC_ERROR, any other code in COMM_ERROR. The counter is not reset here, so each
            // later damaged frame reports again until a new command is queued.
            if (responseErrorCode == 0x00 || responseErrorCode == 0x0f) {
                listener.onError(PosController.ErrorCode.CRC_ERROR, "");
            } else {
                listener.onError(PosController.ErrorCode.COMM_ERROR, "");
            }
        }
    }

    /**
     * Gate for most operations. The first two failures come with a callback; the audio failure
     * returns false without one from this method.
     */
    boolean checkDeviceReady() {
        if (commandQueue == null) {
            listener.onError(PosController.ErrorCode.COMM_LINK_UNINITIALIZED, "");
            return false;
        }
        if (!listener.isAudioReady()) {
            listener.onDeviceNotReady();
            return false;
        }

        // On the audio link with no audio device, readiness is probed once before giving up.
        if ((commandQueue.getMode() == PosController.ConnectionMode.AUDIO) && !commandQueue.audioReady && PosController.audioDevice == null) {
            commandQueue.checkAudioReady();
            if (!commandQueue.audioReady && PosController.audioDevice == null) {
                // Still not ready: false without a callback from this method.
                return false;
            }
        }
        return true;
    }

    /**
     * With PosController.audioDevice set, operations that have no forward to it refuse here with
     * CMD_NOT_SUPPORT.
     */
    boolean checkCommandSupported() {
        if (PosController.audioDevice != null) {
            listener.onError(PosController.ErrorCode.CMD_NOT_SUPPORT, "");
            return false;
        }
        return true;
    }

    /**
     * Sends a payload sized to the link's largest packet so the largest frame is exercised; the
     * reply needs no callback.
     */
    boolean sendPacketSizeTest() {
        if (!listener.isAudioReady()) {
            listener.onDeviceNotReady();
            return false;
        } else {
            // DF39 carries the link's maximum packet size, looked up in
            // CommandQueue.maxPacketSizes by the current mode.
            String tagString = HexUtil.encodeTlv(CommandQueue.maxPacketSizes.get(commandQueue.getMode()), "DF39");
            String dataStr = "";
            dataStr += tagString;

            // The filler brings the frame to the maximum: max - 10 - the DF39 TLV's bytes. With a
            // maximum of 1024 and a 5-byte DF39 TLV, 1009 filler bytes go out, byte i holding i
            // modulo 256.
            byte[] data = new byte[CommandQueue.maxPacketSizes.get(commandQueue.getMode()).intValue() - 10 - dataStr.length() / 2];
            for (int i = 0; i < data.length; i++) {
                data[i] = (byte) (i & 0xff);
            }
            String str = HexUtil.encodeTlv(data, "DF45");
            dataStr += str;

            // For the two version strings named, audioReady is cleared before the test, so the
            // next audio operation probes readiness again.
            if (version.equalsIgnoreCase("9.00.13.21") || version.equalsIgnoreCase("9.00.12.20")) {
                commandQueue.audioReady = false;
            }
            commandIndex = 0;
            pendingCommand = new ApduCommand(CommandCodes.PACKET_SIZE_TEST, (byte) 0, (byte) 0, HexUtil.hexToBytes(dataStr));
            synchronized (lock) {
                commandQueue.send(pendingCommand);
            }
            return true;
        }
    }

    /**
     * Sends the table entry at packetOffset; loadCommandTable calls it for the first entry,
     * handleCommand after each reply.
     */
    void sendEntryData() {
        synchronized (lock) {
            if (commandQueue == null) {
                listener.onError(PosController.ErrorCode.COMM_LINK_UNINITIALIZED, "");
            } else if (!listener.isAudioReady()) {
                listener.onDeviceNotReady();
            } else {
                String tagString = statusLabels[packetOffset];
                String msgString = errorMessages[packetOffset];
                String hashString = checksums[packetOffset];

                String dataStr = "";
                // Each string is hex with its length in bytes: a second string of 14 hex
                // characters goes out as "DF4F" + encodeLength(7) + the string.
                String str = "DF2E" + HexUtil.encodeLength(tagString.length() / 2) + tagString;
                dataStr += str;
                str = "DF4F" + HexUtil.encodeLength(msgString.length() / 2) + msgString;
                dataStr += str;
                str = "DF2B" + HexUtil.encodeLength(hashString.length() / 2) + hashString;
                dataStr += str;

                commandIndex = 0;
                pendingCommand = new ApduCommand(CommandCodes.LOAD_DATA, (byte) 0, (byte) 0, HexUtil.hexToBytes(dataStr));
                commandQueue.send(pendingCommand);
            }
        }
    }

    void sendNextExtraEntry() {
        // extraParamIndex is the cursor into extraParams. Each call sends one entry and advances it.
        // Once the entries are exhausted, or there are none, the collected responses are delivered
        // instead.
        if ((extraParams == null) || (extraParamIndex >= extraParams.length)) {
            // Delivers the table of stored replies; replies to the extra strings are not in it.
            listener.onReturnTlvData(responses);
        } else {
            synchronized (lock) {
                if (commandQueue == null) {
                    listener.onError(PosController.ErrorCode.COMM_LINK_UNINITIALIZED, "");
                } else if (!listener.isAudioReady()) {
                    listener.onDeviceNotReady();
                } else {
                    String dataStr = "";
                    String param = extraParams[extraParamIndex];
                    // Each extra string goes out alone as a DF2B TLV, and the cursor moves on
                    // before sending.
                    String str = "DF2B" + HexUtil.encodeLength(param.length() / 2) + param;
                    dataStr += str;
                    ++extraParamIndex;

                    commandIndex = 0;
                    pendingCommand = new ApduCommand(CommandCodes.LOAD_DATA, (byte) 0, (byte) 0, HexUtil.hexToBytes(dataStr));
                    commandQueue.send(pendingCommand);
                }
            }
        }
    }

    /**
     * offset is a block number, not a byte position; block n covers bytes from n * 512, up to 512
     * of them.
     */
    void sendPrintDataBlock(final int offset) {
        synchronized (lock) {
            if (commandQueue == null) {
                listener.onError(PosController.ErrorCode.COMM_LINK_UNINITIALIZED, "");
            } else if (!listener.isAudioReady()) {
                listener.onDeviceNotReady();
            } else {
                String dataStr = "";

                // DF8223 carries the index of the last block, not the count: 1300 bytes give 2.
                String countStr = HexUtil.encodeValue(Integer.valueOf((int) Math.ceil(printData.length / 512.0) - 1), Integer.class);
                String str = "DF8223" + HexUtil.encodeLength(countStr.length() / 2) + countStr;
                dataStr += str;

                String offsetStr = HexUtil.encodeValue(Integer.valueOf(offset), Integer.class);
                str = "DF8222" + HexUtil.encodeLength(offsetStr.length() / 2) + offsetStr;
                dataStr += str;

                // The last block is shorter: for 1300 bytes, block 2 takes 1300 - 1024 = 276
                // bytes.
                byte[] printDataBlock = new byte[Math.min(512, (printData.length - offset * 512))];
                System.arraycopy(printData, offset * 512, printDataBlock, 0, printDataBlock.length);
                String blockStr = HexUtil.encodeValue(printDataBlock, byte[].class);
                str = "DF1C" + HexUtil.encodeLength(blockStr.length() / 2) + blockStr;
                dataStr += str;

                commandIndex = 0;
                pendingCommand = new ApduCommand(CommandCodes.PRINT_DATA, (byte) 0, (byte) 0, HexUtil.hexToBytes(dataStr));
                commandQueue.send(pendingCommand);
            }
        }
    }

    /**
     * Asks the reader to go on without a PIN: PIN_ENTRY goes out with a zero-length DF28 TLV, and
     * its reply is reported through onReturnBypassResult.
     */
    void bypassPinEntry() {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                synchronized (lock) {
                    if (!checkDeviceReady()) {
                        return;
                    }
                    if (PosController.audioDevice != null) {
                        PosController.audioDevice.bypassPinEntry();
                    } else {
                        String dataStr = "";
                        String str = "DF28" + HexUtil.encodeLength(0) + "";
                        dataStr += str;

                        commandIndex = 0;
                        pendingCommand = new ApduCommand(CommandCodes.PIN_ENTRY, (byte) 0, (byte) 0, HexUtil.hexToBytes(dataStr));
                        commandQueue.send(pendingCommand);
                    }
                }
            }
        });
        thread.start();
    }

    /**
     * Ends a session on the caller's thread without lock; the queue is cleared only when
     * SessionState shows a session was started.
     */
    void stopSession() {
        if (PosController.audioDevice != null) {
            PosController.audioDevice.endSession();
        } else {
            if (SessionState.started) {
                commandQueue.clear();
                SessionState.end();
            }
        }
    }

    // 查卡接口
    void cancelCheckCard() {
        // Cancels whichever card-check command checkCard used, so the cancel matches what the
        // reader is running.
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                synchronized (lock) {
                    if (!checkDeviceReady()) {
                        return;
                    }
                    if (PosController.audioDevice != null) {
                        PosController.audioDevice.cancelCheckCard();
                    } else {
                        // cancelled was set by checkCard when it sent CHECK_CARD_SERIAL. On the
                        // serial link with this device model the cancel then targets that command,
                        // and clearing the flag sends any second cancel against CHECK_CARD.
                        if (listener.getConnectionMode() == PosController.ConnectionMode.SERIAL && PosController.getDeviceModel() == PosController.DeviceModel.WisePOS_SEVEN && cancelled) {
                            cancelled = false;
                            String dataStr = "";
                            // DF59 names the command to cancel by its id in hex; its length is the
                            // byte count of that id.
                            String code = HexUtil.toHexString(CommandCodes.CHECK_CARD_SERIAL);
                            String str = "DF59" + HexUtil.encodeLength(code.length() / 2) + code;
                            dataStr += str;

                            commandIndex = 0;
                            pendingCommand = new ApduCommand(CommandCodes.CANCEL_SERIAL, (byte) 0, (byte) 0, HexUtil.hexToBytes(dataStr));
                            commandQueue.send(pendingCommand);
                        } else {
                            String dataStr = "";
                            String code = HexUtil.toHexString(CommandCodes.CHECK_CARD);
                            String str = "DF59" + HexUtil.encodeLength(code.length() / 2) + code;
                            dataStr += str;

                            commandIndex = 0;
                            pendingCommand = new ApduCommand(CommandCodes.CANCEL, (byte) 0, (byte) 0, HexUtil.hexToBytes(dataStr));
                            commandQueue.send(pendingCommand);
                        }
                    }
                }
            }
        });
        thread.start();
    }

    /**
     * Refused when the audio device is set. The reply comes back through the CANCEL branch of
     * handleCommand as a CANCEL pin entry result.
     */
    void cancelGetPhoneNumber() {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                synchronized (lock) {
                    if (!checkDeviceReady()) {
                        return;
                    }
                    if (!checkCommandSupported()) {
                        return;
                    }
                    String dataStr = "";
                    // The cancel names GET_PHONE_NUMBER, the command startGetPhoneNumber sends.
                    String code = HexUtil.toHexString(CommandCodes.GET_PHONE_NUMBER);
                    String str = "DF59" + HexUtil.encodeLength(code.length() / 2) + code;
                    dataStr += str;

                    commandIndex = 0;
                    pendingCommand = new ApduCommand(CommandCodes.CANCEL, (byte) 0, (byte) 0, HexUtil.hexToBytes(dataStr));
                    commandQueue.send(pendingCommand);
                }
            }
        });
        thread.start();
    }

    void cancelPinEntry() {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                synchronized (lock) {
                    if (!checkDeviceReady()) {
                        return;
                    }
                    if (PosController.audioDevice != null) {
                        PosController.audioDevice.cancelPinEntry();
                    } else {
                        String dataStr = "";
                        String code;
                        // previousCommand is the command whose reply arrived last; when that was
                        // SECONDARY_PIN_ENTRY, that entry is the one cancelled.
                        if (previousCommand != null && Arrays.equals(previousCommand.getCommandId(), CommandCodes.SECONDARY_PIN_ENTRY)) {
                            code = HexUtil.toHexString(CommandCodes.SECONDARY_PIN_ENTRY);
                        } else {
                            code = HexUtil.toHexString(CommandCodes.PIN_ENTRY);
                        }
                        String str = "DF59" + HexUtil.encodeLength(code.length() / 2) + code;
                        dataStr += str;

                        commandIndex = 0;
                        pendingCommand = new ApduCommand(CommandCodes.CANCEL, (byte) 0, (byte) 0, HexUtil.hexToBytes(dataStr));
                        commandQueue.send(pendingCommand);
                    }
                }
            }
        });
        thread.start();
    }

    /**
     * Cancels the reader's application selection, or forwards to the audio device when one is set.
     */
    void cancelSelectApplication() {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                synchronized (lock) {
                    if (!checkDeviceReady()) {
                        return;
                    }
                    if (PosController.audioDevice != null) {
                        PosController.audioDevice.cancelSelectApplication();
                    } else {
                        String dataStr = "";
                        // handleCommand's CANCEL branch has no case for this id, so its reply
                        // fires no callback.
                        String code = HexUtil.toHexString(CommandCodes.SELECT_APPLICATION);
                        String str = "DF59" + HexUtil.encodeLength(code.length() / 2) + code;
                        dataStr += str;

                        commandIndex = 0;
                        pendingCommand = new ApduCommand(CommandCodes.CANCEL, (byte) 0, (byte) 0, HexUtil.hexToBytes(dataStr));
                        commandQueue.send(pendingCommand);
                    }
                }
            }
        });
        thread.start();
    }

    /**
     * Cancels the amount request; the CANCEL reply naming SET_AMOUNT reports
     * onReturnAmountConfirmResult(false).
     */
    void cancelSetAmount() {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                synchronized (lock) {
                    if (!checkDeviceReady()) {
                        return;
                    }
                    if (PosController.audioDevice != null) {
                        PosController.audioDevice.cancelSetAmount();
                    } else {
                        String dataStr = "";
                        String code = HexUtil.toHexString(CommandCodes.SET_AMOUNT);
                        String str = "DF59" + HexUtil.encodeLength(code.length() / 2) + code;
                        dataStr += str;

                        commandIndex = 0;
                        pendingCommand = new ApduCommand(CommandCodes.CANCEL, (byte) 0, (byte) 0, HexUtil.hexToBytes(dataStr));
                        commandQueue.send(pendingCommand);
                    }
                }
            }
        });
        thread.start();
    }

    /**
     * Starts card detection; the CHECK_CARD or CHECK_CARD_SERIAL reply reaches onCardDetected with
     * the decoded card fields.
     */
    void checkCard(final Hashtable<String, Object> checkCardTags) {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                synchronized (lock) {
                    if (!checkDeviceReady()) {
                        return;
                    }
                    if (PosController.audioDevice != null) {
                        try {
                            // The audio device takes its own mode values, so the enum is replaced
                            // in the caller's table before forwarding; a wrong type or a failure
                            // inside the device call ends in INPUT_INVALID.
                            PosController.CheckCardMode checkCardMode = (PosController.CheckCardMode) checkCardTags.get("checkCardMode");
                            if (checkCardMode != null) {
                                checkCardTags.put("checkCardMode", ModeConverter.convertCheckCardMode(checkCardMode));
                            }

                            PosController.audioDevice.checkCard(checkCardTags);
                        } catch (Exception e) {
                            listener.onError(PosController.ErrorCode.INPUT_INVALID, "");
                        }
                    } else {
                        String dataStr = "";

                        // 标签-长度拼接 放在依次命令的标签值前面
                        String lengthTagStr = HexUtil.encodeTlv(CommandQueue.maxPacketSizes.get(commandQueue.getMode()), "DF39");
                        // DF39 with the link's maximum packet size leads every card-check payload.
                        dataStr += lengthTagStr;
                        // Cleared before cardType is read, so a flag from an earlier check never
                        // carries over.
                        cancelled = false;

                        // 标签-值拼接
                        if (checkCardTags != null) {
                            try {
                                Object checkCardModeObj = checkCardTags.get("checkCardMode");
                                if (checkCardModeObj != null) {
                                    // encodeTlv returning null for a value aborts the whole command
                                    // with INPUT_INVALID, and nothing is sent. Tags are appended
                                    // in this fixed code order, whatever order the table holds.
                                    String checkCardModeStr = HexUtil.encodeTlv(checkCardModeObj, "DF0E");
                                    if (checkCardModeStr == null) {
                                        listener.onError(PosController.ErrorCode.INPUT_INVALID, "");
                                        return;
                                    } else {
                                        dataStr += checkCardModeStr;
                                    }
                                }

                                // Each optional field is appended only when the caller's table
                                // holds it, after the mode and in the order of the code below.
                                Object checkCardTimeoutObj = checkCardTags.get("checkCardTimeout");
                                if (checkCardTimeoutObj != null) {
                                    String checkCardTimeoutStr = HexUtil.encodeTlv(checkCardTimeoutObj, "DF60");
                                    if (checkCardTimeoutStr == null) {
                                        listener.onError(PosController.ErrorCode.INPUT_INVALID, "");
                                        return;
                                    } else {
                                        dataStr += checkCardTimeoutStr;
                                    }
                                }

                                Object orderIDObj = checkCardTags.get("orderID");
                                if (orderIDObj != null) {
                                    String orderIDStr = HexUtil.encodeTlv(orderIDObj, "DF21");
                                    if (orderIDStr == null) {
                                        listener.onError(PosController.ErrorCode.INPUT_INVALID, "");
                                        return;
                                    } else {
                                        dataStr += orderIDStr;
                                    }
                                }

                                Object randomNumberObj = checkCardTags.get("randomNumber");
                                if (randomNumberObj != null) {
                                    String randomNumberStr = HexUtil.encodeTlv(randomNumberObj, "CA");
                                    if (randomNumberStr == null) {
                                        listener.onError(PosController.ErrorCode.INPUT_INVALID, "");
                                        return;
                                    } else {
                                        dataStr += randomNumberStr;
                                    }
                                }

                                Object encPinKeyObj = checkCardTags.get("encPinKey");
                                if (encPinKeyObj != null) {
                                    String encryptedPinKeyStr = HexUtil.encodeTlv(encPinKeyObj, "DF8254");
                                    if (encryptedPinKeyStr == null) {
                                        listener.onError(PosController.ErrorCode.INPUT_INVALID, "");
                                        return;
                                    } else {
                                        dataStr += encryptedPinKeyStr;
                                    }
                                }

                                Object encDataKeyObj = checkCardTags.get("encDataKey");
                                if (encDataKeyObj != null) {
                                    String encDataKeyStr = HexUtil.encodeTlv(encDataKeyObj, "DF8255");
                                    if (encDataKeyStr == null) {
                                        listener.onError(PosController.ErrorCode.INPUT_INVALID, "");
                                        return;
                                    } else {
                                        dataStr += encDataKeyStr;
                                    }
                                }

                                Object encMacKeyObj = checkCardTags.get("encMacKey");
                                if (encMacKeyObj != null) {
                                    String encryptedMacKeyStr = HexUtil.encodeTlv(encMacKeyObj, "DF8256");
                                    if (encryptedMacKeyStr == null) {
                                        listener.onError(PosController.ErrorCode.INPUT_INVALID, "");
                                        return;
                                    } else {
                                        dataStr += encryptedMacKeyStr;
                                    }
                                }

                                Object amountObj = checkCardTags.get("amount");
                                if (amountObj != null) {
                                    String amountStr = HexUtil.encodeTlv(amountObj, "9F02");
                                    if (amountStr == null) {
                                        listener.onError(PosController.ErrorCode.INPUT_INVALID, "");
                                        return;
                                    } else {
                                        dataStr += amountStr;
                                    }
                                }

                                // data and qrCodeData come last, after the key fields.
                                Object dataObj = checkCardTags.get("data");
                                if (dataObj != null) {
                                    String dataStr2 = HexUtil.encodeTlv(dataObj, "DF8314");
                                    if (dataStr2 == null) {
                                        listener.onError(PosController.ErrorCode.INPUT_INVALID, "");
                                        return;
                                    } else {
                                        dataStr += dataStr2;
                                    }
                                }

                                Object qrCodeDataObj = checkCardTags.get("qrCodeData");
                                if (qrCodeDataObj != null) {
                                    String qrCodeDataStr = HexUtil.encodeTlv(qrCodeDataObj, "DF851F");
                                    if (qrCodeDataStr == null) {
                                        listener.onError(PosController.ErrorCode.INPUT_INVALID, "");
                                        return;
                                    } else {
                                        dataStr += qrCodeDataStr;
                                    }
                                }

                                // cardType is not encoded into the payload; it only decides which
                                // command variant is sent below.
                                Object cardTypeObj = checkCardTags.get("cardType");
                                if (cardTypeObj != null) {
                                    // cardType 0, given as Integer 0 or a String that parses as 0,
                                    // sets cancelled; a failure to parse is swallowed and leaves
                                    // the flag clear.
                                    try {
                                        if (cardTypeObj instanceof Integer) {
                                            if ((Integer) cardTypeObj == 0x00) {
                                                cancelled = true;
                                            }
                                        } else if (cardTypeObj instanceof String) {
                                            if (Integer.parseInt(((String) cardTypeObj)) == 0x00) {
                                                cancelled = true;
                                            }
                                        }
                                    } catch (Exception e) {
                                    }
                                }
                            } catch (Exception e) {
                                // Any exception while encoding, such as a value of the wrong type,
                                // ends in INPUT_INVALID and nothing is sent.
                                listener.onError(PosController.ErrorCode.INPUT_INVALID, "");
                                return;
                            }
                        }

                        // A card check clears paused, so a later GET_EMV_CARD_DATA reply reports
                        // card data rather than the card number.
                        paused = false;
                        commandIndex = 0;
                        // CHECK_CARD_SERIAL is chosen only on the serial link, with this device
                        // model and cardType 0; cancelCheckCard makes the same test.
                        if (listener.getConnectionMode() == PosController.ConnectionMode.SERIAL && PosController.getDeviceModel() == PosController.DeviceModel.WisePOS_SEVEN && cancelled) {
                            pendingCommand = new ApduCommand(CommandCodes.CHECK_CARD_SERIAL, (byte) 0, (byte) 0, HexUtil.hexToBytes(dataStr));
                        } else {
                            pendingCommand = new ApduCommand(CommandCodes.CHECK_CARD, (byte) 0, (byte) 0, HexUtil.hexToBytes(dataStr));
                        }
                        commandQueue.send(pendingCommand);
                    }
                }
            }
        });
        thread.start();
    }

    /**
     * Cancels account selection through CANCEL naming ACCOUNT_SELECTION; the reply reaches
     * onReturnDisableAccountSelectionResult. Refused when the audio device is set.
     */
    void disableAccountSelection() {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                synchronized (lock) {
                    if (!checkDeviceReady()) {
                        return;
                    }
                    if (!checkCommandSupported()) {
                        return;
                    }
                    String dataStr = "";
                    String code = HexUtil.toHexString(CommandCodes.ACCOUNT_SELECTION);
                    String str = "DF59" + HexUtil.encodeLength(code.length() / 2) + code;
                    dataStr += str;

                    commandIndex = 0;
                    pendingCommand = new ApduCommand(CommandCodes.CANCEL, (byte) 0, (byte) 0, HexUtil.hexToBytes(dataStr));
                    commandQueue.send(pendingCommand);
                }
            }
        });
        thread.start();
    }

    /**
     * Cancels amount input through CANCEL naming INPUT_AMOUNT; the reply reaches
     * onReturnDisableInputAmountResult.
     */
    void disableInputAmount() {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                synchronized (lock) {
                    if (!checkDeviceReady()) {
                        return;
                    }
                    if (!checkCommandSupported()) {
                        return;
                    }
                    String dataStr = "";
                    String code = HexUtil.toHexString(CommandCodes.INPUT_AMOUNT);
                    String str = "DF59" + HexUtil.encodeLength(code.length() / 2) + code;
                    dataStr += str;

                    commandIndex = 0;
                    pendingCommand = new ApduCommand(CommandCodes.CANCEL, (byte) 0, (byte) 0, HexUtil.hexToBytes(dataStr));
                    commandQueue.send(pendingCommand);
                }
            }
        });
        thread.start();
    }



  /**
   * Builds and queues the display-prompt command on a new thread and returns at once. Failures are
   * reported through listener.onError, never thrown. promptData (a hex String) and option (a
   * DisplayMode) are required, timeout is optional. Tags are appended in the order DF8522, DF8523,
   * DF8521.
   */
  void displayPrompt(final Hashtable<String,Object> messageTable) {
    new Thread(new Runnable() {
      public void run() {
        synchronized (lock) {
          if (!checkDeviceReady()) {
            return;
          }
          if (!checkCommandSupported()) {
            return;
          }
          String data = "";
          Object promptData = messageTable.get("promptData");
          if (promptData != null) {
            // promptData must be a String of valid hex; any other type is rejected before
            // encoding.
            if (!(promptData instanceof String) || !HexUtil.isValidHex((String)promptData)) {
              listener.onError(PosController.ErrorCode.INPUT_INVALID, "Invalid HEX string (promptData)");
              return;
            }
            String promptData_hexString = HexUtil.encodeTlv(promptData, "DF8522");
            if (promptData_hexString != null) {
              data += promptData_hexString;
            } else {
              listener.onError(PosController.ErrorCode.INPUT_INVALID, "Invalid promptData");
              return;
            }
          } else {
            listener.onError(PosController.ErrorCode.INPUT_INVALID, "promptData is missing");
            return;
          }

          Object option = messageTable.get("option");
          if (option != null) {
            if (!(option instanceof PosController.DisplayMode)) {
              listener.onError(PosController.ErrorCode.INPUT_INVALID, "Invalid option");
              return;
            }

            // displayMode is stored on the listener before encoding and stays set even if a later
            // check rejects the call.
            listener.displayMode = (PosController.DisplayMode)option;

            String option_hexString = HexUtil.encodeTlv(option, "DF8523");
            if (option_hexString != null) {
              data += option_hexString;
            } else {
              listener.onError(PosController.ErrorCode.INPUT_INVALID, "Invalid option");
              return;
            }
          } else {
            listener.onError(PosController.ErrorCode.INPUT_INVALID, "option is missing");
            return;
          }

          Object timeout = messageTable.get("timeout");
          if (timeout != null) {
            // In DISPLAY_ONLY_WITHOUT_TIMEOUT mode the timeout goes out as 0, whatever the caller
            // gave.
            String timeout_hexString = (listener.displayMode == PosController.DisplayMode.DISPLAY_ONLY_WITHOUT_TIMEOUT ? HexUtil.encodeTlv("0", "DF8521") : HexUtil.encodeTlv(timeout, "DF8521"));
            if (timeout_hexString != null) {
              data += timeout_hexString;
            } else {
              listener.onError(PosController.ErrorCode.INPUT_INVALID, "Invalid timeout");
              return;
            }
          } else if (listener.displayMode == PosController.DisplayMode.DISPLAY_ONLY_WITHOUT_TIMEOUT) {
            // Without a caller timeout that mode still sends 0; other modes then send no DF8521 at
            // all.
            String timeout_hexString =  HexUtil.encodeTlv("0", "DF8521");
            if (timeout_hexString != null) {
              data += timeout_hexString;
            } else {
              listener.onError(PosController.ErrorCode.INPUT_INVALID, "Invalid timeout");
              return;
            }
          }

          // command
          commandIndex = 0;
          // The reply reaches onConfirmResult or onDeviceDisplayingPrompt depending on its
          // outcome.
          pendingCommand = new ApduCommand(CommandCodes.DISPLAY_PROMPT, (byte) 0, (byte) 0, HexUtil.hexToBytes(data));
          commandQueue.send(pendingCommand);
        }
      }
    }).start();
  }

  /**
   * Cancels a shown prompt; the reply reaches onConfirmResult, with CANCELLED_BY_COMMAND when it
   * carries no usable outcome.
   */
  void cancelDisplayPrompt() {
    new Thread(new Runnable() {
      public void run() {
        synchronized (lock) {
          if (!checkDeviceReady()) {
            return;
          }
          if (!checkCommandSupported()) {
            return;
          }
          String data = "";
          String originalCommand_hexString = HexUtil.toHexString(CommandCodes.DISPLAY_PROMPT);
          // The TLV length counts bytes, not hex characters. A code that yields 4 hex characters
          // gives length 4/2 = 2, so the value is "DF59" + encodeLength(2) + those 4 characters.
          String originalCommand_length_hexString = HexUtil.encodeLength(originalCommand_hexString.length()/2);
          String originalCommand_value_hexString = "DF59"+ originalCommand_length_hexString + originalCommand_hexString;
          data += originalCommand_value_hexString;

          // command
          commandIndex = 0;
          pendingCommand = new ApduCommand(CommandCodes.CANCEL_DISPLAY_PROMPT, (byte) 0, (byte) 0, HexUtil.hexToBytes(data));
          commandQueue.send(pendingCommand);
        }
      }
    }).start();
  }

  /**
   * The number of account types and the selection timeout are both required. The first reply
   * acknowledges enabling; a later reply carrying CD reports the cardholder's choice.
   */
  void enableAccountSelection (final Hashtable<String,Object> messageTable) {
    new Thread(new Runnable() {
      public void run() {
        // command data
        synchronized (lock) {
          if (!checkDeviceReady()) {
            return;
          }
          if (!checkCommandSupported()) {
            return;
          }
          String data = "";
          Object numberOfAccountTypes = messageTable.get("numberOfAccountTypes");
          if (numberOfAccountTypes == null) {
            // A second spelling of the key is read only when the first is absent, so the first
            // wins when both are present.
            numberOfAccountTypes = messageTable.get("numberOfAccounTypes");
          }
          if (numberOfAccountTypes != null) {
            String numberOfAccountTypes_hexString = HexUtil.encodeTlv(numberOfAccountTypes, "DF860D");
            if (numberOfAccountTypes_hexString != null) {
              data += numberOfAccountTypes_hexString;
            } else {
              listener.onError(PosController.ErrorCode.INPUT_INVALID, "");
              return;
            }
          } else {
            listener.onError(PosController.ErrorCode.INPUT_INVALID, "");
            return;
          }

          // The selection timeout is required as well; encodeTlv decides which value types it
          // accepts.
          Object selectionTimeout = messageTable.get("selectionTimeout");
          if (selectionTimeout != null) {
            String selectionTimeout_hexString = HexUtil.encodeTlv(selectionTimeout, "DF860B");
            if (selectionTimeout_hexString != null) {
              data += selectionTimeout_hexString;
            } else {
              listener.onError(PosController.ErrorCode.INPUT_INVALID, "");
              return;
            }
          } else {
            listener.onError(PosController.ErrorCode.INPUT_INVALID, "");
            return;
          }

          // command
          commandIndex = 0;
          pendingCommand = new ApduCommand(CommandCodes.ENABLE_ACCOUNT_SELECTION, (byte) 0, (byte) 0, HexUtil.hexToBytes(data));
          commandQueue.send(pendingCommand);
        }
      }
    }).start();
  }

  /**
   * Builds the amount input request in a fixed tag order: input type, tips, 5F36 exponent, DF32
   * characters, 5F2A currency code, DF65 timeout, 9F02 amount. The entered amount comes back later
   * through the 9F02 branch of handleCommand.
   */
  void enableInputAmount (final Hashtable<String,Object> messageTable) {
    new Thread(new Runnable() {
      public void run() {
        synchronized (lock) {
          if (!checkDeviceReady()) {
            return;
          }
          if (!checkCommandSupported()) {
            return;
          }
          String data = "";
          // command data
          PosController.AmountType amountInputType = null;
          Object amountInputType_object = messageTable.get("amountInputType");
          if (amountInputType_object != null) {
            // When amountInputType is absent, amountInputType stays null and no tips of either
            // kind are read.
            String amountInputType_hexString = HexUtil.encodeTlv(amountInputType_object, "DF851E");
            if (amountInputType_hexString != null) {
              data += amountInputType_hexString;
              amountInputType = (PosController.AmountType)amountInputType_object;
            } else {
              listener.onError(PosController.ErrorCode.INPUT_INVALID, "Invalid amountInputType");
              return;
            }
          }

          if (amountInputType == PosController.AmountType.AMOUNT_AND_TIPS) {
            Object tipsAmount_object;
            tipsAmount_object = messageTable.get("tipsAmount1");
            if (tipsAmount_object != null) {
              int[] errorCode = new int[1];
              // Fixed tip amounts are encoded with the currency code and exponent. buildTlv
              // reports through errorCode: 2 missing currency code, 4 bad exponent, 5 exponent out
              // of range, 6 bad amount pattern; any other failure gives a generic message.
              String tipsAmount_hexString = HexUtil.buildTlv(tipsAmount_object, "DF852D", messageTable.get("currencyCode"), messageTable.get("currencyExponent"), errorCode);
              if (tipsAmount_hexString == null && errorCode[0] == 2) {
                listener.onError(PosController.ErrorCode.INPUT_INVALID, "currencyCode is missing");
                return;
              } else if (tipsAmount_hexString == null && errorCode[0] == 4) {
                listener.onError(PosController.ErrorCode.INPUT_INVALID, "Invalid currencyExponent");
                return;
              } else if (tipsAmount_hexString == null && errorCode[0] == 5) {
                listener.onError(PosController.ErrorCode.INPUT_INVALID, "currencyExponent is out of range");
                return;
              } else if (tipsAmount_hexString == null && errorCode[0] == 6) {
                listener.onError(PosController.ErrorCode.INPUT_INVALID, "Invalid tipsAmount1 pattern");
                return;
              } else if (tipsAmount_hexString != null) {
                data += tipsAmount_hexString;
              } else {
                listener.onError(PosController.ErrorCode.INPUT_INVALID, "Invalid tipsAmount1");
                return;
              }
            }

            tipsAmount_object = messageTable.get("tipsAmount2");
            if (tipsAmount_object != null) {
              int[] errorCode = new int[1];
              String tipsAmount_hexString = HexUtil.buildTlv(tipsAmount_object, "DF852E", messageTable.get("currencyCode"), messageTable.get("currencyExponent"), errorCode);
              if (tipsAmount_hexString == null && errorCode[0] == 2) {
                listener.onError(PosController.ErrorCode.INPUT_INVALID, "currencyCode is missing");
                return;
              } else if (tipsAmount_hexString == null && errorCode[0] == 4) {
                listener.onError(PosController.ErrorCode.INPUT_INVALID, "Invalid currencyExponent");
                return;
              } else if (tipsAmount_hexString == null && errorCode[0] == 5) {
                listener.onError(PosController.ErrorCode.INPUT_INVALID, "currencyExponent is out of range");
                return;
              } else if (tipsAmount_hexString == null && errorCode[0] == 6) {
                listener.onError(PosController.ErrorCode.INPUT_INVALID, "Invalid tipsAmount2 pattern");
                return;
              } else if (tipsAmount_hexString != null) {
                data += tipsAmount_hexString;
              } else {
                listener.onError(PosController.ErrorCode.INPUT_INVALID, "Invalid tipsAmount2");
                return;
              }
            }

            tipsAmount_object = messageTable.get("tipsAmount3");
            if (tipsAmount_object != null) {
              int[] errorCode = new int[1];
              String tipsAmount_hexString = HexUtil.buildTlv(tipsAmount_object, "DF852F", messageTable.get("currencyCode"), messageTable.get("currencyExponent"), errorCode);
              if (tipsAmount_hexString == null && errorCode[0] == 2) {
                listener.onError(PosController.ErrorCode.INPUT_INVALID, "currencyCode is missing");
                return;
              } else if (tipsAmount_hexString == null && errorCode[0] == 4) {
                listener.onError(PosController.ErrorCode.INPUT_INVALID, "Invalid currencyExponent");
                return;
              } else if (tipsAmount_hexString == null && errorCode[0] == 5) {
                listener.onError(PosController.ErrorCode.INPUT_INVALID, "currencyExponent is out of range");
                return;
              } else if (tipsAmount_hexString == null && errorCode[0] == 6) {
                listener.onError(PosController.ErrorCode.INPUT_INVALID, "Invalid tipsAmount3 pattern");
                return;
              } else if (tipsAmount_hexString != null) {
                data += tipsAmount_hexString;
              } else {
                listener.onError(PosController.ErrorCode.INPUT_INVALID, "Invalid tipsAmount3");
                return;
              }
            }
          } else if (amountInputType == PosController.AmountType.AMOUNT_AND_TIPS_IN_PERCENTAGE) {
            Object tipsPercentage_object;
            // Tip percentages need no currency and are encoded as given, each one optional.
            tipsPercentage_object = messageTable.get("tipsPercentage1");
            if (tipsPercentage_object != null) {
              String tipsPercentage_hexString = HexUtil.encodeTlv(tipsPercentage_object, "DF8542");
              if (tipsPercentage_hexString != null) {
                data += tipsPercentage_hexString;
              } else {
                listener.onError(PosController.ErrorCode.INPUT_INVALID, "Invalid tipsPercentage1");
                return;
              }
            }

            tipsPercentage_object = messageTable.get("tipsPercentage2");
            if (tipsPercentage_object != null) {
              String tipsPercentage_hexString = HexUtil.encodeTlv(tipsPercentage_object, "DF8543");
              if (tipsPercentage_hexString != null) {
                data += tipsPercentage_hexString;
              } else {
                listener.onError(PosController.ErrorCode.INPUT_INVALID, "Invalid tipsPercentage2");
                return;
              }
            }

            tipsPercentage_object = messageTable.get("tipsPercentage3");
            if (tipsPercentage_object != null) {
              String tipsPercentage_hexString = HexUtil.encodeTlv(tipsPercentage_object, "DF8544");
              if (tipsPercentage_hexString != null) {
                data += tipsPercentage_hexString;
              } else {
                listener.onError(PosController.ErrorCode.INPUT_INVALID, "Invalid tipsPercentage3");
                return;
              }
            }
          }

          // Set when 5F36 is written here, so the currency code below is cut before any exponent
          // TLV of its own.
          boolean retrieveCurrencyExponent = false;

          Object currencyExponent = messageTable.get("currencyExponent");
          if (currencyExponent != null) {
            String currencyExponent_hexString = HexUtil.encodeTlv(currencyExponent, "5F36");
            if (currencyExponent_hexString != null) {
              data += currencyExponent_hexString;
              retrieveCurrencyExponent = true;
            } else {
              listener.onError(PosController.ErrorCode.INPUT_INVALID, "Invalid currencyExponent");
              return;
            }
          } else if (amountInputType == PosController.AmountType.AMOUNT_AND_TIPS || amountInputType == PosController.AmountType.AMOUNT_AND_TIPS_IN_PERCENTAGE) {
            // Both tip types need an exponent; plain amounts may go without one.
            listener.onError(PosController.ErrorCode.INPUT_INVALID, "Missing currencyExponent");
            return;
          }

          Object currencyCharacters = messageTable.get("currencyCharacters");
          if (currencyCharacters != null) {
            // Currency characters are optional and placed before the currency code.
            String currencyCharacters_hexString = HexUtil.encodeTlv(currencyCharacters, "DF32");
            if (currencyCharacters_hexString != null) {
              data += currencyCharacters_hexString;
            } else {
              listener.onError(PosController.ErrorCode.INPUT_INVALID, "Invalid currencyCharacters");
              return;
            }
          }

          Object currencyCode = messageTable.get("currencyCode");
          if (currencyCode != null) {
            String currencyCode_hexString = HexUtil.encodeTlv(currencyCode, "5F2A");
            if (currencyCode_hexString != null) {
              if (retrieveCurrencyExponent) {
                // Everything from the first "5F36" in the encoded currency code is dropped, so the
                // payload keeps only the exponent TLV added above. Text of the form "5F2A" +
                // length + code + "5F36..." keeps only the part before "5F36".
                currencyCode_hexString = currencyCode_hexString.substring(0, currencyCode_hexString.indexOf("5F36"));
              }
              data += currencyCode_hexString;
            } else {
              listener.onError(PosController.ErrorCode.INPUT_INVALID, "Invalid currencyCode");
              return;
            }
          } else {
            // A currency code is always required, even without any amount in the table.
            listener.onError(PosController.ErrorCode.INPUT_INVALID, "Missing currencyCode");
            return;
          }

          Object setAmountTimeout = messageTable.get("setAmountTimeout");
          if (setAmountTimeout != null) {
            String setAmountTimeout_hexString = HexUtil.encodeTlv(setAmountTimeout, "DF65");
            if (setAmountTimeout_hexString != null) {
              data += setAmountTimeout_hexString;
            } else {
              listener.onError(PosController.ErrorCode.INPUT_INVALID, "Invalid setAmountTimeout");
              return;
            }
          }

          Object amount = messageTable.get("amount");
          if (amount != null) {
            int[] errorCode = new int[1];
            // The amount uses the same buildTlv error codes as the tips; codes 2, 4, 5 and 6 each
            // return with their own message.
            String amount_hexString = HexUtil.buildTlv(amount, "9F02", messageTable.get("currencyCode"), messageTable.get("currencyExponent"), errorCode);
            if (amount_hexString == null && errorCode[0] == 2) {
              listener.onError(PosController.ErrorCode.INPUT_INVALID, "currencyCode is missing");
              return;
            } else if (amount_hexString == null && errorCode[0] == 4) {
              listener.onError(PosController.ErrorCode.INPUT_INVALID, "Invalid currencyExponent");
              return;
            } else if (amount_hexString == null && errorCode[0] == 5) {
              listener.onError(PosController.ErrorCode.INPUT_INVALID, "currencyExponent is out of range");
              return;
            } else if (amount_hexString == null && errorCode[0] == 6) {
              listener.onError(PosController.ErrorCode.INPUT_INVALID, "Invalid tipsAmount1 pattern");
              return;
            } else if (amount_hexString != null) {
              data += amount_hexString;
            } else {
              listener.onError(PosController.ErrorCode.INPUT_INVALID, "Invalid amount");
              return;
            }
          }

          // command
          commandIndex = 0;
          pendingCommand = new ApduCommand(CommandCodes.ENABLE_INPUT_AMOUNT, (byte) 0, (byte) 0, HexUtil.hexToBytes(data));
          commandQueue.send(pendingCommand);
        }
      }
    }).start();
  }

  /**
   * Asks the reader to encrypt data with the caller's settings; the reply's C8 becomes encData and
   * C7 ksn.
   */
  void encryptDataWithSettings(final Hashtable<String,Object> messageTable) {
    new Thread(new Runnable() {
      public void run() {
        synchronized (lock) {
          if (!checkDeviceReady()) {
            return;
          }
          // The audio device takes only the data string; other settings are not forwarded, and a
          // missing or non-String data value is INPUT_INVALID.
          if (PosController.audioDevice != null) {
            if (messageTable.containsKey("data")) {
              try {
                PosController.audioDevice.processData((String)messageTable.get("data"));
              } catch (Exception e) {
                listener.onError(PosController.ErrorCode.INPUT_INVALID, "");
              }
            } else {
              listener.onError(PosController.ErrorCode.INPUT_INVALID, "");
            }

          } else {
            String data = "";
            // command data
            String method_hexString = HexUtil.encodeTlv(CommandQueue.maxPacketSizes.get(commandQueue.getMode()), "DF39");
            // DF39 with the link's maximum packet size leads the payload.
            data += method_hexString;

            Object plainData = messageTable.get("data");
            if (plainData != null) {
              String plainData_hexString =  HexUtil.encodeTlv(plainData, "DF1E");
              if (plainData_hexString != null) {
                data += plainData_hexString;
              } else {
                listener.onError(PosController.ErrorCode.INPUT_INVALID, "");
                return;
              }
            }

            Object randomNumber = messageTable.get("randomNumber");
            if (randomNumber != null) {
              String randomNumber_hexString = HexUtil.encodeTlv(randomNumber, "CA");
              if (randomNumber_hexString != null) {
                data += randomNumber_hexString;
              } else {
                listener.onError(PosController.ErrorCode.INPUT_INVALID, "");
                return;
              }
            }

            Object encryptionMethod = messageTable.get("encryptionMethod");
            Object encryptionKeySource = messageTable.get("encryptionKeySource");
            Object encryptionPaddingMethod = messageTable.get("encryptionPaddingMethod");
            Object macLength = messageTable.get("macLength");
            // The four settings are encoded together by one call when any of them is present;
            // absent ones are passed as null.
            if (encryptionMethod != null || encryptionKeySource != null || encryptionPaddingMethod != null || macLength != null) {
              String encryption_hexString = HexUtil.buildEncryptionSettingsTlv(encryptionMethod, encryptionKeySource, encryptionPaddingMethod, macLength);
              if (encryption_hexString != null) {
                data += encryption_hexString;
              } else {
                listener.onError(PosController.ErrorCode.INPUT_INVALID, "");
                return;
              }
            }

            Object encWorkingKey = messageTable.get("encWorkingKey");
            Object kcvOfWorkingKey = messageTable.get("kcvOfWorkingKey");
            if (encWorkingKey != null) {
              // The working key and its check value are encoded together; kcvOfWorkingKey may be
              // null.
              String encWorkingKey_hexString = HexUtil.buildTlv(encWorkingKey, kcvOfWorkingKey);
              if (encWorkingKey_hexString != null) {
                data += encWorkingKey_hexString;
              } else {
                listener.onError(PosController.ErrorCode.INPUT_INVALID, "");
                return;
              }
            }

            Object keyUsage = messageTable.get("keyUsage");
            if (keyUsage != null) {
              String keyUsage_hexString = HexUtil.encodeTlv(keyUsage, "DF5A");
              if (keyUsage_hexString != null) {
                data += keyUsage_hexString;
              } else {
                listener.onError(PosController.ErrorCode.INPUT_INVALID, "");
                return;
              }
            }

            Object initialVector = messageTable.get("initialVector");
            if (initialVector != null) {
              String initialVector_hexString = HexUtil.encodeTlv(initialVector, "DF1D");
              if (initialVector_hexString != null) {
                data += initialVector_hexString;
              } else {
                listener.onError(PosController.ErrorCode.INPUT_INVALID, "");
                return;
              }
            }

            // command
            commandIndex = 0;
            pendingCommand = new ApduCommand(CommandCodes.ENCRYPT_DATA_WITH_SETTINGS, (byte) 0, (byte) 0, HexUtil.hexToBytes(data));
            commandQueue.send(pendingCommand);
          }
        }
      }
    }).start();
  }






	/**
	 * Requests an encrypted PIN block; the reply reaches onReturnEncryptPinResult with epb and
	 * ksn.
	 */
	void encryptPin(final Hashtable<String, Object> inputMap) {
		(new Thread(new Runnable() {
			public void run() {
				synchronized (lock) {
					if (!checkDeviceReady()) {
						return;
					}

					if (PosController.audioDevice != null) {
						PosController.audioDevice.encryptPin(inputMap);
						return;
					}

					String commandData = "";
					try {
						// Every field is optional; with a null table or no fields, ENCRYPT_PIN
						// goes out with an empty payload.
						if (inputMap != null) {
							Object object;
							String hexString;

							object = inputMap.get("pin");
							if (object != null) {
								hexString = HexUtil.encodeTlv(object, "DF28");
								if (hexString == null) {
									listener.onError(PosController.ErrorCode.INPUT_INVALID, "Invalid pin");
									return;
								} else {
									commandData += hexString;
								}
							}

							object = inputMap.get("pan");
							if (object != null) {
								hexString = HexUtil.encodeTlv(object, "DF03");
								if (hexString == null) {
									listener.onError(PosController.ErrorCode.INPUT_INVALID, "Invalid pan");
									return;
								} else {
									commandData += hexString;
								}
							}

							object = inputMap.get("randomNumber");
							if (object != null) {
								hexString = HexUtil.encodeTlv(object, "CA");
								if (hexString == null) {
									listener.onError(PosController.ErrorCode.INPUT_INVALID, "Invalid randomNumber");
									return;
								} else {
									commandData += hexString;
								}
							}

							object = inputMap.get("encPinKey");
							if (object != null) {
								hexString = HexUtil.encodeTlv(object, "DF8254");
								if (hexString == null) {
									listener.onError(PosController.ErrorCode.INPUT_INVALID, "Invalid encPinKey");
									return;
								} else {
									commandData += hexString;
								}
							}

							object = inputMap.get("encDataKey");
							if (object != null) {
								hexString = HexUtil.encodeTlv(object, "DF8255");
								if (hexString == null) {
									listener.onError(PosController.ErrorCode.INPUT_INVALID, "Invalid encDataKey");
									return;
								} else {
									commandData += hexString;
								}
							}

							object = inputMap.get("encMacKey");
							if (object != null) {
								hexString = HexUtil.encodeTlv(object, "DF8256");
								if (hexString == null) {
									listener.onError(PosController.ErrorCode.INPUT_INVALID, "Invalid encMacKey");
									return;
								} else {
									commandData += hexString;
								}
							}
						}
					} catch (Exception ex) {
						// Here the exception text is passed as the message, unlike most builders
						// in this class.
						listener.onError(PosController.ErrorCode.INPUT_INVALID, ex.toString());
						return;
					}

					commandIndex = 0;
					pendingCommand = new ApduCommand(CommandCodes.ENCRYPT_PIN,
							(byte) 0x00, (byte) 0x00, HexUtil.hexToBytes(commandData));
					commandQueue.send(pendingCommand);
				}
			}
		})).start();
	}

	/**
	 * Asks where a CAPK with the given rid and index is stored; the reply's DF824A comes back as
	 * the location.
	 */
	void findCAPKLocation(final Hashtable<String, String> inputMap) {
		(new Thread(new Runnable() {
			public void run() {
				synchronized (lock) {
					if (!checkDeviceReady()) {
						return;
					}
					if (PosController.audioDevice != null) {
						PosController.audioDevice.findCAPKLocation(inputMap);
						return;
					}

					// The table is checked by isValidLocation before any field is encoded.
					if (!HexUtil.isValidLocation(inputMap)) {
						listener.onError(PosController.ErrorCode.INPUT_INVALID, "Invalid input");
						return;
					}

					String commandData = "";

					try {
						if (inputMap != null) {
							Object object;
							String hexString;

							object = inputMap.get("rid");
							if (object != null) {
								hexString = HexUtil.encodeTlv(object, "DF824B");
								if (hexString == null) {
									listener.onError(PosController.ErrorCode.INPUT_INVALID, "");
									return;
								} else {
									commandData += hexString;
								}
							}

							object = inputMap.get("index");
							if (object != null) {
								hexString = HexUtil.encodeTlv(object, "9F22");
								if (hexString == null) {
									listener.onError(PosController.ErrorCode.INPUT_INVALID, "");
									return;
								} else {
									commandData += hexString;
								}
							}
						}
					} catch (Exception ex) {
						listener.onError(PosController.ErrorCode.INPUT_INVALID, "");
						return;
					}

					commandIndex = 0;
					pendingCommand = new ApduCommand(CommandCodes.FIND_CAPK_LOCATION,
							(byte) 0x00, (byte) 0x00, HexUtil.hexToBytes(commandData));
					commandQueue.send(pendingCommand);
				}
			}
		})).start();

	}

	/**
	 * Fetches one CAPK by its location; the reply's first E7 entry reaches onReturnCapkEntry.
	 */
	void getCAPKDetail(final String location) {
		(new Thread(new Runnable() {
			public void run() {
				synchronized (lock) {
					if (!checkDeviceReady()) {
						return;
					}

					if (PosController.audioDevice != null) {
						PosController.audioDevice.getCAPKDetail(location);
						return;
					}

					if (!HexUtil.isValidHex(location)) {
						listener.onError(PosController.ErrorCode.INPUT_INVALID, "Invalid HEX string");
						return;
					}

					Hashtable<String, String> inputMap = new Hashtable<String, String>();
					inputMap.put("location", location);

					// The location is checked as hex first, then put in a table so the same
					// isValidLocation check as findCAPKLocation applies.
					if (!HexUtil.isValidLocation(inputMap)) {
						listener.onError(PosController.ErrorCode.INPUT_INVALID, "Invalid CAPK location");
						return;
					}

					String commandData = "";

					// The length is in bytes. For example, location "0A0B0C" gives length 3 and
					// "DF824A" + encodeLength(3) + "0A0B0C".
					commandData += "DF824A" + HexUtil.encodeLength(location.length() / 2) + location;

					commandIndex = 0;
					pendingCommand = new ApduCommand(CommandCodes.GET_CAPK_DETAIL,
							(byte) 0x00, (byte) 0x00, HexUtil.hexToBytes(commandData));
					commandQueue.send(pendingCommand);
				}
			}
		})).start();
	}

	/**
	 * Starts a CAPK list request; handleCommand gathers its replies in capkList and delivers them
	 * as one list.
	 */
	void getCAPKList() {
		(new Thread(new Runnable() {
			public void run() {
				synchronized (lock) {
					if (!checkDeviceReady()) {
						return;
					}

					if (PosController.audioDevice != null) {
						PosController.audioDevice.getCAPKList();
						return;
					}

					commandIndex = 0;
					// USB replies come in pages: pendingRequests = 1 turns on the follow-up in
					// handleCommand, and DF824A 00 asks for the first page.
					if (getMode() == PosController.ConnectionMode.USB) {
						pendingRequests = 1;
						capkList = null;
						String commandData = "DF824A" + HexUtil.encodeLength(1) + "00";
						pendingCommand = new ApduCommand(CommandCodes.GET_CAPK_LIST,
								(byte) 0x00, (byte) 0x00, HexUtil.hexToBytes(commandData));
					} else {
						// Other links get the whole list in one reply, so no paging state is kept.
						pendingRequests = 0;
						capkList = null;
						pendingCommand = new ApduCommand(CommandCodes.GET_CAPK_LIST,
								(byte) 0x00, (byte) 0x00, null);
					}
					commandQueue.send(pendingCommand);
				}
			}
		})).start();
	}

	/**
	 * Asks for device information; the reply goes to onReturnDeviceInfo because connected is
	 * cleared after queuing.
	 */
	void getDeviceInfo() {
		(new Thread(new Runnable() {
			public void run() {
				synchronized (lock) {
					if (!checkDeviceReady()) {
						return;
					}

					if (PosController.audioDevice != null) {
						PosController.audioDevice.getDeviceInfo();
						return;
					}

					String commandData = "";
					String requestedData = "";
					// Tags requested, in order; each is a bare tag name without length or value.
					requestedData += "D3";
					requestedData += "DF12";
					requestedData += "D7";
					requestedData += "D6";
					requestedData += "D8";
					requestedData += "D9";
					requestedData += "DF8239";
					requestedData += "DA";
					requestedData += "DB";
					requestedData += "DF05";
					requestedData += "DF06";
					requestedData += "DF07";
					requestedData += "DF31";
					requestedData += "DF3F";
					requestedData += "DF40";
					requestedData += "D4";
					requestedData += "DF5D";
					requestedData += "DF5E";
					requestedData += "DF25";
					requestedData += "DF10";
					requestedData += "DF0F";
					requestedData += "DF826E";
					requestedData += "DF8328";
					requestedData += "DF8237";
					requestedData += "DF08";
					requestedData += "DF8349";
					requestedData += "DF834A";
					requestedData += "DF834F";
					requestedData += "DF8363";
					requestedData += "DF5F";
					requestedData += "DF8625";
					requestedData += "DF8626";
					requestedData += "DF8645";
					requestedData += "DF8704";
					// The requested tag list is sent wrapped in a DF0A TLV
					commandData += "DF0A" + HexUtil.encodeLength(requestedData.length() / 2) + requestedData;

					// The listed tags go out as one DF0A value whose length is the byte count of
					// the tag names.
					commandIndex = 0;
					pendingCommand = new ApduCommand(CommandCodes.GET_DEVICE_INFO,
							(byte) 0x00, (byte) 0x00, HexUtil.hexToBytes(commandData));
					commandQueue.send(pendingCommand);

					// connected false routes the reply to onReturnDeviceInfo rather than
					// onDeviceHere; debugEnabled false matches what the reply handler sets.
					connected = false;
					debugEnabled = false;
				}
			}
		})).start();
	}

	/**
	 * Same request as getDeviceInfo plus the caller's hex as a DF8675 TLV after the tag list.
	 */
	void getDeviceInfoWithData(final String extraData) {
		(new Thread(new Runnable() {
			public void run() {
				synchronized (lock) {
					if (!checkDeviceReady()) {
						return;
					}

					if (PosController.audioDevice != null) {
						PosController.audioDevice.getDeviceInfo();
						return;
					}

					String commandData = "";
					String requestedData = "";
					requestedData += "D3";
					requestedData += "DF12";
					requestedData += "D7";
					requestedData += "D6";
					requestedData += "D8";
					requestedData += "D9";
					requestedData += "DF8239";
					requestedData += "DA";
					requestedData += "DB";
					requestedData += "DF05";
					requestedData += "DF06";
					requestedData += "DF07";
					requestedData += "DF31";
					requestedData += "DF3F";
					requestedData += "DF40";
					requestedData += "D4";
					requestedData += "DF5D";
					requestedData += "DF5E";
					requestedData += "DF25";
					requestedData += "DF10";
					requestedData += "DF0F";
					requestedData += "DF826E";
					requestedData += "DF8328";
					requestedData += "DF8237";
					requestedData += "DF08";
					requestedData += "DF8349";
					requestedData += "DF834A";
					requestedData += "DF834F";
					requestedData += "DF8363";
					requestedData += "DF5F";
					requestedData += "DF8625";
					requestedData += "DF8626";
					requestedData += "DF8645";
					requestedData += "DF8704";
					commandData += "DF0A" + HexUtil.encodeLength(requestedData.length() / 2) + requestedData;

					// The extra data follows the tag list, with its length in bytes.
					commandData += "DF8675" + HexUtil.encodeLength(extraData.length() / 2) + extraData;

					commandIndex = 0;
					pendingCommand = new ApduCommand(CommandCodes.GET_DEVICE_INFO,
							(byte) 0x00, (byte) 0x00, HexUtil.hexToBytes(commandData));
					commandQueue.send(pendingCommand);

					connected = false;
					debugEnabled = false;
				}
			}
		})).start();
	}


	/**
	 * Device information request with a different tag list; debugEnabled is set before sending and
	 * the reply handler clears it again.
	 */
	void getSecondaryDeviceInfo() {
		(new Thread(new Runnable() {
			public void run() {
				synchronized (lock) {
					if (!checkDeviceReady()) {
						return;
					}

					if (PosController.audioDevice != null) {
						PosController.audioDevice.getDeviceInfo();
						return;
					}

					String commandData = "";
					String requestedData = "";
					requestedData += "D3";
					requestedData += "DF12";
					requestedData += "D7";
					requestedData += "D6";
					requestedData += "D8";
					requestedData += "D9";
					requestedData += "DF8239";
					requestedData += "DA";
					requestedData += "DB";
					requestedData += "DF05";
					requestedData += "DF06";
					requestedData += "DF07";
					requestedData += "DF31";
					requestedData += "DF3F";
					requestedData += "DF40";
					requestedData += "D4";
					requestedData += "DF5D";
					requestedData += "DF5E";
					requestedData += "DF25";
					requestedData += "DF10";
					requestedData += "DF0F";
					requestedData += "DF826E";
					requestedData += "DF8328";
					requestedData += "DF8237";
					requestedData += "DF8349";
					requestedData += "DF834A";
					requestedData += "DF08";
					requestedData += "DF834F";
					requestedData += "DF8629";
					requestedData += "DF8664";
					requestedData += "DF866B";
					requestedData += "DF8645";
					requestedData += "DF8704";
					commandData += "DF0A" + HexUtil.encodeLength(requestedData.length() / 2) + requestedData;

					commandIndex = 0;
					// debugEnabled is set before queuing; handleCommand sets it back to false when
					// the device-info reply arrives.
					debugEnabled = true;
					pendingCommand = new ApduCommand(CommandCodes.GET_DEVICE_INFO,
							(byte) 0x00, (byte) 0x00, HexUtil.hexToBytes(commandData));
					commandQueue.send(pendingCommand);

					connected = false;
				}
			}
		})).start();
	}

	/**
	 * Requests every tag that getDeviceInfo or getSecondaryDeviceInfo asks for, in one list.
	 */
	void getDeviceInfoFull() {
		(new Thread(new Runnable() {
			public void run() {
				synchronized (lock) {
					if (!checkDeviceReady()) {
						return;
					}

					if (PosController.audioDevice != null) {
						PosController.audioDevice.getDeviceInfo();
						return;
					}

					String commandData = "";
					String requestedData = "";
					requestedData += "D3";
					requestedData += "DF12";
					requestedData += "D7";
					requestedData += "D6";
					requestedData += "D8";
					requestedData += "D9";
					requestedData += "DF8239";
					requestedData += "DA";
					requestedData += "DB";
					requestedData += "DF05";
					requestedData += "DF06";
					requestedData += "DF07";
					requestedData += "DF31";
					requestedData += "DF3F";
					requestedData += "DF40";
					requestedData += "D4";
					requestedData += "DF5D";
					requestedData += "DF5E";
					requestedData += "DF25";
					requestedData += "DF10";
					requestedData += "DF0F";
					requestedData += "DF826E";
					requestedData += "DF8328";
					requestedData += "DF8237";
					requestedData += "DF08";
					requestedData += "DF8349";
					requestedData += "DF834A";
					requestedData += "DF834F";
					requestedData += "DF8363";
					requestedData += "DF5F";
					requestedData += "DF8625";
					requestedData += "DF8626";
					requestedData += "DF8629";
					requestedData += "DF8664";
					requestedData += "DF866B";
					requestedData += "DF8645";
					requestedData += "DF8704";
					commandData += "DF0A" + HexUtil.encodeLength(requestedData.length() / 2) + requestedData;

					commandIndex = 0;
					debugEnabled = false;
					pendingCommand = new ApduCommand(CommandCodes.GET_DEVICE_INFO,
							(byte) 0x00, (byte) 0x00, HexUtil.hexToBytes(commandData));
					commandQueue.send(pendingCommand);

					connected = false;
				}
			}
		})).start();
	}

	/**
	 * Fetches EMV card data; clearing paused makes the reply report raw C8 through
	 * onReturnEmvCardDataResult.
	 */
	void getEmvCardData() {
		(new Thread(new Runnable() {
			public void run() {
				synchronized (lock) {
					if (!checkDeviceReady()) {
						return;
					}

					if (PosController.audioDevice != null) {
						PosController.audioDevice.getEmvCardData();
						return;
					}

					paused = false;
					commandIndex = 0;
					pendingCommand = new ApduCommand(CommandCodes.GET_EMV_CARD_DATA,
							(byte) 0x00, (byte) 0x00, null);
					commandQueue.send(pendingCommand);
				}
			}
		})).start();
	}

	/**
	 * Sends the same GET_EMV_CARD_DATA command as getEmvCardData; setting paused makes the reply
	 * report C2 as text through onReturnEmvCardNumber.
	 */
	void getEmvCardNumber() {
		(new Thread(new Runnable() {
			public void run() {
				synchronized (lock) {
					if (!checkDeviceReady()) {
						return;
					}

					if (PosController.audioDevice != null) {
						PosController.audioDevice.getEmvCardNumber();
						return;
					}

					paused = true;
					commandIndex = 0;
					pendingCommand = new ApduCommand(CommandCodes.GET_EMV_CARD_DATA,
							(byte) 0x00, (byte) 0x00, null);
					commandQueue.send(pendingCommand);
				}
			}
		})).start();
	}

	/**
	 * Fetches one EMV report; reportData must be hex, and the reply's C8 reaches
	 * onReturnEmvReport.
	 */
	void getEmvReport(final String reportData) {
		(new Thread(new Runnable() {
			public void run() {
				synchronized (lock) {
					if (!checkDeviceReady()) {
						return;
					}

					if (PosController.audioDevice != null) {
						PosController.audioDevice.getEmvReport(reportData);
						return;
					}

					if (!HexUtil.isValidHex(reportData)) {
						listener.onError(PosController.ErrorCode.INPUT_INVALID, "Invalid HEX string");
						return;
					}

					String commandData = "";

					// The report is sent as a DF24 TLV. For example, "0102" is sent as "DF24" +
					// encodeLength(2) + "0102".
					commandData += "DF24" + HexUtil.encodeLength(reportData.length() / 2) + reportData;

					commandIndex = 0;
					pendingCommand = new ApduCommand(CommandCodes.GET_EMV_REPORT,
							(byte) 0x00, (byte) 0x00, HexUtil.hexToBytes(commandData));
					commandQueue.send(pendingCommand);
				}
			}
		})).start();
	}

	/**
	 * The reply's flat tag table reaches onReturnEmvReportList.
	 */
	void getEmvReportList() {
		(new Thread(new Runnable() {
			public void run() {
				synchronized (lock) {
					if (!checkDeviceReady()) {
						return;
					}

					if (PosController.audioDevice != null) {
						PosController.audioDevice.getEmvReportList();
						return;
					}

					commandIndex = 0;
					pendingCommand = new ApduCommand(CommandCodes.GET_EMV_REPORT_LIST,
							(byte) 0x00, (byte) 0x00, null);
					commandQueue.send(pendingCommand);
				}
			}
		})).start();
	}

	/**
	 * Starts the USB session with a short device-info request; handleCommand treats the START_USB
	 * reply like a device-info reply.
	 */
	void startUsb() {
		(new Thread(new Runnable() {
			public void run() {
				synchronized (lock) {
					if (!checkDeviceReady()) {
						return;
					}

					if (PosController.audioDevice != null) {
						PosController.audioDevice.startUsb();
						return;
					}

					String commandData = "";
					String requestedData = "";
					requestedData += "DF05";
					requestedData += "DF06";
					requestedData += "DF07";
					requestedData += "D8";
					requestedData += "DF31";
					commandData += "DF0A" + HexUtil.encodeLength(requestedData.length() / 2) + requestedData;

					commandIndex = 0;
					pendingCommand = new ApduCommand(CommandCodes.START_USB,
							(byte) 0x00, (byte) 0x00, HexUtil.hexToBytes(commandData));

					commandQueue.send(pendingCommand);
				}
			}
		})).start();
	}



    /**
     * Reads the settings of one AID entry; the reply reaches onReturnReadAIDResult only when
     * listener.settingsType is AID.
     */
    void readAID(final String aid) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                synchronized (lock) {
                    if (!checkDeviceReady()) {
                        return;
                    }
                    if (!checkCommandSupported()) {
                        return;
                    }
                    if (!HexUtil.isValidHex(aid)) {
                        listener.onError(PosController.ErrorCode.INPUT_INVALID, "Invalid HEX string (appIndex)");
                        return;
                    }

                    // Keep the last 8 hex digits and left-pad with zeros to 8 digits
                    String aidTemp = aid;
                    // For example "A1" becomes "000000A1" and "0102030405" becomes "02030405".
                    if (aidTemp.length() > 8) {
                        aidTemp = aidTemp.substring(aidTemp.length() - 8);
                    }
                    while (aidTemp.length() < 8) {
                        aidTemp = "0" + aidTemp;
                    }

                    String stringToSend = "";
                    // DF837C holds the 4-byte entry index.
                    stringToSend += "DF837C" + HexUtil.encodeLength(aidTemp.length() / 2) + aidTemp;
                    // DF0A lists the fifteen tags to read, 32 bytes of tag names; they are the
                    // same tags updateAID writes.
                    stringToSend += "DF0A" + HexUtil.encodeLength(32) + "9F069F099F1BDF8120DF8121DF8122979F49DF24DF26DF23DF20DF21DF22DF25";

                    commandIndex = 0;
                    pendingCommand = new ApduCommand(CommandCodes.READ_SETTING, (byte) 0x00, (byte) 0x00, HexUtil.hexToBytes(stringToSend));
                    commandQueue.send(pendingCommand);
                }
            }
        }).start();
    }

    /**
     * Reads DF8238, a tag readTerminalSetting allows; the reply is decoded as GPRS settings only
     * when listener.settingsType is GPRS.
     */
    void readGprsSettings() {
        readTerminalSetting("DF8238");
    }

    /**
     * Reads one terminal setting tag. A string that parses as several tags is handed to
     * listener.readTerminalTags instead of being sent from here.
     */
    void readTerminalSetting(final String tag) {
        // Unlike readTerminalSettings, this forwards to the audio device instead of refusing.
        new Thread(new Runnable() {
            @Override
            public void run() {
                synchronized (lock) {
                    if (!checkDeviceReady()) {
                        return;
                    }
                    if (PosController.audioDevice!=null) {
                        PosController.audioDevice.readTerminalSetting(tag);
                        return;
                    }

                    // A tag is whole bytes of hex, so empty or odd-length text is rejected before
                    // the hex check.
                    if (tag.length() == 0 || tag.length() % 2 != 0) {
                        listener.onError(PosController.ErrorCode.INPUT_INVALID, "");
                        return;
                    }

                    if (!HexUtil.isValidHex(tag)) {
                        listener.onError(PosController.ErrorCode.INPUT_INVALID, "Invalid HEX string");
                        return;
                    }

                    // More than one tag is handed to listener.readTerminalTags; zero parsed tags
                    // is a format error.
                    List<String> tagList = HexUtil.parseTlvList(tag);
                    if (tagList.size() > 1) {
                        listener.readTerminalTags(tag);
                        return;
                    }
                    if (tagList.size() == 0) {
                        listener.onTlvError(PosController.TlvError.INVALID_TLV_FORMAT);
                        return;
                    }

                    // If parsing fails, INPUT_INVALID is reported and tagInt stays 0 for the check
                    // below.
                    int tagInt = 0;
                    try {
                        tagInt = Integer.parseInt(tag, 16);
                    } catch (Exception e) {
                        listener.onError(PosController.ErrorCode.INPUT_INVALID, "");
                    }
                    // A tag is readable when listed or when its value lies in 14648320 to
                    // 14648447, the range updateTerminalSetting writes as 0xDF8400 to 0xDF847F;
                    // DF8410 passes by range.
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
                    // The single tag goes out as the DF0A value: "9F1A" gives "DF0A" +
                    // encodeLength(2) + "9F1A".
                    stringToSend += "DF0A" + HexUtil.encodeLength(tag.length() / 2) + tag;

                    commandIndex = 0;
                    pendingCommand = new ApduCommand(CommandCodes.READ_SETTING, (byte) 0x00, (byte) 0x00, HexUtil.hexToBytes(stringToSend));
                    commandQueue.send(pendingCommand);
                }
            }
        }).start();
    }

    /**
     * Reads several tags in one request. The allowed-tag check applies only when
     * listener.settingsType is GENERAL; other types send any well-formed tag list.
     */
    void readTerminalSettings(final String tags) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                synchronized (lock) {
                    if (!checkDeviceReady()) {
                        return;
                    }
                    if (!checkCommandSupported()) {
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
                        if (listener.settingsType == PosController.SettingType.GENERAL) {
                            for (int i = 0; i < tagList.size(); i++) {
                                String tag = tagList.get(i);

                                int tagInt = 0;
                                try {
                                    tagInt = Integer.parseInt(tag, 16);
                                } catch (Exception e) {
                                    listener.onError(PosController.ErrorCode.INPUT_INVALID, "");
                                }
                                // Same allowed list and range as readTerminalSetting; the first
                                // tag failing both stops the whole request.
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
                        listener.onTlvError(PosController.TlvError.INVALID_TLV_FORMAT);
                        return;
                    }

                    String stringToSend = "";
                    // All requested tags go out as one DF0A value.
                    stringToSend += "DF0A" + HexUtil.encodeLength(tags.length() / 2) + tags;

                    commandIndex = 0;
                    pendingCommand = new ApduCommand(CommandCodes.READ_SETTING, (byte) 0x00, (byte) 0x00, HexUtil.hexToBytes(stringToSend));
                    commandQueue.send(pendingCommand);
                }
            }
        }).start();
    }

    /**
     * Reads ssid, password, url and port in one request; the reply is decoded as Wi-Fi settings
     * only when listener.settingsType is WIFI.
     */
    void readWiFiSettings() {
        readTerminalSettings("DF8209DF820ADF8214DF8212");
    }

    /**
     * Picks an application from the list sent by the reader's selection request; a failing reply
     * reports INPUT_INVALID.
     */
    void selectApplication(final int appIndex) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                synchronized (lock) {
                    if (!checkDeviceReady()) {
                        return;
                    }
                    if (PosController.audioDevice!=null) {
                        PosController.audioDevice.selectApplication(appIndex);
                        return;
                    }

                    String stringToSend = "";
                    // If encodeValue gives "02" for index 2, the payload is "DF24" +
                    // encodeLength(1) + "02".
                    String appIndexStr = HexUtil.encodeValue(Integer.valueOf(appIndex), Integer.class);

                    // The length comes from however many hex digits encodeValue produces, not from
                    // a fixed width.
                    stringToSend += "DF24" + HexUtil.encodeLength(appIndexStr.length() / 2) + appIndexStr;

                    commandIndex = 0;
                    pendingCommand = new ApduCommand(CommandCodes.SELECT_APPLICATION, (byte) 0x00, (byte) 0x00, HexUtil.hexToBytes(stringToSend));
                    commandQueue.send(pendingCommand);
                }
            }
        }).start();
    }

    /**
     * Sends an APDU to the card; the reply's C8 reaches onReturnApduResult under "apdu".
     */
    void sendApdu(final Hashtable<String, Object> params) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                synchronized (lock) {
                    if (!checkDeviceReady()) {
                        return;
                    }
                    if (PosController.audioDevice!=null) {
                        try {
                            String apdu = (String)params.get("apdu");
                            // apduLength is required on this path: a missing value becomes the
                            // text "null", fails to parse and reports INPUT_INVALID.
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
                        // The APDU is required, as DF14; its length as DF43 is optional on this
                        // path.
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
                    commandQueue.send(pendingCommand);
                }
            }
        }).start();
    }

    /**
     * Answers the reader's final confirm request; the reply is handled like START_EMV.
     */
    void sendFinalConfirmResult(final boolean isConfirmed) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                synchronized (lock) {
                    if (!checkDeviceReady()) {
                        return;
                    }
                    if (PosController.audioDevice!=null) {
                        PosController.audioDevice.sendFinalConfirmResult(isConfirmed);
                        return;
                    }

                    String stringToSend = "";
                    // DE carries 00 for confirmed and 01 for declined.
                    String isConfirmedStr = isConfirmed ? "00" : "01";

                    stringToSend += "DE" + HexUtil.encodeLength(isConfirmedStr.length() / 2) + isConfirmedStr;

                    commandIndex = 0;
                    pendingCommand = new ApduCommand(CommandCodes.FINAL_CONFIRM_RESULT, (byte) 0x00, (byte) 0x00, HexUtil.hexToBytes(stringToSend));
                    commandQueue.send(pendingCommand);
                }
            }
        }).start();
    }

    /**
     * Same answer with optional patch data appended.
     */
    void sendFinalConfirmResult(final boolean isConfirmed, final String patchData) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                synchronized (lock) {
                    if (!checkDeviceReady()) {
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
                    // Patch data goes out as DF3B only when non-empty and parseable as TLV; an
                    // empty string sends the bare confirmation.
                    if (patchData != null && !patchData.equals("")) {
                        if (TlvParser.parse(patchData).size() == 0) {
                            listener.onTlvError(PosController.TlvError.INVALID_TLV_FORMAT);
                            return;
                        }
                        stringToSend += "DF3B" + HexUtil.encodeLength(patchData.length() / 2) + patchData;
                    }

                    commandIndex = 0;
                    pendingCommand = new ApduCommand(CommandCodes.FINAL_CONFIRM_RESULT, (byte) 0x00, (byte) 0x00, HexUtil.hexToBytes(stringToSend));
                    commandQueue.send(pendingCommand);
                }
            }
        }).start();
    }

    /**
     * Returns the host's answer to the reader; a null answer is sent as an empty DF3B, so the tag
     * is always present.
     */
    void sendOnlineProcessResult(final String onlineProcessData) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                synchronized (lock) {
                    if (!checkDeviceReady()) {
                        return;
                    }
                    if (PosController.audioDevice!=null) {
                        PosController.audioDevice.sendOnlineProcessResult(onlineProcessData);
                        return;
                    }

                    String pData = onlineProcessData;
                    if (pData == null) {
                        pData = "";
                    }

                    if (!pData.equals("") && !HexUtil.isValidHex(pData)) {
                        listener.onError(PosController.ErrorCode.INPUT_INVALID, "Invalid HEX string");
                        return;
                    }

                    String stringToSend = "";
                    // Empty data still gives "DF3B" + encodeLength(0).
                    stringToSend += "DF3B" + HexUtil.encodeLength(pData.length() / 2) + pData;

                    commandIndex = 0;
                    pendingCommand = new ApduCommand(CommandCodes.ONLINE_PROCESS_RESULT, (byte) 0x00, (byte) 0x00, HexUtil.hexToBytes(stringToSend));
                    commandQueue.send(pendingCommand);
                }
            }
        }).start();
    }

    /**
     * Sends a PIN key; the reply reaches onReturnSetKeyResult.
     */
    void sendPinKey(final String pinKey) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                synchronized (lock) {
                    if (!checkDeviceReady()) {
                        return;
                    }
                    if (!checkCommandSupported()) {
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
                    // The caller's hex follows a fixed prefix, with no tag or length added for it;
                    // an empty key sends the prefix alone.
                    stringToSend += "DD0400000000" + pData;

                    commandIndex = 0;
                    pendingCommand = new ApduCommand(CommandCodes.SEND_PIN_KEY, (byte) 0x00, (byte) 0x00, HexUtil.hexToBytes(stringToSend));
                    commandQueue.send(pendingCommand);
                }
            }
        }).start();
    }

    /**
     * Returns a PIN typed on the phone, 4 to 12 decimal digits.
     */
    void sendPinEntryResult(final String pin) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                synchronized (lock) {
                    if (!checkDeviceReady()) {
                        return;
                    }
                    if (PosController.audioDevice!=null) {
                        PosController.audioDevice.sendPinEntryResult(pin);
                        return;
                    }

                    // Bad input also cancels the reader's PIN entry; cancelPinEntry starts another
                    // thread, which waits for lock until this one returns.
                    if (pin == null || !Pattern.matches("\\d{4,12}", pin)) {
                        listener.onError(PosController.ErrorCode.INPUT_INVALID, "");
                        cancelPinEntry();
                        return;
                    }

                    // One byte per PIN digit
                    ByteArrayOutputStream pinBytes = new ByteArrayOutputStream();
                    for (int i = 0; i < pin.length(); i++) {
                        // "1234" becomes bytes 01 02 03 04, sent as DF28 with length 4.
                        pinBytes.write(Integer.parseInt(pin.substring(i, i + 1)));
                    }

                    String stringToSend = "";
                    String txt = HexUtil.toHexString(pinBytes.toByteArray());
                    stringToSend += "DF28" + HexUtil.encodeLength(txt.length() / 2) + txt;

                    commandIndex = 0;
                    pendingCommand = new ApduCommand(CommandCodes.PIN_ENTRY_RESULT, (byte) 0x00, (byte) 0x00, HexUtil.hexToBytes(stringToSend));
                    commandQueue.send(pendingCommand);
                }
            }
        }).start();
    }

    /**
     * Sends the on-screen PIN pad layout, a map of key names to rectangles.
     */
    void setPinPadButtons(final Hashtable<String, Rect> keyMap) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                synchronized (lock) {
                    if (!checkDeviceReady()) {
                        return;
                    }
                    if (!checkCommandSupported()) {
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

                    // The same map is encoded twice, as DF850C and DF850D; either failing aborts
                    // the command.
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
                    // On the serial link with this device model the serial variant is used; both
                    // replies reach onReturnSetPinPadButtonsResult.
                    if (listener.getConnectionMode() == PosController.ConnectionMode.SERIAL && PosController.getDeviceModel() == PosController.DeviceModel.WisePOS_SEVEN){
                        pendingCommand = new ApduCommand(CommandCodes.SET_PIN_PAD_BUTTONS_SERIAL, (byte) 0x00, (byte) 0x00, HexUtil.hexToBytes(stringToSend));
                    } else {
                        pendingCommand = new ApduCommand(CommandCodes.SET_PIN_PAD_BUTTONS, (byte) 0x00, (byte) 0x00, HexUtil.hexToBytes(stringToSend));
                    }
                    commandQueue.send(pendingCommand);
                }
            }
        }).start();
    }

    /**
     * Stores the data and sends block 0; each later block is sent from handleCommand when the
     * previous block's reply arrives.
     */
    void sendPrintData(final byte[] printData) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                synchronized (lock) {
                    if (!checkDeviceReady()) {
                        return;
                    }
                    if (!checkCommandSupported()) {
                        return;
                    }

                    // sendPrintDataBlock takes lock again on this thread, which Java allows since
                    // monitors are reentrant.
                    BluetoothDeviceManager.printData = printData;
                    // Unlike the other methods, printing is started through sendPrintDataBlock rather
                    // than by queuing a prepared command here.
                    sendPrintDataBlock(0);
                }
            }
        }).start();
    }

    /**
     * Sets the reader's clock from 12 decimal digits.
     */
    void sendTerminalTime(final String terminalTime) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                synchronized (lock) {
                    if (!checkDeviceReady()) {
                        return;
                    }
                    if (PosController.audioDevice!=null) {
                        PosController.audioDevice.sendTerminalTime(terminalTime);
                        return;
                    }

                    // Exactly 12 characters, six two-digit fields: "112233445566" becomes bytes 0B
                    // 16 21 2C 37 42. Non-digit text fails in parseInt and reports INPUT_INVALID.
                    if (terminalTime.length() != 12) {
                        listener.onError(PosController.ErrorCode.INPUT_INVALID,"");
                        return;
                    }

                    byte[] termTimeArr;
                    try {
                        termTimeArr = new byte[terminalTime.length() / 2];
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
                    commandQueue.send(pendingCommand);
                }
            }
        }).start();
    }


    /**
     * Returns true once the input is accepted, not once anything reaches the device. The command
     * is either stored for the next startEmv or sent later from a background thread. Every
     * rejection is reported through listener.onError or onDeviceNotReady, and then the method
     * returns false.
     */
    boolean setAmount(final java.util.Hashtable<String, Object> parameters) {
        // Validation runs on the caller's thread under lock, so the return value reflects it; only
        // the sending is deferred.
        synchronized (lock) {
            if (commandQueue == null) {
                listener.onError(PosController.ErrorCode.COMM_LINK_UNINITIALIZED, "");
                return false;
            }
            if (!listener.isAudioReady()) {
                listener.onDeviceNotReady();
                return false;
            }
            String body = "";
            try {
                Object amount = parameters.get("amount");
                Object cashback = parameters.get("cashbackAmount");
                // At least one of amount and cashback is required.
                if (amount == null && cashback == null) {
                    listener.onError(PosController.ErrorCode.INPUT_INVALID, "");
                    return false;
                }
                Object currencyCode = parameters.get("currencyCode");
                Object type = parameters.get("transactionType");
                Object currencyExponent = parameters.get("currencyExponent");
                int[] errorCode = new int[1];
                // encodeAmount reports through errorCode: 1 cashback not supported, 2 missing
                // currency code, 3 missing transaction type, 4 bad exponent, 5 exponent out of
                // range, 6 bad amount, 7 bad cashback; any other failure gives an empty message.
                String hex = HexUtil.encodeAmount(amount, cashback, currencyCode, type, errorCode, currencyExponent);
                if (hex == null && errorCode[0] == 1) {
                    listener.onError(PosController.ErrorCode.CASHBACK_NOT_SUPPORTED, "Cashback not supported");
                    return false;
                }
                if (hex == null && errorCode[0] == 2) {
                    listener.onError(PosController.ErrorCode.INPUT_INVALID, "currencyCode is missing");
                    return false;
                }
                if (hex == null && errorCode[0] == 3) {
                    listener.onError(PosController.ErrorCode.INPUT_INVALID, "transactionType is missing");
                    return false;
                }
                if (hex == null && errorCode[0] == 4) {
                    listener.onError(PosController.ErrorCode.INPUT_INVALID, "Invalid currencyExponent");
                    return false;
                }
                if (hex == null && errorCode[0] == 5) {
                    listener.onError(PosController.ErrorCode.INPUT_INVALID, "currencyExponent is out of range");
                    return false;
                }
                if (hex == null && errorCode[0] == 6) {
                    listener.onError(PosController.ErrorCode.INPUT_INVALID, "Invalid amount pattern");
                    return false;
                }
                if (hex == null && errorCode[0] == 7) {
                    listener.onError(PosController.ErrorCode.INPUT_INVALID, "Invalid cashbackAmount pattern");
                    return false;
                }
                if (hex == null) {
                    listener.onError(PosController.ErrorCode.INPUT_INVALID, "");
                    return false;
                }
                body += hex;
                Object chars = parameters.get("currencyCharacters");
                if (chars != null) {
                    String tlv = HexUtil.encodeTlv(chars, "DF32");
                    if (tlv == null) {
                        listener.onError(PosController.ErrorCode.INPUT_INVALID, "");
                        return false;
                    }
                    body += tlv;
                }
            } catch (Exception e) {
                listener.onError(PosController.ErrorCode.INPUT_INVALID, "");
                return false;
            }
            // In audio mode the amount data is kept and sent along with the next startEmv
            if (!initialized && commandQueue.getMode() == PosController.ConnectionMode.AUDIO) {
                // Held for startEmv, which appends it when called without an amount; nothing is
                // sent now.
                pendingText = body;
            } else {
                // Once the reader has asked (initialized), or on other links, the amount is sent
                // at once from a new thread.
                final String data = body;
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        synchronized (lock) {
                        // The link is checked again, since it may have stopped between validation
                        // and this thread running.
                        if (commandQueue == null) {
                            listener.onError(PosController.ErrorCode.COMM_LINK_UNINITIALIZED, "");
                            return;
                        }
                        if (!listener.isAudioReady()) {
                            listener.onDeviceNotReady();
                            return;
                        }
                        commandIndex = 0;
                        pendingCommand = new ApduCommand(CommandCodes.SET_AMOUNT, (byte) 0, (byte) 0, HexUtil.hexToBytes(data));
                        // Clearing initialized means the next setAmount on the audio link is held
                        // again until the reader asks.
                        initialized = false;
                        commandQueue.send(pendingCommand);
                        }
                    }
                }).start();
            }
            // true means accepted, whether held or scheduled.
            return true;
        }
    }

    /**
     * Shows text on an audio-link reader; refused with DEVICE_BUSY while AudioConstants.deviceBusy
     * is set. The text is stored through AudioConstants even without an audio device.
     */
    void displayText(String text) {
        if (AudioConstants.deviceBusy) {
            listener.onError(PosController.ErrorCode.DEVICE_BUSY, "");
            return;
        }
        AudioDevice audioDevice = PosController.audioDevice;
        if (audioDevice != null) {
            audioDevice.displayText(text);
        }
        AudioConstants.setDisplayText(text);
    }

    /**
     * Stops an EMV transaction; only on the audio link.
     */
    void stopEmv() {
        if (commandQueue == null) {
            listener.onError(PosController.ErrorCode.COMM_LINK_UNINITIALIZED, "");
            return;
        }
        // Other links refuse with INVALID_FUNCTION_IN_CURRENT_MODE before readiness is checked.
        if (commandQueue.getMode() != PosController.ConnectionMode.AUDIO) {
            listener.onError(PosController.ErrorCode.INVALID_FUNCTION_IN_CURRENT_MODE, "");
            return;
        }
        if (!listener.isAudioReady()) {
            listener.onDeviceNotReady();
            return;
        }
        AudioDevice audioDevice = PosController.audioDevice;
        if (audioDevice != null) {
            audioDevice.stopEmv();
            return;
        }
        if (AudioConstants.deviceBusy) {
            listener.onError(PosController.ErrorCode.DEVICE_BUSY, "");
            return;
        }
        // Without an audio device the transaction is cancelled through AudioConstants on a new
        // thread that takes no lock.
        new Thread(new Runnable() {
            @Override
            public void run() {
                AudioConstants.cancelTransaction();
            }
        }).start();
    }

    /**
     * Starts an EMV transaction. The audio device gets converted enum values; otherwise the
     * parameters become TLVs in a fixed order with DF39 first.
     */
    void startEmv(final java.util.Hashtable<String, Object> parameters) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                synchronized (lock) {
                    if (!checkDeviceReady()) {
                        return;
                    }
                    if (PosController.audioDevice != null) {
                        try {
                            // Enum parameters are replaced in the caller's table by the audio
                            // device's values before forwarding, so the caller's table changes
                            // too.
                            PosController.EmvOption option = (PosController.EmvOption) parameters.get("emvOption");
                            if (option != null) {
                                parameters.put("emvOption", ModeConverter.convertEmvOption(option));
                            }
                            PosController.CheckCardMode cardMode = (PosController.CheckCardMode) parameters.get("checkCardMode");
                            if (cardMode != null) {
                                parameters.put("checkCardMode", ModeConverter.convertCheckCardMode(cardMode));
                            }
                            PosController.TransactionType txType = (PosController.TransactionType) parameters.get("transactionType");
                            if (txType != null) {
                                parameters.put("transactionType", ModeConverter.convertTransactionType(txType));
                            }
                            PosController.audioDevice.startEmv(parameters);
                        } catch (Exception e) {
                            listener.onError(PosController.ErrorCode.INPUT_INVALID, "");
                        }
                        return;
                    }
                    String body = "";
                    // The DF39 connection-mode tag always leads the body. Its value is looked up
                    // in CommandQueue.maxPacketSizes by the current connection mode.
                    body += HexUtil.encodeTlv(CommandQueue.maxPacketSizes.get(commandQueue.getMode()), "DF39");
                    // Each optional parameter is encoded only when present; a null from encodeTlv
                    // names the parameter in the INPUT_INVALID message and nothing is sent.
                    try {
                        Object emvOption = parameters.get("emvOption");
                        if (emvOption != null) {
                            String tlv = HexUtil.encodeTlv(emvOption, "DF20");
                            if (tlv == null) {
                                listener.onError(PosController.ErrorCode.INPUT_INVALID, "Invalid emvOption");
                                return;
                            }
                            body += tlv;
                        }
                        Object orderID = parameters.get("orderID");
                        if (orderID != null) {
                            String tlv = HexUtil.encodeTlv(orderID, "DF21");
                            if (tlv == null) {
                                listener.onError(PosController.ErrorCode.INPUT_INVALID, "Invalid orderID");
                                return;
                            }
                            body += tlv;
                        }
                        Object randomNumber = parameters.get("randomNumber");
                        if (randomNumber != null) {
                            String tlv = HexUtil.encodeTlv(randomNumber, "CA");
                            if (tlv == null) {
                                listener.onError(PosController.ErrorCode.INPUT_INVALID, "Invalid randomNumber");
                                return;
                            }
                            body += tlv;
                        }
                        Object epbRandomNumber = parameters.get("epbRandomNumber");
                        if (epbRandomNumber != null) {
                            String tlv = HexUtil.encodeTlv(epbRandomNumber, "DF8321");
                            if (tlv == null) {
                                listener.onError(PosController.ErrorCode.INPUT_INVALID, "Invalid epbRandomNumber");
                                return;
                            }
                            body += tlv;
                        }
                        Object cardMode = parameters.get("checkCardMode");
                        if (cardMode != null) {
                            String tlv = HexUtil.encodeTlv(cardMode, "DF0E");
                            if (tlv == null) {
                                listener.onError(PosController.ErrorCode.INPUT_INVALID, "Invalid checkCardMode");
                                return;
                            }
                            body += tlv;
                        }
                        Object checkCardTimeout = parameters.get("checkCardTimeout");
                        if (checkCardTimeout != null) {
                            String tlv = HexUtil.encodeTlv(checkCardTimeout, "DF60");
                            if (tlv == null) {
                                listener.onError(PosController.ErrorCode.INPUT_INVALID, "Invalid checkCardTimeout");
                                return;
                            }
                            body += tlv;
                        }
                        Object pinEntryTimeout = parameters.get("pinEntryTimeout");
                        if (pinEntryTimeout != null) {
                            String tlv = HexUtil.encodeTlv(pinEntryTimeout, "DF61");
                            if (tlv == null) {
                                listener.onError(PosController.ErrorCode.INPUT_INVALID, "Invalid pinEntryTimeout");
                                return;
                            }
                            body += tlv;
                        }
                        Object selectAppTimeout = parameters.get("selectApplicationTimeout");
                        if (selectAppTimeout != null) {
                            String tlv = HexUtil.encodeTlv(selectAppTimeout, "DF64");
                            if (tlv == null) {
                                listener.onError(PosController.ErrorCode.INPUT_INVALID, "Invalid selectApplicationTimeout");
                                return;
                            }
                            body += tlv;
                        }
                        Object setAmountTimeout = parameters.get("setAmountTimeout");
                        if (setAmountTimeout != null) {
                            String tlv = HexUtil.encodeTlv(setAmountTimeout, "DF65");
                            if (tlv == null) {
                                listener.onError(PosController.ErrorCode.INPUT_INVALID, "Invalid setAmountTimeout");
                                return;
                            }
                            body += tlv;
                        }
                        Object onlineProcessTimeout = parameters.get("onlineProcessTimeout");
                        if (onlineProcessTimeout != null) {
                            String tlv = HexUtil.encodeTlv(onlineProcessTimeout, "DF67");
                            if (tlv == null) {
                                listener.onError(PosController.ErrorCode.INPUT_INVALID, "Invalid onlineProcessTimeout");
                                return;
                            }
                            body += tlv;
                        }
                        Object finalConfirmTimeout = parameters.get("finalConfirmTimeout");
                        if (finalConfirmTimeout != null) {
                            String tlv = HexUtil.encodeTlv(finalConfirmTimeout, "DF68");
                            if (tlv == null) {
                                listener.onError(PosController.ErrorCode.INPUT_INVALID, "Invalid finalConfirmTimeout");
                                return;
                            }
                            body += tlv;
                        }
                        // Amount and cashback share encodeAmount and its error codes with
                        // setAmount.
                        Object amount = parameters.get("amount");
                        Object cashback = parameters.get("cashbackAmount");
                        if (amount != null || cashback != null) {
                            Object currencyCode = parameters.get("currencyCode");
                            Object type = parameters.get("transactionType");
                            Object currencyExponent = parameters.get("currencyExponent");
                            int[] errorCode = new int[1];
                            String hex = HexUtil.encodeAmount(amount, cashback, currencyCode, type, errorCode, currencyExponent);
                            if (hex == null && errorCode[0] == 1) {
                                listener.onError(PosController.ErrorCode.CASHBACK_NOT_SUPPORTED, "Cashback not supported");
                                return;
                            }
                            if (hex == null && errorCode[0] == 2) {
                                listener.onError(PosController.ErrorCode.INPUT_INVALID, "currencyCode is missing");
                                return;
                            }
                            if (hex == null && errorCode[0] == 3) {
                                listener.onError(PosController.ErrorCode.INPUT_INVALID, "transactionType is missing");
                                return;
                            }
                            if (hex == null && errorCode[0] == 4) {
                                listener.onError(PosController.ErrorCode.INPUT_INVALID, "Invalid currencyExponent");
                                return;
                            }
                            if (hex == null && errorCode[0] == 5) {
                                listener.onError(PosController.ErrorCode.INPUT_INVALID, "currencyExponent is out of range");
                                return;
                            }
                            if (hex == null && errorCode[0] == 6) {
                                listener.onError(PosController.ErrorCode.INPUT_INVALID, "Invalid amount pattern");
                                return;
                            }
                            if (hex == null && errorCode[0] == 7) {
                                listener.onError(PosController.ErrorCode.INPUT_INVALID, "Invalid cashbackAmount pattern");
                                return;
                            }
                            if (hex == null) {
                                listener.onError(PosController.ErrorCode.INPUT_INVALID, "");
                                return;
                            }
                            body += hex;
                            // An explicit amount wins and discards any held amount.
                            pendingText = "";
                        } else if (pendingText != null && !pendingText.equals("")) {
                            // Without an amount here, the amount setAmount held on the audio link
                            // is sent, and only once.
                            body += pendingText;
                            pendingText = "";
                        }
                        // Later fields follow the same pattern; their order here is their order in
                        // the payload.
                        Object terminalTime = parameters.get("terminalTime");
                        if (terminalTime != null) {
                            String tlv = HexUtil.encodeTlv(terminalTime, "DF04");
                            if (tlv == null) {
                                listener.onError(PosController.ErrorCode.INPUT_INVALID, "Invalid terminalTime");
                                return;
                            }
                            body += tlv;
                        }
                        Object chars = parameters.get("currencyCharacters");
                        if (chars != null) {
                            String tlv = HexUtil.encodeTlv(chars, "DF32");
                            if (tlv == null) {
                                listener.onError(PosController.ErrorCode.INPUT_INVALID, "Invalid currencyCharacters");
                                return;
                            }
                            body += tlv;
                        }
                        Object enableDisplay = parameters.get("enableDisplayText");
                        if (enableDisplay != null) {
                            String tlv = HexUtil.encodeTlv(enableDisplay, "DF22");
                            if (tlv == null) {
                                listener.onError(PosController.ErrorCode.INPUT_INVALID, "Invalid enableDisplayText");
                                return;
                            }
                            body += tlv;
                        }
                        Object enc1 = parameters.get("encOnlineMessageTags");
                        if (enc1 != null) {
                            String tlv = HexUtil.encodeTlv(enc1, "DFDF02");
                            if (tlv == null) {
                                listener.onError(PosController.ErrorCode.INPUT_INVALID, "Invalid encOnlineMessageTags");
                                return;
                            }
                            body += tlv;
                        }
                        Object enc2 = parameters.get("encBatchDataTags");
                        if (enc2 != null) {
                            String tlv = HexUtil.encodeTlv(enc2, "DFDF45");
                            if (tlv == null) {
                                listener.onError(PosController.ErrorCode.INPUT_INVALID, "Invalid encBatchDataTags");
                                return;
                            }
                            body += tlv;
                        }
                        Object enc3 = parameters.get("encReversalDataTags");
                        if (enc3 != null) {
                            String tlv = HexUtil.encodeTlv(enc3, "DFDF46");
                            if (tlv == null) {
                                listener.onError(PosController.ErrorCode.INPUT_INVALID, "Invalid encReversalDataTags");
                                return;
                            }
                            body += tlv;
                        }
                        Object encPinKey = parameters.get("encPinKey");
                        if (encPinKey != null) {
                            String tlv = HexUtil.encodeTlv(encPinKey, "DF8254");
                            if (tlv == null) {
                                listener.onError(PosController.ErrorCode.INPUT_INVALID, "Invalid encPinKey");
                                return;
                            }
                            body += tlv;
                        }
                        Object encDataKey = parameters.get("encDataKey");
                        if (encDataKey != null) {
                            String tlv = HexUtil.encodeTlv(encDataKey, "DF8255");
                            if (tlv == null) {
                                listener.onError(PosController.ErrorCode.INPUT_INVALID, "Invalid encDataKey");
                                return;
                            }
                            body += tlv;
                        }
                        Object encMacKey = parameters.get("encMacKey");
                        if (encMacKey != null) {
                            String tlv = HexUtil.encodeTlv(encMacKey, "DF8256");
                            if (tlv == null) {
                                listener.onError(PosController.ErrorCode.INPUT_INVALID, "Invalid encMacKey");
                                return;
                            }
                            body += tlv;
                        }
                        Object dataField = parameters.get("data");
                        if (dataField != null) {
                            String tlv = HexUtil.encodeTlv(dataField, "DF8314");
                            if (tlv == null) {
                                listener.onError(PosController.ErrorCode.INPUT_INVALID, "Invalid data");
                                return;
                            }
                            body += tlv;
                        }
                        Object agnosParams = parameters.get("agnosInitTransactionParameter");
                        if (agnosParams != null) {
                            String tlv = HexUtil.encodeTlv(agnosParams, "DF825B");
                            if (tlv == null) {
                                listener.onError(PosController.ErrorCode.INPUT_INVALID, "Invalid agnosInitTransactionParameter");
                                return;
                            }
                            body += tlv;
                        }
                        Object disableQuick = parameters.get("disableQuickChip");
                        if (disableQuick != null) {
                            String tlv = HexUtil.encodeTlv(disableQuick, "DF8356");
                            if (tlv == null) {
                                listener.onError(PosController.ErrorCode.INPUT_INVALID, "Invalid disableQuickChip");
                                return;
                            }
                            body += tlv;
                        }
                        Object qrData = parameters.get("qrCodeData");
                        if (qrData != null) {
                            String tlv = HexUtil.encodeTlv(qrData, "DF851F");
                            if (tlv == null) {
                                listener.onError(PosController.ErrorCode.INPUT_INVALID, "");
                                return;
                            }
                            body += tlv;
                        }
                    } catch (Exception e) {
                        listener.onError(PosController.ErrorCode.INPUT_INVALID, "");
                        return;
                    }
                    // A new transaction re-arms the low-battery warning and clears paused.
                    lowBatteryWarned = false;
                    paused = false;
                    // Anything still queued is dropped before START_EMV goes out.
                    commandQueue.clear();
                    commandIndex = 0;
                    pendingCommand = new ApduCommand(CommandCodes.START_EMV, (byte) 0, (byte) 0, HexUtil.hexToBytes(body));
                    commandQueue.send(pendingCommand);
                }
            }
        }).start();
    }

    /**
     * Asks the reader for a phone number; the reply's CE reaches onReturnDataAvailable as text.
     */
    void startGetPhoneNumber() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                synchronized (lock) {
                    if (!checkDeviceReady()) return;
                    if (!checkCommandSupported()) return;
                    commandIndex = 0;
                    pendingCommand = new ApduCommand(CommandCodes.GET_PHONE_NUMBER, (byte) 0, (byte) 0, null);
                    commandQueue.send(pendingCommand);
                }
            }
        }).start();
    }




    /**
     * Starts contactless detection, optionally with wallet pass requests; replies report card
     * status and one onVasResult per E6 pass.
     */
    @SuppressWarnings("unchecked")
    void startNfcDetection(final Hashtable<String, Object> data) {
        (new Thread(new Runnable() {
            @Override
            public void run() {
                synchronized (lock) {
                    if (!checkDeviceReady()) { return; }
                    if (!checkCommandSupported()) { return; }

                    // nfcCardDetectionTimeout goes first as DF60.
                    String tlvResponseData = "";
                    try {
                        Object nfcCardDetectionTimeout = data.get("nfcCardDetectionTimeout");
                        if (nfcCardDetectionTimeout != null) {
                            String DF60 = HexUtil.encodeTlv(nfcCardDetectionTimeout, "DF60");
                            if (DF60 != null) {
                                tlvResponseData += DF60;
                            } else {
                                listener.onError(PosController.ErrorCode.INPUT_INVALID, "");
                                return;
                            }
                        }

                        List<TlvItem> tlvList = null;
                        Object nfcOperationMode = data.get("nfcOperationMode");
                        if (nfcOperationMode != null) {
                            String DF8361 = HexUtil.encodeTlv(nfcOperationMode, "DF8361");
                            if (DF8361 != null) {
                                tlvResponseData += DF8361;
                                // The encoded operation mode is kept parsed so the terminal mode
                                // check below can read its value.
                                tlvList = TlvParser.parse(DF8361);
                            } else {
                                listener.onError(PosController.ErrorCode.INPUT_INVALID, "");
                                return;
                            }
                        }

                        Object vasTerminalMode = data.get("vasTerminalMode");
                        if (vasTerminalMode != null) {
                            String DF8610 = HexUtil.encodeTlv(vasTerminalMode, "DF8610");
                            if (DF8610 != null) {
                                tlvResponseData += DF8610;
                                try {
                                    if (tlvList.size() > 0) {
                                        // Operation mode value 0 combined with terminal mode DUAL,
                                        // SINGLE or PAYMENT is rejected.
                                        if ( (Integer.parseInt(tlvList.get(0).value, 16) == 0) && (  (PosController.AppType)vasTerminalMode == PosController.AppType.DUAL ||  (PosController.AppType)vasTerminalMode == PosController.AppType.SINGLE ||  (PosController.AppType)vasTerminalMode == PosController.AppType.PAYMENT) ) {
                                            listener.onError(PosController.ErrorCode.INPUT_INVALID, "Invalid vasTerminalMode");
                                            return;
                                        }
                                    }
                                } catch (Exception e) {
                                    listener.onError(PosController.ErrorCode.INPUT_INVALID, "");
                                    return;
                                }
                            } else {
                                listener.onError(PosController.ErrorCode.INPUT_INVALID, "");
                                return;
                            }
                        }

                        Object vasMerchantConfigs = data.get("vasMerchantConfigs");
                        if (vasMerchantConfigs != null) {
                            List<VASMerchantConfig> configs = (List<VASMerchantConfig>)vasMerchantConfigs;
                            // At most 200 configs are sent; any beyond that are skipped without an
                            // error.
                            for (int i=0; (i<configs.size() && i < 200); i++) {
                                String E6_value = "";

                                VASMerchantConfig config = configs.get(i);

                                // protocolMode is required for each config and comes first in its
                                // E6 template.
                                if (config.protocolMode != null) {
                                    String DF8620 = HexUtil.encodeTlv(config.protocolMode, "DF8620");
                                    if (DF8620 != null) {
                                        E6_value += DF8620;
                                    } else {
                                        listener.onError(PosController.ErrorCode.INPUT_INVALID, "Invalid protocolMode");
                                        return;
                                    }

                                    // URL protocol mode needs a non-empty url.
                                    if (config.protocolMode == BBDeviceController.VASProtocolMode.URL &&  (config.url == null ||  config.url.equals("")) ) {
                                        listener.onError(PosController.ErrorCode.INPUT_INVALID, "Missing url");
                                        return;
                                    }
                                } else {
                                    listener.onError(PosController.ErrorCode.INPUT_INVALID, "Missing protocolMode");
                                    return;
                                }

                                // A non-empty merchant ID is required for each config.
                                if (config.merchantID != null &&  !config.merchantID.equalsIgnoreCase("") ) {
                                    String DF8611 = HexUtil.encodeTlv(config.merchantID, "DF8611");
                                    if (DF8611 != null) {
                                        E6_value += DF8611;
                                    } else {
                                        listener.onError(PosController.ErrorCode.INPUT_INVALID, "Invalid merchantID");
                                        return;
                                    }
                                } else {
                                    listener.onError(PosController.ErrorCode.INPUT_INVALID, "Missing merchantID");
                                    return;
                                }

                                // DF861A numbers the configs from 1 in list order.
                                String DF861A = HexUtil.encodeTlv((i+1), "DF861A");
                                if (DF861A != null) {
                                    E6_value += DF861A;
                                } else {
                                    listener.onError(PosController.ErrorCode.INPUT_INVALID, "Invalid index");
                                    return;
                                }

                                // url and filter are optional and added only when non-empty.
                                if (config.url != null &&  !config.url.equalsIgnoreCase("") ) {
                                    String DF8612 = HexUtil.encodeTlv(config.url, "DF8612");
                                    if (DF8612 != null) {
                                        E6_value += DF8612;
                                    } else {
                                        listener.onError(PosController.ErrorCode.INPUT_INVALID, "Invalid url");
                                        return;
                                    }
                                }

                                if (config.filter != null &&  !config.filter.equalsIgnoreCase("") ) {
                                    String DF8613 = HexUtil.encodeTlv(config.filter, "DF8613");
                                    if (DF8613 != null) {
                                        E6_value += DF8613;
                                    } else {
                                        listener.onError(PosController.ErrorCode.INPUT_INVALID, "Invalid filter");
                                        return;
                                    }
                                }

                                // each merchant config is wrapped in its own E6 template
                                if ( !E6_value.equalsIgnoreCase("") ) {
                                    tlvResponseData += "E6" + HexUtil.encodeLength(E6_value.length()/2) + E6_value;
                                }
                            }
                        }

                    } catch (Exception e) {
                        listener.onError(PosController.ErrorCode.INPUT_INVALID, "");
                        return;
                    }

                    // An empty table sends START_NFC_DETECTION with an empty payload.
                    commandIndex = 0;
                    pendingCommand = new ApduCommand(CommandCodes.START_NFC_DETECTION, (byte)0, (byte)0, HexUtil.hexToBytes(tlvResponseData));
                    BluetoothDeviceManager.commandQueue.send(pendingCommand);
                }
            }
        })).start();
    }

    void startPinEntry(final Hashtable<String, Object> data) {
        (new Thread(new Runnable() {
            @Override
            public void run() {
                synchronized (lock) {
                    // This method checks the link itself instead of calling checkDeviceReady, so it
                    // can try to bring up an audio connection before giving up.
                    if (commandQueue == null) {
                        listener.onError(PosController.ErrorCode.COMM_LINK_UNINITIALIZED, "");
                        return;
                    }

                    if (!listener.isAudioReady()) {
                        listener.onDeviceNotReady();
                        return;
                    }

                    if (commandQueue.getMode() == PosController.ConnectionMode.AUDIO) {
                        if ( !commandQueue.audioReady &&
                              PosController.audioDevice == null) {
                            commandQueue.checkAudioReady();
                            if ( !commandQueue.audioReady &&
                                  PosController.audioDevice == null) {
                                return;
                            }
                        }
                    }

                    // With an audio device set, the probe above is skipped and the call is refused
                    // here.
                    if (!checkCommandSupported()) { return; }

                    // Timeout DF61, random number CA and PAN DF03 are each optional; the reply
                    // reports through onPinEntryError with epb and ksn.
                    String tlvResponseData = "";
                    try {
                        Object pinEntryTimeout = data.get("pinEntryTimeout");
                        if (pinEntryTimeout != null) {
                            String DF61 = HexUtil.encodeTlv(pinEntryTimeout, "DF61");
                            if (DF61 != null) {
                                tlvResponseData += DF61;
                            } else {
                                listener.onError(PosController.ErrorCode.INPUT_INVALID, "");
                                return;
                            }
                        }

                        Object randomNumber = data.get("randomNumber");
                        if (randomNumber != null) {
                            String CA = HexUtil.encodeTlv(randomNumber, "CA");
                            if (CA != null) {
                                tlvResponseData += CA;
                            } else {
                                listener.onError(PosController.ErrorCode.INPUT_INVALID, "");
                                return;
                            }
                        }

                        Object pan = data.get("pan");
                        if (pan != null) {
                            String DF03 = HexUtil.encodeTlv(pan, "DF03");
                            if (DF03 != null) {
                                tlvResponseData += DF03;
                            } else {
                                listener.onError(PosController.ErrorCode.INPUT_INVALID, "");
                                return;
                            }
                        }

                    } catch (Exception e) {
                        listener.onError(PosController.ErrorCode.INPUT_INVALID, "");
                        return;
                    }

                    commandIndex = 0;
                    pendingCommand = new ApduCommand(CommandCodes.START_PIN_ENTRY, (byte)0, (byte)0, HexUtil.hexToBytes(tlvResponseData));
                    BluetoothDeviceManager.commandQueue.send(pendingCommand);
                }
            }
        })).start();
    }

    /**
     * Asks the reader to reprint receipts; the count and timeout are concatenated without an
     * enclosing template.
     */
    void reprintReceipt(final Hashtable<String, Object> data) {
        (new Thread(new Runnable() {
            @Override
            public void run() {
                synchronized (lock) {
                    if (!checkDeviceReady()) { return; }
                    if (!checkCommandSupported()) { return; }

                    String E6_value = "";
                    try {
                        Object numOfReceipt = data.get("numOfReceipt");
                        if (numOfReceipt != null) {
                            String DF19 = HexUtil.encodeTlv(numOfReceipt, "DF19");
                            if (DF19 != null) {
                                E6_value += DF19;
                            } else {
                                listener.onError(PosController.ErrorCode.INPUT_INVALID, "");
                                return;
                            }
                        }

                        Object reprintTimeout = data.get("reprintTimeout");
                        if (reprintTimeout != null) {
                            String DF62 = HexUtil.encodeTlv(reprintTimeout, "DF62");
                            if (DF62 != null) {
                                E6_value += DF62;
                            } else {
                                listener.onError(PosController.ErrorCode.INPUT_INVALID, "");
                                return;
                            }
                        }


                    } catch (Exception e) {
                        listener.onError(PosController.ErrorCode.INPUT_INVALID, "");
                        return;
                    }

                    commandIndex = 0;
                    pendingCommand = new ApduCommand(CommandCodes.REPRINT_RECEIPT, (byte)0, (byte)0, HexUtil.hexToBytes(E6_value));
                    BluetoothDeviceManager.commandQueue.send(pendingCommand);
                }
            }
        })).start();
    }

    /**
     * Stops contactless detection; the DF60 value here is the card removal timeout.
     */
    void stopNfcDetection(final Hashtable<String, Object> data) {
        (new Thread(new Runnable() {
            @Override
            public void run() {
                synchronized (lock) {
                    if (!checkDeviceReady()) { return; }
                    if (!checkCommandSupported()) { return; }

                    String responseData = "";
                    try {
                        Object nfcCardRemovalTimeout = data.get("nfcCardRemovalTimeout");
                        if (nfcCardRemovalTimeout != null) {
                            String DF60 = HexUtil.encodeTlv(nfcCardRemovalTimeout, "DF60");
                            if (DF60 != null) {
                                responseData += DF60;
                            } else {
                                listener.onError(PosController.ErrorCode.INPUT_INVALID, "");
                                return;
                            }
                        }

                    } catch (Exception e) {
                        listener.onError(PosController.ErrorCode.INPUT_INVALID, "");
                        return;
                    }

                    commandIndex = 0;
                    pendingCommand = new ApduCommand(CommandCodes.STOP_NFC_DETECTION, (byte)0, (byte)0, HexUtil.hexToBytes(responseData));
                    BluetoothDeviceManager.commandQueue.send(pendingCommand);
                }
            }
        })).start();
    }


    /**
     * No payload; the reply fires onPowerDown.
     */
    void powerDown() {
        (new Thread(new Runnable() {
            @Override
            public void run() {
                synchronized (lock) {
                    if (!checkDeviceReady()) { return; }
                    if (!checkCommandSupported()) { return; }

                    commandIndex = 0;
                    pendingCommand = new ApduCommand(CommandCodes.POWER_DOWN, (byte)0, (byte)0, null);
                    BluetoothDeviceManager.commandQueue.send(pendingCommand);
                }
            }
        })).start();
    }

    /**
     * No payload; the reply fires onEnterStandbyMode.
     */
    void enterStandbyMode() {
        (new Thread(new Runnable() {
            @Override
            public void run() {
                synchronized (lock) {
                    if (!checkDeviceReady()) { return; }
                    if (!checkCommandSupported()) { return; }

                    commandIndex = 0;
                    pendingCommand = new ApduCommand(CommandCodes.ENTER_STANDBY_MODE, (byte)0, (byte)0, null);
                    BluetoothDeviceManager.commandQueue.send(pendingCommand);
                }
            }
        })).start();
    }

    // sends the command on the calling thread instead of a new one
    void sendDirectCommand() {
        synchronized (lock) {
            if (!checkDeviceReady()) { return; }
            if (!checkCommandSupported()) { return; }

            commandIndex = 0;
            pendingCommand = new ApduCommand(CommandCodes.DIRECT_COMMAND, (byte)0, (byte)0, null);
            BluetoothDeviceManager.commandQueue.send(pendingCommand);
        }
    }


    /**
     * Writes one CAPK. Format and checksum are checked before encoding, so an entry whose checksum
     * field differs from the computed value never reaches the reader.
     */
    void updateCapk(final CapkEntry capkEntry) {
        (new Thread(new Runnable() {
            @Override
            public void run() {
                synchronized (lock) {
                    if (!checkDeviceReady()) { return; }

                    if (PosController.audioDevice != null) {
                        PosController.audioDevice.sendCapk(ModeConverter.convertCapk(capkEntry));
                        return;
                    }

                    if (!HexUtil.isValidCapk(capkEntry)) {
                        listener.onError(PosController.ErrorCode.INPUT_INVALID, "Invalid input. CAPK format error");
                        return;
                    }
                    // The computed checksum and the entry's field are compared ignoring case.
                    if (!HexUtil.calculateCapkChecksum(capkEntry).equalsIgnoreCase(capkEntry.checksum)) {
                        listener.onError(PosController.ErrorCode.INPUT_INVALID, "Invalid input. CAPK checksum error");
                        return;
                    }

                    // Fields are encoded in a fixed order; a null field is left out.
                    String TLV_VALUE = "";
                    try {
                        if (capkEntry.checksum != null) {
                            String DF824F = HexUtil.encodeTlv(capkEntry.checksum, "DF824F");
                            if (DF824F != null) {
                                TLV_VALUE += DF824F;
                            } else {
                                listener.onError(PosController.ErrorCode.INPUT_INVALID, "");
                                return;
                            }
                        }

                        if (capkEntry.exponent != null) {
                            String DF824D = HexUtil.encodeTlv(capkEntry.exponent, "DF824D");
                            if (DF824D != null) {
                                TLV_VALUE += DF824D;
                            } else {
                                listener.onError(PosController.ErrorCode.INPUT_INVALID, "");
                                return;
                            }
                        }

                        if (capkEntry.index != null) {
                            String _9F22 = HexUtil.encodeTlv(capkEntry.index, "9F22");
                            if (_9F22 != null) {
                                TLV_VALUE += _9F22;
                            } else {
                                listener.onError(PosController.ErrorCode.INPUT_INVALID, "");
                                return;
                            }
                        }

                        if (capkEntry.location != null) {
                            String DF824A = HexUtil.encodeTlv(capkEntry.location, "DF824A");
                            if (DF824A != null) {
                                TLV_VALUE += DF824A;
                            } else {
                                listener.onError(PosController.ErrorCode.INPUT_INVALID, "");
                                return;
                            }
                        }

                        if (capkEntry.modulus != null) {
                            String DF824E = HexUtil.encodeTlv(capkEntry.modulus, "DF824E");
                            if (DF824E != null) {
                                TLV_VALUE += DF824E;
                            } else {
                                listener.onError(PosController.ErrorCode.INPUT_INVALID, "");
                                return;
                            }
                        }

                        if (capkEntry.rid != null) {
                            String DF824B = HexUtil.encodeTlv(capkEntry.rid, "DF824B");
                            if (DF824B != null) {
                                TLV_VALUE += DF824B;
                            } else {
                                listener.onError(PosController.ErrorCode.INPUT_INVALID, "");
                                return;
                            }
                        }

                        if (capkEntry.size != null) {
                            String DF8250 = HexUtil.encodeTlv(capkEntry.size, "DF8250");
                            if (DF8250 != null) {
                                TLV_VALUE += DF8250;
                            } else {
                                listener.onError(PosController.ErrorCode.INPUT_INVALID, "");
                                return;
                            }
                        }

                    } catch (Exception e) {
                        listener.onError(PosController.ErrorCode.INPUT_INVALID, "");
                        return;
                    }

                    commandIndex = 0;
                    pendingCommand = new ApduCommand(CommandCodes.UPDATE_CAPK, (byte)0, (byte)0, HexUtil.hexToBytes(TLV_VALUE));
                    BluetoothDeviceManager.commandQueue.send(pendingCommand);
                }
            }
        })).start();
    }
	

	/**
	 * Writes one AID entry. appIndex is required; every other field is optional, checked as hex
	 * and added in a fixed order, the same tags readAID reads.
	 */
	void updateAID(final Hashtable<String, String> aidInfo) {
		Thread thread = new Thread(new Runnable() {
			public void run() {
				synchronized(lock) {
					if (!checkDeviceReady()) {
						return;
					}
					
					if (!checkCommandSupported()) {
						return;
					}

					String apduData = "";
					if (aidInfo.containsKey("appIndex")) {
						String appIndex = aidInfo.get("appIndex");
						if (!HexUtil.isValidHex(appIndex)) {
							listener.onError(ErrorCode.INPUT_INVALID, "Invalid HEX string (appIndex)");
							return;
						}

						// keep the last 8 hex digits, then left-pad with zeros to 8 digits
						if (appIndex.length() > 8) {
							appIndex = appIndex.substring(appIndex.length()-8);
						}
						while (appIndex.length() < 8) {
							appIndex = "0"+appIndex;
						}
						
						// "A1" becomes "000000A1", sent as DF837C with length 4.
						apduData += "DF837C"+HexUtil.encodeLength(appIndex.length()/2)+appIndex;
						
						// optional tags
						
						if (aidInfo.containsKey("aid")) { // AID
							String aid = aidInfo.get("aid");
							// A null or empty aid is replaced by 16 bytes of FF.
							if (aid == null || aid.equalsIgnoreCase("")) {
								aid = "FFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFF";
							}
							if (!HexUtil.isValidHex(aid)) {
								listener.onError(ErrorCode.INPUT_INVALID, "Invalid HEX string (aid)");
								return;
							}
							
							apduData += "9F06"+HexUtil.encodeLength(aid.length()/2)+aid;
						}
						
						if (aidInfo.containsKey("appVersion")) { // Application Version
							String appVersion = aidInfo.get("appVersion");
							if (!HexUtil.isValidHex(appVersion)) {
								listener.onError(ErrorCode.INPUT_INVALID, "Invalid HEX string (appVersion)");
								return;
							}
							
							apduData += "9F09"+HexUtil.encodeLength(appVersion.length()/2)+appVersion;
						}
						
						if (aidInfo.containsKey("terminalFloorLimit")) { // Terminal Floor Limit
							String terminalFloorLimit = aidInfo.get("terminalFloorLimit");
							if (!HexUtil.isValidHex(terminalFloorLimit)) {
								listener.onError(ErrorCode.INPUT_INVALID, "Invalid HEX string (terminalFloorLimit)");
								return;
							}
							
							apduData += "9F1B"+HexUtil.encodeLength(terminalFloorLimit.length()/2)+terminalFloorLimit;
						}
						
						if (aidInfo.containsKey("contactTACDefault")) { // Contact TAC Default
							String contactTACDefault = aidInfo.get("contactTACDefault");
							if (!HexUtil.isValidHex(contactTACDefault)) {
								listener.onError(ErrorCode.INPUT_INVALID, "Invalid HEX string (contactTACDefault)");
								return;
							}
							
							apduData += "DF8120"+HexUtil.encodeLength(contactTACDefault.length()/2)+contactTACDefault;
						}
						
						if (aidInfo.containsKey("contactTACDenial")) { // Contact TAC Denial
							String contactTACDenial = aidInfo.get("contactTACDenial");
							if (!HexUtil.isValidHex(contactTACDenial)) {
								listener.onError(ErrorCode.INPUT_INVALID, "Invalid HEX string (contactTACDenial)");
								return;
							}
							
							apduData += "DF8121"+HexUtil.encodeLength(contactTACDenial.length()/2)+contactTACDenial;
						}
						
						if (aidInfo.containsKey("contactTACOnline")) { // Contact TAC Online
							String contactTACOnline = aidInfo.get("contactTACOnline");
							if (!HexUtil.isValidHex(contactTACOnline)) {
								listener.onError(ErrorCode.INPUT_INVALID, "Invalid HEX string (contactTACOnline)");
								return;
							}
							
							apduData += "DF8122"+HexUtil.encodeLength(contactTACOnline.length()/2)+contactTACOnline;
						}
						
						if (aidInfo.containsKey("defaultTDOL")) { // Default TDOL
							String defaultTDOL = aidInfo.get("defaultTDOL");
							if (!HexUtil.isValidHex(defaultTDOL)) {
								listener.onError(ErrorCode.INPUT_INVALID, "Invalid HEX string (defaultTDOL)");
								return;
							}
							
							apduData += "97"+HexUtil.encodeLength(defaultTDOL.length()/2)+defaultTDOL;
						}
						
						if (aidInfo.containsKey("defaultDDOL")) { // Default DDOL
							String defaultDDOL = aidInfo.get("defaultDDOL");
							if (!HexUtil.isValidHex(defaultDDOL)) {
								listener.onError(ErrorCode.INPUT_INVALID, "Invalid HEX string (defaultDDOL)");
								return;
							}
							
							apduData += "9F49"+HexUtil.encodeLength(defaultDDOL.length()/2)+defaultDDOL;
						}
						
						if (aidInfo.containsKey("contactlessTransactionLimit")) { // Contactless Transaction Limit
							String contactlessTransactionLimit = aidInfo.get("contactlessTransactionLimit");
							if (!HexUtil.isValidHex(contactlessTransactionLimit)) {
								listener.onError(ErrorCode.INPUT_INVALID, "Invalid HEX string (contactlessTransactionLimit)");
								return;
							}
							
							apduData += "DF24"+HexUtil.encodeLength(contactlessTransactionLimit.length()/2)+contactlessTransactionLimit;
						}
						
						if (aidInfo.containsKey("contactlessCVMRequiredLimit")) { // Contactless CVM Required Limit
							String contactlessCVMRequiredLimit = aidInfo.get("contactlessCVMRequiredLimit");
							if (!HexUtil.isValidHex(contactlessCVMRequiredLimit)) {
								listener.onError(ErrorCode.INPUT_INVALID, "Invalid HEX string (contactlessCVMRequiredLimit)");
								return;
							}
							
							apduData += "DF26"+HexUtil.encodeLength(contactlessCVMRequiredLimit.length()/2)+contactlessCVMRequiredLimit;
						}
						
						if (aidInfo.containsKey("contactlessFloorLimit")) { // Contactless Floor Limit
							String contactlessFloorLimit = aidInfo.get("contactlessFloorLimit");
							if (!HexUtil.isValidHex(contactlessFloorLimit)) {
								listener.onError(ErrorCode.INPUT_INVALID, "Invalid HEX string (contactlessFloorLimit)");
								return;
							}
							
							apduData += "DF23"+HexUtil.encodeLength(contactlessFloorLimit.length()/2)+contactlessFloorLimit;
						}
						
						if (aidInfo.containsKey("contactlessTACDefault")) { // Contactless TAC Default
							String contactlessTACDefault = aidInfo.get("contactlessTACDefault");
							if (!HexUtil.isValidHex(contactlessTACDefault)) {
								listener.onError(ErrorCode.INPUT_INVALID, "Invalid HEX string (contactlessTACDefault)");
								return;
							}
							
							apduData += "DF20"+HexUtil.encodeLength(contactlessTACDefault.length()/2)+contactlessTACDefault;
						}
						
						if (aidInfo.containsKey("contactlessTACDenial")) { // Contactless TAC Denial
							String contactlessTACDenial = aidInfo.get("contactlessTACDenial");
							if (!HexUtil.isValidHex(contactlessTACDenial)) {
								listener.onError(ErrorCode.INPUT_INVALID, "Invalid HEX string (contactlessTACDenial)");
								return;
							}
							
							apduData += "DF21"+HexUtil.encodeLength(contactlessTACDenial.length()/2)+contactlessTACDenial;
						}
						
						if (aidInfo.containsKey("contactlessTACOnline")) { // Contactless TAC Online
							String contactlessTACOnline = aidInfo.get("contactlessTACOnline");
							if (!HexUtil.isValidHex(contactlessTACOnline)) {
								listener.onError(ErrorCode.INPUT_INVALID, "Invalid HEX string (contactlessTACOnline)");
								return;
							}
							
							apduData += "DF22"+HexUtil.encodeLength(contactlessTACOnline.length()/2)+contactlessTACOnline;
						}
						
						if (aidInfo.containsKey("contactlessTransactionLimitODCV")) { // Contactless Transaction Limit ODCV
							String contactlessTransactionLimitODCV = aidInfo.get("contactlessTransactionLimitODCV");
							if (!HexUtil.isValidHex(contactlessTransactionLimitODCV)) {
								listener.onError(ErrorCode.INPUT_INVALID, "Invalid HEX string (contactlessTransactionLimitODCV)");
								return;
							}
							
							apduData += "DF25"+HexUtil.encodeLength(contactlessTransactionLimitODCV.length()/2)+contactlessTransactionLimitODCV;
						}
						
						
						if (apduData.equalsIgnoreCase("")) {
							listener.onError(ErrorCode.INPUT_INVALID, "");
							return;
						}
						
						// sendTagData starts its own thread, which waits for lock until this one
						// returns, and wraps the fields in E1 or E0.
						sendTagData(apduData);
					}
					else {
						// Without appIndex nothing is sent.
						listener.onError(ErrorCode.INPUT_INVALID, "Missing appIndex");
					}
				}
			}
		});
		thread.start();
	}

	/**
	 * Writes GPRS settings: all four keys are required, operator and apn take 1 to 63 characters,
	 * username and password 0 to 63.
	 */
	void updateGprsSettings(final Hashtable<String, String> gprsSettings) {
		Thread thread = new Thread(new Runnable() {
			public void run() {
				synchronized(lock) {
					if (!checkDeviceReady()) {
						return;
					}
					
					if (!checkCommandSupported()) {
						return;
					}
					
					// The keys are checked in order; the first missing one names itself in the
					// message.
					if (!gprsSettings.containsKey("operator")) {
						listener.onError(ErrorCode.INPUT_INVALID, "Missing key \"operator\"");
						return;
					}
					if (!gprsSettings.containsKey("apn")) {
						listener.onError(ErrorCode.INPUT_INVALID, "Missing key \"apn\"");
						return;
					}
					if (!gprsSettings.containsKey("username")) {
						listener.onError(ErrorCode.INPUT_INVALID, "Missing key \"username\"");
						return;
					}
					if (!gprsSettings.containsKey("password")) {
						listener.onError(ErrorCode.INPUT_INVALID, "Missing key \"password\"");
						return;
					}

					String operator = gprsSettings.get("operator");
					if (operator.length() <= 0) {
						listener.onError(ErrorCode.INPUT_INVALID, "Invalid length \"operator\". Length should be larger than 0 and smaller than 64");
						return;
					}
					if (operator.length() >= 64) {
						listener.onError(ErrorCode.INPUT_INVALID, "Invalid length \"operator\". Length should be larger than 0 and smaller than 64");
						return;
					}
					String apn = gprsSettings.get("apn");
					if (apn.length() <= 0) {
						listener.onError(ErrorCode.INPUT_INVALID, "Invalid length \"apn\". Length should be larger than 0 and smaller than 64");
						return;
					}
					if (apn.length() >= 64) {
						listener.onError(ErrorCode.INPUT_INVALID, "Invalid length \"apn\". Length should be larger than 0 and smaller than 64");
						return;
					}
					String username = gprsSettings.get("username");
					if (username.length() >= 64) {
						listener.onError(ErrorCode.INPUT_INVALID, "Invalid length \"username\". Length should be smaller than 64");
						return;
					}
					String password = gprsSettings.get("password");
					if (password.length() >= 64) {
						listener.onError(ErrorCode.INPUT_INVALID, "Invalid length \"password\". Length should be smaller than 64");
						return;
					}
					
					String apduData = "";
					String gprsSettingsData = "";

					// Operator "AB", apn "X" and empty username and password give 03 01 41 42 01
					// 58 00 00, the layout the GPRS branch of handleCommand reads back.
					gprsSettingsData += HexUtil.toHexString((byte)(operator.length()+1)); // operator length + 1
					gprsSettingsData += "01";
					gprsSettingsData += HexUtil.asciiToHex(operator);
					gprsSettingsData += HexUtil.toHexString((byte)apn.length());
					gprsSettingsData += HexUtil.asciiToHex(apn);
					gprsSettingsData += HexUtil.toHexString((byte)username.length());
					gprsSettingsData += HexUtil.asciiToHex(username);
					gprsSettingsData += HexUtil.toHexString((byte)password.length());
					gprsSettingsData += HexUtil.asciiToHex(password);

					apduData += "DF8238"+HexUtil.encodeLength(gprsSettingsData.length()/2)+gprsSettingsData;
					apduData += "E0"+HexUtil.encodeLength(apduData.length()/2)+apduData;

					commandIndex = 0;
					pendingCommand = new ApduCommand(CommandCodes.UPDATE_SETTING, (byte)0x00, (byte)0x00, HexUtil.hexToBytes(apduData));
					commandQueue.send(pendingCommand);
				}
			}
		});
		thread.start();
	}

	/**
	 * Writes one terminal setting TLV; the tag must be in the allowed list or range, and several
	 * tags must have a fixed length.
	 */
	void updateTerminalSetting(final String data) {
		Thread thread = new Thread(new Runnable() {
			public void run() {
				synchronized(lock) {
					if (!checkDeviceReady()) {
						return;
					}

					if (PosController.audioDevice != null) {
						PosController.audioDevice.updateTerminalSetting(data);
						return;
					}

					if (!HexUtil.isValidHex(data)) {
						listener.onError(ErrorCode.INPUT_INVALID, "Invalid HEX string");
						return;
					}

					// Exactly one TLV is accepted: several is INPUT_INVALID, none a format error.
					Hashtable<String, String> hash = TlvParser.decode(data);
					if (hash.size() > 1) {
						listener.onError(ErrorCode.INPUT_INVALID, "Multiple TLV");
						return;
					}
					else if (hash.size() == 0) {
						listener.onTlvError(TlvError.INVALID_TLV_FORMAT);
						return;
					}

					Object[] keys;
					keys = hash.keySet().toArray();
					// Sorting keeps a fixed order, though the table holds one key at this point.
					Arrays.sort(keys);
					for (Object key0 : keys) {
						String key = (String)key0;
						boolean found = false;

						int tagInt = 0;
						try{
							tagInt = Integer.parseInt(key, 16);
						}
						catch(Exception e) {
							listener.onError(ErrorCode.INPUT_INVALID, "");
						}

						// Allowed tags; the range 0xDF8400 to 0xDF847F is tested next.
						if (key.equalsIgnoreCase("9F01") ||
							key.equalsIgnoreCase("9F1A") ||
							key.equalsIgnoreCase("5F2A") ||
							key.equalsIgnoreCase("5F36") ||
							key.equalsIgnoreCase("9F4E") ||
							key.equalsIgnoreCase("9F16") ||
							key.equalsIgnoreCase("9F1C") ||
							key.equalsIgnoreCase("DF8238") ||
							key.equalsIgnoreCase("DF8272") ||
							key.equalsIgnoreCase("DF8273") ||
							key.equalsIgnoreCase("DF8274") ||
							key.equalsIgnoreCase("DF8275") ||
							key.equalsIgnoreCase("DF8276") ||
							key.equalsIgnoreCase("DF8277") ||
							key.equalsIgnoreCase("DF8367") ||
							key.equalsIgnoreCase("DF8370") ||
							key.equalsIgnoreCase("DF837B") ||
							key.equalsIgnoreCase("DFDF02") ||
							key.equalsIgnoreCase("DFDF05") ||
							key.equalsIgnoreCase("DFDF45") ||
							key.equalsIgnoreCase("DFDF46")) {
							found = true;
						}
						else if (tagInt >= 0xDF8400 && tagInt <= 0xDF847F) {
							found = true;
						}

						// A tag outside list and range reports TAG_NOT_ALLOWED_TO_ACCESS as a TLV
						// error, not through onError.
						if (!found) {
							listener.onTlvError(TlvError.TAG_NOT_ALLOWED_TO_ACCESS);
							return;
						}
						else {
							// Lengths are in bytes and the hex text is twice as long: 9F01 needs 6
							// bytes, 12 hex characters.
							String value = hash.get(key);
							if (key.equalsIgnoreCase("9F01")) {
								if (value.length() != 6*2) {
									listener.onError(ErrorCode.INPUT_INVALID, "The length of 9F01 is not equal to 6");
									return;
								}
							}
							else if (key.equalsIgnoreCase("9F1A")) {
								if (value.length() != 2*2) {
									listener.onError(ErrorCode.INPUT_INVALID, "The length of 9F1A is not equal to 2");
									return;
								}
							}
							else if (key.equalsIgnoreCase("5F2A")) {
								if (value.length() != 2*2) {
									listener.onError(ErrorCode.INPUT_INVALID, "The length of 5F2A is not equal to 2");
									return;
								}
							}
							else if (key.equalsIgnoreCase("5F36")) {
								if (value.length() != 1*2) {
									listener.onError(ErrorCode.INPUT_INVALID, "The length of 5F36 is not equal to 1");
									return;
								}
							}
							else if (key.equalsIgnoreCase("9F4E")) {
								// no length restriction
							}
							else if (key.equalsIgnoreCase("9F16")) {
								if (value.length() != 15*2) {
									listener.onError(ErrorCode.INPUT_INVALID, "The length of 9F16 is not equal to 15");
									return;
								}
							}
							else if (key.equalsIgnoreCase("9F1C")) {
								if (value.length() != 8*2) {
									listener.onError(ErrorCode.INPUT_INVALID, "The length of 9F1C is not equal to 8");
									return;
								}
							}
							else if (key.equalsIgnoreCase("DF8367")) {
								if (value.length() != 1*2) {
									listener.onError(ErrorCode.INPUT_INVALID, "The length of DF8367 is not equal to 1");
									return;
								}
							}
							else if (key.equalsIgnoreCase("DF8370")) {
								// DF8370 accepts either 1 or 4 bytes.
								if (value.length() != 1*2 && value.length() != 4*2) {
									listener.onError(ErrorCode.INPUT_INVALID, "The length of DF8370 is not equal to 1 or 4");
									return;
								}
							}
							else if (key.equalsIgnoreCase("DF837B")) {
								if (value.length() != 1*2) {
									listener.onError(ErrorCode.INPUT_INVALID, "The length of DF837B is not equal to 1");
									return;
								}
							}
						}
					}
					
					// The caller's TLV goes out inside an E0 template.
					String apduData = ""+"E0"+HexUtil.encodeLength(data.length()/2)+data;

					commandIndex = 0;
					pendingCommand = new ApduCommand(CommandCodes.UPDATE_SETTING, (byte)0x00, (byte)0x00, HexUtil.hexToBytes(apduData));
					commandQueue.send(pendingCommand);
				}
			}
		});
		thread.start();
	}

	/**
	 * Sends setting TLVs; used directly and by updateAID and updateWiFiSettings.
	 */
	void sendTagData(final String tagApdu) {
		Thread thread = new Thread(new Runnable() {
			public void run() {
				synchronized(lock) {
					if (!checkDeviceReady()) {
						return;
					}
					
					if (!checkCommandSupported()) {
						return;
					}

					if (!HexUtil.isValidHex(tagApdu)) {
						listener.onError(ErrorCode.INPUT_INVALID, "Invalid HEX string");
						return;
					}

					// E1 wraps several TLVs, E0 a single one
					String apduData = "";
					// Several TLVs go in an E1 template, a single one in E0: "DF837C0400000001"
					// alone gets E0.
					if (TlvParser.decode(tagApdu).size() > 1) {
						apduData = ""+"E1"+HexUtil.encodeLength(tagApdu.length()/2)+tagApdu;
					}
					else {
						apduData = ""+"E0"+HexUtil.encodeLength(tagApdu.length()/2)+tagApdu;
					}

					commandIndex = 0;
					pendingCommand = new ApduCommand(CommandCodes.UPDATE_SETTING, (byte)0x00, (byte)0x00, HexUtil.hexToBytes(apduData));
					commandQueue.send(pendingCommand);
				}
			}
		});
		thread.start();
	}




    private static boolean busy = false;



    /**
     * Writes Wi-Fi settings: any of ssid, password, url and portNumber, at least one, sent through
     * sendTagData.
     */
    void updateWiFiSettings(final Hashtable<String, String> parameters) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                synchronized (lock) {
                    if (!checkDeviceReady()) {
                        return;
                    }
                    if (!checkCommandSupported()) {
                        return;
                    }

                    String message = "";
                    String tag, value, portPrefix;

                    if (parameters.containsKey("ssid")) {
                        tag = "DF8209";
                        value = (String) parameters.get("ssid");
                        // ssid and url take 1 to 63 characters, password 0 to 63; the text goes
                        // out as ASCII hex.
                        if (value.length() <= 0) {
                            listener.onError(PosController.ErrorCode.INPUT_INVALID, "Invalid length \"ssid\". Length should be larger than 0 and smaller than 64");
                            return;
                        } else if (value.length() >= 64) {
                            listener.onError(PosController.ErrorCode.INPUT_INVALID, "Invalid length \"ssid\". Length should be larger than 0 and smaller than 64");
                            return;
                        }
                        value = HexUtil.asciiToHex((String) parameters.get("ssid"));
                        message += tag + HexUtil.encodeLength(value.length() / 2) + value;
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
                        value = HexUtil.asciiToHex((String) parameters.get("password"));
                        message += tag + HexUtil.encodeLength(value.length() / 2) + value;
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
                        value = HexUtil.asciiToHex((String) parameters.get("url"));
                        message += tag + HexUtil.encodeLength(value.length() / 2) + value;
                    }
                    if (parameters.containsKey("portNumber")) {
                        portPrefix = "DF8212";
                        String portN = (String) parameters.get("portNumber");

                        try {
                            // Ports 0 to 65535 are accepted; non-numeric text throws and reports
                            // "Invalid portNumber".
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
                            // The four bytes are reversed: 8080 is 00 00 1F 90 big-endian and goes
                            // out as "901F0000", the form the WIFI branch of handleCommand reads.
                            String portHex = HexUtil.toHexString(portByteArray[3]) + HexUtil.toHexString(portByteArray[2]) + HexUtil.toHexString(portByteArray[1]) + HexUtil.toHexString(portByteArray[0]);
                            message += portPrefix + HexUtil.encodeLength(portHex.length() / 2) + portHex;
                        } catch (Exception e) {
                            listener.onError(PosController.ErrorCode.INPUT_INVALID, "Invalid \"portNumber\"");
                            return;
                        }
                    }
                    // No recognised key means nothing to send.
                    if (message.equalsIgnoreCase("")) {
                        listener.onError(PosController.ErrorCode.INPUT_INVALID, "");
                        return;
                    }

                    // Several settings produce an E1 template, a single one E0.
                    sendTagData(message);
                    return;

                }
            }
        }).start();
    }

    /**
     * Loads a table of entries: one LOAD_DATA command per entry in key order, then the extra
     * strings of the last "15" entry. Each later command is sent from handleCommand when the
     * previous reply arrives, and onReturnTlvData ends the run.
     */
    void loadCommandTable(final Hashtable<Integer, String[]> commands) {
        // The same monitor as lock, captured in a local for the thread.
        final Object readerLock = lock;
        new Thread(new Runnable() {
            @Override
            public void run() {
                synchronized (readerLock) {
                    if (!checkDeviceReady()) {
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
                    // objArray and keys are the same array, so this sort orders keys for both the
                    // entries and keyIndexes.
                    Arrays.sort(objArray);
                    // Cleared so extra strings from an earlier table are not sent again.
                    extraParams = null;
                    for (int i = 0; i < keys.length; i++) {
                        String[] command = commands.get(keys[i]);
                        // Each entry needs at least three strings; only a "15" entry may have
                        // more.
                        if (command == null || command.length < 3) {
                            listener.onError(PosController.ErrorCode.INPUT_INVALID, "");
                            return;
                        }
                        // A non-"15" entry must have exactly three strings.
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
                        // The first string must be 2 characters, the second 14 and the third hex;
                        // empty strings were rejected above.
                        if (command[1].length() != 14) {
                            listener.onError(PosController.ErrorCode.INPUT_INVALID, "");
                            return;
                        }
                        if (!HexUtil.isValidHex(command[2])) {
                            listener.onError(PosController.ErrorCode.INPUT_INVALID, "");
                            return;
                        }
                        statusLabels1.add(command[0]);
                        messages1.add(command[1]);
                        checksums1.add(command[2]);

                        // A later "15" entry replaces the extras of an earlier one, so only the
                        // last one's extras are sent.
                        if (command[0].equalsIgnoreCase("15")) {
                            extraParams = new String[command.length - 3];
                            for (int j = 0; j < extraParams.length; j++) {
                                if (!HexUtil.isValidHex(command[j + 3])) {
                                    listener.onError(PosController.ErrorCode.INPUT_INVALID, "");
                                    return;
                                }
                                extraParams[j] = command[j + 3];
                            }
                        }
                    }
                    // Both cursors restart for the new table.
                    packetOffset = 0;
                    extraParamIndex = 0;

                    // One slot per entry, filled from the sorted keys.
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

                    // A fresh table per run; handleCommand fills it.
                    responses = new Hashtable<Integer, String>();

                    // Only the first entry is sent here.
                    sendEntryData();

                    busy = true;
                    return;
                }
            }
        }).start();
    }

    /**
     * Controls LEDs: duration goes as DF8616, then one E5 template per "ledIndex<n>" key with
     * index, mode and flash intervals.
     */
    void controlLED(final Hashtable<String, Object> parameters) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                synchronized (lock) {
                    if (!checkDeviceReady()) {
                        return;
                    }
                    if (!checkCommandSupported()) {
                        return;
                    }

                    String tlvData = "";
                    try {
                        if (parameters != null) {
                            // duration must be present as a key. A null table skips every check
                            // and sends LED_CONTROL with an empty payload.
                            if (!parameters.containsKey("duration")) {
                                listener.onError(PosController.ErrorCode.INPUT_INVALID, "");
                                return;
                            }
                            Object duration = parameters.get("duration");
                            if (duration != null) {
                                String tlv = HexUtil.encodeTlv(duration, "DF8616");
                                if (tlv == null) {
                                    listener.onError(PosController.ErrorCode.INPUT_INVALID, "");
                                    return;
                                }
                                tlvData += tlv;
                            }

                            int ledCount = 0;
                            // Keys are sorted as text, so "ledIndex10" comes before "ledIndex2" in
                            // the payload.
                            Object[] keys = parameters.keySet().toArray();
                            Arrays.sort(keys);
                            for (final Object key : keys) {
                                if (((String) key).startsWith("ledIndex")) {
                                    ledCount++;
                                    Hashtable ledParams;
                                    if (!((ledParams = (Hashtable) parameters.get((String) key)).containsKey("mode"))) {
                                        listener.onError(PosController.ErrorCode.INPUT_INVALID, "");
                                        return;
                                    }
                                    String ledValue = "";

                                    // keys are "ledIndex<n>" with n counted from 1
                                    Integer ledIndex = Integer.parseInt(((String) key).substring(8)) - 1;
                                    // "ledIndex1" gives index 0. Each LED's table must contain
                                    // mode; other keys of the outer table are ignored.
                                    if (ledIndex != null) {
                                        String tlv = HexUtil.encodeTlv(ledIndex, "DF8614");
                                        if (tlv == null) {
                                            listener.onError(PosController.ErrorCode.INPUT_INVALID, "");
                                            return;
                                        }
                                        ledValue += tlv;
                                    }
                                    Object ledMode = ledParams.get("mode");
                                    if (ledMode != null) {
                                        String tlv = HexUtil.encodeTlv(ledMode, "DF8615");
                                        if (tlv == null) {
                                            listener.onError(PosController.ErrorCode.INPUT_INVALID, "");
                                            return;
                                        }
                                        ledValue += tlv;
                                    }
                                    Object flashOnInterval = ledParams.get("flashOnInterval");
                                    if (flashOnInterval != null) {
                                        String tlv = HexUtil.encodeTlv(flashOnInterval, "DF8617");
                                        if (tlv == null) {
                                            listener.onError(PosController.ErrorCode.INPUT_INVALID, "");
                                            return;
                                        }
                                        ledValue += tlv;
                                    }
                                    Object flashOffInterval = ledParams.get("flashOffInterval");
                                    if (flashOffInterval != null) {
                                        String tlv = HexUtil.encodeTlv(flashOffInterval, "DF8618");
                                        if (tlv == null) {
                                            listener.onError(PosController.ErrorCode.INPUT_INVALID, "");
                                            return;
                                        }
                                        ledValue += tlv;
                                    }
                                    // Each LED's fields are wrapped in E5 with their byte length.
                                    tlvData += "E5" + HexUtil.encodeLength(ledValue.length() / 2) + ledValue;
                                }
                            }
                            // At least one ledIndex key is needed.
                            if (ledCount == 0) {
                                listener.onError(PosController.ErrorCode.INPUT_INVALID, "");
                                return;
                            }
                        }
                    } catch (Exception e) {
                        listener.onError(PosController.ErrorCode.INPUT_INVALID, "");
                        return;
                    }

                    // This point is reached only when the block above completed, so the command
                    // carries the whole tlvData.
                    commandIndex = 0;
                    pendingCommand = new ApduCommand(CommandCodes.LED_CONTROL, (byte) 0, (byte) 0, HexUtil.hexToBytes(tlvData));
                    commandQueue.send(pendingCommand);
                }
            }
        }).start();
    }

    /**
     * The reply passes ok and the whole payload hex to onReturnTerminalStatus.
     */
    void requestStatus() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                synchronized (lock) {
                    if (!checkDeviceReady()) {
                        return;
                    }
                    if (!checkCommandSupported()) {
                        return;
                    }
                    commandIndex = 0;
                    pendingCommand = new ApduCommand(CommandCodes.STATUS_REQUEST, (byte) 0, (byte) 0, null);
                    commandQueue.send(pendingCommand);
                }
            }
        }).start();
    }

    /**
     * Sends a frame the caller built: the hex is the whole frame given to the ApduCommand
     * constructor, not just a payload.
     */
    void sendRawCommand(final String rawCommand) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                synchronized (lock) {
                    if (!checkDeviceReady()) {
                        return;
                    }
                    if (!checkCommandSupported()) {
                        return;
                    }

                    commandIndex = 0;
                    pendingCommand = new ApduCommand(HexUtil.hexToBytes(rawCommand));
                    commandQueue.send(pendingCommand);
                }
            }
        }).start();
    }

    /** The caller's hex goes out as the payload of a DIRECT_COMMAND frame. */
    void sendRawCommandData(final String data) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                synchronized (lock) {
                    if (!checkDeviceReady()) {
                        return;
                    }
                    if (!checkCommandSupported()) {
                        return;
                    }
                    if (data == null || !HexUtil.isValidHex(data)) {
                        listener.onError(PosController.ErrorCode.INPUT_INVALID, "Invalid HEX string");
                        return;
                    }

                    commandIndex = 0;
                    pendingCommand = new ApduCommand(CommandCodes.DIRECT_COMMAND, (byte) 0, (byte) 0, HexUtil.hexToBytes(data));
                    commandQueue.send(pendingCommand);
                }
            }
        }).start();
    }

    /**
     * Loads a key bundle; only the tsk value is sent, as raw bytes with no tag, and empty when it
     * cannot be encoded.
     */
    void loadKeyBundle(final Hashtable<String, Object> params) {
        Thread thread = new Thread(new Runnable() {
            public void run() {
                synchronized (lock) {
                    if (!checkDeviceReady()) {
                        return;
                    }
                    if (!checkCommandSupported()) {
                        return;
                    }
                    String data = "";
                    bundleTsk = params.get("tsk");
                    String c = HexUtil.encodeValue(bundleTsk, byte[].class);
                    if (c == null) {
                        c = "";
                    }
                    data = data + c;

                    // tkek, tcmack and keyBundle are only stored.
                    bundleTkek = params.get("tkek");
                    bundleTcmack = params.get("tcmack");
                    keyBundle = params.get("keyBundle");
                    commandIndex = 0;
                    pendingCommand = new ApduCommand(
                            CommandCodes.LOAD_UNIFIED_KEY_BUNDLE,
                            (byte)0x00, (byte)0x00, HexUtil.hexToBytes(data));
                    commandQueue.send(pendingCommand);
                }
            }
        });
        thread.start();
    }

    /**
     * Sends session keys: INJECT_SESSION_KEY when index, encSK and kcv are all present, otherwise
     * UPDATE_SYMMETRIC_KEY with whichever encrypted keys and data are given.
     */
    void injectSessionKey(final Hashtable<String, String> keys) {
        Thread thread = new Thread(new Runnable() {
            public void run() {
                synchronized (lock) {
                    if (!checkDeviceReady()) {
                        return;
                    }
                    if (!checkCommandSupported()) {
                        return;
                    }
                    String data = "";
                    // All three keys must be present for this path; one missing key switches to
                    // the other command.
                    if (keys.containsKey("index") && keys.containsKey("encSK") && keys.containsKey("kcv")) {
                        if (keys != null) {
                            try {
                                Object index = keys.get("index");
                                if (index != null) {
                                    String c = HexUtil.encodeTlv(index, "DF47");
                                    if (c == null) {
                                        listener.onError(PosController.ErrorCode.INPUT_INVALID, "");
                                        return;
                                    }
                                    data += c;
                                }

                                Object encSK = keys.get("encSK");
                                if (encSK != null) {
                                    String c = HexUtil.encodeTlv(encSK, "DF4A");
                                    if (c == null) {
                                        listener.onError(PosController.ErrorCode.INPUT_INVALID, "");
                                        return;
                                    }
                                    data += c;
                                }

                                Object kcv = keys.get("kcv");
                                if (kcv != null) {
                                    String c = HexUtil.encodeTlv(kcv, "DF4B");
                                    if (c == null) {
                                        listener.onError(PosController.ErrorCode.INPUT_INVALID, "");
                                        return;
                                    }
                                    data += c;
                                }
                            } catch (Exception e) {
                                listener.onError(PosController.ErrorCode.INPUT_INVALID, "");
                                return;
                            }
                        }
                        commandIndex = 0;
                        pendingCommand = new ApduCommand(
                                CommandCodes.INJECT_SESSION_KEY,
                                (byte)0x00, (byte)0x00, HexUtil.hexToBytes(data));
                        commandQueue.send(pendingCommand);
                    } else {
                        // Any of the four fields may be absent; an empty table sends an empty
                        // payload.
                        if (keys != null) {
                            try {
                                Object encDataKey = keys.get("encDataKey");
                                if (encDataKey != null) {
                                    String c = HexUtil.encodeTlv(encDataKey, "DF8255");
                                    if (c == null) {
                                        listener.onError(PosController.ErrorCode.INPUT_INVALID, "");
                                        return;
                                    }
                                    data += c;
                                }

                                Object encPinKey = keys.get("encPinKey");
                                if (encPinKey != null) {
                                    String c = HexUtil.encodeTlv(encPinKey, "DF8254");
                                    if (c == null) {
                                        listener.onError(PosController.ErrorCode.INPUT_INVALID, "");
                                        return;
                                    }
                                    data += c;
                                }

                                Object encMacKey = keys.get("encMacKey");
                                if (encMacKey != null) {
                                    String c = HexUtil.encodeTlv(encMacKey, "DF8256");
                                    if (c == null) {
                                        listener.onError(PosController.ErrorCode.INPUT_INVALID, "");
                                        return;
                                    }
                                    data += c;
                                }

                                Object sessionData = keys.get("data");
                                if (sessionData != null) {
                                    String c = HexUtil.encodeTlv(sessionData, "DF827D");
                                    if (c == null) {
                                        listener.onError(PosController.ErrorCode.INPUT_INVALID, "");
                                        return;
                                    }
                                    data += c;
                                }
                            } catch (Exception e) {
                                listener.onError(PosController.ErrorCode.INPUT_INVALID, "");
                                return;
                            }
                        }
                        commandIndex = 0;
                        pendingCommand = new ApduCommand(
                                CommandCodes.UPDATE_SYMMETRIC_KEY,
                                (byte)0x00, (byte)0x00, HexUtil.hexToBytes(data));
                        commandQueue.send(pendingCommand);
                    }
                }
            }
        });
        thread.start();
    }

    /**
     * Starts a session with a hex vendor token; the queue sends it, and the INIT_SESSION reply is
     * decrypted with the same token.
     */
    void initSession(final String vendorToken) {
        Thread thread = new Thread(new Runnable() {
            public void run() {
                synchronized (lock) {
                    if (!checkDeviceReady()) {
                        return;
                    }
                    if (!checkCommandSupported()) {
                        return;
                    }
                    if (vendorToken == null) {
                        listener.onError(PosController.ErrorCode.INPUT_INVALID, "Vendor Token is null");
                        return;
                    } else if (vendorToken.equalsIgnoreCase("")) {
                        listener.onError(PosController.ErrorCode.INPUT_INVALID, "Vendor Token is empty");
                        return;
                    } else if (!HexUtil.isValidHex(vendorToken)) {
                        listener.onError(PosController.ErrorCode.INPUT_INVALID, "Invalid HEX string");
                        return;
                    }
                    commandIndex = 0;
                    // Cleared because the queue builds the session command itself, so no earlier
                    // command is resent on a damaged reply.
                    pendingCommand = null;
                    commandQueue.initSession(vendorToken);
                }
            }
        });
        thread.start();
    }

    /**
     * Unlike most operations here, this does not call checkCommandSupported. Only checkDeviceReady gates
     * it.
     */
    void isDeviceHere() {
        // Checks presence with a short device-info request; connected = true routes the reply to
        // onDeviceHere.
        Thread thread = new Thread(new Runnable() {
            public void run() {
                synchronized (lock) {
                    if (!checkDeviceReady()) {
                        return;
                    }
                    if (PosController.audioDevice != null) {
                        PosController.audioDevice.isDeviceHere();
                    } else {
                        String data = "";
                        String c = "";
                        // A shorter tag list than getDeviceInfo; the reply still updates version
                        // when D7 is present.
                        c += "D3";
                        c += "DF12";
                        c += "D7";
                        c += "D8";
                        c += "D9";
                        c += "DA";
                        c += "DB";
                        c += "DF05";
                        c += "DF06";
                        c += "DF07";
                        c += "DF31";
                        c += "DF3F";
                        c += "DF40";
                        c += "DF10";
                        c += "DF0F";

                        data += "DF0A" + HexUtil.encodeLength(c.length() / 2) + c;
                        commandIndex = 0;
                        pendingCommand = new ApduCommand(
                                CommandCodes.GET_DEVICE_INFO,
                                (byte)0x00, (byte)0x00, HexUtil.hexToBytes(data));
                        commandQueue.send(pendingCommand);
                        // Set after queuing, under lock; the reply handler reads it to choose
                        // onDeviceHere.
                        connected = true;
                        debugEnabled = false;
                    }
                }
            }
        });
        thread.start();
    }

    /**
     * Exchanges data with a contactless card; every field but readNdefRecord must be a String of
     * valid hex, and the reply's C8 comes back as "nfcData".
     */
    void nfcDataExchange(final Hashtable<String, Object> params) {
        Thread thread = new Thread(new Runnable() {
            public void run() {
                synchronized (lock) {
                    if (!checkDeviceReady()) {
                        return;
                    }
                    if (!checkCommandSupported()) {
                        return;
                    }
                    String data = "";
                    try {
                        // readNdefRecord is encoded as given, without the hex check the other
                        // fields get.
                        Object readNdefRecord = params.get("readNdefRecord");
                        if (readNdefRecord != null) {
                            String c = HexUtil.encodeTlv(readNdefRecord, "DF8358");
                            if (c == null) {
                                listener.onError(PosController.ErrorCode.INPUT_INVALID, "");
                                return;
                            }
                            data += c;
                        }

                        Object writeNdefRecord = params.get("writeNdefRecord");
                        if (writeNdefRecord != null) {
                            if (!(writeNdefRecord instanceof String)) {
                                listener.onError(PosController.ErrorCode.INPUT_INVALID, "Invalid HEX string (writeNdefRecord)");
                                return;
                            } else if (!HexUtil.isValidHex((String)writeNdefRecord)) {
                                listener.onError(PosController.ErrorCode.INPUT_INVALID, "Invalid HEX string (writeNdefRecord)");
                                return;
                            }
                            String c = HexUtil.encodeTlv(writeNdefRecord, "DF8359");
                            if (c == null) {
                                listener.onError(PosController.ErrorCode.INPUT_INVALID, "");
                                return;
                            }
                            data += c;
                        }

                        Object mifareCardKey = params.get("mifareCardKey");
                        if (mifareCardKey != null) {
                            if (!(mifareCardKey instanceof String)) {
                                listener.onError(PosController.ErrorCode.INPUT_INVALID, "Invalid HEX string (mifareCardKey)");
                                return;
                            } else if (!HexUtil.isValidHex((String)mifareCardKey)) {
                                listener.onError(PosController.ErrorCode.INPUT_INVALID, "Invalid HEX string (mifareCardKey)");
                                return;
                            }
                            String c = HexUtil.encodeTlv(mifareCardKey, "DF8500");
                            if (c == null) {
                                listener.onError(PosController.ErrorCode.INPUT_INVALID, "");
                                return;
                            }
                            data += c;
                        }

                        Object mifareKeyNumberParam = params.get("mifareCardKeyNumber");
                        if (mifareKeyNumberParam != null) {
                            if (!(mifareKeyNumberParam instanceof String)) {
                                listener.onError(PosController.ErrorCode.INPUT_INVALID, "Invalid HEX string (mifareCardKeyNumber)");
                                return;
                            } else if (!HexUtil.isValidHex((String)mifareKeyNumberParam)) {
                                listener.onError(PosController.ErrorCode.INPUT_INVALID, "Invalid HEX string (mifareCardKeyNumber)");
                                return;
                            }
                            String c = HexUtil.encodeTlv(mifareKeyNumberParam, "DF8502");
                            if (c == null) {
                                listener.onError(PosController.ErrorCode.INPUT_INVALID, "");
                                return;
                            }
                            data += c;
                        }

                        Object mifareCardBlockNumber = params.get("mifareCardBlockNumber");
                        if (mifareCardBlockNumber != null) {
                            if (!(mifareCardBlockNumber instanceof String)) {
                                listener.onError(PosController.ErrorCode.INPUT_INVALID, "Invalid HEX string (mifareCardBlockNumber)");
                                return;
                            } else if (!HexUtil.isValidHex((String)mifareCardBlockNumber)) {
                                listener.onError(PosController.ErrorCode.INPUT_INVALID, "Invalid HEX string (mifareCardBlockNumber)");
                                return;
                            }
                            String c = HexUtil.encodeTlv(mifareCardBlockNumber, "DF8501");
                            if (c == null) {
                                listener.onError(PosController.ErrorCode.INPUT_INVALID, "");
                                return;
                            }
                            data += c;
                        }

                        Object mifareDesFireCardAID = params.get("mifareDesFireCardAID");
                        if (mifareDesFireCardAID != null) {
                            if (!(mifareDesFireCardAID instanceof String)) {
                                listener.onError(PosController.ErrorCode.INPUT_INVALID, "Invalid HEX string (mifareDesFireCardAID)");
                                return;
                            } else if (!HexUtil.isValidHex((String)mifareDesFireCardAID)) {
                                listener.onError(PosController.ErrorCode.INPUT_INVALID, "Invalid HEX string (mifareDesFireCardAID)");
                                return;
                            }
                            String c = HexUtil.encodeTlv(mifareDesFireCardAID, "DF8503");
                            if (c == null) {
                                listener.onError(PosController.ErrorCode.INPUT_INVALID, "");
                                return;
                            }
                            data += c;
                        }

                        Object mifareDesFireCardFID = params.get("mifareDesFireCardFID");
                        if (mifareDesFireCardFID != null) {
                            if (!(mifareDesFireCardFID instanceof String)) {
                                listener.onError(PosController.ErrorCode.INPUT_INVALID, "Invalid HEX string (mifareDesFireCardFID)");
                                return;
                            } else if (!HexUtil.isValidHex((String)mifareDesFireCardFID)) {
                                listener.onError(PosController.ErrorCode.INPUT_INVALID, "Invalid HEX string (mifareDesFireCardFID)");
                                return;
                            }
                            String c = HexUtil.encodeTlv(mifareDesFireCardFID, "DF8504");
                            if (c == null) {
                                listener.onError(PosController.ErrorCode.INPUT_INVALID, "");
                                return;
                            }
                            data += c;
                        }

                        Object mifareDesFireCardFileOffset = params.get("mifareDesFireCardFileOffset");
                        if (mifareDesFireCardFileOffset != null) {
                            if (!(mifareDesFireCardFileOffset instanceof String)) {
                                listener.onError(PosController.ErrorCode.INPUT_INVALID, "Invalid HEX string (mifareDesFireCardFileOffset)");
                                return;
                            } else if (!HexUtil.isValidHex((String)mifareDesFireCardFileOffset)) {
                                listener.onError(PosController.ErrorCode.INPUT_INVALID, "Invalid HEX string (mifareDesFireCardFileOffset)");
                                return;
                            }
                            String c = HexUtil.encodeTlv(mifareDesFireCardFileOffset, "DF8505");
                            if (c == null) {
                                listener.onError(PosController.ErrorCode.INPUT_INVALID, "");
                                return;
                            }
                            data += c;
                        }

                        Object mifareCardDataLength = params.get("mifareCardDataLength");
                        // The second key name is read only when the first is absent; the same
                        // holds for the command and its data below.
                        if (mifareCardDataLength == null) {
                            mifareCardDataLength = params.get("mifareDesFireCardDataLength");
                        }
                        if (mifareCardDataLength != null) {
                            if (!(mifareCardDataLength instanceof String)) {
                                listener.onError(PosController.ErrorCode.INPUT_INVALID, "Invalid HEX string (mifareCardDataLength)");
                                return;
                            } else if (!HexUtil.isValidHex((String)mifareCardDataLength)) {
                                listener.onError(PosController.ErrorCode.INPUT_INVALID, "Invalid HEX string (mifareCardDataLength)");
                                return;
                            }
                            String c = HexUtil.encodeTlv(mifareCardDataLength, "DF8506");
                            if (c == null) {
                                listener.onError(PosController.ErrorCode.INPUT_INVALID, "");
                                return;
                            }
                            data += c;
                        }

                        Object mifareCardCommand = params.get("mifareCardCommand");
                        if (mifareCardCommand == null) {
                            mifareCardCommand = params.get("mifareDesFireCardCommand");
                        }
                        if (mifareCardCommand != null) {
                            if (!(mifareCardCommand instanceof String)) {
                                listener.onError(PosController.ErrorCode.INPUT_INVALID, "Invalid HEX string (mifareCardCommand)");
                                return;
                            } else if (!HexUtil.isValidHex((String)mifareCardCommand)) {
                                listener.onError(PosController.ErrorCode.INPUT_INVALID, "Invalid HEX string (mifareCardCommand)");
                                return;
                            }
                            String c = HexUtil.encodeTlv(mifareCardCommand, "DF8509");
                            if (c == null) {
                                listener.onError(PosController.ErrorCode.INPUT_INVALID, "");
                                return;
                            }
                            data += c;
                        }

                        Object mifareCardCommandData = params.get("mifareCardCommandData");
                        if (mifareCardCommandData == null) {
                            mifareCardCommandData = params.get("mifareDesFireCardCommandData");
                        }
                        if (mifareCardCommandData != null) {
                            if (!(mifareCardCommandData instanceof String)) {
                                listener.onError(PosController.ErrorCode.INPUT_INVALID, "Invalid HEX string (mifareCardCommandData)");
                                return;
                            } else if (!HexUtil.isValidHex((String)mifareCardCommandData)) {
                                listener.onError(PosController.ErrorCode.INPUT_INVALID, "Invalid HEX string (mifareCardCommandData)");
                                return;
                            }
                            String c = HexUtil.encodeTlv(mifareCardCommandData, "DF850A");
                            if (c == null) {
                                listener.onError(PosController.ErrorCode.INPUT_INVALID, "");
                                return;
                            }
                            data += c;
                        }
                    } catch (Exception e) {
                        listener.onError(PosController.ErrorCode.INPUT_INVALID, "");
                        return;
                    }
                    // An empty table sends FORMAL_EXCHANGE with an empty payload.
                    commandIndex = 0;
                    pendingCommand = new ApduCommand(
                            CommandCodes.FORMAL_EXCHANGE,
                            (byte)0x00, (byte)0x00, HexUtil.hexToBytes(data));
                    commandQueue.send(pendingCommand);
                }
            }
        });
        thread.start();
    }

    /**
     * Like the other power operations, this is gated only by checkDeviceReady and not by
     * checkCommandSupported.
     */
    void powerOffIcc() {
        // Powers the contact card off; the command sent is ICC_TRANSLATION and its reply reports
        // onReturnPowerOffIccResult.
        Thread thread = new Thread(new Runnable() {
            public void run() {
                synchronized (lock) {
                    if (!checkDeviceReady()) {
                        return;
                    }
                    if (PosController.audioDevice != null) {
                        PosController.audioDevice.powerOffIcc();
                    } else {
                        commandIndex = 0;
                        pendingCommand = new ApduCommand(
                                CommandCodes.ICC_TRANSLATION,
                                (byte)0x00, (byte)0x00, null);
                        commandQueue.send(pendingCommand);
                    }
                }
            }
        });
        thread.start();
    }

    /**
     * Powers on without a slot number; the RF_TRANSMISSION reply returns its C8 as "atr".
     */
    void powerOnIccNoSlot() {
        Thread thread = new Thread(new Runnable() {
            public void run() {
                synchronized (lock) {
                    if (!checkDeviceReady()) {
                        return;
                    }
                    if (PosController.audioDevice != null) {
                        PosController.audioDevice.powerOnIccNoSlot();
                    } else {
                        commandIndex = 0;
                        pendingCommand = new ApduCommand(
                                CommandCodes.RF_TRANSMISSION,
                                (byte)0x00, (byte)0x00, null);
                        commandQueue.send(pendingCommand);
                    }
                }
            }
        });
        thread.start();
    }

    /**
     * Same command with an optional DF8354 slot number.
     */
    void powerOnIcc(final Hashtable<String, Object> params) {
        Thread thread = new Thread(new Runnable() {
            public void run() {
                synchronized (lock) {
                    if (!checkDeviceReady()) {
                        return;
                    }
                    if (PosController.audioDevice != null) {
                        // The audio device path ignores the parameters and powers on without a
                        // slot.
                        PosController.audioDevice.powerOnIccNoSlot();
                    } else {
                        String data = "";
                        try {
                            if (params != null) {
                                Object samCardSlotNumber = params.get("samCardSlotNumber");
                                if (samCardSlotNumber != null) {
                                    String c = HexUtil.encodeTlv(samCardSlotNumber, "DF8354");
                                    if (c == null) {
                                        listener.onError(PosController.ErrorCode.INPUT_INVALID, "");
                                        return;
                                    }
                                    data += c;
                                }
                            }
                        } catch (Exception e) {
                            listener.onError(PosController.ErrorCode.INPUT_INVALID, "");
                            return;
                        }
                        commandIndex = 0;
                        pendingCommand = new ApduCommand(
                                CommandCodes.RF_TRANSMISSION,
                                (byte)0x00, (byte)0x00, HexUtil.hexToBytes(data));
                        commandQueue.send(pendingCommand);
                    }
                }
            }
        });
        thread.start();
    }

    /**
     * audioDevice.cancelTransaction runs on the caller's thread, before the background thread
     * starts. The background step does not take lock or check checkDeviceReady, so it can run
     * alongside a queued operation.
     */
    void cancelTransaction() {
        if (PosController.audioDevice != null) {
            PosController.audioDevice.cancelTransaction();
        }
        Thread thread = new Thread(new Runnable() {
            public void run() {
                AudioConstants.setSessionActive(true);
            }
        });
        thread.start();
    }

}

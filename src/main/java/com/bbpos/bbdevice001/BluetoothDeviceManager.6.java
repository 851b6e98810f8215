package com.bbpos.bbdevice001;

import com.bbpos.device.AudioEnumMapper;
import java.util.Hashtable;

/**
 * Holds the command state shared by all instances in static fields. setAmount, startEmv and
 * startGetPhoneNumber build and send their commands while holding lock, so each one builds and
 * sends without being interleaved with another of these three.
 */
final class BluetoothDeviceManager {
    private static PosController listener;
    private static CommandQueue commandQueue;
    private static ApduCommand pendingCommand;
    private static int commandIndex;
    static boolean lowBatteryWarned = false;
    private static boolean paused = false;
    private static String pendingText = "";
    private static boolean initialized = false;
    private final Object lock = new Object();

    /**
     * Returns true once the input is accepted, not once anything reaches the device. The command
     * is either stored for the next startEmv or sent later from a background thread. Every
     * rejection is reported through listener.onError or handleAudioNotReady, and then the method
     * returns false.
     */
    boolean setAmount(final java.util.Hashtable<String, Object> parameters) {
        synchronized (lock) {
            if (commandQueue == null) {
                listener.onError(PosController.ErrorCode.COMM_LINK_UNINITIALIZED, "");
                return false;
            }
            if (!listener.isAudioReady()) {
                listener.handleAudioNotReady();
                return false;
            }
            String body = "";
            try {
                Object amount = parameters.get("amount");
                Object cashback = parameters.get("cashbackAmount");
                // At least one of amount and cashbackAmount must be given. A cashback with no
                // amount is passed on to encodeAmount.
                if (amount == null && cashback == null) {
                    listener.onError(PosController.ErrorCode.INPUT_INVALID, "");
                    return false;
                }
                Object currencyCode = parameters.get("currencyCode");
                Object type = parameters.get("transactionType");
                Object currencyExponent = parameters.get("currencyExponent");
                // This one-element array is an out-parameter. encodeAmount returns null and puts a
                // reason code from 1 to 7 here. The checks below turn each code into its own
                // message. A null result with any other code falls through to the generic
                // INPUT_INVALID at the end.
                int[] errorCode = new int[1];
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
                // The amount block always comes first in the body. The DF32 currency-characters
                // TLV follows it only when currencyCharacters is given.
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
                // Any exception while reading or encoding the parameters is reported as
                // INPUT_INVALID, and nothing is stored or sent.
                listener.onError(PosController.ErrorCode.INPUT_INVALID, "");
                return false;
            }
            // In audio mode the amount data is kept and sent along with the next startEmv
            if (!initialized && commandQueue.getConnectionMode() == PosController.ConnectionMode.AUDIO) {
                // This replaces any text stored by an earlier call. startEmv appends it only when
                // its own parameters carry no amount or cashback.
                pendingText = body;
            } else {
                final String data = body;
                // The send runs off the caller's thread, so this method returns as soon as the
                // input is accepted. The connection and audio checks are repeated here because the
                // state can change between the return and the start of this thread.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        if (commandQueue == null) {
                            listener.onError(PosController.ErrorCode.COMM_LINK_UNINITIALIZED, "");
                        }
                        if (!listener.isAudioReady()) {
                            listener.handleAudioNotReady();
                        }
                        // Resetting commandIndex and replacing pendingCommand before sending makes
                        // the SET_AMOUNT command the current one, starting from index 0. Unlike
                        // startEmv, this path does not clear the queue first.
                        commandIndex = 0;
                        pendingCommand = new ApduCommand(CommandCodes.SET_AMOUNT, (byte) 0, (byte) 0, HexUtil.toBytes(data));
                        initialized = false;
                        commandQueue.send(pendingCommand);
                    }
                }).start();
            }
            return true;
        }
    }

    /**
     * Rejected while the device is busy. When an audio device is present it gets the text, and the
     * text is also always passed to AudioConstants.setDisplayText.
     */
    void displayText(String text) {
        if (AudioConstants.deviceBusy) {
            listener.onError(PosController.ErrorCode.DEVICE_BUSY, "");
            return;
        }
        AudioEnumMapper audioDevice = PosController.audioDevice;
        if (audioDevice != null) {
            audioDevice.displayText(text);
        }
        AudioConstants.setDisplayText(text);
    }

    /**
     * Only allowed in AUDIO connection mode. If an audio device is present, the stop goes to it
     * and returns before the busy check. Otherwise a busy device is rejected, and the cancel runs
     * on a new thread so the caller is not blocked.
     */
    void stopEmv() {
        if (commandQueue == null) {
            listener.onError(PosController.ErrorCode.COMM_LINK_UNINITIALIZED, "");
            return;
        }
        if (commandQueue.getConnectionMode() != PosController.ConnectionMode.AUDIO) {
            listener.onError(PosController.ErrorCode.INVALID_FUNCTION_IN_CURRENT_MODE, "");
            return;
        }
        if (!listener.isAudioReady()) {
            listener.handleAudioNotReady();
            return;
        }
        AudioEnumMapper audioDevice = PosController.audioDevice;
        if (audioDevice != null) {
            audioDevice.stopEmv();
            return;
        }
        if (AudioConstants.deviceBusy) {
            listener.onError(PosController.ErrorCode.DEVICE_BUSY, "");
            return;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                AudioConstants.cancelTransaction();
            }
        }).start();
    }

    /**
     * The whole build-and-send runs on a background thread while holding lock. Errors reach the
     * caller only through listener.onError, and any error stops the command from being sent.
     */
    void startEmv(final java.util.Hashtable<String, Object> parameters) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                synchronized (lock) {
                    if (!checkConnected()) {
                        return;
                    }
                    // With an audio device present, the enum values are converted in place in the
                    // caller's own Hashtable and the whole request goes to that device. A value of
                    // the wrong type throws ClassCastException, which is reported as
                    // INPUT_INVALID.
                    if (PosController.audioDevice != null) {
                        try {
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
                    // in CommandQueue.modeTags by the current connection mode.
                    body += HexUtil.encodeTlv(CommandQueue.modeTags.get(commandQueue.getConnectionMode()), "DF39");
                    // Each optional field is appended in this fixed order, which is the order the
                    // TLVs appear in the sent body. Moving a block changes the payload. The first
                    // field that fails to encode reports its name and stops the whole command.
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
                        Object amount = parameters.get("amount");
                        Object cashback = parameters.get("cashbackAmount");
                        // An amount or cashback given here takes priority and discards any amount
                        // stored by setAmount. Without one, the stored block is used once and then
                        // cleared. Either way, pendingText is emptied before the remaining fields
                        // are checked, so a later validation failure still loses it.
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
                            pendingText = "";
                        } else if (pendingText != null && !pendingText.equals("")) {
                            body += pendingText;
                            pendingText = "";
                        }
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
                        // Any exception while reading or encoding parameters is reported as
                        // INPUT_INVALID, and nothing is sent.
                        listener.onError(PosController.ErrorCode.INPUT_INVALID, "");
                        return;
                    }
                    // These flags are reset only once the body is complete, so a rejected request
                    // leaves them unchanged.
                    lowBatteryWarned = false;
                    paused = false;
                    // The command queue is cleared and commandIndex reset before START_EMV is
                    // created, so the new transaction starts from index 0.
                    commandQueue.clearQueue();
                    commandIndex = 0;
                    pendingCommand = new ApduCommand(CommandCodes.START_EMV, (byte) 0, (byte) 0, HexUtil.toBytes(body));
                    commandQueue.send(pendingCommand);
                }
            }
        }).start();
    }

    /**
     * Requires a connected and idle device. The request carries no data. It runs on a background
     * thread while holding lock, like startEmv.
     */
    void startGetPhoneNumber() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                synchronized (lock) {
                    if (!checkConnected()) return;
                    if (!checkIdle()) return;
                    commandIndex = 0;
                    pendingCommand = new ApduCommand(CommandCodes.GET_PHONE_NUMBER, (byte) 0, (byte) 0, null);
                    commandQueue.send(pendingCommand);
                }
            }
        }).start();
    }
}

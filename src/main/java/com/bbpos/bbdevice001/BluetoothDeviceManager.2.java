package com.bbpos.bbdevice001;
import java.util.Arrays;
import java.util.Hashtable;

/**
 * Builds TLV payloads as hex strings and sends them as APDU commands, keeping the last command so
 * it can be resent. The command state is static and shared by all instances.
 */
final class BluetoothDeviceManager {
    /**
     * Held around queue sends and around every change to pendingCommand made from the worker
     * threads.
     */
    private final Object lock = new Object();

    /**
     * Must be set before any method that reports errors or checks readiness is called.
     */
    private static PosController listener;
    static String version = "";
    private static CommandQueue commandQueue;

    private static ApduCommand pendingCommand;
    private static ApduCommand previousCommand;
    private static int commandIndex;

    private static boolean paused = false;
    static boolean cancelled = false;
    private static String[] statusLabels;
    private static String[] errorMessages;
    private static String[] checksums;
    private static String[] extraParams;
    private static int packetOffset;
    private static int packetLength;
    private static Hashtable<Integer, String> responses;
    private static byte[] printData;

    // 命令生成和发送
    void sendCommand(final byte[] commandName, final byte dataLength, final byte[] data) {
        // This is not stored as pendingCommand, so resendCommand cannot retry it. It is dropped
        // without notice when there is no queue.
        ApduCommand apduCommand = new ApduCommand(commandName, (byte) 0, dataLength, data);
        synchronized (lock) {
            if (commandQueue != null) {
                commandQueue.send(apduCommand);
            }
        }
    }

    void sendCommand(final byte[] commandName, final byte dataLength) {
        sendCommand(commandName, dataLength, null);
    }

    // 重发当前命令，最多两次，之后报告错误
    void resendCommand(final byte responseErrorCode) {
        // The retry budget is two resends per command, because every fresh send resets
        // commandIndex to 0. The third failure reports an error instead of resending.
        if (commandIndex < 2) {
            if (pendingCommand != null) {
                commandIndex++;
                // The copy carries the response code and pendingCommand stays untouched, so each
                // retry starts again from the original command.
                ApduCommand apduCommand = pendingCommand.duplicate();
                apduCommand.setResponseCode(responseErrorCode);
                synchronized (lock) {
                    if (commandQueue != null) {
                        commandQueue.send(apduCommand);
                    }
                }
            }
        } else {
            // Response codes 0x00 and 0x0f map to CRC_ERROR. Every other code maps to COMM_ERROR.
            if (responseErrorCode == 0x00 || responseErrorCode == 0x0f) {
                listener.onError(PosController.ErrorCode.CRC_ERROR, "");
            } else {
                listener.onError(PosController.ErrorCode.COMM_ERROR, "");
            }
        }
    }

    /**
     * Returns false after notifying the listener when there is no queue or the device is not
     * ready. In audio mode it also returns false when no audio path becomes ready, and in that
     * case no callback is made.
     */
    boolean checkDeviceReady() {
        if (commandQueue == null) {
            listener.onError(PosController.ErrorCode.COMM_LINK_UNINITIALIZED, "");
            return false;
        }
        if (!listener.isDeviceReady()) {
            listener.onDeviceNotReady();
            return false;
        }

        // The audio probe runs only when neither the ready flag nor an audio device is set.
        // Readiness is re-read afterwards because checkAudioReady may set either one.
        if ((commandQueue.getCommMode() == PosController.ConnectionMode.AUDIO) && !commandQueue.audioReady && PosController.audioDevice == null) {
            commandQueue.checkAudioReady();
            if (!commandQueue.audioReady && PosController.audioDevice == null) {
                return false;
            }
        }
        return true;
    }

    boolean checkCommandSupported() {
        // A non-null audioDevice means the command has no audio counterpart, so it is rejected
        // with CMD_NOT_SUPPORT instead of being sent.
        if (PosController.audioDevice != null) {
            listener.onError(PosController.ErrorCode.CMD_NOT_SUPPORT, "");
            return false;
        }
        return true;
    }

    boolean sendPacketSizeTest() {
        if (!listener.isDeviceReady()) {
            listener.onDeviceNotReady();
            return false;
        } else {
            // Precondition: commandQueue is non-null and maxPacketSizes has an entry for its mode.
            // This method does not check the queue.
            String tagString = HexUtil.toTlv(CommandQueue.maxPacketSizes.get(commandQueue.getCommMode()), "DF39");
            String dataStr = "";
            dataStr += tagString;

            // The test payload fills the maximum packet size minus 10 bytes minus the DF39 entry.
            // If the mode allows 256 and the DF39 TLV is 7 bytes, 239 filler bytes are sent.
            byte[] data = new byte[CommandQueue.maxPacketSizes.get(commandQueue.getCommMode()).intValue() - 10 - dataStr.length() / 2];
            // Repeating 00..FF pattern: data[255] is 0xFF and data[256] wraps to 0x00.
            for (int i = 0; i < data.length; i++) {
                data[i] = (byte) (i & 0xff);
            }
            String str = HexUtil.toTlv(data, "DF45");
            dataStr += str;

            // For these two version strings, audioReady is cleared, so the next checkDeviceReady
            // in audio mode runs checkAudioReady again.
            if (version.equalsIgnoreCase("9.00.13.21") || version.equalsIgnoreCase("9.00.12.20")) {
                commandQueue.audioReady = false;
            }
            // A new pending command restarts the retry budget.
            commandIndex = 0;
            pendingCommand = new ApduCommand(CommandCodes.PACKET_SIZE_TEST, (byte) 0, (byte) 0, HexUtil.hexToBytes(dataStr));
            synchronized (lock) {
                commandQueue.send(pendingCommand);
            }
            return true;
        }
    }

    void sendEntryData() {
        synchronized (lock) {
            if (commandQueue == null) {
                listener.onError(PosController.ErrorCode.COMM_LINK_UNINITIALIZED, "");
            } else if (!listener.isDeviceReady()) {
                listener.onDeviceNotReady();
            } else {
                // packetOffset must be a valid index into all three parallel arrays. Each entry is
                // a hex string.
                String tagString = statusLabels[packetOffset];
                String msgString = errorMessages[packetOffset];
                String hashString = checksums[packetOffset];

                String dataStr = "";
                // The length field counts bytes, which is half the hex characters: "0A0B" gives
                // length 2. The strings must have an even length.
                String str = "DF2E" + HexUtil.lengthToHex(tagString.length() / 2) + tagString;
                dataStr += str;
                str = "DF4F" + HexUtil.lengthToHex(msgString.length() / 2) + msgString;
                dataStr += str;
                str = "DF2B" + HexUtil.lengthToHex(hashString.length() / 2) + hashString;
                dataStr += str;

                commandIndex = 0;
                pendingCommand = new ApduCommand(CommandCodes.LOAD_DATA, (byte) 0, (byte) 0, HexUtil.hexToBytes(dataStr));
                commandQueue.send(pendingCommand);
            }
        }
    }

    void sendNextExtraEntry() {
        // packetLength is the cursor into extraParams. Each call sends one entry and advances it.
        // Once the entries are exhausted, or there are none, the collected responses are delivered
        // instead.
        if ((extraParams == null) || (packetLength >= extraParams.length)) {
            listener.onResults(responses);
        } else {
            synchronized (lock) {
                if (commandQueue == null) {
                    listener.onError(PosController.ErrorCode.COMM_LINK_UNINITIALIZED, "");
                } else if (!listener.isDeviceReady()) {
                    listener.onDeviceNotReady();
                } else {
                    String dataStr = "";
                    String param = extraParams[packetLength];
                    String str = "DF2B" + HexUtil.lengthToHex(param.length() / 2) + param;
                    dataStr += str;
                    ++packetLength;

                    commandIndex = 0;
                    pendingCommand = new ApduCommand(CommandCodes.LOAD_DATA, (byte) 0, (byte) 0, HexUtil.hexToBytes(dataStr));
                    commandQueue.send(pendingCommand);
                }
            }
        }
    }

    void sendPrintDataBlock(final int offset) {
        synchronized (lock) {
            if (commandQueue == null) {
                listener.onError(PosController.ErrorCode.COMM_LINK_UNINITIALIZED, "");
            } else if (!listener.isDeviceReady()) {
                listener.onDeviceNotReady();
            } else {
                String dataStr = "";

                // This is the index of the last 512-byte block, not the block count: 1300 bytes
                // gives ceil(2.54) - 1 = 2, so the blocks are 0, 1 and 2. Empty print data gives
                // -1.
                String countStr = HexUtil.encodeValue(Integer.valueOf((int) Math.ceil(printData.length / 512.0) - 1), Integer.class);
                String str = "DF8223" + HexUtil.lengthToHex(countStr.length() / 2) + countStr;
                dataStr += str;

                String offsetStr = HexUtil.encodeValue(Integer.valueOf(offset), Integer.class);
                str = "DF8222" + HexUtil.lengthToHex(offsetStr.length() / 2) + offsetStr;
                dataStr += str;

                // The last block holds only the remainder. For 1300 bytes, block 2 copies bytes
                // 1024..1299, which is 276 bytes. The offset must lie between 0 and the last block
                // index, or the size goes negative.
                byte[] printDataBlock = new byte[Math.min(512, (printData.length - offset * 512))];
                System.arraycopy(printData, offset * 512, printDataBlock, 0, printDataBlock.length);
                String blockStr = HexUtil.encodeValue(printDataBlock, byte[].class);
                str = "DF1C" + HexUtil.lengthToHex(blockStr.length() / 2) + blockStr;
                dataStr += str;

                commandIndex = 0;
                pendingCommand = new ApduCommand(CommandCodes.PRINT_DATA, (byte) 0, (byte) 0, HexUtil.hexToBytes(dataStr));
                commandQueue.send(pendingCommand);
            }
        }
    }

    void bypassPinEntry() {
        // Work runs on a new thread so the caller never blocks on the lock. The lock only
        // serializes these threads and does not order them.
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
                        // The payload is a single DF28 entry with zero length and an empty value.
                        String str = "DF28" + HexUtil.lengthToHex(0) + "";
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

    void stopSession() {
        if (PosController.audioDevice != null) {
            PosController.audioDevice.endSession();
        } else {
            // The queue is cleared and the session ended only while a session is marked started.
            // Without an audio device, a second call does nothing.
            if (SessionState.started) {
                commandQueue.clear();
                SessionState.end();
            }
        }
    }

    // 查卡接口
    void cancelCheckCard() {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                synchronized (lock) {
                    if (!checkDeviceReady()) {
                        return;
                    }
                    if (PosController.audioDevice != null) {
                        // Same condition as the one checkCard used to pick CHECK_CARD_SERIAL. The
                        // cancel must name the command that was actually sent. Clearing the flag
                        // makes the next cancel use the plain path.
                        PosController.audioDevice.cancelCheckCard();
                    } else {
                        if (listener.getConnectionMode() == PosController.ConnectionMode.SERIAL && PosController.getDeviceModel() == PosController.DeviceModel.WisePOS_SEVEN && cancelled) {
                            cancelled = false;
                            String dataStr = "";
                            String code = HexUtil.toHexString(CommandCodes.CHECK_CARD_SERIAL);
                            String str = "DF59" + HexUtil.lengthToHex(code.length() / 2) + code;
                            dataStr += str;

                            commandIndex = 0;
                            pendingCommand = new ApduCommand(CommandCodes.CANCEL_SERIAL, (byte) 0, (byte) 0, HexUtil.hexToBytes(dataStr));
                            commandQueue.send(pendingCommand);
                        } else {
                            String dataStr = "";
                            String code = HexUtil.toHexString(CommandCodes.CHECK_CARD);
                            String str = "DF59" + HexUtil.lengthToHex(code.length() / 2) + code;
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
                    String code = HexUtil.toHexString(CommandCodes.GET_PHONE_NUMBER);
                    String str = "DF59" + HexUtil.lengthToHex(code.length() / 2) + code;
                    dataStr += str;

                    // Cancel requests share one shape: a DF59 entry naming the command to stop,
                    // sent under CANCEL.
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
                        // The cancel targets SECONDARY_PIN_ENTRY only when that was the previous
                        // command. In every other case, including no previous command, it targets
                        // PIN_ENTRY.
                        if (previousCommand != null && Arrays.equals(previousCommand.getCommandCode(), CommandCodes.SECONDARY_PIN_ENTRY)) {
                            code = HexUtil.toHexString(CommandCodes.SECONDARY_PIN_ENTRY);
                        } else {
                            code = HexUtil.toHexString(CommandCodes.PIN_ENTRY);
                        }
                        String str = "DF59" + HexUtil.lengthToHex(code.length() / 2) + code;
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
                        String code = HexUtil.toHexString(CommandCodes.SELECT_APPLICATION);
                        String str = "DF59" + HexUtil.lengthToHex(code.length() / 2) + code;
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
                        String str = "DF59" + HexUtil.lengthToHex(code.length() / 2) + code;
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
                            // The converted mode is written back into the caller's table. Any
                            // exception here, including a wrong value type, is reported as
                            // INPUT_INVALID.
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
                        String lengthTagStr = HexUtil.toTlv(CommandQueue.maxPacketSizes.get(commandQueue.getCommMode()), "DF39");
                        dataStr += lengthTagStr;
                        // Reset before the tags are read, so a cardType of 0 from an earlier call
                        // cannot carry over into this command or the next cancel.
                        cancelled = false;

                        // 标签-值拼接
                        if (checkCardTags != null) {
                            try {
                                Object checkCardModeObj = checkCardTags.get("checkCardMode");
                                if (checkCardModeObj != null) {
                                    // toTlv returning null for a value aborts the whole command
                                    // with INPUT_INVALID, and nothing is sent. Tags are appended
                                    // in this fixed code order, whatever order the table holds.
                                    String checkCardModeStr = HexUtil.toTlv(checkCardModeObj, "DF0E");
                                    if (checkCardModeStr == null) {
                                        listener.onError(PosController.ErrorCode.INPUT_INVALID, "");
                                        return;
                                    } else {
                                        dataStr += checkCardModeStr;
                                    }
                                }

                                Object checkCardTimeoutObj = checkCardTags.get("checkCardTimeout");
                                if (checkCardTimeoutObj != null) {
                                    String checkCardTimeoutStr = HexUtil.toTlv(checkCardTimeoutObj, "DF60");
                                    if (checkCardTimeoutStr == null) {
                                        listener.onError(PosController.ErrorCode.INPUT_INVALID, "");
                                        return;
                                    } else {
                                        dataStr += checkCardTimeoutStr;
                                    }
                                }

                                Object orderIDObj = checkCardTags.get("orderID");
                                if (orderIDObj != null) {
                                    String orderIDStr = HexUtil.toTlv(orderIDObj, "DF21");
                                    if (orderIDStr == null) {
                                        listener.onError(PosController.ErrorCode.INPUT_INVALID, "");
                                        return;
                                    } else {
                                        dataStr += orderIDStr;
                                    }
                                }

                                Object randomNumberObj = checkCardTags.get("randomNumber");
                                if (randomNumberObj != null) {
                                    String randomNumberStr = HexUtil.toTlv(randomNumberObj, "CA");
                                    if (randomNumberStr == null) {
                                        listener.onError(PosController.ErrorCode.INPUT_INVALID, "");
                                        return;
                                    } else {
                                        dataStr += randomNumberStr;
                                    }
                                }

                                Object encPinKeyObj = checkCardTags.get("encPinKey");
                                if (encPinKeyObj != null) {
                                    String encryptedPinKeyStr = HexUtil.toTlv(encPinKeyObj, "DF8254");
                                    if (encryptedPinKeyStr == null) {
                                        listener.onError(PosController.ErrorCode.INPUT_INVALID, "");
                                        return;
                                    } else {
                                        dataStr += encryptedPinKeyStr;
                                    }
                                }

                                Object encDataKeyObj = checkCardTags.get("encDataKey");
                                if (encDataKeyObj != null) {
                                    String encDataKeyStr = HexUtil.toTlv(encDataKeyObj, "DF8255");
                                    if (encDataKeyStr == null) {
                                        listener.onError(PosController.ErrorCode.INPUT_INVALID, "");
                                        return;
                                    } else {
                                        dataStr += encDataKeyStr;
                                    }
                                }

                                Object encMacKeyObj = checkCardTags.get("encMacKey");
                                if (encMacKeyObj != null) {
                                    String encryptedMacKeyStr = HexUtil.toTlv(encMacKeyObj, "DF8256");
                                    if (encryptedMacKeyStr == null) {
                                        listener.onError(PosController.ErrorCode.INPUT_INVALID, "");
                                        return;
                                    } else {
                                        dataStr += encryptedMacKeyStr;
                                    }
                                }

                                Object amountObj = checkCardTags.get("amount");
                                if (amountObj != null) {
                                    String amountStr = HexUtil.toTlv(amountObj, "9F02");
                                    if (amountStr == null) {
                                        listener.onError(PosController.ErrorCode.INPUT_INVALID, "");
                                        return;
                                    } else {
                                        dataStr += amountStr;
                                    }
                                }

                                Object dataObj = checkCardTags.get("data");
                                if (dataObj != null) {
                                    String dataStr2 = HexUtil.toTlv(dataObj, "DF8314");
                                    if (dataStr2 == null) {
                                        listener.onError(PosController.ErrorCode.INPUT_INVALID, "");
                                        return;
                                    } else {
                                        dataStr += dataStr2;
                                    }
                                }

                                Object qrCodeDataObj = checkCardTags.get("qrCodeData");
                                if (qrCodeDataObj != null) {
                                    String qrCodeDataStr = HexUtil.toTlv(qrCodeDataObj, "DF851F");
                                    if (qrCodeDataStr == null) {
                                        listener.onError(PosController.ErrorCode.INPUT_INVALID, "");
                                        return;
                                    } else {
                                        dataStr += qrCodeDataStr;
                                    }
                                }

                                // cardType is never added to the payload. It only sets cancelled
                                // when its value is 0. A string that does not parse is ignored and
                                // leaves cancelled false.
                                Object cardTypeObj = checkCardTags.get("cardType");
                                if (cardTypeObj != null) {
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
                                listener.onError(PosController.ErrorCode.INPUT_INVALID, "");
                                return;
                            }
                        }

                        // A new card check clears paused and restarts the retry budget before
                        // sending.
                        paused = false;
                        commandIndex = 0;
                        // cancelled is true only when cardType was 0 in this call, so the serial
                        // variant is sent only on SERIAL connections with a WisePOS_SEVEN model.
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
                    String str = "DF59" + HexUtil.lengthToHex(code.length() / 2) + code;
                    dataStr += str;

                    commandIndex = 0;
                    pendingCommand = new ApduCommand(CommandCodes.CANCEL, (byte) 0, (byte) 0, HexUtil.hexToBytes(dataStr));
                    commandQueue.send(pendingCommand);
                }
            }
        });
        thread.start();
    }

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
                    String str = "DF59" + HexUtil.lengthToHex(code.length() / 2) + code;
                    dataStr += str;

                    commandIndex = 0;
                    pendingCommand = new ApduCommand(CommandCodes.CANCEL, (byte) 0, (byte) 0, HexUtil.hexToBytes(dataStr));
                    commandQueue.send(pendingCommand);
                }
            }
        });
        thread.start();
    }

}

package com.bbpos.bbdevice001;

import java.util.Hashtable;

/**
 * Each operation here returns at once and does its work on a new thread inside synchronized(lock),
 * so calls on one instance run one at a time, in no fixed order. The lock belongs to the instance
 * but the fields it guards are static, so calls on two instances do not wait for each other.
 * Results and errors reach the caller only through listener.
 */
final class CommandSender {
    static boolean debugEnabled = false;
    static boolean connected = false;
    private static CommandQueue commandQueue = null;
    private static ApduCommand pendingCommand = null;
    private static int commandIndex;
    private final Object lock = new Object();
    private static Object dataLockA = null;
    private static Object dataLockB = null;
    private static Object dataLockC = null;
    private static Object dataLockD = null;
    private static PosController listener = null;

    /**
     * Starts a unified key bundle load. Only "tsk" goes into the payload. "tkek", "tcmack" and
     * "keyBundle" are only stored in the static data fields for later use.
     */
    void loadKeyBundle(final Hashtable<String, Object> params) {
        Thread thread = new Thread(new Runnable() {
            public void run() {
                synchronized (lock) {
                    if (!isReadyToSend()) {
                        return;
                    }
                    if (!isOperationAllowed()) {
                        return;
                    }
                    String data = "";
                    dataLockA = params.get("tsk");
                    // A tsk that converts to null adds nothing, so the command is still queued,
                    // with whatever payload the remaining hex produces.
                    String c = HexUtil.toHexString(dataLockA, byte[].class);
                    if (c == null) {
                        c = "";
                    }
                    data = data + c;

                    dataLockB = params.get("tkek");
                    dataLockC = params.get("tcmack");
                    dataLockD = params.get("keyBundle");
                    // Every command path resets commandIndex to 0 and replaces pendingCommand
                    // before it enqueues, so no earlier command's state carries over.
                    commandIndex = 0;
                    pendingCommand = new ApduCommand(
                            CommandTable.LOAD_UNIFIED_KEY_BUNDLE,
                            (byte)0x00, (byte)0x00, HexUtil.hexToBytes(data));
                    commandQueue.enqueue(pendingCommand);
                }
            }
        });
        thread.start();
    }

    /**
     * Picks one of two commands by which keys are present. Only when "index", "encSK" and "kcv"
     * are all present does it send INJECT_SESSION_KEY. Otherwise it sends UPDATE_SYMMETRIC_KEY
     * from the encrypted data, PIN and MAC keys and "data". Any of index, encSK or kcv present
     * without all three is then ignored.
     */
    void injectSessionKey(final Hashtable<String, String> keys) {
        Thread thread = new Thread(new Runnable() {
            public void run() {
                synchronized (lock) {
                    if (!isReadyToSend()) {
                        return;
                    }
                    if (!isOperationAllowed()) {
                        return;
                    }
                    String data = "";
                    // containsKey alone decides the branch, so a key that is present with a null
                    // value still selects this branch. That value is then skipped when the payload
                    // is built.
                    if (keys.containsKey("index") && keys.containsKey("encSK") && keys.containsKey("kcv")) {
                        if (keys != null) {
                            try {
                                Object index = keys.get("index");
                                if (index != null) {
                                    // TLVs go into data in this fixed order: DF47, DF4A, DF4B.
                                    // Reordering these blocks changes the bytes sent.
                                    String c = HexUtil.encodeTlv(index, "DF47");
                                    // encodeTlv returning null counts as rejected input. The error
                                    // text is empty and nothing is queued. The same applies to
                                    // every encodeTlv call in this file.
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
                                CommandTable.INJECT_SESSION_KEY,
                                (byte)0x00, (byte)0x00, HexUtil.hexToBytes(data));
                        commandQueue.enqueue(pendingCommand);
                    } else {
                        // Absent keys are skipped, so if none of the four is given the command is
                        // still queued, built from an empty hex string.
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
                                CommandTable.UPDATE_SYMMETRIC_KEY,
                                (byte)0x00, (byte)0x00, HexUtil.hexToBytes(data));
                        commandQueue.enqueue(pendingCommand);
                    }
                }
            }
        });
        thread.start();
    }

    /**
     * Checks the token before touching any state, in this order: null, then empty, then hex. Each
     * failure reports its own message and returns without changing commandIndex or pendingCommand.
     */
    void initSession(final String vendorToken) {
        Thread thread = new Thread(new Runnable() {
            public void run() {
                synchronized (lock) {
                    if (!isReadyToSend()) {
                        return;
                    }
                    if (!isOperationAllowed()) {
                        return;
                    }
                    if (vendorToken == null) {
                        listener.onError(PosController.ErrorCode.INPUT_INVALID, "Vendor Token is null");
                        return;
                    } else if (vendorToken.equalsIgnoreCase("")) {
                        listener.onError(PosController.ErrorCode.INPUT_INVALID, "Vendor Token is empty");
                        return;
                    } else if (!HexUtil.isHex(vendorToken)) {
                        listener.onError(PosController.ErrorCode.INPUT_INVALID, "Invalid HEX string");
                        return;
                    }
                    commandIndex = 0;
                    // pendingCommand is cleared instead of built, because commandQueue.initSession
                    // takes the token directly. This leaves no stale command in place during
                    // session setup.
                    pendingCommand = null;
                    commandQueue.initSession(vendorToken);
                }
            }
        });
        thread.start();
    }

    /**
     * Unlike most operations here, this does not call isOperationAllowed. Only isReadyToSend gates
     * it.
     */
    void isDeviceHere() {
        Thread thread = new Thread(new Runnable() {
            public void run() {
                synchronized (lock) {
                    if (!isReadyToSend()) {
                        return;
                    }
                    // When audioDevice is set, the request goes to it and nothing below runs. In
                    // particular, connected and debugEnabled are not changed on that path.
                    if (PosController.audioDevice != null) {
                        PosController.audioDevice.isDeviceHere();
                    } else {
                        String data = "";
                        // c holds the hex tags to request, one after another with no values.
                        // Appending, removing or reordering a tag changes both the request and its
                        // length byte count.
                        String c = "";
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

                        // The length is in bytes, so the hex character count is halved. For the 15
                        // tags above: 2 + 4 + 5×2 + 8×4 = 48 hex characters, giving 24 bytes. The
                        // result is a DF0A wrapper holding the whole list.
                        data += "DF0A" + HexUtil.lengthToHex(c.length() / 2) + c;
                        commandIndex = 0;
                        pendingCommand = new ApduCommand(
                                CommandTable.GET_DEVICE_INFO,
                                (byte)0x00, (byte)0x00, HexUtil.hexToBytes(data));
                        commandQueue.enqueue(pendingCommand);
                        // These flags are set right after the request is queued, not when a reply
                        // arrives.
                        connected = true;
                        debugEnabled = false;
                    }
                }
            }
        });
        thread.start();
    }

    /**
     * Builds one FORMAL_EXCHANGE payload from whichever optional params are present, appending
     * TLVs in the fixed order below. With no recognised keys it is still sent, built from an empty
     * hex string.
     */
    void nfcDataExchange(final Hashtable<String, Object> params) {
        Thread thread = new Thread(new Runnable() {
            public void run() {
                synchronized (lock) {
                    if (!isReadyToSend()) {
                        return;
                    }
                    if (!isOperationAllowed()) {
                        return;
                    }
                    String data = "";
                    try {
                        // readNdefRecord goes straight to encodeTlv. Unlike the values below, it
                        // is not required to be a String or hex.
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
                            // Every value from here on must be a String of hex, checked before
                            // encoding. A wrong type and bad hex give the same message, which
                            // names the parameter.
                            if (!(writeNdefRecord instanceof String)) {
                                listener.onError(PosController.ErrorCode.INPUT_INVALID, "Invalid HEX string (writeNdefRecord)");
                                return;
                            } else if (!HexUtil.isHex((String)writeNdefRecord)) {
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
                            } else if (!HexUtil.isHex((String)mifareCardKey)) {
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
                            } else if (!HexUtil.isHex((String)mifareKeyNumberParam)) {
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
                            } else if (!HexUtil.isHex((String)mifareCardBlockNumber)) {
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
                            } else if (!HexUtil.isHex((String)mifareDesFireCardAID)) {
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
                            } else if (!HexUtil.isHex((String)mifareDesFireCardFID)) {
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
                            } else if (!HexUtil.isHex((String)mifareDesFireCardFileOffset)) {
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
                        // The generic key wins. mifareDesFireCardDataLength is read only when
                        // mifareCardDataLength is absent or null, so when both are given the
                        // DesFire one is ignored. Either way it is sent under DF8506.
                        if (mifareCardDataLength == null) {
                            mifareCardDataLength = params.get("mifareDesFireCardDataLength");
                        }
                        if (mifareCardDataLength != null) {
                            if (!(mifareCardDataLength instanceof String)) {
                                listener.onError(PosController.ErrorCode.INPUT_INVALID, "Invalid HEX string (mifareCardDataLength)");
                                return;
                            } else if (!HexUtil.isHex((String)mifareCardDataLength)) {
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
                        // Same fallback rule: mifareCardCommand takes precedence over
                        // mifareDesFireCardCommand, and both use DF8509.
                        if (mifareCardCommand == null) {
                            mifareCardCommand = params.get("mifareDesFireCardCommand");
                        }
                        if (mifareCardCommand != null) {
                            if (!(mifareCardCommand instanceof String)) {
                                listener.onError(PosController.ErrorCode.INPUT_INVALID, "Invalid HEX string (mifareCardCommand)");
                                return;
                            } else if (!HexUtil.isHex((String)mifareCardCommand)) {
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
                        // Same fallback rule: mifareCardCommandData takes precedence over
                        // mifareDesFireCardCommandData, and both use DF850A.
                        if (mifareCardCommandData == null) {
                            mifareCardCommandData = params.get("mifareDesFireCardCommandData");
                        }
                        if (mifareCardCommandData != null) {
                            if (!(mifareCardCommandData instanceof String)) {
                                listener.onError(PosController.ErrorCode.INPUT_INVALID, "Invalid HEX string (mifareCardCommandData)");
                                return;
                            } else if (!HexUtil.isHex((String)mifareCardCommandData)) {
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
                    commandIndex = 0;
                    pendingCommand = new ApduCommand(
                            CommandTable.FORMAL_EXCHANGE,
                            (byte)0x00, (byte)0x00, HexUtil.hexToBytes(data));
                    commandQueue.enqueue(pendingCommand);
                }
            }
        });
        thread.start();
    }

    /**
     * Like the other power operations, this is gated only by isReadyToSend and not by
     * isOperationAllowed.
     */
    void powerOffIcc() {
        Thread thread = new Thread(new Runnable() {
            public void run() {
                synchronized (lock) {
                    if (!isReadyToSend()) {
                        return;
                    }
                    if (PosController.audioDevice != null) {
                        PosController.audioDevice.powerOffIcc();
                    } else {
                        commandIndex = 0;
                        // ICC_TRANSLATION is sent with a null payload, not an empty byte array.
                        pendingCommand = new ApduCommand(
                                CommandTable.ICC_TRANSLATION,
                                (byte)0x00, (byte)0x00, null);
                        commandQueue.enqueue(pendingCommand);
                    }
                }
            }
        });
        thread.start();
    }

    void powerOnIccNoSlot() {
        Thread thread = new Thread(new Runnable() {
            public void run() {
                synchronized (lock) {
                    if (!isReadyToSend()) {
                        return;
                    }
                    if (PosController.audioDevice != null) {
                        PosController.audioDevice.powerOnIccNoSlot();
                    } else {
                        commandIndex = 0;
                        // Same RF_TRANSMISSION command id as powerOnIcc, but with a null payload
                        // and no slot TLV.
                        pendingCommand = new ApduCommand(
                                CommandTable.RF_TRANSMISSION,
                                (byte)0x00, (byte)0x00, null);
                        commandQueue.enqueue(pendingCommand);
                    }
                }
            }
        });
        thread.start();
    }

    /**
     * On the audioDevice path params are not used, and the call goes to powerOnIccNoSlot. The SAM
     * slot TLV is sent only on the command-queue path.
     */
    void powerOnIcc(final Hashtable<String, Object> params) {
        Thread thread = new Thread(new Runnable() {
            public void run() {
                synchronized (lock) {
                    if (!isReadyToSend()) {
                        return;
                    }
                    if (PosController.audioDevice != null) {
                        PosController.audioDevice.powerOnIccNoSlot();
                    } else {
                        String data = "";
                        try {
                            // Null params, or params with no samCardSlotNumber, still send
                            // RF_TRANSMISSION, built from an empty hex string.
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
                                CommandTable.RF_TRANSMISSION,
                                (byte)0x00, (byte)0x00, HexUtil.hexToBytes(data));
                        commandQueue.enqueue(pendingCommand);
                    }
                }
            }
        });
        thread.start();
    }

    /**
     * audioDevice.cancelTransaction runs on the caller's thread, before the background thread
     * starts. The background step does not take lock or check isReadyToSend, so it can run
     * alongside a queued operation.
     */
    void cancelTransaction() {
        if (PosController.audioDevice != null) {
            PosController.audioDevice.cancelTransaction();
        }
        Thread thread = new Thread(new Runnable() {
            public void run() {
                // The session is marked active even when no audioDevice is present.
                AudioConstants.setSessionActive(true);
            }
        });
        thread.start();
    }

}

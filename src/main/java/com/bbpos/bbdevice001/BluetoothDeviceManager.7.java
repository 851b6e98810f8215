package com.bbpos.bbdevice001;

import com.bbpos.bbdevice.BBDeviceController;
import com.bbpos.bbdevice.VASMerchantConfig;
import java.util.Hashtable;
import java.util.List;

/**
 * Builds TLV payloads from caller-supplied Hashtables and sends them to the device as
 * ApduCommands. Every request follows the same pattern: check the link, validate and encode, reset
 * commandIndex, store pendingCommand, then send.
 */
final class BluetoothDeviceManager {

    /**
     * Per-instance monitor. Request bodies on the same instance run one at a time.
     */
    private final Object lock = new Object();

    private static PosController     listener;
    private static CommandQueue      commandQueue;
    private static ApduCommand       pendingCommand;
    /**
     * These fields are static, so all instances share them. Every request overwrites
     * pendingCommand and sets commandIndex back to 0.
     */
    private static int               commandIndex;


    @SuppressWarnings("unchecked")
    void startNfcDetection(final Hashtable<String, Object> data) {
        (new Thread(new Runnable() {
            @Override
            public void run() {
                synchronized (lock) {
                    if (!isCommLinkReady()) { return; }
                    if (!canSendCommand()) { return; }

                    // Stays empty when none of the keys are present, which sends the command with
                    // an empty payload.
                    String tlvResponseData = "";
                    try {
                        // Keys missing from the map are optional and simply produce no tag. A
                        // value that is present but fails to encode aborts the whole request.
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
                                    // If nfcOperationMode was not given, tlvList is still null
                                    // here, so this call throws and the catch below reports
                                    // INPUT_INVALID. A vasTerminalMode is therefore rejected
                                    // unless nfcOperationMode comes with it.
                                    if (tlvList.size() > 0) {
                                        // The first item parsed from DF8361 holds the operation
                                        // mode, read as a hex number. A mode of zero cannot be
                                        // combined with DUAL, SINGLE or PAYMENT. The cast throws
                                        // ClassCastException for a non-AppType value, which the
                                        // catch below also reports as INPUT_INVALID.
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
                            // An unchecked cast. A value that is not a List throws here and ends
                            // up in the outer catch as INPUT_INVALID.
                            List<VASMerchantConfig> configs = (List<VASMerchantConfig>)vasMerchantConfigs;
                            // At most 200 merchant configs are encoded. Any beyond that are
                            // dropped without an error.
                            for (int i=0; (i<configs.size() && i < 200); i++) {
                                String E6_value = "";

                                VASMerchantConfig config = configs.get(i);

                                if (config.protocolMode != null) {
                                    String DF8620 = HexUtil.encodeTlv(config.protocolMode, "DF8620");
                                    if (DF8620 != null) {
                                        E6_value += DF8620;
                                    } else {
                                        listener.onError(PosController.ErrorCode.INPUT_INVALID, "Invalid protocolMode");
                                        return;
                                    }

                                    // URL protocol mode needs a non-empty url. Any other mode
                                    // accepts a missing url and then simply leaves out DF8612.
                                    if (config.protocolMode == BBDeviceController.VASProtocolMode.URL &&  (config.url == null ||  config.url.equals("")) ) {
                                        listener.onError(PosController.ErrorCode.INPUT_INVALID, "Missing url");
                                        return;
                                    }
                                } else {
                                    listener.onError(PosController.ErrorCode.INPUT_INVALID, "Missing protocolMode");
                                    return;
                                }

                                // Comparing to "" with equalsIgnoreCase is the same as an
                                // emptiness test. merchantID is mandatory for every config.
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

                                // The slot index is 1-based, so DF861A runs from 1 up to at most
                                // 200.
                                String DF861A = HexUtil.encodeTlv((i+1), "DF861A");
                                if (DF861A != null) {
                                    E6_value += DF861A;
                                } else {
                                    listener.onError(PosController.ErrorCode.INPUT_INVALID, "Invalid index");
                                    return;
                                }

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
                                    // The E6 length counts bytes, and every byte is two hex
                                    // characters. For example, 20 hex characters of nested TLVs
                                    // give encodeLength(10). Each merchant gets its own E6
                                    // template, in list order.
                                    tlvResponseData += "E6" + HexUtil.encodeLength(E6_value.length()/2) + E6_value;
                                }
                            }
                        }

                    } catch (Exception e) {
                        listener.onError(PosController.ErrorCode.INPUT_INVALID, "");
                        return;
                    }

                    // commandIndex is reset only after the payload is complete. A rejected request
                    // leaves the previous command state untouched.
                    commandIndex = 0;
                    // P1 and P2 are always zero here. The hex string is turned into the command's
                    // data bytes.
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
                    // This method checks the link itself instead of calling isCommLinkReady, so it
                    // can try to bring up an audio connection before giving up.
                    if (commandQueue == null) {
                        listener.onError(PosController.ErrorCode.COMM_LINK_UNINITIALIZED, "");
                        return;
                    }

                    if (!listener.isAvailable()) {
                        listener.onUnavailable();
                        return;
                    }

                    // In audio mode one connect attempt is made. If the link is still down
                    // afterwards, the request ends without any callback to the listener.
                    if (commandQueue.getConnectionMode() == PosController.ConnectionMode.AUDIO) {
                        if ( !commandQueue.connected &&
                              PosController.audioDevice == null) {
                            commandQueue.connect();
                            if ( !commandQueue.connected &&
                                  PosController.audioDevice == null) {
                                return;
                            }
                        }
                    }

                    if (!canSendCommand()) { return; }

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

    void reprintReceipt(final Hashtable<String, Object> data) {
        (new Thread(new Runnable() {
            @Override
            public void run() {
                synchronized (lock) {
                    if (!isCommLinkReady()) { return; }
                    if (!canSendCommand()) { return; }

                    // Despite the name, these tags are sent as they are, without an E6 wrapper.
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

    void stopNfcDetection(final Hashtable<String, Object> data) {
        (new Thread(new Runnable() {
            @Override
            public void run() {
                synchronized (lock) {
                    if (!isCommLinkReady()) { return; }
                    if (!canSendCommand()) { return; }

                    String responseData = "";
                    try {
                        Object nfcCardRemovalTimeout = data.get("nfcCardRemovalTimeout");
                        if (nfcCardRemovalTimeout != null) {
                            // Uses the same DF60 tag as the detection timeout in
                            // startNfcDetection, here carrying the removal timeout.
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


    void powerDown() {
        (new Thread(new Runnable() {
            @Override
            public void run() {
                synchronized (lock) {
                    if (!isCommLinkReady()) { return; }
                    if (!canSendCommand()) { return; }

                    commandIndex = 0;
                    // No payload. A null data array is passed for commands without parameters.
                    pendingCommand = new ApduCommand(CommandCodes.POWER_DOWN, (byte)0, (byte)0, null);
                    BluetoothDeviceManager.commandQueue.send(pendingCommand);
                }
            }
        })).start();
    }

    void enterStandbyMode() {
        (new Thread(new Runnable() {
            @Override
            public void run() {
                synchronized (lock) {
                    if (!isCommLinkReady()) { return; }
                    if (!canSendCommand()) { return; }

                    commandIndex = 0;
                    pendingCommand = new ApduCommand(CommandCodes.ENTER_STANDBY_MODE, (byte)0, (byte)0, null);
                    BluetoothDeviceManager.commandQueue.send(pendingCommand);
                }
            }
        })).start();
    }

    // sends the command on the calling thread instead of a new one
    void sendDirectCommand() {
        // Runs synchronously, so the caller blocks until any request in progress on this instance
        // releases the lock.
        synchronized (lock) {
            if (!isCommLinkReady()) { return; }
            if (!canSendCommand()) { return; }

            commandIndex = 0;
            pendingCommand = new ApduCommand(CommandCodes.DIRECT_COMMAND, (byte)0, (byte)0, null);
            BluetoothDeviceManager.commandQueue.send(pendingCommand);
        }
    }


    void updateCapk(final CapkEntry capkEntry) {
        (new Thread(new Runnable() {
            @Override
            public void run() {
                synchronized (lock) {
                    if (!isCommLinkReady()) { return; }

                    // With an audio device present, the CAPK is handed over directly. The format
                    // and checksum checks below are skipped for that path.
                    if (PosController.audioDevice != null) {
                        PosController.audioDevice.sendCapk(ModeConverter.convertCapk(capkEntry));
                        return;
                    }

                    // Format is checked before the checksum, so a malformed entry reports the
                    // format error even when its checksum is also wrong.
                    if (!HexUtil.isValidCapk(capkEntry)) {
                        listener.onError(PosController.ErrorCode.INPUT_INVALID, "Invalid input. CAPK format error");
                        return;
                    }
                    // The checksum is computed from the entry and compared without regard to case.
                    // A null checksum never equals a computed String, so that entry is rejected
                    // here.
                    if (!HexUtil.calculateCapkChecksum(capkEntry).equalsIgnoreCase(capkEntry.checksum)) {
                        listener.onError(PosController.ErrorCode.INPUT_INVALID, "Invalid input. CAPK checksum error");
                        return;
                    }

                    // Tags are appended in the order of these blocks. Any field that is null is
                    // omitted from the payload rather than sent empty.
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
}

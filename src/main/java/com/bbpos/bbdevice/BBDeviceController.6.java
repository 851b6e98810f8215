package com.bbpos.bbdevice;
import android.os.Handler;
import android.os.Looper;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

/**
 * The BBDeviceController class can be used to perform communication and transaction with the
 * device via audio, Bluetooth, serial or USB connection.
 */
public class BBDeviceController {

    /**
     * Bound to the main looper, so every listener callback posted through it runs on the UI
     * thread, and posts from one thread run in the order they were made.
     */
    static Handler handler = new Handler(Looper.getMainLooper());
    private static DeviceEngine engine;
    /**
     * Static, so one listener is shared by every controller instance, and callbacks go to
     * whichever listener was set last.
     */
    static BBDeviceControllerListener listener;
    // number of applications offered by the card, -1 while none is pending
    private static int applicationCount = -1;
    /**
     * Set when the device asks for an amount before a transaction type is known, so a later amount
     * supplied by the app can be matched to that pending request.
     */
    private static boolean amountPending = false;
    /**
     * When non-null, an amount request from the device is answered at once by
     * sendTransactionData() instead of being forwarded to the listener.
     */
    private static TransactionType transactionType = null;
    com.bbpos.bbdevice.BluetoothReceiver bluetoothReceiver;
    DeviceSession usbDriver;

    // ----------------------------------
    // enums
    // ----------------------------------

    public enum FunctionKey {
        F1                                                                  /**< function key, returned from onReturnFunctionKey */
        ,F2                                                                 /**< function key, returned from onReturnFunctionKey */
        ,F3                                                                 /**< function key, returned from onReturnFunctionKey */
    };

    public enum DisplayPromptResult {
        CANCELLED_BY_COMMAND                                                /**< display prompt result, cancelled by commands */
        ,DISPLAY_END                                                        /**< display prompt result, display ended */
        ,CONFIRM_BUTTON_PRESSED                                             /**< display prompt result, OK/confirm button is pressed */
        ,CANCEL_BUTTON_PRESSED                                              /**< display prompt result, cancelled by the cancel button pressed */
        ,BUTTON_CONFIRMATION_TIMEOUT                                        /**< display prompt result, no OK/cancel button press before timeout */
    };

    public enum AccountSelectionResult {
        SUCCESS                                                             /**< account selection result, success */
        , CANCEL                                                            /**< account selection result, user cancel */
        , TIMEOUT                                                           /**< account selection result, timeout */
        , INVALID_SELECTION                                                 /**< account selection result, invalid selection */
    };

    public enum ContactlessStatusTone {
        SUCCESS                                                             /**< success tone */
        ,ALERT                                                              /**< alert tone */
    };

    public enum ContactlessStatus {
        NOT_READY                                                           /**< contactless status, device not ready */
        ,IDLE                                                               /**< contactless status, device idle */
        ,READY_TO_READ                                                      /**< contactless status, start reading */
        ,PROCESSING                                                         /**< contactless status, processing */
        ,CARD_READ_SUCCESS                                                  /**< contactless status, succeed */
        ,PROCESSING_ERROR_OR_CARD_NOT_REMOVED                               /**< contactless status, failed or card not remove */
    };

    public enum PinEntrySource {
        PHONE                                                               /**< pin entry source, phone */
        ,KEYPAD                                                             /**< pin entry source, keypad */
        ,SMARTPOS                                                           /**< pin entry source, SmartPos */
    };

    enum ConnectionState {
        IDLE,
        CONNECTING,
        DISCONNECTING,
        CONNECTED,
    }

    public enum ConnectionMode {
        NONE,                                                               /**< connection mode */
        AUDIO,                                                              /**< connection mode */
        BLUETOOTH,                                                          /**< connection mode */
        SERIAL,                                                             /**< connection mode */
        USB,                                                                /**< connection mode */
    }

    /**
     * Internal transport type. Unlike the public ConnectionMode, it tells Bluetooth 2 from
     * Bluetooth 4.
     */
    enum ConnectionType {
        NONE,
        AUDIO,
        BLUETOOTH_2,
        BLUETOOTH_4,
        SERIAL,
        USB
    }

    /**
     * SUCCESS means the paired value string holds the setting data. Any other status is itself
     * stored as the map value in place of data.
     */
    public enum TerminalSettingStatus {
        SUCCESS
        , TAG_NOT_FOUND
        , LENGTH_INCORRECT
        , TLV_INCORRECT
        , BOOTLOADER_NOT_SUPPORT
        , TAG_NOT_ALLOWED_TO_ACCESS
        , USER_DEFINED_DATA_NOT_ENALBLED
        , TAG_NOT_WRITTEN_CORRECTLY
        , INVALID_VALUE
    }

    public enum BatteryStatus {
        LOW                                                                 /**< battery status, low */
        , CRITICALLY_LOW                                                    /**< battery status, critically low */
    }

    public enum CheckCardMode {
        SWIPE_OR_INSERT                                                     /**< card detection mode, swipe or insert card mode */
        , SWIPE                                                             /**< card detection mode, swipe only card mode */
        , INSERT                                                            /**< card detection mode, insert only card mode */
        , TAP                                                               /**< card detection mode, tap only card mode */
        , SWIPE_OR_TAP                                                      /**< card detection mode, swipe or tap card mode */
        , INSERT_OR_TAP                                                     /**< card detection mode, insert or tap card mode */
        , SWIPE_OR_INSERT_OR_TAP                                            /**< card detection mode, swipe, insert or tap card mode */
        , MANUAL_PAN_ENTRY                                                  /**< card detection mode, manual PAN entry card mode */
        , QR_CODE                                                           /**< card detection mode, QR code card mode */
    }


    /**
     * Builds the tag-to-result map for a terminal setting read and delivers it on the main thread.
     * The tag is taken only when the pending command is READ_TERMINAL_SETTING. Any other command
     * yields an empty tag and the "Unknown DOL" key.
     */
    void returnTerminalSettingStatus(final TerminalSettingStatus result, final String value) {
        final String tag;
        // The command type and data are read before bluetoothReceiver.reset() below, so they
        // describe the command that produced this result.
        if (bluetoothReceiver.getCommandType() == com.bbpos.bbdevice.BluetoothReceiver.CommandType.READ_TERMINAL_SETTING) {
            tag = bluetoothReceiver.getCommandData().toUpperCase();
        } else {
            tag = "";
        }
        // Reset happens on the calling thread, before the map is built on the main thread. The tag
        // was already copied into a final local, so the runnable does not depend on receiver
        // state.
        bluetoothReceiver.reset();
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (!tag.equalsIgnoreCase("")) {
                    List<String> tags = ByteUtils.splitTags(tag);
                    // With several tags, every tag gets the same whole value or status; the value
                    // is not split per tag. For example, tags 9F1A and 5F2A both map to the full
                    // value string.
                    if (tags.size() > 1) {
                        Hashtable<String, Object> data = new Hashtable<String, Object>();
                        for (int i = 0; i < tags.size(); i++) {
                            if (result == TerminalSettingStatus.SUCCESS) {
                                data.put(tags.get(i).toUpperCase(), value);
                            } else {
                                data.put(tags.get(i).toUpperCase(), result);
                            }
                        }
                        // Goes through onReturnReadTerminalSettingResult, which resets the
                        // receiver again and posts once more. The listener therefore runs one
                        // main-loop turn after this runnable.
                        onReturnReadTerminalSettingResult(data);
                    } else {
                        Hashtable<String, Object> data = new Hashtable<String, Object>();
                        if (result == TerminalSettingStatus.SUCCESS) {
                            // The tag was upper-cased where it was read, so single-tag keys match
                            // the upper-cased keys of the multi-tag branch.
                            data.put(tag, value);
                        } else {
                            data.put(tag, result);
                        }
                        onReturnReadTerminalSettingResult(data);
                    }
                } else {
                    Hashtable<String, Object> data = new Hashtable<String, Object>();
                    if (result == TerminalSettingStatus.SUCCESS) {
                        // Fallback key used when no READ_TERMINAL_SETTING command was pending.
                        data.put("Unknown DOL", value);
                    } else {
                        data.put("Unknown DOL", result);
                    }
                    onReturnReadTerminalSettingResult(data);
                }
            }
        });
    }

    /**
     * Each of the following device callbacks follows the same order: log, reset the receiver on
     * the calling thread, then post the listener call to the main thread. The receiver is thus
     * cleared before the app sees the event and can issue its next command.
     */
    void onReturnReadTerminalSettingResult(final Hashtable<String, Object> data) {
        Logger.log("[BBDeviceController] [onReturnReadTerminalSettingResult] data : " + data);

        bluetoothReceiver.reset();
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onReturnReadTerminalSettingResult(data);
            }
        });
    }

    void onReturnReadWiFiSettingsResult(final boolean isSuccess, final Hashtable<String, Object> data) {
        Logger.log("[BBDeviceController] [onReturnReadWiFiSettingsResult] isSuccess : " + isSuccess + ", data : " + data);

        bluetoothReceiver.reset();
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onReturnReadWiFiSettingsResult(isSuccess, data);
            }
        });
    }

    void onDeviceDisplayingPrompt() {
        Logger.log("[BBDeviceController] [onDeviceDisplayingPrompt]");

        bluetoothReceiver.reset();
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onDeviceDisplayingPrompt();
            }
        });
    }

    void onRequestKeypadResponse() {
        Logger.log("[BBDeviceController] [onRequestKeypadResponse]");

        bluetoothReceiver.reset();
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onRequestKeypadResponse();
            }
        });
    }

    void onReturnDisplayPromptResult(final DisplayPromptResult result) {
        Logger.log("[BBDeviceController] [onReturnDisplayPromptResult] result : " + result);

        bluetoothReceiver.reset();
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onReturnDisplayPromptResult(result);
            }
        });
    }

    void onReturnFunctionKey(final FunctionKey funcKey) {
        Logger.log("[BBDeviceController] [onReturnFunctionKey] funcKey : " + funcKey);

        bluetoothReceiver.reset();
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onReturnFunctionKey(funcKey);
            }
        });
    }

    void onReturnEnableAccountSelectionResult(final boolean isSuccess) {
        Logger.log("[BBDeviceController] [onReturnEnableAccountSelectionResult] isSuccess : " + isSuccess);

        bluetoothReceiver.reset();
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onReturnEnableAccountSelectionResult(isSuccess);
            }
        });
    }

    void onReturnDisableAccountSelectionResult(final boolean isSuccess) {
        Logger.log("[BBDeviceController] [onReturnDisableAccountSelectionResult] isSuccess : " + isSuccess);

        bluetoothReceiver.reset();
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onReturnDisableAccountSelectionResult(isSuccess);
            }
        });
    }

    void onReturnAccountSelectionResult(final AccountSelectionResult result, final int accountType) {
        Logger.log("[BBDeviceController] [onReturnAccountSelectionResult] AccountSelectionResult : " + result + ", selectedAccountType : " + accountType);

        bluetoothReceiver.reset();
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onReturnAccountSelectionResult(result, accountType);
            }
        });
    }

    void onReturnEnableInputAmountResult(final boolean isSuccess) {
        Logger.log("[BBDeviceController] [onReturnEnableInputAmountResult] isSuccess : " + isSuccess);

        bluetoothReceiver.reset();
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onReturnEnableInputAmountResult(isSuccess);
            }
        });
    }

    void onReturnDisableInputAmountResult(final boolean isSuccess) {
        Logger.log("[BBDeviceController] [onReturnDisableInputAmountResult] isSuccess : " + isSuccess);

        bluetoothReceiver.reset();
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onReturnDisableInputAmountResult(isSuccess);
            }
        });
    }

    void onPrintDataCancelled() {
        Logger.log("[BBDeviceController] [onPrintDataCancelled]");

        bluetoothReceiver.reset();
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onPrintDataCancelled();
            }
        });
    }

    void onPrintDataEnd() {
        Logger.log("[BBDeviceController] [onPrintDataEnd]");

        bluetoothReceiver.reset();
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onPrintDataEnd();
            }
        });
    }

    void onReturnKeyExchangeResult(final boolean isSuccess, final Hashtable<String, String> data) {
        Logger.log("[BBDeviceController] [onReturnKeyExchangeResult] isSuccess : " + isSuccess + ", data : " + data);
        bluetoothReceiver.reset();
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Only listeners implementing ListenerAdapter.ExtendedListener receive this
                // result. For a plain listener, the result is logged and dropped.
                if (listener instanceof ListenerAdapter.ExtendedListener) {
                    ((ListenerAdapter.ExtendedListener) listener).onReturnKeyExchangeResult(isSuccess, data);
                }
            }
        });
    }

    void onRequestPanConfirm() {
        Logger.log("[BBDeviceController] [onRequestPanConfirm]");
        bluetoothReceiver.reset();

    }
    void onReturnPanConfirmResult(final boolean isSuccess) {
        Logger.log("[BBDeviceController] [onReturnPanConfirmResult]");
        bluetoothReceiver.reset();

    }

    void onReturnInjectMasterKeyResult(final boolean isSuccess, final Hashtable<String, String> data) {
        Logger.log("[BBDeviceController] [onReturnInjectMasterKeyResult] isSuccess : " + isSuccess + ", data : " + data);

        bluetoothReceiver.reset();
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Same rule as the key exchange result: delivered only to an ExtendedListener.
                if (listener instanceof ListenerAdapter.ExtendedListener) {
                    ((ListenerAdapter.ExtendedListener)listener).onReturnInjectMasterKeyResult(isSuccess, data);
                }
            }
        });
    }

    void onReturnIntegrityCheckResult(final boolean isSuccess) {
        Logger.log("[BBDeviceController] [onReturnIntegrityCheckResult] isSuccess : " + isSuccess);
        bluetoothReceiver.reset();
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Same rule: a plain listener never sees the integrity check result.
                if (listener instanceof ListenerAdapter.ExtendedListener) {
                    ((ListenerAdapter.ExtendedListener)listener).onReturnIntegrityCheckResult(isSuccess);
                }
            }
        });
    }

    void onReturnDisableInjectMasterKey(final boolean isSuccess) {
        Logger.log("[BBDeviceController] [onReturnDisableInjectMasterKey] isSuccess : " + isSuccess);
        bluetoothReceiver.reset();
    }


    /**
     * Device asks for the transaction amount. If a transaction type is already set, the data is
     * sent straight back and the listener is not called.
     */
    void onRequestSetAmount() {
        Logger.log("[BBDeviceController] [onRequestSetAmount]");
        bluetoothReceiver.reset();
        // Called before branching, so it runs whether or not the listener is asked.
        requestSPoCInfo();
        if (transactionType != null) {
            sendTransactionData();
        } else {
            // Marked before the post, so the flag is already set when the listener answers on the
            // main thread.
            amountPending = true;
            handler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onRequestSetAmount();
                }
            });
        }

    }

    void onRequestSelectApplication(final ArrayList<String> appList) {
        Logger.log("[BBDeviceController] [onRequestSelectApplication] appList : " + appList);
        bluetoothReceiver.reset();
        requestSPoCInfo();
        // Stored before the listener is called, so the count of offered applications is known when
        // the app replies. An empty list stores 0. A null list throws here, before anything is
        // posted.
        applicationCount = appList.size();
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onRequestSelectApplication(appList);
            }
        });
    }

    void onRequestPinEntry(final PinEntrySource pinEntrySource) {
        Logger.log("[BBDeviceController] [onRequestPinEntry] pinEntrySource : " + pinEntrySource);
        bluetoothReceiver.reset();
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onRequestPinEntry(pinEntrySource);
            }
        });
    }

    void onReturnSetPinPadButtonsResult(final boolean isSuccess) {
        Logger.log("[BBDeviceController] [onReturnSetPinPadButtonsResult] isSuccess : " + isSuccess);

        bluetoothReceiver.reset();
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onReturnSetPinPadButtonsResult(isSuccess);
            }
        });
    }

    /**
     * Answered automatically with true on the main thread. The listener is never asked about
     * server connectivity.
     */
    void onRequestCheckServerConnectivity() {
        Logger.log("[sendServerConnectivity] [onRequestCheckServerConnectivity]");
        bluetoothReceiver.reset();
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Runs after the receiver reset above, so the reply goes out with no command
                // pending in the receiver.
                sendServerConnectivity(true);
            }
        });
    }

    /**
     * The TLV string is passed to the listener unchanged. It is also written to the log in full.
     */
    void onRequestOnlineProcess(final String tlv) {
        Logger.log("[BBDeviceController] [onRequestOnlineProcess] tlv : " + tlv);
        bluetoothReceiver.reset();
        requestSPoCInfo();
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onRequestOnlineProcess(tlv);
            }
        });
    }

    void onRequestTerminalTime() {
        Logger.log("[BBDeviceController] [onRequestTerminalTime]");
        bluetoothReceiver.reset();
        requestSPoCInfo();
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onRequestTerminalTime();
            }
        });
    }

    void onRequestDisplayText(final DisplayText displayText) {
        Logger.log("[BBDeviceController] [onRequestDisplayText] displayText : " + displayText);
        bluetoothReceiver.reset();
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onRequestDisplayText(displayText);
            }
        });
    }

    void onRequestDisplayAsterisk(final int numOfAsterisk) {
        Logger.log("[BBDeviceController] [onRequestDisplayAsterisk] numofAsterisk : " + numOfAsterisk);
        bluetoothReceiver.reset();
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onRequestDisplayAsterisk(numOfAsterisk);
            }
        });
    }

    void onRequestDisplayLEDIndicator(final ContactlessStatus contactlessStatus) {
        Logger.log("[BBDeviceController] [onRequestDisplayLEDIndicator] status : " + contactlessStatus);
        bluetoothReceiver.reset();
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onRequestDisplayLEDIndicator(contactlessStatus);
            }
        });
    }

    void onRequestProduceAudioTone(final ContactlessStatusTone contactlessStatusTone) {
        Logger.log("[BBDeviceController] [onRequestProduceAudioTone] tone : " + contactlessStatusTone);
        bluetoothReceiver.reset();
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onRequestProduceAudioTone(contactlessStatusTone);
            }
        });
    }

    void onRequestClearDisplay() {
        Logger.log("[BBDeviceController] [onRequestClearDisplay]");
        bluetoothReceiver.reset();
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onRequestClearDisplay();
            }
        });
    }

    void onRequestReferProcess(final String pan) {
        Logger.log("[BBDeviceController] [onRequestReferProcess] pan : " + pan);
        bluetoothReceiver.reset();
    }
    void onRequestAdviceProcess(final String resultTable) {
        Logger.log("[BBDeviceController] [onRequestAdviceProcess] resultTable : " + resultTable);
        bluetoothReceiver.reset();
    }

    void onRequestFinalConfirm() {
        Logger.log("[BBDeviceController] [onRequestFinalConfirm]");
        bluetoothReceiver.reset();
        requestSPoCInfo();
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onRequestFinalConfirm();
            }
        });
    }

    void onRequestVerifyID(final String idType) {
        Logger.log("[BBDeviceController] [onRequestVerifyID] tlv : " + idType);
        bluetoothReceiver.reset();
    }

    void onWaitingForCard(final CheckCardMode checkCardMode) {
        Logger.log("[BBDeviceController] [onWaitingForCard] checkCardMode : " + checkCardMode);
        bluetoothReceiver.reset();
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onWaitingForCard(checkCardMode);
            }
        });
    }

    void onWaitingReprintOrPrintNext() {
        Logger.log("[BBDeviceController] [onWaitingReprintOrPrintNext]");
        bluetoothReceiver.reset();
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onWaitingReprintOrPrintNext();
            }
        });
    }

    void onRequestPrintData(final int lastIndex, final boolean isContinuous) {
        // The log labels isContinuous as isReprint; the listener receives isContinuous under its
        // own name.
        Logger.log("[BBDeviceController] [onRequestPrintData] index : " + lastIndex + ", isReprint : " + isContinuous);
        bluetoothReceiver.reset();
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onRequestPrintData(lastIndex, isContinuous);
            }
        });
    }

    /**
     * Handles low battery. A critically low battery during connection setup, with usbDriver
     * already connected, ends the session through the teardown for the current mode. The listener
     * is told in every case.
     */
    void onBatteryLow(final BatteryStatus batteryStatus) {
        Logger.log("[BBDeviceController] [onBatteryLow] batteryStatus : " + batteryStatus);
        // All three conditions must hold. A LOW status, or a critical one after connection has
        // finished, skips teardown.
        if (getConnectionState() == ConnectionState.CONNECTING && usbDriver.isConnected() && batteryStatus == BatteryStatus.CRITICALLY_LOW) {
            // The state moves to CONNECTED before the mode-specific stop runs below.
            setConnectionState(ConnectionState.CONNECTED);
            if (getConnectionMode() == ConnectionMode.BLUETOOTH) {
                // BLE & BT
                usbDriver.setPaired(true);
                // This message is stored as the firmware version, so code reading the version
                // afterwards sees this text rather than a real version.
                usbDriver.setFirmwareVersion("Battery critically low during prefetch device info");
                // The Bluetooth disconnect is posted rather than called directly. It is queued
                // before the listener post below, so on the main thread it runs first.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        disconnectBTInternal();
                    }
                });
            } else if (getConnectionMode() == ConnectionMode.AUDIO) {
                stopAudio();
            } else if (getConnectionMode() == ConnectionMode.SERIAL) {
                stopSerial();
            } else if (getConnectionMode() == ConnectionMode.USB) {
                stopUsb();
            }
        }
        // Runs for any critically low report, whether or not teardown happened above.
        if (batteryStatus == BatteryStatus.CRITICALLY_LOW) {
            requestSPoCReset();
        }
        // Posted for both LOW and CRITICALLY_LOW, after any teardown work has been queued.
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onBatteryLow(batteryStatus);
            }
        });
    }

    void onBTv2DeviceNotFound() {
        Logger.log("[BBDeviceController] [onBTv2DeviceNotFound]");
    }

    /**
     * Unlike most callbacks here, the receiver is not reset.
     */
    void onNoAudioDeviceDetected() {
        Logger.log("[BBDeviceController] [onNoAudioDeviceDetected]");
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onNoAudioDeviceDetected();
            }
        });
    }

    void onDeviceHere(final boolean isHere) {
        Logger.log("[BBDeviceController] [onDeviceHere] isHere : " + isHere);
        bluetoothReceiver.reset();
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onDeviceHere(isHere);
            }
        });
    }

    void onAudioDevicePlugged() {
        Logger.log("[BBDeviceController] [onAudioDevicePlugged]");
        // Only an audio connection clears the receiver on plug events, so a command pending on
        // Bluetooth, serial or USB survives a headset being plugged in.
        if (getConnectionType() == ConnectionType.AUDIO) {
            bluetoothReceiver.reset();
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onAudioDevicePlugged();
            }
        });
    }

    void onAudioDeviceUnplugged() {
        Logger.log("[BBDeviceController] [onAudioDeviceUnplugged]");
        // Same rule as plugging in: the receiver is reset only for an audio connection.
        if (getConnectionType() == ConnectionType.AUDIO) {
            bluetoothReceiver.reset();
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onAudioDeviceUnplugged();
            }
        });
    }

    void onSessionInitialized() {
        Logger.log("[BBDeviceController] [onSessionInitialized]");
        bluetoothReceiver.reset();
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onSessionInitialized();
            }
        });
    }
}

/*
 * Connects the library's device contract to a BBDevice card reader, reached over Bluetooth or, for
 * an onboard unit, over a serial link. Callers must run innitialize first; commands then go to the
 * BBDeviceController. Its callbacks come back into this object, which is registered as the change
 * listener of the MSwipeDeviceListener given to the controller, and enter through
 * OnDeviceListenerEvent. HandleDeviceListernerEvents decodes TLV data and caches card, PIN, device
 * and print state, then OnDeviceEvents casts each payload and forwards it to the client
 * DeviceEvents listener. A status field records the last step started, so abortTransaction can
 * pick the matching cancel call. Printing builds an ESC/POS byte stream and starts a job, and the
 * bytes are handed over only when the device asks for them; if device information is not cached
 * yet, it is fetched first and the print resumes from the device-info callback.
 */
package com.dravator.paycorptransactlib;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;

import com.bbpos.bbdevice.BBDeviceController;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Map;

/**
 * Each instance holds one controller, one client listener and the current transaction and print
 * state; the printing flag alone is static, so every instance in the process shares it.
 */
class MSwipeDevice implements DeviceListenerEvents {
    //ESC/POS Commands
    //Printing Status
    private static boolean _isPrinting;
    //ESC/POS 										       ESC  @
    private static final byte[] INIT = new byte[]{27, 64};
    //ESC Command										   ESC  =    n
    //n==1 power on										1
    //n==2 power off									2
    private static final byte[] POWER_ON = new byte[]{27, 61, 1};
    private static final byte[] POWER_OFF = new byte[]{27, 61, 2};
    //Print and feed paper to next line					   LF
    private static final byte[] NEW_LINE = new byte[]{10};
    //ESC Command									       ESC  a n
    //Paragraph alignment(n=(0,1,2) left,middle,right	    0   1   2
    private static final byte[] ALIGN_LEFT = new byte[]{27, 97, 0};
    private static final byte[] ALIGN_CENTER = new byte[]{27, 97, 1};
    private static final byte[] ALIGN_RIGHT = new byte[]{27, 97, 2};
    //ESC Command 									   ESC  E    n
    //Setting word in bold(n=1 is Enable, n=0 is Disable)
    private static final byte[] EMPHASIZE_ON = new byte[]{27, 69, 1};
    private static final byte[] EMPHASIZE_OFF = new byte[]{27, 69, 0};
    //Font size (n=0 5X8, n=1 5X12, n=2 8X12, n=3 10X18)			  ESC  M    n
    private static final byte[] FONT_5X8 = new byte[]{27, 77, 0};
    private static final byte[] FONT_5X12 = new byte[]{27, 77, 1};
    private static final byte[] FONT_8X12 = new byte[]{27, 77, 2};
    private static final byte[] FONT_10X18 = new byte[]{27, 77, 3};
    //Set the print font for both ASCII and Chinese characters. 0x22 = x2 font, 0x11 = x1 font.
    private static final byte[] FONT_SIZE_0 = new byte[]{0x1D, 0x21, 0};
    private static final byte[] FONT_SIZE_1 = new byte[]{0x1D, 0x21, 17};
    private static final byte[] FONT_SIZE_2 = new byte[]{0x1D, 0x21, 34};
    //Set the character space on Chinese characters.0 = No spaces between Chinese characters; 1 = space 1 dot in ASCII characters
    private static final byte[] CHAR_SPACING_0 = new byte[]{27, 32, 0};
    private static final byte[] CHAR_SPACING_1 = new byte[]{27, 32, 1};
    //Kanji Command										  FS  ( A  pL pH m x y
    //Specify the size of Kanji(m(size), x(magnify), y(magnify) 24x24, 16x16(invalid)
    private static final byte[] KANJI_FONT_24X24 = new byte[]{28, 40, 65, 2, 0, 48, 0};
    private static final byte[] KANJI_FONT_16X16 = new byte[]{28, 40, 65, 2, 0, 48, 1};
    //Default line spacing
    private static final byte[] DEFAULT_LINE_SPACING = new byte[]{27, 50};
    private static final byte[] SETCHARACTER_SIZE_10 = new byte[]{0x1D, 0x21, 22};
    private static final byte[] SETCHARACTER_SIZE_12 = new byte[]{0x1D, 0x21, 24};
    /**
     * Becomes true only as the last step of a successful innitialize and false again in dispose;
     * innitialized() throws while it is false, so every device command must come after
     * innitialize.
     */
    private boolean IsInnitialized = false;
    //Version info
    public String ApiVersion = null;
    //Receieve interface device information
    private DeviceInformation _deviceInformation;
    //Get the response code selected
    private int _selectedApplication;
    //Get the AID list
    private ArrayList<String> _applicationSelection;
    //Get the pin entry data returned
    private PinEntery _pinEntry;
    //Bluetooth device to connect to
    private BluetoothDevice _device;
    private EmvTransactionResponse _transactionResponse;
    /**
     * Copied from the Approved field of each transaction result before that result is forwarded to
     * the client.
     */
    private boolean _transactionApproved;
    //Get the card status response
    private CardStatus _cardStatus;
    //Storing the transaction info
    private EmvTransactionInfo _transactionInfo;
    /**
     * Rebuilt on every online-process request from the device's TLV data, the amount and time
     * stored by setAmount, and any PIN block that was entered.
     */
    private EmvAuthorisationResponse _emvAuthResponse;
    //Transaction Client Request
    private TransactionClientRequest _transactionClientRequest;
    /**
     * Stored together with _transactionClientRequest by setTransaction.
     */
    private long _lastSequence;
    //Printer devices status
    private PrinterStatusEnum _printResult;
    /**
     * Receipt being printed through the PrinterReceiptData path. GenerateReceiptContext reads
     * every field from here, so it must be set before GenerateReceipt runs. It is cleared once the
     * bytes are handed to the printer, or when printing ends or is cancelled.
     */
    private PrinterReceiptData _printerReceiptRequest;
    /**
     * Finished ESC/POS bytes waiting for the device's print-data request. startPrint only starts
     * the job; the OnRequestPrinterData branch sends these bytes and then clears them.
     */
    private byte[] _printerReceiptData;
    private PrinterRequestData _printerRequestData;
    //Set onboard device true or false
    public final Boolean IsOnboardDevice;
    /**
     * Copied from IsSupportedPrinter whenever device information is accepted; both sendPrinterData
     * overloads and startPrinting refuse to print while it is false.
     */
    private boolean _printerOnboard;
    /**
     * Kept so connect can initialize on demand with the same activity; its base context becomes
     * _context.
     */
    private AppCompatActivity _activity;
    //Set the Logo Image
    private int _imageLogoRes;
    /**
     * Last step for every client event: it casts args to the type each DeviceEvents method takes
     * and calls that method. Nothing happens when no listener has been set, and events without a
     * case here are dropped. A payload of the wrong type throws ClassCastException; in the cases
     * HandleDeviceListernerEvents wraps in a try, that becomes an OnError event. Two cases also
     * change state: device info is cached, and a PIN result sets the status to PinReceived, which
     * abortTransaction reads later.
     */
    private void OnDeviceEvents(SynchronizedEventEnum event, Object args) {
        if (deviceListener != null) {
            switch (event) {
                case OnRequestSetAmount:
                    // For amount, final confirm, waiting-for-card, insert-card, connect and
                    // disconnect, the handler passes a fixed true, so the Boolean only signals
                    // that the step was reached.
                    deviceListener.OnRequestSetAmountEvent((Boolean) args);
                    break;
                case OnRequestOnlineProcess:
                    deviceListener.OnRequestOnlineProcessEvent((EmvAuthorisationResponse) args);
                    break;
                case OnRequestFinalConfirm:
                    deviceListener.OnRequestFinalConfirmEvent((Boolean) args);
                    break;
                case OnRequestPinEntry:
                    deviceListener.OnRequestPinEntryEvent(args);
                    break;
                case OnReturnTransactionResult:
                    deviceListener.OnReturnTransactionResultEvent((TransactionResult) args);
                    break;
                case OnRequestSelectApplication:
                    deviceListener.OnRequestSelectApplicationEvent((ArrayList<String>) args);
                    break;
                case OnWaitingForCard:
                    deviceListener.OnWaitingForCardEvent((Boolean) args);
                    break;
                case OnRequestInsertCard:
                    deviceListener.OnRequestInsertCardEvent((Boolean) args);
                    break;
                case OnError:
                    deviceListener.OnErrorEvent((String) args);
                    break;
                case OnAbort:
                    deviceListener.OnAbortEvent((Boolean) args);
                    break;
                case OnResetCommand:
                    deviceListener.OnResetEvent((DeviceInformation) args);
                    break;
                case OnP2PeStatus:
                    deviceListener.OnP2PeStatusEvent((P2PeStatus) args);
                    break;
                case OnRequestCheckServerConnectivity:
                    deviceListener.OnRequestCheckServerConnectivityEvent((Boolean) args);
                    break;
                case OnReturnDeviceInfo:
                    _deviceInformation = (DeviceInformation) args;
                    deviceListener.OnReturnDeviceInfoEvent(_deviceInformation);
                    break;
                case OnBatteryLow:
                    deviceListener.OnBatteryLowEvent((BatteryStatus) args);
                    break;
                case OnBTv2Connected:
                    deviceListener.OnConnectEvent((Boolean) args);
                    break;
                case OnBTv2Disconnected:
                    deviceListener.OnDisconnectEvent((Boolean) args);
                    break;
                case OnReturnReversalData:
                    deviceListener.OnReturnReversalDataEvent((Boolean) args);
                    break;
                case OnReturnAmountConfirmResult:
                    deviceListener.OnReturnAmountConfirmResultEvent((Boolean) args);
                    break;
                case OnReturnPinEntryResult:
                    PinEntery pinData = (PinEntery) args;
                    _mSwipeDeviceStatus = MSwipeDeviceStatusEnum.PinReceived;
                    deviceListener.OnReturnPinEntryResultEvent(pinData.PinBlock, pinData.PinKsn, pinData.IsUserCancelled);
                    break;
                case OnReturnCheckCardResult:
                    deviceListener.OnReturnCheckCardResultEvent((CardStatus) args);
                    break;
                case OnReturnCancelCheckCard:
                    deviceListener.OnReturnCancelCheckCardEvent((Boolean) args);
                    break;
                case OnReturnBatchData:
                    deviceListener.OnReturnBatchDataEvent((Hashtable<String, String>) args);
                    break;
                case ReadWiFiSettings:
                    deviceListener.OnReadWiFiSettingsEvent(args);
                    break;
                case ReadGprsSettings:
                    deviceListener.OnReadGprsSettingsEvent(args);
                    break;
                case ReadTerminalSettings:
                    deviceListener.OnReadTerminalSettingsEvent(args);
                    break;
                case UpdateWiFiSettings:
                    deviceListener.OnUpdateWiFiSettingsEvent(args);
                    break;
                case UpdateGprsSettings:
                    deviceListener.OnUpdateGprsSettingsEvent(args);
                    break;
                case UpdateTerminalSettings:
                    deviceListener.OnUpdateTerminalSettingsEvent(args);
                    break;
                case OnReturnPrinterResult:
                    deviceListener.OnReturnPrinterResultEvent((PrinterStatusEnum) args);
                    break;
                case OnRequestPrinterData:
                    deviceListener.OnRequestPrinterDataEvent((PrinterRequestData) args);
                    break;
                case OnPrinterOperationEnd:
                    boolean isEndPrint = (boolean) args;
                    deviceListener.OnPrinterOperationEndEvent(isEndPrint);
                    break;
                case OnPrintDataCancelled:
                    boolean isCancelled = (boolean) args;
                    deviceListener.OnPrintDataCancelledEvent(isCancelled);
                    break;
                case DeviceStatusMessage:
                    String message = (String) args;
                    deviceListener.OnStatusMessageEvent(message);
                    break;
                case ReturnDccDataForCard:
                    CardData data = (CardData) args;
                    deviceListener.OnReturnDccDataForCard(data);
                    break;
            }
        }
    }
    /**
     * Client listener set through setChangeListener. It is separate from _deviceListener, which
     * receives the controller callbacks and routes them back into this object.
     */
    private DeviceEvents deviceListener;
    /**
     * Prepares each device event before it reaches the client: it decodes TLV payloads, caches
     * card, PIN, transaction and printer state, substitutes a fixed argument where the client only
     * needs a signal, and resumes a print that was waiting for device information. In the cases
     * wrapped in a try, any exception is logged and reported as OnError with its message, or with
     * a fixed text when the message is null. Events not listed fall to the default branch and are
     * dropped.
     */
    private void HandleDeviceListernerEvents(SynchronizedEventEnum event, Object args) {
        switch (event) {
            case OnRequestSetAmount:
                // Only a signal goes to the client; the amount itself reaches the device through
                // setAmount.
                OnDeviceEvents(event, true);
                break;
            case OnRequestOnlineProcess:
                try {
                    String tlv = (String) args;
                    // Every decoded tag is written to Logcat only, because LogInformation is
                    // called with logInfo false and so skips the repository.
                    Hashtable<String, String> data = BBDeviceController.decodeTlv(tlv);
                    for (String key : data.keySet()) {
                        LogInformation("MSwipeDevice", "HandleDeviceListernerEvents", "OnRequestOnlineProcess: " + key + data.get(key), false);
                    }

                    // A fresh response is built for each request, so a tag missing from this TLV
                    // stays unset instead of carrying a value over from the previous card.
                    _emvAuthResponse = new EmvAuthorisationResponse();
                    _emvAuthResponse.BasicTransaction = new EmvBasicTransaction();
                    if (data.containsKey("95")) {
                        _emvAuthResponse.BasicTransaction.TerminalVerificationResult = Helpers.hexStringToByteArray2(data.get("95"));
                    }
                    if (data.containsKey("C4")) {
                        String maskedPan = data.get("C4");
                        // Padding nibbles F or f become '*', so a value such as 5123FFFF4567 is
                        // stored as 5123****4567.
                        _emvAuthResponse.BasicTransaction.MaskedPan = maskedPan.replace("F", "*").replace("f", "*");
                    }
                    if (data.containsKey("9B")) {
                        _emvAuthResponse.BasicTransaction.TransactionStatusInformation = Helpers.hexStringToByteArray2(data.get("9B"));
                    }
                    if (data.containsKey("9F12")) {
                        try {
                            // The application label arrives as hex and is decoded as US-ASCII. If
                            // decoding fails, the label becomes empty instead of aborting the
                            // whole response.
                            byte[] appLabel = Helpers.hexStringToByteArray2(data.get("9F12"));
                            _emvAuthResponse.BasicTransaction.ApplicationLabel = new String(appLabel, "US-ASCII");
                        } catch (Exception e) {
                            _emvAuthResponse.BasicTransaction.ApplicationLabel = "";
                            LogError(e, "MSwipeDevice", "HandleDeviceListernerEvents");
                        }
                    }
                    if (data.containsKey("C2")) {
                        _emvAuthResponse.SredData = Helpers.hexStringToByteArray2(data.get("C2"));
                    }
                    if (data.containsKey("C0")) {
                        _emvAuthResponse.SredKsn = Helpers.hexStringToByteArray2(data.get("C0"));
                    }
                    if (data.containsKey("C1")) {
                        // This KSN from tag C1 is replaced further down when an entered PIN block
                        // is present.
                        _emvAuthResponse.PinKsn = Helpers.hexStringToByteArray2(data.get("C1"));
                    }
                    // Needs setAmount to have run, because setAmount stores _transactionInfo. If
                    // it is null, this dereference throws and the catch below reports OnError
                    // instead of forwarding the online request.
                    _emvAuthResponse.BasicTransaction.CryptogramAmount = _transactionInfo.Amount;
                    _emvAuthResponse.BasicTransaction.CryptogramDateTime = _transactionInfo.DateTimeStamp;
                    if (_emvAuthResponse.BasicTransaction.ApplicationLabel != null) {
                        // The account type is derived from the label: CHEQUE, CHQ or MAESTRO give
                        // 20, otherwise SAV gives 10, and anything else, including a null label,
                        // gives 0. The tests run in that order, so MAESTRO SAVINGS yields 20.
                        // Upper-casing in the English locale keeps the match independent of the
                        // device's locale.
                        if ((_emvAuthResponse.BasicTransaction.ApplicationLabel.toUpperCase(Locale.ENGLISH).contains("CHEQUE")) || (_emvAuthResponse.BasicTransaction.ApplicationLabel.toUpperCase(Locale.ENGLISH).contains("CHQ")) || (_emvAuthResponse.BasicTransaction.ApplicationLabel.toUpperCase(Locale.ENGLISH).contains("MAESTRO"))) {
                            _emvAuthResponse.BasicTransaction.AccountType = 20;
                        } else if (_emvAuthResponse.BasicTransaction.ApplicationLabel.toUpperCase(Locale.ENGLISH).contains("SAV")) {
                            _emvAuthResponse.BasicTransaction.AccountType = 10;
                        } else {
                            _emvAuthResponse.BasicTransaction.AccountType = 0;
                        }
                    } else {
                        _emvAuthResponse.BasicTransaction.AccountType = 0;
                    }
                    // The PIN block and its KSN from the last PIN result are attached only when a
                    // PIN was both required and entered. Card entry, EMV start, swipe and
                    // setTransaction all clear _pinEntry, so a PIN from an earlier card is not
                    // reused.
                    if (_pinEntry != null) {
                        if (_pinEntry.PinRequired && _pinEntry.PinEntered) {
                            if (_pinEntry.PinBlock != null) {
                                _emvAuthResponse.PinBlock = Helpers.hexStringToByteArray2(_pinEntry.PinBlock);
                                _emvAuthResponse.PinKsn = Helpers.hexStringToByteArray2(_pinEntry.PinKsn);
                            }
                        }
                    }

                    // Forwarded only after the response is complete; this class sends the host's
                    // answer back to the device in sendOnlineProcess.
                    OnDeviceEvents(event, _emvAuthResponse);

                } catch (Exception e) {
                    LogError(e, "MSwipeDevice", "HandleDeviceListernerEvents");
                    // Uses the same fallback text as LogError, so the client always receives a
                    // non-null message.
                    String errorMessage;
                    if (e.getMessage() == null) {
                        errorMessage = "No exception message received.";
                    } else {
                        errorMessage = e.getMessage();
                    }
                    OnDeviceEvents(SynchronizedEventEnum.OnError, errorMessage);
                }
                break;
            case OnRequestFinalConfirm:
                OnDeviceEvents(event, true);
                break;
            case OnRequestPinEntry:
                try {
                    OnDeviceEvents(event, args);
                } catch (Exception e) {
                    LogError(e, "MSwipeDevice", "HandleDeviceListernerEvents");
                    String errorMessage;
                    if (e.getMessage() == null) {
                        errorMessage = "No exception message received.";
                    } else {
                        errorMessage = e.getMessage();
                    }
                    OnDeviceEvents(SynchronizedEventEnum.OnError, errorMessage);
                }
                break;
            case OnReturnPinEntryResult:
                try {
                    // Kept so that the next online-process request can attach the PIN block and
                    // its KSN.
                    _pinEntry = (PinEntery) args;
                    OnDeviceEvents(event, _pinEntry);
                } catch (Exception e) {
                    LogError(e, "MSwipeDevice", "HandleDeviceListernerEvents");
                    String errorMessage;
                    if (e.getMessage() == null) {
                        errorMessage = "No exception message received.";
                    } else {
                        errorMessage = e.getMessage();
                    }
                    OnDeviceEvents(SynchronizedEventEnum.OnError, errorMessage);
                }
                break;
            case OnReturnTransactionResult:
                try {
                    TransactionResult transactionResult = (TransactionResult) args;
                    // Approval is stored before the client is notified, so it is already set when
                    // the client's handler runs.
                    _transactionApproved = transactionResult.Approved;
                    OnDeviceEvents(event, transactionResult);
                } catch (Exception e) {
                    LogError(e, "MSwipeDevice", "HandleDeviceListernerEvents");
                    String errorMessage;
                    if (e.getMessage() == null) {
                        errorMessage = "No exception message received.";
                    } else {
                        errorMessage = e.getMessage();
                    }
                    OnDeviceEvents(SynchronizedEventEnum.OnError, errorMessage);
                }
                break;
            case OnRequestSelectApplication:
                try {
                    //Get the AID values, or fall back to the default account types.
                    if (args == null) {
                        // With no list from the device, three fixed choices are offered instead.
                        // Both the device list and this fallback are kept in _applicationSelection
                        // before being forwarded.
                        _applicationSelection = new ArrayList<>();
                        _applicationSelection.add("Credit");
                        _applicationSelection.add("Cheque");
                        _applicationSelection.add("Savings");
                    } else {
                        _applicationSelection = (ArrayList<String>) args;
                    }
                    OnDeviceEvents(event, _applicationSelection);
                } catch (Exception e) {
                    LogError(e, "MSwipeDevice", "HandleDeviceListernerEvents");
                    String errorMessage;
                    if (e.getMessage() == null) {
                        errorMessage = "No exception message received.";
                    } else {
                        errorMessage = e.getMessage();
                    }
                    OnDeviceEvents(SynchronizedEventEnum.OnError, errorMessage);
                }
                break;
            case OnWaitingForCard:
                //Interface is waiting for card
                OnDeviceEvents(event, true);
                break;
            case OnRequestInsertCard:
                //Interface requests manual card insertion
                OnDeviceEvents(event, true);
                break;
            case OnError:
                //Handle an error
                OnDeviceEvents(event, args);
                break;
            case OnResetCommand:
                //Send the reset event.
                OnDeviceEvents(event, args);
                break;
            case OnP2PeStatus:
                //Just send back the P2PE status, to  be handles client side
                OnDeviceEvents(event, args);
                break;
            case OnRequestCheckServerConnectivity:
                //Just let the client know they should check the connectivity and respond.
                OnDeviceEvents(event, true);
                break;
            case OnReturnDeviceInfo:
                // When _printingDeviceCheckUp is set, this result belongs to a print that was
                // waiting for device information. The result is cached and the pending print is
                // replayed through sendPrinterData, whose other branch now runs because
                // _deviceInformation is set. In that case the client does not receive a
                // device-info event.
                DeviceInformation deviceInformationNew = (DeviceInformation) args;
                //When printer device checkup is called we need to handle it slightly differently.
                if (_printingDeviceCheckUp) {
                    _deviceInformation = deviceInformationNew;
                    _printerOnboard = _deviceInformation.IsSupportedPrinter;
                    // If both kinds of request are pending, the PrintRequest is the one that goes
                    // ahead.
                    if (_tempPrintRequest != null) {
                        try {
                            sendPrinterData(_tempPrintRequest);
                        } catch (Exception e) {
                            // On failure all pending print state is cleared, so the next print
                            // starts from the beginning instead of resuming this one.
                            _printingDeviceCheckUp = false;
                            _tempPrintRequest = null;
                            _isPrinting = false;
                            LogError(e, "MSwipeDevice", "HandleDeviceListernerEvents");
                            String errorMessage;
                            if (e.getMessage() == null) {
                                errorMessage = "No exception message received.";
                            } else {
                                errorMessage = e.getMessage();
                            }
                            OnDeviceEvents(SynchronizedEventEnum.OnError, errorMessage);
                        }
                    } else if (_printerReceiptRequest != null) {
                        try {
                            sendPrinterData(_printerReceiptRequest, _imageLogoRes);
                        } catch (Exception e) {
                            _imageLogoRes = 0;
                            _printingDeviceCheckUp = false;
                            _printerReceiptRequest = null;
                            _isPrinting = false;
                            LogError(e, "MSwipeDevice", "HandleDeviceListernerEvents");
                            String errorMessage;
                            if (e.getMessage() == null) {
                                errorMessage = "No exception message received.";
                            } else {
                                errorMessage = e.getMessage();
                            }
                            OnDeviceEvents(SynchronizedEventEnum.OnError, errorMessage);
                        }
                    } else {
                        // No request is pending, so the check-up is abandoned, all print state is
                        // reset and the client gets an error.
                        _tempPrintRequest = null;
                        _imageLogoRes = 0;
                        _printingDeviceCheckUp = false;
                        _printerReceiptRequest = null;
                        _isPrinting = false;
                        OnDeviceEvents(SynchronizedEventEnum.OnError, "Device in printing mode but no temporary printing data was set.");
                    }
                } else if ((_deviceInformation != null) && (_deviceInformation.SerialNumber.trim().equals(deviceInformationNew.SerialNumber.trim()))) {
                    OnDeviceEvents(event, _deviceInformation);
                } else {
                    _deviceInformation = deviceInformationNew;
                    _printerOnboard = _deviceInformation.IsSupportedPrinter;
                    OnDeviceEvents(event, _deviceInformation);
                }
                break;
            case OnBatteryLow:
                try {
                    // A payload of any other type fails this cast and reaches the client as
                    // OnError.
                    BatteryStatus batteryStatus = (BatteryStatus) args;
                    OnDeviceEvents(event, batteryStatus);
                } catch (Exception e) {
                    LogError(e, "MSwipeDevice", "HandleDeviceListernerEvents");
                    String errorMessage;
                    if (e.getMessage() == null) {
                        errorMessage = "No exception message received.";
                    } else {
                        errorMessage = e.getMessage();
                    }
                    OnDeviceEvents(SynchronizedEventEnum.OnError, errorMessage);
                }
                break;
            case OnBTv2Connected:
                OnDeviceEvents(event, true);
                break;
            case OnBTv2Disconnected:
                OnDeviceEvents(event, true);
                break;
            case OnReturnCancelCheckCard:
                try {
                    OnDeviceEvents(event, true);
                } catch (Exception e) {
                    LogError(e, "MSwipeDevice", "HandleDeviceListernerEvents");
                    String errorMessage;
                    if (e.getMessage() == null) {
                        errorMessage = "No exception message received.";
                    } else {
                        errorMessage = e.getMessage();
                    }
                    OnDeviceEvents(SynchronizedEventEnum.OnError, errorMessage);
                }
                break;
            case ReturnNfcDetectCardResult:
                //Only the card detection failures are reported
                NfcDetectCardResult nfcDetectCardResult = (NfcDetectCardResult) args;
                if (nfcDetectCardResult.NfcDetectCardResultEnum == NfcDetectCardResultEnum.Timeout) {
                    OnDeviceListenerEvent(SynchronizedEventEnum.OnError, "Card timeout occurred.");
                }
                if (nfcDetectCardResult.NfcDetectCardResultEnum == NfcDetectCardResultEnum.CardNotSupported) {
                    OnDeviceListenerEvent(SynchronizedEventEnum.OnError, "Card not supported.");
                }
                if (nfcDetectCardResult.NfcDetectCardResultEnum == NfcDetectCardResultEnum.MultipleCardDetected) {
                    OnDeviceListenerEvent(SynchronizedEventEnum.OnError, "Multiple card detected.");
                }
                break;
            case ReturnPowerOnIccResult:
                //We don't support this event
                PowerOnIccResult powerOnIccResult = (PowerOnIccResult) args;

                break;
            case ReturnNfcDataExchangeResult:
                NfcDataExchangeResult nfcDataExchangeResult = (NfcDataExchangeResult) args;
                if (nfcDataExchangeResult.Succeeded) {
                    String tag = nfcDataExchangeResult.NfcData.get("ndefRecord");
                } else {
                    // Only a failed exchange produces an event; a successful one sends nothing to
                    // the client.
                    OnDeviceEvents(SynchronizedEventEnum.OnError, "Nfc did not succeed.");
                }
                break;
            case OnReturnReversalData:
                OnDeviceEvents(event, true);
                break;
            case OnReturnCheckCardResult:
                try {
                    _cardStatus = (CardStatus) args;
                    OnDeviceEvents(event, _cardStatus);
                } catch (Exception e) {
                    LogError(e, "MSwipeDevice", "HandleDeviceListernerEvents");
                    String errorMessage;
                    if (e.getMessage() == null) {
                        errorMessage = "No exception message received.";
                    } else {
                        errorMessage = e.getMessage();
                    }
                    OnDeviceEvents(SynchronizedEventEnum.OnError, errorMessage);
                }
                break;
            case OnReturnBatchData:
                try {
                    // The batch TLV string is decoded, and its entries are logged and copied into
                    // a new table before the table is forwarded.
                    Hashtable<String, String> data = BBDeviceController.decodeTlv((String) args);
                    Hashtable<String, String> hashtable = new Hashtable<>();
                    for (String key : data.keySet()) {
                        hashtable.put(key, data.get(key));
                        LogInformation("MSwipeDevice", "HandleDeviceListernerEvents", "OnReturnBatchData: " + key + data.get(key), false);
                    }
                    OnDeviceEvents(event, hashtable);
                } catch (Exception e) {
                    LogError(e, "MSwipeDevice", "HandleDeviceListernerEvents");
                    String errorMessage;
                    if (e.getMessage() == null) {
                        errorMessage = "No exception message received.";
                    } else {
                        errorMessage = e.getMessage();
                    }
                    OnDeviceEvents(SynchronizedEventEnum.OnError, errorMessage);
                }
                break;
            case OnReturnAmountConfirmResult:
                try {
                    OnDeviceEvents(event, args);
                } catch (Exception e) {
                    LogError(e, "MSwipeDevice", "HandleDeviceListernerEvents");
                    String errorMessage;
                    if (e.getMessage() == null) {
                        errorMessage = "No exception message received.";
                    } else {
                        errorMessage = e.getMessage();
                    }
                    OnDeviceEvents(SynchronizedEventEnum.OnError, errorMessage);
                }
                break;
            case OnReturnPrinterResult:
                _printResult = (PrinterStatusEnum) args;
                OnDeviceEvents(event, _printResult);
                break;
            case OnRequestPrinterData:
                try {
                    // The device asks for data after startPrint. The bytes built earlier are sent
                    // once and then released, so a second request finds nothing, clears the
                    // printing flag and reports No data to print.
                    if (_printerReceiptData != null) {
                        _wisepadController.sendPrintData(_printerReceiptData);
                        _printerReceiptRequest = null;
                        _printerReceiptData = null;
                    } else {
                        _isPrinting = false;
                        OnDeviceEvents(SynchronizedEventEnum.OnError, "No data to print.");
                    }
                } catch (Exception e) {
                    _printerReceiptRequest = null;
                    _printerReceiptData = null;
                    _isPrinting = false;
                    LogError(e, "MSwipeDevice", "HandleDeviceListernerEvents");
                    String errorMessage;
                    if (e.getMessage() == null) {
                        errorMessage = "No exception message received.";
                    } else {
                        errorMessage = e.getMessage();
                    }
                    OnDeviceEvents(SynchronizedEventEnum.OnError, errorMessage);
                }
                break;
            case OnPrinterOperationEnd:
                // The client is notified first and the print state is cleared after. The catch
                // clears it as well, so a listener that throws cannot leave _isPrinting set.
                try {
                    OnDeviceEvents(event, true);
                    _isPrinting = false;
                    _printerReceiptData = null;
                    _printerReceiptRequest = null;
                } catch (Exception e) {
                    _isPrinting = false;
                    _printerReceiptData = null;
                    _printerReceiptRequest = null;
                    LogError(e, "MSwipeDevice", "HandleDeviceListernerEvents");
                    String errorMessage;
                    if (e.getMessage() == null) {
                        errorMessage = "No exception message received.";
                    } else {
                        errorMessage = e.getMessage();
                    }
                    OnDeviceEvents(SynchronizedEventEnum.OnError, errorMessage);
                }
                break;
            case OnPrintDataCancelled:
                try {
                    OnDeviceEvents(event, true);
                    _isPrinting = false;
                    _printerReceiptData = null;
                    _printerReceiptRequest = null;
                } catch (Exception e) {
                    _isPrinting = false;
                    _printerReceiptData = null;
                    _printerReceiptRequest = null;
                    LogError(e, "MSwipeDevice", "HandleDeviceListernerEvents");
                    String errorMessage;
                    if (e.getMessage() == null) {
                        errorMessage = "No exception message received.";
                    } else {
                        errorMessage = e.getMessage();
                    }
                    OnDeviceEvents(SynchronizedEventEnum.OnError, errorMessage);
                }
                break;
            default:
                break;
        }
    }
    /**
     * Writes the method name, the message (or a fixed text when the message is null) and the stack
     * trace to Logcat. It also writes to the log repository once one exists; before innitialize or
     * after dispose, only Logcat is used.
     */
    private void LogError(Exception ex, String tag, String method) {
        Log.d(tag, "METHOD ERROR : " + method);
        String errorMessage;
        if (ex.getMessage() == null) {
            errorMessage = "No exception message received.";
        } else {
            errorMessage = ex.getMessage();
        }
        Log.d(tag, errorMessage);
        ex.printStackTrace();
        if (_logRepository != null) {
            _logRepository.writeError("Tag : " + tag + " Method: " + method, errorMessage);
        }
    }
    /**
     * Always writes to Logcat. The repository write happens only when logInfo is true and a
     * repository exists, so calls passing false stay out of the persistent log.
     */
    private void LogInformation(String tag, String method, String message, boolean logInfo) {
        Log.d(tag, "Method: " + method + " Message: " + message);
        if (_logRepository != null && logInfo) {
            _logRepository.writeInformation("Tag : " + tag + " Method: " + method, message);
        }
    }
    /**
     * The flag is fixed at construction and decides whether connect and disconnect use the serial
     * link or Bluetooth.
     */
    public MSwipeDevice(boolean isOnBoardDevice) {
        IsOnboardDevice = isOnBoardDevice;
    }
    /**
     * Guard called first by each device command: it returns silently once initialized, and
     * otherwise logs and throws.
     */
    private void innitialized() throws Exception {
        if (IsInnitialized) return;
        Exception exception = new Exception("Device is not innitialized.");
        LogError(exception, "MSwipeDevice", "innitialized");
        throw exception;
    }
    /**
     * Starts an EMV session with a card mode chosen by the caller and the terminal time in
     * yyMMddHHmmss form, without the timeouts and random number that startEmv adds. It clears any
     * stored PIN first and sets the status to StartEmv, which sends abortTransaction to its
     * default branch.
     */
    private void startEmvInternal(BBDeviceController.CheckCardMode checkMode) throws Exception {
        try {
            innitialized();
            Hashtable<String, Object> emvOptions = new Hashtable<String, Object>();
            _pinEntry = null;
            emvOptions.put("emvOption", BBDeviceController.EmvOption.START);
            emvOptions.put("checkCardMode", checkMode);
            emvOptions.put("terminalTime", Helpers.getCurrentTimeStamp("yyMMddHHmmss"));
            _mSwipeDeviceStatus = MSwipeDeviceStatusEnum.StartEmv;
            _wisepadController.startEmv(emvOptions);
        } catch (Exception e) {
            LogError(e, "MSwipeDevice", "startEmv");
            throw e;
        }
    }

    /**
     * Builds the bytes for a PrinterReceiptData print: printer init and power on, then a merchant
     * copy and a customer copy, each with the logo centred above its text, then power off. Both
     * copies share one stream and therefore one print job. The content comes from
     * _printerReceiptRequest, so that field must be set first. 384 is the width that PrintImage
     * scales images to, and TwoItemsSpacingFromLeft uses it for column padding.
     */
    private byte[] GenerateReceipt(int bitmapResource) throws IOException {

        //Setting up the printer with the ESC POS commands
        ByteArrayOutputStream printStream = new ByteArrayOutputStream();
        printStream.write(INIT);
        printStream.write(POWER_ON);
        printStream.write(DEFAULT_LINE_SPACING);
        printStream.write(FONT_5X12);
        printStream.write(NEW_LINE);

        //Printing the merchant receipt
        printStream.write(ALIGN_CENTER);
        PrintImage(printStream, bitmapResource);
        printStream.write(NEW_LINE);
        printStream.write(NEW_LINE);
        GenerateReceiptContext(ReceiptConsumer.Merchant, printStream, 384);
        printStream.write(NEW_LINE);
        printStream.write(NEW_LINE);
        printStream.write(NEW_LINE);

        //Printing the customer receipt
        printStream.write(ALIGN_CENTER);
        PrintImage(printStream, bitmapResource);
        printStream.write(NEW_LINE);
        printStream.write(NEW_LINE);
        GenerateReceiptContext(ReceiptConsumer.Customer, printStream, 384);
        printStream.write(NEW_LINE);
        printStream.write(NEW_LINE);
        printStream.write(NEW_LINE);
        printStream.write(POWER_OFF);

        return printStream.toByteArray();

    }
    /**
     * Uses the same framing as the other overload but prints a single section described by the
     * PrintRequest, with no fixed logo step; any image the request names is added by
     * GenerateReceiptContext.
     */
    private byte[] GenerateReceipt(PrintRequest printRequest) throws IOException {

        //Setting up the printer with the ESC POS commands
        ByteArrayOutputStream printStream = new ByteArrayOutputStream();
        printStream.write(INIT);
        printStream.write(POWER_ON);
        printStream.write(DEFAULT_LINE_SPACING);
        printStream.write(FONT_5X12);
        printStream.write(NEW_LINE);

        //Printing the requested receipt section
        GenerateReceiptContext(printStream, printRequest, 384);
        printStream.write(NEW_LINE);
        printStream.write(NEW_LINE);
        printStream.write(NEW_LINE);
        printStream.write(POWER_OFF);

        return printStream.toByteArray();

    }
    /**
     * Maps field keys to printed labels. It is rebuilt on each GenerateReceiptContext call, so the
     * title matches the copy being printed.
     */
    private Hashtable<String, String> _printFieldTemplates = new Hashtable<>();
    /**
     * Writes one copy from _printerReceiptRequest: a centred title, label and value rows padded to
     * one line, a description block, the purchase result and, for ordinary sales, the total. When
     * PreAuthPrintData is present, the mandate rows replace the tip row and the total is left out.
     * Fields read with isEmpty, toLowerCase or equals must not be null, or the exception aborts
     * the whole print.
     */
    private void GenerateReceiptContext(ReceiptConsumer consumer, ByteArrayOutputStream stream, int printerWidth) throws IOException {
        //Setup receipt info
        String receiptConsumer;
        if (consumer == ReceiptConsumer.Merchant) {
            receiptConsumer = "Merchant Receipt";
        } else {
            receiptConsumer = "Customer Receipt";
        }

        _printFieldTemplates = new Hashtable<>();
        _printFieldTemplates.put("Title", receiptConsumer);
        _printFieldTemplates.put("MerchantNo", "MERCHANT NO:");
        _printFieldTemplates.put("TerminalId", "TERMINAL ID:");
        _printFieldTemplates.put("Date", "DATE:");
        _printFieldTemplates.put("Time", "TIME:");
        _printFieldTemplates.put("Aid", "AID:");
        _printFieldTemplates.put("Pan", "PAN:");
        _printFieldTemplates.put("InputMode", "INPUTMODE:");
        _printFieldTemplates.put("TranType", "TRANTYPE:");
        _printFieldTemplates.put("Tip", "TIP:");
        _printFieldTemplates.put("TransSeqNo", "TRANSSECNO:");
        _printFieldTemplates.put("Description", "DESCRIPTION REF:");
        _printFieldTemplates.put("MandateCode", "MANDATECODE:");
        _printFieldTemplates.put("MandateNo", "MANDATENO:");
        _printFieldTemplates.put("ContractRefNo", "CONTRACTREFNO:");
        _printFieldTemplates.put("DebtorAcc", "DEBTORACC:");
        _printFieldTemplates.put("DebtorIdNo", "DEBTORIDNO:");
        _printFieldTemplates.put("MaxColAmnt", "MAXCOLAMNT:");
        _printFieldTemplates.put("Total", "TOTAL:");

        stream.write(NEW_LINE);
        stream.write(ALIGN_CENTER);
        stream.write(FONT_SIZE_1);
        stream.write(_printFieldTemplates.get("Title").getBytes());
        stream.write(NEW_LINE);
        stream.write(NEW_LINE);
        stream.write(FONT_SIZE_1);
        stream.write(ALIGN_LEFT);

        TwoItemsSpacingFromLeft(_printFieldTemplates.get("MerchantNo"), _printerReceiptRequest.TransactionItem.MerchantId, printerWidth, stream);

        stream.write(NEW_LINE);

        TwoItemsSpacingFromLeft(_printFieldTemplates.get("TerminalId"), _printerReceiptRequest.TerminalId, printerWidth, stream);

        stream.write(NEW_LINE);

        // The stored date-time string is parsed twice, once formatted as the date and once as the
        // time.
        String storeDate = ConversionHelpers.dateTimeToDbString(ConversionHelpers.convertDateFromString(_printerReceiptRequest.TransactionItem.TransactionDateTime), "yyyy-MM-dd");

        TwoItemsSpacingFromLeft(_printFieldTemplates.get("Date"), storeDate, printerWidth, stream);

        stream.write(NEW_LINE);

        String storeTime = ConversionHelpers.dateTimeToDbString(ConversionHelpers.convertDateFromString(_printerReceiptRequest.TransactionItem.TransactionDateTime), "HH:mm:ss");

        TwoItemsSpacingFromLeft(_printFieldTemplates.get("Time"), storeTime, printerWidth, stream);

        stream.write(NEW_LINE);

        String appIdentifier = _printerReceiptRequest.TransactionItem.ApplicationIdentifier;

        TwoItemsSpacingFromLeft(_printFieldTemplates.get("Aid"), appIdentifier, printerWidth, stream);

        stream.write(NEW_LINE);

        // Lower-cased and stripped of f padding characters, so a value like 1234FF5678 prints as
        // 12345678.
        String maskedPan = _printerReceiptRequest.TransactionItem.MaskedPan.toLowerCase().replace("f", "");

        TwoItemsSpacingFromLeft(_printFieldTemplates.get("Pan"), maskedPan, printerWidth, stream);

        stream.write(NEW_LINE);

        TwoItemsSpacingFromLeft(_printFieldTemplates.get("InputMode"), _printerReceiptRequest.TransactionItem.CardDataInputMode, printerWidth, stream);

        stream.write(NEW_LINE);

        String transactionType;
        // Any type containing pp, in any case, prints as VAS Purchase; every other type is
        // converted to the enum and printed by its name.
        if (_printerReceiptRequest.TransactionItem.TransactionType.toLowerCase().contains("pp")) {
            transactionType = "VAS Purchase";
        } else {
            transactionType = ConversionHelpers.transactionTypeFromString(_printerReceiptRequest.TransactionItem.TransactionType).name();
        }
        TwoItemsSpacingFromLeft(_printFieldTemplates.get("TranType"), transactionType, printerWidth, stream);
        stream.write(NEW_LINE);

        if (_printerReceiptRequest.PreAuthPrintData == null) {
            //Getting the tip amount
            String FinalTipAmount = "000";
            if (!_printerReceiptRequest.TransactionItem.TipAmount.isEmpty()) {
                FinalTipAmount = _printerReceiptRequest.TransactionItem.TipAmount.replace(",", "").replace(".", "");
            }

            double finalTip = Helpers.stringToDouble(FinalTipAmount) / 100;

            String tip = String.format("%.2f", finalTip);
            TwoItemsSpacingFromLeft(_printFieldTemplates.get("Tip"), tip, printerWidth, stream);
            stream.write(NEW_LINE);
        } else {
            TwoItemsSpacingFromLeft(_printFieldTemplates.get("MandateCode"), _printerReceiptRequest.PreAuthPrintData.MandateCode, printerWidth, stream);
            stream.write(NEW_LINE);
            TwoItemsSpacingFromLeft(_printFieldTemplates.get("MandateNo"), _printerReceiptRequest.PreAuthPrintData.MandateNo, printerWidth, stream);
            stream.write(NEW_LINE);
            TwoItemsSpacingFromLeft(_printFieldTemplates.get("ContractRefNo"), _printerReceiptRequest.PreAuthPrintData.ContractRefNo, printerWidth, stream);
            stream.write(NEW_LINE);
            TwoItemsSpacingFromLeft(_printFieldTemplates.get("DebtorAcc"), _printerReceiptRequest.PreAuthPrintData.DebtorAccount, printerWidth, stream);
            stream.write(NEW_LINE);
            TwoItemsSpacingFromLeft(_printFieldTemplates.get("DebtorIdNo"), _printerReceiptRequest.PreAuthPrintData.IdNumber, printerWidth, stream);
            stream.write(NEW_LINE);

            String FinalMaxColAmnt = "000";
            if (!_printerReceiptRequest.PreAuthPrintData.MaxCollectionValue.isEmpty()) {
                FinalMaxColAmnt = _printerReceiptRequest.PreAuthPrintData.MaxCollectionValue.replace(",", "").replace(".", "");
            }
            double finalColAmnt = Helpers.stringToDouble(FinalMaxColAmnt) / 100;
            String maxColAmnt = String.format("%.2f", finalColAmnt);
            TwoItemsSpacingFromLeft(_printFieldTemplates.get("MaxColAmnt"), maxColAmnt, printerWidth, stream);

            stream.write(NEW_LINE);
        }
        // The retrieval reference number is what prints under the TRANSSECNO label.
        TwoItemsSpacingFromLeft(_printFieldTemplates.get("TransSeqNo"), _printerReceiptRequest.TransactionItem.RetrievalReferenceNumber, printerWidth, stream);
        stream.write(NEW_LINE);
        stream.write(NEW_LINE);
        stream.write(_printFieldTemplates.get("Description").getBytes());
        stream.write(NEW_LINE);

        // An empty description prints as NA.
        String description = "NA";
        if (!_printerReceiptRequest.TransactionItem.Description.isEmpty())
            description = _printerReceiptRequest.TransactionItem.Description;
        stream.write(description.getBytes());
        stream.write(NEW_LINE);

        stream.write(NEW_LINE);
        stream.write(NEW_LINE);
        stream.write(NEW_LINE);
        stream.write(NEW_LINE);
        stream.write(NEW_LINE);
        stream.write(NEW_LINE);

        //Getting the Transaction Type info
        String[] printLines = new String[]{"PURCHASE", "DECLINED"};
        // Only response code 00 prints APPROVED; every other code prints DECLINED under PURCHASE.
        if (_printerReceiptRequest.TransactionItem.ResponseCode.equals("00")) {
            printLines = new String[]{"PURCHASE", "APPROVED"};
        }

        stream.write(ALIGN_CENTER);
        stream.write(FONT_SIZE_1);
        stream.write(printLines[0].getBytes());
        stream.write(NEW_LINE);
        stream.write(printLines[1].getBytes());
        stream.write(NEW_LINE);
        stream.write(NEW_LINE);

        // Ordinary sales print the total using the same cents conversion as the tip; pre-auth
        // receipts print no total.
        if (_printerReceiptRequest.PreAuthPrintData == null) {
            String FinalPrintAmount = "000";
            if (!_printerReceiptRequest.TransactionItem.Amount.isEmpty()) {
                FinalPrintAmount = _printerReceiptRequest.TransactionItem.Amount.replace(",", "").replace(".", "");
            }
            double finalAmount = Helpers.stringToDouble(FinalPrintAmount) / 100;
            String stringTotal = String.format("%.2f", finalAmount);
            stream.write(ALIGN_LEFT);
            TwoItemsSpacingFromLeft(_printFieldTemplates.get("Total"), stringTotal, printerWidth, stream);
            stream.write(NEW_LINE);
        }
    }

    /**
     * Writes one PrintRequest section: an optional image, a heading prefixed with Merchant or
     * Customer, then each line item in order. The item's format decides the cast, so an item whose
     * class does not match its format throws ClassCastException. Formats other than the four
     * handled here write nothing.
     */
    private void GenerateReceiptContext(ByteArrayOutputStream stream, PrintRequest request, int printerWidth) throws IOException {

        stream.write(ALIGN_CENTER);
        // The image is printed only for a positive resource id; zero or a negative id skips it.
        if (request.BitmapImageResourceId > 0) {
            PrintImage(stream, request.BitmapImageResourceId, request.ImageWidth);
            stream.write(NEW_LINE);
        }
        String printHeader;
        if (request.ReceiptSection == ReceiptSectionEnum.Merchant) {
            printHeader = "Merchant " + request.Heading;
        } else {
            printHeader = "Customer " + request.Heading;
        }
        stream.write(NEW_LINE);
        stream.write(FONT_SIZE_1);
        stream.write(printHeader.getBytes());
        stream.write(NEW_LINE);
        stream.write(NEW_LINE);

        for (BasePrintCommand command : request.PrintLineItems) {
            if(command.GetPrintCommend() == PrintLineFormatEnum.DoubleEntry)
            {
                DoubleTextPrintCommand doubleTextPrintCommand = (DoubleTextPrintCommand)command;
                String left = "";
                String right = "";
                // A null side prints as empty; an empty right side is then turned into a single
                // space inside TwoItemsSpacingFromLeft.
                if(doubleTextPrintCommand.getLeftValue() != null)
                {
                    left = doubleTextPrintCommand.getLeftValue();
                }
                if(doubleTextPrintCommand.getRightValue() != null)
                {
                    right = doubleTextPrintCommand.getRightValue();
                }
                stream.write(FONT_SIZE_1);
                stream.write(ALIGN_LEFT);
                TwoItemsSpacingFromLeft(left, right, printerWidth, stream);
                stream.write(NEW_LINE);
            }
            else if(command.GetPrintCommend() == PrintLineFormatEnum.SingleEntry)
            {
                SingleTextPrintCommand singleTextPrintCommand = (SingleTextPrintCommand)command;
                String value = "";
                if(singleTextPrintCommand.getValue() != null)
                {
                    value = singleTextPrintCommand.getValue();
                }
                stream.write(FONT_SIZE_1);
                // If Alignment is none of the three values, no alignment command is written and
                // the last alignment in the stream stays in effect.
                if(singleTextPrintCommand.Alignment == AlignmentEnum.Left)
                {
                    stream.write(ALIGN_LEFT);
                }
                else if(singleTextPrintCommand.Alignment == AlignmentEnum.Center)
                {
                    stream.write(ALIGN_CENTER);
                }
                else if(singleTextPrintCommand.Alignment == AlignmentEnum.Right)
                {
                    stream.write(ALIGN_RIGHT);
                }
                stream.write(value.getBytes());
                stream.write(NEW_LINE);
            }
            else if(command.GetPrintCommend() == PrintLineFormatEnum.NewLine)
            {
                stream.write(NEW_LINE);
            }
            else if(command.GetPrintCommend() == PrintLineFormatEnum.Line)
            {
                LineDrawPrintCommand lineDrawPrintCommand = (LineDrawPrintCommand)command;
                if(lineDrawPrintCommand.Alignment == AlignmentEnum.Left)
                {
                    stream.write(ALIGN_LEFT);
                }
                else if(lineDrawPrintCommand.Alignment == AlignmentEnum.Center)
                {
                    stream.write(ALIGN_CENTER);
                }
                else if(lineDrawPrintCommand.Alignment == AlignmentEnum.Right)
                {
                    stream.write(ALIGN_RIGHT);
                }
                stream.write(FONT_SIZE_1);
                // The rule is the string that Helpers.padLeft builds from an empty string with '-'
                // and 35, printed in the current font.
                String line = Helpers.padLeft("", "-", 35);
                stream.write(line.getBytes());
                stream.write(NEW_LINE);
            }
        }
    }

    /**
     * Chooses the title of each PrinterReceiptData copy.
     */
    private enum ReceiptConsumer {
        Merchant,
        Customer
    }
    /**
     * Puts spaces between two strings so together they fill one row of printerWidth / 11
     * characters, which is 34 for the 384 passed everywhere here. For TIP: and 12.50, 34 - 4 - 5 =
     * 25 spaces are added, giving 34 characters. When the two strings already reach 34 or more, no
     * space is added and they are joined directly. An empty item2 is first replaced by a single
     * space.
     */
    private static void TwoItemsSpacingFromLeft(String item1, String item2, int printerWidth, ByteArrayOutputStream stream) throws IOException {
        if (item2.isEmpty()) item2 = " ";
        StringBuilder stringBuilder = new StringBuilder(item1);
        int firstDefaultLength = (printerWidth / 11);
        for (int i = 0; i < (firstDefaultLength - item1.length() - item2.length()); i++) {
            stringBuilder.append(" ");
        }
        stringBuilder.append(item2);
        stream.write(stringBuilder.toString().getBytes());

    }
    /**
     * Decodes the resource, scales it to 384 wide keeping its aspect ratio, and appends the
     * controller's image command for it. A 200 x 100 image becomes 384 x round(384 / 200 * 100) =
     * 192. Any failure, including a resource that decodes to null, is logged and leaves only a
     * newline, so the receipt still prints without the image.
     */
    private void PrintImage(ByteArrayOutputStream stream, int imageId) throws IOException {
        try {
            int width = 384;

            Bitmap image = BitmapFactory.decodeResource(_context.getResources(), imageId);
            int hieght = (int) Math.round((((double) width / (double) image.getWidth()) * (double) image.getHeight()));
            image = Bitmap.createScaledBitmap(image, width, hieght, false);
            stream.write(BBDeviceController.getImageCommand(image, 150));
            stream.write(NEW_LINE);
        } catch (Exception ex) {
            LogError(ex, "MSwipeDevice", "PrintImage");
            stream.write(NEW_LINE);
        }
    }
    /**
     * Works like the fixed-width overload, but uses the caller's width when it is positive and 384
     * otherwise; the height still follows the aspect ratio.
     */
    private void PrintImage(ByteArrayOutputStream stream, int imageId, int width) throws IOException {
        try {
            Bitmap image = BitmapFactory.decodeResource(_context.getResources(), imageId);
            if (width <= 0) {
                width = 384;
            }
            int hieght = (int) Math.round((((double) width / (double) image.getWidth()) * (double) image.getHeight()));
            image = Bitmap.createScaledBitmap(image, width, hieght, false);
            stream.write(BBDeviceController.getImageCommand(image, 150));
            stream.write(NEW_LINE);
        } catch (Exception ex) {
            LogError(ex, "MSwipeDevice", "PrintImage");
            stream.write(NEW_LINE);
        }
    }
    /**
     * Lets the caller set both sides. Each non-positive value falls back: the width to 384 and the
     * height to the aspect-preserving value for that width. The image is therefore distorted only
     * when both sides are given.
     */
    private void PrintImage(ByteArrayOutputStream stream, int imageId, int width, int hieght) throws IOException {
        try {
            Bitmap image = BitmapFactory.decodeResource(_context.getResources(), imageId);
            if (width <= 0) {
                width = 384;
            }

            if (hieght <= 0) {
                hieght = (int) Math.round((((double) width / (double) image.getWidth()) * (double) image.getHeight()));
            }

            image = Bitmap.createScaledBitmap(image, width, hieght, false);

            stream.write(BBDeviceController.getImageCommand(image, 150));
            stream.write(NEW_LINE);
        } catch (Exception ex) {
            LogError(ex, "MSwipeDevice", "PrintImage");
            stream.write(NEW_LINE);
        }
    }

    private class ReceiptField {
        public String Value;
        public String Description;
    }
    //Properties
    private MSwipeDeviceStatusEnum _mSwipeDeviceStatus;
    /**
     * Created in innitialize and released in dispose; every device command goes through it.
     */
    private BBDeviceController _wisepadController;
    private String _instanceId;
    /**
     * Receives the controller callbacks and passes them to this object, which it holds as its
     * change listener; dispose drops it.
     */
    private MSwipeDeviceListener _deviceListener;
    /**
     * Base context of the activity, used for the log repository, the controller and decoding image
     * resources.
     */
    public Context _context = null;
    private LogRepository _logRepository;
    /**
     * True while a print waits for device information; it tells the device-info handler to resume
     * printing instead of reporting the information to the client.
     */
    private boolean _printingDeviceCheckUp;
    /**
     * PrintRequest held while that device-info lookup runs.
     */
    private PrintRequest _tempPrintRequest;
    @Override
    public void setChangeListener(DeviceEvents deviceListener) {
        this.deviceListener = deviceListener;
    }
    @Override
    public void OnDeviceListenerEvent(SynchronizedEventEnum see) {
        HandleDeviceListernerEvents(see, null);
    }
    @Override
    public void OnDeviceListenerEvent(SynchronizedEventEnum event, Object object) {
        HandleDeviceListernerEvents(event, object);
    }
    @Override
    public String GetApiVersion() {
        return ApiVersion;
    }
    @Override
    public Boolean IsOnboardDevice() {
        return IsOnboardDevice;
    }
    @Override
    public void innitialize(AppCompatActivity activity, boolean isLoggingEnabled) {
        try {
            ApiVersion = BBDeviceController.getApiVersion();
            _activity = activity;
            _context = _activity.getBaseContext();
            _deviceListener = new MSwipeDeviceListener();
            _deviceListener.configureLogRepository(_context);
            _deviceListener.SetDataLogging = isLoggingEnabled;
            _deviceListener.setChangeListener(this);
            BBDeviceController.setDebugLogEnabled(isLoggingEnabled);
            _wisepadController = BBDeviceController.getInstance(_context, _deviceListener);
            _mSwipeDeviceStatus = MSwipeDeviceStatusEnum.Innitialized;
            _logRepository = new LogRepository(_context);
            _isPrinting = false;
            IsInnitialized = true;
        } catch (Exception e) {
            LogError(e, "MSwipeDevice", "innitialize");
            _mSwipeDeviceStatus = MSwipeDeviceStatusEnum.NotInnitialized;
            throw e;
        }
    }
    @Override
    public boolean injectBdkKeys(BdkData masterKeys, String serialNumber) {
        //We don't support this event
        return true;
    }
    @Override
    public boolean injectCapkPrograms(CapkLists capkData) {
        //We don't support this event
        return true;
    }
    @Override
    public boolean injectAidPrograms(AidData aidData) {
        //We don't support this event
        return true;
    }
    @Override
    public boolean injectNfcAidPrograms(AidData aidData) {
        //We don't support this event
        return true;
    }
    @Override
    public void connect(Object o) {
        //o is the BluetoothDevice to connect to; it is ignored for the onboard device
        try {
            // If not yet initialized, it initializes on demand with the stored activity and
            // logging turned off.
            if (!IsInnitialized) {
                innitialize(_activity, false);
            }
            // An external reader connects over Bluetooth and the onboard unit over serial. The
            // status becomes Connected as soon as the call returns without throwing.
            if (!IsOnboardDevice) {
                _device = (BluetoothDevice) o;
                _wisepadController.connectBT(_device);
            } else {
                _wisepadController.startSerial();
            }
            _mSwipeDeviceStatus = MSwipeDeviceStatusEnum.Connected;
        } catch (Exception e) {
            LogError(e, "MSwipeDevice", "connect");
            _mSwipeDeviceStatus = MSwipeDeviceStatusEnum.DisConnected;
            throw e;
        }
    }
    @Override
    public void disconnect() {
        try {
            if (!IsOnboardDevice) {
                _wisepadController.disconnectBT();
            } else {
                _wisepadController.stopSerial();
            }
            _mSwipeDeviceStatus = MSwipeDeviceStatusEnum.DisConnected;
        } catch (Exception e) {
            LogError(e, "MSwipeDevice", "disconnect");
            _mSwipeDeviceStatus = MSwipeDeviceStatusEnum.DisConnected;
            throw e;
        }
    }
    @Override
    public void dispose() {
        try {
            if (_deviceListener != null) _deviceListener = null;
            if (_wisepadController != null) {
                _wisepadController.releaseBBDeviceController();
                _wisepadController = null;
            }
            if (_logRepository != null) {
                _logRepository = null;
            }
            _deviceInformation = null;
            _printingDeviceCheckUp = false;
            _tempPrintRequest = null;
            _printerReceiptRequest = null;
            _imageLogoRes = 0;
            IsInnitialized = false;
            _mSwipeDeviceStatus = MSwipeDeviceStatusEnum.Disposed;
        } catch (Exception e) {
            LogError(e, "MSwipeDevice", "dispose");
            _mSwipeDeviceStatus = MSwipeDeviceStatusEnum.Disposed;
            _deviceInformation = null;
            IsInnitialized = false;
            throw e;
        }
    }
    @Override
    public void getDeviceInfo() throws Exception {
        try {
            innitialized();
            _wisepadController.getDeviceInfo();
        } catch (Exception e) {
            LogError(e, "MSwipeDevice", "getDeviceInfo");
            throw e;
        }
    }
    @Override
    public void startCardEntry() throws Exception {
        try {
            innitialized();
            _pinEntry = null;
            Hashtable<String, Object> checkCardConfig = new Hashtable<String, Object>();
            checkCardConfig.put("checkCardTimeout", "120");
            if (!_deviceInformation.IsSupportedNfc) {
                checkCardConfig.put("checkCardMode", BBDeviceController.CheckCardMode.SWIPE_OR_INSERT);
                _mSwipeDeviceStatus = MSwipeDeviceStatusEnum.CheckCard;
                _wisepadController.checkCard(checkCardConfig);
            } else {
                checkCardConfig.put("checkCardMode", BBDeviceController.CheckCardMode.SWIPE_OR_INSERT);
                _mSwipeDeviceStatus = MSwipeDeviceStatusEnum.CheckCard;
                _wisepadController.checkCard(checkCardConfig);
            }
        } catch (Exception e) {
            LogError(e, "MSwipeDevice", "startCardEntry");
            throw e;
        }
    }
    @Override
    public void setTransaction(TransactionClientRequest transactionClientRequest, long sequence) {
        _pinEntry = null;
        _transactionClientRequest = transactionClientRequest;
        _lastSequence = sequence;
    }
    @Override
    public void startEmv() throws Exception {
        try {
            innitialized();
            Hashtable<String, Object> emvOptions = new Hashtable<String, Object>();
            _pinEntry = null;
            emvOptions.put("emvOption", BBDeviceController.EmvOption.START);
            emvOptions.put("randomNumber", Helpers.padRight(String.valueOf(Helpers.generateRandomNumber(100, 99999)), "0", 6));
            emvOptions.put("terminalTime", Helpers.getCurrentTimeStamp("yyMMddHHmmss"));
            emvOptions.put("checkCardTimeout", "120");
            emvOptions.put("setAmountTimeout", "120");
            emvOptions.put("selectApplicationTimeout", "120");
            emvOptions.put("finalConfirmTimeout", "120");
            emvOptions.put("onlineProcessTimeout", "120");
            emvOptions.put("pinEntryTimeout", "120");
            _mSwipeDeviceStatus = MSwipeDeviceStatusEnum.StartEmv;
            _wisepadController.startEmv(emvOptions);
        } catch (Exception e) {
            LogError(e, "MSwipeDevice", "startEmv");
            throw e;
        }
    }
    @Override
    public void startSwipe() throws Exception {
        try {
            innitialized();
            _pinEntry = null;
            _mSwipeDeviceStatus = MSwipeDeviceStatusEnum.StartSwipe;
            _wisepadController.startSwipe();
        } catch (Exception e) {
            LogError(e, "MSwipeDevice", "startSwipe");
            throw e;
        }
    }
    @Override
    public void startNfcRoutine(Object o) throws Exception {
        try {
            innitialized();
        } catch (Exception e) {
            LogError(e, "MSwipeDevice", "startNfcRoutine");
            throw e;
        }
    }
    @Override
    public void setAmount(EmvTransactionInfo transactionInfo) throws Exception {
        try {
            innitialized();
            // Saved first so that the online-process handler can copy the amount and time into the
            // authorisation response.
            _transactionInfo = transactionInfo;
            // The value from longToDouble is divided by 100 and formatted with two decimals, so
            // 1250 becomes "12.50" and 5 becomes "0.05". DecimalFormat always uses a point as the
            // decimal mark.
            String amountNew = String.valueOf(Helpers.longToDouble(transactionInfo.Amount) / 100.0);
            DecimalFormat df2 = new DecimalFormat("0.00", DecimalFormatSymbols.getInstance(Locale.US));
            amountNew = df2.format(Double.valueOf(amountNew));
            BBDeviceController.CurrencyCharacter[] cc = new BBDeviceController.CurrencyCharacter[1];
            cc[0] = BBDeviceController.CurrencyCharacter.R;
            BBDeviceController.TransactionType type = BBDeviceController.TransactionType.GOODS;
            // Inquiry transactions use INQUIRY and all others GOODS. The second amount argument is
            // always 0.00, and the currency arguments are fixed.
            if (_transactionInfo.IsInquiry) {
                type = BBDeviceController.TransactionType.INQUIRY;
            }
            _mSwipeDeviceStatus = MSwipeDeviceStatusEnum.SetAmount;
            _wisepadController.setAmount(amountNew, "0.00", "710", type, cc);
        } catch (Exception e) {
            LogError(e, "MSwipeDevice", "setAmount");
            throw e;
        }
    }
    @Override
    public void setApplication(int applicationId) throws Exception {
        try {
            innitialized();
            _mSwipeDeviceStatus = MSwipeDeviceStatusEnum.SetApplication;
            _wisepadController.selectApplication(applicationId);  // Return is in a callback.
        } catch (Exception e) {
            LogError(e, "MSwipeDevice", "setApplication");
            throw e;
        }
    }
    @Override
    public void getOnlinePin() throws Exception {
        try {
            innitialized();
            Hashtable<String, Object> pinEntryConfig = new Hashtable<String, Object>();
            pinEntryConfig.put("randomNumber", Helpers.padRight(String.valueOf(Helpers.generateRandomNumber(100, 99999)), "0", 6));
            pinEntryConfig.put("pinEntryTimeout", "120");
            _mSwipeDeviceStatus = MSwipeDeviceStatusEnum.OnLinePin;
            _wisepadController.startPinEntry(pinEntryConfig);
        } catch (Exception e) {
            LogError(e, "MSwipeDevice", "getOnlinePin");
            throw e;
        }
    }
    @Override
    public void sendFinalConfirmResult() throws Exception {
        try {
            innitialized();
            _mSwipeDeviceStatus = MSwipeDeviceStatusEnum.FinalConfirmation;
            _wisepadController.sendFinalConfirmResult(true);
        } catch (Exception e) {
            LogError(e, "MSwipeDevice", "sendFinalConfirmResult");
            throw e;
        }
    }
    @Override
    public void sendOnlineProcess(EmvAuthorisationInfo authorisationInfo) throws Exception {
        try {
            innitialized();
            if (authorisationInfo == null) {
                _wisepadController.sendOnlineProcessResult(null); // Abort
            } else {
                if (authorisationInfo.AuthResponseCode.length() > 2) {
                    throw new Exception("Reponse code is too long, limited to 2 characters");
                }
                Map<String, Object> map = new HashMap<String, Object>();
                map.put("8A", Helpers.convertStringToAsciiByteArray(authorisationInfo.AuthResponseCode));
                if (authorisationInfo.AuthenticationData != null)
                    map.put("91", authorisationInfo.AuthenticationData);
                if (authorisationInfo.ScriptTemplate1 != null)
                    map.put("71", authorisationInfo.ScriptTemplate1);
                if (authorisationInfo.ScriptTemplate2 != null)
                    map.put("72", authorisationInfo.ScriptTemplate2);
                String tlv = Helpers.encodeTlv(map);
                _mSwipeDeviceStatus = MSwipeDeviceStatusEnum.SendOnlineProcess;
                _wisepadController.sendOnlineProcessResult(tlv);
            }
        } catch (Exception e) {
            LogError(e, "MSwipeDevice", "sendOnlineProcess");
            throw e;
        }
    }
    @Override
    public void abortTransaction(String response) throws Exception {
        try {
            if (_mSwipeDeviceStatus == MSwipeDeviceStatusEnum.CheckCard) {
                cancelCheckCard();
            } else if (_mSwipeDeviceStatus == MSwipeDeviceStatusEnum.SetApplication) {
                cancelSelectApplication();
            } else if (_mSwipeDeviceStatus == MSwipeDeviceStatusEnum.PinReceived) {
                cancelCheckCard();
            } else if (_mSwipeDeviceStatus == MSwipeDeviceStatusEnum.ReceivedApplication) {
                cancelSelectApplication();
            } else {
                sendOnlineProcess(null);
                OnDeviceEvents(SynchronizedEventEnum.OnAbort, true);
            }
        } catch (Exception e) {
            LogError(e, "MSwipeDevice", "abortTransaction");
            throw e;
        }
    }
    @Override
    public void sendResetCommand(boolean isPowerReset) throws Exception {
        try {
            innitialized();
            //Device doesn't support this command. So we send a mock response to the client
            DeviceInformation response = new DeviceInformation();
            OnDeviceEvents(SynchronizedEventEnum.OnResetCommand, response);
        } catch (Exception e) {
            throw e;
        }
    }
    @Override
    public P2PeStatus sendP2PeStatusCommand() {
        try {
            //Device doesn't support this command. So we send a mock response back to the client
            P2PeStatus response = new P2PeStatus();
            response.Error = P2PeErrorEnum.NoError;
            response.P2peReady = true;
            response.PinReady = true;
            response.SredReady = true;
            // Goes through the handler rather than calling OnDeviceEvents directly, so the event
            // takes the same path as one from the device; the same object is also returned to the
            // caller.
            HandleDeviceListernerEvents(SynchronizedEventEnum.OnP2PeStatus, response);
            return response;
        } catch (Exception e) {
            throw e;
        }
    }
    @Override
    public void updateDisplayText(boolean shouldDisplay, String message) {
    }
    @Override
    public void cancelCheckCard() throws Exception {
        try {
            innitialized();
            _wisepadController.cancelCheckCard();
        } catch (Exception e) {
            LogError(e, "MSwipeDevice", "cancelCheckCard");
            throw e;
        }
    }
    @Override
    public void cancelSelectApplication() throws Exception {
        try {
            innitialized();
            _wisepadController.cancelSelectApplication();
        } catch (Exception e) {
            LogError(e, "MSwipeDevice", "cancelSelectApplication");
            throw e;
        }
    }
    @Override
    public void readTerminalSetting(String terminalSetting) throws Exception {
        try {
            innitialized();
            _wisepadController.readTerminalSetting(terminalSetting);
        } catch (Exception e) {
            LogError(e, "MSwipeDevice", "readTerminalSetting");
            throw e;
        }
    }
    @Override
    public void readWiFiSettings() throws Exception {
        try {
            innitialized();
            _wisepadController.readWiFiSettings();
        } catch (Exception e) {
            LogError(e, "MSwipeDevice", "readWiFiSettings");
            throw e;
        }
    }
    @Override
    public void updateTerminalSetting(String terminalSetting) throws Exception {
        try {
            innitialized();
            _wisepadController.updateTerminalSetting(terminalSetting);
        } catch (Exception e) {
            LogError(e, "MSwipeDevice", "updateTerminalSetting");
            throw e;
        }
    }
    @Override
    public void updateWiFiSettings(Map<String, String> wiFiSettings) throws Exception {
        try {
            innitialized();
            Hashtable<String, String> hashTable = new Hashtable<>();
            _wisepadController.updateWiFiSettings(hashTable);
        } catch (Exception e) {
            LogError(e, "MSwipeDevice", "updateWiFiSettings");
            throw e;
        }
    }
    @Override
    public void updateGprsSettings(Map<String, String> gprsSettings) throws Exception {
        try {
            innitialized();
            Hashtable<String, String> not_implemented = new Hashtable<>();
            _wisepadController.updateGprsSettings(not_implemented);
        } catch (Exception e) {
            LogError(e, "MSwipeDevice", "updateGprsSettings");
            throw e;
        }
    }
    @Override
    public void readGprsSettings() throws Exception {
        try {
            innitialized();
            _wisepadController.readGprsSettings();
        } catch (Exception e) {
            LogError(e, "MSwipeDevice", "readGprsSettings");
            throw e;
        }
    }
    @Override
    public EncryptedData encryptData(String s) {
        //We don't support this event
        return null;
    }
    @Override
    public void sendPrinterData(PrinterReceiptData printData, int bitmapResourceId) throws Exception {
        try {
            innitialized();
            if (_deviceInformation == null) {
                //We'll fetch the device info and then continue the print process.
                _imageLogoRes = bitmapResourceId;
                _printerReceiptRequest = printData;
                _printingDeviceCheckUp = true;
                getDeviceInfo();
            } else {
                _printingDeviceCheckUp = false;
                _printerReceiptRequest = null;
                _imageLogoRes = 0;
                if (!_printerOnboard) {
                    deviceListener.OnErrorEvent("Onboard printer not available.");
                    return;
                }
                if (printData == null) {
                    deviceListener.OnReturnPrinterResultEvent(PrinterStatusEnum.Failed);
                    deviceListener.OnErrorEvent("No data provided to the printer.");
                    return;
                }
                // Set again after being cleared above, because GenerateReceipt reads the receipt
                // from _printerReceiptRequest; the request is released only when the bytes are
                // sent or printing ends.
                _imageLogoRes = bitmapResourceId;
                _printerReceiptRequest = printData;
                _printerReceiptData = GenerateReceipt(_imageLogoRes);
                if (_printerReceiptData == null) {
                    deviceListener.OnReturnPrinterResultEvent(PrinterStatusEnum.Failed);
                    deviceListener.OnErrorEvent("No data provided to the printer.");
                    return;
                }
                if (_printerReceiptData.length <= 0) {
                    deviceListener.OnReturnPrinterResultEvent(PrinterStatusEnum.Failed);
                    deviceListener.OnErrorEvent("No data provided to the printer.");
                    return;
                }
                _isPrinting = true;
                // Passes 1 and 0 in the receipt-count and timeout positions that startPrinting
                // names; the device then asks for data through OnRequestPrinterData.
                _wisepadController.startPrint(1, 0);
            }
        } catch (Exception e) {
            _isPrinting = false;
            LogError(e, "MSwipeDevice", "readGprsSettings");
            throw e;
        }
    }
    @Override
    public void startPrinting(int numOfReceipt, int reprintOrPrintNextTimeout) throws Exception {
        try {
            innitialized();
            if (!_printerOnboard) {
                deviceListener.OnErrorEvent("Onboard printer not available.");
                return;
            }
            _isPrinting = true;
            _wisepadController.startPrint(numOfReceipt, reprintOrPrintNextTimeout);
        } catch (Exception e) {
            _isPrinting = false;
            LogError(e, "MSwipeDevice", "readGprsSettings");
            throw e;
        }
    }
    @Override
    public void sendPrinterData(PrintRequest printData) throws Exception {
        try {
            innitialized();
            if (_deviceInformation == null) {
                //We'll fetch the device info and then continue the print process.
                _tempPrintRequest = printData;
                _printingDeviceCheckUp = true;
                getDeviceInfo();
            } else {
                _printingDeviceCheckUp = false;
                _tempPrintRequest = null;
                if (!_printerOnboard) {
                    deviceListener.OnErrorEvent("Onboard printer not available.");
                    return;
                }
                if (printData == null) {
                    deviceListener.OnReturnPrinterResultEvent(PrinterStatusEnum.Failed);
                    deviceListener.OnErrorEvent("No data provided to the printer.");
                    return;
                }
                _imageLogoRes = printData.BitmapImageResourceId;
                _printerReceiptData = GenerateReceipt(printData);
                if (_printerReceiptData == null) {
                    deviceListener.OnReturnPrinterResultEvent(PrinterStatusEnum.Failed);
                    deviceListener.OnErrorEvent("No data provided to the printer.");
                    return;
                }
                if (_printerReceiptData.length <= 0) {
                    deviceListener.OnReturnPrinterResultEvent(PrinterStatusEnum.Failed);
                    deviceListener.OnErrorEvent("No data provided to the printer.");
                    return;
                }
                _isPrinting = true;
                _wisepadController.startPrint(1, 0);
            }
        } catch (Exception e) {
            _isPrinting = false;
            LogError(e, "MSwipeDevice", "readGprsSettings");
            throw e;
        }
    }
}

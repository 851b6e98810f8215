package com.bbpos.bbdevice;

import android.Manifest;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import androidx.core.content.ContextCompat;

import com.bbpos.bbdevice.ota.BBDeviceOTAController;
import com.bbpos.bbdevice001.PosController;
import com.bbpos.device.AudioDevice;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

public class BBDeviceController {

	/**
	 * Package-private; hasBbposPermission uses it to exempt two models from the BBPOS permission
	 * check.
	 */
	enum DeviceModel {
		WisePOS1,
		WisePOS2,
		WisePOS1_1,
		WisePOSPlus,
		WisePOS_SEVEN
	}

	public enum TerminalSettingStatus {
		SUCCESS,
		TAG_NOT_FOUND,
		LENGTH_INCORRECT,
		TLV_INCORRECT,
		BOOTLOADER_NOT_SUPPORT,
		TAG_NOT_ALLOWED_TO_ACCESS,
		USER_DEFINED_DATA_NOT_ENALBLED,
		TAG_NOT_WRITTEN_CORRECTLY,
		INVALID_VALUE
	}

	public enum PrintResult {
		SUCCESS,
		NO_PAPER_OR_COVER_OPENED,
		WRONG_PRINTER_COMMAND,
		OVERHEAT,
		PRINTER_ERROR;
	}

	public enum PhoneEntryResult {
		ENTERED,
		TIMEOUT,
		CANCEL,
		WRONG_LENGTH,
		BYPASS
	}

	public enum PinEntryResult {
		ENTERED,
		BYPASS,
		CANCEL,
		TIMEOUT,
		WRONG_PIN_LENGTH,
		INCORRECT_PIN
	}

	public enum PinEntrySource {
		PHONE,
		KEYPAD,
		SMARTPOS
	}

	public enum AudioAutoConfigError {
		PHONE_NOT_SUPPORTED,
		INTERRUPTED
	}

	public enum SessionError {
		FIRMWARE_NOT_SUPPORTED,
		INVALID_SESSION,
		INVALID_VENDOR_TOKEN,
		SESSION_NOT_INITIALIZED
	}

	public enum NfcDetectCardResult {
		WAITING_FOR_CARD,
		CARD_DETECTED,
		WAITING_CARD_REMOVAL,
		CARD_REMOVED,
		TIMEOUT,
		CARD_NOT_SUPPORTED,
		MULTIPLE_CARD_DETECTED
	}

	public enum ContactlessStatus {
		NOT_READY,
		IDLE,
		READY_TO_READ,
		PROCESSING,
		CARD_READ_SUCCESS,
		PROCESSING_ERROR_OR_CARD_NOT_REMOVED
	}

	public enum ContactlessStatusTone {
		SUCCESS,
		ALERT
	}

	public enum AccountSelectionResult {
		SUCCESS,
		CANCEL,
		TIMEOUT,
		INVALID_SELECTION
	}

	public enum VASResult {
		SUCCESS,
		VAS_DATA_NOT_FOUND,
		VAS_DATA_NOT_ACTIVATED,
		USER_INTERVENTION_REQUIRED,
		INCORRECT_COMMAND_DATA,
		UNSUPPORTED_APP_VERSION,
		NON_VAS_CARD_DETECTED
	}

	public enum DisplayPromptResult {
		CANCELLED_BY_COMMAND,
		DISPLAY_END,
		CONFIRM_BUTTON_PRESSED,
		CANCEL_BUTTON_PRESSED,
		BUTTON_CONFIRMATION_TIMEOUT
	}

	public enum FunctionKey {
		F1,
		F2,
		F3
	}

	public static interface BBDeviceControllerListener {
		/** 
		 * Enter listener for bluetooth scan parameter. 
		 * 
		 * @param bluetoothDevices returns an array of bluetooth devices.
		 */
		public void onBTReturnScanResults(List<BluetoothDevice> bluetoothDevices);
		
		/** 
		 * Enter listener for bluetooth scan is stopped. 
		 */
		public void onBTScanStopped();
		
		/** 
		 * Enter listener for bluetooth scan is timeout. 
		 */
		public void onBTScanTimeout();
		
		/** 
		 * Enter listener for bluetooth is connected.
		 * 
		 * @param bluetoothDevice returns connected bluetooth device.
		 */
		public void onBTConnected(BluetoothDevice bluetoothDevice);
		
		/** 
		 * Enter listener for bluetooth is disconnected.
		 */
		public void onBTDisconnected();
		
		/** 
		 * Enter listener for bluetooth request pairing.
		 */
		public void onBTRequestPairing();
		
		/**
		 * Enter listener for the USB device is connected.
		 */
		public void onUsbConnected();
		
		/**
		 * Enter listener for the USB device is disconnected.
		 */
		public void onUsbDisconnected();
		
		/**
		 * Enter listener for the serial device is connected.
		 */
		public void onSerialConnected();
		
		/**
		 * Enter listener for the serial device is disconnected.
		 */
		public void onSerialDisconnected();
		
		/**
		 * Enter listener for the success of opening the barcode reader device.
		 */
		public void onBarcodeReaderConnected();
		
		/**
		 * Enter listener for the barcode reader device is disconnected.
		 */
		public void onBarcodeReaderDisconnected();
		
		/**
		 * Enter listener for the barcode on string return from the barcode device.
		 * 
		 * @param barcode the scanned barcode data.
		 */
		public void onReturnBarcode(String barcode);

		/**
		 * Enter listener for waiting for a card.
		 */
		public void onWaitingForCard(CheckCardMode checkCardMode);
		
		/** 
		 * Enter listener for check card result parameters. 
		 * 
		 * @param checkCardResult the result of checking card.
		 * @param decodeData more data regarding the checking card result.
		 */
		public void onReturnCheckCardResult(CheckCardResult checkCardResult, Hashtable<String, String> decodeData);
				
		
		/** 
		 * Enter listener for cancel check card result parameter. 
		 * 
		 * @param isSuccess return if the card check is successfully cancelled.
		 */
		public void onReturnCancelCheckCardResult(boolean isSuccess);
		
		
		/** 
		 * Enter listener for getDeviceInfo result parameters. 
		 *
		 * @param initResultData the data return from reader's initialization.
		 */
		public void onReturnDeviceInfo(Hashtable<String, String> initResultData);
	
		
		/** 
		 * Enter listener for return transaction result parameter. 
		 * 
		 * @param transactionResult return the result of the transaction.
		 */
		public void onReturnTransactionResult(TransactionResult transactionResult);
		
		
		/**
		 * Enter listener for return batch data from the reader.
		 * 
		 * @param tlvString return batch data string in TLV format.
		 */
		public void onReturnBatchData(String tlvString);
		

		/**
		 * Enter listener for return reversal data from the reader.
		 * 
		 * @param tlvData returns the reversal data in TLV format.
		 */
		public void onReturnReversalData(String tlvData);

		
		/** 
		 * Enter listener for return amount confirm result parameter. 
		 * 
		 * @param isAmountConfirmed returns if the amount is confirmed.
		 */
		public void onReturnAmountConfirmResult(boolean isAmountConfirmed);

		
		/** 
		 * Enter listener for return pin entry result parameters. 
		 * 
		 * @param pinEntryResult returns the result of pin entry.
		 * @param decodeData additional data regarding pin entry.
		 */
		public void onReturnPinEntryResult(PinEntryResult pinEntryResult, Hashtable<String, String> decodeData);


		/** 
		 * Enter listener for return print result parameter. 
		 * 
		 * @param printResult returns the result of printing.
		 */
		public void onReturnPrintResult(PrintResult printResult);


		/** 
		 * Enter listener for return account selection result parameters. 
		 * 
		 * @param accountSelectionResult returns the result of account selection.
		 * @param selectedAccountType returns the selected account.
		 */
		public void onReturnAccountSelectionResult(AccountSelectionResult accountSelectionResult, int selectedAccountType);


		/** 
		 * Enter listener for return amount parameters. 
		 * 
		 * @param data returns the amount data.
		 */
		public void onReturnAmount(Hashtable<String, String> data);

		
		/** 
		 * Enter listener for return update AID result parameter. 
		 * 
		 * @param returnAIDResult update status of different AIDs.
		 */
		public void onReturnUpdateAIDResult(Hashtable<String, TerminalSettingStatus> returnAIDResult);

		
		/** 
		 * Enter listener for return update Gprs Settings result parameter. 
		 * 
		 * @param isSuccess returns if the update of GPRS setting is successful.
		 * @param returnGprsResult returns the update status of different GPRS settings.
		 */
		public void onReturnUpdateGprsSettingsResult(boolean isSuccess, Hashtable<String, TerminalSettingStatus> returnGprsResult);

		
		/** 
		 * Enter listener for return Wi-Fi Settings result parameter. 
		 * 
		 * @param isSuccess returns if the update of Wi-fi setting is successful.
		 * @param returnWifiResult returns the update status of different WiFi settings.
		 */
		public void onReturnUpdateWiFiSettingsResult(boolean isSuccess, Hashtable<String, TerminalSettingStatus> returnWifiResult);

		
		/** 
		 * Enter listener for return update terminal settings result parameter. 
		 * 
		 * @param returnTerminalSettingResult returns the update status of different terminal settings.
		 */
		public void onReturnUpdateTerminalSettingResult(TerminalSettingStatus returnTerminalSettingResult);

		
		/** 
		 * Enter listener for return read AID settings result parameter. 
		 * 
		 * @param aidTLVData returns the AID settings data.
		 */
		public void onReturnReadAIDResult(Hashtable<String, Object> aidTLVData);

		
		/** 
		 * Enter listener for return read GPRS settings result parameter. 
		 * 
		 * @param isSuccess returns if the read of GPRS settings is successful.
		 * @param tlvData returns the GPRS settings data.
		 */
		public void onReturnReadGprsSettingsResult(boolean isSuccess, Hashtable<String, Object> tlvData);

		
		/** 
		 * Enter listener for return read Wi-Fi settings result parameter. 
		 * 
		 * @param isSuccess returns if the read of Wi-Fi settings is successful.
		 * @param tlvData returns the Wi-Fi settings data.
		 */
		public void onReturnReadWiFiSettingsResult(boolean isSuccess, Hashtable<String, Object> tlvData);

		
		/** 
		 * Enter listener for return read terminal setting result parameter. 
		 * 
		 * @param tlvData returns different terminal settings.
		 */
		public void onReturnReadTerminalSettingResult(Hashtable<String, Object> tlvData);

		
		/** 
		 * Enter listener for return enable input amount result parameter. 
		 * 
		 * @param isSuccess returns if amount input is successfully enabled.
		 */
		public void onReturnEnableInputAmountResult(boolean isSuccess);
		
		
		/** 
		 * Enter listener for return enable account selection result parameter. 
		 * 
		 * @param isSuccess returns if account selection is successfully enabled.
		 */
		public void onReturnEnableAccountSelectionResult(boolean isSuccess);

		
		/**
		 * Enter listener for return list of CAPK.
		 * 
		 * @param capkList returns a list of CAPK.
		 */
		public void onReturnCAPKList(List<CAPK> capkList);
		
		
		/** 
		 * Enter listener for return CAPK detail. 
		 * 
		 * @param capk returns details of a CAPK.
		 */
		public void onReturnCAPKDetail(CAPK capk);
		
		
		/** 
		 * Enter listener for return CAPK location result parameter. 
		 * 
		 * @param capkLocation returns different locations of CAPK.
		 */
		public void onReturnCAPKLocation(String capkLocation);

		
		/** 
		 * Enter listener for the success of updating CAPK. 
		 * 
		 * @param isSuccess returns if CAPK is successfully updated.
		 */
		public void onReturnUpdateCAPKResult(boolean isSuccess);
		
		
		/** 
		 * Enter listener for the success of removing CAPK. 
		 * 
		 * @param isSuccess returns if CAPK is successfully removed.
		 */
		public void onReturnRemoveCAPKResult(boolean isSuccess);
		
		
		/**
		 * Enter return EMV report list.
		 * 
		 * @param reportList returns a list of known EMV reports
		 */
		public void onReturnEmvReportList(Hashtable<String, String> reportList);

		
		/**
		 * Enter listener for the return of EMV report from reader.
		 * 
		 * @param emvReport return the EMV report from reader.
		 */
		public void onReturnEmvReport(String emvReport);
		
		
		/** 
		 * Enter listener for the success of disabling account selection. 
		 * 
		 * @param isSuccess returns if account selection is successfully disabled.
		 */
		public void onReturnDisableAccountSelectionResult(boolean isSuccess);
		
		
		/** 
		 * Enter listener for the success of disabling amount input. 
		 * 
		 * @param isSuccess returns if amount input is successfully disabled.
		 */
		public void onReturnDisableInputAmountResult(boolean isSuccess);

		
		/** 
		 * Enter listener for return phone number entry result parameter. 
		 * 
		 * @param phoneEntryResult returns the result of entering a phone number.
		 * @param phoneNumber return phone number from the reader.
		 */
		public void onReturnPhoneNumber(PhoneEntryResult phoneEntryResult, String phoneNumber);
		
		
		/**
		 * Enter listener for return of EMV card data.
		 * 
		 * @param isSuccess returns if EMV card data is successfully obtained.
		 * @param tlvData returns EMV card data.
		 */
		public void onReturnEmvCardDataResult(boolean isSuccess, String tlvData);
		
		
		/**
		 * Enter listener for return of EMV card number.
		 * 
		 * @param isSuccess returns if the card number is successfully obtained.
		 * @param cardNumber returns card number from the reader.
		 */
		public void onReturnEmvCardNumber(boolean isSuccess, String cardNumber);
		
		
		/**
		 * Enter listener for return of encrypted PIN.
		 * 
		 * @param isSuccess returns if the PIN is successfully encrpyted.
		 * @param encryptedPin returns encrypted PIN from the reader.
		 */
		public void onReturnEncryptPinResult(boolean isSuccess, Hashtable<String, String> encryptedPin);
		
		
		/**
		 * Enter listener for return of encrypted data.
		 * 
		 * @param isSuccess returns if the data is successfully encrpyted.
		 * @param encryptedData returns encrypted data from the reader.
		 */
		public void onReturnEncryptDataResult(boolean isSuccess, Hashtable<String, String> encryptedData);
		
	
		/**
		 * Enter listener for return of session key injection result.
		 * 
		 * @param isSuccess returns if the session key is successfully injected.
		 * @param returnValues returns the values returned by the reader.
		 */
		public void onReturnInjectSessionKeyResult(boolean isSuccess, Hashtable<String, String> returnValues);
		
		
		/**
		 * Enter listener for return of ICC power on result.
		 * 
		 * @param isSuccess returns if the ICC is successfully powered on.
		 * @param atr returns the ATR (Answer-To-Reset) from the ICC reader.
		 * @param apduProtocol returns the supported protocols from the reader.
		 * @param maxPduSize returns the maximum size of data that can be transferred.
		 */
		public void onReturnPowerOnIccResult(boolean isSuccess, String atr, String apduProtocol, int maxPduSize);
		
		
		/**
		 * Enter listener for return of ICC power off result.
		 * 
		 * @param isSuccess returns if the ICC is successfully powered off.
		 */
		public void onReturnPowerOffIccResult(boolean isSuccess);	
		
		
		/**
		 * Enter listener for return of APDU result.
		 * 
		 * @param isSuccess returns if the APDU result is successfully received.
		 * @param returnApduResults returns APDU results returned from the reader.
		 */
		public void onReturnApduResult(boolean isSuccess, Hashtable<String, Object> returnApduResults);
		
		
		/**
		 * Enter listener for request of selection of application.
		 * 
		 * @param applications return applications supported by the reader.
		 */
		public void onRequestSelectApplication(ArrayList<String> applications);
		

		/**
		 * Enter listener for request of entering amount.
		 */
		public void onRequestSetAmount();
		
		
		/**
		 * Enter listener for request of PIN entry.
		 */
		public void onRequestPinEntry(PinEntrySource pinEntrySource);
		
		
		/**
		 * Enter listener for the success of setting PIN pad buttons.
		 * 
		 * @param isSuccess returns if the PIN pad buttons are successfully set up.
		 */
		public void onReturnSetPinPadButtonsResult(boolean isSuccess);
		

		/**
		 * Enter listener for request of online process.
		 * 
		 * @param tlvData returns the transaction data.
		 */
		public void onRequestOnlineProcess(String tlvData);

		
		/**
		 * Enter listener for request for time.
		 */
		public void onRequestTerminalTime();
		
		
		/**
		 * Enter listener for request of text display.
		 * 
		 * @param displayText returns the display text.
		 */
		public void onRequestDisplayText(DisplayText displayText);
		
		
		/**
		 * Enter listener for request of displaying asterisks.
		 * 
		 * @param asterisksNumber the number of asterisks to display.
		 */
		public void onRequestDisplayAsterisk(int asterisksNumber);

		
		/**
		 * Enter listener for the request of displaying LED indicator.
		 * 
		 * @param contactlessStatus returns a status of the LED indicator.
		 */
		public void onRequestDisplayLEDIndicator(ContactlessStatus contactlessStatus);
		
		
		/**
		 * Enter listener for the request of playing a specific audio tone.
		 * 
		 * @param toneStatus returns different tone status.
		 */
		public void onRequestProduceAudioTone(ContactlessStatusTone toneStatus);
		
		
		/**
		 * Enter listener for the request of clearing display.
		 */
		public void onRequestClearDisplay();
		
		
		/**
		 * Enter listener for the request of final confirmation.
		 */
		public void onRequestFinalConfirm();
		
		
		/**
		 * Enter listener for request of print data. 
		 * 
		 * @param printDataIndex return the print data index that reader is printing.
		 * @param isLastIndex return if it is the last index of the data.
		 */
		public void onRequestPrintData(int printDataIndex, boolean isLastIndex);


		/**
		 * Enter listener for waiting for reprint or printing the next copy.
		 */
		public void onWaitingReprintOrPrintNext();
		
		
		/**
		 * Enter listener for print data is cancelled.
		 */
		public void onPrintDataCancelled();
		
		
		/**
		 * Enter listener for print data is ended.
		 */
		public void onPrintDataEnd();

	
		/**
		 * Enter listener for the audio device is plugged in.
		 */
		public void onAudioDevicePlugged();
		
		
		/**
		 * Enter listener for the audio device is unplugged.
		 */
		public void onAudioDeviceUnplugged(); 
		

		/**
		 * Enter listener for battery low, returns the battery status.
		 * 
		 * @param batteryStatus returns the battery status.
		 */
		public void onBatteryLow(BatteryStatus batteryStatus);

		
		/**
		 * Enter the listener for the command execution error.
		 * 
		 * @param errorState returns the Error that caused the issue.
		 */
		public void onError(Error errorState, String message);

		
		/**
		 * Enter the listener for the session initialization.
		 */
		public void onSessionInitialized();

		
		/**
		 * Enter the listener for session initialization error, returns the Error that caused the issue.
		 * 
		 * @param sessionError returns the Error that caused the issue.
		 */
		public void onSessionError(SessionError sessionError, String message);
		
		
		/**
		 * Enter listener for updating audio auto configuration progress. 
		 * 
		 * @param progress the progress of the configuration.
		 */
		public void onAudioAutoConfigProgressUpdate(double progress);
		
		
		/**
		 * Enter listener for updating audio auto configuration completed. 
		 * 
		 * @param isSuccess returns if the audio auto configuration is successful.
		 * @param configuration stores the audio auto configuarion settings.
		 */
		public void onAudioAutoConfigCompleted(boolean isSuccess, String configuration);

		
		/**
		 * Enter this listener for audio auto configuration errrors.
		 * 
		 * @param audioConfigError returns the value of the error.
		 */
		public void onAudioAutoConfigError(AudioAutoConfigError audioConfigError);
		
		
		/**
		 * Enter listener when no audio device is detected.
		 */
		public void onNoAudioDeviceDetected();
		
		
		/**
		 * Enter this listener for the device-here check result.
		 * 
		 * @param isSuccess returns the result of the check.
		 */
		public void onDeviceHere(boolean isSuccess);
		
		
		/**
		 * Enter listener for device power down.
		 */
		public void onPowerDown();
		
		
		/**
		 * Enter listener for power button is pressed.
		 */
		public void onPowerButtonPressed();
		
		
		/**
		 * Enter listener for device reset. 
		 */
		public void onDeviceReset();
		
		
		/**
		 * Enter listener for device entering standby mode.
		 */
		public void onEnterStandbyMode();
		
		
		/**
		 * Enter listener for return of NFC data exchange result.
		 * 
		 * @param isSuccess returns if the NFC data exchange is successful.
		 * @param tlvData returns the TLV data.
		 */
		public void onReturnNfcDataExchangeResult(boolean isSuccess, Hashtable<String, String> tlvData);
		

		/**
		 * Enter listener for return of NFC detect card result.
		 * 
		 * @param nfcDetectCardResult returns the result of how the NFC detects card.
		 * @param returnValues returns more data regarding the result.
		 */
		public void onReturnNfcDetectCardResult(NfcDetectCardResult nfcDetectCardResult, Hashtable<String, Object> returnValues);
		
		
		/**
		 * Enter listener for return of control LED result.
		 * 
		 * @param isSuccess return if the LED is controlled successfully.
		 * @param ledID return the ledID of the LED that was controlled.
		 */
		public void onReturnControlLEDResult(boolean isSuccess, String ledID);
		
		
		/**
		 * Enter listener for return of VAS result.
		 * 
		 * @param vasResult returns the VAS result.
		 * @param decodeData return the decode data of the VAS result from reader.
		 */
		public void onReturnVasResult(VASResult vasResult, Hashtable<String, Object> decodeData);
		
		
		/**
		 * Enter listener for request from reader to start EMV.
		 */
		public void onRequestStartEmv();
		
		
		/**
		 * Enter listener for device displaying prompt.
		 */
		public void onDeviceDisplayingPrompt();
		
		
		/**
		 * Enter listener for the device request of keypad response.
		 */
		public void onRequestKeypadResponse();
		
		
		/**
		 * Enter listener for the return of display prompt result.
		 * 
		 * @param displayPromptResult returns the result of the prompt display.
		 */
		public void onReturnDisplayPromptResult(DisplayPromptResult displayPromptResult);
		
		
		/**
		 * Enter listener for the return of function key.
		 * 
		 * @param functionKey returns the value of the function key.
		 */
		public void onReturnFunctionKey(FunctionKey functionKey);
	}
	
	/**
	 * Static, so one Context is shared by every instance; all permission checks read it.
	 */
	private static Context context;
	/**
	 * Static class loader used to load the SPoC controller class by name in sendSPoCCommand and
	 * sendSPoCMessage.
	 */
	private static ClassLoader classLoader;

	static BBDeviceController instance;
	static BBDeviceControllerSPoCListener spocListener;
	static PosController delegateController = null;
	static AudioDevice audioController = null;
	static int modelBufferSize;
	static boolean ackReceived = false;

	static boolean hasOtaController = false;
	/**
	 * Gates every SPoC request; when false, no reflective lookup is attempted.
	 */
	static boolean hasSpocController = false;

	/**
	 * The four callbacks are delivered on the main thread through the handler, and only when a
	 * listener is set.
	 */
	public static interface BBDeviceControllerSPoCListener {
		public void onSPoCError(SPoCError spocError, String errorMessage);

		public void onSPoCSetupSecureSessionCompleted();

		public void onSPoCRequestSetupSecureSession();

		public void onSPoCAttestationInProgress();
	}

	public static enum SPoCError {
		UNKNOWN,
		NOT_SCRP_DEVICE,
		NO_NETWORK_CONNECTION,
		COTS_DEVICE_NOT_SUPPORTED,
		DEBUG_MODE_IS_ENABLED,
		REQUIRED_SDK_UPDATE,
		REQUIRED_FIRMWARE_UPDATE,
		LOCATION_SERVICE_IS_DISABLED,
		SETUP_ERROR,
		SERVER_COMM_ERROR,
		SECURE_CHANNEL_ERROR,
		ATTESTATION_FAILED,
		PINPAD_LOST_FOCUS,
		SCRP_DEVICE_TAMPERED,
		SCRP_DEVICE_AND_APP_PAIR_NOT_MATCH,
		APP_DECOMMISSIONED
	}

	/**
	 * NONE makes setupSPoCSecureSession fail with COMM_LINK_UNINITIALIZED.
	 */
	enum ConnectionMode {
		NONE, AUDIO, BLUETOOTH_2, BLUETOOTH_4, SERIAL, USB
	}

	DeviceState usbDriver;
	BluetoothReceiver bluetoothReceiver;
	CommandTimeoutTask audioDriver;

	/**
	 * Bound to the main looper, so every posted SPoC command, OTA call and SPoC callback runs on
	 * the UI thread, whatever thread called in.
	 */
	static Handler handler = new Handler(Looper.getMainLooper());

	/**
	 * Synchronized so concurrent callers do not overlap. ensureAudioDriver must stay before the
	 * read of the static audioController.
	 */
	public synchronized boolean getDetectAudioDevicePlugged() {
		ensureAudioDriver();
		boolean result = audioController.isAudioDevicePlugged();
		Logger.log("[BBDeviceController] [getDetectAudioDevicePlugged] result : " + result);
		return result;
	}


	/**
	 * Runtime permissions only exist from API 23, so older levels always pass. Either coarse or
	 * fine location is enough.
	 */
	boolean hasLocationPermission() {
		boolean permissionGranted = true;
		if (android.os.Build.VERSION.SDK_INT >= 23) {
			if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
					ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
				permissionGranted = false;
			}
		}
		return permissionGranted;
	}

	/**
	 * Both BLUETOOTH and BLUETOOTH_ADMIN must be granted; missing either one fails. There is no
	 * API-level gate here.
	 */
	boolean hasBluetoothPermission() {
		boolean permissionGranted = true;
		if (ContextCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH) != PackageManager.PERMISSION_GRANTED ||
				ContextCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_ADMIN) != PackageManager.PERMISSION_GRANTED) {
			permissionGranted = false;
		}
		return permissionGranted;
	}

	boolean hasRecordAudioPermission() {
		boolean permissionGranted = true;
		if (ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
			permissionGranted = false;
		}
		return permissionGranted;
	}

	/**
	 * Before Lollipop this always returns true. WisePOSPlus and WisePOS_SEVEN skip the permission
	 * check entirely. detectHardwareModel may be called twice.
	 */
	boolean hasBbposPermission() {
		boolean permissionGranted = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			if (detectHardwareModel() == DeviceModel.WisePOSPlus) {
				return true;
			} else if (detectHardwareModel() == DeviceModel.WisePOS_SEVEN) {
				return true;
			}
			if (ContextCompat.checkSelfPermission(context, "android.permission.BBPOS") != PackageManager.PERMISSION_GRANTED) {
				permissionGranted = false;
			}
		}
		return permissionGranted;
	}

	/**
	 * Posts only when the OTA controller is present; otherwise the call is dropped silently. Any
	 * Throwable from the OTA call is swallowed.
	 */
	void invokeOtaFunction(final boolean boolean1, final String string1) {
		if (hasOtaController) {
			handler.post(new Runnable() {
				public void run() {
					try {
						BBDeviceOTAController.getInstance(null, null).internalFunction1(boolean1, string1);
					} catch (Throwable e) {
					}
				}
			});
		}
	}

	/**
	 * Order matters: the receiver is reset first, then pending commands may be dropped, and only
	 * then is the data queued. Pending commands are cleared only when andClear is false.
	 * sendSPoCData posts, so the data goes out after this method returns.
	 */
	void resetSecureSession(String s, boolean andClear) {
		bluetoothReceiver.reset();
		if (!andClear) {
			usbDriver.clearPendingCommands();
		}
		sendSPoCData(s);
	}

	/**
	 * Finds the SPoC methods by parameter shape rather than by name. It first needs a static
	 * (Context, int) method, whose return value becomes the receiver for a (int, byte[], String,
	 * float, char) method. Wrapping a type in an array and taking element 0 gives the same Class
	 * object, so each test is an identity check on the exact parameter type. If nothing matches,
	 * the method returns without any call or error.
	 */
	void sendSPoCCommand(Context context, int command, String uuid) throws IllegalAccessException, InvocationTargetException, NoSuchMethodException, ClassNotFoundException {
		Class c = classLoader.loadClass("com.bbpos.bbdevice.SPoC_BBDeviceSPoCController");
		for (Method m : c.getDeclaredMethods()) {
			Class<?>[] p = m.getParameterTypes();
			if (p.length == 2
					&& p[0] == new Class<?>[]{Context.class}[0]
					&& p[1] == new Class<?>[]{int.class}[0]) {
				m.setAccessible(true);
				// The null receiver only works for a static method; an instance method here throws
				// from invoke. The second argument is always 0, whatever command is sent.
				Object configuration = m.invoke(null, new Object[] {context, 0});

				for (Method mm : c.getDeclaredMethods()) {
					p = mm.getParameterTypes();
					if (p.length == 5
							&& p[0] == new Class<?>[]{int.class}[0]
							&& p[1] == new Class<?>[]{byte[].class}[0]
							&& p[2] == new Class<?>[]{String.class}[0]
							&& p[3] == new Class<?>[]{float.class}[0]
							&& p[4] == new Class<?>[]{char.class}[0]) {
						mm.setAccessible(true);
						if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
							// ISO-8859-1 turns each char into one byte, so "AB" becomes {0x41,
							// 0x42}. A char above U+00FF becomes '?'. A null uuid throws, and the
							// posting callers catch that. The int 0 is boxed to Integer and
							// widened to float by reflection. A char cannot be widened from int,
							// so it is cast explicitly. The call sits behind the API 19 check
							// because StandardCharsets was added in that level.
							mm.invoke(configuration, command, uuid.getBytes(StandardCharsets.ISO_8859_1), "", 0, (char) 0);
						}
						// Stops after the first matching 5-parameter method, whether or not the
						// API check allowed the call. If no such method exists, the outer loop
						// moves on to the next (Context, int) method and invokes it too.
						return;
					}
				}
			}
		}
	}

	/**
	 * Same lookup as sendSPoCCommand, but the second method takes no leading int. Parameter count
	 * alone (4 vs 5) keeps the two targets apart.
	 */
	void sendSPoCMessage(Context context, String uuid) throws IllegalAccessException, InvocationTargetException, NoSuchMethodException, ClassNotFoundException {
		Class c = classLoader.loadClass("com.bbpos.bbdevice.SPoC_BBDeviceSPoCController");
		for (Method m : c.getDeclaredMethods()) {
			Class<?>[] p = m.getParameterTypes();
			if (p.length == 2
					&& p[0] == new Class<?>[]{Context.class}[0]
					&& p[1] == new Class<?>[]{int.class}[0]) {
				m.setAccessible(true);
				Object configuration = m.invoke(null, new Object[] {context, 0});

				for (Method mm : c.getDeclaredMethods()) {
					p = mm.getParameterTypes();
					if (p.length == 4
							&& p[0] == new Class<?>[]{byte[].class}[0]
							&& p[1] == new Class<?>[]{String.class}[0]
							&& p[2] == new Class<?>[]{float.class}[0]
							&& p[3] == new Class<?>[]{char.class}[0]) {
						mm.setAccessible(true);
						byte[] message = BarcodeEncoder.encode(uuid);
						// The float and char arguments follow the same boxing and widening rules
						// as in sendSPoCCommand.
						mm.invoke(configuration, message, "", 0, (char) 0);
						return;
					}
				}
			}
		}
	}

	/**
	 * Initiate SPoC secure session
	 */
	public void setupSPoCSecureSession() {
		Logger.log("[BBDeviceController] [setupSPoCSecureSession]");
		// With no connection, the error goes through onError, not the SPoC listener, and no
		// command is posted.
		if (getConnectionType() == ConnectionMode.NONE) {
			onError(Error.COMM_LINK_UNINITIALIZED, "");
			return;
		}
		if (hasSpocController) {
			handler.post(new Runnable() {
				public void run() {
					try {
						// Runs later on the main thread, so getDeviceName is read when the
						// runnable runs, not when setup was called. Failures are only logged and
						// never reach a listener.
						sendSPoCCommand(null, 1001, usbDriver.getDeviceName());
					} catch (Throwable t) {
						log("[setupSPoCSecureSession] e : " + t.toString());
						t.printStackTrace();
					}
				}
			});
		} else {
			// Without the SPoC controller class, the failure is reported as SETUP_ERROR to the
			// SPoC listener, on the main thread.
			onSPoCError(SPoCError.SETUP_ERROR, "Missing " + "SPoC_BBDeviceSPOCController");
		}
	}

	/**
	 * SPoC execute attestation
	 */
	void startSPoCAttestation() {
		if (hasSpocController) {
			// cancel runs on the caller's thread before the command is queued, so it always
			// happens first.
			audioDriver.cancel();
			handler.post(new Runnable() {
				public void run() {
					try {
						// Any failure in the reflective call is swallowed; the caller gets no
						// error callback.
						sendSPoCCommand(null, 1003, "");
					} catch (Throwable t) {
					}
				}
			});
		}
	}

	void stopSPoCSession() {
		if (hasSpocController) {
			// runImmediately runs on the caller's thread, before the stop command is posted.
			audioDriver.runImmediately();
			handler.post(new Runnable() {
				public void run() {
					try {
						sendSPoCCommand(null, 1006, "");
					} catch (Throwable t) {
					}
				}
			});
		} else {
			// Unlike the other SPoC requests, stopping without a controller clears extras and
			// reports SETUP_ERROR.
			usbDriver.clearExtras();
			onSPoCError(SPoCError.SETUP_ERROR, "Missing " + "SPoC_BBDeviceSPOCController");
		}
	}

	/**
	 * SPoC session status
	 */
	void requestSPoCStatus() {
		// Does nothing at all when the controller class is absent; no error is reported.
		if (hasSpocController) {
			handler.post(new Runnable() {
				public void run() {
					try {
						sendSPoCCommand(null, 1007, "");
					} catch (Throwable t) {
					}
				}
			});
		}
	}

	/**
	 * SPoC info
	 */
	void requestSPoCInfo() {
		// Does nothing when the controller class is absent; failures inside the runnable are
		// swallowed.
		if (hasSpocController) {
			handler.post(new Runnable() {
				public void run() {
					try {
						sendSPoCCommand(null, 1005, "");
					} catch (Throwable t) {
					}
				}
			});
		}
	}

	/**
	 * SPoC reset
	 */
	void requestSPoCReset() {
		// Does nothing when the controller class is absent; failures inside the runnable are
		// swallowed.
		if (hasSpocController) {
			handler.post(new Runnable() {
				public void run() {
					try {
						sendSPoCCommand(null, 1008, "");
					} catch (Throwable t) {
					}
				}
			});
		}
	}

	/**
	 * The data parameter is captured by the runnable, so it must stay effectively final. Nothing
	 * is sent, and no error is raised, when the controller class is absent.
	 */
	void sendSPoCData(String data) {
		if (hasSpocController) {
			handler.post(new Runnable() {
				public void run() {
					try {
						sendSPoCMessage(null, data);
					} catch (Throwable t) {
					}
				}
			});
		}
	}

	int getSPoCStatusBits() {
		// Takes bits 1 and 2 of the session flags, so the result is always 0 to 3. For example,
		// flags 6 (binary 110) gives 3, and flags 5 (binary 101) gives 2.
		return (delegateController.getSessionFlags() >> 1) & 0x03;
	}

	int getSPoCFlag() {
		// Takes bit 0 only, so the result is 0 or 1. For example, flags 6 gives 0 and flags 7
		// gives 1. Bits 1 and 2 are read by getSPoCStatusBits instead.
		return delegateController.getSessionFlags() & 0x01;
	}

	void onSPoCError(final SPoCError spocError, final String errorMessage) {
		// The log line is written at once on the caller's thread; the listener call comes later on
		// the main thread.
		Logger.log("[BBDeviceController] [onSPoCError] spocError : " + spocError + ", errorMessage : " + errorMessage);
		handler.post(new Runnable() {
			public void run() {
				// Copied into a local so the null check and the call use the same listener, even
				// if the static field changes in between.
				BBDeviceControllerSPoCListener listener = spocListener;
				if (listener != null) {
					listener.onSPoCError(spocError, errorMessage);
				}
			}
		});
	}

	void onSPoCSetupSecureSessionCompleted() {
		Logger.log("[BBDeviceController] [onSPoCSetupSecureSessionCompleted]");
		handler.post(new Runnable() {
			public void run() {
				BBDeviceControllerSPoCListener listener = spocListener;
				if (listener != null) {
					listener.onSPoCSetupSecureSessionCompleted();
				}
			}
		});
	}

	void onSPoCRequestSetupSecureSession() {
		Logger.log("[BBDeviceController] [onSPoCRequestSetupSecureSession]");
		handler.post(new Runnable() {
			public void run() {
				BBDeviceControllerSPoCListener listener = spocListener;
				if (listener != null) {
					listener.onSPoCRequestSetupSecureSession();
				}
			}
		});
	}

	void onSPoCAttestationInProgress() {
		Logger.log("[BBDeviceController] [onSPoCAttestationInProgress]");
		handler.post(new Runnable() {
			public void run() {
				BBDeviceControllerSPoCListener listener = spocListener;
				if (listener != null) {
					listener.onSPoCAttestationInProgress();
				}
			}
		});
	}
}

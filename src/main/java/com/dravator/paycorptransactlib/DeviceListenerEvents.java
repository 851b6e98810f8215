package com.dravator.paycorptransactlib;

import androidx.appcompat.app.AppCompatActivity;

import java.util.Map;

/**
 * Contract between the library and a card-reader implementation: property accessors, event
 * callbacks and reader commands. Most commands declare a checked Exception, so callers must handle
 * a failure on each call.
 */
public interface DeviceListenerEvents
{
	//region PROPERTIES

	/**
	 * Gets the version of the TransactLib API.
	 *
	 * @return the version of the TransactLib API.
	 */
	public String GetApiVersion();

	/**
	 * Returns whether the device is currently onboard. (ANDROID ONLY)
	 *
	 * @return true if onboard, false otherwise.
	 */
	public Boolean IsOnboardDevice();

	/**
	 * Sets the implementation of the DeviceEvents interface.
	 *
	 * @param events the listener that receives device events.
	 */
	public void setChangeListener(DeviceEvents events);

	/**
	 * Hands over the request to run together with its request identifier.
	 */
	public void setTransaction(TransactionClientRequest transactionRequest, long requestId);

	// endregion PROPERTIES

	/**
	 * Fires when a device related event occures, such as when SDK is initialized, user application selection is required, etc.
	 *
	 * @param event  the type of event.
	 * @param object an object containing the event response data.
	 */
	void OnDeviceListenerEvent(SynchronizedEventEnum event, Object object);

	/**
	 * Overload for events that carry no response data.
	 */
	void OnDeviceListenerEvent(SynchronizedEventEnum event);

	/**
	 * Takes an AppCompatActivity, plus a flag that switches the private-label Bluetooth connection
	 * check.
	 */
	public void innitialize(AppCompatActivity activity, boolean disablePrivateLabelBtConnectionCheck);

	/**
	 * Connects to a device remotely by device name. (ANDROID ONLY)
	 *
	 * @param deviceName the remote device name.
	 */
	void connect(Object deviceName);

	/**
	 * Disconnects from the remote device that is currently connected. (ANDROID ONLY)
	 */
	void disconnect() ;

	/**
	 * The result holds ciphertext, its KSN and a masked PAN, per the EncryptedData fields.
	 */
	public EncryptedData encryptData(String underlyingData);

	/**
	 * Disposes of the SDK and cleans up resources. All potential interupts will become disabled.
	 */
	void dispose() ;

	/**
	 * Issues a 'getDeviceInfo' command to the SDK.
	 */
	void getDeviceInfo() throws Exception;

	/**
	 * Issues a command to initialize the SDK with the parameters defined in the current transaction.
	 */
	void startCardEntry() throws Exception;

	void abortTransaction(String tlv) throws Exception;

	void setAmount(EmvTransactionInfo transactionInfo) throws Exception;

	void setApplication(int application) throws Exception;

	void getOnlinePin() throws Exception;

	void sendFinalConfirmResult() throws Exception;

	void sendOnlineProcess(EmvAuthorisationInfo response) throws Exception;

	void sendResetCommand(boolean resetAtEnd) throws Exception;

	/**
	 * Declares no checked exception, unlike most commands, and returns the status directly.
	 */
	P2PeStatus sendP2PeStatusCommand();

	void updateDisplayText(boolean isClearText, String text) throws Exception;

	void cancelCheckCard() throws Exception;

	void cancelSelectApplication() throws Exception;

	void startPrinting(int numOfReceipt, int reprintOrPrintNextTimeout) throws Exception;

	void sendPrinterData(PrinterReceiptData printReceiptData, int intPrintMode) throws Exception;

	void readWiFiSettings() throws Exception;

	void readTerminalSetting(String s) throws Exception;

	void sendPrinterData(PrintRequest printRequest) throws Exception;

	void updateWiFiSettings(Map<String, String> hashMap) throws Exception;

	void readGprsSettings() throws Exception;

	void updateGprsSettings(Map<String, String> hashMap) throws Exception;

	void updateTerminalSetting(String s) throws Exception;

	/**
	 * The inject methods declare no checked exception and report success as a boolean.
	 */
	boolean injectAidPrograms(AidData aidData);

	boolean injectCapkPrograms(CapkLists capkLists);

	boolean injectNfcAidPrograms(AidData aidData);

	boolean injectBdkKeys(BdkData bdkData, String bdkRefNumber);

	void startSwipe() throws Exception;

	void startEmv() throws Exception;

	void startNfcRoutine(Object emvData) throws Exception;
}

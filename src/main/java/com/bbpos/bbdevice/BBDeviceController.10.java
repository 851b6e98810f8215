package com.bbpos.bbdevice;

import com.bbpos.bbdevice001.PosController;
import com.bbpos.device.AudioDevice;
import java.util.Hashtable;

public class BBDeviceController {

	private static AudioDeviceReceiver audioReceiver;
	static PosController delegateController = null;
	static AudioDevice audioController = null;
	
	enum ConnectionMode {
		NONE,
		AUDIO,
		BLUETOOTH_2,
		BLUETOOTH_4,
		SERIAL,
		USB
	}
	private static ConnectionMode connectionMode;
	
		
	private static int applicationCount = -1;
		
	
	BluetoothReceiver bluetoothReceiver;
	static boolean bluetoothEnabled = false;
	
	DeviceState usbDriver;
    
    public enum DisplayPromptOption {
    	DISPLAY_ONLY,
		DISPLAY_WITH_CONFIRM_BUTTONS,
		DISPLAY_ONLY_WITHOUT_TIMEOUT
    }
    
    public enum TransactionType {
    	GOODS,
    	SERVICES,
    	CASHBACK,
    	INQUIRY,
    	TRANSFER,
    	PAYMENT,
    	REFUND,
    	CASH,
    	VOID,
    	REVERSAL,
    }
    
    public enum CurrencyCharacter {
    	A,
    	B,
    	C,
    	D,
    	E,
    	F,
    	G,
    	H,
    	I,
    	J,
    	K,
    	L,
    	M,
    	N,
    	O,
    	P,
    	Q,
    	R,
    	S,
    	T,
    	U,
    	V,
    	W,
    	X,
    	Y,
    	Z,
    	
    	RUPEE,
    	YEN,
    	POUND,
    	EURO,
    	WON,
    	DIRHAM,
    	RIYAL,
    	RIYAL_2,
    	DOLLAR,
    	SPACE,
    	SLASH_AND_DOT,
    	DOT,
    	YUAN,
    	NEW_SHEKEL,
    }
    
    public enum CheckCardMode {
    	SWIPE_OR_INSERT,
    	SWIPE,
    	INSERT,
    	TAP,
    	SWIPE_OR_TAP,
    	INSERT_OR_TAP,
    	SWIPE_OR_INSERT_OR_TAP,
    	MANUAL_PAN_ENTRY,
    	QR_CODE,
    }
    
    public enum EmvOption {
		START,
		START_WITH_FORCE_ONLINE;
	}
    
    /**
     * Stores the caller's params in usbDriver extras for startEmvSPoCStep2 to read. Non-null
     * extras mark a start as pending, so a second call before they are cleared reports DEVICE_BUSY
     * and leaves the first params in place.
     */
    void startEmvSPoC(final Hashtable<String, Object> params) {
    	log("[BBDeviceController] [startEmvSPoC]");
    	if(getConnectionType() == ConnectionMode.NONE) {
    		onError(Error.COMM_LINK_UNINITIALIZED, ""); 
    		return;
    	}
    	if (usbDriver.getExtras() != null) {
			notifyError(Error.DEVICE_BUSY, "Device busy with command or waiting for callback: startEmv *****"); 
			return;
		}
    	usbDriver.setExtras(params);
    	stopSPoCSession();
    }
    
    /**
     * Second half of startEmvSPoC. It needs the Bluetooth link and the params stored by the first
     * half, and it rebuilds them into the delegate's own key set and enum types.
     */
    void startEmvSPoCStep2() {
    	log("[BBDeviceController] [startEmvSPoC_Step2]");
    	if(bluetoothEnabled == false) {
    		onError(Error.UNKNOWN, "Invalid startEmv (1)"); 
    		return;
    	}
    	if(usbDriver.getExtras() == null) {
    		onError(Error.UNKNOWN, "Invalid startEmv (2)"); 
    		return;
    	}
    	Hashtable<String, Object> params = usbDriver.getExtras();
    	bluetoothReceiver.setCommandType(BluetoothReceiver.CommandType.START_EMV);
    	
    	final Hashtable<String, Object> emvParams = new Hashtable<String, Object>();
    	EmvOption emvOption;
		// emvOption may be absent (START), an EmvOption, or one of the strings "", "START" or
		// "START_WITH_FORCE_ONLINE". Any other string or type is INPUT_INVALID.
		if(params.get("emvOption")==null) {
			emvOption = EmvOption.START;
		}
		else if(params.get("emvOption") instanceof EmvOption) {
			emvOption = (EmvOption)params.get("emvOption");
		}
		else if(params.get("emvOption") instanceof String) {
			if(params.get("emvOption").equals("") || params.get("emvOption").equals("START")) {
				emvOption = EmvOption.START;
			}
			else if(params.get("emvOption").equals("START_WITH_FORCE_ONLINE")) {
				emvOption = EmvOption.START_WITH_FORCE_ONLINE;
			}
			else {
				onError(Error.INPUT_INVALID, "");
				return;
			}
		}
		else {
			onError(Error.INPUT_INVALID, "");
			return;
		}
		// Maps this class's EmvOption onto PosController's. The default branch only matters if a
		// constant is added to EmvOption without a mapping here.
		switch(emvOption) {
			case START:
				emvParams.put("emvOption", PosController.EmvOption.START);
				break;
			case START_WITH_FORCE_ONLINE:
				emvParams.put("emvOption", PosController.EmvOption.START_WITH_FORCE_ONLINE);
				break;
			default:
				onError(Error.INPUT_INVALID, "");
				return;
		}
    			
    			
		// Plain keys are copied only when present and are passed through unchecked. Any error
		// return below happens before startEmv, so nothing reaches the device for a rejected
		// request.
		if (params.containsKey("orderID")) { emvParams.put("orderID", params.get("orderID")); }  
		if (params.containsKey("randomNumber")) { emvParams.put("randomNumber", params.get("randomNumber")); }
		if (params.containsKey("epbRandomNumber")) { emvParams.put("epbRandomNumber", params.get("epbRandomNumber")); }
		if (params.containsKey("checkCardTimeout")) { emvParams.put("checkCardTimeout", params.get("checkCardTimeout")); }
		if (params.containsKey("pinEntryTimeout")) { emvParams.put("pinEntryTimeout", params.get("pinEntryTimeout")); }
		if (params.containsKey("selectApplicationTimeout")) { emvParams.put("selectApplicationTimeout", params.get("selectApplicationTimeout")); }
		if (params.containsKey("setAmountTimeout")) { emvParams.put("setAmountTimeout", params.get("setAmountTimeout")); }
		if (params.containsKey("onlineProcessTimeout")) { emvParams.put("onlineProcessTimeout", params.get("onlineProcessTimeout")); }
		if (params.containsKey("finalConfirmTimeout")) { emvParams.put("finalConfirmTimeout", params.get("finalConfirmTimeout")); }
		if (params.containsKey("amount")) { emvParams.put("amount", params.get("amount")); }
		if (params.containsKey("cashbackAmount")) { emvParams.put("cashbackAmount", params.get("cashbackAmount")); }
		if (params.containsKey("currencyCode")) { emvParams.put("currencyCode", params.get("currencyCode")); }
		
		if (params.containsKey("currencyCharacters")) {
			Object obj = params.get("currencyCharacters");
			// Only a CurrencyCharacter[] is accepted. Because a Hashtable holds no null values, a
			// present key always has a non-null value here.
			if (obj instanceof CurrencyCharacter[]) {
				emvParams.put("currencyCharacters", ByteUtils.convertCurrencyCharacters((CurrencyCharacter[])obj));
			} else {
				onError(Error.INPUT_INVALID, "");
				return;
			}
		}
		
		if (params.containsKey("encPinKey")) { emvParams.put("encPinKey", params.get("encPinKey")); }
		if (params.containsKey("encDataKey")) { emvParams.put("encDataKey", params.get("encDataKey")); }
		if (params.containsKey("encMacKey")) { emvParams.put("encMacKey", params.get("encMacKey")); }
		
		if (params.containsKey("transactionType")) {
			TransactionType transactionType = null;
			try {
				// A value of the wrong type throws ClassCastException, which is reported as
				// INPUT_INVALID. A null result from the converter means no PosController
				// counterpart exists.
				transactionType = (TransactionType) params.get("transactionType");
			} catch (Exception e) {
				onError(Error.INPUT_INVALID, "");
				return;
			}
			PosController.TransactionType value = ByteUtils.convertTransactionType(transactionType);
			if(value == null) {
				onError(Error.INPUT_INVALID, "");
				return;
			}
			emvParams.put("transactionType", value);
		}
	
		if (params.containsKey("terminalTime")) { emvParams.put("terminalTime", params.get("terminalTime")); }
		
		if (params.containsKey("checkCardMode")) {
			CheckCardMode checkCardMode = null;
			try {
				checkCardMode = (CheckCardMode) params.get("checkCardMode");
			} catch (Exception e) {
				onError(Error.INPUT_INVALID, "");
				return;
			}
			PosController.CheckCardMode value = ByteUtils.convertCheckCardMode(checkCardMode);
			if(value == null) {
				onError(Error.INPUT_INVALID, "");
				return;
			}
			emvParams.put("checkCardMode", value);
		}
		else {
			// With no checkCardMode given, the card is read by insertion only.
			emvParams.put("checkCardMode", PosController.CheckCardMode.INSERT);
		}
		if (params.containsKey("enableDisplayText")) { emvParams.put("enableDisplayText", params.get("enableDisplayText")); }
		if (params.containsKey("systemRef")) { emvParams.put("systemRef", params.get("systemRef")); }
		if (params.containsKey("transactionNo")) { emvParams.put("transactionNo", params.get("transactionNo")); }
		if (params.containsKey("transactionDate")) { emvParams.put("transactionDate", params.get("transactionDate")); }
		if (params.containsKey("voidType")) { emvParams.put("voidType", params.get("voidType")); }
		
		if (params.containsKey("authCode")) { emvParams.put("authCode", params.get("authCode")); }
		if (params.containsKey("data")) { emvParams.put("data", params.get("data")); }
		if (params.containsKey("agnosInitTransactionParameter")) { emvParams.put("agnosInitTransactionParameter", params.get("agnosInitTransactionParameter")); }
		if (params.containsKey("disableQuickChip")) { emvParams.put("disableQuickChip", params.get("disableQuickChip")); }

		if (params.containsKey("currencyExponent")) { emvParams.put("currencyExponent", params.get("currencyExponent")); }
		if (params.containsKey("qrCodeData")) { emvParams.put("qrCodeData", params.get("qrCodeData")); }

    	
    	delegateController.startEmv(emvParams);
    }
    
    /**
     * Routes in a fixed order: the audio controller, then the Bluetooth delegate, then a direct
     * command packet. The same order is used by the other senders below.
     */
    public synchronized void selectApplication(int index) {
    	Logger.log("[BBDeviceController] [selectApplication] index : "+index);
    	if(getConnectionType() == ConnectionMode.AUDIO) {
    		audioController.selectApplication(index); 
    		return;
    	}
    	if(bluetoothEnabled) {
    		delegateController.selectApplication(index); 
    		return;
    	}
    	if(connectionMode == ConnectionMode.AUDIO && audioReceiver.isHeadsetPlugged() == false) {
    		onNoAudioDeviceDetected(); 
    		return;
    	}

    	// While applicationCount is still -1, no index passes this check, so every call reports
    	// INPUT_OUT_OF_RANGE and sends a cancellation.
    	if (index>=0 && index<applicationCount) {
    		// the device counts applications from 1
    		byte data[] = new byte[1];
    		// Value 0 in command 6 means cancel (see cancelSelectApplication), which is why the
    		// index is shifted. For example, index 2 is sent as 3.
    		data[0] = (byte)(index+1);
    		boolean status = sendCommand(new CommandPacket((byte)6, data));
        	if(status==false) { onError(Error.DEVICE_BUSY, ""); }
    	}
    	else {
    		onError(Error.INPUT_OUT_OF_RANGE, "");
    		// An out-of-range index both reports an error and ends the selection on the device.
    		cancelSelectApplication();
    	}	
    }
    public synchronized void cancelSelectApplication() {
    	Logger.log("[BBDeviceController] [cancelSelectApplication]");
    	if(getConnectionType() == ConnectionMode.AUDIO) {
    		audioController.cancelSelectApplication(); 
    		return;
    	}
    	if(bluetoothEnabled) {
    		delegateController.cancelSelectApplication(); 
    		return;
    	}
    	if(connectionMode == ConnectionMode.AUDIO && audioReceiver.isHeadsetPlugged() == false) {
    		onNoAudioDeviceDetected(); 
    		return;
    	}
    	
    	// requesting cancellation
		byte data[] = new byte[1];
		data[0] = (byte)0;
		boolean status = sendCommand(new CommandPacket((byte)6, data));
    	if(status==false) { onError(Error.DEVICE_BUSY, ""); }
    }

    void sendServerConnectivity(boolean isConnected) {
    	Logger.log("[BBDeviceController] [sendServerConnectivity] isConnected : "+isConnected);
    	if(getConnectionType() == ConnectionMode.AUDIO) {
    		audioController.sendServerConnectivity(isConnected);
    		return;
    	}
    	// Over Bluetooth this returns without sending anything or reporting an error.
    	if(bluetoothEnabled) {
    		return;
    	}
    	if(connectionMode == ConnectionMode.AUDIO && audioReceiver.isHeadsetPlugged() == false) {
    		onNoAudioDeviceDetected(); 
    		return;
    	}
    	
    	byte data[] = new byte[1];
    	// The byte is the inverse of the flag: 0 means connected, 1 means not connected.
    	data[0] = (byte)(isConnected?0:1);
		boolean status = sendCommand(new CommandPacket((byte)12, data));
    	if(status==false) { onError(Error.DEVICE_BUSY, ""); }
    }
    public synchronized void sendOnlineProcessResult(String tlv) {
    	Logger.log("[BBDeviceController] [sendOnlineProcessResult] tlv : "+tlv);
    	if(getConnectionType() == ConnectionMode.AUDIO) {
    		audioController.sendOnlineProcessResult(tlv);
    		return;
    	}
    	if(bluetoothEnabled) {
    		delegateController.sendOnlineProcessResult(tlv);
    		return;
    	}
    	if(connectionMode == ConnectionMode.AUDIO && audioReceiver.isHeadsetPlugged() == false) {
    		onNoAudioDeviceDetected(); 
    		return;
    	}
		boolean status;
    	// A null tlv sends command 18 with no payload. A non-null tlv must be hex before it is
    	// converted to bytes.
    	if(tlv!=null) {
    		if(ByteUtils.isHexString(tlv)==false) {
    			onError(Error.INPUT_INVALID, "Invalid HEX string"); 
    			return;
    		}    		
    		status = sendCommand(new CommandPacket((byte)18, HexUtil.hexToBytes(tlv)));
    	}
    	else {
    		status = sendCommand(new CommandPacket((byte)18, null));
    	}
    	if(status==false) { onError(Error.DEVICE_BUSY, ""); }
    }
    public synchronized void sendTerminalTime(String terminalTime) {
    	Logger.log("[BBDeviceController] [sendTerminalTime] terminalTime : "+terminalTime);
    	if(getConnectionType() == ConnectionMode.AUDIO) {
    		audioController.sendTerminalTime(terminalTime);
    		return;
    	}
    	if(bluetoothEnabled) {
    		delegateController.sendTerminalTime(terminalTime);
    		return;
    	}
    	if(connectionMode == ConnectionMode.AUDIO && audioReceiver.isHeadsetPlugged() == false) {
    		onNoAudioDeviceDetected(); 
    		return;
    	}
    	
    	// Exactly 12 characters, read as six two-digit decimal pairs. Each pair becomes the byte
    	// with that value, not BCD. For example, "123456789012" becomes 12, 34, 56, 78, 90, 12. A
    	// non-numeric pair throws and is reported as INPUT_INVALID_FORMAT.
    	if(terminalTime.length()!=12) {
    		onError(Error.INPUT_INVALID_FORMAT, "");
    		return;
    	}
    	
    	// each pair of decimal digits becomes one byte
    	byte data[];
    	try {
	    	int len = terminalTime.length()/2;
	    	int j = 0;
	    	data = new byte[len];
	    	for(int i=0; i<terminalTime.length()-1; i+=2) {
	    		String str = terminalTime.substring(i, i+2);
	    		data[j++] = (byte) (Integer.parseInt(str)&0xff);
	    	}
    	}
    	catch(Exception e) {
    		onError(Error.INPUT_INVALID_FORMAT, "");
    		return;
    	} 
		// The command byte is 0x80.
		boolean status = sendCommand(new CommandPacket((byte)-128, data));
    	if(status==false) { onError(Error.DEVICE_BUSY, ""); }
    }
    public synchronized void sendFinalConfirmResult(boolean isConfirmed) {
        Logger.log("[BBDeviceController] [sendFinalConfirmResult] isConfirmed : "+isConfirmed);
    	if(getConnectionType() == ConnectionMode.AUDIO) {
    		audioController.sendFinalConfirmResult(isConfirmed);
    		return;
    	}
    	if(bluetoothEnabled) {
    		delegateController.sendFinalConfirmResult(isConfirmed);
    		return;
    	}
    	if(connectionMode == ConnectionMode.AUDIO && audioReceiver.isHeadsetPlugged() == false) {
    		onNoAudioDeviceDetected(); 
    		return;
    	}
		boolean status;
    	// 0 means confirmed and 1 means declined.
    	if(isConfirmed) {
    		byte data[] = new byte[1];
    		data[0] = (byte)0;
    		status = sendCommand(new CommandPacket((byte)36, data));
    	}
    	else {
    		byte data[] = new byte[1];
    		data[0] = (byte)1;
    		status = sendCommand(new CommandPacket((byte)36, data));
    	}
    	if(status==false) { onError(Error.DEVICE_BUSY, ""); }
    }
    public synchronized void sendFinalConfirmResult(boolean isConfirmed, String tlv) {
        Logger.log("[BBDeviceController] [sendFinalConfirmResult] isConfirmed : "+isConfirmed+", tlv : "+tlv);
    	if(getConnectionType() == ConnectionMode.AUDIO) {
    		audioController.sendFinalConfirmResult(isConfirmed, tlv);
    		return;
    	}
    	if(bluetoothEnabled) {
    		delegateController.sendFinalConfirmResult(isConfirmed, tlv);
    		return;
    	}
    	if(connectionMode == ConnectionMode.AUDIO && audioReceiver.isHeadsetPlugged() == false) {
    		onNoAudioDeviceDetected(); 
    		return;
    	}

    	// On the direct path only the confirm byte is sent, so the packet matches the one-argument
    	// overload and tlv is not included.
    	boolean status;
    	if(isConfirmed) {
    		byte data[] = new byte[1];
    		data[0] = (byte)0;
    		status = sendCommand(new CommandPacket((byte)36, data));
    	}
    	else {
    		byte data[] = new byte[1];
    		data[0] = (byte)1;
    		status = sendCommand(new CommandPacket((byte)36, data));
    	}
    	if(status==false) { onError(Error.DEVICE_BUSY, ""); }
    }
    
    /**
     * Printing exists only over Bluetooth. Both the audio and direct paths report
     * CMD_NOT_AVAILABLE.
     */
    public synchronized void startPrint(int numOfReceipt, int reprintOrPrintNextTimeout) { 
    	Logger.log("[BBDeviceController] [startPrint] numOfReceipt : "+numOfReceipt+", reprintOrPrintNextTimeout : "+reprintOrPrintNextTimeout);
    	if(getConnectionType() == ConnectionMode.AUDIO) {
    		onError(Error.CMD_NOT_AVAILABLE, "startPrint is not available in audio channel");
    		return;
    	}
    	if(bluetoothEnabled) {
    		
    		final Hashtable<String, Object> printParams = new Hashtable<String, Object>();
    		printParams.put("numOfReceipt", numOfReceipt);
    		// The delegate receives the timeout under the key "reprintTimeout".
    		printParams.put("reprintTimeout", reprintOrPrintNextTimeout);
    		delegateController.startPrint(printParams);
    		return;
    	}
    	
		onError(Error.CMD_NOT_AVAILABLE, "");
    }
    public synchronized void sendPrintData(byte[] data) {
    	Logger.log("[BBDeviceController] [sendPrintData] data : "+ByteUtils.toHexString(data));
    	if(getConnectionType() == ConnectionMode.AUDIO) {
    		onError(Error.CMD_NOT_AVAILABLE, "sendPrintData is not available in audio channel");
    		return;
    	}
    	if(bluetoothEnabled) {
    		delegateController.sendPrintData(data);
    		return;
    	}
    	
		onError(Error.CMD_NOT_AVAILABLE, "");
    }
    
    public synchronized void displayPrompt(Hashtable<String, Object> data) {
    	Logger.log("[BBDeviceController] [displayPrompt] data : "+data);
    	
    	if(getConnectionType() == ConnectionMode.AUDIO) {
    		onError(Error.CMD_NOT_AVAILABLE, "displayPrompt is not available in audio channel");
    		return;
    	}

    	DisplayPromptOption displayOption = null;
    	// The option is type-checked before the channel check, so a wrong type is reported as
    	// INPUT_INVALID even when the command would be unavailable anyway.
    	try { displayOption = (DisplayPromptOption)data.get("option"); } catch(Exception e) { onError(Error.INPUT_INVALID, "Invalid option"); return; }

    	if(bluetoothEnabled) {
    		
    		// Overwrites "option" in the caller's own Hashtable with its converted value before
    		// handing the table to the delegate.
    		if(displayOption != null) { data.put("option", ByteUtils.displayPromptOptionToValue(displayOption)); }
    		delegateController.displayPrompt(data);
    		return;
    	}
    	
		onError(Error.CMD_NOT_AVAILABLE, "");
    }
    
    public synchronized void cancelDisplayPrompt() {
    	Logger.log("[BBDeviceController] [cancelDisplayPrompt]");
    	
    	if(getConnectionType() == ConnectionMode.AUDIO) {
    		onError(Error.CMD_NOT_AVAILABLE, "cancelDisplayPrompt is not available in audio channel");
    		return;
    	}

    	if(bluetoothEnabled) {
    		
    		delegateController.cancelDisplayPrompt();
    		return;
    	}
    	
		onError(Error.CMD_NOT_AVAILABLE, "");
    }
    
    public synchronized void enableAccountSelection(Hashtable<String, Object> data) {
    	Logger.log("[BBDeviceController] [enableAccountSelection] data : "+data);
    	
    	if(getConnectionType() == ConnectionMode.AUDIO) {
    		onError(Error.CMD_NOT_AVAILABLE, "enableAccountSelection is not available in audio channel");
    		return;
    	}

    	if(bluetoothEnabled) {
    		
    		delegateController.enableAccountSelection(data);
    		return;
    	}
    	
		onError(Error.CMD_NOT_AVAILABLE, "");
    }
    
    public synchronized void disableAccountSelection() {
    	Logger.log("[BBDeviceController] [disableAccountSelection]");
    	
    	if(getConnectionType() == ConnectionMode.AUDIO) {
    		onError(Error.CMD_NOT_AVAILABLE, "disableAccountSelection is not available in audio channel");
    		return;
    	}

    	if(bluetoothEnabled) {
    		
    		delegateController.disableAccountSelection();
    		return;
    	}
    	
		onError(Error.CMD_NOT_AVAILABLE, "");
    }
}

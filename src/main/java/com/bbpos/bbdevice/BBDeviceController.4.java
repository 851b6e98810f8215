package com.bbpos.bbdevice;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothDevice;
import android.os.Handler;
import android.os.Looper;

import com.bbpos.core.CoreController;

import java.io.ByteArrayOutputStream;
import java.util.Hashtable;
import java.util.List;

/**
 * All listener callbacks are posted through this handler, which is bound to the main looper, so
 * they run on the UI thread in the order they were posted.
 */
public class BBDeviceController {
	static Handler handler = new Handler(Looper.getMainLooper());
	private static CommandSender audioChannel;
	private static BluetoothConnection bluetoothChannel;
	private static CommandQueue commandQueue;
	static BBDeviceControllerListener listener;
	static BBDeviceControllerSPoCListener spocListener;
	static CoreController coreController = null;
	static DeviceSession deviceSession = null;
	private static boolean commandsSuspended = false;
	private static boolean amountPending = false;
	private static String transactionAmount = "0";
	private static String cashbackAmount = "0";
	private static String currencyCode = "";
	private static TransactionType transactionType = null;
	private static CurrencyCharacter currencyCharacters[] = null;
	private static byte encryptData[];
	private static byte capkData[];
	/**
	 * Shared by sendPendingDataChunk and sendPendingLargeDataChunk, so both transfers advance the
	 * same counter. It counts chunks already handed to a sender thread.
	 */
	private static int chunkIndex = 0;
	static boolean isTransactionActive = false;
	DataReceiver bluetoothReceiver;
	PairingState usbDriver;
	LinkMonitor bleManager;

	enum ConnectionMode {
		NONE, AUDIO, BLUETOOTH_2, BLUETOOTH_4, SERIAL, USB
	}
	
	private static ConnectionMode connectionMode;
	static byte commandHeader;
	static boolean bluetoothEnabled = false;	
	/**
	 * Keyed by currency code. A code missing from the table is formatted with 2 decimals.
	 */
	static final Hashtable<String, Integer> currencyDecimals = new Hashtable<String, Integer>();
	
	public enum TransactionType {
		GOODS, SERVICES, CASHBACK, INQUIRY, TRANSFER, PAYMENT, REFUND, CASH, VOID, REVERSAL
	}

	public enum CheckCardResult {
		/**
		 * No card inserted.
		 */
		NO_CARD,
		/**
		 * A card is inserted in EMV ICC slot.
		 */
		INSERTED_CARD,
		/**
		 * A non-EMV compliant ICC card is inserted.
		 */
		NOT_ICC,
		BAD_SWIPE,
		/**
		 * An MSR card is swiped.
		 */
		MSR,
		MAG_HEAD_FAIL,
		USE_ICC_CARD,
		/**
		 * A tap card is detected.
		 */
		TAP_CARD_DETECTED,
		MANUAL_PAN_ENTRY
	}

	/**
	 * Builds the amount command: amount (6 bytes), cashback (6 bytes), currency code bytes, then
	 * one transaction-type byte.
	 */
	void sendTransactionData() {
		String amount = transactionAmount;
		String cashback = cashbackAmount;
		String currencyCode = BBDeviceController.currencyCode;
		TransactionType transactionType = BBDeviceController.transactionType;
		
		int moneyDecimals = 2;
		if (currencyDecimals.containsKey(currencyCode))
			moneyDecimals = currencyDecimals.get(currencyCode);

		// Each amount is split at the dot into whole and fractional digits. The whole part is
		// left-padded and the fraction right-padded with zeros, giving 12 digits in total. For
		// example, "12.5" with 2 decimals becomes "0000000012" + "50" = "000000001250", which is 6
		// bytes after hexToBytes.
		String amountCents = "";
		String cashbackCents = "";
		int amountDot = amount.indexOf(".");
		int cashbackDot = cashback.indexOf(".");
		if (amountDot != -1) {
			String tmp = amount;
			amount = amount.substring(0, amountDot);
			amountCents = tmp.substring(amountDot + 1);
		}
		if (cashbackDot != -1) {
			String tmp = cashback;
			cashback = cashback.substring(0, cashbackDot);
			cashbackCents = tmp.substring(cashbackDot + 1);
		}
		while (amount.length() < 12-moneyDecimals) {
			amount = "0" + amount;
		}
		while (cashback.length() < 12-moneyDecimals) {
			cashback = "0" + cashback;
		}
		while (amountCents.length() < moneyDecimals) {
			amountCents = amountCents + "0";
		}
		while (cashbackCents.length() < moneyDecimals) {
			cashbackCents = cashbackCents + "0";
		}
		amount = amount + amountCents;
		cashback = cashback + cashbackCents;
		byte[] amountBytes = HexUtil.hexToBytes(amount);
		byte[] cashbackBytes = HexUtil.hexToBytes(cashback);

		ByteArrayOutputStream baos = new ByteArrayOutputStream();

		// On an invalid currency code nothing is sent, and amountPending and the transaction state
		// are left as they were.
		if (!ByteUtils.isHexString(currencyCode)) {
			onError(Error.INPUT_INVALID, "Invalid HEX string");
			return;
		}

		byte[] currencyCodeBytes = HexUtil.hexToBytes(currencyCode);
		if (transactionType == TransactionType.GOODS) {
			baos.write(amountBytes, 0, amountBytes.length);
			baos.write(cashbackBytes, 0, cashbackBytes.length);
			baos.write(currencyCodeBytes, 0, currencyCodeBytes.length);
			baos.write(0x04);
		} else if (transactionType == TransactionType.SERVICES) {
			baos.write(amountBytes, 0, amountBytes.length);
			baos.write(cashbackBytes, 0, cashbackBytes.length);
			baos.write(currencyCodeBytes, 0, currencyCodeBytes.length);
			baos.write(0x08);
		} else if (transactionType == TransactionType.CASHBACK) {
			baos.write(amountBytes, 0, amountBytes.length);
			baos.write(cashbackBytes, 0, cashbackBytes.length);
			baos.write(currencyCodeBytes, 0, currencyCodeBytes.length);
			baos.write(0x02);
		} else if (transactionType == TransactionType.INQUIRY) {
			// INQUIRY sends zero amount and cashback of the same 6-byte width, ignoring the stored
			// amounts.
			byte[] zero = { 0, 0, 0, 0, 0, 0 };
			baos.write(zero, 0, zero.length);
			baos.write(zero, 0, zero.length);
			baos.write(currencyCodeBytes, 0, currencyCodeBytes.length);
			baos.write(0x06);
		} else if (transactionType == TransactionType.TRANSFER) {
			baos.write(amountBytes, 0, amountBytes.length);
			baos.write(cashbackBytes, 0, cashbackBytes.length);
			baos.write(currencyCodeBytes, 0, currencyCodeBytes.length);
			baos.write(0x10);
		} else if (transactionType == TransactionType.PAYMENT) {
			baos.write(amountBytes, 0, amountBytes.length);
			baos.write(cashbackBytes, 0, cashbackBytes.length);
			baos.write(currencyCodeBytes, 0, currencyCodeBytes.length);
			baos.write(0x12);
		} else if (transactionType == TransactionType.REFUND) {
			baos.write(amountBytes, 0, amountBytes.length);
			baos.write(cashbackBytes, 0, cashbackBytes.length);
			baos.write(currencyCodeBytes, 0, currencyCodeBytes.length);
			baos.write(0x14);
		} else if (transactionType == TransactionType.CASH) {
			baos.write(amountBytes, 0, amountBytes.length);
			baos.write(cashbackBytes, 0, cashbackBytes.length);
			baos.write(currencyCodeBytes, 0, currencyCodeBytes.length);
			baos.write(0x17);
		} else if (transactionType == TransactionType.VOID) {
			baos.write(amountBytes, 0, amountBytes.length);
			baos.write(cashbackBytes, 0, cashbackBytes.length);
			baos.write(currencyCodeBytes, 0, currencyCodeBytes.length);
			baos.write(0x5A);
		} else if (transactionType == TransactionType.REVERSAL) {
			baos.write(amountBytes, 0, amountBytes.length);
			baos.write(cashbackBytes, 0, cashbackBytes.length);
			baos.write(currencyCodeBytes, 0, currencyCodeBytes.length);
			baos.write(0x5B);
		}
		
		// Currency display data is appended only during an active transaction: the decimals count,
		// the character count, then the bytes of each character.
		if (isTransactionActive) {
			if (currencyCharacters != null) {
				baos.write((byte)moneyDecimals);
				baos.write((byte)currencyCharacters.length);
				
				for (int i = 0; i < currencyCharacters.length; i++) {
					byte[] bytes = CurrencyCodes.characterBytes.get(currencyCharacters[i]);
					baos.write(bytes, 0, bytes.length);
				}
			}
		}
		
		CommandPacket command = new CommandPacket((byte)0x04, baos.toByteArray()); 
		sendCommand(command);
		// Cleared after sendCommand whatever it returns, so the amount is not sent again.
		amountPending = false;
		resetTransactionState();
	}
	
	/**
	 * Sends the next chunk of encryptData: 80 bytes over BLUETOOTH_4, 240 otherwise. For 500 bytes
	 * at 240 the chunks are 240, 240 and 20, with a total count of 3.
	 */
	void sendPendingDataChunk() {
		int chunkLength;
		if (connectionMode == ConnectionMode.BLUETOOTH_4) {
			chunkLength = 80;
		} else {
			chunkLength = 240;
		}
		
		int dataLength = chunkLength;
		if (chunkIndex*chunkLength + chunkLength > encryptData.length) {
			dataLength = encryptData.length - chunkIndex*chunkLength;
		}
		
		// Returns once every byte has been sent.
		if (dataLength <= 0) {
			return;
		}
		// The chunk is copied here with the current chunkIndex, but the index is only advanced on
		// the sender thread. A second call made before that thread runs would copy the same chunk
		// again.
		byte[] chunk = new byte[dataLength];
		System.arraycopy(encryptData, chunkIndex*chunkLength, chunk, 0, dataLength);
		final int finalChunkLength = dataLength;
		final byte[] finalChunk = chunk;

		commandQueue.clearState();
		new Thread(new Runnable() {
			public void run() {
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				// The payload is header byte, total chunk count, 1-based chunk number, then the
				// data.
				baos.write(commandHeader);
				baos.write((int)Math.ceil(encryptData.length/(double)chunkLength));
				chunkIndex++;
				baos.write(chunkIndex);
				baos.write(finalChunk, 0, finalChunkLength);
				
				CommandPacket command = new CommandPacket((byte)0x42, baos.toByteArray());
				boolean ret = sendCommand(command);
				
				// 若無法發送則觸發錯誤回呼
				if (!ret) {
					onError(Error.DEVICE_BUSY, "");
				}
			}
		}).start();
	}
	
	/**
	 * Same framing as sendPendingDataChunk, but over capkData with a fixed 240-byte chunk.
	 */
	void sendPendingLargeDataChunk() {
		int chunkLength = 240;
		
		if (chunkIndex*chunkLength + chunkLength > capkData.length) {
			chunkLength = capkData.length - chunkIndex*chunkLength;
		}
		
		if (chunkLength <= 0) {
			return;
		}
		byte[] chunk = new byte[chunkLength];
		System.arraycopy(capkData, chunkIndex*240, chunk, 0, chunkLength);

		new Thread(new Runnable() {
			public void run() {
				// With Bluetooth enabled the chunk is refused before chunkIndex advances, so a
				// later call retries the same chunk.
				if (BBDeviceController.bluetoothEnabled) {
					onError(Error.CMD_NOT_AVAILABLE, "");
					return;
				}
				
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				baos.write(commandHeader);
				baos.write((int)Math.ceil(capkData.length/240.0));
				chunkIndex++;
				baos.write(chunkIndex);
				baos.write(chunk, 0, chunk.length);
				commandQueue.clearState();
				
				CommandPacket command = new CommandPacket((byte)0x68, baos.toByteArray());
				boolean ret = sendCommand(command);
				
				// 若無法發送則觸發錯誤回呼
				if (!ret) {
					onError(Error.DEVICE_BUSY, "");
				}
			}
		}).start();
	}
	
	void queueCommand(CommandPacket command) {
		// While commands are suspended the command is dropped without any callback.
		if (commandsSuspended) {
			return;
		}
		
		// A new command code, or a command with no data, first cancels pending audio output or
		// drops the Bluetooth link. A repeat of the last code with data leaves the current link
		// alone.
		if (commandQueue.getLastCommand() != command.getCommandCode() || command.getDataLength() == 0) {
			if (connectionMode == ConnectionMode.AUDIO) {
				audioChannel.cancelPending();
			} else if (connectionMode == ConnectionMode.BLUETOOTH_2 || connectionMode == ConnectionMode.BLUETOOTH_4) {
				bluetoothChannel.disconnect();
			}
		}

		commandQueue.enqueue(command);
	}

	void onIdle() {
	}
	
	void notifyBluetooth2ScanResults(final List<BluetoothDevice> foundDevices) {
		Logger.log("[BBDeviceController] [onBTReturnScanResults] (2) foundDevices : " + ByteUtils.listToString(foundDevices));
		
		handler.post(new Runnable() {
			public void run() {
				listener.onBTReturnScanResults(foundDevices);
			}
		});
	}
	
	void connectBluetooth2Device(BluetoothDevice bluetoothDevice) {
		if (BBDeviceController.bluetoothEnabled) {
			// Hold the connected callback back while the state reports pending checks
			usbDriver.setState(getSPoCStatusBits());
			usbDriver.setFlags(getSPoCFlag());
			
			// Either value being positive marks the driver as connected. That delays the connected
			// callback until the device info has been requested.
			if (usbDriver.getState() > 0 || usbDriver.getFlags() > 0) {
				usbDriver.setConnected(true);
			}
		}
		
		// The connected flag may already be set from earlier, even when Bluetooth is not enabled.
		if (usbDriver.isConnected()) {
			usbDriver.setBluetoothDevice(bluetoothDevice);
			// The device info request waits 500 ms on the main thread. onBTConnected is not posted
			// on this path.
			handler.postDelayed(new Runnable() {
				public void run() {
					requestDeviceInfoSerial();
				}
			}, 500);
		} else {
			notifyBluetooth2Connected(bluetoothDevice, true);
		}
	}
	
	void notifyBluetooth2Connected(final BluetoothDevice bluetoothDevice, boolean runOnGuiThread) {
		Logger.log("[BBDeviceController] [onBTConnected] (2) bluetoothDevice : " + bluetoothDevice);		
		
		// The connection state is updated before onBTConnected is posted.
		onConnectionDropped("Bluetooth connected", runOnGuiThread);
		handler.post(new Runnable() {
			public void run() {
				listener.onBTConnected(bluetoothDevice);
			}
		});
		
		if (BBDeviceController.bluetoothEnabled && usbDriver.getState() <= 0) {
			usbDriver.getFlags();
		}
	}
	
	void onBluetooth2Disconnected() {
		if (!usbDriver.isPaired()) {
			Logger.log("[BBDeviceController] [onBTDisconnected] (2)");
		}
		
		resetToIdle("", false);
		
		// A paired driver reports FAIL_TO_START_BT and never calls onBTDisconnected. The firmware
		// version is read before reset.
		if (usbDriver.isPaired()) {
			String firmwareVersion = usbDriver.getFirmwareVersion();
			usbDriver.reset();
			handleError(Error.FAIL_TO_START_BT, firmwareVersion, false);
		} else {
			// The unpaired path resets the driver and starts attestation before the listener is
			// told of the disconnect.
			invokeOtaFunction(true, "Bluetooth disconnected");
			usbDriver.reset();
			startSPoCAttestation();
			
			handler.post(new Runnable() {
				public void run() {
					listener.onBTDisconnected();
				}
			});
		}
	}
	
	void notifyBluetoothScanStopped() {
		Logger.log("[BBDeviceController] [onBTScanStopped] (2)");
		
		handler.post(new Runnable() {
			public void run() {
				listener.onBTScanStopped();
			}
		});
	}
	
	void notifyBluetoothScanTimeout() {
		Logger.log("[BBDeviceController] [onBTScanTimeout] (2)");
		
		handler.post(new Runnable() {
			public void run() {
				listener.onBTScanTimeout();
			}
		});
	}

	void notifyBluetooth4ScanResults(final List<BluetoothDevice> foundDevices) {
		Logger.log("[BBDeviceController] [onBTReturnScanResults] (4) foundDevices : " + ByteUtils.listToString(foundDevices));
		
		handler.post(new Runnable() {
			public void run() {
				listener.onBTReturnScanResults(foundDevices);
			}
		});
	}
	
	void connectBluetooth4Device(BluetoothDevice bluetoothDevice) {
		if (BBDeviceController.bluetoothEnabled) {
			// Hold the connected callback back while the state reports pending checks
			usbDriver.setState(getSPoCStatusBits());
			usbDriver.setFlags(getSPoCFlag());
			
			if (usbDriver.getState() > 0 || usbDriver.getFlags() > 0) {
				usbDriver.setConnected(true);
			}
		}
		
		if (usbDriver.isConnected()) {
			usbDriver.setBluetoothDevice(bluetoothDevice);
			handler.postDelayed(new Runnable() {
				public void run() {
					requestDeviceInfoSerial();
				}
			}, 500);
		} else {
			notifyBluetooth4Connected(bluetoothDevice, true);
		}
	}
	
	void notifyBluetooth4Connected(final BluetoothDevice bluetoothDevice, boolean runOnGuiThread) {
		Logger.log("[BBDeviceController] [onBTConnected] (4) bluetoothDevice : " + bluetoothDevice);		
		
		onConnectionDropped("Bluetooth connected", runOnGuiThread);
		handler.post(new Runnable() {
			public void run() {
				listener.onBTConnected(bluetoothDevice);
			}
		});
		
		if (BBDeviceController.bluetoothEnabled && usbDriver.getState() <= 0) {
			usbDriver.getFlags();
		}
	}
	
	void onBluetooth4Disconnected() {
		if (!usbDriver.isPaired()) {
			Logger.log("[BBDeviceController] [onBTDisconnected] (4)");
		}
		
		resetToIdle("", false);
		
		if (usbDriver.isPaired()) {
			String firmwareVersion = usbDriver.getFirmwareVersion();
			usbDriver.reset();
			handleError(Error.FAIL_TO_START_BT, firmwareVersion, false);
		} else {
			invokeOtaFunction(true, "Bluetooth disconnected");
			usbDriver.reset();
			startSPoCAttestation();
			
			handler.post(new Runnable() {
				public void run() {
					listener.onBTDisconnected();
				}
			});
		}
	}

	@TargetApi(19)	
	void handlePairingStatus() {
        // 重設狀態
        resetToIdle("", false);

        // 根據不同的配對狀態回報錯誤
        LinkMonitor.PairingStatus status = bleManager.status;

        // Statuses not listed here report no error, but the manager is still reset.
        if (status == LinkMonitor.PairingStatus.PASSKEY_INCORRECT) {
            onError(Error.PAIRING_ERROR_INCORRECT_PASSKEY, bleManager.getErrorMessage());
        } else if (status == LinkMonitor.PairingStatus.MOBILE_NOT_SUPPORT_LE_SECURE_CONNECTION) {
            onError(Error.BLE_SECURE_CONNECTION_NOT_SUPPORTED, bleManager.getErrorMessage());
        } else if (status == LinkMonitor.PairingStatus.CRC) {
            onError(Error.FAIL_TO_START_BT, bleManager.getErrorMessage());
        } else if (status == LinkMonitor.PairingStatus.INCORRECT_LENGTH) {
            onError(Error.FAIL_TO_START_BT, bleManager.getErrorMessage());
        } else if (status == LinkMonitor.PairingStatus.DEVICE_BEING_LINKED_TO_ANOTHER_MOBILE_ALREADY) {
            onError(Error.PAIRING_ERROR_ALREADY_PAIRED_WITH_ANOTHER_DEVICE, bleManager.getErrorMessage());
        } else if (status == LinkMonitor.PairingStatus.UNKNOWN) {
            onError(Error.FAIL_TO_START_BT, bleManager.getErrorMessage());
        } else if (status == LinkMonitor.PairingStatus.PASSKEY_TIMEOUT) {
            onError(Error.PAIRING_ERROR, bleManager.getErrorMessage());
        } else if (status == LinkMonitor.PairingStatus.OTHER_ERROR_FROM_FW) {
            onError(Error.PAIRING_ERROR, bleManager.getErrorMessage());
        }
        
        // Reset only after getErrorMessage has been read for the callback.
        bleManager.reset();
    }

	void postNoOpOne() {
		handler.post(new Runnable() {
			public void run() {
			}
		});
	}

	void postNoOpTwo() {
		handler.post(new Runnable() {
			public void run() {
			}
		});
	}

	void onBTRequestPairing() {
		Logger.log("[BBDeviceController] [onBTRequestPairing]");
		
		handler.post(new Runnable() {
			public void run() {
				listener.onBTRequestPairing();
			}
		});
	}
	
	void onSerialConnected() {
		Logger.log("[BBDeviceController] [onSerialConnected]");
		
		// The connection state is updated before onSerialConnected is posted.
		onConnectionDropped("Serial connected", false);
		handler.post(new Runnable() {
			public void run() {
				listener.onSerialConnected();
			}
		});
	}

	void onSerialDisconnected() {
		Logger.log("[BBDeviceController] [onSerialDisconnected]");		
		
		// The controller is reset to idle before the disconnect callback is posted.
		resetToIdle("Serial disconnected", true);
		handler.post(new Runnable() {
			public void run() {
				listener.onSerialDisconnected();
			}
		});
	}

	void onUsbConnected() {
		Logger.log("[BBDeviceController] [onUsbConnected]");
		
		onConnectionDropped("USB connected", false);
		handler.post(new Runnable() {
			public void run() {
				listener.onUsbConnected();
			}
		});
	}

	void onUsbDisconnected() {
		Logger.log("[BBDeviceController] [onUsbDisconnected]");		
		
		resetToIdle("USB disconnected", true);
		handler.post(new Runnable() {
			public void run() {
				listener.onUsbDisconnected();
			}
		});
	}

	void notifyCheckCardResult(CheckCardResult cardStatus) {
		Logger.log("[BBDeviceController] [onReturnCheckCardResult] cardStatus : " + cardStatus);
		bluetoothReceiver.reset();
		onReturnCheckCardResult(cardStatus, null);
	}
	
	void onReturnCheckCardResult(final CheckCardResult cardStatus, final Hashtable<String, String> decodeData) {
		Logger.log("[BBDeviceController] [onReturnCheckCardResult] cardStatus : " + cardStatus + ", decodeData : " + decodeData);
		bluetoothReceiver.reset();

		handler.post(new Runnable() {
			public void run() {
				// These sleeps run on the main thread, so they hold up the UI for 100 ms before
				// the listener gets an inserted or swiped card.
				if (cardStatus == CheckCardResult.INSERTED_CARD) {
					try {
						Thread.sleep(100);
					} catch (InterruptedException e) {
					}
				} else if (cardStatus == CheckCardResult.MSR) {
					try {
						Thread.sleep(100);
					} catch (InterruptedException e) {
					}
				}
				
				listener.onReturnCheckCardResult(cardStatus, decodeData);
			}
		});
	}
	
	void onReturnCancelCheckCardResult(final boolean isSuccess) {
		Logger.log("[BBDeviceController] [onReturnCancelCheckCardResult] isSuccess : " + isSuccess);
		bluetoothReceiver.reset();
		// Extras held by the driver are cleared before the cancel result is reported.
		usbDriver.clearExtras();

		handler.post(new Runnable() {
			public void run() {
				listener.onReturnCancelCheckCardResult(isSuccess);
			}
		});
	}
	
}

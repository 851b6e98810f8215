package com.bbpos.bbdevice;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

/**
 * This is the BBDeviceController class that managed the communications between your mobile device or desktop PC and
 * the SmartPOS device. The BBDeviceController class declares the device interface methods and provides interfaces
 * to monitor the device's status.<br><br>
 * 此处是BBDeviceController类，实现了手持终端和桌面终端与智能刷卡设备之间的通信。BBDeviceController提供了设备接口方法和监视设备状态的接口。
 */
public class BBDeviceController {

	private static Context context;
	/**
	 * Built with the main looper, so anything posted here runs on the main thread whatever thread
	 * posts it. It is created once when the class loads and shared by all instances.
	 */
	static Handler handler = new Handler(Looper.getMainLooper());

	// Tracks headset plug events and adjusts the music stream volume for the audio device.
	private class HeadsetPlugReceiver extends BroadcastReceiver {
		/**
		 * Receives the plug and unplug callbacks. It must be set before the first broadcast
		 * arrives, because onReceive calls it on every headset event.
		 */
		private BBDeviceController controller;
		private boolean audioDevicePlugged;
		/**
		 * Used only for logging the volume that was set. It must be set before any headset event
		 * that reaches a volume change, including the deferred runnables.
		 */
		BBDeviceController owner;

		/**
		 * Returns the result of the last headset broadcast handled. It is false until the first
		 * one arrives, since a boolean field defaults to false.
		 */
		private boolean isAudioDevicePlugged() {
			return audioDevicePlugged;
		}

		public void onReceive(Context context, Intent intent) {
			// Only the headset plug broadcast is handled; any other action is ignored. The string
			// is the value of Intent.ACTION_HEADSET_PLUG.
			if (intent.getAction().equals("android.intent.action.HEADSET_PLUG")) {
				int state = intent.getExtras().getInt("state");
				int microphone = intent.getExtras().getInt("microphone");
				boolean plugged;
				// Plugged means both extras are nonzero: "state" 1 is plugged and "microphone" 1
				// means the plug has a mic line. A plug without a microphone counts as unplugged,
				// so it takes the unplug path and the music stream is set to 0.
				if (state != 0 && microphone != 0) {
					plugged = true;
				} else {
					plugged = false;
				}
				// The flag is stored before any volume work starts. isAudioDevicePlugged therefore
				// reports this event even while a delayed volume change is still pending.
				audioDevicePlugged = plugged;
				// "audio" is the value of Context.AUDIO_SERVICE. The manager is effectively final,
				// so the runnables below capture it directly.
				AudioManager audioManager = (AudioManager) context.getSystemService("audio");
				if (audioDevicePlugged) {
					// Per-model amount by which the volume is set below its maximum
					int volumeOffset = 0;
					// The listener is notified before any volume change, so at callback time the
					// music stream is still at its old level. Every branch below sets the volume
					// later than this call.
					controller.onAudioDevicePlugged();
					// The order of these checks decides the offset. HTC One gets 4 and HYUNDAI H6
					// gets 3. Any model in the list below gets 2, and GT-I8250 is one of them.
					// Otherwise any motorola maker or a model in the second list gets 1, and every
					// other model keeps 0. Example: a GT-I9300 gets 1, so with a maximum of 15 the
					// stream is set to 14.
					if (Build.MODEL.equalsIgnoreCase("HTC One")) {
						volumeOffset = 4;
					} else if (Build.MODEL.equalsIgnoreCase("HYUNDAI H6")) {
						volumeOffset = 3;
					} else if (!Build.MODEL.equalsIgnoreCase("milestone") && !Build.MODEL.equalsIgnoreCase("mb860")
							&& !Build.MODEL.equalsIgnoreCase("DROID RAZR") && !Build.MODEL.equalsIgnoreCase("droid2")
							&& !Build.MODEL.equalsIgnoreCase("GT-P3100") && !Build.MODEL.equalsIgnoreCase("GT-P3110")
							&& !Build.MODEL.equalsIgnoreCase("GT-P3113") && !Build.MODEL.equalsIgnoreCase("GT-I8250")
							&& !Build.MODEL.equalsIgnoreCase("GT-S5570I") && !Build.MODEL.equalsIgnoreCase("ME525+")) {
						// This branch is reached only for models not in the list above. So a
						// motorola device named in that list, such as milestone or droid2, gets 2
						// rather than 1.
						if (Build.MANUFACTURER.equalsIgnoreCase("motorola")
								|| Build.MODEL.equalsIgnoreCase("Galaxy Nexus")
								|| Build.MODEL.equalsIgnoreCase("GT-P7510") || Build.MODEL.equalsIgnoreCase("U9500")
								|| Build.MODEL.equalsIgnoreCase("T9200") || Build.MODEL.equalsIgnoreCase("MT870")
								|| Build.MODEL.equalsIgnoreCase("GT-I9300") || Build.MODEL.equalsIgnoreCase("GT-I9500")
								|| Build.MODEL.equalsIgnoreCase("GT-I9505") || Build.MODEL.equalsIgnoreCase("GT-S7568")
								|| Build.MODEL.equalsIgnoreCase("ZTE N881E") || Build.MODEL.equalsIgnoreCase("XT1058")
								|| Build.MODEL.equalsIgnoreCase("HTC One_M8")) {
							volumeOffset = 1;
						}
					} else {
						volumeOffset = 2;
					}
					// Only GT-I8250 posts the volume change to the main-thread handler. The 50 ms
					// sleep then runs on the main thread after this onReceive call has returned,
					// not inside it.
					if (Build.MODEL.equalsIgnoreCase("GT-I8250")) {
						// volumeOffset is assigned more than once, so it is not effectively final
						// and the anonymous Runnable cannot capture it. This final copy holds the
						// value the runnable uses.
						final int postedOffset = volumeOffset;
						BBDeviceController.handler.post(new Runnable() {
							@Override
							public void run() {
								// An interrupt only cuts the wait short. The stack trace is
								// printed and the volume is still set.
								try {
									Thread.sleep(50L);
								} catch (InterruptedException e1) {
									e1.printStackTrace();
								}
								// Stream 3 is AudioManager.STREAM_MUSIC. The volume is the stream
								// maximum minus the offset. Example: a maximum of 15 with offset 2
								// gives 13. Flags 0 means no volume UI and no sound are shown or
								// played.
								int volume = audioManager.getStreamMaxVolume(3) - postedOffset;
								audioManager.setStreamVolume(3, volume, 0);
								// The deferred runnables reach the logger through the outer
								// receiver instance. The "(2)" suffix is shared with the SPH-*
								// path, so the log alone cannot tell those two paths apart.
								HeadsetPlugReceiver.this.owner.log("[HeadsetPlugReceiver] [onReceive] setStreamVolume : " + volume
										+ " (2)");
							}
						});
					} else if (!Build.MODEL.equalsIgnoreCase("SPH-D600") && !Build.MODEL.equalsIgnoreCase("SPH-M830")
							&& !Build.MODEL.equalsIgnoreCase("SPH-M950")) {
						// For models other than GT-I8250 and the SPH-* models, the 50 ms wait
						// happens on the thread that is running onReceive. That thread is blocked
						// for the whole wait before the volume is set.
						try {
							Thread.sleep(50L);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						// The same formula as the posted path, using the live volumeOffset because
						// no runnable captures it here. Example: an HTC One with a maximum of 15
						// gets 11.
						int volume = audioManager.getStreamMaxVolume(3) - volumeOffset;
						audioManager.setStreamVolume(3, volume, 0);
						owner.log("[HeadsetPlugReceiver] [onReceive] setStreamVolume : " + volume + "(3)");
					} else {
						// The SPH-D600, SPH-M830 and SPH-M950 wait 300 ms on a new background
						// thread, so onReceive returns at once. The volume is set later from that
						// thread, and a second plug event can start another thread before the
						// first finishes.
						final int delayedOffset = volumeOffset;
						new Thread(new Runnable() {
							@Override
							public void run() {
								try {
									// The 300 ms delay applies only to the SPH-* models. Other
									// models wait 50 ms or not at all.
									Thread.sleep(300L);
								} catch (InterruptedException e1) {
									e1.printStackTrace();
								}
								int volume = audioManager.getStreamMaxVolume(3) - delayedOffset;
								audioManager.setStreamVolume(3, volume, 0);
								HeadsetPlugReceiver.this.owner.log("[HeadsetPlugReceiver] [onReceive] setStreamVolume : " + volume
										+ "(2)");
							}
						}).start();
					}
				} else {
					// The listener is told about an unplug before the stream volume is dropped.
					// This also happens for a headset with no microphone.
					controller.onAudioDeviceUnplugged();
					// On unplug, the same three SPH-* models get their mute deferred by 300 ms on
					// a background thread. All other models are muted at once.
					if (!Build.MODEL.equalsIgnoreCase("SPH-D600") && !Build.MODEL.equalsIgnoreCase("SPH-M830")
							&& !Build.MODEL.equalsIgnoreCase("SPH-M950")) {
						// Setting music volume 0 mutes stream 3 right away. The "(4)" suffix in
						// the log marks the unplug path, whether it runs here or deferred.
						audioManager.setStreamVolume(3, 0, 0);
						owner.log("[HeadsetPlugReceiver] [onReceive] setStreamVolume : 0 (4)");
					} else {
						// The deferred mute mirrors the deferred plug path: a 300 ms sleep on a
						// new thread, then volume 0. An interrupt only shortens the wait.
						new Thread(new Runnable() {
							@Override
							public void run() {
								try {
									Thread.sleep(300L);
								} catch (InterruptedException e1) {
									e1.printStackTrace();
								}
								audioManager.setStreamVolume(3, 0, 0);
								HeadsetPlugReceiver.this.owner.log("[HeadsetPlugReceiver] [onReceive] setStreamVolume : 0 (4)");
							}
						}).start();
					}
				}
			}
		}
	}

	/**
	 * An enum of battery statuses.<br><br>
	 * 电池状态的枚举列表。
	 *
	 */
	public enum BatteryStatus {
		// The battery level is low.
		/**
		 * 电池电量低。
		 */
		LOW,
		// The battery level is critically low.
		/**
		 * 电池电量极低。
		 */
		CRITICALLY_LOW
	}

	/**
	 * An enum of card schemes.<br><br>
	 * 卡组织的枚举列表。
	 *
	 */
	public enum CardScheme {
		// VISA
		/** VISA */
		VISA,
		// MasterCard
		/** MasterCard */
		MASTER,
		// UnionPay
		/** UnionPay */
		UNIONPAY,
	}

	/**
	 * Enum array type storing the possible error codes.<br><br>
	 * 枚举可能的错误代码列表。
	 *
	 */
	public enum Error {
		/** Unknown issue occurred. */
		/** 发生未知问题 */
		UNKNOWN,

		/**
		 * Indicates that current device model doesn't support the function / command in current transport mode.
		 *<br><br>
		 * 当前连接模式下，终端不支持此功能或指令。
		 */
		CMD_NOT_AVAILABLE,

		/**
		 * No response is returned by the SmartPOS device for a SmartPOS command.<br><br>
		 * 发送命令后，终端在预定的时间内没有回应。
		 */
		TIMEOUT,

		/**
		 * The device is busy.<br><br>
		 * 设备繁忙。
		 */
		DEVICE_BUSY,

		/**
		 * The input is out of range.<br><br>
		 * 当前输入超出范围。
		 */
		INPUT_OUT_OF_RANGE,

		/**
		 * The format of input is invalid.<br><br>
		 * 当前输入格式错误。
		 */
		INPUT_INVALID_FORMAT,

		/**
		 * The input is invalid.<br><br>
		 * 当前输入不正确。
		 */
		INPUT_INVALID,

		/**
		 * Indicates that the device currently connected does not support cashback.<br><br>
		 * 终端不支持Cashback功能。
		 */
		CASHBACK_NOT_SUPPORTED,

		/**
		 * The CRC calculation failed.<br><br>
		 * CRC校验失败。
		 */
		CRC_ERROR,

		/**
		 * The communication failed.<br><br>
		 * 通信失败。
		 */
		COMM_ERROR,

		/**
		 * The framework failed to start the Bluetooth connection.<br><br>
		 * 终端不能打开蓝牙连接。
		 */
		FAIL_TO_START_BT,

		/**
		 * The volume warning was not accepted.<br><br>
		 * 音量警告未被接受。
		 */
		VOLUME_WARNING_NOT_ACCEPTED,

		/**
		 * The framework failed to start the audio connection.<br><br>
		 * 终端不能打开音频连接。
		 */
		FAIL_TO_START_AUDIO,

		/**
		 * The invalid API call is happened in current connection mode. <br>
	 	*	The upper layer application should call the API based on the correct connection mode.<br><br>
	 	*	当前通信模式下，调用错误的API。上层应用请调用正确的API。
		 */
		INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE,


		/**
		 * The communication link is not initialized or was lost.<br><br>
	 	*	通信连接没有初始化或已丢失。
		 */
		COMM_LINK_UNINITIALIZED,

		/**
		 * Bluetooth low energy is not supported by the current device.<br><br>
		 * 当前终端不支持蓝牙Bluetooth low energy。
		 */
		@Deprecated
		BTV4_NOT_SUPPORTED,

		/**
		 * The framework failed to start the serial connection.<br><br>
		 * 终端不能打开串口连接。
		 */
		FAIL_TO_START_SERIAL,

		/**
		 * Unable to find the USB device connected to the mobile device.<br><br>
		 * 无法在终端设备找到USB连接设备。
		 */
		USB_DEVICE_NOT_FOUND,

		/**
		 * The application is not allowed to access the USB device due to user denial.
	 	*	In such a case, you need to grant the permission to gain access.<br><br>
	 	*	终端应用程序不允许用户操作访问USB设备。请设置好USB访问权限。
		 */
		USB_DEVICE_PERMISSION_DENIED,

		/**
		 * USB connection is not supported.<br><br>
	 	*	终端系统不支持USB连接。
		 */
		USB_NOT_SUPPORTED,

		/**
		 * The channel buffer is full.<br><br>
		 * 当前发送缓冲区已满。
		 */
		CHANNEL_BUFFER_FULL,

		/**
		 * The application is not allowed to access Bluetooth due to user denial.
	 	*	In such a case, you need to grant the permission to gain access.<br><br>
	 	*	终端应用程序不允许用户操作访问Bluetooth设备。请设置好Bluetooth访问权限。
		 */
		BLUETOOTH_PERMISSION_DENIED,

		/**
		 * The function is not supported by the hardware.<br><br>
	 	*	硬件不支持此功能。
		 */
		HARDWARE_NOT_SUPPORTED,

		/**
		 * The device has been tampered.
		 * <br><br>
		 * 设备已被侵入
		 */
		TAMPER,

		/**
		 * A PCI error occurred.<br><br>
		 * PCI错误。
		 */
		PCI_ERROR,

		/**
		 * The application is not allowed to access audio due to user denial.
	 	*	In such a case, you need to grant the permission to gain access.<br><br>
	 	*	终端应用程序不允许用户操作访问音频设备。请设置好音频设备访问权限。
		 */
		AUDIO_PERMISSION_DENIED,

		/**
		 * The application is not allowed to access Bluetooth or location service due to user denial.
	 	*	In such a case, you need to grant the permission to gain access.<br><br>
	 	*	终端应用程序不允许用户操作访问蓝牙设备或位置服务。请设置好蓝牙和位置访问权限。
		 */
		BLUETOOTH_LOCATION_PERMISSION_DENIED,

		/**
		 * The application is not allowed to access serial due to user denial.
	 	*	In such a case, you need to grant the permission to gain access.<br><br>
	 	*	终端应用程序不允许用户操作访问串口设备。请设置好串口设备访问权限。
		 */
		SERIAL_PERMISSION_DENIED,

		/**
		 * Indicates that the pairing encountered an error.<br><br>
		 * 蓝牙配对失败。
		 */
		PAIRING_ERROR,

		/**
	 	 * Used to indicate that the wrong passkey was entered while attempting to pair using passkey.<br><br>
	 	 * 蓝牙配对密码错误。
		 */
		PAIRING_ERROR_INCORRECT_PASSKEY,

		/**
		 * Used to indicate that the given Bluetooth device is already paired with another device.<br><br>
		 * 蓝牙设备已经与另一个设备配对。
		 */
		PAIRING_ERROR_ALREADY_PAIRED_WITH_ANOTHER_DEVICE,

		/**
		 * Indicates that the current device model doesn't support Bluetooth Secure Connection function.<br><br>
	 	*	终端不支持Bluetooth Secure Connection功能。
		 */
		BLE_SECURE_CONNECTION_NOT_SUPPORTED,

		/**
		 * NFC is not supported.<br><br>
	 	*	终端不支持NFC功能。
		 */
		NFC_NOT_SUPPORTED,

		/**
		 * The application is not allowed to access NFC.<br>
	 	*	In such a case, you need to grant the permission to gain access.<br><br>
	 	*	终端应用程序不允许用户使用NFC功能。请设置好使用NFC的权限。
		 */
		NFC_PERMISSION_DENIED,

		/**
		 * The NFC is disabled.<br>
	 	*	In such a case, you need to enable NFC in device settings.<br><br>
	 	*	终端NFC功能没有开启。请开启终端NFC功能。
		 */
		NFC_DISABLED,

		/**
		 * The current app is not the default NFC service.<br><br>
		 * 当前app不是默认NFC服务。
		 */
		CURRENT_APP_IS_NOT_THE_DEFAULT_NFC_SERVICE,
	}


	/**
	 * An enum of device models.<br><br>
	 * 设备型号的枚举列表。
	 *
	 */
	enum DeviceModel {
		// WisePOS1
		/** WisePOS1 */
		WisePOS1,
		// WisePOS2
		/** WisePOS2 */
		WisePOS2,
		// WisePOS1_1
		/** WisePOS1_1 */
		WisePOS1_1,
		// WisePOS+
		/** WisePOS+ */
		WisePOSPlus,
		// WisePOS 7
		/** WisePOS 7 */
		WisePOS_SEVEN,
	}

	enum NotificationType {
		NotifyOnBTv2Disconnected, NotifyOnError,
	}

	public enum AudioAutoConfigError {
		/**
		 * Used to indicate that the phone is not supported.<br><br>
		 * 当前手机不被支持。
		 */
		PHONE_NOT_SUPPORTED,
		/**
		 * The auto config process was interrupted.<br><br>
		 * 检测过程被打断。
		 */
		INTERRUPTED,
	}

	/**
	 * An enum of available emv options.<br><br>
	 * handleEmv的枚举类
	 *
	 */
	public enum EmvOption {
		/** START */
		START,
		/** START_WITH_FORCE_ONLINE */
		START_WITH_FORCE_ONLINE,
	}

	/**
	 * An enum of key identifications for the function keys.<br><br>
	 * 功能键枚举列表。
	 *
	 */
	public enum FunctionKey {
		/**
		 * Function key F1.<br><br>
		 * 功能键F1。
		 */
		F1,
		/**
		 * Function key F2.<br><br>
		 * 功能键F2。
		 */
		F2,
		/**
		 * Function key F3.<br><br>
		 * 功能键F3。
		 */
		F3,
	}

	/**
	 * An enum of PIN entry sources.<br><br>
	 * PIN键盘的来源枚举列表。
	 *
	 */
	public enum PinEntrySource {
		/**
		 * Enters the PIN code from mobile phone.
		 * <br><br>
		 * 从手持设备上输入PIN码。
		 */
		PHONE,
		/**
		 * Enters the PIN code by pressing the mechanical keypad.
		 * <br><br>
		 * 通过机械键盘输入PIN码。
		 */
		KEYPAD,
		/**
		 * Enters the PIN code on the SmartPOS device.
		 * <br><br>
		 * 在智能刷卡器上输入PIN码。
		 */
		SMARTPOS,
	}

	public enum EncryptionPaddingMethod {
		ZERO_PADDING, PKCS7,
	}

	public enum EncryptionMethod {
		TDES_ECB, TDES_CBC, AES_ECB, AES_CBC, MAC_ANSI_X9_9, MAC_ANSI_X9_19, MAC_METHOD_1, MAC_METHOD_2
	}

	public enum EncryptionKeyUsage {
		TEK, TAK, TPK,
	}

	public enum EncryptionKeySource {
		BY_DEVICE_16_BYTES_RANDOM_NUMBER, BY_DEVICE_8_BYTES_RANDOM_NUMBER, BOTH, BY_SERVER_16_BYTES_WORKING_KEY, BY_SERVER_8_BYTES_WORKING_KEY, STORED_IN_DEVICE_16_BYTES_KEY,
	}

	/**
	 * An enum of NFC detect card results.<br><br>
	 * 检测非接卡结果的枚举列表。
	 *
	 */
	public enum NfcDetectCardResult {
		/**
		 * Waiting for a card.
		 * <br><br>
		 * 等待刷卡
		 */
		WAITING_FOR_CARD,
		/**
		 * A card is detected.
		 * <br><br>
		 * 检测到卡。
		 */
		CARD_DETECTED,
		/**
		 * Waiting for the card to be removed.
		 * <br><br>
		 * 等待卡拔出。
		 */
		WAITING_CARD_REMOVAL,
		/**
		 * The card has been removed.
		 * <br><br>
		 * 卡已拔出。
		 */
		CARD_REMOVED,
		/**
		 * No card is detected after a period of time.
		 * <br><br>
		 * 一段时间后，没有检测到卡。
		 */
		TIMEOUT,
		/**
		 * Detected card is not supported.
		 * <br><br>
		 * 不支持此卡。
		 */
		CARD_NOT_SUPPORTED,
		/**
		 * Multiple cards are detected.
		 * <br><br>
		 * 检测到多张卡。
		 */
		MULTIPLE_CARD_DETECTED,
	}

	/**
	 * An enum of NFC read ndef record types.<br><br>
	 * 读取NFC Ndef记录类型的枚举列表。
	 *
	 */
	public enum ReadNdefRecord {
		/**
		 * Reads the first NdefRecord in Ndef Message.
		 * <br><br>
		 * 读取第一个Ndef记录。
		 */
		READ_1ST,
		/**
		 * Reads the next NdefRecord in NdefMessage after its last invocation.
		 * <br><br>
		 * 读取下一个NdefRecord。
		 */
		READ_NEXT,
	}

	/**
	 * An enum of session error codes.<br><br>
	 * 会话错误码的枚举列表。
	 *
	 */
	public enum SessionError {
		FIRMWARE_NOT_SUPPORTED, INVALID_SESSION, INVALID_VENDOR_TOKEN, SESSION_NOT_INITIALIZED,
	}

	/**
	 * An enum of connection modes.<br><br>
	 * 已选连接模式的枚举列表。
	 *
	 */
	public enum ConnectionMode {
		/**
		 * NONE
		 */
		NONE,
		/**
		 * Audio
		 * <br><br>
		 * 音频传输模式
		 */
		AUDIO,
		/**
		 * Bluetooth
		 * <br><br>
		 * 蓝牙传输模式
		 */
		BLUETOOTH,
		/**
		 * Serial
		 * <br><br>
		 * 串口传输模式
		 */
		SERIAL,
		/**
		 * USB
		 * <br><br>
		 * USB传输模式
		 */
		USB,
	}

	// This enum is the same as ConnectionMode, except that BLUETOOTH is split into BLUETOOTH_2 and BLUETOOTH_4.
	enum LinkType {
		/**
		 * BLUETOOTH in ConnectionMode corresponds to two values here, BLUETOOTH_2 and BLUETOOTH_4.
		 * Any mapping between the two enums has to choose one of them.
		 */
		NONE, AUDIO, BLUETOOTH_2, BLUETOOTH_4, SERIAL, USB,
	}

	/**
	 * CONNECTING and DISCONNECTING are the in-between states between IDLE and CONNECTED.
	 */
	enum ConnectionState {
		IDLE, CONNECTING, DISCONNECTING, CONNECTED,
	}


	/**
	 * An enum of available amount options to be displayed.<br><br>
	 * 金额输入类型的枚举列表。
	 *
	 */
	public enum AmountInputType {
		/**
		 * Displays amount input only.
		 * <br><br>
		 * 只显示输入金额。
		 */
		AMOUNT_ONLY,
		/**
		 * Displays amount and cashback input only.
		 * <br><br>
		 * 只显示金额和返现输入。
		 */
		AMOUNT_AND_CASHBACK,
		/**
		 * Displays cashback input only.
		 * <br><br>
		 * 只显示返现输入。
		 */
		CASHBACK_ONLY,
		/**
		 * Displays tips input only.
		 * <br><br>
		 * 只显示小费输入。
		 */
		TIPS_ONLY,
		/**
		 * Displays amount and tips input.
		 * <br><br>
		 * 显示金额和小费输入。
		 */
		AMOUNT_AND_TIPS,
		/**
		 * Displays amount and tips input in percentage.
		 * <br><br>
		 * 显示金额和百分比小费输入。
		 */
		AMOUNT_AND_TIPS_IN_PERCENTAGE,
	}

	public enum TerminalSettingStatus {
		SUCCESS, TAG_NOT_FOUND, LENGTH_INCORRECT, TLV_INCORRECT, BOOTLOADER_NOT_SUPPORT, TAG_NOT_ALLOWED_TO_ACCESS, USER_DEFINED_DATA_NOT_ENALBLED, TAG_NOT_WRITTEN_CORRECTLY, INVALID_VALUE,
	}

	/**
	 * An enum of currency characters.<br><br>
	 * 货币特征枚举列表。
	 *
	 */
	public enum CurrencyCharacter {
		/** A */
		A,
		/** B */
		B,
		/** C */
		C,
		/** D */
		D,
		/** E */
		E,
		/** F */
		F,
		/** G */
		G,
		/** H */
		H,
		/** I */
		I,
		/** J */
		J,
		/** K */
		K,
		/** L */
		L,
		/** M */
		M,
		/** N */
		N,
		/** O */
		O,
		/** P */
		P,
		/** Q */
		Q,
		/** R */
		R,
		/** S */
		S,
		/** T */
		T,
		/** U */
		U,
		/** V */
		V,
		/** W */
		W,
		/** X */
		X,
		/** Y */
		Y,
		/** Z */
		Z,
		/** RUPEE */
		RUPEE,
		/** YEN */
		YEN,
		/** POUND */
		POUND,
		/** EURO */
		EURO,
		/** WON */
		WON,
		/** DIRHAM */
		DIRHAM,
		/** RIYAL */
		RIYAL,
		/** RIYAL_2 */
		RIYAL_2,
		/** DOLLAR */
		DOLLAR,
		/** Space */
		SPACE,
		/** Slash and dot */
		SLASH_AND_DOT,
		/** Dot */
		DOT,
		/** YUAN */
		YUAN,
		/** NEW_SHEKEL */
		NEW_SHEKEL,
	}

	/**
	 * An enum of available LED modes.<br><br>
	 * 可用的LED模式枚举列表。
	 *
	 */
	public enum LEDMode {
		/**
		 * To use/display system default LED status/color.
		 * <br><br>
		 * 使用系统默认的LED状态/颜色。
		 */
		DEFAULT,
		/**
		 * To keep the selected LED in ON state.
		 * <br><br>
		 * 保持您选择的LED保持状态。
		 */
		ON,
		/**
		 * To turn the selected LED off.
		 * <br><br>
		 * 关闭所选的LED。
		 */
		OFF,
		/**
		 * To make the selected LED blink.
		 * <br><br>
		 * 使所选的LED闪烁。
		 */
		FLASH,

	}

	/**
	 * An enum of SPoC errors.<br><br>
	 * SPoC错误的枚举列表。
	 *
	 */
	public enum SPoCError {
		/** Unknown error */
		/** 未知的错误 */
		UNKNOWN,
		/** The attached device is not a SPoC device */
		/** 连接的设备不是SPoC设备 */
		NOT_SCRP_DEVICE,
		/** No network connection */
		/** 无网络连接 */
		NO_NETWORK_CONNECTION,
		/** The device is unsupported by SPoC client library */
		/** SPoC客户端不支持该设备 */
		COTS_DEVICE_NOT_SUPPORTED,
		/** The SPoC client is running within an application compiled with the debug mode on */
		/** SPoC客户端运行在已开启调试模式的应用程序中 */
		DEBUG_MODE_IS_ENABLED,
		/** The SPoC client is too old and need to be updated */
		/** SPoC客户端过旧，需要更新 */
		REQUIRED_SDK_UPDATE,
		/** The device firmware is too old and needs to be updated */
		/** 设备固件过旧，需要更新 */
		REQUIRED_FIRMWARE_UPDATE,
		/** The location service is disabled */
		/** 位置服务已禁用 */
		LOCATION_SERVICE_IS_DISABLED,
		/** The setup process failed with an error */
		/** 建立过程遇到错误 */
		SETUP_ERROR,
		/** A communication error occurs with SPoC server */
		/** 与SPoC服务器通信错误 */
		SERVER_COMM_ERROR,
		/** An error occurs in the secure channel between the application and the device */
		/** 应用程序与设备之间的安全通道中发生错误 */
		SECURE_CHANNEL_ERROR,
		/** The attestation of the application failed */
		/** 应用程序的认证失败 */
		ATTESTATION_FAILED,
		/** The pinpad service lost the focus */
		/** PIN码盘的焦点丢失 */
		PINPAD_LOST_FOCUS,
		/** The SPoC device has been tampered and can no longer be used */
		/** SPoC设备已被篡改且无法再次使用 */
		SCRP_DEVICE_TAMPERED,
		/** The pairing between the SPoC device and the application does not match */
		/** SPoC设备和应用程序之间的配对不匹配 */
		SCRP_DEVICE_AND_APP_PAIR_NOT_MATCH,
		/** The application has been decommissioned */
		/** 应用已停用 */
		APP_DECOMMISSIONED,
	}

	/**
	 * An enum of transaction types.<br><br>
	 * 交易类型枚举列表。
	 *
	 */
	public enum TransactionType {
		/**
		 * Goods transaction.
		 * <br><br>
		 * 商品交易。
		 */
		GOODS,
		/**
		 * Services transaction.
		 * <br><br>
		 * 服务交易。
		 */
		SERVICES,
		/**
		 * Cashback transaction.
		 * <br><br>
		 * Cashback交易。
		 */
		CASHBACK,
		/**
		 * Inquiry transaction.
		 * <br><br>
		 * 查询交易。
		 */
		INQUIRY,
		/**
		 * Transfer transaction.
		 * <br><br>
		 * 转账交易。
		 */
		TRANSFER,
		/**
		 * Payment transaction.
		 * <br><br>
		 * 支付交易。
		 */
		PAYMENT,
		/**
		 * Refund transaction.
		 * <br><br>
		 * 退货交易。
		 */
		REFUND,
		/**
		 * Cash transaction.
		 * <br><br>
		 * 现金交易。
		 */
		CASH,
		/**
		 * Void transaction.
		 * <br><br>
		 * 作废交易。
		 */
		VOID,
		/**
		 * Reversal transaction.
		 * <br><br>
		 * 交易冲正。
		 */
		REVERSAL,
	}

	/**
	 * An enum of available results that might be returned, only to be processed by the callback invoked.<br><br>
	 * 返回结果枚举列表。
	 *
	 */
	public static enum TransactionResult {
		/**
		 * The transaction result is approved.
		 * <br><br>
		 * 交易结果已批准。
		 */
		APPROVED,
		/**
		 * The transaction result is terminated.
		 * <br><br>
		 * 交易结果被终止。
		 */
		TERMINATED,
		/**
		 * The transaction result is declined.
		 * <br><br>
		 * 交易结果被拒绝。
		 */
		DECLINED,
		/**
		 * The transaction is canceled or timed out.
		 * <br><br>
		 * 交易被取消或超时。
		 */
		CANCELED_OR_TIMEOUT,
		/**
		 * Failed to access CAPK location.
		 * <br><br>
		 * 无法访问CAPK地点。
		 */
		CAPK_FAIL,
		/**
		 * The inserted card is not an ICC card.
		 * <br><br>
		 * 插入的卡是不是一个ICC卡。
		 */
		NOT_ICC,
		/**
		 * Application selection failed.
		 * <br><br>
		 * 应用选择失败。
		 */
		SELECT_APP_FAIL,
		/**
		 * A device error occurred.
		 * <br><br>
		 * 设备错误。
		 */
		DEVICE_ERROR,
		/**
		 * The application is blocked.
		 * <br><br>
		 * 应用程序被阻止。
		 */
		APPLICATION_BLOCKED,
		/**
		 *  An ICC card is removed, causing the termination of the transaction.
		 * <br><br>
		 *  ICC卡被拔出，导致事务终止。
		 */
		ICC_CARD_REMOVED,
		/**
		 * The card is blocked.
		 * <br><br>
		 * 该卡被阻止。
		 */
		CARD_BLOCKED,
		/**
		 * The type of card is not supported.
		 * <br><br>
		 * 该类型卡不被支持。
		 */
		CARD_NOT_SUPPORTED,
		/**
		 * Conditions were not met.
		 * <br><br>
		 * 条件不符合。
		 */
		CONDITION_NOT_SATISFIED,
		/**
		 * The ICC card data is invalid.
		 * <br><br>
		 * ICC卡数据是无效的。
		 */
		INVALID_ICC_DATA,
		/**
		 * Some mandatory data is missing.
		 * <br><br>
		 * 一些强制数据是缺失的。
		 */
		MISSING_MANDATORY_DATA,
		/**
		 * No EMV application is found.
		 * <br><br>
		 * 没有找到EMV应用。
		 */
		NO_EMV_APPS,
		/**
		 * No match for card scheme.
		 * <br><br>
		 * 卡类型不匹配。
		 */
		CARD_SCHEME_NOT_MATCHED,
		/**
		 * Canceled transaction.
		 * <br><br>
		 * 交易被取消。
		 */
		CANCELED,
		/**
		 * Transaction timeout.
		 * <br><br>
		 * 交易超时。
		 */
		TIMEOUT,
	}

	/**
	 * An enum of available dialog texts to be displayed.<br><br>
	 * 可用对话框文本的枚举列表。
	 *
	 */
	public static enum DisplayText {
		/**
		 * The transaction is approved.
		 * <br><br>
		 * 交易得到批准。
		 */
		APPROVED,
		/**
		 * Please call bank.
		 * <br><br>
		 * 请致电银行。
		 */
		CALL_YOUR_BANK,
		/**
		 * The transaction is declined.
		 * <br><br>
		 * 交易被拒绝。
		 */
		DECLINED,
		/**
		 * Please enter amount.
		 * <br><br>
		 * 请输入金额。
		 */
		ENTER_AMOUNT,
		/**
		 * Please enter PIN.
		 * <br><br>
		 * 请输入PIN码。
		 */
		ENTER_PIN,
		/**
		 * Incorrect PIN.
		 * <br><br>
		 * PIN码不正确。
		 */
		INCORRECT_PIN,
		/**
		 * Please insert card.
		 * <br><br>
		 * 请插入卡。
		 */
		INSERT_CARD,
		/**
		 * The transaction is not accepted.
		 * <br><br>
		 * 交易未被接受。
		 */
		NOT_ACCEPTED,
		/**
		 * PIN code is OK.
		 * <br><br>
		 * PIN码好了。
		 */
		PIN_OK,
		/**
		 * Please wait.
		 * <br><br>
		 * 请稍等。
		 */
		PLEASE_WAIT,
		/**
		 * Remove card immediately.
		 * <br><br>
		 * 马上拔出卡。
		 */
		REMOVE_CARD,
		/**
		 * Please use magnetic card stripe.
		 * <br><br>
		 * 请用磁卡条纹。
		 */
		USE_MAG_STRIPE,
		/**
		 * Please try again.
		 * <br><br>
		 * 请重试。
		 */
		TRY_AGAIN,
		/**
		 * Refer to your payment device.
		 * <br><br>
		 * 参考你的付款设备。
		 */
		REFER_TO_YOUR_PAYMENT_DEVICE,
		/** @hide */
		TRANSACTION_TERMINATED,
		/**
		 * Processing.
		 * <br><br>
		 * 处理中。
		 */
		PROCESSING,
		/**
		 * Last PIN try.
		 * <br><br>
		 * 最后一次输入PIN吗的机会。
		 */
		LAST_PIN_TRY,
		/** @hide */
		PRESENT_CARD,
		/** @hide */
		SELECT_ACCOUNT,
		/**
		 * Approved! Please sign.
		 * <br><br>
		 * 已批准！请签名。
		 */
		APPROVED_PLEASE_SIGN,
		/**
		 * Please present card again.
		 * <br><br>
		 * 请再次出示卡片。
		 */
		PRESENT_CARD_AGAIN,
		/**
		 * Authorizing.
		 * <br><br>
		 * 授权。
		 */
		AUTHORISING,
		/**
		 * Insert swipe or try another card.
		 * <br><br>
		 * 插入刷卡或另换卡片。
		 */
		INSERT_SWIPE_OR_TRY_ANOTHER_CARD,
		/** @hide */
		INSERT_OR_SWIPE_CARD,
		/** @hide */
		MULTIPLE_CARDS_DETECTED,
		/**
		 * Timed out.
		 * <br><br>
		 * 超时。
		 */
		TIMEOUT,
		/**
		 * Application expired.
		 * <br><br>
		 * 应用程序过期。
		 */
		APPLICATION_EXPIRED,
		/** @hide */
		FINAL_CONFIRM,
		/** @hide */
		SHOW_THANK_YOU,
		/** @hide */
		PIN_TRY_LIMIT_EXCEEDED,
		/**
		 * Not an ICC card.
		 * <br><br>
		 * 不是ICC卡。
		 */
		NOT_ICC_CARD,
		/**
		 * The card is inserted.
		 * <br><br>
		 * 卡已插入。
		 */
		CARD_INSERTED,
		/**
		 * The card is removed.
		 * <br><br>
		 * 该卡已被拔出。
		 */
		CARD_REMOVED,
		/**
		 * No EMV application.
		 * <br><br>
		 * 没有EMV应用程序。
		 */
		NO_EMV_APPS,
	}

	/**
	 * An enum of PIN entry results.<br><br>
	 * PIN码进入结果枚举列表。
	 *
	 */
	public enum PinEntryResult {
		/** ENTERED */
		/** 已输入 */
		ENTERED,
		/**
		 * Entry is bypassed.
		 * <br><br>
		 * 跳过输入。
		 */
		BYPASS,
		/**
		 * Entry is canceled.
		 * <br><br>
		 * 已取消输入。
		 */
		CANCEL,
		/**
		 * Entry timed out.
		 * <br><br>
		 * 输入超时。
		 */
		TIMEOUT,
		/**
		 * Entered PIN length is wrong.
		 * <br><br>
		 * PIN码长度不正确。
		 */
		WRONG_PIN_LENGTH,
		/**
		 * PIN is incorrect.
		 * <br><br>
		 * PIN码不正确。
		 */
		INCORRECT_PIN,
	}

	/**
	 * An enum of phone number entry results.<br><br>
	 * 电话号码进入结果枚举列表。
	 *
	 */
	public static enum PhoneEntryResult {
		/**
		 * Phone number is entered.
		 * <br><br>
		 * 电话号码已输入。
		 */
		ENTERED,
		/**
		 * Timed out when waiting for user to enter a phone number.
		 * <br><br>
		 * 等待用户输入手机号码时超时。
		 */
		TIMEOUT,
		/**
		 * User canceled the phone number entry.
		 * <br><br>
		 * 用户已取消手机号码条目。
		 */
		CANCEL,
		/**
		 * The phone number entered has a wrong length.
		 * <br><br>
		 * 输入的电话号码长度不正确。
		 */
		WRONG_LENGTH,
		/**
		 * Phone entry was bypassed.
		 * <br><br>
		 * 电话入口被跳过。
		 */
		BYPASS,
	}

	/**
	 * An enum of available error codes for printing.<br><br>
	 * 打印错误代码枚举列表。
	 *
	 */
	public enum PrintResult {
		/** SUCCESS */
		/** 成功 */
		SUCCESS,
		/** NO_PAPER_OR_COVER_OPENED */
		/** 未放纸或打开盖 */
		NO_PAPER_OR_COVER_OPENED,
		/**
		 * Wrong format of printer command.
		 * <br><br>
		 * 打印格式错误命令。
		 */
		WRONG_PRINTER_COMMAND,
		/**
		 * Printer is overheated.
		 * <br><br>
		 * 打印机过热。
		 */
		OVERHEAT,
		/**
		 * Printer error.
		 * <br><br>
		 * 打印机问题。
		 */
		PRINTER_ERROR,
	}

	/**
	 * An enum of all possible check card result types.<br><br>
	 * 读卡结果类型的枚举列表。
	 *
	 */
	public enum CheckCardResult {
		/**
		 * Indicates no swipe or contact encountered.
		 * <br><br>
		 * 显示不刷卡或接触
		 * */
		NO_CARD,
		/**
		 * Indicates that a contact smart card is inserted.
		 * <br><br>
		 * 表明接触式智能卡被插入。
		 * */
		INSERTED_CARD,
		/**
		 * Indicates that the inserted card is not an ICC card.
		 * <br><br>
		 * 表明插入的卡不是ICC卡。
		 * */
		NOT_ICC,
		/**
		 * Indicates that a bad swipe is encountered.
		 * <br><br>
		 * 表明刷卡失败。
		 * */
		BAD_SWIPE,
		/**
		 * Indicates that a good swipe is encountered.
		 * <br><br>
		 * 表明刷卡成功。
		 * */
		MSR,
		/** @hide */
		MAG_HEAD_FAIL,
		/** @hide */
		USE_ICC_CARD,
		/**
		 * Indicates that a NFC card is detected.
		 * <br><br>
		 * 表明NFC卡被检测到。
		 */
		TAP_CARD_DETECTED,
		/**
		 * Capture card number by manual input.
		 * <br><br>
		 * 通过手动输入捕获卡号。
		 */
		MANUAL_PAN_ENTRY,
	}

	/**
	 * An enum array for checkCard modes.<br><br>
	 * 读卡模式类型枚举列表。
	 *
	 */
	public enum CheckCardMode {
		/**
		 * Set up the SmartPOS for magnetic strip card and ICC contact card transactions.
		 * <br><br>
		 * 设置SmartPOS磁条卡和ICC卡的交易。
		 */
		SWIPE_OR_INSERT,
		/**
		 * Set up the SmartPOS for magnetic strip card transactions only.
		 * <br><br>
		 * 为刷卡设置SmartPOS。
		 */
		SWIPE,
		/**
		 * Set up the SmartPOS for contact SmartCard transactions only.
		 * <br><br>
		 * 设置SmartPOS插入ICC卡的交易。
		 */
		INSERT,
		/**
		 * Set up the SmartPOS for contactless card transactions.
		 * <br><br>
		 * 设置SmartPOS非接触卡的交易。
		 */
		TAP,
		/**
		 * Set up the SmartPOS for magnetic strip card and contactless card transactions.
		 * <br><br>
		 * 设置SmartPOS磁条卡和非接卡的交易。
		 */
		SWIPE_OR_TAP,
		/**
		 * Set up the SmartPOS for contact smart card and contactless card transactions.
		 * <br><br>
		 * 设置SmartPOS接触式智能卡和非接卡的交易。
		 */
		INSERT_OR_TAP,
		/**
		 * Set up the SmartPOS for magnetic strip card, contact smart card, and contactless  card transactions.
		 * <br><br>
		 * 设置SmartPOS刷卡，接触式智能卡和非接式卡的交易。
		 */
		SWIPE_OR_INSERT_OR_TAP,
		/**
		 * Set up the SmartPOS for manual PAN card transactions.
		 * <br><br>
		 * 设置SmartPOS人工卡交易。
		 */
		MANUAL_PAN_ENTRY,
		/**
		 * Set up the SmartPOS for getting the information of QR code.
		 * <br><br>
		 * 为获取二维码的信息，设置SmartPOS。
		 */
		QR_CODE,
	}

	/**
	 * An enum of VAS results.<br><br>
	 * VAS结果的枚举列表。
	 *
	 */
	public static enum VASResult {
		/**
		 * The operation has been executed successfully.<br><br>
		 * 操作已成功执行。
		 */
		SUCCESS,

		/**
		 * No VAS data was found.<br><br>
		 * 没有找到VAS数据。
		 */
		VAS_DATA_NOT_FOUND,

		/**
		 * The VAS data is not activated.<br><br>
		 * VAS数据未激活。
		 */
		VAS_DATA_NOT_ACTIVATED,

		/**
		 * User intervention is required.<br><br>
		 * 需要用户干预。
		 */
		USER_INTERVENTION_REQUIRED,

		/**
		 * The command data is incorrect.<br><br>
		 * 命令数据不正确。
		 */
		INCORRECT_COMMAND_DATA,

		/**
		 * The application version is not supported.<br><br>
		 * 不支持当前应用版本。
		 */
		UNSUPPORTED_APP_VERSION,

		/**
		 * A non-VAS card is detected.<br><br>
		 * 检测到非VAS卡。
		 */
		NON_VAS_CARD_DETECTED,
	}

	/**
	 * An enum structure for the different VAS terminal modes.<br><br>
	 * VAS终端模式的枚举结构.
	 *
	 */
	public static enum VASTerminalMode {
		/**
		 * VAS only mode.<br><br>
		 * 仅VAS模式.
		 */
		VAS,

		/**
		 * Dual mode, handling both VAS and payment.<br><br>
		 * 双模式,处理VAS和付款.
		 */
		DUAL,

		/**
		 * Single mode.<br><br>
		 * 单一模式.
		 */
		SINGLE,

		/**
		 * Payment only mode.<br><br>
		 * 仅付款模式.
		 */
		PAYMENT,
	}

	/**
	 * An enum structure for the different VAS protocol modes.<br><br>
	 * VAS协议模式的枚举结构.
	 *
	 */
	public static enum VASProtocolMode {
		/**
		 * The Url variant of the VAS protocol.<br><br>
		 * URL的VAS协议变体.
		 */
		URL,

		/**
		 * The Full variant of the VAS protocol.<br><br>
		 * VAS协议的完整变体.
		 */
		FULL,
	}

	/**
	 * An enum of contactless status.<br><br>
	 * 非接触式状态列表.
	 *
	 */
	public enum ContactlessStatus {
		/**
		 * Contactless is not ready.<br><br>
		 * 非接触式未准备就绪.
		 */
		NOT_READY,
		/**
		 * Contactless is ready, while no card detected.<br><br>
		 * 非接触式准备就绪，而没有检测到卡。
		 */
		IDLE,
		/**
		 * Contactless is ready to read a tap card.<br><br>
		 * 非接触式准备读卡.
		 */
		READY_TO_READ,
		/**
		 * The tap card is processing.<br><br>
		 * 刷卡是处理过程.
		 */
		PROCESSING,
		/**
		 * Card read success.<br><br>
		 * 刷卡成功.
		 */
		CARD_READ_SUCCESS,
		/**
		 * Contactless processing error, or the card is not removed.<br><br>
		 * 非接触式处理错误或卡未移开.
		 */
		PROCESSING_ERROR_OR_CARD_NOT_REMOVED,
	}

	/**
	 * An enum of contactless's status tones.<br><br>
	 * 非接触式状态音调枚举列表.
	 *
	 */
	public static enum ContactlessStatusTone {
		/**
		 * The operation is successful.<br><br>
		 * 操作成功. 
		 */
		SUCCESS,
		/**
		 * The operation is failed or canceled.<br><br>
		 * 操作失败, 取消.
		 */
		ALERT,
	}

	/**
	 * An enum of account selection results.<br><br>
	 * 帐户选择结果枚举列表.
	 *
	 */
	public static enum AccountSelectionResult {
		/**
		 * Account is successfully selected by the customer.<br><br>
		 * 客户对账户的选择成功。
		 */
		SUCCESS,
		/**
		 * Account selection is canceled.<br><br>
		 * 账户选择被取消。
		 */
		CANCEL,
		/**
		 * Account is not selected for a predetermined period of time.<br><br>
		 * 账户超时，没有被选择。
		 */
		TIMEOUT,
		/**
		 * Account selected is invalid.<br><br>
		 * 账户选择无效。
		 */
		INVALID_SELECTION,
	}

	/**
	 * An enum structure for the prompt type.<br><br>
	 * 提示类型的枚举结构。
	 *
	 */
	public enum DisplayPromptOption {
		/**
		 * Displays the prompt on the screen only.
		 * <br><br>
		 * 只显示屏幕上的提示。
		 */
		DISPLAY_ONLY,
		/**
		 * Displays the prompt on the screen with confirm buttons.
		 * <br><br>
		 * 用确认按钮在屏幕上显示提示。
		 */
		DISPLAY_WITH_CONFIRM_BUTTONS,
		/**
		 * Displays the prompt on the screen only with no timeout
		 * <br><br>
		 * 仅在屏幕上显示提示，没有超时
		 */
		DISPLAY_ONLY_WITHOUT_TIMEOUT,
	}

	/**
	 * An enum structure for the prompt results.<br><br>
	 * 提示结果的枚举结构.
	 *
	 */
	public static enum DisplayPromptResult {
		/**
		 * Cancelled by a command.
		 * <br><br>
		 * 被命令取消。
		 */
		CANCELLED_BY_COMMAND,
		/**
		 * Indicates that the display has ended.
		 * <br><br>
		 * 显示结束。
		 */
		DISPLAY_END,
		/**
		 * The user pressed the confirm button.
		 *<br><br>
		 * 用户按下了确认按钮。
		 */
		CONFIRM_BUTTON_PRESSED,
		/**
		 * The user pressed the cancel button.
		 *<br><br>
		 * 单击取消按钮。
		 */
		CANCEL_BUTTON_PRESSED,
		/**
		 * Indicates that the button confirmation is timed out.
		 *<br><br>
		 * 表明按钮确认超时。
		 */
		BUTTON_CONFIRMATION_TIMEOUT,
	}
}

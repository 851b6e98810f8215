package com.bbpos.bbdevice;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Build;

import com.bbpos.device.AudioDevice;
import com.bbpos.bbdevice001.BarcodeDevice;
import com.bbpos.bbdevice001.PosController;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Method;
import java.util.Hashtable;

public class BBDeviceController
	{
	/*
	 * Fields
	 */
	private static Context context = null;
	/**
	 * These fields are static, so every BBDeviceController shares one listener, queue and
	 * connection mode.
	 */
	static BBDeviceControllerListener listener = null;
	static BBDeviceController instance = null;
	private static CommandQueue commandQueue;
	private static BluetoothConnection bluetoothChannel;
	private static DeviceSession deviceSession;
	static PosController delegateController = null;
	static AudioDevice audioController = null;
	static ApduHandler apduHandler = null;
	static BarcodeDevice barcodeDevice = null;
	static CommandBuilder commandBuilder = null;
	static byte[] deviceId = null;
	static boolean bluetoothEnabled = false;
	private static ConnectionMode connectionMode;

	static boolean hasOtaController = false;
	static boolean hasSpocController = false;
	private static ClassLoader classLoader = null;
	private static final String SPOC_BBDeviceSPoCController = "com.bbpos.bbdevice.SPoC_BBDeviceSPoCController";

	BluetoothReceiver bluetoothReceiver;
	DeviceState usbDriver;
	ResponseProcessor audioDriver;
	LinkMonitor bleManager;

	/*
	 * Enums
	 */
	enum ConnectionState
		{
		IDLE,
		CONNECTING,
		DISCONNECTING,
		CONNECTED
		}

	enum ConnectionMode
		{
		NONE,
		AUDIO,
		BLUETOOTH_2,
		BLUETOOTH_4,
		SERIAL,
		USB
		};

	enum NotifyType
		{
		NotifyOnBTv2Disconnected,
		NotifyOnError
		}

	/**
	 * Constructs a BBDeviceController object to facilitate communication between application and mobile device. 
	 *  
	 * @param	context: context of the application.
	 * @param	listener: the listener for receiving the events from BBDeviceController class.
	 */
	BBDeviceController(Context context, BBDeviceControllerListener listener)
		{
		Logger.log("[BBDeviceController] [BBDeviceController]");
		BBDeviceController.context = context;
		BBDeviceController.listener = listener;
		Logger.enable();

		// HexUtil holds this controller statically; each new construction replaces it.
		HexUtil.controller = this;

		clearPendingState();
		commandQueue = new CommandQueue(this);
		bluetoothChannel = new BluetoothConnection(context, this);
		deviceSession = new DeviceSession(context);
		apduHandler = new ApduHandler(this);
		commandBuilder = new CommandBuilder(this);
		barcodeDevice = new BarcodeDevice(context, commandBuilder);
		setConnectionMode(ConnectionMode.NONE);
		hasOtaController = isClassAvailable("com.bbpos.bbdevice.ota.BBDeviceOTAController");
		hasSpocController = isClassAvailable("com.bbpos.bbdevice.SPoC_BBDeviceSPoCController");

		log("[BBDeviceController] [BBDeviceController] hasReferenceBBDeviceSPoCController : " + hasSpocController);
		if (hasSpocController)
			{
			classLoader = BBDeviceController.class.getClassLoader();

			try
				{
				Class SPoCController = classLoader.loadClass(SPOC_BBDeviceSPoCController);
				// Every declared method taking (Context, int) is invoked statically with 0,
				// whatever its name. Any failure is only logged and construction continues.
				for (Method method : SPoCController.getDeclaredMethods())
					{
					Class<?>[] parameterTypes = method.getParameterTypes();
					if (parameterTypes.length == 2 && parameterTypes[0] == Context.class && parameterTypes[1] == int.class)
						{
						method.setAccessible(true);
						method.invoke(null, context, 0);
						}
					}
				}
			catch (Throwable e)
				{
				log("[BBDeviceController] e : " + e);
				e.printStackTrace();
				}
			// audioDriver is created only when the SPoC class is present; otherwise it stays null.
			audioDriver = new ResponseProcessor(this);
			}
		bluetoothReceiver = new BluetoothReceiver();
		bleManager = new LinkMonitor();
		usbDriver = new DeviceState(this);
		}

	private void ensureAudioDriver()
		{
		if (audioController == null)
			{
			audioController = AudioDevice.getInstance(context, apduHandler);
			}
		}

	/**
	 * Class.forName also initializes the class. Only ClassNotFoundException maps to false; other
	 * linkage errors propagate to the caller.
	 */
	static boolean isClassAvailable(String className)
		{
		try
			{
			Class.forName(className);
			}
		catch (ClassNotFoundException e)
			{
			return false;
			}
		return true;
		}

	/**
	 * Compares as unsigned bytes over the length of baA only, so baB must be at least that long. A
	 * null baA always ranks lower.
	 */
	static int compareBytes(byte[] baA, byte[] baB)
		{
		if (baA == null) { return -1; }
		for (int i = 0; i < baA.length; i++)
			{
			if ((0xff & baA[i]) > (0xff & baB[i]))
				{
				return 1;
				}
			else if ((0xff & baA[i]) < (0xff & baB[i])) { return -1; }
			}

		return 0;
		}

	private void onConnectionDropped(String msg, boolean reset)
		{
		invokeOtaFunction(true, msg);
		setConnectionState(ConnectionState.CONNECTED);
		clearPendingState();
		bluetoothReceiver.reset();
		// Only a full reset restarts the USB driver; the OTA callback and attestation run either
		// way here.
		if (reset)
			{
			usbDriver.reset();
			}
		startSPoCAttestation();
		}

	private void resetToIdle(String msg, boolean reset)
		{
		// Bluetooth is marked disabled before the mode is cleared, so later disconnect paths skip
		// the delegate calls.
		bluetoothEnabled = false;
		setConnectionMode(ConnectionMode.NONE);
		resetTransactionState();
		setConnectionState(ConnectionState.IDLE);
		clearPendingState();
		bluetoothReceiver.reset();
		// Unlike a dropped connection, going idle runs the OTA callback, USB reset and attestation
		// only when reset is true.
		if (reset)
			{
			invokeOtaFunction(true, msg);
			usbDriver.reset();
			startSPoCAttestation();
			}
		}

	/**
	 * Get a BBDeviceController instance. Only one instance will be created at a time. If BBDeviceController instance not exist, a new instance will be created and returned. Otherwise, the existing instance will be returned.
	 * @param context: the context of the application.
	 * @param listener: the listener for receiving the events from BBDeviceController class. 
	 * @return the BBDeviceController instance.
	 * @throws IllegalArgumentException if listener is null, or if context is null when a new instance has to be created.
	 */
	public static BBDeviceController getInstance(Context context, BBDeviceControllerListener listener)
		{
		Logger.log("[BBDeviceController] [getInstance] context : " + context + ", listener : " + listener);

		if (listener != null)
			{
			if (instance == null)
				{
				// Context is checked only when the first instance is built; later calls ignore it
				// and only replace the shared listener.
				if (context == null) { throw new IllegalArgumentException("Context cannot be null"); }
				instance = new BBDeviceController(context, listener);
				}
			else
				{
				BBDeviceController.listener = listener;
				}
			// Recreates the handler if it was cleared, so the returned instance always has one.
			if (apduHandler == null)
				{
				apduHandler = new ApduHandler(instance);
				}
			return instance;
			}
		else
			{
			throw new IllegalArgumentException("BBDeviceControllerListener cannot be null");
			}
		}

	// returns the current instance; the arguments are ignored
	private static BBDeviceController getCurrentInstance(float amount, String curryCode, char timeoutSeconds, String accountEntryDetail)
		{
		return instance;
		}

	public static synchronized String getApiVersion()
		{
		String result = getVersionString();
		Logger.log("[BBDeviceController] [getApiVersion] versionStr " + result);
		return result;
		}

	static String getVersionString()
		{
		return "3.6.2-beta3";
		}

	public static synchronized byte[] getImageCommand(Bitmap bitmap, int cutoff)
		{
		Logger.log("[BBDeviceController] [getImageCommand] bitmap : " + bitmap + ", threshold : " + cutoff);

		// bitmap in width > 384 is too wide to be printed
		if (bitmap.getWidth() > 384) { return null; }

		boolean lastBlack;
		int count;

		// measure using run-length encoding
		lastBlack = false;
		count = 0;
		ByteArrayOutputStream baos0 = new ByteArrayOutputStream();
		byte[] imageBinary = new byte[bitmap.getWidth() * bitmap.getHeight()];
		for (int y = 0; y < bitmap.getHeight(); y++)
			{
			lastBlack = false;
			count = 0;

			// width
			byte[] rleBytes = HexUtil.toBytes("1B2A43");
			baos0.write(rleBytes, 0, rleBytes.length);
			// Width goes out low byte first; two bytes are needed because widths up to 384 do not
			// fit in one.
			baos0.write((byte)bitmap.getWidth());
			baos0.write((byte)(bitmap.getWidth() >> 8));

			for (int x = 0; x < bitmap.getWidth(); x++)
				{
				boolean currentBlack;
				int pixel = bitmap.getPixel(x, y);

				boolean isOpaque = ((pixel >> 24) & 0xFF) >= 50;
				// A pixel is black only if its alpha is at least 50 and the plain average of R, G
				// and B is below cutoff, so transparent pixels always print white whatever their
				// colour.
				boolean isBlack = (((pixel >> 16) & 0xFF) + ((pixel >> 8) & 0xFF) + (pixel & 0xFF)) / 3 < cutoff;
				currentBlack = isOpaque && isBlack;

				if (currentBlack)
					{
					imageBinary[x + y * bitmap.getWidth()] = 1;
					if (lastBlack)
						{
						// same color
						count++;

						// A run longer than 255 is split as 255 followed by a zero-length run of
						// the other colour, which keeps the alternation intact. Example: 300 white
						// pixels emit 255, 0, 45.
						if (count > 0xFF)
							{
							baos0.write(0xFF);
							baos0.write(0);
							count -= 0xFF;
							}
						}
					else
						{
						lastBlack = true;
						// Runs alternate and the first run of a row is always white, so a row that
						// starts black first emits a white run of 0.
						baos0.write((byte)count);
						count = 1;
						}
					}
				else
					{
					imageBinary[x + y * bitmap.getWidth()] = 0;
					if (!lastBlack)
						{
						// same color
						count++;

						if (count > 0xFF)
							{
							baos0.write(0xFF);
							baos0.write(0);
							count -= 0xFF;
							}
						}
					else
						{
						lastBlack = false;
						baos0.write((byte)count);
						count = 1;
						}
					}
				}

			if (count > 0)
				{
				baos0.write((byte)count);
				count = 0;
				}

			baos0.write(0x0A);
			}
		byte[] byteArray0 = baos0.toByteArray();

		// pad the last band with zeros if height % 8 != 0, then merge the image data vertically
		byte[] verticalBytes = new byte[bitmap.getWidth() * (int)Math.ceil(bitmap.getHeight() / 8.0)];
		for (int x = 0; x < bitmap.getWidth(); x++)
			{
			for (int y = 0; y < (int)Math.ceil(bitmap.getHeight() / 8.0); y++)
				{
				for (int i = 0; i < 8; i++)
					{
					int curY = y * 8 + i;
					if (curY < bitmap.getHeight())
						{
						verticalBytes[x + y * bitmap.getWidth()] |= imageBinary[x + curY * bitmap.getWidth()] << (7 - i);
						}
					}
				}
			}

		baos0.reset();

		// measure using vertical format
		for (int y = 0; y < verticalBytes.length / bitmap.getWidth(); y++)
			{
			// width
			byte[] widthBytes = HexUtil.toBytes("1B2A00");
			baos0.write(widthBytes, 0, widthBytes.length);
			baos0.write((byte)bitmap.getWidth());
			baos0.write((byte)(bitmap.getWidth() >> 8));

			byte[] curBytes = new byte[bitmap.getWidth()];
			System.arraycopy(verticalBytes, y * bitmap.getWidth(), curBytes, 0, curBytes.length);
			baos0.write(curBytes, 0, curBytes.length);

			baos0.write(0x0A);
			}
		byte[] byteArray1 = baos0.toByteArray();

		// choose the smaller byte array between two formats
		if (byteArray0.length < byteArray1.length)
			{
			return byteArray0;
			}
		else
			{
			return byteArray1;
			}
		}

	public static synchronized byte[] getBarcodeCommand(Hashtable<String, String> barcodeData)
		{
		Logger.log("[BBDeviceController] [getBarcodeCommand] barcodeData : " + barcodeData);

		String barcodeDataString = barcodeData.get("barcodeDataString");
		String barcodeHeight = barcodeData.get("barcodeHeight");
		String barcodeType = barcodeData.get("barcodeType");

		// All three keys are required; a missing key, empty data, a non-integer height, an unknown
		// type or a character absent from the table all return null.
		if (barcodeDataString == null || barcodeHeight == null || barcodeType == null) { return null; }

		if (barcodeDataString.equals("")) { return null; }

		int height;

		try
			{
			height = Integer.parseInt(barcodeHeight);
			}
		catch (Exception e)
			{
			return null;
			}

		if (barcodeType.equals("39"))
			{
			// code 39: start and stop pattern
			String barcodeString = "1001011011010"; // '*'

			for (int i = 0; i < barcodeDataString.length(); i++)
				{
				char c = barcodeDataString.charAt(i);
				if (!BarcodeTables.code39Index.containsKey(c)) { return null; }
				int index = BarcodeTables.code39Index.get(c);
				String pattern = BarcodeTables.code39Patterns[index];
				// The trailing 0 is the narrow gap between code 39 characters; the stop pattern
				// added below has none after it.
				barcodeString += pattern + "0";
				}
			barcodeString += "100101101101"; // '*'

			// One module per dot, so the same 384 limit as for images applies; longer data returns
			// null rather than a clipped barcode.
			if (barcodeString.length() > 384) { return null; }

			return BarcodeEncoder.encode(barcodeString, height);
			}
		else if (barcodeType.equals("128"))
			{
			// code 128: start pattern
			String barcodeString = "11010010000"; // 'Start B'
			// Checksum starts from the start code value 104 and adds each symbol's table index
			// times its 1-based position. Example: indexes 33 and 34 give 104 + 33 + 2*34 = 205,
			// and 205 % 103 = 102 selects the check pattern.
			int checkSum = 104;
			int offset = 1;

			for (int i = 0; i < barcodeDataString.length(); i++)
				{
				char c = barcodeDataString.charAt(i);
				if (!BarcodeTables.code128Index.containsKey(c)) { return null; }
				int index = BarcodeTables.code128Index.get(c);
				String pattern = BarcodeTables.code128Patterns[index];
				barcodeString += pattern;
				checkSum += offset * index;
				offset++;
				}

			// code 128: check sum
			int remainder = checkSum % 103;
			String pattern = BarcodeTables.code128Patterns[remainder];
			barcodeString += pattern;

			// code 128: stop pattern
			barcodeString += "1100011101011";

			if (barcodeString.length() > 384) { return null; }

			return BarcodeEncoder.encode(barcodeString, height);
			}
		else
			{
			return null;
			}
		}

	public static synchronized byte[] getUnicodeCommand(String data)
		{
		Logger.log("[BBDeviceController] [getUnicodeCommand] s : " + data);
		// A null string gives an empty array, not a command with zero length.
		if (data == null) { return new byte[0]; }
		data = TextNormalizer.normalize(data);

		// Each char is written as two bytes, high byte first, after normalization. Example: "AB"
		// yields 4 data bytes and a header of 1C 55 04 00.
		byte[] rawBytes = new byte[data.length() * 2];
		for (int i = 0; i < data.length(); i++)
			{
			char c = data.charAt(i);
			int msb = (c >> 8) & 0xFF;
			int lsb = c & 0xFF;
			rawBytes[i * 2] = (byte)msb;
			rawBytes[i * 2 + 1] = (byte)lsb;
			}
		byte[] byteArray = new byte[rawBytes.length + 4];
		byteArray[0] = 0x1C;
		byteArray[1] = 0x55;
		// The length counts bytes, not chars, and is stored low byte first.
		byteArray[2] = (byte)(rawBytes.length & 0xFF);
		byteArray[3] = (byte)((rawBytes.length >> 8) & 0xFF);

		System.arraycopy(rawBytes, 0, byteArray, 4, rawBytes.length);
		return byteArray;
		}

	private synchronized void startUsb2(String serviceUuid)
		{
		// USB host mode needs API level 15 or higher and the USB host feature; otherwise an error
		// is reported and nothing changes.
		if (Build.VERSION.SDK_INT < 15 || !context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_USB_HOST))
			{
			onError(Error.USB_NOT_SUPPORTED, "");
			return;
			}

		// Starting USB is allowed only when no link is active; every other mode reports an error
		// naming it.
		if (getConnectionType() == ConnectionMode.NONE)
			{
			setConnectionMode(ConnectionMode.USB);
			setConnectionState(ConnectionState.CONNECTING);
			usbDriver.reset();
			usbDriver.setDisplayName(serviceUuid);
			// An empty array, not null, marks that no device id has been read yet.
			deviceId = new byte[] {};

			// The connection is stopped before it is started so a new link always begins from a
			// clean state.
			stopConnection();
			startConnection();
			}
		else if (connectionMode == ConnectionMode.AUDIO)
			{
			onError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot start USB while audio is started");
			}
		else if (connectionMode == ConnectionMode.BLUETOOTH_2)
			{
			onError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot start USB while bluetooth 2.0 is connected");
			}
		else if (connectionMode == ConnectionMode.BLUETOOTH_4)
			{
			onError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot start USB while bluetooth low energy is connected");
			}
		else if (connectionMode == ConnectionMode.USB)
			{
			onError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot start USB again while USB is connected");
			}
		else if (connectionMode == ConnectionMode.SERIAL)
			{
			onError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot start USB while serial is connected");
			}
		}

	private void scanBtv2(String[] strArray, int iSeconds)
		{
		// Scanning is allowed only with no active link.
		if (connectionMode == ConnectionMode.NONE)
			{
			bluetoothChannel.scanBtv2(strArray, iSeconds);
			}
		else if (connectionMode == ConnectionMode.AUDIO)
			{
			onError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot scan BTv2 while audio is started");
			}
		else if (connectionMode == ConnectionMode.BLUETOOTH_2)
			{
			onError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot scan BTv2 while bluetooth 2.0 is connected");
			}
		else if (connectionMode == ConnectionMode.BLUETOOTH_2)
			{
			onError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot scan BTv2 while bluetooth 2.0 is connected");
			}
		else if (connectionMode == ConnectionMode.BLUETOOTH_4)
			{
			onError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot scan BTv2 while bluetooth low energy is connected");
			}
		else if (connectionMode == ConnectionMode.SERIAL)
			{
			onError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot scan BTv2 while serial is connected");
			}
		else if (connectionMode == ConnectionMode.USB)
			{
			onError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot scan BTv2 while USB is connected");
			}
		}

	private void stopScanBtv2()
		{
		bluetoothChannel.stopScanBtv2();
		notifyBluetoothScanStopped();
		}

	private void connectBtv2(BluetoothDevice device)
		{
		if (connectionMode == ConnectionMode.NONE)
			{
			setConnectionMode(ConnectionMode.BLUETOOTH_2);
			setConnectionState(ConnectionState.CONNECTING);
			bluetoothChannel.connect(device);
			}
		else if (connectionMode == ConnectionMode.AUDIO)
			{
			onError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot start BTv2 while audio is started");
			}
		else if (connectionMode == ConnectionMode.BLUETOOTH_2)
			{
			onError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot start BTv2 again while bluetooth is connected");
			}
		else if (connectionMode == ConnectionMode.BLUETOOTH_4)
			{
			onError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot start BTv2 while bluetooth low energy is connected");
			}
		else if (connectionMode == ConnectionMode.SERIAL)
			{
			onError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot start BTv2 while serial is connected");
			}
		else if (connectionMode == ConnectionMode.USB)
			{
			onError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot start BTv2 while USB is connected");
			}
		}

	private void disconnectBtv2()
		{
		if (connectionMode == ConnectionMode.BLUETOOTH_2)
			{
			// The delegate is told to stop only while bluetooth is enabled; the disconnect event
			// and mode reset happen regardless.
			if (bluetoothEnabled)
				{
				delegateController.stopPinEntry();
				delegateController.stopBluetooth2();
				}
			bluetoothChannel.notifyEvent(NotifyType.NotifyOnBTv2Disconnected);
			setConnectionMode(ConnectionMode.NONE);
			}
		else if (connectionMode == ConnectionMode.AUDIO)
			{
			onError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot stop BTv2 because blutooth 2.0 is not connected. Current connection mode is audio");
			}
		else if (connectionMode == ConnectionMode.BLUETOOTH_4)
			{
			onError(
					Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE,
					"Cannot stop BTv2 because blutooth 2.0 is not connected. Current connection mode is bluetooth low energy");
			}
		else if (connectionMode == ConnectionMode.SERIAL)
			{
			onError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot stop BTv2 because blutooth 2.0 is not connected. Current connection mode is serial");
			}
		else if (connectionMode == ConnectionMode.USB)
			{
			onError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot stop BTv2 because blutooth 2.0 is not connected. Current connection mode is USB");
			}
		else
			{
			// With no link at all the error is COMM_LINK_UNINITIALIZED rather than a wrong-mode
			// error.
			onError(Error.COMM_LINK_UNINITIALIZED, "Cannot stop BTv2 because blutooth 2.0 is not connected.");
			}

		}

	@Deprecated
	private void scanBtv4(String[] strArray, int iSeconds)
		{
		if (connectionMode == ConnectionMode.NONE)
			{
			// BLE needs API level 18 or higher and the BLE feature; this check runs only once the
			// mode is confirmed NONE.
			if (Build.VERSION.SDK_INT < 18 || !context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE))
				{
				onError(Error.BTV4_NOT_SUPPORTED, "");
				return;
				}
			bluetoothChannel.scanBtv4(strArray, iSeconds);
			}
		else if (connectionMode == ConnectionMode.AUDIO)
			{
			onError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot scan BTv4 while audio is started");
			}
		else if (connectionMode == ConnectionMode.BLUETOOTH_2)
			{
			onError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot scan BTv4 while bluetooth 2.0 is connected");
			}
		else if (connectionMode == ConnectionMode.BLUETOOTH_4)
			{
			onError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot scan BTv4 while bluetooth low energy is connected");
			}
		else if (connectionMode == ConnectionMode.SERIAL)
			{
			onError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot scan BTv4 while serial is connected");
			}
		else if (connectionMode == ConnectionMode.USB)
			{
			onError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot scan BTv4 while USB is connected");
			}
		}

	@Deprecated
	private void stopScanBtv4()
		{
		// The BLE support check runs here whatever the current connection mode.
		if (Build.VERSION.SDK_INT < 18 || !context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE))
			{
			onError(Error.BTV4_NOT_SUPPORTED, "");
			return;
			}
		bluetoothChannel.stopScanBtv4();
		postNoOpOne();
		}
	}

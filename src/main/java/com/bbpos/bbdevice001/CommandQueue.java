package com.bbpos.bbdevice001;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothSocket;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.util.EnumMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * The link to one reader: a DataSource and a PacketSink chosen by the connection mode, frames
 * written out, received chunks put back together into frames for
 * BluetoothDeviceManager.handleResponse, and a timeout that resends an unanswered command and
 * reports TIMEOUT after the last try.
 */
final class CommandQueue {

    /** The largest frame each link takes; sent as DF39 so the reader sizes its replies. */
    static final Map<PosController.ConnectionMode, Integer> maxPacketSizes = new EnumMap<PosController.ConnectionMode, Integer>(PosController.ConnectionMode.class);

    static {
        maxPacketSizes.put(PosController.ConnectionMode.AUDIO, 256);
        maxPacketSizes.put(PosController.ConnectionMode.BLUETOOTH_2, 1024);
        maxPacketSizes.put(PosController.ConnectionMode.BLUETOOTH_4, 512);
        maxPacketSizes.put(PosController.ConnectionMode.SERIAL, 4096);
        maxPacketSizes.put(PosController.ConnectionMode.USB, 2048);
        maxPacketSizes.put(PosController.ConnectionMode.NONE, 256);
    }

    static boolean highSpeed = false;
    static boolean sessionKeyEnabled = false;
    static byte[] sessionKey;

    /** Times a command is sent again when neither an ACK nor a reply comes in time. */
    static final int MAX_RETRIES = 3;

    /** AUDIO only: true once the reader answered the probe of checkAudioReady. */
    boolean audioReady = false;
    boolean useCustomCarrier = false;

    private final PosController controller;
    private final BluetoothDeviceManager manager;
    private final PosController.ConnectionMode mode;
    private final DataSource source;
    private final PacketSink sink;
    /** BLE: the lock the GATT write callback notifies and the sink waits on after each chunk. */
    private Object writeLock;

    private final ByteArrayOutputStream received = new ByteArrayOutputStream();
    private final Object sendLock = new Object();
    private final Timer timer = new Timer("CommandQueue", true);
    private TimerTask timeoutTask;
    /** The last command sent that neither an ACK nor a reply has answered yet. */
    private ApduCommand awaiting;
    private int retryCount = 0;
    private int delay = 0;
    private boolean stopped = false;
    /** False after shutdown until the next send starts the source again. */
    private boolean sourceRunning = true;
    private String vendorToken;

    CommandQueue(PosController controller, BluetoothDeviceManager manager, PosController.ConnectionMode mode, BluetoothSocket btSocket, BluetoothGatt gatt,
            BluetoothGattCharacteristic characteristic, PipedInputStream bleIn, boolean isDevice, Object bleLock, Hashtable<String, String> audioParams,
            InputStream serialIn, OutputStream serialOut, PipedInputStream usbIn, PipedOutputStream usbOut) {
        this.controller = controller;
        this.manager = manager;
        this.mode = mode;
        switch (mode) {
            case BLUETOOTH_2:
                try {
                    source = new InputStreamPoller(this, btSocket.getInputStream());
                    sink = new OutputStreamSink(btSocket.getOutputStream());
                } catch (IOException e) {
                    throw new IllegalStateException(e);
                }
                break;
            case BLUETOOTH_4:
                source = new PipedInputPoller(this, bleIn);
                sink = new GattCharacteristicSink(gatt, characteristic, bleLock);
                writeLock = bleLock;
                break;
            case SERIAL:
                source = new BufferedInputPoller(this, serialIn);
                sink = new TimedOutputSink(this, serialOut);
                break;
            case USB:
                source = new CheckedPipedInputPoller(this, usbIn);
                sink = new PipedOutputSink(this, usbOut);
                break;
            case AUDIO:
                useCustomCarrier = audioParams != null && audioParams.containsKey("customCarrier");
                source = new AudioRecordCapture(this);
                sink = new AudioTrackSink(controller, this);
                break;
            default:
                throw new IllegalArgumentException("No link for " + mode);
        }
        source.start();
    }

    PosController.ConnectionMode getMode() {
        return mode;
    }

    /** Frames the command and writes it; a command other than an ACK waits for its answer. */
    void send(ApduCommand command) {
        byte[] frame;
        synchronized (sendLock) {
            if (stopped) {
                return;
            }
            ApduCommand out = command;
            if (sessionKeyEnabled && sessionKey != null && command.getPayload().length > 0) {
                // Status 1 tells the reader the payload is under the session key.
                out = new ApduCommand(command.getCommandId(), (byte) 1, command.getResultCode(),
                        TripleDesCipher.encryptPadded(command.getPayload(), sessionKey));
            }
            frame = out.toBytes();
            if (!sourceRunning) {
                source.start();
                sourceRunning = true;
            }
            if (!java.util.Arrays.equals(command.getCommandId(), CommandCodes.ACK_COMMAND)) {
                if (awaiting == null || !java.util.Arrays.equals(awaiting.getCommandId(), command.getCommandId())) {
                    retryCount = 0;
                }
                awaiting = command;
                armTimeout(frame.length);
            }
        }
        if (writeLock == null) {
            sink.write(frame);
            return;
        }
        // Held from before each chunk's write until the sink waits on it, so the write callback
        // can't notify before the wait starts; the sink's own lock first, as its write takes it.
        synchronized (sink) {
            synchronized (writeLock) {
                sink.write(frame);
            }
        }
    }

    private void armTimeout(int frameLength) {
        if (timeoutTask != null) {
            timeoutTask.cancel();
        }
        // 1 s, 1.5 s for long frames, plus the time the audio link needs to play the frame.
        long wait = (frameLength > 200 ? 1500 : 1000) + delay;
        timeoutTask = new TimerTask() {
            @Override
            public void run() {
                onTimeout();
            }
        };
        timer.schedule(timeoutTask, wait);
    }

    private void onTimeout() {
        byte[] partial = null;
        synchronized (received) {
            if (received.size() > 0) {
                // A frame began but never completed: handleResponse asks for it again.
                partial = received.toByteArray();
                received.reset();
            }
        }
        if (partial != null) {
            if (!stopped) {
                manager.handleResponse(partial, false);
            }
            return;
        }
        ApduCommand again = null;
        synchronized (sendLock) {
            if (stopped || awaiting == null) {
                return;
            }
            if (retryCount < MAX_RETRIES) {
                retryCount++;
                again = awaiting;
            } else {
                awaiting = null;
                retryCount = 0;
            }
        }
        if (again != null) {
            send(again);
        } else {
            manager.clearPendingCommand();
            controller.onError(PosController.ErrorCode.TIMEOUT, "");
        }
    }

    /** Bytes from the source, in chunks of any size. */
    void onData(byte[] data) {
        synchronized (received) {
            received.write(data, 0, data.length);
            while (true) {
                byte[] buffered = received.toByteArray();
                if (buffered.length < 5) {
                    return;
                }
                int length = ((buffered[3] & 0xFF) << 8) | (buffered[4] & 0xFF);
                if (buffered.length < 6 + length) {
                    return;
                }
                byte[] frame = java.util.Arrays.copyOfRange(buffered, 0, 6 + length);
                received.reset();
                received.write(buffered, 6 + length, buffered.length - 6 - length);
                onFrame(frame);
            }
        }
    }

    private void onFrame(byte[] frame) {
        synchronized (sendLock) {
            // Any whole frame answers the command in flight: the reader has it.
            awaiting = null;
            retryCount = 0;
            if (timeoutTask != null) {
                timeoutTask.cancel();
                timeoutTask = null;
            }
            sendLock.notifyAll();
        }
        manager.handleResponse(frame, false);
    }

    /** AUDIO: a packet begins; whatever was left of an earlier one is dropped. */
    void onPacketStart() {
        synchronized (received) {
            received.reset();
        }
    }

    /** AUDIO: the packet ended; a frame still incomplete goes to handleResponse as it is. */
    void onPacketEnd() {
        byte[] partial;
        synchronized (received) {
            if (received.size() == 0) {
                return;
            }
            partial = received.toByteArray();
            received.reset();
        }
        onFrame(partial);
    }

    /** AUDIO: the milliseconds the sink needs to play the frame. */
    void setDelay(int delay) {
        this.delay = delay;
    }

    /**
     * AUDIO: probes the reader with a packet-size test and waits up to two seconds for any
     * frame back; audioReady tells whether one came.
     */
    void checkAudioReady() {
        String size = HexUtil.encodeTlv(maxPacketSizes.get(mode), "DF39");
        ApduCommand probe = new ApduCommand(CommandCodes.PACKET_SIZE_TEST, (byte) 0, (byte) 0, HexUtil.hexToBytes(size));
        send(probe);
        long end = System.currentTimeMillis() + 2000;
        synchronized (sendLock) {
            while (awaiting == probe && !stopped) {
                long left = end - System.currentTimeMillis();
                if (left <= 0) {
                    break;
                }
                try {
                    sendLock.wait(left);
                } catch (InterruptedException e) {
                    break;
                }
            }
            audioReady = awaiting != probe;
            if (awaiting == probe) {
                awaiting = null;
                if (timeoutTask != null) {
                    timeoutTask.cancel();
                }
            }
        }
    }

    /** Opens a session: the reader answers with the session id and key (CommandCodes.INIT_SESSION). */
    void initSession(String vendorToken) {
        this.vendorToken = vendorToken;
        send(new ApduCommand(CommandCodes.INIT_SESSION, (byte) 0, (byte) 0, HexUtil.hexToBytes(HexUtil.encodeTlv(vendorToken, "DF8640"))));
    }

    /** The vendor token of the last initSession, to open the session key of its reply. */
    String getVendorToken() {
        return vendorToken;
    }

    boolean isBusy() {
        return awaiting != null;
    }

    int getRetryCount() {
        return retryCount;
    }

    /** Forgets the command in flight and any partial frame. */
    void clear() {
        synchronized (sendLock) {
            awaiting = null;
            retryCount = 0;
            if (timeoutTask != null) {
                timeoutTask.cancel();
                timeoutTask = null;
            }
        }
        synchronized (received) {
            received.reset();
        }
    }

    void stop() {
        synchronized (sendLock) {
            stopped = true;
            awaiting = null;
            timer.cancel();
            sendLock.notifyAll();
        }
        source.stop();
        sink.stop();
    }

    /**
     * Releases the link's recorder and player (the audio jack was unplugged) but keeps the queue
     * and its mode; the next send starts the source again.
     */
    void shutdown() {
        synchronized (sendLock) {
            if (stopped || !sourceRunning) {
                return;
            }
            sourceRunning = false;
        }
        clear();
        source.stop();
        sink.stop();
    }
}

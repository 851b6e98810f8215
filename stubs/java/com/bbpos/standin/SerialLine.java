// Stand-in for the UART wire between the terminal and its built-in card reader: a raw
// pseudo-terminal pair made by the native stand-in standin_uart (stubs/native/standin_uart.c).
// The host opens path() as its serial port (SerialConnection's port setting); the card reader
// stand-in is attached to fromHost() and toHost().
package com.bbpos.standin;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class SerialLine {

    static {
        System.loadLibrary("standin_uart");
    }

    private static native long openPair();

    private static native String slaveName(int master);

    private static native int readMaster(int master, byte[] buffer, int timeoutMs);

    private static native int writeMaster(int master, byte[] data, int length);

    private static native void closeFd(int fd);

    private final int master;
    private final int slave;
    private final String path;
    private volatile boolean open = true;

    private SerialLine(int master, int slave, String path) {
        this.master = master;
        this.slave = slave;
        this.path = path;
    }

    /** Makes a new line; throws IOException when the system has no pseudo-terminals to give. */
    public static SerialLine open() throws IOException {
        long pair = openPair();
        if (pair < 0) {
            throw new IOException("no pseudo-terminal");
        }
        int master = (int) (pair & 0xFFFFFFFFL);
        int slave = (int) (pair >>> 32);
        return new SerialLine(master, slave, slaveName(master));
    }

    /** The device the host opens as its serial port. */
    public String path() {
        return path;
    }

    /** What the host writes to its port. available() is 0 until bytes come (it waits up to 10 ms). */
    public InputStream fromHost() {
        return new InputStream() {
            private byte[] pending = new byte[0];
            private int pos = 0;

            @Override
            public synchronized int available() throws IOException {
                if (pos < pending.length) {
                    return pending.length - pos;
                }
                if (!open) {
                    return 0;
                }
                byte[] buffer = new byte[2048];
                int n = readMaster(master, buffer, 10);
                if (n < 0) {
                    throw new IOException("serial line closed");
                }
                pending = java.util.Arrays.copyOf(buffer, n);
                pos = 0;
                return n;
            }

            @Override
            public synchronized int read() throws IOException {
                byte[] one = new byte[1];
                return read(one, 0, 1) == 1 ? one[0] & 0xFF : -1;
            }

            @Override
            public synchronized int read(byte[] b, int off, int len) throws IOException {
                while (available() == 0) {
                    if (!open) {
                        return -1;
                    }
                }
                int n = Math.min(len, pending.length - pos);
                System.arraycopy(pending, pos, b, off, n);
                pos += n;
                return n;
            }
        };
    }

    /** What the reader sends to the host's port. */
    public OutputStream toHost() {
        return new OutputStream() {
            @Override
            public void write(int b) throws IOException {
                write(new byte[] {(byte) b}, 0, 1);
            }

            @Override
            public void write(byte[] b, int off, int len) throws IOException {
                byte[] data = java.util.Arrays.copyOfRange(b, off, off + len);
                if (!open || writeMaster(master, data, data.length) != data.length) {
                    throw new IOException("serial line closed");
                }
            }
        };
    }

    public void close() {
        if (open) {
            open = false;
            closeFd(master);
            closeFd(slave);
        }
    }
}

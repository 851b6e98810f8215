// Stand-in for the wire between the host and a card reader: one link of the card reader stand-in
// (CardReader). Bytes from the host arrive either pulled from an InputStream (Bluetooth 2 socket,
// serial line, USB bulk pipe) or pushed through receive (BLE writes, audio packets); the reader's
// frames leave through an OutputStream.
package com.bbpos.standin;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class ReaderLink {

    private final CardReader reader;
    private final OutputStream toHost;
    private final Object writeLock = new Object();
    private volatile boolean open = true;

    ReaderLink(CardReader reader, final InputStream fromHost, OutputStream toHost) {
        this.reader = reader;
        this.toHost = toHost;
        if (fromHost != null) {
            // Polls with available() so a host writer thread that has ended does not break the pipe.
            Thread pump = new Thread(new Runnable() {
                public void run() {
                    byte[] buffer = new byte[2048];
                    while (open) {
                        try {
                            int n = fromHost.available();
                            if (n > 0) {
                                n = fromHost.read(buffer, 0, Math.min(n, buffer.length));
                                if (n > 0) {
                                    byte[] chunk = new byte[n];
                                    System.arraycopy(buffer, 0, chunk, 0, n);
                                    receive(chunk);
                                }
                            } else {
                                Thread.sleep(5);
                            }
                        } catch (IOException e) {
                            sleep();
                        } catch (InterruptedException e) {
                            return;
                        }
                    }
                }
            }, "reader-link");
            pump.setDaemon(true);
            pump.start();
        }
    }

    /** Bytes from the host, in chunks of any size. */
    public void receive(byte[] chunk) {
        if (open) {
            reader.onBytes(this, chunk);
        }
    }

    /** Ends the link; the reader sends nothing more on it. */
    public void close() {
        open = false;
    }

    boolean isOpen() {
        return open;
    }

    void send(byte[] frame) {
        if (!open) {
            return;
        }
        synchronized (writeLock) {
            try {
                toHost.write(frame);
                toHost.flush();
            } catch (IOException e) {
                open = false;
            }
        }
    }

    private static void sleep() {
        try {
            Thread.sleep(10);
        } catch (InterruptedException e) {
        }
    }
}

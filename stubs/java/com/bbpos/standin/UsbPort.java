// Stand-in for the USB side of the card reader: its device descriptor (one vendor-class interface
// with a bulk IN endpoint 0x81 and a bulk OUT endpoint 0x02, 64-byte packets) and the report
// framing of both endpoints (byte 0 = count of data bytes that follow, then padding), the way
// UsbHelper speaks to it. attach joins a CardReader to the host's bulk streams.
package com.bbpos.standin;

import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.os.Parcelable;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;

public final class UsbPort {

    public static final int REPORT_SIZE = 64;

    private UsbPort() {
    }

    /** The reader as the phone's USB host sees it, under the given device and product names. */
    public static UsbDevice device(String deviceName, String productName, final String serialNumber) {
        UsbInterface intf = new UsbInterface(0, 0, "reader", 0xFF, 0, 0);
        intf.setEndpoints(new Parcelable[] {new UsbEndpoint(0x81, 2, REPORT_SIZE, 0), new UsbEndpoint(0x02, 2, REPORT_SIZE, 0)});
        UsbConfiguration configuration = new UsbConfiguration(1, "reader", 0x80, 50);
        configuration.setInterfaces(new Parcelable[] {intf});
        return new UsbDevice.Builder(deviceName, 0x1234, 0x5678, 0, 0, 0, "stand-in", productName, "1.0",
                new UsbConfiguration[] {configuration}, serialNumber, false, false, false, false, false)
                .build(new IUsbSerialReader.Stub() {
                    @Override
                    public String getSerial(String packageName) {
                        return serialNumber;
                    }
                });
    }

    /**
     * Joins the reader to the host's bulk pipes: fromHost gives the reports the host sends to the
     * OUT endpoint, toHost takes the reports for the IN endpoint.
     */
    public static ReaderLink attach(CardReader reader, final InputStream fromHost, final OutputStream toHost) {
        InputStream data = new InputStream() {
            private byte[] pending = new byte[0];
            private int pos = 0;

            @Override
            public synchronized int available() throws IOException {
                while (pos >= pending.length && fromHost.available() >= REPORT_SIZE) {
                    byte[] report = new byte[REPORT_SIZE];
                    int got = 0;
                    while (got < REPORT_SIZE) {
                        int n = fromHost.read(report, got, REPORT_SIZE - got);
                        if (n < 0) {
                            return 0;
                        }
                        got += n;
                    }
                    int count = Math.min(report[0] & 0xFF, REPORT_SIZE - 1);
                    pending = Arrays.copyOfRange(report, 1, 1 + count);
                    pos = 0;
                }
                return pending.length - pos;
            }

            @Override
            public synchronized int read() throws IOException {
                byte[] one = new byte[1];
                return read(one, 0, 1) == 1 ? one[0] & 0xFF : -1;
            }

            @Override
            public synchronized int read(byte[] b, int off, int len) throws IOException {
                int n = Math.min(len, available());
                System.arraycopy(pending, pos, b, off, n);
                pos += n;
                return n;
            }
        };
        OutputStream reports = new OutputStream() {
            @Override
            public void write(int b) throws IOException {
                write(new byte[] {(byte) b}, 0, 1);
            }

            @Override
            public void write(byte[] b, int off, int len) throws IOException {
                for (int i = 0; i < len; i += REPORT_SIZE - 1) {
                    int n = Math.min(REPORT_SIZE - 1, len - i);
                    byte[] report = new byte[REPORT_SIZE];
                    report[0] = (byte) n;
                    System.arraycopy(b, off + i, report, 1, n);
                    toHost.write(report);
                }
                toHost.flush();
            }
        };
        return reader.attach(data, reports);
    }
}

/*
 * Wraps an InputStream and passes each operation straight to it. Results, end-of-stream values and
 * exceptions come back to the caller unchanged. Availability, mark and reset support, and skip
 * counts are all those of the wrapped stream, so callers see the same bytes they would read from
 * it directly.
 */
package com.bbpos.bbdevice;

import java.io.IOException;
import java.io.InputStream;

final class DelegatingInputStream extends InputStream {
    /**
     * Set once by the constructor and never null-checked. With a null delegate, the first call
     * fails with a NullPointerException.
     */
    private InputStream delegate;

    DelegatingInputStream(InputStream delegate) {
        this.delegate = delegate;
    }

    @Override
    public int available() throws IOException {
        return delegate.available();
    }

    @Override
    public void close() throws IOException {
        delegate.close();
    }

    @Override
    public void mark(int readlimit) {
        delegate.mark(readlimit);
    }

    @Override
    public boolean markSupported() {
        return delegate.markSupported();
    }

    @Override
    public int read() throws IOException {
        return delegate.read();
    }

    @Override
    public int read(byte[] b) throws IOException {
        // Returns the delegate's count. Per the InputStream contract this is -1 at end of stream
        // and may be fewer than b.length.
        int bytesRead = delegate.read(b);
        // A negative count means end of stream; there is nothing to copy then.
        if (bytesRead >= 0) {
            byte[] copy = new byte[bytesRead];
            System.arraycopy(b, 0, copy, 0, copy.length);
        }
        return bytesRead;
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        // The bytes read land in b from index off up to off plus bytesRead.
        int bytesRead = delegate.read(b, off, len);
        // A negative count means end of stream; there is nothing to copy then.
        if (bytesRead >= 0) {
            byte[] copy = new byte[bytesRead];
            System.arraycopy(b, 0, copy, 0, copy.length);
        }
        return bytesRead;
    }

    @Override
    public void reset() throws IOException {
        delegate.reset();
    }

    @Override
    public long skip(long n) throws IOException {
        // May skip fewer than n bytes; the actual number skipped comes from the delegate.
        return delegate.skip(n);
    }

    static final byte[] KEY_BYTES = new byte[] { 0, 0, 0, 0 };
}

/*
 * Wraps an OutputStream and forwards each write, flush and close to it, so bytes reach the wrapped
 * stream exactly as given.
 */
package com.bbpos.bbdevice;

import java.io.IOException;
import java.io.OutputStream;

final class DelegatingOutputStream extends OutputStream {
    private OutputStream delegate;

    DelegatingOutputStream(OutputStream delegate) {
        this.delegate = delegate;
    }

    @Override
    public void close() throws IOException {
        delegate.close();
    }

    @Override
    public void flush() throws IOException {
        delegate.flush();
    }

    @Override
    public void write(byte[] b) throws IOException {
        delegate.write(b);
    }

    @Override
    public void write(byte[] b, int off, int len) throws IOException {
        // A negative len throws NegativeArraySizeException here. An off or len past the end of b
        // throws IndexOutOfBoundsException. In both cases nothing reaches the delegate.
        byte[] buffer = new byte[len];
        System.arraycopy(b, off, buffer, 0, buffer.length);
        delegate.write(b, off, len);
    }

    @Override
    public void write(int b) throws IOException {
        delegate.write(b);
    }

    static final byte[] KEY_BYTES = new byte[] { 0, 0, 0, 0 };
}

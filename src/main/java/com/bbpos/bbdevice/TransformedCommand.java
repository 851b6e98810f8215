package com.bbpos.bbdevice;

/**
 * A two-byte command whose encoding and decoding both go through HexUtil.
 */
final class TransformedCommand extends Command {
    /**
     * Creates a TransformedCommand.
     * @param first The first byte.
     * @param second The second byte.
     */
    TransformedCommand(byte first, byte second) {
        super(first, second);
    }

    @Override protected byte[] encodeBytes() {
        return HexUtil.encode(getFirstByte(), getSecondByte());
    }

    @Override protected byte[] decodeBytes() {
        return HexUtil.decode(getFirstByte(), getSecondByte());
    }

    /**
     * Creates a new instance of this command with the same bytes.
     * @return The instance of the command.
     */
    @Override protected Command copy() {
        // Builds a new TransformedCommand, so copies keep this subclass and its HexUtil coding.
        return new TransformedCommand(getFirstByte(), getSecondByte());
    }

    /**
     * Creates a copy of this command.
     * @return The copy.
     * @throws CloneNotSupportedException If cloning is not supported.
     */
    @Override protected Object clone() throws CloneNotSupportedException {
        // Object.clone is never called, so this never throws CloneNotSupportedException.
        return copy();
    }

    static final byte[] KEY_BYTES = new byte[] { 0, 0, 0, 0 };
}

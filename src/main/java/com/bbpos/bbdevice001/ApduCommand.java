package com.bbpos.bbdevice001;

/**
 * One frame of the reader protocol: command id (2 bytes), status (high nibble of byte 2), result
 * or response code (low nibble of byte 2), payload length (bytes 3..4, big-endian), payload, and a
 * checksum byte (Checksum.cal over everything before it).
 */
public final class ApduCommand {

    private final byte[] commandId;
    private final byte statusCode;
    private byte resultCode;
    private final byte[] payload;

    public ApduCommand(byte[] commandId, byte statusCode, byte resultCode, byte[] payload) {
        this.commandId = commandId;
        this.statusCode = statusCode;
        this.resultCode = resultCode;
        this.payload = payload == null ? new byte[0] : payload;
    }

    /** Reads a whole frame; the caller has checked its length and checksum. */
    public ApduCommand(byte[] frame) {
        this.commandId = new byte[] {frame[0], frame[1]};
        this.statusCode = (byte) ((frame[2] >> 4) & 0x0F);
        this.resultCode = (byte) (frame[2] & 0x0F);
        int length = ((frame[3] & 0xFF) << 8) | (frame[4] & 0xFF);
        this.payload = new byte[Math.min(length, Math.max(0, frame.length - 5))];
        System.arraycopy(frame, 5, this.payload, 0, this.payload.length);
    }

    public byte[] getCommandId() {
        return commandId;
    }

    public byte getStatusCode() {
        return statusCode;
    }

    public byte getResultCode() {
        return resultCode;
    }

    public byte[] getPayload() {
        return payload;
    }

    ApduCommand duplicate() {
        return new ApduCommand(commandId, statusCode, resultCode, payload);
    }

    void setResponseCode(byte code) {
        this.resultCode = code;
    }

    public byte[] toBytes() {
        byte[] frame = new byte[6 + payload.length];
        frame[0] = commandId[0];
        frame[1] = commandId[1];
        frame[2] = (byte) (((statusCode & 0x0F) << 4) | (resultCode & 0x0F));
        frame[3] = (byte) (payload.length >> 8);
        frame[4] = (byte) payload.length;
        System.arraycopy(payload, 0, frame, 5, payload.length);
        byte[] summed = new byte[5 + payload.length];
        System.arraycopy(frame, 0, summed, 0, summed.length);
        frame[frame.length - 1] = Checksum.cal(summed);
        return frame;
    }
}

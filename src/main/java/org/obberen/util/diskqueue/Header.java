/*
 * Holds a header as a fixed-size little-endian byte array whose first 24 bytes are a label, a CRC
 * and a nonce, with subclasses adding fields after END_SHARED through the protected get/set
 * helpers. sign stamps a fresh nonce and then a CRC computed with the CRC field zeroed, and check
 * repeats that computation on read bytes and compares the label and CRC. readFrom and writeTo move
 * the whole array over a channel, and partialRead and partialWrite here throw a PARTIAL
 * HeaderException when fewer bytes move.
 */
package org.obberen.util.diskqueue;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.ReadableByteChannel;
import java.nio.channels.WritableByteChannel;

public abstract class Header {

    public static final int OFFSET_LABEL = 0;
    /**
     * Each shared field is 8 bytes wide, so the CRC sits at 8, the nonce at 16 and subclass fields
     * start at END_SHARED = 24.
     */
    public static final int OFFSET_CRC = OFFSET_LABEL + 8;
    public static final int OFFSET_NONCE = OFFSET_CRC + 8;
    public static final int END_SHARED = OFFSET_NONCE + 8;

    protected final long label;
    protected final byte[] raw;
    protected final ByteBuffer bb;

    protected Header(long label, int size) {
        this.label = label;
        this.raw = new byte[size];
        // Absolute-index get and put never move the buffer's position, and the fixed byte order
        // keeps the on-disk layout independent of the platform.
        this.bb = ByteBuffer.wrap(raw).order(ByteOrder.LITTLE_ENDIAN);
        // Writing the label now means check can compare the label read into raw against this
        // expected value.
        setLong(OFFSET_LABEL, label);
    }

    public int headerBytes() {
        return raw.length;
    }

    public long label() {
        return label;
    }

    public long crc() {
        return getLong(OFFSET_CRC);
    }

    public long nonce() {
        return getLong(OFFSET_NONCE);
    }

    protected int getInt(int i) {
        return bb.getInt(i);
    }

    protected void setInt(int i, int v) {
        bb.putInt(i, v);
    }

    protected long getLong(int i) {
        return bb.getLong(i);
    }

    protected void setLong(int i, long v) {
        bb.putLong(i, v);
    }

    public void check(HeaderSculptor hs)
        throws HeaderException {
        if (label != getLong(OFFSET_LABEL))
            throw HeaderException.because(HeaderException.BAD_LABEL);
        // The CRC is computed with its own field zeroed, as in sign().
        long stored = crc();
        setLong(OFFSET_CRC, 0);
        long c = hs.crc(raw);
        // Restoring the stored value leaves raw exactly as it was read, so a later crc() or
        // writeTo still sees the original CRC.
        setLong(OFFSET_CRC, stored);
        if (stored != c)
            throw HeaderException.because(HeaderException.BAD_CRC);
    }

    public Header sign(HeaderSculptor hs) {
        setLong(OFFSET_CRC, 0);
        // The nonce is written before the CRC is computed, so the CRC covers it.
        setLong(OFFSET_NONCE, hs.nonce());
        setLong(OFFSET_CRC, hs.crc(raw));
        return this;
    }

    public Header readFrom(ReadableByteChannel in)
        throws IOException {
        // clear resets position to 0 and limit to the array length, so every call transfers the
        // whole header whatever an earlier transfer left behind.
        bb.clear();
        int r = Fully.read(in, bb);
        // Any count below the header size, such as 50 of 84 bytes at end of stream, goes to
        // partialRead.
        if (r < raw.length)
            partialRead(r);
        return this;
    }

    public Header writeTo(WritableByteChannel out)
        throws IOException {
        bb.clear();
        int w = Fully.write(out, bb);
        if (w < raw.length)
            partialWrite(w);
        return this;
    }

    protected void partialRead(int n)
        throws HeaderException {
        throw new HeaderException(HeaderException.PARTIAL,
                                  "Partial read: requested " + raw.length
                                  + ", but got " + n);
    }

    protected void partialWrite(int n)
        throws HeaderException {
        throw new HeaderException(HeaderException.PARTIAL,
                                  "Partial write: requested " + raw.length
                                  + ", but wrote " + n);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append(getClass().getSimpleName())
            .append('[');
        fieldsTo(sb);
        return sb.append(']').toString();
    }

    protected void fieldsTo(StringBuilder sb) {
        sb.append("label: ").append(Long.toHexString(label))
            .append(", crc: ").append(Long.toHexString(crc()))
            .append(", nonce: ").append(Long.toHexString(nonce()));
    }

}

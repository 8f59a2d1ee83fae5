/*
 * Lays out the fixed-size chunk header as named offsets after the shared Header fields, with typed
 * getters and chainable setters over them. It holds the body length, the item count, the bytes
 * used by items, the compression and digest method numbers, the body digest, and a flags long
 * whose one defined bit marks a chunk that opens with a partial item.
 */
package org.obberen.util.diskqueue;

/**
 * Written before each chunk body. After the 24 shared bytes come the flags (a long), five ints
 * and the body digest (a long): END = 24 + 8 + 5*4 + 8 = 60 bytes.
 */
public class ChunkHeader extends Header {

    /**
     * With END_SHARED at 24 the offsets are: flags 24, body bytes 32, total items 36, items bytes
     * 40, compression 44, digest method 48, body digest 52, end 60.
     */
    public static final int OFFSET_FLAGS = Header.END_SHARED;
    public static final int OFFSET_BODY_BYTES = OFFSET_FLAGS + 8;
    public static final int OFFSET_TOTAL_ITEMS = OFFSET_BODY_BYTES + 4;
    public static final int OFFSET_ITEMS_BYTES = OFFSET_TOTAL_ITEMS + 4;
    public static final int OFFSET_COMPRESSION_METHOD = OFFSET_ITEMS_BYTES + 4;
    public static final int OFFSET_DIGEST_METHOD = OFFSET_COMPRESSION_METHOD + 4;
    public static final int OFFSET_BODY_DIGEST = OFFSET_DIGEST_METHOD + 4;
    public static final int END = OFFSET_BODY_DIGEST + 8;

    /**
     * Bit 0 of the flags long; the setter reads the whole long and writes back what Flags.set
     * returns.
     */
    public static final long FLAG_IS_FIRST_PARTIAL = 1;

    public ChunkHeader() {
        super(Layout.LABEL_BLOCK_HEADER, END);
    }

    public boolean isFirstPartial() {
        return Flags.has(getLong(OFFSET_FLAGS), FLAG_IS_FIRST_PARTIAL);
    }

    public ChunkHeader isFirstPartial(boolean enabled) {
        setLong(OFFSET_FLAGS, Flags.set(getLong(OFFSET_FLAGS), FLAG_IS_FIRST_PARTIAL, enabled));
        return this;
    }

    public int bodyBytes() {
        return getInt(OFFSET_BODY_BYTES);
    }

    public ChunkHeader bodyBytes(int n) {
        setInt(OFFSET_BODY_BYTES, n);
        return this;
    }

    public int totalItems() {
        return getInt(OFFSET_TOTAL_ITEMS);
    }

    public ChunkHeader totalItems(int n) {
        setInt(OFFSET_TOTAL_ITEMS, n);
        return this;
    }

    public int itemsBytes() {
        return getInt(OFFSET_ITEMS_BYTES);
    }

    public ChunkHeader itemsBytes(int n) {
        setInt(OFFSET_ITEMS_BYTES, n);
        return this;
    }

    public int compressionMethod() {
        return getInt(OFFSET_COMPRESSION_METHOD);
    }

    public ChunkHeader compressionMethod(int n) {
        setInt(OFFSET_COMPRESSION_METHOD, n);
        return this;
    }

    public int digestMethod() {
        return getInt(OFFSET_DIGEST_METHOD);
    }

    public ChunkHeader digestMethod(int n) {
        setInt(OFFSET_DIGEST_METHOD, n);
        return this;
    }

    public long bodyDigest() {
        return getLong(OFFSET_BODY_DIGEST);
    }

    public ChunkHeader bodyDigest(long n) {
        setLong(OFFSET_BODY_DIGEST, n);
        return this;
    }

    @Override
    protected void fieldsTo(StringBuilder sb) {
        super.fieldsTo(sb);
        // Appended after the shared fields, with the digest printed in hex.
        sb.append(", first partial: ").append(isFirstPartial())
            .append(", body bytes: ").append(bodyBytes())
            .append(", total items: ").append(totalItems())
            .append(", items bytes: ").append(itemsBytes())
            .append(", compression method: ").append(compressionMethod())
            .append(", digest method: ").append(digestMethod())
            .append(", body digest: ").append(Long.toHexString(bodyDigest()));
    }

}

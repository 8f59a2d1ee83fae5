/*
 * Extends the shared header with the queue's main bookkeeping: a flag word, chunk and item
 * counters, where the first chunk starts, where the last chunk ends and how many bytes of the
 * first chunk are done. Each setter writes straight into the header bytes and returns this, so
 * calls chain, and pending counts are derived from total minus done rather than stored. init
 * resets every field for an empty queue but leaves the CRC and nonce alone, so a header still has
 * to be signed after its fields are set.
 */
package org.obberen.util.diskqueue;

public class MainHeader extends Header {

    public static final int OFFSET_FLAGS = Header.END_SHARED;
    public static final int OFFSET_TOTAL_CHUNKS = OFFSET_FLAGS + 8;
    public static final int OFFSET_DONE_CHUNKS = OFFSET_TOTAL_CHUNKS + 8;
    public static final int OFFSET_TOTAL_ITEMS = OFFSET_DONE_CHUNKS + 8;
    public static final int OFFSET_DONE_ITEMS = OFFSET_TOTAL_ITEMS + 8;
    public static final int OFFSET_FIRST_CHUNK_INIT = OFFSET_DONE_ITEMS + 8;
    public static final int OFFSET_LAST_CHUNK_END = OFFSET_FIRST_CHUNK_INIT + 8;
    public static final int OFFSET_FIRST_CHUNK_DONE_BYTES = OFFSET_LAST_CHUNK_END + 8;
    /**
     * Seven 8-byte fields after the 24 shared bytes plus one 4-byte field give END = 24 + 56 + 4 =
     * 84, the header size.
     */
    public static final int END = OFFSET_FIRST_CHUNK_DONE_BYTES + 4;

    /**
     * Bit 0 of the flag word.
     */
    public static final long FLAG_IS_FIRST_PARTIAL = 1;

    public MainHeader() {
        super(Layout.LABEL_MAIN_HEADER, END);
    }

    public MainHeader init() {
        flags(0);
        totalChunks(0);
        doneChunks(0);
        totalItems(0);
        doneItems(0);
        // With no chunks both positions point just past the header, at byte 84.
        firstChunkInit(headerBytes());
        lastChunkEnd(headerBytes());
        firstChunkDoneBytes(0);
        return this;
    }

    public long flags() {
        return getLong(OFFSET_FLAGS);
    }

    public MainHeader flags(long n) {
        setLong(OFFSET_FLAGS, n);
        return this;
    }

    public boolean isFirstPartial() {
        return flag(FLAG_IS_FIRST_PARTIAL);
    }

    public MainHeader isFirstPartial(boolean enabled) {
        return flag(FLAG_IS_FIRST_PARTIAL, enabled);
    }

    public boolean flag(long mask) {
        return Flags.has(flags(), mask);
    }

    public MainHeader flag(long mask, boolean enabled) {
        // Reads the whole flag word and writes it back, so bits outside the mask keep their
        // values.
        return flags(Flags.set(flags(), mask, enabled));
    }

    public long totalChunks() {
        return getLong(OFFSET_TOTAL_CHUNKS);
    }

    public MainHeader totalChunks(long n) {
        setLong(OFFSET_TOTAL_CHUNKS, n);
        return this;
    }

    public long doneChunks() {
        return getLong(OFFSET_DONE_CHUNKS);
    }

    public MainHeader doneChunks(long n) {
        setLong(OFFSET_DONE_CHUNKS, n);
        return this;
    }

    public long pendingChunks() {
        // For example 5 total and 2 done chunks give 3 pending.
        return totalChunks() - doneChunks();
    }

    public long totalItems() {
        return getLong(OFFSET_TOTAL_ITEMS);
    }

    public MainHeader totalItems(long n) {
        setLong(OFFSET_TOTAL_ITEMS, n);
        return this;
    }

    public long doneItems() {
        return getLong(OFFSET_DONE_ITEMS);
    }

    public MainHeader doneItems(long n) {
        setLong(OFFSET_DONE_ITEMS, n);
        return this;
    }

    public long pendingItems() {
        return totalItems() - doneItems();
    }

    public long firstChunkInit() {
        return getLong(OFFSET_FIRST_CHUNK_INIT);
    }

    public MainHeader firstChunkInit(long n) {
        setLong(OFFSET_FIRST_CHUNK_INIT, n);
        return this;
    }

    public long lastChunkEnd() {
        return getLong(OFFSET_LAST_CHUNK_END);
    }

    public MainHeader lastChunkEnd(long n) {
        setLong(OFFSET_LAST_CHUNK_END, n);
        return this;
    }

    public int firstChunkDoneBytes() {
        // The only 4-byte field, read as an int at offset 80.
        return getInt(OFFSET_FIRST_CHUNK_DONE_BYTES);
    }

    public MainHeader firstChunkDoneBytes(int n) {
        setInt(OFFSET_FIRST_CHUNK_DONE_BYTES, n);
        return this;
    }

    @Override
    protected void fieldsTo(StringBuilder sb) {
        super.fieldsTo(sb);
        // Flags are printed in binary, and the first chunk position is printed with its done
        // bytes, as in "84+12".
        sb.append(", flags: ").append(Long.toString(flags(), 2))
            .append(", total chunks: ").append(totalChunks())
            .append(", done chunks: ").append(doneChunks())
            .append(", total items: ").append(totalItems())
            .append(", done items: ").append(doneItems())
            .append(", first chunk init: ").append(firstChunkInit())
            .append('+').append(firstChunkDoneBytes())
            .append(", last chunk end: ").append(lastChunkEnd());
    }

}

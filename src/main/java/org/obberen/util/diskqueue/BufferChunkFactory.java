/*
 * Holds the size limits that BufferChunk.offer checks: at most preferredEventSize items, and once
 * preferredMinBulkSize bytes are in, no item that would push the data past preferredBulkSize.
 * FixedMain forwards the sizes and chunk making to fact, but always binds new chunks to its own
 * main.
 */
package org.obberen.util.diskqueue;

/**
 * Makes chunks, and tells their preferred sizes.
 */
public interface BufferChunkFactory {

    int preferredBulkSize();

    int preferredMinBulkSize();

    int preferredEventSize();

    BufferChunk newChunk(ChunkedBufferTriggers main);

    BufferChunk newChunk(ChunkedBufferTriggers main,
                         boolean isFirstPartial, int[] itemsEnd, byte[] itemsData);

    /**
     * fact's sizes and chunks, each made with this main whatever main it is handed.
     */
    public static class FixedMain
        implements BufferChunkFactory {

        protected final ChunkedBufferTriggers main;
        /**
         * The factory that makes the chunks; FixedMain adds no sizing of its own.
         */
        protected final BufferChunkFactory fact;

        public FixedMain(ChunkedBufferTriggers main, BufferChunkFactory fact) {
            this.main = main;
            this.fact = fact;
        }

        @Override
        public int preferredBulkSize() {
            return fact.preferredBulkSize();
        }

        @Override
        public int preferredMinBulkSize() {
            return fact.preferredMinBulkSize();
        }

        @Override
        public int preferredEventSize() {
            return fact.preferredEventSize();
        }

        /**
         * The main passed in is ignored; chunks always report to this.main, so their triggers
         * reach the queue fixed at construction.
         */
        @Override
        public BufferChunk newChunk(ChunkedBufferTriggers main) {
            return fact.newChunk(this.main);
        }

        @Override
        public BufferChunk newChunk(ChunkedBufferTriggers main,
                                    boolean isFirstPartial, int[] itemsEnd, byte[] itemsData) {
            return fact.newChunk(this.main, isFirstPartial, itemsEnd, itemsData);
        }

    }

}

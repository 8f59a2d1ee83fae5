/*
 * Supplies the checksum and nonce used when headers are signed and checked. Bundle routes crc over
 * a byte range to its wrapped BlockChecksum and draws each nonce from its Random.
 */
package org.obberen.util.diskqueue;

import java.util.Random;

public interface HeaderSculptor extends BlockChecksum {

    BlockChecksum checksum();

    long nonce();

    public static class Bundle
        extends BlockChecksum.Skeleton
        implements HeaderSculptor {

        protected final BlockChecksum crc;
        protected final Random rnd;

        public Bundle(BlockChecksum crc, Random rnd) {
            this.crc = crc;
            this.rnd = rnd;
        }

        public static Bundle standard() {
            // Pairs a BlockCRC32 with a new Random.
            return new Bundle(new BlockCRC32(), new Random());
        }

        @Override
        public BlockChecksum checksum() {
            return crc;
        }

        @Override
        public long crc(byte[] bs, int off, int len) {
            return crc.crc(bs, off, len);
        }

        @Override
        public long nonce() {
            // Each call draws a new value, so successive sign calls stamp different nonces.
            return rnd.nextLong();
        }

    }

}

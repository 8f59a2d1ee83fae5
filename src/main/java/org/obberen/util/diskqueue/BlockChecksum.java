/*
 * Skeleton lets implementations write only the ranged crc, because whole-array calls forward with
 * the range 0 to length.
 */
package org.obberen.util.diskqueue;

/**
 * Checksum of a block of bytes.
 */
public interface BlockChecksum {

    long crc(byte[] bs);

    long crc(byte[] bs, int off, int len);

    public abstract static class Skeleton
        implements BlockChecksum {

        @Override
        public long crc(byte[] bs) {
            return crc(bs, 0, bs.length);
        }

    }

}

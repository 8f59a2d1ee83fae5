/*
 * CRC-32 of a byte range; each call uses a fresh CRC32, so calls share no state.
 */
package org.obberen.util.diskqueue;

import java.util.zip.CRC32;

public class BlockCRC32 extends BlockChecksum.Skeleton {
	@Override
	public long crc(byte[] bs, int off, int len) {
		CRC32 crc = new CRC32();
		crc.update(bs, off, len);
		return crc.getValue();
	}
}

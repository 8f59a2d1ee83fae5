/*
 * Gzip-compresses written data: each write and flush is passed to a stream built by
 * GzipFilter.output over base at the default level.
 */
package org.obberen.trans.comp;

import java.io.IOException;
import java.nio.ByteBuffer;

import org.obberen.trans.OStream;

public
class GzipOStream implements OStream
{
    protected final OStream base;
    protected final OStream gzip;

    public GzipOStream(OStream base)
	throws IOException
    {
	this.base = base;
	this.gzip = new GzipFilter().output(base);
    }

    public int write(byte[] b, int offset, int length)
	throws IOException
    {
	return gzip.write(b, offset, length);
    }

    public int write(ByteBuffer buff)
	throws IOException
    {
	return gzip.write(buff);
    }

    public int flush()
	throws IOException
    {
	return gzip.flush();
    }
}

package org.obberen.trans.comp;

import java.io.IOException;
import java.nio.ByteBuffer;

import org.obberen.trans.OStream;

public
class GzipOStream implements OStream
{
    protected final OStream base;

    public GzipOStream(OStream base)
    {
	this.base = base;
    }

    public int write(byte[] b, int offset, int length)
	throws IOException
    {
	return 0;
    }

    public int write(ByteBuffer buff)
	throws IOException
    {
	return 0;
    }

    public int flush()
	throws IOException
    {
	return 0;
    }
}

/*
 * Reads all of standard input, splits it into newline-ended items and offers them to a disk queue
 * chunk by chunk. It then drains the queue into Standard's transport over a loopback socket pair
 * and reads the received bytes back on the accepting socket. One thread drives both ends, so every
 * chunk is written and the output flushed before any byte is read. SocketTransport adapts the
 * sockets' blocking streams to the polling IStream and OStream calls.
 */
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;

import org.obberen.trans.IStream;
import org.obberen.trans.OStream;
import org.obberen.trans.Transport;
import org.obberen.trans.comp.Standard;
import org.obberen.util.diskqueue.FilePairQueue;
import org.obberen.util.diskqueue.InBufferChunk;
import org.obberen.util.diskqueue.OutBufferChunk;

/**
 * Example: spools the lines of standard input through a queue file, sends them compressed over a
 * loopback socket, and prints what came out at the other end.
 */
public class Spool {
	public static void main(String[] args) throws Exception {
		if (args.length != 1) {
			System.err.println("usage: java -cp target/classes example/Spool.java <spool-dir>");
			System.exit(1);
		}
		FilePairQueue queue = new FilePairQueue(args[0]).memoryMaxSize(0).open();
		try {
			byte[] lines = System.in.readAllBytes();
			OutBufferChunk chunk = queue.toOffer();
			// The inner loop moves end just past the next newline, or to the input end, so each
			// item keeps its newline: for "a\nbc" the items are [0,2) and [2,4).
			for (int init = 0, end = 0; init < lines.length; init = end) {
				while (end < lines.length && lines[end++] != '\n');
				// A refused offer closes this chunk with fillDone, and the same line goes to a
				// fresh chunk.
				if (!chunk.offer(false, lines, init, end - init)) {
					chunk.fillDone();
					chunk = queue.toOffer();
					chunk.offer(false, lines, init, end - init);
				}
			}
			// The last chunk is handed over too, and it is empty when standard input was.
			chunk.fillDone();
			
			InetAddress loopback = InetAddress.getLoopbackAddress();
			// Port 0 lets the system pick a free port; the client connects before accept, which
			// then takes the waiting connection from the backlog of one.
			try (ServerSocket server = new ServerSocket(0, 1, loopback);
				Socket client = new Socket(loopback, server.getLocalPort());
				Socket accepted = server.accept()) {
				OStream out = Standard.transport(new SocketTransport(client)).output();
				IStream in = Standard.transport(new SocketTransport(accepted)).input();
				InBufferChunk sent;
				// The loop ends when peek returns null; sendTo keeps its progress in the chunk, so
				// the inner spin resumes where the last write stopped. After the loop, flush is
				// repeated until nothing is pending.
				while ((sent = queue.peek()) != null) {
					while (!sent.sendTo(out));
					sent.sendDone();
				}
				while (out.flush() > 0);
				
				// Exactly as many bytes as were read from standard input are expected back; a read
				// of 0 means nothing has arrived yet, so it sleeps a millisecond, and -1 means the
				// stream ended early.
				byte[] got = new byte[lines.length];
				for (int n = 0, r; n < got.length; n += r) {
					r = in.read(got, n, got.length - n);
					if (r < 0) throw new EOFException("Ended after " + n + " bytes");
					if (r == 0) Thread.sleep(1);
				}
				System.out.write(got);
				System.out.flush();
			}
		} finally {
			queue.close();
		}
	}
	
	/**
	 * A transport over a socket's blocking streams: reads take only what available() offers.
	 */
	static class SocketTransport implements Transport<Socket> {
		protected final Socket socket;
		
		SocketTransport(Socket socket) {
			this.socket = socket;
		}
		
		@Override
		public IStream input() throws IOException {
			InputStream in = socket.getInputStream();
			return new IStream() {
				public int available() throws IOException {
					return in.available();
				}
				
				public int read(byte[] bs, int off, int len) throws IOException {
					// Asks only for what available() reports, so the blocking read returns at
					// once, and with nothing buffered it reads 0.
					int a = in.available();
					return (a == 0) ? 0 : in.read(bs, off, Math.min(a, len));
				}
				
				public int read(ByteBuffer bs) throws IOException {
					byte[] tmp = new byte[bs.remaining()];
					int n = read(tmp, 0, tmp.length);
					if (n > 0) bs.put(tmp, 0, n);
					return n;
				}
			};
		}
		
		@Override
		public OStream output() throws IOException {
			OutputStream out = socket.getOutputStream();
			return new OStream() {
				public int write(byte[] bs, int off, int len) throws IOException {
					// The blocking write takes all len bytes, so the count is always len.
					out.write(bs, off, len);
					return len;
				}
				
				public int write(ByteBuffer bs) throws IOException {
					byte[] tmp = new byte[bs.remaining()];
					bs.get(tmp);
					return write(tmp, 0, tmp.length);
				}
				
				public int flush() throws IOException {
					out.flush();
					// Once out.flush() returns, nothing is held here, so 0 bytes are pending.
					return 0;
				}
			};
		}
	}
}

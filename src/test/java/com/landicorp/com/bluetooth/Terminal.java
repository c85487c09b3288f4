package com.landicorp.com.bluetooth;

import android.bluetooth.BluetoothSocket;

import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowBluetoothSocket;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Stand-in for the terminal (a device, not rebuilt), the far end of a BluetoothSocket under
 * Robolectric: it reads the downloader's frames from the socket's output and answers on the
 * socket's input as the download protocol asks. Each data frame gets an ACK numbered one above
 * it (a NAK on a wrong LRC); [0x50, type] gets the resume point [0x50, crc, frames it already
 * holds, 0xFFFF for none]; [0x06, crc, length] gets [0x06] and starts the file; packets
 * [index, index, last, 0, data] fill it; [0x60, ...] ends the download. Received files are kept.
 */
class Terminal extends Thread {
	final PipedInputStream sink = new PipedInputStream(1 << 16);
	final List<byte[]> files = Collections.synchronizedList(new ArrayList<byte[]>());
	volatile boolean ended;
	private final DataInputStream in;
	private final OutputStream out;
	private int number = 0x100;
	private int heldCrc = -1;
	private byte[] held;
	private ByteArrayOutputStream current;
	private int expected;

	Terminal(BluetoothSocket socket) throws IOException {
		ShadowBluetoothSocket shadow = Shadows.shadowOf(socket);
		// The downloader's output goes into a pipe that holds a whole frame, and this reader looks
		// for bytes itself: the shadow's small pipe and a write without flush would each leave one
		// side asleep for up to a second.
		shadow.setOutputStream(new PipedOutputStream(sink));
		in = new DataInputStream(new InputStream() {
			@Override
			public int read() throws IOException {
				await();
				return sink.read();
			}

			@Override
			public int read(byte[] b, int off, int len) throws IOException {
				await();
				return sink.read(b, off, Math.min(len, sink.available()));
			}
		});
		out = shadow.getInputStreamFeeder();
		setDaemon(true);
	}

	/** Holds the first frames of an interrupted download of a file with this CRC. */
	void hold(int crc, byte[] frames) {
		heldCrc = crc & 0xFFFF;
		held = frames;
	}

	@Override
	public void run() {
		try {
			while (true) {
				in.readByte();
				byte type = in.readByte();
				int n = in.readUnsignedShort();
				int len = in.readUnsignedShort();
				byte[] data = new byte[len];
				in.readFully(data);
				int lrc = type ^ (n >> 8) ^ n ^ (len >> 8) ^ len;
				for (byte b : data) {
					lrc ^= b;
				}
				boolean lrcOk = (byte) lrc == in.readByte();
				in.readByte();
				if (type != 'D') {
					continue; // the downloader's ACKs of our frames
				}
				send(lrcOk ? 'A' : 'N', n + 1, new byte[0]);
				if (!lrcOk) {
					continue;
				}
				if (current != null) {
					current.write(data, 4, data.length - 4);
					if (current.size() == expected) {
						files.add(current.toByteArray());
						current = null;
					}
				} else if (data[0] == 0x50) {
					int frames = held == null ? 0xFFFF : held.length / 4096;
					send('D', number++, new byte[] { 0x50, (byte) (heldCrc >> 8), (byte) heldCrc, (byte) (frames >> 8), (byte) frames });
				} else if (data[0] == 0x06) {
					expected = (data[3] & 0xFF) << 24 | (data[4] & 0xFF) << 16 | (data[5] & 0xFF) << 8 | (data[6] & 0xFF);
					current = new ByteArrayOutputStream();
					if (held != null && heldCrc == ((data[1] & 0xFF) << 8 | (data[2] & 0xFF))) {
						current.write(held);
					}
					send('D', number++, new byte[] { 0x06 });
				} else if (data[0] == 0x60) {
					ended = true;
					return;
				}
			}
		} catch (IOException e) {
			// the socket's streams are closed: the download is over
		}
	}

	private void await() throws IOException {
		while (sink.available() == 0) {
			try {
				Thread.sleep(1);
			} catch (InterruptedException e) {
				throw new IOException(e);
			}
		}
	}

	private void send(char type, int n, byte[] data) throws IOException {
		byte[] f = new byte[data.length + 8];
		f[0] = 0x02;
		f[1] = (byte) type;
		f[2] = (byte) (n >> 8);
		f[3] = (byte) n;
		f[4] = (byte) (data.length >> 8);
		f[5] = (byte) data.length;
		System.arraycopy(data, 0, f, 6, data.length);
		byte lrc = 0;
		for (int i = 1; i < f.length - 2; i++) {
			lrc ^= f[i];
		}
		f[f.length - 2] = lrc;
		f[f.length - 1] = 0x03;
		out.write(f);
		out.flush();
	}
}

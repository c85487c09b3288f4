/*
 * Tests BluetoothDownloader against Terminal at the far end of a Robolectric RFCOMM socket.
 * Callback events are printed and queued, and await moves them into seen until the wanted one
 * arrives. file builds tagged content, uns packs parts into a LANDI-UNS package, and write saves
 * bytes to a temp file whose path download takes. Cases cover full and resumed downloads, missing
 * and short files, a silent terminal, choosing one part by config, and the CRC16 check value.
 */
package com.landicorp.com.bluetooth;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;

import com.landicorp.liu.comm.api.DownloadCallback;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowBluetoothDevice;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** BluetoothDownloader over a Robolectric BluetoothSocket, with Terminal at the far end. */
@RunWith(RobolectricTestRunner.class)
public class BluetoothDownloaderTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private BluetoothSocket socket;
	private BluetoothDownloader downloader;
	private Terminal terminal;
	/**
	 * Filled from the callback, possibly on another thread; the blocking queue lets await wait
	 * with a timeout.
	 */
	private final BlockingQueue<String> events = new LinkedBlockingQueue<String>();
	/**
	 * Events already taken off the queue, so an event that arrived before its await still counts.
	 */
	private final List<String> seen = new ArrayList<String>();

	/**
	 * Turns each callback into a text event such as "progress 1/2" or "error" plus the code.
	 */
	private final DownloadCallback callback = new DownloadCallback() {
		@Override
		public void onDownloadProgress(int current, int total) {
			report("progress " + current + "/" + total);
		}

		@Override
		public void onDownloadComplete() {
			report("complete");
		}

		@Override
		public void onDownloadError(int code) {
			report("error " + code);
		}
	};

	@Before
	public void setUp() throws Exception {
		connect();
	}

	/** A new socket with its own Terminal and BluetoothDownloader. */
	private void connect() throws Exception {
		// Robolectric hands out one cached socket until reset
		ShadowBluetoothDevice.reset();
		socket = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:AA:BB:CC")
				.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
		terminal = new Terminal(socket);
		downloader = new BluetoothDownloader(socket, null);
	}

	@After
	public void tearDown() throws Exception {
		// Ends the download and closes the feeder, which closes the socket's input stream before
		// the next test.
		downloader.endDownload();
		Shadows.shadowOf(socket).getInputStreamFeeder().close();
	}

	/** The example: two files in a row, each over its own socket, the 5000-byte one in two 4096-byte frames. */
	@Test
	public void downloadCompletes() throws Exception {
		// 5000 bytes in 4096-byte frames make 2 frames, so progress ends at 2/2.
		byte[] content = file("CTRL", 5000);
		terminal.start();
		assertEquals(0, downloader.download(write(content), callback));
		await("progress 2/2");
		await("complete");
		assertTrue(terminal.ended);
		assertArrayEquals(content, terminal.files.get(0));
		System.out.println("the terminal received " + terminal.files.get(0).length + " bytes");

		// Each later download gets a fresh socket, Terminal and downloader; seen is cleared so the
		// first complete cannot satisfy the next await.
		downloader.endDownload();
		connect();
		seen.clear();
		// 12000 bytes make 4096 + 4096 + 3808, three frames, so progress ends at 3/3.
		byte[] second = file("USER", 12000);
		terminal.start();
		assertEquals(0, downloader.download(write(second), callback));
		await("progress 3/3");
		await("complete");
		assertArrayEquals(second, terminal.files.get(0));
		System.out.println("the terminal received " + terminal.files.get(0).length + " bytes");
	}

	@Test
	public void resumesAfterTheFramesTheTerminalHolds() throws Exception {
		byte[] content = file("USER", 5000);
		// The terminal is primed with the file's CRC16 and its first 4096-byte frame, and the
		// download must still finish with the full content.
		terminal.hold(new Crc16().calculate(content), Arrays.copyOf(content, 4096));
		terminal.start();
		assertEquals(0, downloader.download(write(content), callback));
		await("complete");
		assertArrayEquals(content, terminal.files.get(0));
	}

	@Test
	public void refusesMissingAndShortFiles() throws Exception {
		// A missing path gives a negative return and an ERROR_FILE_NOT_FOUND callback.
		assertTrue(downloader.download(tmp.getRoot() + "/none.bin", callback) < 0);
		await("error " + BluetoothDownloader.ERROR_FILE_NOT_FOUND);
		// A four-byte file is rejected as ERROR_INVALID_FILE, both as the return value and through
		// the callback.
		assertEquals(BluetoothDownloader.ERROR_INVALID_FILE, downloader.download(write("CTRL".getBytes()), callback));
		await("error " + BluetoothDownloader.ERROR_INVALID_FILE);
	}

	@Test
	public void silentTerminalFailsAfterRetries() throws Exception {
		// terminal.start() is not called, so nothing answers; download returns ERROR_INVALID_PARAM
		// and the callback later reports ERROR_RECONNECT_LIMIT.
		assertEquals(BluetoothDownloader.ERROR_INVALID_PARAM, downloader.download(write(file("USER", 20)), callback));
		await("error " + BluetoothDownloader.ERROR_RECONNECT_LIMIT);
		// the start frame (8 + 3 bytes) was sent once and resent three times
		assertEquals(4 * 11, terminal.sink.available());
	}

	@Test
	public void downloadWithConfigSendsOnlyTheMatchingPart() throws Exception {
		byte[] h1 = file("CTRL-H1S1", 300);
		byte[] h2 = file("CTRL-H2S2", 200);
		terminal.start();
		// uns(h2, h1) puts the H1S1 part second, so the part is chosen by its tag, not its
		// position, and only h1 must arrive.
		assertEquals(0, downloader.downloadWithConfig(write(uns(h2, h1)), callback, "H1S1"));
		await("progress 1/1");
		await("complete");
		assertEquals(1, terminal.files.size());
		assertArrayEquals(h1, terminal.files.get(0));
	}

	@Test
	public void crc16IsCcittFalse() {
		// The ASCII string 123456789 is the usual check input for a CRC; 0x29B1 is the expected
		// result for this variant.
		assertEquals((short) 0x29B1, new Crc16().calculate("123456789".getBytes()));
	}

	private void report(String event) {
		System.out.println(event);
		events.add(event);
	}

	/**
	 * Earlier events stay in seen, so awaits may match events in any order.
	 */
	private void await(String event) throws InterruptedException {
		while (!seen.contains(event)) {
			String next = events.poll(10, TimeUnit.SECONDS);
			// poll gives null after 10 s, and the failure lists the events seen so far.
			assertNotNull("no \"" + event + "\" after " + seen, next);
			seen.add(next);
		}
	}

	/** A file of the given size that starts with its 16-byte tag. */
	private static byte[] file(String tag, int size) {
		byte[] f = new byte[size];
		// Bytes from 16 onward hold i * 7 cut to a byte, so the content varies; bytes 0 to 15 stay
		// zero except where the tag is copied.
		for (int i = 16; i < size; i++) {
			f[i] = (byte) (i * 7);
		}
		// The tag is copied by its char count, which matches its byte count for ASCII tags.
		System.arraycopy(tag.getBytes(), 0, f, 0, tag.length());
		return f;
	}

	/** A LANDI-UNS package: tag, CRC16 (LE) of bytes 18.., count, 32-byte directory entries at 128, the parts. */
	private static byte[] uns(byte[]... parts) {
		// Parts start after the 128-byte header and one 32-byte entry per part; for two parts they
		// start at 192.
		int at = 128 + 32 * parts.length;
		int size = at;
		for (byte[] p : parts) {
			size += p.length;
		}
		byte[] f = file("LANDI-UNS", size);
		// The part count is a little-endian 16-bit value in bytes 18 and 19.
		f[18] = (byte) parts.length;
		f[19] = 0;
		for (int k = 0; k < parts.length; k++) {
			for (int i = 0; i < 4; i++) {
				// Each entry holds the part's offset in bytes 0 to 3 and its length in bytes 4 to
				// 7, little-endian; uns(h2, h1) gives 192/200 and 392/300.
				f[128 + 32 * k + i] = (byte) (at >> (8 * i));
				f[128 + 32 * k + 4 + i] = (byte) (parts[k].length >> (8 * i));
			}
			System.arraycopy(parts[k], 0, f, at, parts[k].length);
			at += parts[k].length;
		}
		// The CRC is computed last, over byte 18 to the end, so it covers the count, directory and
		// parts; it is stored little-endian in bytes 16 and 17.
		short crc = new Crc16().calculate(Arrays.copyOfRange(f, 18, f.length));
		f[16] = (byte) crc;
		f[17] = (byte) (crc >> 8);
		return f;
	}

	private String write(byte[] content) throws Exception {
		// Each call makes a new file, removed with the temporary folder after the test.
		File f = tmp.newFile();
		FileOutputStream out = new FileOutputStream(f);
		out.write(content);
		out.close();
		return f.getPath();
	}
}

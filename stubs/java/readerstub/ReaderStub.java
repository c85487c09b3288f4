/*
 * Stand-in, not a vendor SDK: the one card and the one reader that a run presents to every
 * card-reader stand-in in stubs/java (com.bbpos, com.dspread, com.itron, com.landicorp.*.mpos,
 * com.newland, com.whty, com.icardpay). A test or the start run calls present(...) before the
 * read; with no card presented a read ends in the vendor's timeout or error callback.
 *
 * What a stand-in reader computes inside the device, so that the server stand-in can check it
 * (E/D = 3DES-ECB encrypt/decrypt, keys and data in hex; 16-byte keys are K1K2K1):
 * - READER_KEY is the key inside every stand-in reader. The server sends it to the app as the
 *   PINKEY of 800301/800701, encrypted under the ZMK: PINKEY = E(PinDes.ZMK, READER_KEY).
 * - random: 8 bytes (16 hex), new for each read, from the card number and a read counter.
 * - session key = PinUtils.GenRandomKey(READER_KEY, random)
 *   = E(READER_KEY, R) || E(READER_KEY, R xor FFFFFFFFFFFFFFFF), R = the random's first 8 bytes.
 * - clear PIN block = ANSI X9.8 (ISO 9564-1 format 0): ("0" + PIN length in one hex digit + PIN,
 *   padded with F to 16 hex) xor ("0000" + the 12 rightmost PAN digits without the check digit).
 * - encrypted PIN = E(session key, clear PIN block), 16 hex. The app recovers the block with
 *   PinUtils.UnionDecryptData(GenRandomKey(D(ZMK, PINKEY), random), encrypted PIN) and sends
 *   PINBLK = PinDes.pinResultMak(ZMK, login PINKEY, block) = E(D(ZMK, login PINKEY), block).
 *   A PIN typed on the phone gives PinDes.pinResultMak(ZMK, login PINKEY, PAN, PIN), the same
 *   block. So the server checks both alike: block = D(D(ZMK, login PINKEY), PINBLK), and
 *   block xor the PAN field gives the PIN field.
 * - track cipher = E(session key, track 2 with '=' as 'D', padded with F to 24 bytes): 48 hex;
 *   the server recovers the card number from it with the random sent beside it.
 * - KSN = the reader's serial + "0000" (20 hex); IC data = a short field-55 TLV
 *   (9F26 cryptogram = E(session key, first 16 PAN digits xor the random), 9F37 = first 4 bytes of
 *   the random, 5F34 = card sequence number).
 * - itron readers have a 4-byte random r (8 hex) and use a 16-hex form of it as the random above:
 *   CSwiper r + "FF313233" (what the app sends on); the app's L01 path reads the encrypted PIN as
 *   16 hex followed by r and uses "FF" + r + "313233".
 * - A PIN typed on a reader's keypad is the presented card's PIN; a PIN the app sends to a reader
 *   (EmvSwipe, WisePad X04, QPOS) is the one encrypted.
 */
package readerstub;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.os.Handler;
import android.os.Looper;

import com.galriren.mz.pay.utils.PinUtils;

import java.security.MessageDigest;
import java.util.Hashtable;
import java.util.LinkedHashMap;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public final class ReaderStub {

	/** The key inside every stand-in reader (see above). */
	public static final String READER_KEY = "4A1F3C5D7E9B2A6C8D0E1F2A3B4C5D6E";

	/** The presented card; cardNo null means no card is presented. */
	public static String cardNo, track2, expiry, pin;
	/** true: the card is inserted as a chip card; false: it is swiped. */
	public static boolean chip;
	public static String cardSeq = "01";

	/** The one reader a search finds. */
	public static String readerName = "MPOS-STUB01";
	public static String readerAddress = "00:11:22:33:44:55";
	public static String serial = "5810000000000001";

	private static int reads;

	private ReaderStub() {
	}

	/** Presents a swiped card; track2 null builds it from the card number and expiry (YYMM). */
	public static void present(String cardNo, String track2, String expiry, String pin) {
		ReaderStub.cardNo = cardNo;
		ReaderStub.track2 = track2 != null ? track2 : cardNo + "=" + expiry + "1010000000000";
		ReaderStub.expiry = expiry;
		ReaderStub.pin = pin;
		ReaderStub.chip = false;
	}

	/** Presents the same card inserted as a chip card. */
	public static void presentChip(String cardNo, String track2, String expiry, String pin) {
		present(cardNo, track2, expiry, pin);
		chip = true;
	}

	public static void remove() {
		cardNo = track2 = expiry = pin = null;
		chip = false;
	}

	public static boolean hasCard() {
		return cardNo != null;
	}

	/** Runs r on the main thread (the screens touch their views in reader callbacks). */
	public static void post(Runnable r) {
		new Handler(Looper.getMainLooper()).post(r);
	}

	public static BluetoothDevice device() {
		return BluetoothAdapter.getDefaultAdapter().getRemoteDevice(readerAddress);
	}

	public static String ksn() {
		return serial + "0000";
	}

	/** A new 8-byte random (16 hex) for one read. */
	public static String random() {
		try {
			byte[] h = MessageDigest.getInstance("SHA-256").digest((cardNo + ":" + (++reads)).getBytes("UTF-8"));
			return hex(h).substring(0, 16);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/** Clear ANSI X9.8 PIN block of the given PIN with the presented card's PAN. */
	public static String pinBlock(String pin) {
		String pinField = ("0" + Integer.toHexString(pin.length()) + pin + "FFFFFFFFFFFFFFFF").substring(0, 16);
		String digits = "000000000000" + cardNo.substring(0, cardNo.length() - 1);
		return xor(pinField, "0000" + digits.substring(digits.length() - 12));
	}

	/** The PIN (typed on the reader: the card's PIN, or one the app sent) encrypted for this random. */
	public static String encPin(String random, String pin) {
		return encrypt(PinUtils.GenRandomKey(READER_KEY, random), pinBlock(pin));
	}

	/** Track 2 encrypted for this random: 48 hex. */
	public static String encTrack(String random) {
		String t = (track2.replace('=', 'D') + "FFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFF").substring(0, 48);
		return encrypt(PinUtils.GenRandomKey(READER_KEY, random), t);
	}

	/** Field-55 data of a chip read for this random. */
	public static String icData(String random) {
		String panBlock = (cardNo + "FFFFFFFFFFFFFFFF").substring(0, 16);
		String cryptogram = encrypt(PinUtils.GenRandomKey(READER_KEY, random), xor(panBlock, (random + "0000000000000000").substring(0, 16)));
		return "9F2608" + cryptogram + "9F3704" + random.substring(0, 8) + "5F3401" + cardSeq;
	}

	/** The card number with the middle digits masked, as a reader shows it. */
	public static String maskedPan() {
		return cardNo.substring(0, 6) + "******" + cardNo.substring(cardNo.length() - 4);
	}

	/** What a BBPOS reader (EmvSwipe, WisePad) reports of the presented card swiped with this random. */
	public static Hashtable<String, String> swipeData(String random) {
		Hashtable<String, String> data = new Hashtable<String, String>();
		data.put("ksn", ksn());
		data.put("randomNumber", random);
		data.put("encTrack2", encTrack(random));
		data.put("encTrack3", "");
		data.put("maskedPAN", maskedPan());
		data.put("expiryDate", expiry);
		return data;
	}

	/** Hex data padded with F to whole 8-byte blocks, encrypted with the session key of this random. */
	public static String encData(String random, String dataHex) {
		String d = dataHex + "FFFFFFFFFFFFFFFF".substring(0, (16 - dataHex.length() % 16) % 16);
		return encrypt(PinUtils.GenRandomKey(READER_KEY, random), d);
	}

	/** BER-TLV of tag/value pairs (values in hex, at most 255 bytes). */
	public static String tlv(String... tagValues) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i + 1 < tagValues.length; i += 2) {
			String v = tagValues[i + 1] == null ? "" : tagValues[i + 1];
			int n = v.length() / 2;
			sb.append(tagValues[i]).append(n > 127 ? "81" : "").append(String.format("%02X", n)).append(v);
		}
		return sb.toString();
	}

	/** Parses BER-TLV hex into tag (upper case) to value, in order. */
	public static LinkedHashMap<String, String> parseTlv(String tlv) {
		LinkedHashMap<String, String> m = new LinkedHashMap<String, String>();
		int i = 0;
		while (tlv != null && i + 4 <= tlv.length()) {
			int t = (Integer.parseInt(tlv.substring(i, i + 2), 16) & 0x1F) == 0x1F ? 4 : 2;
			String tag = tlv.substring(i, i + t).toUpperCase();
			i += t;
			int n = Integer.parseInt(tlv.substring(i, i + 2), 16);
			i += 2;
			if (n == 0x81) {
				n = Integer.parseInt(tlv.substring(i, i + 2), 16);
				i += 2;
			}
			m.put(tag, tlv.substring(i, Math.min(tlv.length(), i + 2 * n)));
			i += 2 * n;
		}
		return m;
	}

	public static String encrypt(String keyHex, String dataHex) {
		try {
			byte[] k = bytes(keyHex);
			byte[] key = new byte[24];
			for (int i = 0; i < 24; i++) {
				key[i] = k[i % (k.length == 16 && i >= 16 ? 8 : k.length)];
			}
			Cipher c = Cipher.getInstance("DESede/ECB/NoPadding");
			c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "DESede"));
			return hex(c.doFinal(bytes(dataHex)));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	public static String hex(byte[] b) {
		StringBuilder sb = new StringBuilder();
		for (byte x : b) {
			sb.append(String.format("%02X", x & 0xff));
		}
		return sb.toString();
	}

	public static byte[] bytes(String hex) {
		byte[] b = new byte[hex.length() / 2];
		for (int i = 0; i < b.length; i++) {
			b[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
		}
		return b;
	}

	private static String xor(String a, String b) {
		byte[] x = bytes(a), y = bytes(b);
		for (int i = 0; i < x.length; i++) {
			x[i] ^= y[i];
		}
		return hex(x);
	}
}

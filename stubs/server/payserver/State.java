/*
 * Payment server stand-in (test code, not the real server): everything it keeps, in memory.
 */
package payserver;

import java.security.SecureRandom;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * The stand-in's state. Handlers run one at a time (the server has one dispatcher thread), so the
 * fields need no locking. Each area adds its own fields here.
 */
public class State {
	public final SecureRandom random = new SecureRandom();
	/** Users by mobile number. */
	public final Map<String, User> users = new HashMap<String, User>();
	/** The SMS code last sent to each mobile number (800000), until it is checked (800001). */
	public final Map<String, String> smsCodes = new HashMap<String, String>();
	/** Mobile numbers whose SMS code was checked and that may register (800002). */
	public final Set<String> verified = new HashSet<String>();
	/** Mobile numbers with an open session: logged in (800011) since the stand-in started. */
	public final Set<String> sessions = new HashSet<String>();
	/** The current app version that 800190 reports. */
	public String versionCode = "1";
	public String versionName = "1.0";
	public String apkUrl = "";
	public String versionExplain = "";
	public String compulsory = "0";

	/** n random hex digits, upper case. */
	public String hex(int n) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < n; i++) {
			sb.append(Character.toUpperCase(Character.forDigit(random.nextInt(16), 16)));
		}
		return sb.toString();
	}
}

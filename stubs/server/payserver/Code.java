/*
 * Payment server stand-in (test code, not the real server): one transaction code's handler.
 */
package payserver;

import java.util.Map;

/** Computes the reply to one transaction from the request and the server's state. */
public interface Code {

	/** req holds the request's values as Strings; the reply's scalars must be Strings too. */
	Map<String, Object> handle(Map<String, String> req, State state);
}

/*
 * Payment server stand-in (test code, not the real server): a registered user.
 */
package payserver;

/** A wallet user as the stand-in keeps it. */
public class User {
	public final String mobile;
	public String loginPwd;
	public String payPwd;
	public String name;
	public String idType;
	public String idNo;
	public String email;
	public String contactPhone;
	public String pinKey;

	public User(String mobile) {
		this.mobile = mobile;
	}
}

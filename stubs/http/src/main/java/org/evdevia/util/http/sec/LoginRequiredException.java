package org.evdevia.util.http.sec;

/**
 * Stand-in for the maker's utility library: thrown when a call needs a login first, naming where
 * to log in.
 */
public class LoginRequiredException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	private final String loginUrl;

	public LoginRequiredException(final String loginUrl) {
		super("Login required at [" + loginUrl + "]");
		this.loginUrl = loginUrl;
	}

	public String getLoginUrl() {
		return loginUrl;
	}
}

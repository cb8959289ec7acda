package org.evdevia.util.http;

import jakarta.servlet.http.HttpServletRequest;

/**
 * Stand-in for the maker's utility library.
 */
public final class RequestHelper {
	private RequestHelper() {
	}

	/**
	 * @return The client's address: the first one of X-Forwarded-For when a proxy set it, else the
	 *         peer's address.
	 */
	public static String getRealRemoteIP(final HttpServletRequest req) {
		final String forwarded = req.getHeader("X-Forwarded-For");
		if (forwarded != null && !forwarded.isBlank())
			return forwarded.split(",")[0].trim();
		return req.getRemoteAddr();
	}
}

package org.evdevia.util.http;

import jakarta.servlet.http.HttpServletResponse;

/**
 * Stand-in for the maker's utility library.
 */
public final class ResponseHelper {
	private ResponseHelper() {
	}

	/**
	 * Forbids browsers and proxies to cache the response.
	 */
	public static void setNoCacheHeaders(final HttpServletResponse resp) {
		resp.setHeader("Cache-Control", "no-cache, no-store, must-revalidate");
		resp.setHeader("Pragma", "no-cache");
		resp.setDateHeader("Expires", 0);
	}
}

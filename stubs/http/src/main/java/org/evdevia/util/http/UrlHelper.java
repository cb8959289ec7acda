package org.evdevia.util.http;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/**
 * Stand-in for the maker's utility library.
 */
public final class UrlHelper {
	private UrlHelper() {
	}

	/**
	 * Appends name=value to the URL's query, or the bare name when the value is null. A null URL
	 * counts as empty.
	 */
	public static String appendQueryParameterToUrl(final String url, final String name, final String value) {
		final String base = url == null ? "" : url;
		final StringBuilder sb = new StringBuilder(base);
		sb.append(base.indexOf('?') < 0 ? '?' : '&');
		sb.append(URLEncoder.encode(name, StandardCharsets.UTF_8));
		if (value != null)
			sb.append('=').append(URLEncoder.encode(value, StandardCharsets.UTF_8));
		return sb.toString();
	}
}

/*
 * Lists the CORS policies and parses them from text, with a system property that can supply a
 * default.
 */
package org.evdevia.jackson.rpc2;

import java.util.Locale;

public enum CORSPolicy {
	SAME_ORIGIN, SAME_SITE, SAME_ORIGIN_MSIE11;
	public static final String DEFAULT_CORS_POLICY_PROP = "org.evdevia.jackson.rpc2.DefaultCORSPolicy"; 

	public static final CORSPolicy fromString(final String s) {
		if (s == null)
			return null;
		// Normalises the text, so " same-origin " becomes SAME_ORIGIN; the English locale keeps
		// case mapping independent of the platform, and unknown names make valueOf throw
		// IllegalArgumentException.
		String uc = s.trim().toUpperCase(Locale.ENGLISH).replace('-', '_');
		if ("NONE".equals(uc))
			return null;
		return CORSPolicy.valueOf(uc);
	}
	
	public static final CORSPolicy getDefault() {
		String p = System.getProperty(DEFAULT_CORS_POLICY_PROP);
		return fromString(p);
	}
}

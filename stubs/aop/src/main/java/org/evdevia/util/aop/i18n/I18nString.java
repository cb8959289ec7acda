package org.evdevia.util.aop.i18n;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * Stand-in for the maker's utility library: a text with one translation per language.
 */
public class I18nString {
	private final Map<String, String> translations = new LinkedHashMap<>();

	public void setTranslation(final String language, final String text) {
		translations.put(language, text);
	}

	public String getTranslation(final String language) {
		return translations.get(language);
	}

	public Set<String> getLanguages() {
		return translations.keySet();
	}
}

/*
 * Reads a JSON object of language-to-text pairs into an I18nString, the inverse of
 * I18nStringSerializer; the parser must already sit on the object's START_OBJECT token.
 */
package org.evdevia.jackson.rpc2;

import com.fasterxml.jackson.core.JacksonException;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;

import java.io.IOException;

import org.evdevia.util.aop.i18n.I18nString;

public class I18nStringDeserializer extends JsonDeserializer<I18nString> {

	@Override
	public I18nString deserialize(final JsonParser p, final DeserializationContext ctxt) throws IOException, JacksonException {
		final I18nString ret = new I18nString();
		if (p.currentToken() != JsonToken.START_OBJECT)
			throw new IllegalArgumentException("Expected START OBJECT for I18n string.");
		// Each pass lands on a field name, and nextTextValue then moves to its value, returning
		// null unless the value is a JSON string, so {"en": 5} throws; the loop leaves the parser
		// on END_OBJECT, as Jackson expects.
		while (p.nextToken() != JsonToken.END_OBJECT) {
			final String lang = p.currentName();
			final String value = p.nextTextValue();
			if (lang == null || value == null)
				throw new IllegalArgumentException("No value for language [" + lang + "] in I18n string.");
			ret.setTranslation(lang, value);
		}
		return ret;
	}
}

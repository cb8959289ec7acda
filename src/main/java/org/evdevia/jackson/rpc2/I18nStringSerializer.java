/*
 * Writes an I18nString as one flat JSON object that maps each language to its translation, e.g.
 * {"en":"Yes","de":"Ja"}, in the language set's iteration order.
 */
package org.evdevia.jackson.rpc2;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.SerializerProvider;

import java.io.IOException;
import java.util.Set;

import org.evdevia.util.aop.i18n.I18nString;

public class I18nStringSerializer extends JsonSerializer<I18nString> {
	/**
	 * Jackson's SimpleModule.addSerializer(JsonSerializer) reads this to learn which class the
	 * serializer maps.
	 */
	public Class<I18nString> handledType() {
		return I18nString.class;
	}

	@Override
	public void serialize(final I18nString i18nString, final JsonGenerator gen, final SerializerProvider serializers) throws IOException {
		final Set<String> languages = i18nString.getLanguages();
		gen.writeStartObject();
		for (final String language: languages) {
			final String translation = i18nString.getTranslation(language);
			gen.writeFieldName(language);
			gen.writeString(translation);
		}
		gen.writeEndObject();
	}
}

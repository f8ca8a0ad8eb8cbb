// Stand-in for the host platform's I18nText: only what the Back end calls.
// Reads the texts of src/main/resources/com/qualara/messages/<bundle>.properties.
package com.qualara.language;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.ResourceBundle;

public class I18nText {
	private final Locale locale;

	public I18nText(Locale locale) {
		this.locale = locale == null ? Locale.getDefault() : locale;
	}

	// "bundle/key" (a leading "$$" is allowed), e.g. "prms/spss/output_type_invalid".
	public String get(String key) {
		String k = key.startsWith("$$") ? key.substring(2) : key;
		int slash = k.indexOf('/');
		return ResourceBundle.getBundle("com.qualara.messages." + k.substring(0, slash), locale)
				.getString(k.substring(slash + 1));
	}

	// "$$bundle/key;arg;arg" gives the text with the arguments filled in; other strings are returned as they are.
	public String getIfPrefixed(String s) {
		if (!s.startsWith("$$")) return s;
		String[] parts = s.split(";", -1);
		String text = get(parts[0]);
		if (parts.length == 1) return text;
		Object[] args = new Object[parts.length - 1];
		System.arraycopy(parts, 1, args, 0, args.length);
		return MessageFormat.format(text, args);
	}
}

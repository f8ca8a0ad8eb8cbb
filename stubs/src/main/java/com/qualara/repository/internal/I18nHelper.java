// Stand-in for the host platform's I18nHelper: only what the Back end calls.
package com.qualara.repository.internal;

import java.text.MessageFormat;
import java.util.Locale;

import com.qualara.language.I18nText;

public class I18nHelper {
	// key: "$$bundle/key[;arg...]" or "bundle/key"; params, when given, fill {0}, {1}...
	public static String getLocalizedMessage(Locale locale, String key, Object[] params) {
		I18nText text = new I18nText(locale);
		String s = key.startsWith("$$") ? text.getIfPrefixed(key) : text.get(key);
		return params == null || params.length == 0 ? s : MessageFormat.format(s, params);
	}
}

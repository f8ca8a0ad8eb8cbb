// Stand-in for the host platform's StringWorksBase: only what the Back end calls.
package com.qualara.language;

import java.util.Locale;

public class StringWorksBase {
	public static I18nText getI18nText(Locale locale) {
		return new I18nText(locale);
	}
}

// Stand-in for the host platform's UserInfo: the user a work runs for.
package com.qualara.process.scheduling;

import com.qualara.security.core.Subject;

import java.util.Locale;

public class UserInfo {
	private final Subject subject;
	private final Locale locale;

	public UserInfo(Subject subject, Locale locale) {
		this.subject = subject;
		this.locale = locale;
	}

	public Subject getSecuritySubject() {
		return subject;
	}

	public Locale getLocale() {
		return locale;
	}
}

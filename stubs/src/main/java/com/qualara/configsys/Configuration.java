// Stand-in for the host platform's Configuration: a setting is the system property of that name, else the
// entry of the settings file (the file named by the system property "configsys.settings", default
// ./settings.properties), else null.
package com.qualara.configsys;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.Properties;

public class Configuration {
	public static String getPropertyValue(String key) {
		String value = System.getProperty(key);
		if (value != null)
			return value;
		File file = new File(System.getProperty("configsys.settings", "settings.properties"));
		if (!file.isFile())
			return null;
		Properties settings = new Properties();
		try (InputStream in = new FileInputStream(file)) {
			settings.load(in);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		return settings.getProperty(key);
	}
}

package com.torvoria.utils;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/*
 * The service's settings: postprocessor.properties from the jar, or the file named by the system
 * property postprocessor.properties
 */
public class PropertiesManager {
	private Properties properties = new Properties();

	public void init() throws IOException {
		String file = System.getProperty("postprocessor.properties");
		try (InputStream in = file != null ? new FileInputStream(file) : PropertiesManager.class.getResourceAsStream("/postprocessor.properties")) {
			properties.load(in);
		}
	}

	public String getProperty(String key) {
		return properties.getProperty(key);
	}
}

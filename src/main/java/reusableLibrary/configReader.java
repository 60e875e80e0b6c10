/*
 * init_prop builds a new Properties on every call, replacing the shared prop, and returns it so it
 * can be passed straight to dbRepository.init_dbConnection. An IOException is only printed.
 */
package reusableLibrary;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Loads config.properties from the classpath into the static prop.
 */
public class configReader {

	public static Properties prop;

	public Properties init_prop() {
		prop = new Properties();
		try (InputStream ip = configReader.class.getClassLoader().getResourceAsStream("config.properties")) {
			prop.load(ip);
		} catch (IOException e) {
			e.printStackTrace();
		}
		return prop;
	}
}

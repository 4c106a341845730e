package com.branerix.erpln.jca;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Properties;

import standin.Backend;

/**
 * Starts the stand-in backend for a test and writes the connectionpoints.xml that points at it.
 */
public class StandIn implements AutoCloseable {

	public static final String USER = "erpuser";
	public static final String PASSWORD = "secret";

	public final Backend mBackend;
	public final File mFolder;

	public StandIn(File iFolder, String... iSettings) throws IOException {
		mFolder = iFolder;
		Properties settings = new Properties();
		settings.setProperty("users", USER + ":" + PASSWORD + ",:");
		settings.setProperty("companies", "100,200");
		settings.setProperty("files.dir", new File(iFolder, "files").getPath());
		settings.setProperty("tables", "stubs/tables.txt");
		settings.setProperty("socket.port", "0");
		for (int i = 0; i < iSettings.length; i += 2) {
			settings.setProperty(iSettings[i], iSettings[i + 1]);
		}
		mBackend = new Backend(settings);
		mBackend.start();
	}

	/**
	 * Writes a connectionpoints.xml with the given elements inside the root and returns a factory
	 * that reads it.
	 */
	public ConnectionFactoryImpl factory(String iPoints) throws IOException {
		File file = new File(mFolder, "connectionpoints.xml");
		Files.write(file.toPath(), ("<connectionpoints>" + iPoints + "</connectionpoints>").getBytes(StandardCharsets.UTF_8));
		ConnectionFactoryImpl factory = new ConnectionFactoryImpl();
		factory.setLocation(file.getPath());
		return factory;
	}

	/**
	 * A socketout point on the stand-in, with the given attributes of the connectionpoint element.
	 */
	public String socketPoint(String iName, String iAttributes) {
		return "<connectionpoint name='" + iName + "' hostname='localhost' port='" + mBackend.getSocketPort() + "' " + iAttributes + ">"
				+ "<activation type='socketout' bse='/bse' bshell='bshell' company='100' user='" + USER + "' password='"
				+ com.branerix.erpln.util.encryption.PasswordEncryption.getEncryptionPassword(PASSWORD) + "'/></connectionpoint>";
	}

	@Override
	public void close() {
		mBackend.stop();
	}
}

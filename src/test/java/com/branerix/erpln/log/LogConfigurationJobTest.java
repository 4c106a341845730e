/*
 * Checks that Log4jConfigurationManager reads the log file and root level from a log4j.xml, writes
 * changes back to the same file, and that a fresh manager on the saved file sees them. Each test
 * writes its own log4j.xml into a JUnit temporary folder, starting from the shared CONSOLE prefix
 * and closing the root element itself.
 */
package com.branerix.erpln.log;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.stream.Stream;

import org.apache.log4j.Logger;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class LogConfigurationJobTest {

	/** The start of a log4j.xml with a CONSOLE appender. */
	private static final String CONSOLE_CONFIGURATION = "<log4j:configuration xmlns:log4j='http://jakarta.apache.org/log4j/'>"
			+ "<appender name='CONSOLE' class='org.apache.log4j.ConsoleAppender'><param name='Target' value='System.out'/>"
			+ "<layout class='org.apache.log4j.PatternLayout'><param name='ConversionPattern' value='%m%n'/></layout></appender>";

	@TempDir
	File mFolder;

	@Test
	void logFileAndRootLevelAreSavedAndReadBack() throws Exception {
		File config = new File(mFolder, "log4j.xml");
		// The FILE appender carries an Append parameter that the manager is never asked to change,
		// so the later check can see whether a save keeps untouched parameters.
		Files.write(config.toPath(), (CONSOLE_CONFIGURATION
				+ "<appender name='FILE' class='org.apache.log4j.FileAppender'><param name='File' value='old.log'/>"
				+ "<param name='Append' value='true'/>"
				+ "<layout class='org.apache.log4j.PatternLayout'><param name='ConversionPattern' value='%m%n'/></layout></appender>"
				+ "<root><level value='INFO'/><appender-ref ref='CONSOLE'/><appender-ref ref='FILE'/></root>"
				+ "</log4j:configuration>").getBytes(StandardCharsets.UTF_8));
		Log4jConfigurationManager manager = new Log4jConfigurationManager("adapter", config.getPath());
		assertEquals("old.log", manager.getLogFileLocation());
		assertEquals("INFO", manager.getRootLogLevel());

		String logFile = new File(mFolder, "adapter.log").getPath();
		manager.setLogFileLocation(logFile);
		manager.setRootLogLevel("WARN");
		manager.saveLog4jConfiguration();
		// The save must release the configuration file; isOpen reads /proc/self/fd, so this check
		// only works on Linux.
		assertFalse(isOpen(config));
		Log4jConfigurationManager reread = new Log4jConfigurationManager("adapter", config.getPath());
		assertEquals(logFile, reread.getLogFileLocation());
		assertEquals("WARN", reread.getRootLogLevel());
		// The saved text uses double quotes where the input used single ones, so the file is
		// written anew from the parsed document, and the Append parameter must survive that.
		assertTrue(new String(Files.readAllBytes(config.toPath()), StandardCharsets.UTF_8).contains("name=\"Append\" value=\"true\""));

		// An empty location, saved and read back, gives null rather than an empty string.
		reread.setLogFileLocation("");
		reread.saveLog4jConfiguration();
		assertNull(new Log4jConfigurationManager("adapter", config.getPath()).getLogFileLocation());
	}

	/** Whether this process still holds the file open, as Linux lists it. */
	private static boolean isOpen(File iFile) throws IOException {
		// The descriptor links name the resolved path, so a temporary folder reached through a
		// symbolic link would never match without toRealPath.
		Path file = iFile.toPath().toRealPath();
		try (Stream<Path> descriptors = Files.list(Paths.get("/proc/self/fd"))) {
			return descriptors.anyMatch(descriptor -> {
				try {
					return Files.readSymbolicLink(descriptor).equals(file);
				} catch (IOException e) {
					// A descriptor can close between listing and reading its link, which throws;
					// such an entry counts as not being the file.
					return false;
				}
			});
		}
	}

	@Test
	void consoleOnlyFileGetsTheDefaultFileAppenderOnlyWithALogFile() throws Exception {
		File config = new File(mFolder, "log4j.xml");
		Files.write(config.toPath(), (CONSOLE_CONFIGURATION
				+ "<root><level value='INFO'/><appender-ref ref='CONSOLE'/></root>"
				+ "</log4j:configuration>").getBytes(StandardCharsets.UTF_8));
		Log4jConfigurationManager manager = new Log4jConfigurationManager("adapter", config.getPath());
		manager.setRootLogLevel("WARN");
		manager.saveLog4jConfiguration();
		// With no log file set, saving a console-only configuration must leave no FILE appender or
		// reference in the text.
		assertFalse(new String(Files.readAllBytes(config.toPath()), StandardCharsets.UTF_8).contains("FILE"));

		File logFile = new File(mFolder, "added.log");
		// The new manager reads the file saved with root level WARN, so the warn call below passes
		// the root threshold; the save must take effect in the running log4j, since the message
		// has to reach added.log at once.
		manager = new Log4jConfigurationManager("adapter", config.getPath());
		manager.setLogFileLocation(logFile.getPath());
		manager.saveLog4jConfiguration();
		Logger.getLogger(LogConfigurationJobTest.class).warn("logged to the added file");
		assertTrue(new String(Files.readAllBytes(logFile.toPath()), StandardCharsets.UTF_8).contains("logged to the added file"));
	}
}

package com.branerix.erpln.jca;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;

import org.apache.log4j.Logger;

/**
 * Maps a caller's user on a backend to an ERP user and password, read from a map file. Each line
 * holds four fields separated by white space: backend, caller's user, ERP user, ERP password.
 * Empty lines and lines starting with '#' are skipped.
 */
public class PrincipalMap {

	private static Logger LOG = Logger.getLogger(PrincipalMap.class);

	private final URL mUrl;
	private final HashMap<String, PrincipalMapEntry> mEntries = new HashMap<String, PrincipalMapEntry>();

	public PrincipalMap(URL iUrl) {
		mUrl = iUrl;
	}

	/**
	 * Reads the map file.
	 *
	 * @return false when the file cannot be read or holds a line that is not four fields
	 */
	public boolean init() {
		try (BufferedReader reader = new BufferedReader(new InputStreamReader(mUrl.openStream(), StandardCharsets.UTF_8))) {
			String line;
			while ((line = reader.readLine()) != null) {
				line = line.trim();
				if (line.length() == 0 || line.startsWith("#")) {
					continue;
				}
				String[] fields = line.split("\\s+");
				if (fields.length != 4) {
					LOG.error("Invalid line in map file " + mUrl + ": " + fields[0] + " ...");
					return false;
				}
				mEntries.put(key(fields[0], fields[1]), new PrincipalMapEntry(fields[2], fields[3]));
			}
			return true;
		} catch (IOException e) {
			LOG.error("Reading map file " + mUrl + " failed", e);
			return false;
		}
	}

	/**
	 * @return the entry for the user on the backend, or null when there is none
	 */
	public PrincipalMapEntry getEntry(String iBackend, String iUser) {
		return mEntries.get(key(iBackend, iUser));
	}

	private static String key(String iBackend, String iUser) {
		return iBackend + " " + iUser;
	}
}

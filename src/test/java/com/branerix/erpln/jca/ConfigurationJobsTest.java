/*
 * Checks reading, resolving and saving the connection points file, ConnectionSpecImpl equality,
 * and principal mapping in the managed connection factory. File tests write XML into a temporary
 * folder and load it through load. They resolve names with resolve, which builds a spec by name
 * and attaches the manager, so a ResourceException for a bad name comes out of resolve.
 */
package com.branerix.erpln.jca;

import static org.junit.jupiter.api.Assertions.*;

import com.branerix.erpln.util.ConnectionPointsManager;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.resource.ResourceException;
import javax.resource.spi.security.PasswordCredential;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class ConfigurationJobsTest {

	@TempDir
	File mFolder;

	private ConnectionPointsManager load(File iFile) {
		ConnectionPointsManager manager = new ConnectionPointsManager();
		manager.setConnectionPointsLocation(iFile.getPath());
		manager.load();
		return manager;
	}

	private ConnectionSpecImpl resolve(String iName, ConnectionPointsManager iManager) throws ResourceException {
		ConnectionSpecImpl spec = new ConnectionSpecImpl(iName);
		spec.setConnectionPointsManager(iManager);
		return spec;
	}

	@Test
	void connectionPointsResolveAndSaveBack() throws Exception {
		File file = new File(mFolder, "connectionpoints.xml");
		// The file holds the password encoded, and the resolved spec must return it decoded as
		// s3cret.
		String password = com.branerix.erpln.util.encryption.PasswordEncryption.getEncryptionPassword("s3cret");
		Files.write(file.toPath(), ("<connectionpoints>"
				+ "<connectionpoint name='erp' hostname='host1' port='7001' timerdelay='30' maxconnections='2'"
				+ " maxreferences='3' maxthreads='4' forcecleanup='false'>"
				+ "<activation type='baanlogin' bse='/bse' bshell='bshell6' company='100' user='erpuser' password='" + password
				+ "' tenant='ac&amp;me' environment='-set \"A=1 2\"' daemonoptions='-d &apos;&lt;x&gt;&apos;'/></connectionpoint>"
				+ "<alias name='sales' linkto='erp' company='200'/><alias name='chain' linkto='sales'/>"
				+ "</connectionpoints>").getBytes(StandardCharsets.UTF_8));
		ConnectionPointsManager manager = load(file);
		ConnectionSpecImpl spec = resolve("sales", manager);
		assertEquals("host1", spec.getBackend());
		assertEquals(7001, spec.getPort());
		// Host, port, limits and the activation come from the 'erp' point. The 'sales' alias adds
		// company 200 for BDE managers, while the activation's own company stays 100.
		assertEquals(2, spec.getConnectionMethod());
		assertEquals(100, spec.getCompany());
		assertEquals(200, spec.getBdeManagerCompany());
		assertEquals("erpuser", spec.getUser());
		assertEquals("s3cret", spec.getPassword());
		assertEquals("ac&me", spec.getTenant());
		assertEquals("-set \"A=1 2\"", spec.getCommand());
		assertEquals(3, spec.getMaxReferences());
		assertFalse(spec.getForceCleanup());
		// Resolving the point directly must give a spec equal to the one reached through the
		// alias, with the same hash.
		ConnectionSpecImpl plain = resolve("erp", manager);
		assertEquals(spec, plain);
		assertEquals(spec.hashCode(), plain.hashCode());

		// Saving writes the loaded entries back to the same file. The reread spec must match, with
		// the password decoded again and the daemon option entities turned back into quotes and
		// angle brackets.
		manager.save();
		ConnectionSpecImpl reread = resolve("sales", load(file));
		assertEquals(spec, reread);
		assertEquals("s3cret", reread.getPassword());
		assertEquals("-d '<x>'", reread.getDaemonOptions());

		// An alias linking to another alias is refused, as is a name with no entry.
		assertThrows(ResourceException.class, () -> resolve("chain", manager));
		assertThrows(ResourceException.class, () -> resolve("nothing", manager));
	}

	@Test
	void specEqualityIsSymmetricAndAgreesWithTheHash() {
		ConnectionSpecImpl unnamed = new ConnectionSpecImpl();
		ConnectionSpecImpl named = new ConnectionSpecImpl("erp");
		// A spec made with only a name equals one made without, so the name plays no part in
		// equality or hash; inequality with a set backend is checked both ways.
		assertEquals(unnamed, named);
		assertEquals(unnamed.hashCode(), named.hashCode());
		ConnectionSpecImpl withBackend = new ConnectionSpecImpl();
		withBackend.setBackend("host1");
		assertNotEquals(withBackend, unnamed);
		assertNotEquals(unnamed, withBackend);
	}

	@Test
	void aFileThatFailsToParseKeepsTheEntriesBeforeTheFailure() throws Exception {
		File file = new File(mFolder, "broken.xml");
		Files.write(file.toPath(), ("<connectionpoints><connectionpoint name='good' hostname='h' port='1'/>"
				+ "<connectionpoint name='noport' hostname='h'/><connectionpoint name='late' hostname='h' port='2'/>"
				+ "</connectionpoints>").getBytes(StandardCharsets.UTF_8));
		// The entry without a port stops loading, so 'good' before it resolves and 'late' after it
		// is unknown.
		ConnectionPointsManager manager = load(file);
		assertEquals(1, resolve("good", manager).getPort());
		assertThrows(ResourceException.class, () -> resolve("late", manager));
	}

	@Test
	void principalMapMapsCallerToErpUser() throws Exception {
		ManagedConnectionFactoryImpl factory = new ManagedConnectionFactoryImpl();
		factory.setMapFile("principalmap.txt");
		factory.createConnectionFactory();
		ConnectionSpecImpl spec = new ConnectionSpecImpl("localhost", "socketout", 7150, null, null, null, null, -1);

		// principalmap.txt maps the caller webuser to erpuser with password secret; a caller
		// without an entry keeps its own name and password.
		ConnectionSpecImpl mapped = factory.createConnectionConfig(spec, new PasswordCredential("webuser", "web".toCharArray()));
		assertEquals("erpuser", mapped.getUser());
		assertEquals("secret", mapped.getPassword());

		ConnectionSpecImpl unmapped = factory.createConnectionConfig(spec, new PasswordCredential("other", "pw".toCharArray()));
		assertEquals("other", unmapped.getUser());
		assertEquals("pw", unmapped.getPassword());
	}
}

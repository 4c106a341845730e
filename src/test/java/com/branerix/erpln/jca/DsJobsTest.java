/*
 * Starts one StandIn backend for DS log-ins, with a TLS key store and trust store made by keytool,
 * and writes a connectionpoints file that holds one good point per log-in type plus points with
 * bad settings. The file is loaded into a ConnectionFactoryImpl that all tests share. Tests get
 * pooled connections by point name through get, or build ConnectionSpecImpl objects through spec
 * to call ManagedConnectionFactoryImpl and DsSessionLayer directly. The number of lines in the
 * StandIn's ipc_boot.args file shows whether a call logged in again or reused a connection. start
 * must run before the helpers, since point reads the StandIn's DS port and get uses the shared
 * factory.
 */
package com.branerix.erpln.jca;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import javax.resource.ResourceException;
import javax.resource.cci.LocalTransaction;
import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

import com.branerix.erpln.jca.dllclient.Parameter;
import com.branerix.erpln.jca.sqlclient.BaanSQLQuery;
import com.branerix.erpln.protocol.BaanConnectionException;
import com.branerix.erpln.protocol.DsSessionLayer;
import com.branerix.erpln.protocol.SSLStoreParameters;
import com.branerix.erpln.util.encryption.PasswordEncryption;

/**
 * The DS log-ins (rexec on port 512, baanlogin, baanlogin_ssl) against the stand-in, and the jobs
 * run over a DS connection.
 */
public class DsJobsTest {

	/**
	 * One password protects both generated PKCS12 stores; it goes to keytool, to the StandIn and
	 * to the client's trust store setting.
	 */
	static final String STORE_PASSWORD = "changeit";

	/**
	 * Static, so JUnit creates one folder for the whole class; the stores, the connection points
	 * file and the StandIn's files all live here.
	 */
	@TempDir
	static File sFolder;

	static StandIn sStandIn;
	static ConnectionFactoryImpl sFactory;

	@BeforeAll
	static void start() throws Exception {
		String keyStore = new File(sFolder, "standin.p12").getPath();
		String trustStore = new File(sFolder, "trust.p12").getPath();
		String certificate = new File(sFolder, "standin.cer").getPath();
		keytool("-genkeypair", "-alias", "standin", "-keyalg", "EC", "-dname", "CN=localhost", "-validity", "1",
				"-storetype", "PKCS12", "-keystore", keyStore, "-storepass", STORE_PASSWORD);
		keytool("-exportcert", "-alias", "standin", "-keystore", keyStore, "-storepass", STORE_PASSWORD, "-file", certificate);
		// The certificate is imported into a separate trust store, so the client trusts the
		// StandIn only through what setTrustStore is given.
		keytool("-importcert", "-noprompt", "-alias", "standin", "-file", certificate, "-storetype", "PKCS12",
				"-keystore", trustStore, "-storepass", STORE_PASSWORD);
		// The startup errors are given comma-separated, and logInAndDispatchABde expects them back
		// as newline-terminated lines; the DS port is read back later through getDsPort.
		sStandIn = new StandIn(sFolder, "ds.port", "0", "ds.rexec.port", "512", "ds.tenants", "t1",
				"ds.startup.errors", "disk almost full,no printer", "ds.tls.keystore", keyStore, "ds.tls.password", STORE_PASSWORD);
		File points = new File(sFolder, "connectionpoints.xml");
		// The good points are rexec, baanlogin, tenant and ssl, and env adds environment and
		// daemon options. The other points differ from a good one in a single setting: a wrong
		// password for each log-in type, tenant t9 instead of t1, and bshell nosuch.
		Files.write(points.toPath(), ("<connectionpoints>"
				+ point("rexec", "rexec", StandIn.PASSWORD, "") + point("rexecwrong", "rexec", "nope", "")
				+ point("baanlogin", "baanlogin", StandIn.PASSWORD, "") + point("wrongpw", "baanlogin", "nope", "")
				+ point("tenant", "baanlogin", StandIn.PASSWORD, "tenant='t1'") + point("badtenant", "baanlogin", StandIn.PASSWORD, "tenant='t9'")
				+ point("ssl", "baanlogin_ssl", StandIn.PASSWORD, "") + point("badbshell", "baanlogin", StandIn.PASSWORD, "bshell='nosuch'")
				+ point("env", "baanlogin", StandIn.PASSWORD, "environment='-- -set \"A=b c\" x' daemonoptions='-d -- y'")
				+ "</connectionpoints>").getBytes(StandardCharsets.UTF_8));
		// The trust store is set on the managed factory before the connection factory is created,
		// so the ssl point can verify the StandIn's certificate.
		ManagedConnectionFactoryImpl managedFactory = new ManagedConnectionFactoryImpl();
		managedFactory.setTrustStore(trustStore, STORE_PASSWORD);
		sFactory = (ConnectionFactoryImpl) managedFactory.createConnectionFactory();
		sFactory.setLocation(points.getPath());
		// load needs setLocation to have run first, otherwise it has no file to read.
		sFactory.getConnectionPointsManager().load();
	}

	@AfterAll
	static void stop() {
		// Pooled connections are destroyed before the backend they talk to is closed.
		sFactory.destroy();
		sStandIn.close();
	}

	@ParameterizedTest
	@ValueSource(strings = {"rexec", "baanlogin", "tenant", "ssl"})
	void logInAndDispatchABde(String iPoint) throws Exception {
		// Each of the four log-in types must carry a BDE request whose reply echoes the sent
		// document.
		ConnectionImpl connection = get(iPoint);
		String text = StandInTest.reply(connection, "<customer><id>7</id></customer>");
		assertTrue(text.contains("<customer><id>7</id></customer>"), text);
		// the error texts the bshell sent before its daemon reported
		assertEquals("disk almost full\nno printer\n", connection.getStartupMessages());
		connection.close();
	}

	@Test
	void refusedLogInsGiveTheirReason() {
		// Wrong passwords for both log-in types and an unknown tenant are expected to give reason
		// 2, and a missing bshell reason 4, read from the BaanConnectionException cause.
		assertReason(2, "wrongpw");
		assertReason(2, "rexecwrong");
		assertReason(2, "badtenant");
		assertReason(4, "badbshell");
	}

	@Test
	void jobsOverOneDsConnectionAndPoolReuse() throws Exception {
		ConnectionImpl connection = get("baanlogin");
		// This count is taken after the first get, so a later get served from the pool must leave
		// it unchanged.
		int logins = ipcBootLines().size();

		// The DLL call, the SQL query, the file round trip and the local transaction all go over
		// this one DS connection.
		Parameter second = new Parameter("b", Parameter.SCOPE_IN);
		second.setValue(40);
		assertEquals(42, StandInTest.add(connection, second));

		BaanSQLQuery query = new BaanSQLQuery(connection, DocumentBuilderFactory.newInstance().newDocumentBuilder());
		query.setQuery("q1", "select id, name from customers");
		query.execute();
		assertEquals(12, query.getDataset().size());

		byte[] content = "line one\nline two\n".getBytes(StandardCharsets.UTF_8);
		// The file is written in text mode and read back in text mode, and the bytes must come
		// back unchanged.
		try (OutputStream out = connection.openForWrite("ds/out.txt", true)) {
			out.write(content);
		}
		try (InputStream in = connection.openForRead("ds/out.txt", true)) {
			assertArrayEquals(content, in.readAllBytes());
		}

		LocalTransaction transaction = connection.getLocalTransaction();
		transaction.begin();
		transaction.commit();
		// A second commit with no begin in between must be refused.
		assertThrows(ResourceException.class, transaction::commit);
		connection.close();

		// the daemon has reported, so the connection is valid and the pool hands it out again
		get("baanlogin").close();
		// An equal count proves that the second get reused the pooled connection and did not log
		// in again.
		assertEquals(logins, ipcBootLines().size());
	}

	@Test
	void authenticate() throws Exception {
		int logins = ipcBootLines().size();
		ManagedConnectionFactoryImpl managedFactory = new ManagedConnectionFactoryImpl();
		// A fresh managed factory's authenticate performs one real rexec log-in, seen as exactly
		// one more ipc_boot line.
		managedFactory.authenticate(spec("rexec"));
		assertEquals(logins + 1, ipcBootLines().size());
		assertThrows(ResourceException.class, () -> managedFactory.authenticate(spec("wrongpw")));

		// a validated baanlogin socket is kept for connect: the port no longer matters
		DsSessionLayer session = new DsSessionLayer(new SSLStoreParameters());
		ConnectionSpecImpl spec = spec("baanlogin");
		session.validate(spec);
		// Port 1 would refuse a new connection, so the connect that follows can only succeed on
		// the socket that validate kept.
		spec.setPort(1);
		session.connect(spec);
		assertTrue(session.isValid());
		session.close();
	}

	@Test
	void aFailedSetUpIsNotReusedAndTheTlsLoginChecksTheHostName() throws Exception {
		DsSessionLayer session = new DsSessionLayer(new SSLStoreParameters());
		// The same session first fails with reason 4 and then must connect to a good point,
		// showing that the failed setup is not kept.
		assertEquals(4, assertThrows(BaanConnectionException.class, () -> session.connect(spec("badbshell"))).getReason());
		session.connect(spec("baanlogin"));
		assertTrue(session.isValid());
		session.close();

		// the stand-in's certificate is issued for localhost, not for its address
		ConnectionSpecImpl byAddress = spec("ssl");
		byAddress.setBackend("127.0.0.1");
		ResourceException e = assertThrows(ResourceException.class, () -> sFactory.getConnection(byAddress));
		assertEquals(5, ((BaanConnectionException) e.getCause()).getReason());
	}

	@Test
	void environmentAndDaemonOptionsReachIpcBoot() throws Exception {
		get("env").close();
		List<String> lines = ipcBootLines();
		// The last ipc_boot line belongs to the env log-in, and its fields are tab-separated. From
		// field 10 on, the leading -- of the environment is dropped, the quoted "A=b c" becomes
		// one argument with its space kept, the BSHELL_TAG setting and the daemon name follow, and
		// the daemon options come last with their -- kept.
		List<String> arguments = Arrays.asList(lines.get(lines.size() - 1).split("\t"));
		assertEquals(List.of("-nodebug", "-set", "A=b c", "x", "-set", "BSHELL_TAG=bshell", "ottstpjcadaemon", "-d", "--", "y"),
				arguments.subList(10, arguments.size()));
	}

	/**
	 * Builds one connectionpoint element for localhost on the StandIn's DS port, with company 100,
	 * StandIn.USER and the encrypted password. bshell='bshell' is appended only when the
	 * attributes do not already set a bshell, so badbshell keeps 'nosuch' and never gets two
	 * bshell attributes.
	 */
	static String point(String iName, String iType, String iPassword, String iAttributes) {
		return "<connectionpoint name='" + iName + "' hostname='localhost' port='" + sStandIn.mBackend.getDsPort()
				+ "' timerdelay='30'><activation type='" + iType + "' bse='/bse' company='100' user='"
				+ StandIn.USER + "' password='" + PasswordEncryption.getEncryptionPassword(iPassword) + "' "
				+ (iAttributes.contains("bshell=") ? iAttributes : iAttributes + " bshell='bshell'")
				+ "/></connectionpoint>";
	}

	static ConnectionImpl get(String iPoint) throws ResourceException {
		// Goes through the shared factory, so its pool applies and a connection may be reused.
		return (ConnectionImpl) sFactory.getConnection(new ConnectionSpecImpl(iPoint));
	}

	static ConnectionSpecImpl spec(String iPoint) throws ResourceException {
		ConnectionSpecImpl spec = new ConnectionSpecImpl(iPoint);
		// The points manager is attached so that calls made outside the factory can resolve the
		// point name.
		spec.setConnectionPointsManager(sFactory.getConnectionPointsManager());
		return spec;
	}

	static void assertReason(int iReason, String iPoint) {
		ResourceException e = assertThrows(ResourceException.class, () -> get(iPoint), iPoint);
		// The cause must be a BaanConnectionException; any other cause fails the test with a
		// ClassCastException.
		assertEquals(iReason, ((BaanConnectionException) e.getCause()).getReason(), iPoint);
	}

	/** One line per ipc_boot exchange the stand-in has had. */
	static List<String> ipcBootLines() throws Exception {
		File file = new File(sFolder, "files/ipc_boot.args");
		// Before any ipc_boot exchange the file does not exist, so the count starts at zero.
		return file.exists() ? Files.readAllLines(file.toPath()) : List.of();
	}

	static void keytool(String... iArguments) throws Exception {
		String[] command = new String[iArguments.length + 1];
		// Runs the keytool of the JDK that runs the tests.
		command[0] = System.getProperty("java.home") + "/bin/keytool";
		System.arraycopy(iArguments, 0, command, 1, iArguments.length);
		// Standard error is merged into standard output and read in full before waitFor, so one
		// stream holds all the text, and that text becomes the message when the exit code is not
		// zero.
		Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
		String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		assertEquals(0, process.waitFor(), output);
	}
}

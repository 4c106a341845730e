/*
 * Runs the HTTP log-ins against the StandIn's HTTP front end. The settings and points hooks of
 * StandInTest give the backend an HTTP port, a five-second session timeout and a bearer token, and
 * define three connection points plus an alias. Each connection point's hostname is the full URL,
 * with port 0. The tests read open web sessions and pings from HttpFrontEnd's counters, and take
 * failure reasons from the BaanConnectionException cause.
 */
package com.branerix.erpln.jca;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import javax.resource.ResourceException;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;

import com.branerix.erpln.jca.dllclient.Parameter;
import com.branerix.erpln.protocol.BaanConnectionException;
import com.branerix.erpln.protocol.HttpClient;
import com.branerix.erpln.protocol.SSLStoreParameters;
import com.branerix.erpln.util.encryption.PasswordEncryption;

import standin.HttpFrontEnd;

public class HttpJobsTest extends StandInTest {

	/**
	 * The StandIn accepts this token, and the oauth2 test's callback returns it.
	 */
	static final String TOKEN = "bearer-token-1";

	@Override
	String[] settings() {
		// The five-second http.timeout is what pingsAtHalfTheSessionTimeout measures the main
		// front end's pings against.
		return new String[] {"http.port", "0", "http.timeout", "5", "token", TOKEN};
	}

	@Override
	String points() {
		// erp allows one connection shared by up to five references. erp200 links to erp with
		// company 200, so it uses the same web session. idle has a 30-second timerdelay, so a
		// closed connection stays pooled.
		return point(mStandIn, "erp", "http_basic", "maxconnections='1' maxreferences='5'")
				+ point(mStandIn, "erpauth", "http_oauth2", "")
				+ point(mStandIn, "idle", "http_basic", "timerdelay='30'")
				+ "<alias name='erp200' linkto='erp' company='200'/>";
	}

	static String url(StandIn iStandIn) {
		return "http://localhost:" + iStandIn.mBackend.getHttpPort() + "/ln";
	}

	static String point(StandIn iStandIn, String iName, String iType, String iAttributes) {
		// The URL goes into hostname with port 0, and bse and bshell are left empty.
		return "<connectionpoint name='" + iName + "' hostname='" + url(iStandIn) + "' port='0' " + iAttributes + ">"
				+ "<activation type='" + iType + "' bse='' bshell='' company='100' user='" + StandIn.USER + "' password='"
				+ PasswordEncryption.getEncryptionPassword(StandIn.PASSWORD) + "'/></connectionpoint>";
	}

	static ConnectionSpecImpl spec(String iPoint) {
		ConnectionSpecImpl spec = new ConnectionSpecImpl(iPoint);
		// An application name is always set, because getConnection without one fails with "Missing
		// Application name".
		spec.setApplication("http-jobs-test");
		return spec;
	}

	/** An http_basic spec for the stand-in, set without a connection point. */
	ConnectionSpecImpl basicSpec() {
		// Built without a connection point, for company 100 at port 0, so authenticate and
		// HttpClient can use it without the factory's points.
		ConnectionSpecImpl spec = new ConnectionSpecImpl(url(mStandIn), "http_basic", 0, "", "", null, null, 100);
		spec.setUser(StandIn.USER);
		spec.setPassword(StandIn.PASSWORD);
		spec.setApplication("http-jobs-test");
		return spec;
	}

	HttpFrontEnd frontEnd() {
		return mStandIn.mBackend.getHttpFrontEnd();
	}

	static BaanConnectionException cause(Executable iCall) {
		ResourceException e = assertThrows(ResourceException.class, iCall);
		// Unwraps the cause of the ResourceException; a cause of any other type fails the test
		// with a ClassCastException.
		return (BaanConnectionException) e.getCause();
	}

	@Test
	void basicSessionWithBdeDllFilesAndSharedCompany() throws Exception {
		ConnectionImpl connection = (ConnectionImpl) mFactory.getConnection(spec("erp"));
		assertEquals(StandIn.USER, connection.getMetaData().getUserName());
		String answer = reply(connection, "<customer><id>7</id></customer>");
		assertTrue(answer.contains("company=\"100\"") && answer.contains("<customer><id>7</id></customer>"), answer);
		// An unclosed element must make the dispatch throw a BDEException with a non-zero return
		// value.
		BDEException bde = assertThrows(BDEException.class, () -> reply(connection, "<not-closed>"));
		assertNotEquals(0, bde.getReturnValue());

		// Because the parameter is IN_OUT, the call returns 42 and also writes 80 back into b.
		Parameter b = new Parameter("b", Parameter.SCOPE_IN_OUT);
		b.setValue(40);
		assertEquals(42, add(connection, b));
		assertEquals(80, b.getIntValue());

		byte[] text = "first line\nsecond line\n".getBytes(StandardCharsets.UTF_8);
		try (OutputStream out = connection.openForWrite("http/upload.txt", true)) {
			out.write(text);
		}
		try (InputStream in = connection.openForRead("http/upload.txt", true)) {
			assertArrayEquals(text, in.readAllBytes());
		}
		// A missing server file must fail with a message that names the file.
		IOException missing = assertThrows(IOException.class, () -> connection.openForRead("http/missing.txt", false));
		assertTrue(missing.getMessage().contains("missing.txt"), missing.getMessage());

		// the alias opens a handler for company 200 on the same web session
		ConnectionImpl other = (ConnectionImpl) mFactory.getConnection(spec("erp200"));
		assertTrue(reply(other, "<a/>").contains("company=\"200\""));
		// Both handlers share a single web session; closing the first leaves the second working,
		// and the session count only reaches 0 after both are closed.
		assertEquals(1, frontEnd().getSessions());
		connection.close();
		assertTrue(reply(other, "<b/>").contains("<b/>"));
		other.close();
		assertEquals(0, frontEnd().getSessions());
	}

	@Test
	void credentialsAndApplicationAreChecked() throws Exception {
		ManagedConnectionFactoryImpl managedFactory = new ManagedConnectionFactoryImpl();
		ConnectionSpecImpl spec = basicSpec();
		managedFactory.authenticate(spec);
		// authenticate logs in and then ends its web session, so no session is left open.
		assertEquals(0, frontEnd().getSessions());

		spec.setPassword("wrong");
		BaanConnectionException wrong = cause(() -> managedFactory.authenticate(spec));
		assertEquals("Authentication failure", wrong.getMessage());
		assertEquals(2, wrong.getReason());

		// No application name is set here, so the request fails before any log-in.
		BaanConnectionException noApplication = cause(() -> mFactory.getConnection(new ConnectionSpecImpl("erp")));
		assertEquals("Missing Application name", noApplication.getMessage());
	}

	@Test
	void oauth2TokenFromTheCallback() throws Exception {
		ConnectionSpecImpl spec = spec("erpauth");
		spec.setOAuth2Callback(() -> TOKEN);
		ConnectionImpl connection = (ConnectionImpl) mFactory.getConnection(spec);
		assertTrue(reply(connection, "<order/>").contains("<order/>"));
		connection.close();

		ConnectionSpecImpl empty = spec("erpauth");
		// An empty token from the callback must be refused with reason 2.
		empty.setOAuth2Callback(() -> "");
		assertEquals(2, cause(() -> mFactory.getConnection(empty)).getReason());
	}

	@Test
	void serverErrorDocumentGivesItsReason() throws Exception {
		ConnectionSpecImpl spec = spec("erp");
		// Company 300 is not served, so the server's error document must surface as reason 6 with
		// a message that names 300.
		spec.setCompany(300);
		BaanConnectionException e = cause(() -> mFactory.getConnection(spec));
		assertEquals(6, e.getReason());
		assertTrue(e.getMessage().contains("300"), e.getMessage());
	}

	@Test
	void pingsAtHalfTheSessionTimeout() throws Exception {
		File folder = new File(mFolder, "short");
		folder.mkdirs();
		// A second StandIn with a 4-second timeout runs in its own subfolder, so its files and
		// counters stay apart from the main one.
		try (StandIn shortTimeout = new StandIn(folder, "http.port", "0", "http.timeout", "4")) {
			ConnectionFactoryImpl shortFactory = shortTimeout.factory(point(shortTimeout, "short", "http_basic", ""));
			ConnectionImpl longer = (ConnectionImpl) mFactory.getConnection(spec("erp"));
			ConnectionImpl shorter = (ConnectionImpl) shortFactory.getConnection(spec("short"));
			// a client that connects again pings on the new session's timer only
			HttpClient client = new HttpClient(basicSpec(), new SSLStoreParameters());
			client.connect();
			client.connect();
			// After three seconds the main front end must have exactly two pings, one for longer
			// and one for the client's second session. The short StandIn must show none, and its
			// connection must still answer.
			Thread.sleep(3000);
			assertEquals(2, frontEnd().getPings());
			client.close("");
			assertEquals(0, shortTimeout.mBackend.getHttpFrontEnd().getPings());
			assertTrue(reply(shorter, "<c/>").contains("<c/>"));
			longer.close();
			shorter.close();
			shortFactory.destroy();
		}
	}

	@Test
	void closeWithTheServerGoneEndsTheSession() throws Exception {
		HttpClient client = new HttpClient(basicSpec(), new SSLStoreParameters());
		client.connect();
		// The backend is closed before the client, and close must still leave the client
		// disconnected.
		mStandIn.close();
		client.close("");
		assertFalse(client.isConnected());
	}

	@Test
	void idleConnectionWhoseSessionEndedIsNotReused() throws Exception {
		((ConnectionImpl) mFactory.getConnection(spec("idle"))).close();
		assertEquals(0, frontEnd().getSessions());
		ConnectionImpl again = (ConnectionImpl) mFactory.getConnection(spec("idle"));
		assertTrue(reply(again, "<d/>").contains("<d/>"));
		again.close();
	}
}

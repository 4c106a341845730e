/*
 * Runs the outbound socket jobs against the StandIn backend in two ways: through ConnectionImpl
 * from the StandInTest factory, using point erp and its alias nocompany, and directly through
 * SocketSessionLayer and JcaHandler, using socketSpec, which needs no connection point. Failures
 * are checked through the BaanConnectionException found in each exception's cause chain. Some
 * tests close the StandIn partway through to check how requests fail once the backend has gone.
 */
package com.branerix.erpln.jca;

import static org.junit.jupiter.api.Assertions.*;

import com.branerix.erpln.protocol.BaanConnectionException;
import com.branerix.erpln.protocol.JcaHandler;
import com.branerix.erpln.protocol.SocketSessionLayer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import javax.resource.ResourceException;
import javax.resource.cci.ConnectionMetaData;
import javax.resource.cci.LocalTransaction;

import org.junit.jupiter.api.Test;

/**
 * The outbound jobs over a plain socket, against the stand-in backend.
 */
public class SocketJobsTest extends StandInTest {

	@Override
	String points() {
		// The alias switches erp to company 300, which the backend does not serve, so opening it
		// fails with "Company not available".
		return mStandIn.socketPoint("erp", "") + "<alias name='nocompany' linkto='erp' company='300'/>";
	}

	private ConnectionImpl connect() throws ResourceException {
		return get("erp");
	}

	static BaanConnectionException cause(ResourceException iException) {
		// Walks down the cause chain to the first BaanConnectionException; the chain must contain
		// one.
		Throwable cause = iException;
		while (!(cause instanceof BaanConnectionException)) {
			cause = cause.getCause();
		}
		return (BaanConnectionException) cause;
	}

	@Test
	void connectGivesTheInitReplysMetaData() throws Exception {
		ConnectionImpl connection = connect();
		ConnectionMetaData metaData = connection.getMetaData();
		// Product name, version and user come from the backend's init reply, and the 1.7 spec
		// version comes from the factory's own metadata.
		assertEquals("ERP LN stand-in", metaData.getEISProductName());
		assertEquals("10.7", metaData.getEISProductVersion());
		assertEquals(StandIn.USER, metaData.getUserName());
		assertEquals("1.7", mFactory.getMetaData().getSpecVersion());
		connection.close();
	}

	@Test
	void wrongPasswordAndMissingCompanyFail() {
		ConnectionSpecImpl spec = new ConnectionSpecImpl("erp");
		// The user and password on the spec replace the point's credentials, which is why the
		// wrong password reaches the log-in.
		spec.setUser(StandIn.USER);
		spec.setPassword("wrong");
		BaanConnectionException login = cause(assertThrows(ResourceException.class, () -> mFactory.getConnection(spec)));
		assertTrue(login.getMessage().contains("Authentication failure"), login.getMessage());

		BaanConnectionException open = cause(assertThrows(ResourceException.class,
				() -> mFactory.getConnection(new ConnectionSpecImpl("nocompany"))));
		assertTrue(open.getMessage().contains("Company not available"), open.getMessage());
	}

	@Test
	void bdeDispatchThroughCci() throws Exception {
		ConnectionImpl connection = connect();
		String text = reply(connection, "<customer><id>7</id></customer>");
		assertTrue(text.contains("<customer><id>7</id></customer>") && text.contains("company=\"100\""), text);

		// Malformed XML gives return value 1 and a response body that carries the parser's "not
		// well-formed" text; after close, even a valid dispatch is refused.
		BDEException error = assertThrows(BDEException.class, () -> dispatch(connection, "<customer>"));
		assertEquals(1, error.getReturnValue());
		assertTrue(new String(error.getResponse(), StandardCharsets.UTF_8).contains("not well-formed"));
		connection.close();
		assertThrows(ResourceException.class, () -> dispatch(connection, "<customer/>"));
	}

	@Test
	void lostConnectionFailsItsRequests() throws Exception {
		ConnectionImpl connection = connect();
		mStandIn.close();
		// Waits up to 100 × 20 ms = 2 s for the connection to notice that the backend has gone,
		// then expects reason 5 on the next dispatch.
		for (int i = 0; i < 100 && connection.isRunning(); i++) {
			Thread.sleep(20);
		}
		assertEquals(5, cause(assertThrows(ResourceException.class, () -> dispatch(connection, "<a/>"))).getReason());
	}

	private ConnectionSpecImpl socketSpec() {
		// Points at the backend's socket port with company -1, without a connection point.
		ConnectionSpecImpl spec = new ConnectionSpecImpl("localhost", "socketout", mStandIn.mBackend.getSocketPort(), null, null, null, null, -1);
		spec.setUser(StandIn.USER);
		spec.setPassword(StandIn.PASSWORD);
		return spec;
	}

	private SocketSessionLayer connectSession() throws BaanConnectionException {
		SocketSessionLayer session = new SocketSessionLayer();
		session.connect(socketSpec());
		return session;
	}

	@Test
	void bodDispatchThroughTheSessionLayer() throws Exception {
		SocketSessionLayer session = connectSession();
		JcaHandler handler = session.getBdeManager(-1);
		assertEquals(0, handler.dispatchBOD("<header/>".getBytes(), "<SyncItem><id>1</id></SyncItem>".getBytes()));
		// A malformed BOD must give a non-zero return value, just as a well-formed one gives 0.
		assertNotEquals(0, handler.dispatchBOD("<header/>".getBytes(), "<SyncItem>".getBytes()));
		session.close();
	}

	@Test
	void requestThroughAClosedManagerLeavesTheOtherOnItsSocket() throws Exception {
		SocketSessionLayer session = connectSession();
		JcaHandler closed = session.getBdeManager(-1);
		JcaHandler other = session.getBdeManager(-1);
		// Two managers share one session socket; closing one makes its own requests fail with
		// reason 6, while the other still dispatches with 0.
		closed.close();
		assertEquals(6, assertThrows(BaanConnectionException.class,
				() -> closed.dispatchBOD("<header/>".getBytes(), "<SyncItem/>".getBytes())).getReason());
		assertEquals(0, other.dispatchBDE("tccom.customer", "show", "<customer/>".getBytes()).getReturnValue());
		session.close();
	}

	private static String readAll(InputStream iStream) throws IOException {
		// The stream passed in is closed once it has been read.
		try (InputStream in = iStream) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	@Test
	void serverFilesAreWrittenAndReadBack() throws Exception {
		ConnectionImpl connection = connect();
		String text = "line 1\nline 2\n".repeat(2000);
		for (boolean textMode : new boolean[] {false, true}) {
			try (OutputStream out = connection.openForWrite("out/data" + textMode + ".txt", textMode)) {
				out.write(text.getBytes(StandardCharsets.UTF_8));
			}
			assertEquals(text, readAll(connection.openForRead("out/data" + textMode + ".txt", textMode)));
		}
		assertThrows(IOException.class, () -> connection.openForRead("missing.txt", false));

		// The third argument makes the read poll for a file that does not exist yet. The file is
		// written outside files/ and then moved there atomically, so the poll never sees partial
		// content and reads "arrived".
		InputStream polled = connection.openForRead("late.txt", true, true);
		File temporary = new File(mFolder, "late.tmp");
		Files.write(temporary.toPath(), "arrived".getBytes(StandardCharsets.UTF_8));
		Files.move(temporary.toPath(), new File(mFolder, "files/late.txt").toPath(), StandardCopyOption.ATOMIC_MOVE);
		assertEquals("arrived", readAll(polled));
		connection.close();
	}

	@Test
	void localTransactions() throws Exception {
		ConnectionImpl connection = connect();
		LocalTransaction transaction = connection.getLocalTransaction();
		transaction.begin();
		transaction.commit();
		transaction.begin();
		transaction.rollback();
		// After rollback there is no open transaction, so commit must fail.
		assertThrows(ResourceException.class, transaction::commit);
		connection.close();
	}

	@Test
	void externalActivationConnectsBySocket() throws Exception {
		int port = mStandIn.mBackend.getSocketPort();
		// The resolver maps EA:start to a TCP URL on the backend's socket port and every other
		// type to an HTTP URL. The points' hostname and port therefore play no part: ea connects
		// by socket and bad fails.
		ConnectionFactoryImpl factory = new ConnectionFactoryImpl(iType -> iType.equals("EA:start") ? "tcp://localhost:" + port : "http://nowhere");
		File file = new File(mFolder, "ea.xml");
		Files.write(file.toPath(), ("<connectionpoints><connectionpoint name='ea' hostname='unused' port='1'>"
				+ "<activation type='EA:start' bse='/bse' bshell='bshell'/></connectionpoint>"
				+ "<connectionpoint name='bad' hostname='unused' port='1'>"
				+ "<activation type='EA:other' bse='/bse' bshell='bshell'/></connectionpoint></connectionpoints>").getBytes());
		factory.setLocation(file.getPath());
		ConnectionImpl connection = (ConnectionImpl) factory.getConnection(new ConnectionSpecImpl("ea"));
		assertEquals(0, dispatch(connection, "<ping/>").getReturnValue());
		connection.close();
		assertThrows(ResourceException.class, () -> factory.getConnection(new ConnectionSpecImpl("bad")));
		factory.destroy();
	}

	@Test
	void authenticateOpensTheSocket() throws Exception {
		ManagedConnectionFactoryImpl factory = new ManagedConnectionFactoryImpl();
		ConnectionSpecImpl spec = socketSpec();
		// authenticate opens a real socket, so once the backend is closed the same call fails.
		factory.authenticate(spec);
		mStandIn.close();
		assertThrows(ResourceException.class, () -> factory.authenticate(spec));
	}

	@Test
	void validatedSocketIsClosedAndAConnectAfterValidateServes() throws Exception {
		// A bare ServerSocket plays the backend so the validated socket can be watched. After
		// session.close, a read must return -1 within 5 s, showing that the socket validate opened
		// was closed.
		try (ServerSocket backend = new ServerSocket(0)) {
			SocketSessionLayer session = new SocketSessionLayer();
			session.validate(new ConnectionSpecImpl("localhost", "socketout", backend.getLocalPort(), null, null, null, null, -1));
			try (Socket validated = backend.accept()) {
				session.close();
				validated.setSoTimeout(5000);
				assertEquals(-1, validated.getInputStream().read());
			}
		}

		SocketSessionLayer session = new SocketSessionLayer();
		// Against the real backend, a connect after validate gives a session that can serve a
		// dispatch.
		session.validate(socketSpec());
		session.connect(socketSpec());
		assertEquals(0, session.getBdeManager(-1).dispatchBDE("tccom.customer", "show", "<customer/>".getBytes()).getReturnValue());
		session.close();
	}
}

package com.branerix.erpln.jca;

import com.branerix.erpln.jca.dllclient.BaanDLLCall;
import com.branerix.erpln.jca.dllclient.Parameter;

import java.io.File;
import java.nio.charset.StandardCharsets;

import javax.resource.ResourceException;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.io.TempDir;

/**
 * A test against the stand-in backend, started for each test with the connection points the test
 * names, and a factory that reads them.
 */
public abstract class StandInTest {

	@TempDir
	File mFolder;

	StandIn mStandIn;
	ConnectionFactoryImpl mFactory;

	/**
	 * Settings added to the stand-in's, as name, value pairs.
	 */
	String[] settings() {
		return new String[0];
	}

	/**
	 * The elements of the connectionpoints.xml.
	 */
	abstract String points();

	@BeforeEach
	void start() throws Exception {
		mStandIn = new StandIn(mFolder, settings());
		mFactory = mStandIn.factory(points());
	}

	@AfterEach
	void stop() {
		mFactory.destroy();
		mStandIn.close();
	}

	ConnectionImpl get(String iPoint) throws ResourceException {
		return (ConnectionImpl) mFactory.getConnection(new ConnectionSpecImpl(iPoint));
	}

	static BDEResponseRecord dispatch(ConnectionImpl iConnection, String iRequest) throws ResourceException {
		InteractionSpecBde spec = new InteractionSpecBde();
		spec.setBdeName("tccom.customer");
		spec.setBdeMethod("show");
		BDERequestRecord request = new BDERequestRecord();
		request.setData(iRequest.getBytes(StandardCharsets.UTF_8));
		return (BDEResponseRecord) iConnection.createInteraction().execute(spec, request);
	}

	static String reply(ConnectionImpl iConnection, String iRequest) throws ResourceException {
		return new String(dispatch(iConnection, iRequest).getResponse(), StandardCharsets.UTF_8);
	}

	/**
	 * Calls a DLL function of the stand-in with a = 2 and the given second parameter; the stand-in
	 * returns the sum of the numeric inputs.
	 */
	static int add(ConnectionImpl iConnection, Parameter iSecond) throws Exception {
		BaanDLLCall call = new BaanDLLCall(iConnection, null);
		call.setDLL("ottdllsum");
		call.setFunction("add");
		call.setReturnType(Parameter.TYPE_INT);
		Parameter first = new Parameter("a", Parameter.SCOPE_IN);
		first.setValue(2);
		call.setParameters(new Parameter[] {first, iSecond});
		call.execute();
		return call.getReturnIntValue();
	}
}

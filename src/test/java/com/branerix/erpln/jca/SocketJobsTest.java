package com.branerix.erpln.jca;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.charset.StandardCharsets;

import javax.resource.cci.Interaction;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class SocketJobsTest {

	@TempDir
	File mFolder;

	StandIn mStandIn;
	ConnectionFactoryImpl mFactory;

	@BeforeEach
	void start() throws Exception {
		mStandIn = new StandIn(mFolder);
		mFactory = mStandIn.factory(mStandIn.socketPoint("erp", ""));
	}

	@AfterEach
	void stop() {
		mFactory.destroy();
		mStandIn.close();
	}

	@Test
	void bdeDispatchThroughCci() throws Exception {
		ConnectionImpl connection = (ConnectionImpl) mFactory.getConnection(new ConnectionSpecImpl("erp"));
		Interaction interaction = connection.createInteraction();
		InteractionSpecBde spec = new InteractionSpecBde();
		spec.setBdeName("tccom.customer");
		spec.setBdeMethod("show");
		BDERequestRecord request = new BDERequestRecord();
		request.setData("<customer><id>7</id></customer>".getBytes(StandardCharsets.UTF_8));
		BDEResponseRecord response = (BDEResponseRecord) interaction.execute(spec, request);
		String text = new String(response.getResponse(), StandardCharsets.UTF_8);
		assertTrue(text.contains("<customer><id>7</id></customer>"), text);
		assertEquals("ERP LN stand-in", connection.getMetaData().getEISProductName());
		connection.close();
	}
}

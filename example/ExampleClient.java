/*
 * Goes through the CCI client API in a fixed order: set the factory's location before
 * getConnection, build the spec and the record before execute, and close the handle before
 * destroying the factory. The request is encoded as UTF-8 and the response is decoded as UTF-8.
 */
import com.branerix.erpln.jca.BDERequestRecord;
import com.branerix.erpln.jca.BDEResponseRecord;
import com.branerix.erpln.jca.ConnectionFactoryImpl;
import com.branerix.erpln.jca.ConnectionSpecImpl;
import com.branerix.erpln.jca.InteractionSpecBde;

import java.nio.charset.StandardCharsets;

import javax.resource.cci.Connection;

/**
 * Example caller: loads example/connectionpoints.xml, gets a connection to the point "erp",
 * dispatches one BDE, prints the response and closes.
 */
public class ExampleClient {

	public static void main(String[] iArgs) throws Exception {
		ConnectionFactoryImpl factory = new ConnectionFactoryImpl();
		factory.setLocation(iArgs.length > 0 ? iArgs[0] : "example/connectionpoints.xml");
		Connection connection = factory.getConnection(new ConnectionSpecImpl("erp"));

		InteractionSpecBde spec = new InteractionSpecBde();
		spec.setBdeName("tccom.customer");
		spec.setBdeMethod("show");
		BDERequestRecord request = new BDERequestRecord();
		request.setData("<customer><id>7</id></customer>".getBytes(StandardCharsets.UTF_8));
		// Execute takes only an input record and returns the output record, so the cast relies on
		// the interaction answering a BDE spec with a BDEResponseRecord.
		BDEResponseRecord response = (BDEResponseRecord) connection.createInteraction().execute(spec, request);
		System.out.println("BDE response: " + new String(response.getResponse(), StandardCharsets.UTF_8));

		// The handle is closed before destroying the factory that created it.
		connection.close();
		factory.destroy();
	}
}

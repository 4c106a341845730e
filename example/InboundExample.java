import com.branerix.erpln.jca.ActivationSpecImpl;
import com.branerix.erpln.jca.BDEConsumer;
import com.branerix.erpln.jca.ResourceAdapterImpl;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;

import javax.resource.spi.endpoint.MessageEndpoint;
import javax.resource.spi.endpoint.MessageEndpointFactory;
import javax.transaction.xa.XAResource;

/**
 * Plays a JCA container's part for inbound BDE events: activates one endpoint on the port given
 * as argument, which prints each event and returns 0, then waits for events until killed.
 */
public class InboundExample {

	public static void main(String[] iArgs) throws Exception {
		ActivationSpecImpl spec = new ActivationSpecImpl();
		spec.setPort(Integer.parseInt(iArgs[0]));
		spec.validate();
		new ResourceAdapterImpl().endpointActivation(new PrintingFactory(), spec);
		System.out.println("Waiting for BDE events on port " + spec.getPort() + "; stop with Ctrl-C");
		Thread.currentThread().join();
	}

	/**
	 * Each endpoint is a proxy implementing BDEConsumer and MessageEndpoint, as a container's.
	 */
	static class PrintingFactory implements MessageEndpointFactory {

		public MessageEndpoint createEndpoint(XAResource iResource) {
			return (MessageEndpoint) Proxy.newProxyInstance(InboundExample.class.getClassLoader(),
					new Class<?>[] { BDEConsumer.class, MessageEndpoint.class }, (proxy, method, args) -> {
						if (!method.getName().equals("onBDEMessage")) {
							return null;
						}
						System.out.println("Event: " + new String((byte[]) args[0], StandardCharsets.UTF_8));
						return 0;
					});
		}

		public MessageEndpoint createEndpoint(XAResource iResource, long iTimeout) {
			return createEndpoint(iResource);
		}

		public boolean isDeliveryTransacted(Method iMethod) {
			return false;
		}

		public String getActivationName() {
			return "InboundExample";
		}

		public Class<?> getEndpointClass() {
			return BDEConsumer.class;
		}
	}
}

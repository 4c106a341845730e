/*
 * Drives ResourceAdapterImpl's inbound path. endpointActivation opens a listener on a free port,
 * and Publisher sends events to it over a socket. Each event is acknowledged with the value that
 * an endpoint returned, and publish returns those values as a list. The factory helper stands in
 * for a container: it records received events and counts releases. The adapter is stopped after
 * every test.
 */
package com.branerix.erpln.jca;

import static org.junit.jupiter.api.Assertions.*;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.ConnectException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicInteger;

import javax.resource.spi.UnavailableException;
import javax.resource.spi.endpoint.MessageEndpoint;
import javax.resource.spi.endpoint.MessageEndpointFactory;
import javax.transaction.xa.XAResource;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import com.branerix.erpln.protocol.BaanConnectionException;
import com.branerix.erpln.protocol.SockListener;

import standin.Publisher;

public class InboundJobsTest {

	/**
	 * JUnit makes a new instance for each test, so each test has its own adapter and release
	 * count.
	 */
	ResourceAdapterImpl mAdapter = new ResourceAdapterImpl();
	/**
	 * The endpoints released so far.
	 */
	AtomicInteger mReleased = new AtomicInteger();

	@AfterEach
	void stop() {
		// Stopping the adapter ends its listeners, so no port stays bound into the next test.
		mAdapter.stop();
	}

	@Test
	void publishedEventsReachTheEndpointUntilDeactivation() throws Exception {
		ActivationSpecImpl spec = spec();
		Vector<String> received = new Vector<String>();
		MessageEndpointFactory factory = factory(received);
		mAdapter.endpointActivation(factory, spec);

		// The endpoint returns how many events it has seen, so the acknowledgements are 1 and 2.
		// Two releases show that each event got its own endpoint, which was released afterwards.
		assertEquals(List.of(1, 2), Publisher.publish("localhost", spec.getPort(), List.of(bytes("<a/>"), bytes("<b/>"))));
		assertEquals(List.of("<a/>", "<b/>"), received);
		assertEquals(2, mReleased.get());

		mAdapter.endpointDeactivation(factory, spec);
		// Once deactivated, nothing listens on the port any more, so a connection attempt is
		// refused.
		assertThrows(ConnectException.class, () -> new Socket("localhost", spec.getPort()).close());
	}

	@Test
	void everyFactoryOfEqualSpecsReceivesAndAFailingOneGivesMinusOne() throws Exception {
		ActivationSpecImpl spec = spec();
		// A different object with the same port stands in as an equal spec.
		ActivationSpecImpl equalSpec = new ActivationSpecImpl();
		equalSpec.setPort(spec.getPort());
		Vector<String> first = new Vector<String>();
		Vector<String> second = new Vector<String>();
		MessageEndpointFactory unavailable = factory(null);
		mAdapter.endpointActivation(factory(first), spec);
		mAdapter.endpointActivation(factory(second), equalSpec);
		// The failing factory is activated last, so its result is the one acknowledged for each
		// event.
		mAdapter.endpointActivation(unavailable, spec);

		// the last factory's value is acknowledged
		assertEquals(List.of(-1), Publisher.publish("localhost", spec.getPort(), List.of(bytes("<a/>"))));
		// Deactivating with equalSpec removes a factory activated with spec, so equal specs name
		// the same activation. The second factory, which has now seen two events, becomes the last
		// one and sets the acknowledgement to 2.
		mAdapter.endpointDeactivation(unavailable, equalSpec);
		assertEquals(List.of(2), Publisher.publish("localhost", spec.getPort(), List.of(bytes("<b/>"))));
		assertEquals(List.of("<a/>", "<b/>"), first);
		assertEquals(List.of("<a/>", "<b/>"), second);
	}

	@Test
	void anEndedListenerRefusesASecondActivationAndLeavesItsPortFree() throws Exception {
		int port = spec().getPort();
		SockListener listener = new SockListener();
		listener.activateListener(port, null, null);
		listener.endListener();
		// An ended listener refuses a new activation, and binding a ServerSocket to the port shows
		// that the port was released.
		assertThrows(BaanConnectionException.class, () -> listener.activateListener(port, null, null));
		new ServerSocket(port).close();
	}

	static ActivationSpecImpl spec() throws Exception {
		ActivationSpecImpl spec = new ActivationSpecImpl();
		// Binding port 0 and closing the socket at once gives a port that was free at that moment.
		try (ServerSocket free = new ServerSocket(0)) {
			spec.setPort(free.getLocalPort());
		}
		return spec;
	}

	static byte[] bytes(String iText) {
		return iText.getBytes(StandardCharsets.UTF_8);
	}

	/**
	 * A factory as a container's: each endpoint is a proxy implementing BDEConsumer and
	 * MessageEndpoint that records the event and returns the number of events it has seen. Without
	 * a list, createEndpoint fails. Each release is counted.
	 */
	MessageEndpointFactory factory(Vector<String> iReceived) {
		return new MessageEndpointFactory() {
			public MessageEndpoint createEndpoint(XAResource iResource) throws UnavailableException {
				// A null list makes createEndpoint throw UnavailableException, which
				// publishedEvents sees as a -1 acknowledgement.
				if (iReceived == null) {
					throw new UnavailableException("no endpoint");
				}
				// Every method other than onBDEMessage returns null, and release also adds to the
				// counter. onBDEMessage stores the UTF-8 text and returns the new list size. A
				// Vector is used because the list is filled on the listener's thread and read on
				// the test thread.
				return (MessageEndpoint) Proxy.newProxyInstance(getClass().getClassLoader(),
						new Class<?>[] { BDEConsumer.class, MessageEndpoint.class }, (proxy, method, args) -> {
							if (method.getName().equals("release")) {
								mReleased.incrementAndGet();
							}
							if (!method.getName().equals("onBDEMessage")) {
								return null;
							}
							iReceived.add(new String((byte[]) args[0], StandardCharsets.UTF_8));
							return iReceived.size();
						});
			}

			public MessageEndpoint createEndpoint(XAResource iResource, long iTimeout) throws UnavailableException {
				return createEndpoint(iResource);
			}

			public boolean isDeliveryTransacted(Method iMethod) {
				return false;
			}

			public String getActivationName() {
				return "inbound";
			}

			public Class<?> getEndpointClass() {
				return BDEConsumer.class;
			}
		};
	}
}

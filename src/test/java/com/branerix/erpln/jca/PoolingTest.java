/*
 * Checks ConnectionManagerImpl's pooling by counting the sessions the StandIn backend has logged
 * in, using three socket points with different timer and limit settings.
 */
package com.branerix.erpln.jca;

import static org.junit.jupiter.api.Assertions.*;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javax.resource.ResourceException;

import org.junit.jupiter.api.Test;

/**
 * The pool of ConnectionManagerImpl, seen through the sessions the stand-in backend logs in.
 */
public class PoolingTest extends StandInTest {

	@Override
	String points() {
		// idle stays pooled for one second after close. shared is one connection with up to two
		// references. queued is one connection that cannot be shared and lets only one thread
		// wait.
		return mStandIn.socketPoint("idle", "timerdelay='1'")
				+ mStandIn.socketPoint("shared", "maxconnections='1' maxreferences='2'")
				+ mStandIn.socketPoint("queued", "maxconnections='1' maxreferences='0' maxthreads='1'");
	}

	private int sessions() {
		return mStandIn.mBackend.getSessionCount();
	}

	@Test
	void idleConnectionIsReusedUntilItsTimerEnds() throws Exception {
		get("idle").close();
		ConnectionImpl again = get("idle");
		assertEquals(1, sessions());
		assertTrue(again.isRunning());
		again.close();
		// Waiting longer than the one-second timer lets the pooled connection expire, so the next
		// get logs in a second session.
		Thread.sleep(1500);
		get("idle").close();
		assertEquals(2, sessions());
	}

	@Test
	void activeConnectionIsSharedUpToMaxReferences() throws Exception {
		ConnectionImpl first = get("shared");
		ConnectionImpl second = get("shared");
		assertEquals(1, sessions());
		assertNotSame(first, second);
		first.close();
		second.close();
	}

	@Test
	void threadWaitsForAClosedConnectionUpToMaxThreads() throws Exception {
		ConnectionImpl first = get("queued");
		// The second get waits because the only connection is in use. The checked exception is
		// wrapped because a supplier cannot throw it.
		CompletableFuture<ConnectionImpl> waiting = CompletableFuture.supplyAsync(() -> {
			try {
				return get("queued");
			} catch (ResourceException e) {
				throw new IllegalStateException(e);
			}
		});
		Thread.sleep(300);
		assertFalse(waiting.isDone());
		// A third caller would go beyond maxthreads 1, so it fails at once instead of waiting.
		assertThrows(ResourceException.class, () -> get("queued"));
		first.close();
		// The waiting thread is given the connection that was closed, so the session count stays
		// at 1.
		ConnectionImpl handedOver = waiting.get(5, TimeUnit.SECONDS);
		assertTrue(handedOver.isRunning());
		assertEquals(1, sessions());
		handedOver.close();
	}

	@Test
	void destroyClosesOpenConnectionsToo() throws Exception {
		ConnectionImpl first = get("shared");
		ConnectionImpl second = get("shared");
		ConnectionImpl other = get("idle");
		// destroy stops connections that are still handed out, not only idle pooled ones.
		mFactory.destroy();
		assertFalse(first.isRunning() || second.isRunning() || other.isRunning());
	}
}

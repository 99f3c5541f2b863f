/*
 * Tests HandoffFuture, a single-value future that one thread fills with set while another waits in
 * get. The value must reach a waiting consumer, and a second set or a late cancel must be refused.
 * Cancel must wake a waiting get with CancellationException, and a timed get on a future that is
 * never set must time out. Executors are shut down in finally blocks so that a blocked consumer
 * cannot outlive the test.
 */
package com.elnetec.java.utilities;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.junit.jupiter.api.Test;

public class HandoffFutureTest {

	@Test
	public void handsAValueToAnotherThread() throws Exception {
		HandoffFuture<String> future = new HandoffFuture<String>();
		ExecutorService executor = Executors.newSingleThreadExecutor();
		try {
			// The consumer may call get before or after set runs, and both orders must deliver the
			// value.
			Future<String> consumer = executor.submit(() -> future.get());
			future.set("value");
			// The bounded wait turns a lost handoff into a test failure instead of a hang.
			assertEquals("value", consumer.get(10, TimeUnit.SECONDS));
			assertTrue(future.isDone());
			// Only one set is allowed; a second one throws even when it would set a different
			// value.
			assertThrows(IllegalStateException.class, () -> future.set("other"));
			// a value already handed off cannot be cancelled
			assertFalse(future.cancel(true));
			assertEquals("value", future.get());
		} finally {
			executor.shutdownNow();
		}
	}

	@Test
	public void cancelWakesAWaitingGet() throws Exception {
		HandoffFuture<String> future = new HandoffFuture<String>();
		ExecutorService executor = Executors.newSingleThreadExecutor();
		try {
			Future<Object> consumer = executor.submit(() -> {
				try {
					return future.get();
				} catch (CancellationException e) {
					return e;
				}
			});
			// give the consumer time to start waiting
			Thread.sleep(200);
			// Cancel succeeds because no value was ever set.
			assertTrue(future.cancel(false));
			// The consumer returns the CancellationException instead of throwing it, so
			// consumer.get does not wrap it in an ExecutionException.
			assertTrue(consumer.get(10, TimeUnit.SECONDS) instanceof CancellationException);
			assertTrue(future.isCancelled());
		} finally {
			executor.shutdownNow();
		}
	}

	@Test
	public void timedGetTimesOut() {
		// Nothing ever calls set, so the 50 ms timed get must end with TimeoutException.
		assertThrows(TimeoutException.class, () -> new HandoffFuture<String>().get(50, TimeUnit.MILLISECONDS));
	}
}

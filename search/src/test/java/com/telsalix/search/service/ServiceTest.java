/*
 * Checks which failures make Service.retry stop at once and which it retries. It also checks that
 * a run that gives up ends in HSUnavailableException and that a later success returns its value.
 */
package com.telsalix.search.service;

import static org.junit.jupiter.api.Assertions.*;

import com.telsalix.p4java.exception.RequestException;
import com.telsalix.search.exception.HSUnavailableException;

import java.io.*;
import java.util.*;
import java.util.concurrent.atomic.*;

import org.junit.jupiter.api.*;

class ServiceTest {

	@Test
	void retryStopsOnRequestExceptionAndErrorAndRetriesOthersUntilAttemptsRunOut() throws Exception {
		AtomicInteger calls = new AtomicInteger();
		// Each failure maps to the attempts expected when 3 are allowed: one for RequestException
		// and Error, all three for IOException.
		Map<Throwable, Integer> expected = Map.of(new RequestException("refused"), 1, new AssertionError("broken"), 1, new IOException("down"), 3);
		expected.forEach((failure, attempts) -> {
			assertThrows(HSUnavailableException.class, () -> Service.retry(() -> {
				calls.incrementAndGet();
				if (failure instanceof Error error) { throw error; }
				throw (Exception) failure;
			}, 3, 1));
			// getAndSet(0) resets the count between entries, since Map.of iterates in no fixed
			// order.
			assertEquals(attempts, calls.getAndSet(0), failure.toString());
		});
		// The first call fails and the second succeeds, so retry returns the counter value 2.
		assertEquals(2, Service.retry(() -> {
			if (calls.incrementAndGet() < 2) { throw new IOException("down once"); }
			return calls.get();
		}, 3, 1));
	}
}

/*
 * Provides the retry loops used by the startup waits. retry gives up after a set number of
 * failures, while retryForever keeps calling until the callable returns normally.
 */
package com.telsalix.search.service;

import com.telsalix.p4java.exception.RequestException;
import com.telsalix.search.configuration.SystemConfigurations;
import com.telsalix.search.exception.HSUnavailableException;

import java.util.concurrent.Callable;
import java.util.concurrent.Executors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Service {

	private static final Logger LOGGER = LoggerFactory.getLogger(Service.class);

	/**
	 * Runs the runnable through the bounded retry and discards its null result.
	 */
	public static void retryVoid(Runnable runnable) throws HSUnavailableException {
		retry(Executors.callable(runnable));
	}
	
	/**
	 * Defaults to 20 attempts, 5000 ms apart.
	 */
	public static <T> T retry(Callable<T> callable) throws HSUnavailableException {
		return retry(callable, 20);
	}
	
	public static <T> T retry(Callable<T> callable, int attempts) throws HSUnavailableException {
		return retry(callable, attempts, 5000L);
	}
	
	/**
	 * With attempts 20, each failure sleeps for the delay and then counts down. The 20th failure
	 * brings the count to 0 and throws, so there are 20 calls and 20 waits. A RequestException or
	 * an Error stops at once with no retry. An interrupted sleep also ends the loop.
	 */
	public static <T> T retry(Callable<T> callable, int attempts, long delay) throws HSUnavailableException {
		int retry = attempts;
		
		while (true) {
			try {
				return callable.call();
			} catch (RequestException e) {
				LOGGER.warn("Aborting retry for: " + e.getLocalizedMessage());
				throw new HSUnavailableException(e);
			} catch (Exception e) {
				HSUnavailableException last;
				try {
					LOGGER.info("Retry(" + retry + ") due to: ", e);
					Thread.sleep(delay);
					--retry;
					last = new HSUnavailableException(e);
				} catch (InterruptedException ie) {
					throw new HSUnavailableException(ie);
				}
				if (retry <= 0) {
					LOGGER.warn("Giving up retry with: " + last.getLocalizedMessage());
					throw new HSUnavailableException(last);
				}
			} catch (Error e) {
				LOGGER.error("Aborting retry for: " + e.getLocalizedMessage());
				throw new HSUnavailableException("hs.unavailable" + "^" + e.getLocalizedMessage());
			}
		}
	}
	
	/**
	 * The delay comes from the service setup retry interval. Every Exception or Error is logged
	 * and retried, so the call only returns with the callable's own result.
	 */
	public static <T> T retryForever(Callable<T> callable) {
		long delay = SystemConfigurations.service().getSetupRetryInterval();
		
		while (true) {
			try {
				return callable.call();
			} catch (Exception | Error e) {
				try {
					LOGGER.info("Retry due to: ", e);
					Thread.sleep(delay);
				} catch (InterruptedException e1) {
					// ignore
				}
			}
		}
	}
}

/*
 * Starts the autocomplete updater in a single-thread scheduler. It runs immediately, then again
 * one hour after each run finishes, and waitFor returns right after scheduling without blocking.
 */
package com.telsalix.search.service;

import com.telsalix.search.dsl.autofill.AutoCompleteUpdaterRunnable;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AutoCompleteService {
	
	private static final Logger LOGGER = LoggerFactory.getLogger(AutoCompleteService.class);
	
	public static void waitFor() {
		LOGGER.info("Waiting for service AutoCompleteService...");
		AutoCompleteUpdaterRunnable autoCompleteUpdaterRunnable = new AutoCompleteUpdaterRunnable();
		ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(1);
	    scheduler.scheduleWithFixedDelay(autoCompleteUpdaterRunnable, 0, 1, TimeUnit.HOURS);
	    LOGGER.info("CRON: added job: AutoCompleteUpdaterJob.");
	    LOGGER.info("DLS AutoComplete: READY");
	}
}

/*
 * Starts the search service. It loads properties from the path in the first argument, or from
 * search.properties if there is none, and hands them to SystemConfigurations. It then blocks on
 * each dependent service's waitFor in turn, and only then starts Javalin on the configured port.
 * app() builds the server with the update routes, a role check before matched routes, and two
 * exception handlers that turn errors into ReturnModel JSON.
 */
package com.telsalix.search;

import com.telsalix.search.configuration.SystemConfigurations;
import com.telsalix.search.controller.UpdateController;
import com.telsalix.search.model.ReturnModel;
import com.telsalix.search.perforce.connection.CloseableConnection;
import com.telsalix.search.perforce.connection.ConnectionSession;
import com.telsalix.search.security.Role;
import com.telsalix.search.service.AutoCompleteService;
import com.telsalix.search.service.ElasticService;
import com.telsalix.search.service.PerforceAuthService;
import com.telsalix.search.service.PerforceService;

import io.javalin.Javalin;
import io.javalin.http.Context;
import io.javalin.http.ForbiddenResponse;
import io.javalin.http.HttpResponseException;

import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reads the settings (search.properties, or the file named by the first argument), waits for the
 * services the search service needs, then serves the API.
 */
public class Main {

	private static final Logger LOGGER = LoggerFactory.getLogger(Main.class);

	public static void main(String[] args) throws Exception {
		Properties props = new Properties();
		// The reader is closed before any service is contacted. A missing or unreadable file
		// throws out of main, so the server never starts.
		try (Reader reader = Files.newBufferedReader(Path.of(args.length > 0 ? args[0] : "search.properties"))) {
			props.load(reader);
		}
		// Must run before anything reads SystemConfigurations, such as the port lookup below.
		SystemConfigurations.load(props);
		PerforceAuthService.waitFor();
		PerforceService.waitFor();
		ElasticService.waitFor();
		AutoCompleteService.waitFor();
		app().start(SystemConfigurations.service().getPort());
	}

	public static Javalin app() {
		Javalin app = Javalin.create(config -> config.router.apiBuilder(UpdateController::routes));
		// beforeMatched runs only for requests that matched a route, so routeRoles is known when
		// checkAccess reads it.
		app.beforeMatched(Main::checkAccess);
		// Javalin picks the handler for the closest exception class, so HTTP errors such as
		// ForbiddenResponse keep their own status rather than falling into the 500 handler below.
		app.exception(HttpResponseException.class, (e, ctx) -> ReturnModel.error(e.getStatus(), e.getMessage(), ctx));
		app.exception(Exception.class, (e, ctx) -> {
			LOGGER.error(ctx.path() + ": " + e.getLocalizedMessage(), e);
			ReturnModel.error(500, e.getLocalizedMessage(), ctx);
		});
		return app;
	}

	/**
	 * A route with roles admits the X-Auth token, or a Basic user whose highest Perforce
	 * permission gives one of them.
	 */
	private static void checkAccess(Context ctx) throws Exception {
		// Routes registered without roles skip the check entirely, so no Perforce connection is
		// opened for them.
		if (ctx.routeRoles().isEmpty()) { return; }
		Role role = Role.X_AUTH;
		if (!ConnectionSession.isXAuth(ctx)) {
			try (CloseableConnection p4 = ConnectionSession.getConnection(ctx)) {
				// Takes permMax from the first record of 'protects -m' and passes it to Role.of.
				// The connection is closed when the block ends, even if the lookup throws.
				role = Role.of((String) p4.exec("protects", "-m").get(0).get("permMax"));
			}
		}
		if (!ctx.routeRoles().contains(role)) { throw new ForbiddenResponse("Admins, super users and X-Auth tokens only."); }
	}
}

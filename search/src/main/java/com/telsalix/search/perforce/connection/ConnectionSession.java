/*
 * Opens an authenticated Perforce connection for a request. getConnection resolves the tenant
 * first, so an unknown tenant is a 400 before any credentials are looked at. It then chooses the
 * service user for a matching X-Auth token, or the caller's Basic credentials. Every path goes
 * through open, which connects and logs in, and the caller must close the result.
 */
package com.telsalix.search.perforce.connection;

import com.telsalix.p4java.exception.P4JavaException;
import com.telsalix.p4java.exception.RequestException;
import com.telsalix.search.configuration.SystemConfigurations;
import com.telsalix.search.configuration.Tenant;
import com.telsalix.search.exception.HSException;
import com.telsalix.search.model.ValidateParams;

import io.javalin.http.Context;
import io.javalin.http.UnauthorizedResponse;
import io.javalin.security.BasicAuthCredentials;

public class ConnectionSession {

	/**
	 * A valid X-Auth token connects as the service user; otherwise the Basic credentials log in.
	 * No credentials, or a refused login, is a 401.
	 */
	public static CloseableConnection getConnection(Context ctx) throws P4JavaException, HSException {
		Tenant tenant = ValidateParams.getTenant(ctx);
		if (isXAuth(ctx)) { return getServiceConnection(tenant); }
		BasicAuthCredentials credentials = ctx.basicAuthCredentials();
		if (credentials == null) { throw new UnauthorizedResponse("Credentials required."); }
		try {
			return open(tenant, credentials.getUsername(), credentials.getPassword());
		} catch (RequestException e) {
			// Only RequestException becomes a 401 carrying its message; other P4JavaException and
			// HSException failures propagate.
			throw new UnauthorizedResponse(e.getLocalizedMessage());
		}
	}

	public static boolean isXAuth(Context ctx) {
		String token = SystemConfigurations.service().getXAuthToken();
		// With no token configured this is always false, and a missing header compares unequal
		// rather than failing.
		return token != null && token.equals(ctx.header("X-Auth-Token"));
	}

	public static CloseableConnection getServiceConnection(Tenant tenant) throws P4JavaException, HSException {
		return open(tenant, tenant.getServiceUser(), tenant.getServicePassword());
	}

	public static CloseableConnection getIndexConnection(Tenant tenant) throws P4JavaException, HSException {
		return open(tenant, tenant.getIndexUser(), tenant.getIndexPassword());
	}

	private static CloseableConnection open(Tenant tenant, String user, String password) throws P4JavaException, HSException {
		// login closes the connection itself when it fails, so no connection is left open here.
		CloseableConnection p4 = new CloseableConnection(tenant.getP4Port(), user);
		p4.login(password);
		return p4;
	}
}

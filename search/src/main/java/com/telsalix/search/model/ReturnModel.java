/*
 * JSON error body holding the HTTP status and message. error also sets the response status to the
 * same code.
 */
package com.telsalix.search.model;

import io.javalin.http.Context;

public record ReturnModel(int status, String message) {

	public static void preconditionFailed(String key, Context ctx) {
		error(412, key, ctx);
	}

	public static void error(int status, String message, Context ctx) {
		ctx.status(status).json(new ReturnModel(status, message));
	}
}

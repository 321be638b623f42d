package com.telsalix.search.security;

import io.javalin.security.RouteRole;

/**
 * The caller's role: the highest Perforce permission of a user, or X_AUTH for a tool holding the
 * X-Auth token.
 */
public enum Role implements RouteRole {
	USER, ADMIN, SUPER, X_AUTH;

	public static RouteRole[] ADMIN_PLUS() { return new RouteRole[] { ADMIN, SUPER, X_AUTH }; }

	public static Role of(String permMax) {
		return switch (permMax) {
			case "super" -> SUPER;
			case "admin" -> ADMIN;
			default -> USER;
		};
	}
}

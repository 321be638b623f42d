// Stand-in for the install4j launcher runtime: runs the application's main class.
package com.install4j.runtime.launcher;

import java.lang.invoke.*;
import java.util.Properties;

public class UnixLauncher {
	/** Invokes {@code className.main(args)}; the other parameters are ignored. */
	public static void start(String className, String[] unused, String id, Properties props, String[] args) {
		try {
			MethodHandles.lookup().findStatic(Class.forName(className), "main", MethodType.methodType(void.class, String[].class)).invokeExact(args);
		} catch (RuntimeException | Error e) {
			throw e;
		} catch (Throwable e) {
			throw new RuntimeException(e);
		}
	}
}

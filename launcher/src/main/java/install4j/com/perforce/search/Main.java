/*
 * Starts the application through the install4j Unix launcher runtime. It sets two system
 * properties, builds a table of launcher options, and passes them with the target main class name
 * and the command-line arguments to the runtime.
 */
package install4j.com.perforce.search;

import com.install4j.runtime.launcher.UnixLauncher;

import java.util.Properties;

public final class Main {
    private Main() {
    }

    public static void main(String[] args) {
        // These properties are set before the start call, so they are already present when the
        // runtime runs.
        System.setProperty("install4j.launcherId", "113");
        System.setProperty("install4j.swt", "false");
        // The command-line arguments are forwarded unchanged.
        UnixLauncher.start(
                "com.telsalix.search.Main",
                null,
                "80921f86",
                getProperties(),
                args
        );
    }

    // Launcher options handed to the install4j runtime.
    private static Properties getProperties() {
        Properties rc = new Properties();
        rc.setProperty("10005", "1");
        rc.setProperty("10011", "1");
        rc.setProperty("102", "0");
        rc.setProperty("104", "0");
        rc.setProperty("106", "1");
        rc.setProperty("125", "1");
        rc.setProperty("148", "0");
        rc.setProperty("158", "0");
        rc.setProperty("162", "0");
        rc.setProperty("164", "1");
        rc.setProperty("169", "0");
        // The path is given relative, without a leading slash.
        rc.setProperty("executablePath", "sbin/p4search");
        return rc;
    }
}

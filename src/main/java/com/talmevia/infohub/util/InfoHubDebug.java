package com.talmevia.infohub.util;

/**
 * Shared debug toggle for verbose InfoHub logging.
 * Enabled via -Dinfohub.debug=true or INFOHUB_DEBUG=true.
 */
public final class InfoHubDebug {

    /**
     * Either source enables it. setEnabled overrides both at runtime, and volatile makes the
     * change visible to other threads.
     */
    private static volatile boolean enabled = Boolean.getBoolean("infohub.debug")
            || Boolean.parseBoolean(System.getenv("INFOHUB_DEBUG"));

    private InfoHubDebug() {
    }

    public static boolean isEnabled() {
        return enabled;
    }

    public static void setEnabled(boolean value) {
        enabled = value;
    }
}

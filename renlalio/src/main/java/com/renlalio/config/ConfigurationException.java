/*
 * Unchecked exception for configuration failures. The cause-taking constructor is private, so a
 * wrapped IOException arrives only through saveError or loadError, which put a fixed prefix before
 * the path.
 */
package com.renlalio.config;

import java.io.IOException;

/**
 * Unchecked failure to load or save a configuration. The factories return the exception for the
 * caller to throw; the message names the path and the IOException is kept as the cause.
 */
public class ConfigurationException extends RuntimeException {

    public ConfigurationException(String message) {
        super(message);
    }

    private ConfigurationException(String message, Throwable cause) {
        super(message, cause);
    }

    /**
     * For example, saveError("a/config.json", e) gives the message "Failed to save configuration:
     * a/config.json" with e as the cause.
     */
    public static ConfigurationException saveError(String path, IOException cause) {
        return new ConfigurationException("Failed to save configuration: " + path, cause);
    }

    /**
     * The path is a file path or a resource name, whichever was being read.
     */
    public static ConfigurationException loadError(String pathOrResource, IOException cause) {
        return new ConfigurationException("Failed to load configuration: " + pathOrResource, cause);
    }
}

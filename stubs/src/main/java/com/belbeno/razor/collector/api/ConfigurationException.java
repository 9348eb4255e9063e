/* Stand-in for outside code (the log collector library), which no registry serves: written from its callers in dhcp-common. */
package com.belbeno.razor.collector.api;

public class ConfigurationException extends Exception {
    public ConfigurationException(String message) {
        super(message);
    }

    public ConfigurationException(String message, Throwable cause) {
        super(message, cause);
    }
}

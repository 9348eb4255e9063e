/* Stand-in for outside code (the log collector library), which no registry serves: written from its callers in dhcp-common. */
package com.belbeno.razor.collector.api;

public enum PluginStatus {
    RUNNING,
    STOPPED,
    FATAL_ERROR
}

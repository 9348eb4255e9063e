/* Stand-in for outside code (the log collector library), which no registry serves: written from its callers in dhcp-common. */
package com.belbeno.razor.parsing.data;

public enum CanonicalField {
    DESTINATION_IP,
    SOURCE_ADDRESS,
    SOURCE_HOSTNAME,
    ASSET_MAC,
    DATETIME
}

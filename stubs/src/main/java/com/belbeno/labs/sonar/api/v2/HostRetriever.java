/* Stand-in for outside code (the Sonar client library), which no registry serves: written from its callers in 005_sonar and 006_common. */
package com.belbeno.labs.sonar.api.v2;

import com.belbeno.labs.sonar.api.v2.type.DnsRecord;
import com.belbeno.labs.sonar.api.v2.type.Host;

public class HostRetriever {
    public HostRetriever(Client client) {
    }

    public Host getHost(DnsRecord record) {
        throw new UnsupportedOperationException("Not yet written");
    }
}

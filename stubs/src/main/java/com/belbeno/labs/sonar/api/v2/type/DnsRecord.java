/* Stand-in for outside code (the Sonar client library), which no registry serves: written from its callers in 005_sonar and 006_common. */
package com.belbeno.labs.sonar.api.v2.type;

import java.util.Date;

public class DnsRecord {
    public String getDomainName() {
        throw new UnsupportedOperationException("Not yet written");
    }

    public String getIpAddress() {
        throw new UnsupportedOperationException("Not yet written");
    }

    public Date getSourceDate() {
        throw new UnsupportedOperationException("Not yet written");
    }
}

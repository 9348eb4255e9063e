/* Stand-in for outside code (the Sonar client library), which no registry serves: written from its callers in sonar-api and sonar-common. */
package com.belbeno.labs.sonar.api.v2.type;

import java.text.SimpleDateFormat;
import java.util.Date;

/** A forward DNS record: a name, the address it pointed at, and the day it was seen. */
public class DnsRecord {
    public DnsRecord(String domainName, String ipAddress, Date sourceDate) {
        m_domainName = domainName;
        m_ipAddress = ipAddress;
        m_sourceDate = sourceDate;
    }

    public String getDomainName() {
        return m_domainName;
    }

    public String getIpAddress() {
        return m_ipAddress;
    }

    public Date getSourceDate() {
        return m_sourceDate;
    }

    @Override
    public String toString() {
        return m_domainName + " -> " + m_ipAddress + " (" + new SimpleDateFormat("yyyy-MM-dd").format(m_sourceDate) + ")";
    }

    private final String m_domainName;
    private final String m_ipAddress;
    private final Date m_sourceDate;
}

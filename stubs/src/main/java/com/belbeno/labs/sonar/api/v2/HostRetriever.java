/* Stand-in for outside code (the Sonar client library), which no registry serves: written from its callers in sonar-api and sonar-common. */
package com.belbeno.labs.sonar.api.v2;

import com.belbeno.labs.sonar.api.v2.type.DnsRecord;
import com.belbeno.labs.sonar.api.v2.type.Host;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Finds the host behind a record's address in the client's data. */
public class HostRetriever {
    public HostRetriever(Client client) {
        m_client = client;
    }

    /** A Host for the record's address with every name pointing at it, or null when there is none. */
    public Host getHost(DnsRecord record) {
        List<String> names = new ArrayList<>();
        try {
            for (DnsRecord candidate : m_client.readRecords()) {
                if (candidate.getIpAddress().equals(record.getIpAddress()) && !names.contains(candidate.getDomainName())) {
                    names.add(candidate.getDomainName());
                }
            }
        } catch (IOException e) {
            ms_logger.warn("Could not look up host {}: {}", record.getIpAddress(), e.toString());
            return null;
        }
        return names.isEmpty() ? null : new Host(record.getIpAddress(), names);
    }

    private final Client m_client;
    private static final Logger ms_logger = LoggerFactory.getLogger(HostRetriever.class);
}

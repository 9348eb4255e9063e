/* Stand-in for outside code (the Sonar client library), which no registry serves: written from its callers in sonar-api and sonar-common. */
package com.belbeno.labs.sonar.api.v2;

import com.belbeno.labs.sonar.api.v2.type.DnsRecord;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.http.HttpHost;
import org.apache.http.auth.NTCredentials;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Answers from a data file standing in for the Sonar server: the path is the system property
 * sonar.data, each line is domainName,ipAddress,yyyy-MM-dd, and the file is read on each call.
 */
public class Client {
    public Client(String email, String apiKey, boolean strict) {
        this(null, null, email, apiKey, strict);
    }

    public Client(HttpHost proxy, NTCredentials proxyCredentials, String email, String apiKey, boolean strict) {
        m_proxy = proxy;
        m_proxyCredentials = proxyCredentials;
        m_email = email;
        if (proxy != null) {
            ms_logger.info("{}", this);
        }
    }

    /** The records whose name is the domain given or ends with "." and it. */
    public Iterable<DnsRecord> searchForwardDnsRecordsByIp(String query) throws IOException {
        String domain = query.toLowerCase();
        List<DnsRecord> found = new ArrayList<>();
        for (DnsRecord record : readRecords()) {
            String name = record.getDomainName().toLowerCase();
            if (name.equals(domain) || name.endsWith("." + domain)) {
                found.add(record);
            }
        }
        return found;
    }

    /** The records whose address starts with the prefix given, e.g. 192.168.1. */
    public Iterable<DnsRecord> searchIpsByForwardDns(String query) throws IOException {
        List<DnsRecord> found = new ArrayList<>();
        for (DnsRecord record : readRecords()) {
            if (record.getIpAddress().startsWith(query)) {
                found.add(record);
            }
        }
        return found;
    }

    /** Every record in the data file; a missing file, or a line that is not a record, is an IOException. */
    List<DnsRecord> readRecords() throws IOException {
        String path = System.getProperty(DATA_PROPERTY);
        if (path == null) {
            throw new IOException("No Sonar data file: the system property " + DATA_PROPERTY + " is not set");
        }
        List<DnsRecord> records = new ArrayList<>();
        for (String line : Files.readAllLines(Paths.get(path))) {
            if (line.trim().isEmpty()) {
                continue;
            }
            String[] fields = line.trim().split("\\s*,\\s*");
            try {
                if (fields.length != 3) {
                    throw new IOException("expected domainName,ipAddress,yyyy-MM-dd");
                }
                Date date = Date.from(LocalDate.parse(fields[2]).atStartOfDay(ZoneId.systemDefault()).toInstant());
                records.add(new DnsRecord(fields[0], fields[1], date));
            } catch (IOException | DateTimeParseException e) {
                throw new IOException(path + ": bad line \"" + line + "\": " + e.getMessage());
            }
        }
        return records;
    }

    @Override
    public String toString() {
        String proxy = m_proxy == null ? "directly" : "through proxy " + m_proxy.getHostName() + ":" + m_proxy.getPort()
                + (m_proxyCredentials == null ? " without credentials" : " as " + m_proxyCredentials.getDomain() + "\\" + m_proxyCredentials.getUserName());
        return "Sonar client for " + m_email + " " + proxy;
    }

    private static final String DATA_PROPERTY = "sonar.data";
    private final HttpHost m_proxy;
    private final NTCredentials m_proxyCredentials;
    private final String m_email;
    private static final Logger ms_logger = LoggerFactory.getLogger(Client.class);
}

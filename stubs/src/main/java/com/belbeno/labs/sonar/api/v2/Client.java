/* Stand-in for outside code (the Sonar client library), which no registry serves: written from its callers in 005_sonar and 006_common. */
package com.belbeno.labs.sonar.api.v2;

import com.belbeno.labs.sonar.api.v2.type.DnsRecord;

import java.io.IOException;

import org.apache.http.HttpHost;
import org.apache.http.auth.NTCredentials;

public class Client {
    public Client(String email, String apiKey, boolean strict) {
        this(null, null, email, apiKey, strict);
    }

    public Client(HttpHost proxy, NTCredentials proxyCredentials, String email, String apiKey, boolean strict) {
    }

    public Iterable<DnsRecord> searchForwardDnsRecordsByIp(String query) throws IOException {
        throw new UnsupportedOperationException("Not yet written");
    }

    public Iterable<DnsRecord> searchIpsByForwardDns(String query) throws IOException {
        throw new UnsupportedOperationException("Not yet written");
    }
}

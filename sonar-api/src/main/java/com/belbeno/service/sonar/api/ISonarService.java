package com.belbeno.service.sonar.api;

import com.belbeno.labs.sonar.api.v2.type.DnsRecord;
import com.belbeno.service.api.IProviderService;

import java.util.Collection;

/**
 * Interface for accessing a SONAR service.
 *
 */
public interface ISonarService extends IProviderService {

    /**
     * A compile-time String constant is copied into every class that reads it. A change to this
     * value reaches callers only after they are recompiled.
     */
    public static final String SERVICE_ID = "SONAR-1";

    /**
     * These are DNS RECORDS THAT MATCH THE CRITERIA. NOT NECESSARILY THOSE THAT HAVE RELATED IP ADDRESSES WITHIN THE
     * SCOPE PROVIDED
     *
     * @param criteria
     *            The search Criteria
     * @return will return a colleciton of potentially related records.
     */
    Collection<DnsRecord> getPotentialResults( ISonarSearchCriteria criteria );

    /**
     * Retrieves a collection of hosts that have a connection to the DNS names provided, if one exists for a given shared
     * scan id. See DnsRecords and the shared scanId for details on running multiple requests using one scan.
     *
     * @param hostListener
     *            the call back interface to be notified when results are found or completed.
     * @param records
     *            the collection of dns records to be used as a 'link' between hosts and domain.
     * @return returns a server task interface to allow control of the server search.
     *
     * @see ISonarHostResultListener
     * @see DnsRecord
     */
    ISonarHostGatherer getHosts( ISonarHostResultListener hostListener, Collection<DnsRecord> records );

    /**
     * attempt to shutdown gracefully
     */
    void stop();
}

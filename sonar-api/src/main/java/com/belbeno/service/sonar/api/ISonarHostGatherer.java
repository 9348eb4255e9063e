package com.belbeno.service.sonar.api;

/**
 * Interface that represents the interactions a search task will expose to the calling parties.
 */
public interface ISonarHostGatherer {

    /**
     * Immediately ends the request to retrieve hosts.
     */
    void abort();
}

package com.belbeno.service.sonar.api;

import com.belbeno.labs.sonar.api.v2.type.Host;

/**
 * Call back interface for receiving results and indication of completion of the search.
 */
public interface ISonarHostResultListener {

    /**
     * Called when a valid result is received.
     *
     * @see Host
     * @param host the host object to be communicated
     */
    void hostReceived( Host host );

    /**
     * Called indicating task complete. This occurs to indicate the task was either successfully completed or
     * terminated via the ISonarHostGatherer.
     */
    void taskComplete();

}

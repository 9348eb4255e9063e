package com.belbeno.service.sonar.api;

import com.belbeno.service.sonar.SonarIPAddressRange;

import java.util.Iterator;

/**
 * Search criteria interface to allow flexible combination of search terms.
 */
public interface ISonarSearchCriteria {

    /**
     * Available join types for range combinations.
     */
    enum JOIN_TYPE {
        /**
         * AND means a result must satisfy both the IP ranges and the source domains, while OR
         * accepts a match on either. The choice only matters when getIpCriteria and
         * getSourceDomainCriteria both return values.
         */
        AND, OR
    }

    /**
     * Get the collection of IP address ranges that are to be searched for.
     *
     * @return The collection of IP Address range objects.
     */
    Iterator<SonarIPAddressRange> getIpCriteria();

    /**
     * Get the collection of source domains that implementations should search on.
     *
     * @return the collection of domains the keys data should be found in
     */
    Iterator<String> getSourceDomainCriteria();

    /**
     * The join type for the collections of criterias.  If getIpCriteria and getSourceDomainCriteria both have search
     * values, then the join type will determine if those searches are "anded" or "ored" together
     *
     * @return the join type (default should be AND in the general case)
     */
    JOIN_TYPE getJoinType();

    /**
     * Number of days the scan result dates should not exceed (that the scans have come from in the last 'n' days).
     * Used when searching through the data provided by sonar.
     *
     * @return positive integer indicating the number of days search should be limited to.
     */
    int getWithinTheLast();
}

/*
 * Holds the IP ranges, source domains, join type and day window that SonarService reads to pick
 * and filter DNS records. Instances come only from the nested builder, which collects the sets and
 * hands them to the private constructor. The constructor expects exactly one domain or exactly one
 * IP range. It logs an error otherwise but still builds the object.
 */
package com.belbeno.service.sonar.common;

import com.belbeno.service.sonar.SonarIPAddressRange;
import com.belbeno.service.sonar.api.ISonarSearchCriteria;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SonarSearchCriteria implements ISonarSearchCriteria {
    @Override
    public Iterator<SonarIPAddressRange> getIpCriteria() {
        return m_ipCriteria.iterator();
    }

    @Override
    public Iterator<String> getSourceDomainCriteria() {
        return m_sourceDomainCriteria.iterator();
    }

    public JOIN_TYPE getJoinType() {
        return m_joinType;
    }

    /**
     * A null join type becomes AND.
     */
    public static SonarSearchCriteriaBuilder builder(JOIN_TYPE joinType) {
        return new SonarSearchCriteriaBuilder(joinType == null ? JOIN_TYPE.AND : joinType);
    }

    private SonarSearchCriteria(Set<SonarIPAddressRange> ipCriteria,
                                Set<String> sourceDomainCriteria, JOIN_TYPE joinType, Integer withinTheLast) {
        // The builder's sets are stored by reference, so adding to the builder after build() also
        // changes this object.
        m_ipCriteria = ipCriteria;
        m_sourceDomainCriteria = sourceDomainCriteria;
        m_joinType = joinType;
        m_withinTheLast = withinTheLast;
        // A null day count becomes 0, which SonarService treats as no date cutoff because it
        // applies one only when the value is above 0.
        if (m_withinTheLast == null) {
            m_withinTheLast = 0;
        }
        // Examples: one domain and no range passes. One domain plus one range logs an error, two
        // ranges log an error, and an empty criteria logs the last error.
        if (!m_sourceDomainCriteria.isEmpty()) {
            if (!(m_sourceDomainCriteria.size() == 1 && m_ipCriteria.isEmpty())) {
                ms_logger.error("Invalid Criteria. There can be only one domain or ip criteria");
            }
        } else if (!m_ipCriteria.isEmpty()) {
            if (!(m_ipCriteria.size() == 1 && m_sourceDomainCriteria.isEmpty())) {
                ms_logger.error("Invalid Criteria. There can be only one domain or ip criteria");
            }
        } else {
            ms_logger.error("Invalid Criteria. One of domain or ip criteria must be present");
        }


    }

    @Override
    public int getWithinTheLast() {
        return m_withinTheLast;
    }

    private ISonarSearchCriteria.JOIN_TYPE m_joinType;
    private Set<String> m_sourceDomainCriteria;
    private Set<SonarIPAddressRange> m_ipCriteria;
    private Integer m_withinTheLast;

    private final static Logger ms_logger = LoggerFactory.getLogger(SonarSearchCriteria.class);

    public static class SonarSearchCriteriaBuilder {
        public SonarSearchCriteriaBuilder addIPCriteria(String fromIPCriteria, String toIPCriteria) {
            m_ipCriteria.add(new SonarIPAddressRange(fromIPCriteria, toIPCriteria));
            return this;
        }

        public SonarSearchCriteriaBuilder addSourceDomainCriteria(String domain) {
            // The domains are kept in a HashSet, so adding the same string twice leaves one entry.
            m_sourceDomainCriteria.add(domain);
            return this;
        }

        /**
         * A later call replaces the earlier value; null is allowed and ends up as 0.
         */
        public SonarSearchCriteriaBuilder addWithinTheLastDays(Integer days) {
            m_withinTheLast = days;
            return this;
        }

        public ISonarSearchCriteria build() {
            return new SonarSearchCriteria(m_ipCriteria, m_sourceDomainCriteria, m_joinType, m_withinTheLast);
        }

        private SonarSearchCriteriaBuilder(ISonarSearchCriteria.JOIN_TYPE type) {
            m_joinType = type;
        }

        /**
         * The constructor always overwrites this default with the value passed from builder().
         */
        private ISonarSearchCriteria.JOIN_TYPE m_joinType = ISonarSearchCriteria.JOIN_TYPE.AND;
        private Set<String> m_sourceDomainCriteria = new HashSet<>();
        private Set<SonarIPAddressRange> m_ipCriteria = new HashSet<>();
        private Integer m_withinTheLast;
    }
}

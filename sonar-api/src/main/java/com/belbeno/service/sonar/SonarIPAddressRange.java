package com.belbeno.service.sonar;

import com.google.common.net.InetAddresses;

import java.net.InetAddress;

/**
 * Simple IP Address range domain object.
 *
 */
public final class SonarIPAddressRange {

    /**
     * Set once in the constructor with m_minimum never above m_maximum. forString rejects a
     * malformed literal by throwing, so a constructed range never has null bounds.
     */
    private InetAddress m_maximum;
    private InetAddress m_minimum;

    /**
     * Constructs an IP range based on two IP addresses, regardless of their
     * order the minimum address and maximum will be set correctly.
     *
     * @param start
     *            The start of the range to parse.
     * @param end
     *            the end of the range to parse.
     */
    public SonarIPAddressRange( final String start, final String end ) {
        identifyHigherAddress( start, end );
    }

    /**
     * The maximum IP address of the range.
     *
     * @return the IP address
     */
    public InetAddress getMaximum() {
        return m_maximum;
    }

    /**
     * The minimum IP address of the range.
     *
     * @return the IP address
     */
    public InetAddress getMinimum() {
        return m_minimum;
    }

    /**
     * Identifies the higher IP address in the range and sets this as the m_maximum and the lesser IP address of the
     * range as m_minimum
     */
    private void identifyHigherAddress( final String start, final String end ) {
        // Get the from and to as InetAddresses
        // At this point we only support IPv4
        InetAddress fromIP = InetAddresses.forString( start );
        InetAddress toIP = InetAddresses.forString( end );

        // Addresses are compared as unsigned values so that ranges above 128.0.0.0 order correctly
        if ( Integer.compareUnsigned( InetAddresses.coerceToInteger( fromIP ), InetAddresses.coerceToInteger( toIP ) ) > 0 ) {
            final InetAddress temp = fromIP;
            fromIP = toIP;
            toIP = temp;
        }
        m_minimum = fromIP;
        m_maximum = toIP;

    }
}

/*
 * Checks the reasons the validator gives for rejecting a discovered asset, and that MACs with
 * separators or sixteen hex digits are accepted.
 */
package com.belbeno.service.dhcp.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.belbeno.service.event.ValidationResult;

import org.junit.Test;

public class DHCPDiscoveredAssetValidatorTest {
    /**
     * Wraps the three fields in a DTO with time 0 and returns the rejection reason, or null when
     * the asset is valid.
     */
    private static String reason(String ip, String host, String mac) {
        ValidationResult result = new DHCPDiscoveredAssetValidator().validate(new DiscoveredAssetDTO(ip, host, mac, 0));
        return result.isValid() ? null : result.getReason();
    }

    @Test
    public void eachMissingOrMalformedFieldFailsInOrder() {
        // Together these pin the check order: missing IP, then missing MAC, then IP format, then
        // empty hostname, then MAC format. For example, an empty host with MAC "zz" reports the
        // host rather than the MAC.
        assertEquals("The IP is missing", reason(null, "h", "001A2B3C4D5E"));
        assertEquals("The IP is missing", reason(" ", "h", "001A2B3C4D5E"));
        assertEquals("The MAC is missing", reason("10.0.0.1", null, ""));
        assertEquals("The IP address is not valid: 10.0.0.256", reason("10.0.0.256", "h", "001A2B3C4D5E"));
        assertEquals("The hostname is empty", reason("10.0.0.1", "", "zz"));
        assertEquals("The MAC address is invalid 001A2B3C4D", reason("10.0.0.1", "h", "001A2B3C4D"));
        assertEquals("The MAC address is invalid 001A2B3C4D5G", reason("10.0.0.1", "h", "001A2B3C4D5G"));
    }

    @Test
    public void macsWithSeparatorsOrSixteenDigitsPass() {
        assertTrue(reason("10.0.0.1", "h", "00-1a-2b-3c-4d-5e") == null);
        // An IPv6 address passes, and so does a MAC of sixteen hex digits grouped by dots.
        assertTrue(reason("fe80::1", "h", "0011.2233.4455.6677") == null);
    }
}

/*
 * Writes Microsoft DHCP audit logs into a temporary directory the service watches, then checks
 * which assets reach the listener queues of the test base. The fixture lines give one asset with a
 * plain MAC, one line with an empty host name that yields nothing, and one asset whose dashed MAC
 * is reported without dashes. The tests cover a line split across the first 1024 characters read,
 * reading each line only once, stopping the watch, and a missing directory.
 */
package com.belbeno.service.dhcp.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.belbeno.service.dhcp.DHCPConfiguration.Status;
import com.belbeno.service.dhcp.DHCPConfiguration;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Microsoft DHCP audit logs read from a local directory as they grow. */
public class DHCPServiceDirectoryTest extends DHCPServiceTestBase {
    @Rule
    public TemporaryFolder m_folder = new TemporaryFolder();

    static final String HEADER = "\t\tMicrosoft DHCP Service Activity Log\r\n\r\n"
            + "ID,Date,Time,Description,IP Address,Host Name,MAC Address,User Name, TransactionID, QResult,Probationtime, CorrelationID,Dhcid\r\n"
            + "00,12/14/26,09:00:01,Started,,,,,0,6,,,,,,,,,0\r\n";
    static final String LAPTOP = "10,12/14/26,09:15:02,Assign,192.168.10.21,laptop-7.corp.example,00155D0A1B2C,,1234567,0,,,,,,,,,0\r\n";
    /**
     * The host name column is empty, and the tests expect no asset from this line.
     */
    static final String NO_NAME = "11,12/14/26,09:16:40,Renew,192.168.10.22,,00155D0A1B2D,,1234568,0,,,,,,,,,0\r\n";
    /**
     * The dashed MAC comes back as 00155D0A1B30.
     */
    static final String PHONE = "10,12/14/26,10:00:00,Assign,192.168.10.30,phone-1.corp.example,00-15-5D-0A-1B-30,,1234569,0,,,,,,,,,0\r\n";

    /** The asset line straddles the 1024th character, so it reaches the parser in two events. */
    static String logAcrossCut() {
        // The pad brings the text to 1024 - 40 + 2 = 986 characters, so the 99-character laptop
        // line runs from 986 to 1085 and the next line starts after the cut.
        String pad = "#".repeat(1024 - 40 - HEADER.length()) + "\r\n";
        String log = HEADER + pad + LAPTOP + NO_NAME + PHONE;
        assertTrue(log.indexOf(LAPTOP) < 1024 && log.indexOf(NO_NAME) > 1024);
        return log;
    }

    @Test
    public void discoversAssetsAsTheLogGrowsUntilStopped() throws Exception {
        Path log = m_folder.getRoot().toPath().resolve("DhcpSrvLog-Mon.log");
        DHCPConfiguration config = dir(m_folder.getRoot().getPath(), null, null);
        // For an existing directory, validation reports RUNNING.
        m_service.validateConfig(config);
        assertResult(config, Status.RUNNING);
        m_service.startConfiguration(config, this);
        assertResult(config, Status.RUNNING);
        assertTrue(m_service.isConfigActive(config));

        // The file is created only after the start, so the watcher has to pick up files that
        // appear later.
        Files.writeString(log, logAcrossCut());
        DiscoveredAssetDTO laptop = assertAsset(config, "192.168.10.21", "laptop-7.corp.example", "00155D0A1B2C");
        // The date and time columns give the discovery time in the local zone, with the two-digit
        // year 26 read as 2026.
        assertEquals(millis(2026, 12, 14, 9, 15, 2), laptop.getTimeDiscovered());
        assertAsset(config, "192.168.10.30", "phone-1.corp.example", "00155D0A1B30");
        // Neither the header lines, the pad nor the nameless line may give an asset.
        assertNoAsset(300);

        m_service.stopConfiguration(config.getID());
        assertFalse(m_service.isConfigActive(config));
        // A line appended after the stop, with a new IP, must give nothing even over a long wait.
        Files.writeString(log, LAPTOP.replace("192.168.10.21", "192.168.10.99"), StandardOpenOption.APPEND);
        assertNoAsset(6500);
    }

    @Test
    public void linesAtTheCutAreReadOnce() throws Exception {
        DHCPConfiguration config = dir(m_folder.getRoot().getPath(), null, null);
        m_service.startConfiguration(config, this);
        assertResult(config, Status.RUNNING);
        // the first 1024 chars end on a line break, then just after the MAC, where the cut part alone would parse
        for (int cut : new int[] {LAPTOP.length(), LAPTOP.indexOf(",,") + 2}) {
            // The pad length makes the head exactly 1024 characters, so the cut falls at offset
            // cut inside the laptop line. On the second pass cut is 78, just after the MAC and its
            // two commas.
            String head = HEADER + "#".repeat(1024 - HEADER.length() - cut - 2) + "\r\n" + LAPTOP.substring(0, cut);
            assertEquals(1024, head.length());
            // Each pass writes a new file. Because assertAsset takes the next event in order, a
            // laptop line read twice would fail the phone check.
            Files.writeString(m_folder.getRoot().toPath().resolve("DhcpSrvLog-" + cut + ".log"), head + LAPTOP.substring(cut) + PHONE);
            assertAsset(config, "192.168.10.21", "laptop-7.corp.example", "00155D0A1B2C");
            assertAsset(config, "192.168.10.30", "phone-1.corp.example", "00155D0A1B30");
        }
    }

    @Test
    public void missingDirectoryIsAFatalError() throws Exception {
        // The path names a folder that is never created.
        DHCPConfiguration config = dir(new File(m_folder.getRoot(), "absent").getPath(), null, null);
        m_service.testConfig(config);
        assertResult(config, Status.FATAL_ERROR);
        m_service.startConfiguration(config, this);
        assertResult(config, Status.FATAL_ERROR);
        assertFalse(m_service.isConfigActive(config));
    }
}

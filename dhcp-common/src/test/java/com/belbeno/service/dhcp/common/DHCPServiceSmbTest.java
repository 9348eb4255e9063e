/*
 * Runs the directory configuration against an SMB share. Class setup finds smbd, writes a private
 * smb.conf under a temporary root, adds a Samba user with smbpasswd, starts smbd and waits for its
 * port; teardown stops it and deletes the root. The tests then either write logs into the share's
 * backing folder and read the assets through SMB, or log in with a wrong password. The whole class
 * is skipped when smbd is not installed.
 */
package com.belbeno.service.dhcp.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.belbeno.service.dhcp.DHCPConfiguration.Status;
import com.belbeno.service.dhcp.DHCPConfiguration;
import com.belbeno.service.dhcp.api.IDHCPConfigureResult;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.AfterClass;
import org.junit.Assume;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Logs on an SMB share served by Debian's smbd, which this test starts on a free loopback port (in its own
 * process group: smbd signals its whole group when it ends).
 */
public class DHCPServiceSmbTest extends DHCPServiceTestBase {
    /**
     * Temporary root that holds the configuration, the state folders, the process output files and
     * the shared folder.
     */
    private static Path ms_root;
    private static Process ms_smbd;
    private static String ms_share;

    @BeforeClass
    public static void startSmbd() throws Exception {
        // Searches each PATH entry, then /usr/sbin, for an executable smbd and takes the first
        // match.
        File smbd = Stream.of((System.getenv("PATH") + ":/usr/sbin").split(":")).map(dir -> new File(dir, "smbd"))
                .filter(File::canExecute).findFirst().orElse(null);
        // Assume skips the class instead of failing it when smbd is absent. Teardown can still run
        // with null fields, hence its null checks.
        Assume.assumeTrue("smbd is not installed", smbd != null);
        ms_root = Files.createTempDirectory("smbd");
        // A new temporary directory is owner-only on POSIX; this opens it so other accounts can
        // read and traverse it.
        Files.setPosixFilePermissions(ms_root, PosixFilePermissions.fromString("rwxr-xr-x"));
        for (String dir : new String[] {"private", "lock", "pid", "state", "cache", "share"}) {
            Files.createDirectories(ms_root.resolve(dir));
        }
        int port = freePort();
        String conf = ms_root.resolve("smb.conf").toString();
        // Keeps all of smbd's state, logs and passwords under the root, binds it only to loopback
        // on the chosen port, and serves the share read-only.
        Files.writeString(Path.of(conf), "[global]\n"
                + " private dir = " + ms_root.resolve("private") + "\n lock directory = " + ms_root.resolve("lock") + "\n"
                + " pid directory = " + ms_root.resolve("pid") + "\n state directory = " + ms_root.resolve("state") + "\n"
                + " cache directory = " + ms_root.resolve("cache") + "\n ncalrpc dir = " + ms_root.resolve("state/ncalrpc") + "\n"
                + " log file = " + ms_root.resolve("log.%m") + "\n passdb backend = tdbsam:" + ms_root.resolve("private/passdb.tdb") + "\n"
                + " smb ports = " + port + "\n interfaces = lo\n bind interfaces only = yes\n disable netbios = yes\n"
                + "[share]\n path = " + ms_root.resolve("share") + "\n read only = yes\n");
        // smbpasswd is taken from the bin folder next to smbd's folder, for example /usr/bin for
        // /usr/sbin/smbd. The -s option makes it read the new password twice from standard input.
        Process smbpasswd = new ProcessBuilder(new File(smbd.getParentFile().getParentFile(), "bin/smbpasswd").getPath(),
                "-c", conf, "-s", "-a", "nobody").redirectErrorStream(true).redirectOutput(ms_root.resolve("smbpasswd.out").toFile()).start();
        // Closing standard input after both lines lets smbpasswd finish.
        try (OutputStream in = smbpasswd.getOutputStream()) {
            in.write("secret\nsecret\n".getBytes(StandardCharsets.UTF_8));
        }
        assertEquals(0, smbpasswd.waitFor());
        // --foreground keeps smbd as the started process, so destroy and descendants reach it.
        ms_smbd = new ProcessBuilder(smbd.getPath(), "--foreground", "--debug-stdout", "-s", conf)
                .redirectErrorStream(true).redirectOutput(ms_root.resolve("smbd.out").toFile()).start();
        ms_share = "//127.0.0.1:" + port + "/share/";
        // Polls the port every 100 ms for up to 101 tries, and fails at once with smbd's output if
        // smbd has exited.
        for (int i = 0; ; i++) {
            try (Socket socket = new Socket(InetAddress.getLoopbackAddress(), port)) {
                break;
            } catch (IOException e) {
                if (i == 100 || !ms_smbd.isAlive()) {
                    fail("smbd did not start: " + Files.readString(ms_root.resolve("smbd.out")));
                }
                Thread.sleep(100);
            }
        }
    }

    @AfterClass
    public static void stopSmbd() throws Exception {
        if (ms_smbd != null) {
            // The helpers are listed before destroy, while they are still descendants of smbd.
            List<ProcessHandle> helpers = ms_smbd.descendants().collect(Collectors.toList());
            ms_smbd.destroy();
            ms_smbd.waitFor();
            for (ProcessHandle helper : helpers) {
                // Each helper gets 10 seconds to exit; a timeout fails the teardown.
                helper.onExit().get(10, TimeUnit.SECONDS);
            }
        }
        if (ms_root != null) {
            try (Stream<Path> files = Files.walk(ms_root)) {
                // Reverse order deletes files before the folders that hold them.
                files.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
            }
        }
    }

    @Test
    public void discoversAssetsOnTheShare() throws Exception {
        DHCPConfiguration config = dir(ms_share, "nobody", "secret");
        m_service.testConfig(config);
        assertResult(config, Status.RUNNING);
        m_service.startConfiguration(config, this);
        assertResult(config, Status.RUNNING);
        // The log is written straight into the backing folder and must be seen through the share.
        Files.writeString(ms_root.resolve("share/DhcpSrvLog-Tue.log"), DHCPServiceDirectoryTest.HEADER + DHCPServiceDirectoryTest.LAPTOP);
        assertAsset(config, "192.168.10.21", "laptop-7.corp.example", "00155D0A1B2C");
    }

    @Test
    public void wrongPasswordShutsTheWatcherDownForGood() throws Exception {
        // Uses backslashes instead of slashes, and the share must still be reached.
        DHCPConfiguration config = dir(ms_share.replace('/', '\\'), "nobody", "wrong");
        m_service.testConfig(config);
        assertResult(config, Status.FATAL_ERROR);
        m_service.startConfiguration(config, this);
        // Start still reports RUNNING; the credential failure only shows up later.
        assertResult(config, Status.RUNNING);
        for (int i = 0; ; i++) {
            m_service.testConfig(config);
            // Rounds 0 to 49, 200 ms apart, may report any status. By round 50 the status must be
            // FATAL_ERROR_NO_RETRY.
            IDHCPConfigureResult result = assertResult(config, i < 50 ? null : Status.FATAL_ERROR_NO_RETRY);
            if (result.getStatus() == Status.FATAL_ERROR_NO_RETRY) {
                assertEquals("Credential problem", result.getMessage());
                break;
            }
            Thread.sleep(200);
        }
    }
}

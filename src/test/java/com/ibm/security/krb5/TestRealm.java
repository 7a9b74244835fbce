package com.ibm.security.krb5;

import java.io.IOException;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

/**
 * A throwaway realm TEST.REALM under target/, made with Debian's kdb5_util
 * and kadmin.local and served by krb5kdc on 127.0.0.1 (UDP and TCP on one
 * free port): alice (password secret1), bob (secret2, requires
 * pre-authentication) and host/localhost (in a keytab). It starts once per
 * test run and stops when the JVM exits; while it runs,
 * java.security.krb5.conf names its krb5.conf.
 */
public final class TestRealm {

    public static final String REALM = "TEST.REALM";

    private static TestRealm instance;

    public final Path dir;
    public final Path krb5Conf;
    public final Path keytab;
    public final int port;
    private final Process kdc;

    private TestRealm() throws IOException, InterruptedException {
        dir = Files.createTempDirectory(Files.createDirectories(Paths.get("target")), "realm").toAbsolutePath();
        krb5Conf = dir.resolve("krb5.conf");
        keytab = dir.resolve("host.keytab");
        port = freePort();
        Files.writeString(dir.resolve("kdc.conf"), String.join("\n",
                "[kdcdefaults]",
                " kdc_ports = " + port,
                " kdc_tcp_ports = " + port,
                "[realms]",
                " " + REALM + " = {",
                "  database_name = " + dir.resolve("principal"),
                "  key_stash_file = " + dir.resolve("stash"),
                "  acl_file = " + dir.resolve("kadm5.acl"),
                "  supported_enctypes = aes256-cts-hmac-sha1-96:normal aes128-cts-hmac-sha1-96:normal",
                " }",
                "[logging]",
                " kdc = FILE:" + dir.resolve("kdc.log"), ""));
        writeKrb5Conf(krb5Conf, "127.0.0.1:" + port);
        run("", "kdb5_util", "create", "-s", "-r", REALM, "-P", "master-secret");
        kadmin("addprinc -pw secret1 alice");
        kadmin("addprinc -pw secret2 +requires_preauth bob");
        kadmin("addprinc -randkey host/localhost");
        kadmin("ktadd -k " + keytab + " host/localhost");
        kdc = command("krb5kdc", "-n", "-r", REALM).redirectErrorStream(true)
                .redirectOutput(dir.resolve("krb5kdc.out").toFile()).start();
        for (int i = 0; i < 100; i++) {
            try (Socket probe = new Socket(InetAddress.getLoopbackAddress(), port)) {
                return;
            } catch (IOException notYet) {
                Thread.sleep(100);
            }
        }
        throw new IOException("krb5kdc did not start: " + Files.readString(dir.resolve("krb5kdc.out")));
    }

    /** Starts the realm on first use and points java.security.krb5.conf at it. */
    public static synchronized TestRealm get() throws IOException, InterruptedException {
        if (instance == null) {
            instance = new TestRealm();
            Runtime.getRuntime().addShutdownHook(new Thread(instance.kdc::destroy));
        }
        System.setProperty("java.security.krb5.conf", instance.krb5Conf.toString());
        return instance;
    }

    /** Writes a krb5.conf for the realm with the given kdc lines. */
    public void writeKrb5Conf(Path file, String... kdcs) throws IOException {
        List<String> lines = new ArrayList<>(List.of("[libdefaults]", " default_realm = " + REALM,
                " dns_lookup_kdc = false", " dns_lookup_realm = false", "[realms]", " " + REALM + " = {"));
        for (String kdc : kdcs) {
            lines.add("  kdc = " + kdc);
        }
        lines.add(" }");
        Files.write(file, lines, StandardCharsets.UTF_8);
    }

    /** A process of Debian's Kerberos tools with this realm's configuration. */
    public ProcessBuilder command(String... command) {
        ProcessBuilder builder = new ProcessBuilder(command);
        builder.environment().put("KRB5_CONFIG", krb5Conf.toString());
        builder.environment().put("KRB5_KDC_PROFILE", dir.resolve("kdc.conf").toString());
        return builder;
    }

    /** Runs a tool with the given standard input; returns its output, failing on a non-zero exit. */
    public String run(String input, String... command) throws IOException, InterruptedException {
        Process process = command(command).redirectErrorStream(true).start();
        process.getOutputStream().write(input.getBytes(StandardCharsets.UTF_8));
        process.getOutputStream().close();
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (process.waitFor() != 0) {
            throw new IOException(String.join(" ", command) + " failed: " + output);
        }
        return output;
    }

    private void kadmin(String query) throws IOException, InterruptedException {
        run("", "kadmin.local", "-r", REALM, "-q", query);
    }

    private static int freePort() throws IOException {
        while (true) {
            try (ServerSocket tcp = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
                 DatagramSocket udp = new DatagramSocket(tcp.getLocalPort(), InetAddress.getLoopbackAddress())) {
                return tcp.getLocalPort();
            } catch (IOException taken) {
                // the UDP port is in use: try another
            }
        }
    }
}

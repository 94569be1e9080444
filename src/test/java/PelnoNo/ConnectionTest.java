/*
 * Runs logins through the plug-in against servers started inside each test. They are a small HTTP
 * service that decides passwords, the mail a locked account sends, fail-over past a closed port,
 * LDAPS and StartTLS listeners with their own certificates, FIPS mode and role automapping. Each
 * test builds its own Start through DirectoryFixture.plugin and reads the action the login leaves,
 * where success means the plug-in logged the user in.
 */
package PelnoNo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryListenerConfig;
import com.unboundid.ldap.listener.SelfSignedCertificateGenerator;
import com.unboundid.util.ObjectPair;
import com.unboundid.util.ssl.KeyStoreKeyManager;
import com.unboundid.util.ssl.SSLUtil;
import com.unboundid.util.ssl.TrustStoreTrustManager;
import crushftp.server.ServerStatus;
import host.SampleDirectory;
import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.Properties;
import java.util.Vector;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import org.junit.jupiter.api.Test;

class ConnectionTest extends DirectoryFixture {
    @Test
    void webServiceUrlDecidesThePasswordOfTheUserFoundOverLdap() throws Exception {
        // Port 0 lets the system pick a free port, read back from getAddress for the URL.
        HttpServer web = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        web.createContext("/auth", exchange -> {
            // Answers "true" only when p is web- followed by the value of u, tied by the
            // backreference \1, so u=alice&p=web-alice gives true and p=alice-pw gives false.
            byte[] answer = ("" + exchange.getRequestURI().getQuery().matches("u=(.*)&p=web-\\1")).getBytes();
            exchange.sendResponseHeaders(200, answer.length);
            exchange.getResponseBody().write(answer);
            exchange.close();
        });
        web.start();
        try {
            // ldapURL holds two comma-separated entries: the directory and the web service with
            // {username} and {password} placeholders. The web service's answer is expected to
            // decide, so the directory password alice-pw fails.
            String urls = "ldapURL=" + ldapURL() + ",http://127.0.0.1:" + web.getAddress().getPort() + "/auth?u={username}&p={password}";
            assertEquals("success", login(plugin(urls), "alice", "web-alice").getProperty("action"));
            assertEquals("login", login(plugin(urls), "alice", "alice-pw").getProperty("action"));
        } finally {
            // stop(0) closes at once, without waiting for open exchanges.
            web.stop(0);
        }
    }

    /**
     * sent_emails is shared by every test in the JVM, so filtering by recipient keeps other tests'
     * mails out.
     */
    static Vector<Properties> mailTo(String to) {
        Vector<Properties> mails = new Vector<>();
        for (Object mail : ServerStatus.thisObj.sent_emails)
            if (((Properties) mail).getProperty("to").equals(to)) mails.add((Properties) mail);
        return mails;
    }

    @Test
    void lockedAccountMailsTheUserOnceWithinTheTimeout() throws Exception {
        // frank's account is expected to be locked in the sample directory, so his login is
        // refused and a mail is sent.
        Start plugin = plugin("notify_email_on_account_locked=true");
        assertEquals("login", login(plugin, "frank", "frank-pw").getProperty("action"));
        // The mail may arrive after login returns, so this polls up to 50 times 100 ms, five
        // seconds, before reading it.
        for (int x = 0; x < 50 && mailTo("frank@example.com").isEmpty(); x++) Thread.sleep(100);
        Properties mail = mailTo("frank@example.com").get(0);
        assertEquals("Account frank is locked", mail.getProperty("subject"));
        assertEquals("localhost", mail.getProperty("server"));
        // The template's {password} comes out masked, and {user_cn} is filled from the entry's cn.
        assertTrue(mail.getProperty("body").contains("Hello Frank Locked") && mail.getProperty("body").contains("(password **************)"), mail.getProperty("body"));
        // A second refused login within the timeout must not send another mail; the 500 ms wait
        // gives a late one time to show before counting.
        assertEquals("login", login(plugin, "frank", "frank-pw").getProperty("action"));
        Thread.sleep(500);
        assertEquals(1, mailTo("frank@example.com").size());
    }

    @Test
    void aDeadUrlFailsOverToTheNextOne() throws Exception {
        int dead;
        // Binding port 0 and closing the socket leaves a port that was free a moment ago and now
        // has no listener, so a connection to it is refused.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            dead = socket.getLocalPort();
        }
        // The dead URL comes first in the comma-separated list; success shows the login moved on
        // to the working directory.
        assertEquals("success", login(plugin("ldapURL=ldap://127.0.0.1:" + dead + "/," + ldapURL()), "alice", "alice-pw").getProperty("action"));
    }

    @Test
    void ldapsWithAcceptAnyCertAndStartTlsWithATrustedCertificate() throws Exception {
        File trusted = new File(Files.createTempDirectory("tls").toFile(), "ldap.p12");
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-alias", "ldap", "-keyalg", "RSA", "-dname", "CN=127.0.0.1", "-ext", "SAN=ip:127.0.0.1",
                "-keystore", trusted.getPath(), "-storetype", "PKCS12", "-storepass", "changeit").inheritIO().start();
        // A non-zero exit means no keystore was written, and the later steps would fail far from
        // the cause.
        assertEquals(0, keytool.waitFor());
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(null, new TrustManager[]{new TrustStoreTrustManager(trusted, "changeit".toCharArray(), "PKCS12", true)}, null);
        // From here the default SSLContext trusts only the keytool certificate, and this stays set
        // for the rest of the JVM.
        SSLContext.setDefault(context);
        // A second, self-signed certificate, which the default context does not trust, serves the
        // LDAPS listener.
        ObjectPair<File, char[]> untrusted = SelfSignedCertificateGenerator.generateTemporarySelfSignedCertificate("ConnectionTest", "PKCS12");
        SSLUtil ldapsCert = new SSLUtil(new KeyStoreKeyManager(untrusted.getFirst(), untrusted.getSecond(), "PKCS12", null), null);
        SSLUtil startTlsCert = new SSLUtil(new KeyStoreKeyManager(trusted, "changeit".toCharArray(), "PKCS12", null), null);
        InetAddress local = InetAddress.getByName("127.0.0.1");
        // One server with two listeners on free ports: LDAPS presents the untrusted certificate,
        // while the plain LDAP listener offers StartTLS with the trusted one.
        InMemoryDirectoryServer tls = SampleDirectory.start("stubs/directory.ldif",
                InMemoryListenerConfig.createLDAPSConfig("LDAPS", local, 0, ldapsCert.createSSLServerSocketFactory(), null),
                InMemoryListenerConfig.createLDAPConfig("StartTLS", local, 0, startTlsCert.createSSLSocketFactory()));
        try {
            String ldaps = "ldapURL=ldaps://127.0.0.1:" + tls.getListenPort("LDAPS") + "/";
            // Without acceptAnyCert the untrusted LDAPS certificate fails the login; with it, the
            // same server lets alice in.
            assertEquals("login", login(plugin(ldaps), "alice", "alice-pw").getProperty("action"));
            assertEquals("success", login(plugin(ldaps, "acceptAnyCert=true"), "alice", "alice-pw").getProperty("action"));
            // start_tls upgrades the plain connection, and the trusted certificate lets it
            // through.
            assertEquals("success", login(plugin("ldapURL=ldap://127.0.0.1:" + tls.getListenPort("StartTLS") + "/", "start_tls=true"), "alice", "alice-pw").getProperty("action"));
        } finally {
            // shutDown(true) closes the listeners and any open connections.
            tls.shutDown(true);
        }
    }

    @Test
    void fipsModeRefusesDigestMd5AndCramMd5() throws Exception {
        // crushftp.fips is a JVM-wide property, cleared in finally so that other tests run without
        // it.
        System.setProperty("crushftp.fips", "true");
        try {
            // Both digest mechanisms are expected to be refused, leaving the action at login,
            // while the default auth_method still succeeds.
            assertEquals("login", login(plugin("auth_method=DIGEST-MD5"), "alice", "alice-pw").getProperty("action"));
            assertEquals("login", login(plugin("auth_method=CRAM-MD5"), "alice", "alice-pw").getProperty("action"));
            assertEquals("success", login(plugin(), "alice", "alice-pw").getProperty("action"));
        } finally {
            System.clearProperty("crushftp.fips");
        }
    }

    @Test
    void automapMapsNoGroupWithoutTheEnterpriseLicence() throws Exception {
        // register in crushftp.handlers.Common answers false here, so no licence is held; the
        // automap login still succeeds, but no linked_vfs is set.
        Properties info = login(plugin("ldap_roles=automap", "memberOf=memberOf"), "alice", "alice-pw");
        assertEquals("success", info.getProperty("action"));
        assertNull(info.get("linked_vfs"));
    }
}

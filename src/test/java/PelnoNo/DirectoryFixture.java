package PelnoNo;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryListenerConfig;
import host.HostExample;
import host.SampleDirectory;
import java.net.InetAddress;
import java.util.Properties;
import java.util.Vector;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;

/** The sample directory in-process on 127.0.0.1, and the plug-in set up and called as the host example does. */
abstract class DirectoryFixture {
    static InMemoryDirectoryServer directory;

    @BeforeAll
    static void startDirectory() throws Exception {
        // One loopback directory for each test class, on a free port; ldapURL() reads the port
        // back.
        directory = SampleDirectory.start("stubs/directory.ldif", InMemoryListenerConfig.createLDAPConfig("LDAP", InetAddress.getByName("127.0.0.1"), 0, null));
    }

    @AfterAll
    static void stopDirectory() {
        directory.shutDown(true);
    }

    static String ldapURL() {
        return "ldap://127.0.0.1:" + directory.getListenPort() + "/";
    }

    /** Puts each "key=value" into p. */
    static Properties put(Properties p, String... entries) {
        // An entry without '=' throws StringIndexOutOfBoundsException, because indexOf gives -1.
        for (String s : entries) p.put(s.substring(0, s.indexOf('=')), s.substring(s.indexOf('=') + 1));
        return p;
    }

    /** stubs/settings.properties pointed at the in-process directory, then each "key=value" over it. */
    static Start plugin(String... settings) throws Exception {
        Start plugin = new Start();
        Properties p = HostExample.settings(plugin, "stubs/settings.properties");
        // Set before the overrides, so a test's own ldapURL entry replaces it.
        p.put("ldapURL", ldapURL());
        plugin.setSettings(put(p, settings));
        return plugin;
    }

    static Properties login(Start plugin, String username, String password, String... info) throws Exception {
        Properties given = new Properties();
        Properties user_info = new Properties();
        // Entries starting with header_ go to user_info with the prefix kept, and all others go to
        // the given info.
        for (String s : info) put(s.startsWith("header_") ? user_info : given, s);
        return HostExample.login(plugin, username, password, given, user_info);
    }

    /** The name and url of each VFS item a login handed the host, as "name -> url". */
    static Vector<String> vfs(Properties info) {
        Vector<String> names = new Vector<>();
        Vector items = (Vector) info.get("VFSItems");
        // Missing VFSItems gives an empty list, and only the url of each item's first data entry
        // is shown.
        for (int x = 0; items != null && x < items.size(); x++) {
            Properties item = (Properties) items.elementAt(x);
            names.add(item.getProperty("name") + " -> " + ((Properties) ((Vector) item.get("data")).elementAt(0)).getProperty("url"));
        }
        return names;
    }
}

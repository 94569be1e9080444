/*
 * Checks what a login through Start hands back to the host under many settings: the action, the
 * user properties, VFS items, linked_vfs roles and permissions. Each test starts from
 * DirectoryFixture.plugin and overrides a few keys. openConnections counts JNDI reader threads, so
 * two tests can check that a login leaves no directory connection open. Two tests keep one Start
 * across logins to see what it remembers, and one changes alice's password in the shared directory
 * and restores it in finally, so later tests still bind with alice-pw.
 */
package PelnoNo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.crushftp.client.Common;
import com.unboundid.ldap.sdk.Modification;
import com.unboundid.ldap.sdk.ModificationType;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Properties;
import org.junit.jupiter.api.Test;

class LoginTest extends DirectoryFixture {
    /**
     * DNs of two sample groups; the login reports them in linked_vfs as staff and developers.
     */
    static final String STAFF = "cn=staff,ou=groups,dc=example,dc=com";
    static final String DEVELOPERS = "cn=developers,ou=groups,dc=example,dc=com";

    /**
     * The user Properties that a login puts under the key user.
     */
    static Properties user(Properties info) {
        return (Properties) info.get("user");
    }

    /** The directory connections this JVM holds open: each has a reader thread in com.sun.jndi.ldap.Connection. */
    static long openConnections() {
        // Counts live threads with a com.sun.jndi.ldap.Connection frame anywhere in their stack.
        // Threads of any other connection in the JVM count too, so callers compare with a count
        // taken before the login.
        return Thread.getAllStackTraces().values().stream().filter(stack -> Arrays.stream(stack).anyMatch(frame -> frame.getClassName().equals("com.sun.jndi.ldap.Connection"))).count();
    }

    /** Waits a little for the connections a login opened to close, then fails if more are open than before it. */
    static void assertConnectionsClosed(long before) throws InterruptedException {
        // Polls up to 50 times 100 ms, since the reader thread of a closed connection may take a
        // moment to end.
        for (int x = 0; x < 50 && openConnections() > before; x++) Thread.sleep(100);
        assertTrue(openConnections() <= before, "the login left a directory connection open");
    }

    @Test
    void sampleUserLogsInWithTheLdapHomeAndLinkedUsersOfForwardRoles() throws Exception {
        long open = openConnections();
        // With the default settings alice gets her home folder from the directory as the only VFS
        // item and her groups as linked users. Directory attributes are copied to the user, some
        // under an ldap_ prefix.
        Properties info = login(plugin(), "alice", "alice-pw");
        // Checked right after the login returns, before its result is inspected.
        assertConnectionsClosed(open);
        assertEquals("success", info.getProperty("action"));
        assertEquals("[alice -> file:///tmp/pelnono/home/alice/]", vfs(info).toString());
        assertEquals("[staff, developers]", info.get("linked_vfs").toString());
        assertEquals("alice@example.com", user(info).getProperty("email"));
        assertEquals("engineering", user(info).getProperty("ldap_departmentNumber"));
    }

    @Test
    void reverseMemberOfRolesAndGroupQueryDirectFindTheSameRoles() throws Exception {
        // Reverse lookup through the memberOf attribute and groupquerydirect are each expected to
        // find the same roles as the default search.
        assertEquals("[staff, developers]", login(plugin("memberOf=memberOf"), "alice", "alice-pw").get("linked_vfs").toString());
        assertEquals("[staff, developers]", login(plugin("groupquerydirect=true"), "alice", "alice-pw").get("linked_vfs").toString());
    }

    @Test
    void wildcardRoleLinesMapEachGroupOfTheUserToItsName() throws Exception {
        // A role line of * followed by a base DN, with multi-role lookup on, is expected to turn
        // each of the user's groups under that base into a role named by its cn.
        Properties info = login(plugin("memberOf=memberOf", "user_multi_role_lookup=true", "ldap_roles=*,ou=groups,dc=example,dc=com"), "alice", "alice-pw");
        assertEquals("success", info.getProperty("action"));
        assertEquals("[staff, developers]", info.get("linked_vfs").toString());
    }

    @Test
    void missingRequiredRoleAndDisabledRoleRefuse() throws Exception {
        // A role line reads DN:name;REQUIRED; alice is in developers and passes, while bob is not
        // and is refused.
        String required = "ldap_roles=" + DEVELOPERS + ":developers;REQUIRED";
        assertEquals("success", login(plugin(required), "alice", "alice-pw").getProperty("action"));
        assertEquals("login", login(plugin(required), "bob", "bob-pw").getProperty("action"));
        // With the defaults bob is refused because of a role, which the login marks with
        // nagative_role=true.
        Properties disabled = login(plugin(), "bob", "bob-pw");
        assertEquals("login", disabled.getProperty("action"));
        assertEquals("true", disabled.getProperty("nagative_role"));
    }

    @Test
    void refusedOrSkippedLoginsLeaveTheActionToTheHost() throws Exception {
        // A wrong password and an unknown user both leave the action at login.
        assertEquals("login", login(plugin(), "alice", "wrong").getProperty("action"));
        assertEquals("login", login(plugin(), "nobody", "nobody-pw").getProperty("action"));
        // username_filter takes comma-separated * and ? patterns, where a leading ! negates one;
        // !al* shuts alice out, while !bo*,!ca* and bob,al?ce let her in and bob,car?l does not.
        assertEquals("login", login(plugin("username_filter=!al*"), "alice", "alice-pw").getProperty("action"));
        assertEquals("success", login(plugin("username_filter=!bo*,!ca*"), "alice", "alice-pw").getProperty("action"));
        assertEquals("login", login(plugin("username_filter=bob,car?l"), "alice", "alice-pw").getProperty("action"));
        assertEquals("success", login(plugin("username_filter=bob,al?ce"), "alice", "alice-pw").getProperty("action"));
        // block_web_browsers reads the user-agent header, which login passes in user_info because
        // its key starts with header_; a browser agent is refused and curl is not.
        assertEquals("login", login(plugin("block_web_browsers=true"), "alice", "alice-pw", "header_user-agent=Mozilla/5.0").getProperty("action"));
        assertEquals("success", login(plugin("block_web_browsers=true"), "alice", "alice-pw", "header_user-agent=curl/8").getProperty("action"));
        // server_item and user_connection_groups limit where the plug-in acts; set to values this
        // login does not carry, it does not log the user in.
        assertEquals("login", login(plugin("server_item=127.0.0.1_2121"), "alice", "alice-pw").getProperty("action"));
        assertEquals("login", login(plugin("user_connection_groups=Partners"), "alice", "alice-pw", "ServerGroup=MainUsers").getProperty("action"));
        // ldap_logged_in=true in the login info refuses too, as does enabled=false, unless the
        // info also carries override_enabled=true.
        assertEquals("login", login(plugin(), "alice", "alice-pw", "ldap_logged_in=true").getProperty("action"));
        assertEquals("login", login(plugin("enabled=false"), "alice", "alice-pw").getProperty("action"));
        assertEquals("success", login(plugin("enabled=false"), "alice", "alice-pw", "override_enabled=true").getProperty("action"));
        // dmz_mode is static and shared, so it is reset in finally; while it is on, the plug-in
        // does not log in.
        Common.dmz_mode = true;
        try {
            assertEquals("login", login(plugin(), "alice", "alice-pw").getProperty("action"));
        } finally {
            Common.dmz_mode = false;
        }
    }

    @Test
    void disabledAccountAndShadowExpireRefuse() throws Exception {
        long open = openConnections();
        // dave is expected to be disabled and erin past her shadowExpire; dave's refused login
        // must still close its connection.
        assertEquals("login", login(plugin(), "dave", "dave-pw").getProperty("action"));
        assertConnectionsClosed(open);
        assertEquals("login", login(plugin(), "erin", "erin-pw").getProperty("action"));
    }

    @Test
    void keyMappingsSetPlainKeysAndMapVfsFoldersFromAttributes() throws Exception {
        File shares = Files.createTempDirectory("shares").toFile();
        // key_mappings holds one mapping per line. attribute:key sets a user key, and
        // attribute:VFS:path;privileges;name;create adds a folder whose {val} becomes the
        // attribute's value, made on disk because of create.
        Properties info = login(plugin("key_mappings=telephoneNumber:phone\ndepartmentNumber:VFS:" + shares + "/{val};(read)(view);Department;create"), "alice", "alice-pw");
        assertEquals("+1 555 0100", user(info).getProperty("phone"));
        assertTrue(new File(shares, "engineering").isDirectory());
        // The mapped folder comes second, after the home folder.
        assertTrue(vfs(info).get(1).startsWith("Department -> file://" + shares + "/engineering/"), vfs(info).toString());
        // Privileges are keyed by the item name, upper-cased between slashes.
        assertEquals("(read)(view)", ((Properties) info.get("permissions")).getProperty("/DEPARTMENT/"));
    }

    @Test
    void localFolderFallbackMakesTheHomeAndAdditionalPathsWithTheirPrivileges() throws Exception {
        File local = Files.createTempDirectory("local").toFile();
        // homeDirectory=none makes the home fall back to UserHome/username. additional_paths lists
        // one path per line with optional :privileges, and a path with a leading / is still made
        // inside the home.
        Properties info = login(plugin("homeDirectory=none", "useLocalDirectory=true", "UserHome=" + local, "additional_paths=inbox:(read)(write)\n/outbox"), "alice", "alice-pw");
        assertEquals("success", info.getProperty("action"));
        assertEquals("[alice -> file://" + local + "/alice/]", vfs(info).toString());
        assertTrue(new File(local, "alice/inbox").isDirectory() && new File(local, "alice/outbox").isDirectory());
        // inbox's privileges are keyed by its path under the home, upper-cased.
        assertEquals("(read)(write)", ((Properties) info.get("permissions")).getProperty("/ALICE/INBOX/"));
        // randomize_home_name gives the home item's name an underscore and four word characters
        // after the username.
        assertTrue(login(plugin("randomize_home_name=true"), "alice", "alice-pw").get("VFSItems").toString().matches(".*name=alice_\\w{4}.*"));
    }

    @Test
    void authenticationOnlyLogsInUsersTheUserManagerHoldsWithoutFolders() throws Exception {
        // authenticationOnly hands back no VFS items, and bob, whom the host's user manager does
        // not hold, is refused.
        Properties info = login(plugin("authenticationOnly=true"), "alice", "alice-pw");
        assertEquals("success", info.getProperty("action"));
        assertTrue(vfs(info).isEmpty());
        assertEquals("login", login(plugin("authenticationOnly=true"), "bob", "bob-pw").getProperty("action"));
    }

    @Test
    void localUserSettingsReachTheUserAndCreateLocalUserIsHandedOn() throws Exception {
        // load_local_user_settings adds a local user's max_logins to the user while the
        // directory's email stays.
        Properties alice = user(login(plugin("load_local_user_settings=true"), "alice", "alice-pw"));
        assertEquals("5", alice.getProperty("max_logins"));
        assertEquals("alice@example.com", alice.getProperty("email"));
        // create_local_user and its template are passed on to the host in the login info.
        Properties info = login(plugin("create_local_user=true", "create_local_user_template=staff"), "alice", "alice-pw");
        assertEquals("staff", info.getProperty("create_local_user_template"));
    }

    @Test
    void aclPermissionsCollectTheGroupsTheCommandPrints() throws Exception {
        // The command runs with {username} filled in, and its output alice-group becomes
        // EXAMPLE\ALICE-GROUP; the user's own name and BUILTIN\USERS come first, with the
        // upper-cased acl_domain as prefix.
        Properties info = login(plugin("acl_permissions=true", "acl_domain=example", "acl_groups_command=echo {username}-group"), "alice", "alice-pw");
        assertEquals("[EXAMPLE\\ALICE, BUILTIN\\USERS, EXAMPLE\\ALICE-GROUP]", ((Properties) info.get("permissions")).get("acl_group_memberships").toString());
    }

    @Test
    void cachedLoginsAndCachedBadPasswordsDoNotAskTheDirectoryAgain() throws Exception {
        Start plugin = plugin();
        assertEquals("success", login(plugin, "alice", "alice-pw").getProperty("action"));
        // This refusal is remembered too, so alice-new stays refused on this Start after the
        // change.
        assertEquals("login", login(plugin, "alice", "alice-new").getProperty("action"));
        // The directory now holds alice-new, so this Start's answers from here on come from what
        // it remembers.
        directory.modify("uid=alice,ou=people,dc=example,dc=com", new Modification(ModificationType.REPLACE, "userPassword", "alice-new"));
        try {
            assertEquals("success", login(plugin, "alice", "alice-pw").getProperty("action"));
            assertEquals("login", login(plugin, "alice", "alice-new").getProperty("action"));
            // A new Start remembers nothing and binds with the new password.
            assertEquals("success", login(plugin(), "alice", "alice-new").getProperty("action"));
        } finally {
            // Puts alice-pw back in the shared directory for the other tests.
            directory.modify("uid=alice,ou=people,dc=example,dc=com", new Modification(ModificationType.REPLACE, "userPassword", "alice-pw"));
        }
    }

    @Test
    void forbiddenForwardSearchGrantsNoRoleOnALaterLogin() throws Exception {
        // cache_minutes=0, so the second login asks the directory again.
        Start plugin = plugin("memberOf=memberOf", "allow_forward=false", "cache_minutes=0");
        assertEquals("success", login(plugin, "alice", "alice-pw").getProperty("action"));
        Properties settings = plugin.getSettings();
        // Switching memberOf to member needs a forward search, which allow_forward=false forbids,
        // so no role is granted and the login is refused.
        settings.put("memberOf", "member");
        plugin.setSettings(settings);
        Properties info = login(plugin, "alice", "alice-pw");
        assertEquals("login", info.getProperty("action"));
        assertNull(info.get("linked_vfs"));
    }
}

/*
 * Checks the exact text that each admin test method of Start returns when run against the sample
 * directory from DirectoryFixture. The five tests cover a user search, a role search, one level of
 * the tree, a bare bind and a whole login report.
 */
package PelnoNo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import crushftp.handlers.Common;
import java.util.Arrays;
import java.util.Properties;
import java.util.TreeSet;
import org.junit.jupiter.api.Test;

/** The admin screen's test* methods, called with the arguments it sends. */
class AdminTest extends DirectoryFixture {
    /**
     * The DN the sample directory holds for alice; a search by the plain uid is expected to report
     * it.
     */
    static final String ALICE = "uid=alice,ou=people,dc=example,dc=com";

    /**
     * Builds the argument Properties from "key=value" strings, splitting only at the first =, so
     * "path=dc=example,dc=com" keeps the whole DN as its value.
     */
    static Properties args(String... entries) {
        return put(new Properties(), entries);
    }

    @Test
    void testSearchFindsAUserAndNotAnUnknownOne() throws Exception {
        assertEquals("Success!  Found:" + ALICE, plugin().testSearch(args("username=alice")));
        assertTrue(plugin().testSearch(args("username=nobody")).startsWith("No match was found."));
    }

    @Test
    void testSearchRoleListsTheRolesOrSaysNoneAreSet() throws Exception {
        // The roles follow a blank line, one per CRLF-ended line, staff before developers; with
        // ldap_roles set empty the method answers a fixed sentence instead.
        assertEquals("Success!  Found " + ALICE + " in the specified roles:\r\n\r\ncn=staff,ou=groups,dc=example,dc=com\r\ncn=developers,ou=groups,dc=example,dc=com", plugin().testSearchRole(args("username=alice")));
        assertEquals("No roles have been specified.", plugin("ldap_roles=").testSearchRole(args("username=alice")));
    }

    @Test
    void testBrowseTreeListsOneLevelOrAnError() throws Exception {
        String level = plugin().testBrowseTree(args("path=dc=example,dc=com"));
        // Each child DN is followed by :::, the last one too.
        assertTrue(level.endsWith(":::"), level);
        // The children's order is not fixed, so they are sorted through a TreeSet before
        // comparing; split drops the empty piece after the final :::.
        assertEquals("[cn=admin,dc=example,dc=com, ou=groups,dc=example,dc=com, ou=people,dc=example,dc=com]", new TreeSet<>(Arrays.asList(level.split(":::"))).toString());
        assertTrue(plugin().testBrowseTree(args("path=ou=missing,dc=example,dc=com")).startsWith("ERROR:"));
    }

    @Test
    void testLoginBindsWithTheNameGiven() throws Exception {
        // Here the username is a full DN, bound as given, unlike testSearch, which takes the uid.
        assertEquals("Success.", plugin().testLogin(args("username=" + ALICE, "password=alice-pw")));
        assertEquals("Failure.", plugin().testLogin(args("username=" + ALICE, "password=wrong")));
    }

    @Test
    void testLoginReportShowsTheLoginWithItsLinkedUsersAfterTheRoleTest() throws Exception {
        // The report comes URL-encoded, so it is decoded before searching; the role test's result
        // is part of it.
        String report = Common.url_decode(plugin().testLoginReport(args("username=alice", "password=alice-pw", "linkedServer=MainUsers")));
        assertTrue(report.contains("ROLES:Success!"), report);
        assertTrue(report.contains("Using linked VFS:[staff, developers]"), report);
        assertTrue(report.contains("<b>Overall success: true</b>"), report);
    }
}

package PelnoNo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Properties;
import org.junit.jupiter.api.Test;

class LoginTest extends DirectoryFixture {
    @Test
    void sampleUserLogsInWithTheLdapHomeAndLinkedUsersOfForwardRoles() throws Exception {
        Properties info = login(plugin(), "alice", "alice-pw");
        assertEquals("success", info.getProperty("action"));
        assertEquals("[alice -> file:///tmp/pelnono/home/alice/]", vfs(info).toString());
        assertEquals("[staff, developers]", info.get("linked_vfs").toString());
        assertEquals("alice@example.com", ((Properties) info.get("user")).getProperty("email"));
    }
}

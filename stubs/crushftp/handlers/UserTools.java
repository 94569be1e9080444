// Stand-in for the host server's class: not part of the plug-in, only the members PelnoNo.Start calls.
package crushftp.handlers;

import java.io.File;
import java.io.FileInputStream;
import java.util.Properties;
import java.util.Vector;

/** The host's User Manager: a user is a file users/SERVER_GROUP/USERNAME.properties under the folder that the system property crushftp.users names (stubs by default). */
public class UserTools {
    public static UserTools ut = new UserTools();

    static File folder(String serverGroup) {
        return new File(System.getProperty("crushftp.users", "stubs") + "/users/" + serverGroup);
    }

    public Properties getUser(String serverGroup, String username, boolean ignored, boolean ignored2) throws Exception {
        File f = new File(folder(serverGroup), username + ".properties");
        if (!f.isFile()) return null;
        Properties p = new Properties();
        try (FileInputStream in = new FileInputStream(f)) {
            p.load(in);
        }
        return p;
    }

    public static void refreshUserList(String serverGroup, Vector list) {
        String[] names = folder(serverGroup).list();
        if (names == null) return;
        for (String name : names)
            if (name.endsWith(".properties")) list.addElement(name.substring(0, name.length() - ".properties".length()));
    }

    /** True for what isn't a password to check: a DMZ token or a SAML pass-through. */
    public static boolean checkPassword(String password) {
        return password.startsWith("MAGIC_DMZ_TOKEN_") || password.trim().equals("none/");
    }

    public static boolean isValidUsername(String username) {
        return username.length() > 0 && !username.matches(".*[/\\\\:*?\"<>|].*");
    }

    /** No NTLM hashes are kept here. */
    public boolean validateMd4(String username, String password, String domain) {
        return false;
    }
}

// Host example: a stand-in for the host server's part, not part of the plug-in. It creates PelnoNo.Start, hands it
// getDefaults() merged with a settings file (stubs/settings.properties, or -Dsettings=FILE), then performs one job:
//   login USERNAME PASSWORD [--setting=value] [key=value]   run(info) as the host calls it on a login
//   testMethod [--setting=value] [key=value]                an admin screen test* method, key=value its arguments
// For a login, key=value goes into info, and header_*=value into user_info as the host puts request headers there.
package host;

import crushftp.handlers.UserTools;
import java.io.File;
import java.io.FileInputStream;
import java.util.Properties;
import java.util.TreeMap;
import java.util.Vector;

public class HostExample {
    /** getDefaults() merged with the saved settings; the host also names its own folder for plug-ins. */
    public static Properties settings(PelnoNo.Start plugin, String file) throws Exception {
        System.setProperty("crushftp.plugins", new File(".").getCanonicalPath() + "/");
        Properties settings = plugin.getDefaults();
        try (FileInputStream in = new FileInputStream(file)) {
            settings.load(in);
        }
        return settings;
    }

    /** Calls run(info) with what the host puts in info on a login, and hands info back. */
    public static Properties login(PelnoNo.Start plugin, String username, String password, Properties given, Properties user_info) throws Exception {
        Properties info = new Properties();
        Properties server_item = new Properties();
        server_item.put("linkedServer", "MainUsers");
        info.put("action", "login");
        info.put("username", username);
        info.put("password", password);
        info.put("user", new Properties());
        info.put("user_info", user_info);
        info.put("server_item", server_item);
        info.put("authenticationOnlyExists", "" + (UserTools.ut.getUser("MainUsers", username, false, false) != null));
        info.putAll(given);
        plugin.run(info);
        return info;
    }

    public static void main(String[] args) throws Exception {
        PelnoNo.Start plugin = new PelnoNo.Start();
        Properties settings = settings(plugin, System.getProperty("settings", "stubs/settings.properties"));
        boolean login = args[0].equals("login");
        Properties given = new Properties();
        Properties user_info = new Properties();
        for (int x = login ? 3 : 1; x < args.length; x++) {
            String key = args[x].substring(0, args[x].indexOf('='));
            String value = args[x].substring(args[x].indexOf('=') + 1).replace("\\n", "\n");
            if (key.startsWith("--")) settings.put(key.substring(2), value);
            else if (login && key.startsWith("header_")) user_info.put(key, value);
            else given.put(key, value);
        }
        plugin.setSettings(settings);
        if (!login) {
            System.out.println(PelnoNo.Start.class.getMethod(args[0], Properties.class).invoke(plugin, given));
            return;
        }
        Properties info = new Properties();
        try {
            info = login(plugin, args[1], args[2], given, user_info);
        } catch (Exception e) {
            System.out.println("login refused: " + e);
        }
        System.out.println("action=" + info.getProperty("action"));
        System.out.println("linked_vfs=" + info.get("linked_vfs"));
        Vector items = (Vector) info.get("VFSItems");
        for (int x = 0; items != null && x < items.size(); x++) {
            Properties item = (Properties) items.elementAt(x);
            Properties dir = (Properties) ((Vector) item.get("data")).elementAt(0);
            System.out.println("VFSItem " + item.getProperty("name") + " -> " + dir.getProperty("url"));
        }
        System.out.println("permissions=" + new TreeMap(info.get("permissions") == null ? new Properties() : (Properties) info.get("permissions")));
        System.out.println("user=" + new TreeMap(info.get("user") == null ? new Properties() : (Properties) info.get("user")));
    }
}

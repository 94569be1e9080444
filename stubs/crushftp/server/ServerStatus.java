// Stand-in for the host server's class: not part of the plug-in, only the members PelnoNo.Start calls.
package crushftp.server;

import crushftp.handlers.Log;
import java.util.Properties;
import java.util.Vector;

public class ServerStatus {
    public static ServerStatus thisObj = new ServerStatus();
    public static ClassLoader classLoader = ServerStatus.class.getClassLoader();
    public static String version_info_str = "Version stand-in";
    public static String sub_version_info_str = "";

    /** The server's settings; no registration is held, and no mail server is reached. */
    public static Properties server_settings = new Properties();
    static {
        server_settings.put("smtp_server", "localhost");
        server_settings.put("smtp_from", "server@example.com");
        server_settings.put("smtp_user", "");
        server_settings.put("smtp_pass", "");
        server_settings.put("smtp_ssl", "false");
        server_settings.put("smtp_html", "false");
        server_settings.put("registration_name", "");
        server_settings.put("registration_email", "");
        server_settings.put("registration_code", "");
    }

    public Properties server_info = new Properties();
    /** Every message sendEmail was handed, for a caller to read. */
    public Vector sent_emails = new Vector();

    public static String SG(String key) {
        return server_settings.getProperty(key, "");
    }

    public void siPUT(String key, Object value) {
        server_info.put(key, value);
    }

    public void runAlerts(String type, Properties info, Properties user, Object session) {
        Log.log("ALERT", 0, type + ": " + info.getProperty("alert_msg"));
    }

    public void sendEmail(Properties email_info) {
        sent_emails.addElement(email_info);
        Log.log("SMTP", 0, "Mail via " + email_info.getProperty("server") + " from " + email_info.getProperty("from") + " to " + email_info.getProperty("to") + ": " + email_info.getProperty("subject") + "\r\n" + email_info.getProperty("body"));
    }
}

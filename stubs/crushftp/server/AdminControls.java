// Stand-in for the host server's class: not part of the plug-in, only the members PelnoNo.Start calls.
package crushftp.server;

import com.crushftp.client.VRL;
import java.io.File;
import java.util.Properties;

public class AdminControls {
    /** Makes the folder request.name inside request.path. */
    public static String newFolder(Properties request, String site, boolean ignored) {
        File f = new File(new VRL(request.getProperty("path")).getPath(), request.getProperty("name"));
        return f.mkdirs() || f.isDirectory() ? "OK" : "ERROR: " + f + " could not be made.";
    }
}

// Stand-in for the host server's class: not part of the plug-in, only the members PelnoNo.Start calls.
package crushftp.handlers;

import com.crushftp.client.VRL;
import java.io.File;
import java.util.Properties;

/** Home folders, given as paths or file: URLs; the stand-in reaches no other file systems. */
public class PluginTools {
    public static boolean home_exists(String path, Properties config, Properties clientCache) {
        VRL vrl = new VRL(path);
        return vrl.getProtocol().equals("FILE") && new File(vrl.getPath()).isDirectory();
    }

    public static boolean makeFolder(String path, Properties config, Properties clientCache) {
        VRL vrl = new VRL(path);
        return vrl.getProtocol().equals("FILE") && new File(vrl.getPath()).mkdirs();
    }
}

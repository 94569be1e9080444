// Stand-in for the host server's class: not part of the plug-in, only the members PelnoNo.Start calls.
package crushftp.handlers;

public class Log {
    /** The host's log: messages at level 0 and 1 go to standard error. */
    public static boolean log(String tag, int level, Object o) {
        if (level > 1) return false;
        System.err.println(tag + ": " + o);
        return true;
    }
}

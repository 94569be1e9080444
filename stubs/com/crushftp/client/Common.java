// Stand-in for the host server's class: not part of the plug-in, only the members PelnoNo.Start calls.
package com.crushftp.client;

public class Common {
    public static boolean dmz_mode = false;

    /** Matches s against a pattern with the wildcards * and ?; a leading ! negates the match. */
    public static boolean do_search(String pattern, String s, boolean ignored, int ignored2) {
        if (pattern.startsWith("!")) return !do_search(pattern.substring(1), s, ignored, ignored2);
        StringBuilder regex = new StringBuilder();
        for (char ch : pattern.toCharArray()) {
            if (ch == '*') regex.append(".*");
            else if (ch == '?') regex.append('.');
            else regex.append(java.util.regex.Pattern.quote(String.valueOf(ch)));
        }
        return s.matches(regex.toString());
    }

    /** The host's text functions between the markers; the stand-in has none, so the text is returned as it is. */
    public static String textFunctions(String s, String start, String end, boolean ignored) {
        return s;
    }

    /** Drops the characters a Windows command line treats as operators. */
    public static String sanitizeDOSExec(String s) {
        return s.replaceAll("[&|<>^;`$%\"']", "");
    }

    public static String dumpStack(String msg) {
        StringBuilder sb = new StringBuilder(msg);
        for (StackTraceElement e : Thread.currentThread().getStackTrace()) sb.append("\r\n\t").append(e);
        return sb.toString();
    }
}

// Stand-in for the host server's class: not part of the plug-in, only the members PelnoNo.Start calls.
package com.crushftp.client;

/** A file or URL location: a plain path is a FILE location. */
public class VRL {
    String original;
    String protocol;
    String path;

    public VRL(String url) {
        original = url;
        int colon = url.indexOf("://");
        if (colon > 1 && url.substring(0, colon).matches("[A-Za-z][A-Za-z0-9+.-]*")) {
            protocol = url.substring(0, colon).toUpperCase();
            String rest = url.substring(colon + 3);
            path = protocol.equals("FILE") ? rest : rest.substring(Math.max(rest.indexOf('/'), 0));
            if (rest.indexOf('/') < 0) path = "/";
        } else if (url.toLowerCase().startsWith("file:")) {
            protocol = "FILE";
            path = url.substring(5);
        } else {
            protocol = "FILE";
            path = url;
        }
        if (protocol.equals("FILE")) path = vrlDecode(path);
    }

    public String getProtocol() {
        return protocol;
    }

    public String getPath() {
        return path;
    }

    public String getName() {
        String p = path.endsWith("/") ? path.substring(0, path.length() - 1) : path;
        return p.substring(p.lastIndexOf('/') + 1);
    }

    public String getOriginalUrl() {
        return original;
    }

    public String toString() {
        return protocol.equals("FILE") ? fileFix("file:" + path) : original;
    }

    /** The location with any password in it hidden. */
    public String safe() {
        return toString().replaceAll("(://[^:/@]*:)[^@/]*@", "$1*****@");
    }

    /** Gives file URLs their three slashes: file:/a becomes file:///a. */
    public static String fileFix(String url) {
        if (url.toLowerCase().startsWith("file:")) url = "file:///" + url.substring(5).replaceAll("^/+", "");
        return url;
    }

    public static String vrlDecode(String s) {
        try {
            return java.net.URLDecoder.decode(s.replace("+", "%2B"), "UTF-8");
        } catch (Exception e) {
            return s;
        }
    }
}

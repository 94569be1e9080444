// Stand-in for the host server's class: not part of the plug-in, only the members PelnoNo.Start calls.
package com.crushftp.utils.fips;

public class Fips {
    /** FIPS mode forbids what is named: the caller is stopped. */
    public static void refuse(String what) {
        throw new SecurityException("FIPS mode refuses " + what);
    }
}

// Stand-in for the host server's class: not part of the plug-in, only the members PelnoNo.Start calls.
package com.crushftp.client;

/** A connection to a remote file system; the stand-in makes none, so there is nothing to close. */
public class GenericClient {
    public void logout() throws Exception {
    }
}

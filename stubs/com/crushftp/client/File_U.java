// Stand-in for the host server's class: not part of the plug-in, only the members PelnoNo.Start calls.
package com.crushftp.client;

public class File_U extends java.io.File {
    public File_U(String path) {
        super(path);
    }
}

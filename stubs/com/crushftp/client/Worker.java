// Stand-in for the host server's class: not part of the plug-in, only the members PelnoNo.Start calls.
package com.crushftp.client;

public class Worker {
    public static void startWorker(Runnable r) {
        new Thread(r, "Worker").start();
    }
}

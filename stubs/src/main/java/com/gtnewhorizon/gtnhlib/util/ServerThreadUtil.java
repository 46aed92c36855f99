// Stand-in for GTNHLib: com.gtnewhorizon.gtnhlib.util.ServerThreadUtil (no registry serves it); only what this mod uses.
package com.gtnewhorizon.gtnhlib.util;

/** Runs work on the server thread. */
public class ServerThreadUtil {
    /** The server thread; the start sets it. While null, every thread counts as the server thread. */
    public static volatile Thread serverThread;

    /** Runs the task (here at once, on the calling thread). */
    public static void addScheduledTask(Runnable task) {
        task.run();
    }

    public static boolean isCallingFromMinecraftThread() {
        Thread t = serverThread;
        return t == null || t == Thread.currentThread();
    }
}

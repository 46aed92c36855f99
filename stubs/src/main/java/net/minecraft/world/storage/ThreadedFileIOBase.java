// Stand-in for Minecraft 1.7.10: net.minecraft.world.storage.ThreadedFileIOBase (no registry serves it); only what this mod uses.
package net.minecraft.world.storage;

public class ThreadedFileIOBase {
    public static final ThreadedFileIOBase field_75741_a = new ThreadedFileIOBase();

    public void func_75734_a() throws InterruptedException {
    }
}

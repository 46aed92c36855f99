/*
 * Holds one optional Subject hook set from outside and forwards place calls to it, answering false
 * when no hook is set.
 */
package com.talvatra.mc17101.core;

import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.util.Vec3;
import net.minecraft.world.World;

public final class SnapshotExtras {

    public interface Subject {

        boolean place(World world, Vec3 lens, Vec3 look, EntityPlayerMP photographer);
    }

    public static volatile Subject subject;

    private SnapshotExtras() {}

    public static boolean place(World world, Vec3 lens, Vec3 look, EntityPlayerMP photographer) {
        // Reads the volatile field once, so a concurrent reset can't null it between the check and
        // the call.
        Subject current = subject;
        return current != null && current.place(world, lens, look, photographer);
    }
}

package com.talvatra.mc17101.core;

import com.talvatra.mc17101.diag.ProbeDirector;

import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.util.Vec3;
import net.minecraft.world.World;

/**
 * Camera front-end for "put an extra subject into the frame". The real
 * work lives in {@link ProbeDirector}.
 */
public final class PhotoCameo {

    private PhotoCameo() {
    }

    /**
     * Place one extra subject inside the photographer's frame. Returns
     * {@code true} when {@link ProbeDirector} placed one.
     */
    public static boolean placeExtraSubject(World world, Vec3 eye, Vec3 look,
                                            EntityPlayerMP shooter) {
        // Only whether a placement happened is reported; the placed subject is not passed back.
        return ProbeDirector.placeInFrame(world, eye, look, shooter) != null;
    }
}

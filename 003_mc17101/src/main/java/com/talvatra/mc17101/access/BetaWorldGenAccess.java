/*
 * Groups four single-method interfaces in a holder that cannot be instantiated; they cover a
 * stronghold recheck, forgetting stored positions, a biome GenLayer and a layer's parent GenLayer.
 */
package com.talvatra.mc17101.access;

import net.minecraft.world.gen.layer.GenLayer;

public final class BetaWorldGenAccess {
    private BetaWorldGenAccess() {}

    public interface Strongholds {
        void btb$recheckStrongholds();
    }

    public interface StrongholdPositions {
        void btb$forgetPositions();
    }

    public interface BiomeLayers {
        GenLayer btb$genBiomes();
    }

    public interface LayerParent {
        GenLayer btb$parent();
    }
}

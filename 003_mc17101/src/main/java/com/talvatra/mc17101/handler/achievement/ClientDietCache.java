/*
 * Client-side copy of the eaten food ids: setEatenFoods replaces the whole set from a synced
 * array, and the concurrent set allows reads during replacement.
 */
package com.talvatra.mc17101.handler.achievement;

import cpw.mods.fml.relauncher.Side;
import cpw.mods.fml.relauncher.SideOnly;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

@SideOnly(Side.CLIENT)
public final class ClientDietCache {

    public static final Set<String> eatenFoods = ConcurrentHashMap.newKeySet();

    private ClientDietCache() {}

    public static void setEatenFoods(String[] foods) {
        eatenFoods.clear();
        if (foods == null) return;
        // Null array entries are skipped.
        for (String f : foods) {
            if (f != null) {
                eatenFoods.add(f);
            }
        }
    }

    public static void clear() { eatenFoods.clear(); }
}

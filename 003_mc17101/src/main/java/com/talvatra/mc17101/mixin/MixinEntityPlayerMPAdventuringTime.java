/*
 * Throttles EntityPlayerMP's biome-visit check and trims and syncs its data. The check runs only
 * on ticks divisible by 100. Just before it asks the stats file about
 * AchievementList.field_150961_L, the stored visited set is cut down to names of registered
 * biomes. That set, together with RareBiomes.visited, is then sent to the client via
 * MessageSyncBiomes whenever its size differs from the size last sent.
 */
package com.talvatra.mc17101.mixin;

import com.talvatra.mc17101.achievement.RareBiomes;
import com.talvatra.mc17101.core.network.NetworkHandler;
import com.talvatra.mc17101.network.MessageSyncBiomes;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.stats.AchievementList;
import net.minecraft.util.IJsonSerializable;
import net.minecraft.util.JsonSerializableSet;
import net.minecraft.world.biome.BiomeGenBase;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(EntityPlayerMP.class)
public abstract class MixinEntityPlayerMPAdventuringTime {

    /**
     * This lazily built set of registered biome names is static, so all players share it. It stays
     * null until first use.
     */
    private static Set<String> btb$requiredBiomeNames;
    /**
     * This is per player. -1 never equals a set size, so the first check on this player object
     * always syncs.
     */
    @Unique private int btb$lastSyncedBiomeCount = -1;

    /**
     * Runs the biome check only every 100 ticks (five seconds) instead of every tick.
     */
    @WrapOperation(
            method = {"onUpdateEntity", "localOnUpdateEntity"},
            at = @At(
                    value = "INVOKE",
                    target = "Lnet/minecraft/entity/player/EntityPlayerMP;func_147098_j()V"))
    private void btb$checkAdventuringTimeEveryFiveSeconds(EntityPlayerMP player,
            Operation<Void> original) {
        // field_70173_aa % 100 == 0 passes on ticks 0, 100, 200 and so on. On tick 150, for
        // example, the check is skipped entirely.
        if (player.field_70173_aa % 100 == 0) {
            original.call(player);
        }
    }

    /**
     * Before the achievement check, drops visited names that no registered biome has, then syncs the
     * checklist to the client.
     */
    @Inject(
            method = "func_147098_j",
            at = @At(
                    value = "INVOKE",
                    target = "Lnet/minecraft/stats/StatisticsFile;canUnlockAchievement"
                            + "(Lnet/minecraft/stats/Achievement;)Z",
                    shift = At.Shift.BEFORE))
    private void btb$removeBiomesOutsideAchievementList(CallbackInfo callbackInfo) {
        EntityPlayerMP player = (EntityPlayerMP) (Object) this;
        IJsonSerializable value = player.func_147099_x().func_150870_b(AchievementList.field_150961_L);
        // If the value is missing or is not a set, the method returns early and nothing is trimmed
        // or synced.
        if (!(value instanceof JsonSerializableSet)) {
            return;
        }

        JsonSerializableSet trackedBiomes = (JsonSerializableSet) value;
        // retainAll removes names in place from the set the stats file returned.
        trackedBiomes.retainAll(btb$requiredBiomeNames());
        btb$syncChecklist(player, trackedBiomes);
    }

    /** Sends the visited and rare biome lists whenever the visited count changes. */
    @Unique
    private void btb$syncChecklist(EntityPlayerMP player, JsonSerializableSet trackedBiomes) {
        int biomeCount = trackedBiomes.size();
        // Only the size is compared. Replacing one name with another at the same count, or a
        // change in RareBiomes alone, sends nothing.
        if (biomeCount == btb$lastSyncedBiomeCount) {
            return;
        }

        btb$lastSyncedBiomeCount = biomeCount;
        String[] visited = new String[biomeCount];
        int index = 0;
        for (Object biome : trackedBiomes) {
            // This bound keeps the loop inside the array even if the set yields more elements than
            // size() reported.
            if (index >= visited.length) {
                break;
            }
            visited[index++] = String.valueOf(biome);
        }
        String[] rare = RareBiomes.visited(player).toArray(new String[0]);
        NetworkHandler.sendTo(new MessageSyncBiomes(visited, rare), player);
    }

    private static Set<String> btb$requiredBiomeNames() {
        Set<String> cached = btb$requiredBiomeNames;
        if (cached != null) {
            return cached;
        }

        // Null entries and biomes whose field_76791_y is null are skipped. The LinkedHashSet drops
        // duplicate names and keeps array order.
        LinkedHashSet<String> names = new LinkedHashSet<String>();
        for (BiomeGenBase biome : BiomeGenBase.field_150597_n) {
            if (biome != null && biome.field_76791_y != null) {
                names.add(biome.field_76791_y);
            }
        }
        // After the first build the cached set is fixed, so a biome added to field_150597_n later
        // is not in it.
        btb$requiredBiomeNames = cached = Collections.unmodifiableSet(names);
        return cached;
    }
}

package com.talvatra.mc17101.mixin;

import com.talvatra.mc17101.mixinplugin.AchievementMakeoverTable;

import net.minecraft.stats.AchievementList;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyArgs;
import org.spongepowered.asm.mixin.injection.invoke.arg.Args;

/**
 * Moves vanilla achievements to the positions and parents given by
 * {@link AchievementMakeoverTable} while the achievement list is built.
 */
@Mixin(AchievementList.class)
public abstract class MixinAchievementListLayout {

    @ModifyArgs(method = "<clinit>", at = @At(value = "INVOKE",
            target = "Lnet/minecraft/stats/Achievement;<init>"
                    + "(Ljava/lang/String;Ljava/lang/String;IILnet/minecraft/item/Item;"
                    + "Lnet/minecraft/stats/Achievement;)V"))
    private static void btb$moveItemIconAchievements(Args args) {
        // btb$rehang runs second, so if reposition also sets the parent at index 5, the root
        // parent from btb$rehang wins.
        AchievementMakeoverTable.reposition(args);
        btb$rehang(args);
    }

    /**
     * Points achievements that the table marks as hanging off the root at
     * {@code field_76004_f} as their parent.
     */
    private static void btb$rehang(Args args) {
        // Index 0 is the first String argument and index 5 the parent Achievement, as fixed by the
        // target constructor descriptor.
        if (AchievementMakeoverTable.hangsOffRoot(args.get(0))) {
            args.set(5, AchievementList.field_76004_f);
        }
    }

    /** Same as above, for achievements with a block icon. */
    @ModifyArgs(method = "<clinit>", at = @At(value = "INVOKE",
            target = "Lnet/minecraft/stats/Achievement;<init>"
                    + "(Ljava/lang/String;Ljava/lang/String;IILnet/minecraft/block/Block;"
                    + "Lnet/minecraft/stats/Achievement;)V"))
    private static void btb$moveBlockIconAchievements(Args args) {
        AchievementMakeoverTable.reposition(args);
        btb$rehang(args);
    }

    /** Same as above, for achievements with an item stack icon. */
    @ModifyArgs(method = "<clinit>", at = @At(value = "INVOKE",
            target = "Lnet/minecraft/stats/Achievement;<init>"
                    + "(Ljava/lang/String;Ljava/lang/String;IILnet/minecraft/item/ItemStack;"
                    + "Lnet/minecraft/stats/Achievement;)V"))
    private static void btb$moveItemStackIconAchievements(Args args) {
        AchievementMakeoverTable.reposition(args);
        btb$rehang(args);
    }
}

/*
 * Rewrites client sound requests in the minecraft domain to older-style sounds under three config
 * switches, checked in order: player hurt and death, footsteps, then mob sounds. The first
 * matching branch sets the event result and returns. Mob footsteps are rebuilt by blockStep from
 * the block under the mob. A null result drops the sound.
 */
package com.talvatra.mc17101.client.sound;

import com.talvatra.mc17101.core.config.ModConfig;

import cpw.mods.fml.common.eventhandler.SubscribeEvent;
import cpw.mods.fml.relauncher.Side;
import cpw.mods.fml.relauncher.SideOnly;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import net.minecraft.block.Block;
import net.minecraft.block.material.Material;
import net.minecraft.client.Minecraft;
import net.minecraft.client.audio.ISound;
import net.minecraft.client.audio.PositionedSoundRecord;
import net.minecraft.init.Blocks;
import net.minecraft.util.MathHelper;
import net.minecraft.util.ResourceLocation;
import net.minecraft.world.World;
import net.minecraftforge.client.event.sound.PlaySoundEvent17;

@SideOnly(Side.CLIENT)
public final class BetaSoundHandler {

    public static final BetaSoundHandler INSTANCE = new BetaSoundHandler();

    private static final Map<String,String> STEPS      = new HashMap<String,String>();
    /**
     * These names are not mapped to a fixed file; blockStep picks the step sound from the block
     * under the mob.
     */
    private static final Set<String>        MOB_STEPS  = new HashSet<String>();
    private static final Map<String,String> MOBS       = new HashMap<String,String>();
    static {
        STEPS.put("step.grass",  "mc17101:beta.step.grass");
        STEPS.put("step.gravel", "mc17101:beta.step.gravel");
        STEPS.put("step.sand",   "mc17101:beta.step.sand");
        STEPS.put("step.stone",  "mc17101:beta.step.stone");
        STEPS.put("step.wood",   "mc17101:beta.step.wood");
        STEPS.put("step.ladder", "mc17101:beta.step.wood");

        STEPS.put("step.snow", "minecraft:step.cloth");

        for (String mob : new String[]{
                "zombie","skeleton","spider","pig","cow","chicken","sheep","wolf" }) {
            MOB_STEPS.add("mob." + mob + ".step");
        }
        MOBS.put("mob.cow.say",     "mc17101:beta.cow.say");
        MOBS.put("mob.cow.hurt",    "mc17101:beta.cow.hurt");
        MOBS.put("mob.skeleton.hurt", "mc17101:beta.skeleton.hurt");
        MOBS.put("mob.skeleton.death", "mc17101:beta.skeleton.death");

        MOBS.put("mob.slime.big", "minecraft:mob.slime.small");
    }

    private BetaSoundHandler() {}

    @SubscribeEvent
    public void onPlaySound(PlaySoundEvent17 event) {
        if (event.name == null || event.result == null) return;
        ISound sound = event.result;
        // Only requests whose sound location is in the minecraft domain are handled; any other
        // domain passes through unchanged.
        if (!"minecraft".equals(sound.func_147650_b().func_110624_b())) return;
        String name = event.name;

        if (ModConfig.classicHurtSoundEnabled) {
            if (name.equals("game.player.hurt")
                            || name.equals("game.player.die")) {
                event.result = swap(sound, "mc17101:beta.hurt",
                            sound.func_147653_e(), sound.func_147655_f());
                return;
            }
            // With the classic hurt switch on, the fall-damage hurt variants are silenced by
            // clearing the result.
            if (name.startsWith("game.player.hurt.fall.")) {
                event.result = null;
                return;
            }
        }
        if (ModConfig.classicFootstepsEnabled) {
            String step = STEPS.get(name);
            if (step != null) {
                event.result = swap(sound, step,
                            sound.func_147653_e(), sound.func_147655_f());
                return;
            }
            if (MOB_STEPS.contains(name)) {
                event.result = blockStep(sound);
                return;
            }
        }
        if (ModConfig.classicMobSoundsEnabled) {
            String mob = MOBS.get(name);
            if (mob != null) {
                event.result = swap(sound, mob,
                            sound.func_147653_e(), sound.func_147655_f());
            }
        }
    }

    private static ISound blockStep(ISound orig) {
        World world = Minecraft.func_71410_x().field_71441_e;
        if (world == null) return null;
        // The mob's position is read back from the sound, and y is lowered by 0.2 before flooring.
        // A sound at y 64.0 gives 64.0625 - 0.2 = 63.8625, which floors to 63.
        int x = MathHelper.func_76128_c(unpack(orig.func_147649_g()));
        int y = MathHelper.func_76128_c(unpack(orig.func_147654_h()) - 0.2D);
        int z = MathHelper.func_76128_c(unpack(orig.func_147651_i()));
        Block block = world.func_147439_a(x, y, z);
        int below = world.func_147439_a(x, y - 1, z).func_149645_b();
        // When the block one lower has render type 11, 32 or 21, that lower block's sound is used
        // instead.
        if (below == 11 || below == 32 || below == 21) {
            block = world.func_147439_a(x, y - 1, z);
        }
        // A Blocks.field_150431_aC block directly above overrides both earlier choices.
        if (world.func_147439_a(x, y + 1, z) == Blocks.field_150431_aC) {
            block = Blocks.field_150431_aC;
        }
        // Air or any liquid material returns null, which silences the mob step entirely.
        if (block.func_149688_o() == Material.field_151579_a
                        || block.func_149688_o().func_76224_d()) return null;

        Block.SoundType type = block.field_149762_H;
        String path = type.func_150498_e();
        String step = STEPS.get(path);
        // Known step paths go through the same table as player steps, and other paths fall back to
        // the vanilla name. The volume is the type's volume times 0.15, so 1.0 plays at 0.15.
        return swap(orig, step != null ? step : "minecraft:" + path,
                    type.func_150497_c() * 0.15F, type.func_150494_d());
    }

    /**
     * Moves the value 0.0625 further from zero before the caller floors it. For example, 3.0
     * becomes 3.0625 and floors to 3, while -0.5 becomes -0.5625 and floors to -1.
     */
    private static double unpack(float packed) {
        return packed < 0 ? packed - 0.0625D : packed + 0.0625D;
    }

    /**
     * Keeps only the original's coordinates; location, volume and pitch come from the arguments.
     */
    private static ISound swap(ISound from, String newSound, float volume, float pitch) {
        return new PositionedSoundRecord(new ResourceLocation(newSound),
                    volume, pitch,
                    from.func_147649_g(), from.func_147654_h(), from.func_147651_i());
    }
}

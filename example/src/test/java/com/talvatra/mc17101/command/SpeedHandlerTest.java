/*
 * Checks the player-tick handler that keeps a /speed choice. tick posts the END phase of one
 * player tick on the FML bus. resetFlySpeed writes the abilities out, sets flySpeed to 0.05 and
 * reads them back, so the handler has to restore the chosen speed itself.
 */
package com.talvatra.mc17101.command;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.talvatra.mc17101.example.ModFixture;

import cpw.mods.fml.common.FMLCommonHandler;
import cpw.mods.fml.common.gameevent.TickEvent;

import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.world.WorldSettings;

import org.junit.jupiter.api.Test;

/** The chosen /speed is put back on creative players and dropped outside creative, as the mod registered SpeedHandler. */
class SpeedHandlerTest {

    private static void tick(EntityPlayerMP player) {
        FMLCommonHandler.instance().bus().post(new TickEvent.PlayerTickEvent(TickEvent.Phase.END, player));
    }

    /** The player's abilities read back with the vanilla fly speed, as when the client resets them. */
    private static void resetFlySpeed(EntityPlayerMP player) {
        NBTTagCompound tag = new NBTTagCompound();
        player.field_71075_bZ.func_75091_a(tag);
        tag.func_74775_l("abilities").func_74776_a("flySpeed", 0.05F);
        player.field_71075_bZ.func_75095_b(tag);
    }

    @Test
    void aChosenSpeedIsReappliedInCreativeAndDroppedOutsideIt() {
        EntityPlayerMP flyer = ModFixture.console().player("SpeedFlyer");
        flyer.func_71033_a(WorldSettings.GameType.CREATIVE);
        ModFixture.run("/op SpeedFlyer");
        try {
            ModFixture.run("as SpeedFlyer /speed 3");
            resetFlySpeed(flyer);
            tick(flyer);
            // A factor of 3 on the 0.05 written above gives 0.15, so one tick reapplied the
            // choice.
            assertEquals(0.15F, flyer.field_71075_bZ.func_75093_a(), 1e-6);

            flyer.func_71033_a(WorldSettings.GameType.SURVIVAL);
            tick(flyer);
            // Outside creative the tick puts 0.05 back, and the stored factor falls to 1.0.
            assertEquals(0.05F, flyer.field_71075_bZ.func_75093_a(), 1e-6);
            assertEquals(1.0F, CommandSpeed.chosen(flyer));
        } finally {
            // The deop sits in finally, so a failing check still leaves SpeedFlyer without
            // operator status.
            ModFixture.run("/deop SpeedFlyer");
        }
    }
}

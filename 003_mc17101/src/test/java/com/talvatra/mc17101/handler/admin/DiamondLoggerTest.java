package com.talvatra.mc17101.handler.admin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.authlib.GameProfile;

import java.io.File;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;

import net.minecraft.enchantment.Enchantment;
import net.minecraft.entity.item.EntityItem;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.init.Blocks;
import net.minecraft.init.Items;
import net.minecraft.item.ItemStack;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.management.ItemInWorldManager;
import net.minecraft.world.WorldServer;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.item.ItemTossEvent;
import net.minecraftforge.event.world.BlockEvent;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Diamond mining and tracked-item drops, logged by DiamondLogger as CommonProxy registers it. */
class DiamondLoggerTest {

    private WorldServer world;
    private EntityPlayerMP alice;

    @BeforeEach
    void start(@TempDir Path dir) {
        MinecraftServer server = new MinecraftServer(new File(dir.toFile(), "world"));
        AdminLog.resetSession();
        world = server.func_71218_a(0);
        alice = new EntityPlayerMP(server, world, new GameProfile(UUID.randomUUID(), "Alice"),
                new ItemInWorldManager(world));
        MinecraftForge.EVENT_BUS.register(DiamondLogger.INSTANCE);
    }

    @AfterEach
    void stop() {
        MinecraftForge.EVENT_BUS.unregister(DiamondLogger.INSTANCE);
    }

    private void mine(ItemStack tool) {
        alice.field_71071_by.func_70299_a(0, tool);
        alice.field_71071_by.field_70461_c = 0;
        MinecraftForge.EVENT_BUS.post(new BlockEvent.BreakEvent(1, 12, -2, world, Blocks.field_150482_ag, 0, alice));
    }

    @Test
    void miningDiamondOreNotesSilkTouchOverFortune() {
        ItemStack both = new ItemStack(Items.field_151046_w);
        both.func_77966_a(Enchantment.field_77346_s, 3);
        both.func_77966_a(Enchantment.field_77348_q, 1);
        ItemStack fortune = new ItemStack(Items.field_151046_w);
        fortune.func_77966_a(Enchantment.field_77346_s, 3);
        mine(both);
        mine(fortune);
        mine(null);
        MinecraftForge.EVENT_BUS.post(new BlockEvent.BreakEvent(0, 70, 0, world, Blocks.field_150348_b, 0, alice));
        assertTrue(AdminLog.flush(5_000L));

        List<String> lines = AdminLog.readCategoryLines("DIAMOND", 1);
        assertEquals(3, lines.size());
        assertTrue(lines.get(0).endsWith("Alice mined diamond ore (Silk Touch) at 1, 12, -2 (Overworld)"), lines.get(0));
        assertTrue(lines.get(1).endsWith("Alice mined diamond ore (Fortune 3) at 1, 12, -2 (Overworld)"), lines.get(1));
        assertTrue(lines.get(2).endsWith("Alice mined diamond ore at 1, 12, -2 (Overworld)"), lines.get(2));
    }

    @Test
    void tossedValuablesAreLoggedByCategoryWithTheirRealName() {
        ItemStack book = new ItemStack(Items.field_151134_bR, 2).func_151001_c("Free stuff");
        String base = Items.field_151134_bR.func_77653_i(book);
        MinecraftForge.EVENT_BUS.post(new ItemTossEvent(new EntityItem(world, 5.7, 64.2, -0.5, book), alice));
        MinecraftForge.EVENT_BUS.post(new ItemTossEvent(new EntityItem(world, 0, 64, 0,
                new ItemStack(Items.field_151042_j, 9)), alice));
        assertTrue(AdminLog.flush(5_000L));

        List<String> lines = AdminLog.readCategoryLines("VALUABLE", 1);
        assertEquals(1, lines.size());
        assertTrue(lines.get(0).endsWith("Alice dropped 2x Free stuff (" + base + ") at 5, 64, -1 (Overworld)"),
                lines.get(0));
        assertTrue(AdminLog.readCategoryLines("DIAMOND", 1).isEmpty());
    }
}

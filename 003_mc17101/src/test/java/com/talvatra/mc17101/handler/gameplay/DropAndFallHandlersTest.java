package com.talvatra.mc17101.handler.gameplay;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.talvatra.mc17101.handler.entity.EndermanDropHandler;

import cpw.mods.fml.common.eventhandler.Event;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import net.minecraft.block.Block;
import net.minecraft.entity.EntityLivingBase;
import net.minecraft.entity.item.EntityItem;
import net.minecraft.entity.monster.EntityCreeper;
import net.minecraft.entity.monster.EntityPigZombie;
import net.minecraft.entity.monster.EntitySkeleton;
import net.minecraft.entity.monster.EntityEnderman;
import net.minecraft.entity.monster.EntitySilverfish;
import net.minecraft.entity.monster.EntityZombie;
import net.minecraft.init.Blocks;
import net.minecraft.init.Items;
import net.minecraft.item.ItemStack;
import net.minecraft.util.AxisAlignedBB;
import net.minecraft.util.DamageSource;
import net.minecraft.world.World;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.living.LivingDropsEvent;
import net.minecraftforge.event.entity.living.LivingFallEvent;
import net.minecraftforge.event.entity.player.BonemealEvent;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Drop, fall and bone-meal handlers registered on the Forge bus as the mod registers them, fed posted events. */
class DropAndFallHandlersTest {

    /** A world that keeps the blocks set in it (air elsewhere). */
    static final class BlockWorld extends World {
        final Map<List<Integer>, Block> blocks = new HashMap<>();

        @Override
        public Block func_147439_a(int x, int y, int z) {
            return blocks.getOrDefault(List.of(x, y, z), Blocks.field_150350_a);
        }

        @Override
        public boolean func_147465_d(int x, int y, int z, Block block, int meta, int flags) {
            blocks.put(List.of(x, y, z), block);
            return true;
        }
    }

    private final List<Object> handlers = new ArrayList<>();
    private BlockWorld world;

    @BeforeEach
    void register() {
        world = new BlockWorld();
        handlers.add(new SilverfishDropHandler());
        handlers.add(new EndermanDropHandler());
        handlers.add(new ChargedCreeperHeadDropHandler());
        handlers.add(new HayBaleFallHandler());
        handlers.add(new SugarcaneBonemealHandler());
        handlers.forEach(MinecraftForge.EVENT_BUS::register);
    }

    @AfterEach
    void unregister() {
        handlers.forEach(MinecraftForge.EVENT_BUS::unregister);
    }

    /** A random whose nextInt always gives the same answer. */
    private static Random fixed(int value) {
        return new Random() {
            @Override
            public int nextInt(int bound) {
                return value;
            }
        };
    }

    private static LivingDropsEvent drops(EntityLivingBase dying, boolean recentlyHit) {
        return drops(dying, DamageSource.field_76377_j, recentlyHit);
    }

    private static LivingDropsEvent drops(EntityLivingBase dying, DamageSource source, boolean recentlyHit) {
        LivingDropsEvent event = new LivingDropsEvent(dying, source, new ArrayList<>(), 0, recentlyHit);
        MinecraftForge.EVENT_BUS.post(event);
        return event;
    }

    @Test
    void silverfishKilledByAPlayerSometimesDropsAnIronIngot() {
        EntitySilverfish fish = new EntitySilverfish(world);
        fish.field_70146_Z = fixed(0);
        LivingDropsEvent event = drops(fish, true);
        assertEquals(1, event.drops.size());
        assertSame(Items.field_151042_j, event.drops.get(0).func_92059_d().func_77973_b());

        assertTrue(drops(fish, false).drops.isEmpty());
        fish.field_70146_Z = fixed(1);
        assertTrue(drops(fish, true).drops.isEmpty());
        fish.field_70146_Z = fixed(0);
        world.func_82736_K().func_82764_b("doMobLoot", "false");
        assertTrue(drops(fish, true).drops.isEmpty());
    }

    @Test
    void endermanDropsTheBlockItCarriesWithItsMeta() {
        Block[] held = {Blocks.field_150350_a};
        EntityEnderman enderman = new EntityEnderman(world) {
            @Override
            public Block func_146080_bZ() {
                return held[0];
            }

            @Override
            public int func_70824_q() {
                return 2;
            }
        };
        assertTrue(drops(enderman, false).drops.isEmpty());
        held[0] = Blocks.field_150417_aV;
        EntityItem dropped = drops(enderman, false).drops.get(0);
        assertEquals(2, dropped.func_92059_d().func_77960_j());
        assertEquals(10, dropped.field_145804_b);
    }

    @Test
    void aChargedCreepersBlastBeheadsZombiesSkeletonsAndOtherCreepers() {
        EntityCreeper charged = new EntityCreeper(world) {
            @Override
            public boolean func_70830_n() {
                return true;
            }
        };
        DamageSource blast = DamageSource.func_76358_a(charged);
        assertEquals(2, drops(new EntityZombie(world), blast, false).drops.get(0).func_92059_d().func_77960_j());
        assertTrue(drops(new EntityPigZombie(world), blast, false).drops.isEmpty());
        EntitySkeleton wither = new EntitySkeleton(world);
        wither.func_82201_a(1);
        ItemStack skull = drops(wither, blast, false).drops.get(0).func_92059_d();
        assertSame(Items.field_151144_bL, skull.func_77973_b());
        assertEquals(1, skull.func_77960_j());
        assertEquals(4, drops(new EntityCreeper(world), blast, false).drops.get(0).func_92059_d().func_77960_j());
        assertTrue(drops(charged, blast, false).drops.isEmpty());
        assertTrue(drops(new EntityZombie(world), DamageSource.func_76358_a(new EntityCreeper(world)), false)
                .drops.isEmpty());
    }

    private float fall(float distance) {
        EntityZombie zombie = new EntityZombie(world);
        zombie.func_70107_b(10.5, 65.0, 20.5);
        zombie.field_70121_D = AxisAlignedBB.func_72330_a(10.2, 65.0, 20.2, 10.8, 67.0, 20.8);
        LivingFallEvent event = new LivingFallEvent(zombie, distance);
        MinecraftForge.EVENT_BUS.post(event);
        return event.distance;
    }

    @Test
    void hayCutsTheFallPastThreeBlocksToAFifthAndABedToAHalf() {
        assertEquals(13.0F, fall(13.0F));
        world.func_147449_b(10, 64, 20, Blocks.field_150407_cf);
        assertEquals(5.0F, fall(13.0F), 1e-5F);
        assertEquals(2.5F, fall(2.5F));
        world.func_147449_b(10, 64, 20, Blocks.field_150324_C);
        assertEquals(8.0F, fall(13.0F), 1e-5F);
    }

    private Event.Result bonemeal(int y) {
        BonemealEvent event = new BonemealEvent(null, world, world.func_147439_a(3, y, 4), 3, y, 4);
        MinecraftForge.EVENT_BUS.post(event);
        return event.getResult();
    }

    @Test
    void boneMealGrowsSugarCaneOneBlockUpToThree() {
        world.func_147449_b(3, 64, 4, Blocks.field_150436_aH);
        world.func_147449_b(3, 65, 4, Blocks.field_150436_aH);
        assertEquals(Event.Result.ALLOW, bonemeal(64));
        assertSame(Blocks.field_150436_aH, world.func_147439_a(3, 66, 4));
        assertEquals(Event.Result.DEFAULT, bonemeal(65));
        assertSame(Blocks.field_150350_a, world.func_147439_a(3, 67, 4));

        world.func_147449_b(3, 255, 4, Blocks.field_150436_aH);
        assertEquals(Event.Result.DEFAULT, bonemeal(255));
        world.func_147449_b(3, 101, 4, Blocks.field_150347_e);
        world.func_147449_b(3, 100, 4, Blocks.field_150436_aH);
        assertEquals(Event.Result.DEFAULT, bonemeal(100));
    }
}

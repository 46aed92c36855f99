/*
 * Tests the mod's Forge handlers for block clicks, air clicks, entity clicks and mining by posting
 * real events on MinecraftForge.EVENT_BUS against a TestWorld. The clicks target block 1, 64, 1,
 * and each test reads back the event's cancel flag or results, the world's blocks and entities,
 * and the player's stats. The world and player live in instance fields, so each test starts with
 * its own. The player's inventory, flags and riding entity, and the static config switch, are put
 * back after every test.
 */
package com.talvatra.mc17101.handler.gameplay;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.talvatra.mc17101.block.ModBlocks;
import com.talvatra.mc17101.core.PlayerActionStats;
import com.talvatra.mc17101.core.SignText;
import com.talvatra.mc17101.core.config.ModConfig;
import com.talvatra.mc17101.entity.item.EntityCanvas;
import com.talvatra.mc17101.entity.item.EntityFurnaceBoat;
import com.talvatra.mc17101.example.ModFixture;
import com.talvatra.mc17101.example.TestWorld;
import com.talvatra.mc17101.item.ModItems;

import cpw.mods.fml.common.eventhandler.Event;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.enchantment.Enchantment;
import net.minecraft.entity.item.EntityBoat;
import net.minecraft.entity.item.EntityItem;
import net.minecraft.entity.item.EntityPainting;
import net.minecraft.entity.monster.EntitySilverfish;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.entity.player.InventoryPlayer;
import net.minecraft.init.Blocks;
import net.minecraft.init.Items;
import net.minecraft.item.ItemStack;
import net.minecraft.tileentity.TileEntityMobSpawner;
import net.minecraft.tileentity.TileEntitySign;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.player.EntityInteractEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.event.world.BlockEvent;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** The handlers the mod registers for clicks on blocks and in the air, and for mining. */
class BlockHandlersTest {

    /**
     * Each test gets its own world, so blocks placed, entities spawned and sounds recorded do not
     * carry over between tests.
     */
    private final TestWorld world = new TestWorld();
    private final EntityPlayerMP alice = world.enter(ModFixture.console().player("BlockAlice"));

    @AfterEach
    void reset() {
        // The config switch is static, so it is restored to true here; a test that leaves it off
        // would otherwise change the outcome of every later test in the run.
        TestWorld.leave(alice);
        alice.field_71071_by = new InventoryPlayer(alice);
        alice.field_71075_bZ.field_75098_d = false;
        alice.func_70095_a(false);
        alice.field_70154_o = null;
        ModConfig.signEditingEnabled = true;
    }

    /**
     * Putting the stack in slot 0 and setting field_70461_c to 0 first makes held() read back this
     * same stack, so a test can check its count or damage after a handler has used it.
     */
    private void hold(ItemStack stack) {
        alice.field_71071_by.field_70461_c = 0;
        alice.field_71071_by.func_70299_a(0, stack);
    }

    private ItemStack held() {
        return alice.field_71071_by.func_70448_g();
    }

    /**
     * Every click targets block 1, 64, 1, where the tests place their blocks. The event is
     * returned after posting so a test can read isCanceled(), useItem or useBlock as the handlers
     * left them.
     */
    private PlayerInteractEvent click(PlayerInteractEvent.Action action, int face) {
        PlayerInteractEvent event = new PlayerInteractEvent(alice, action, 1, 64, 1, face, world);
        MinecraftForge.EVENT_BUS.post(event);
        return event;
    }

    private PlayerInteractEvent clickBlock() {
        // Face 2 is the default side; only the melon test passes a different face, because there
        // the face decides which way the block is turned.
        return click(PlayerInteractEvent.Action.RIGHT_CLICK_BLOCK, 2);
    }

    /**
     * Reads the player's current count for a stat, so a test can compare counts taken before and
     * after a click.
     */
    private int stat(net.minecraft.stats.StatBase stat) {
        return alice.func_147099_x().func_77444_a(stat);
    }

    @Test
    void anEmptyHandReopensAPlacedSignForEditing() {
        world.func_147449_b(1, 64, 1, Blocks.field_150472_an);
        TileEntitySign sign = new TileEntitySign();
        sign.func_145913_a(false);
        world.func_147455_a(1, 64, 1, sign);
        // The count is taken before any click so that the last assert checks for exactly one more
        // edit, whatever earlier tests recorded.
        int edited = stat(PlayerActionStats.signsEdited);

        // Clicking with an item in hand must not cancel the event or reopen the sign. Only an
        // empty hand counts.
        hold(new ItemStack(Items.field_151055_y));
        assertFalse(clickBlock().isCanceled());
        // With the switch off, even an empty hand leaves the event uncancelled and the sign's
        // func_145914_a() still false.
        ModConfig.signEditingEnabled = false;
        hold(null);
        assertFalse(clickBlock().isCanceled());
        assertFalse(sign.func_145914_a());

        ModConfig.signEditingEnabled = true;
        // When it goes through, the click is cancelled, the sign is reopened, func_145911_b()
        // returns this player, and the stat rises by one.
        assertTrue(clickBlock().isCanceled());
        assertTrue(sign.func_145914_a());
        assertSame(alice, sign.func_145911_b());
        assertEquals(edited + 1, stat(PlayerActionStats.signsEdited));
    }

    @Test
    void signLinesCountOnlyVisibleCharactersAndTypedCodesBecomeSectionCodes() {
        // § with a following character is not counted, so "§aHi&" counts only H, i and the
        // trailing &, which gives 3. In "&lBold&Z", &l counts zero and &Z counts 2, which gives 6.
        assertEquals(3, SignText.visibleLength("\u00a7aHi&"));
        assertEquals(6, SignText.visibleLength("&lBold&Z"));
        // &c and &L become § codes, so an uppercase letter is accepted too. A & followed by a
        // space, or one at the end of the line, stays as typed.
        assertEquals("\u00a7cRed & \u00a7Lbig &", SignText.withSectionCodes("&cRed & &Lbig &"));
        // 120 wide into 90 scales by 90/120 = 0.75. 80 wide already fits, so the scale stays at
        // 1.0 rather than going above it.
        assertEquals(0.75f, SignText.scaleFor(120, 90));
        assertEquals(1.0f, SignText.scaleFor(80, 90));
    }

    @Test
    void aModSpawnEggRetunesAMobSpawnerAndIsUsedUp() {
        hold(new ItemStack(ModItems.CAT_EGG, 2));
        // With no spawner at the clicked block, useItem stays DEFAULT and the egg is left to its
        // normal use.
        assertEquals(Event.Result.DEFAULT, clickBlock().useItem);

        world.func_147449_b(1, 64, 1, Blocks.field_150474_ac);
        TileEntityMobSpawner spawner = new TileEntityMobSpawner();
        world.func_147455_a(1, 64, 1, spawner);
        int retuned = stat(PlayerActionStats.spawnersRetuned);
        // On a spawner, useItem becomes DENY, the spawner is set to "Ozelot", the stack of 2 drops
        // to 1 and the stat rises by one.
        PlayerInteractEvent event = clickBlock();
        assertEquals(Event.Result.DENY, event.useItem);
        assertEquals("Ozelot", spawner.func_145881_a().func_98276_e());
        assertEquals(1, held().field_77994_a);
        assertEquals(retuned + 1, stat(PlayerActionStats.spawnersRetuned));
    }

    @Test
    void anEmptyHandTurnsADaylightDetectorInsideOutAndBack() {
        world.func_147449_b(1, 64, 1, Blocks.field_150453_bW);
        hold(new ItemStack(Items.field_151055_y));
        // A held item leaves the event uncancelled and the block unchanged. Only an empty hand
        // swaps it.
        assertFalse(clickBlock().isCanceled());
        assertSame(Blocks.field_150453_bW, world.func_147439_a(1, 64, 1));

        hold(null);
        // Two clicks in a row check both directions: the first gives
        // ModBlocks.INVERTED_DAYLIGHT_DETECTOR and the second turns it back.
        assertTrue(clickBlock().isCanceled());
        assertSame(ModBlocks.INVERTED_DAYLIGHT_DETECTOR, world.func_147439_a(1, 64, 1));
        assertTrue(clickBlock().isCanceled());
        assertSame(Blocks.field_150453_bW, world.func_147439_a(1, 64, 1));
    }

    @Test
    void shearsCarveAMelonFacingTheClickedSideAndDropSeeds() {
        world.func_147449_b(1, 64, 1, Blocks.field_150440_ba);
        ItemStack shears = new ItemStack(Items.field_151097_aZ);
        hold(shears);
        // Face 5 is clicked, and the metadata asserted below is 3. The carved block takes its
        // facing from the clicked side.
        PlayerInteractEvent event = click(PlayerInteractEvent.Action.RIGHT_CLICK_BLOCK, 5);
        assertEquals(Event.Result.DENY, event.useBlock);
        assertSame(ModBlocks.CARVED_MELON, world.func_147439_a(1, 64, 1));
        assertEquals(3, world.func_72805_g(1, 64, 1));
        // useBlock becomes DENY, and the shears take 1 damage from this one use.
        assertEquals(1, shears.func_77960_j());
        EntityItem seeds = (EntityItem) world.field_72996_f.get(0);
        assertSame(Items.field_151081_bc, seeds.func_92059_d().func_77973_b());
        // The block at x 1 spans x 1 to 2, so a position beyond 2.0 puts the seeds outside the
        // carved side rather than inside the block.
        assertTrue(seeds.field_70165_t > 2.0, "the seeds drop outside the carved side");
        assertTrue(world.sounds.contains("mob.sheep.shear"), world.sounds.toString());

        world.func_147449_b(1, 64, 1, Blocks.field_150440_ba);
        hold(new ItemStack(Items.field_151055_y));
        // Holding another item instead of shears leaves useBlock DEFAULT and the block unchanged.
        assertEquals(Event.Result.DEFAULT, clickBlock().useBlock);
        assertSame(Blocks.field_150440_ba, world.func_147439_a(1, 64, 1));
    }

    private ItemStack silkPick() {
        ItemStack pick = new ItemStack(Items.field_151035_b);
        pick.func_77966_a(Enchantment.field_77348_q, 1);
        return pick;
    }

    /**
     * Posts a harvest at 1, 64, 1 for Blocks.field_150418_aU with metadata 2. The list starts with
     * one stack of Blocks.field_150347_e, and the list is returned so a test sees how the handlers
     * changed it.
     */
    private List<ItemStack> harvest() {
        ArrayList<ItemStack> drops = new ArrayList<>();
        drops.add(new ItemStack(Blocks.field_150347_e));
        MinecraftForge.EVENT_BUS.post(new BlockEvent.HarvestDropsEvent(1, 64, 1, world, Blocks.field_150418_aU, 2,
                drops, alice));
        return drops;
    }

    @Test
    void silkTouchCollectsInfestedBlocksWithoutTheirSilverfish() {
        hold(new ItemStack(Items.field_151035_b));
        // Without the enchantment, the list keeps its original stack.
        assertSame(Blocks.field_150347_e, blockOf(harvest().get(0)));

        hold(silkPick());
        // With the enchanted pick, the drop is swapped for exactly one stack of the broken block,
        // whose damage 2 matches the metadata posted with the event.
        List<ItemStack> drops = harvest();
        assertEquals(1, drops.size());
        assertSame(Blocks.field_150418_aU, blockOf(drops.get(0)));
        assertEquals(2, drops.get(0).func_77960_j());

        // After the break, the first silverfish spawned inside the block is refused and the second
        // at the same spot is accepted, so the break cancels only one spawn.
        MinecraftForge.EVENT_BUS.post(new BlockEvent.BreakEvent(1, 64, 1, world, Blocks.field_150418_aU, 2, alice));
        EntitySilverfish inside = new EntitySilverfish(world);
        inside.func_70107_b(1.5, 64.0, 1.5);
        assertFalse(world.func_72838_d(inside));
        EntitySilverfish second = new EntitySilverfish(world);
        second.func_70107_b(1.5, 64.0, 1.5);
        assertTrue(world.func_72838_d(second));
    }

    private static net.minecraft.block.Block blockOf(ItemStack stack) {
        return net.minecraft.block.Block.func_149634_a(stack.func_77973_b());
    }

    /**
     * Posts a break-speed event with a starting speed of 1.5 and returns newSpeed as the handlers
     * left it.
     */
    private float breakSpeed() {
        PlayerEvent.BreakSpeed event = new PlayerEvent.BreakSpeed(alice, Blocks.field_150348_b, 0, 1.5F, 1, 64, 1);
        MinecraftForge.EVENT_BUS.post(event);
        return event.newSpeed;
    }

    @Test
    void ridingTriplesMiningSpeed() {
        assertEquals(1.5F, breakSpeed());
        alice.field_70154_o = new EntityBoat(world);
        // Riding any entity, here a plain boat, takes 1.5 to 4.5, three times the base.
        assertEquals(4.5F, breakSpeed());
    }

    @Test
    void coalFuelsTheRiddenFurnaceBoat() {
        hold(new ItemStack(Items.field_151044_h, 3));
        // Face -1 goes with an air click. When the player rides nothing, the coal is not used and
        // the event is not cancelled.
        assertFalse(click(PlayerInteractEvent.Action.RIGHT_CLICK_AIR, -1).isCanceled());
        EntityFurnaceBoat boat = new EntityFurnaceBoat(world);
        alice.field_70154_o = boat;
        // Riding an EntityFurnaceBoat, the click is cancelled, the boat's fuel becomes positive,
        // and one of the 3 coal is used.
        assertTrue(click(PlayerInteractEvent.Action.RIGHT_CLICK_AIR, -1).isCanceled());
        assertTrue(boat.fuel() > 0);
        assertEquals(2, held().field_77994_a);
    }

    @Test
    void sneakingWithASingleArmourPieceSwapsItWithTheWornOne() {
        ItemStack worn = new ItemStack(Items.field_151024_Q);
        alice.field_71071_by.field_70460_b[3] = worn;
        hold(new ItemStack(Items.field_151028_Y));
        // Sneaking is needed: without it a single piece is not swapped. A stack of 2 is not
        // swapped even when sneaking.
        assertFalse(click(PlayerInteractEvent.Action.RIGHT_CLICK_AIR, -1).isCanceled());
        hold(new ItemStack(Items.field_151028_Y, 2));
        alice.func_70095_a(true);
        assertFalse(click(PlayerInteractEvent.Action.RIGHT_CLICK_AIR, -1).isCanceled());

        hold(new ItemStack(Items.field_151028_Y));
        // One piece while sneaking swaps places with the piece in armour slot 3.
        assertTrue(click(PlayerInteractEvent.Action.RIGHT_CLICK_AIR, -1).isCanceled());
        assertSame(Items.field_151024_Q, held().func_77973_b());
        assertSame(Items.field_151028_Y, alice.field_71071_by.field_70460_b[3].func_77973_b());

        alice.field_71071_by.field_70460_b[3] = null;
        // With armour slot 3 empty there is nothing to swap, so the click is not cancelled and the
        // hand keeps its item.
        assertFalse(click(PlayerInteractEvent.Action.RIGHT_CLICK_AIR, -1).isCanceled());
        assertSame(Items.field_151024_Q, held().func_77973_b());
    }

    @Test
    void dyeTurnsAPaintingIntoASealedCanvas() {
        EntityPainting painting = new EntityPainting(world, 1, 64, 1, 2);
        painting.field_70522_e = EntityPainting.EnumArt.Kebab;
        world.field_72996_f.add(painting);
        // Creative mode is set, and the dye has damage 4. The post returns true because the
        // handler cancels the interaction, kills the painting and spawns an EntityCanvas.
        alice.field_71075_bZ.field_75098_d = true;
        hold(new ItemStack(Items.field_151100_aR, 1, 4));
        assertTrue(MinecraftForge.EVENT_BUS.post(new EntityInteractEvent(alice, painting)));
        assertTrue(painting.field_70128_L);
        assertTrue(world.field_72996_f.stream().anyMatch(e -> e instanceof EntityCanvas),
                world.field_72996_f.toString());
    }
}

/*
 * Tests the mod's combat handlers by posting hurt, attack, harvest, explosion, bow, teleport,
 * click and break events on MinecraftForge.EVENT_BUS, then checking damage, cancel flags,
 * attributes, spawned entities, sounds and stats. Each test gets its own TestWorld and player.
 * Randomness is controlled by swapping the player's random for one with a fixed nextDouble. The
 * inventory, creative flag, sneaking, active effects, random and the two static config switches
 * are reset after every test so that no test depends on the order the tests run in.
 */
package com.talvatra.mc17101.handler.gameplay;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.talvatra.mc17101.core.PlayerActionStats;
import com.talvatra.mc17101.core.config.ModConfig;
import com.talvatra.mc17101.entity.projectile.EntityExplosiveArrow;
import com.talvatra.mc17101.example.ModFixture;
import com.talvatra.mc17101.example.TestWorld;
import com.talvatra.mc17101.item.ModItems;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import net.minecraft.enchantment.Enchantment;
import net.minecraft.entity.Entity;
import net.minecraft.entity.SharedMonsterAttributes;
import net.minecraft.entity.item.EntityEnderPearl;
import net.minecraft.entity.item.EntityItem;
import net.minecraft.entity.item.EntityItemFrame;
import net.minecraft.entity.item.EntityMinecartEmpty;
import net.minecraft.entity.monster.EntityCreeper;
import net.minecraft.entity.monster.EntityZombie;
import net.minecraft.entity.passive.EntitySquid;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.entity.projectile.EntityArrow;
import net.minecraft.entity.projectile.EntitySnowball;
import net.minecraft.init.Blocks;
import net.minecraft.init.Items;
import net.minecraft.item.Item;
import net.minecraft.item.ItemStack;
import net.minecraft.potion.Potion;
import net.minecraft.util.DamageSource;
import net.minecraft.world.Explosion;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.living.EnderTeleportEvent;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.entity.player.ArrowLooseEvent;
import net.minecraftforge.event.entity.player.AttackEntityEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.event.world.BlockEvent;
import net.minecraftforge.event.world.ExplosionEvent;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** The combat handlers the mod registers: enchantment buffs, helmets, arrows, pearls, blasts and cactus pricks. */
class CombatHandlersTest {

    private final TestWorld world = new TestWorld();
    private final EntityPlayerMP alice = world.enter(ModFixture.console().player("CombatAlice"));

    @AfterEach
    void reset() {
        TestWorld.leave(alice);
        alice.field_71071_by = new net.minecraft.entity.player.InventoryPlayer(alice);
        alice.field_71075_bZ.field_75098_d = false;
        alice.func_70095_a(false);
        alice.field_70713_bf.clear();
        // The projectile tests swap in a fixed random, so a fresh one is set here to keep later
        // tests from inheriting that value.
        alice.field_70146_Z = new Random();
        // Both switches are static config, so they are set back to true after the tests that turn
        // them off.
        ModConfig.baneOfArthropodsBuffEnabled = true;
        ModConfig.creeperHangingProtectionEnabled = true;
    }

    private static ItemStack enchanted(Item item, Enchantment enchantment, int level) {
        ItemStack stack = new ItemStack(item);
        stack.func_77966_a(enchantment, level);
        return stack;
    }

    private void hold(ItemStack stack) {
        alice.field_71071_by.field_70461_c = 0;
        alice.field_71071_by.func_70299_a(0, stack);
    }

    /**
     * Posts 4.0 damage from this player at the target and returns the amount as the handlers
     * changed it. The cast means the target must be a living entity.
     */
    private float hurt(Entity target) {
        LivingHurtEvent event = new LivingHurtEvent((net.minecraft.entity.EntityLivingBase) target,
                DamageSource.func_76365_a(alice), 4.0F);
        MinecraftForge.EVENT_BUS.post(event);
        return event.ammount;
    }

    @Test
    void baneOfArthropodsHitsSquidHarderAndSlowsThem() {
        hold(enchanted(Items.field_151040_l, Enchantment.field_77336_l, 2));
        EntitySquid squid = new EntitySquid(world);
        // At level 2 the squid takes 9.0, which is 5.0 above the 4.0 base. The hit also gives it
        // the effect checked with Potion.field_76421_d.
        assertEquals(9.0F, hurt(squid));
        assertTrue(squid.func_70644_a(Potion.field_76421_d));
        // A zombie gets no bonus and stays at 4.0, so the buff is limited to the squid here.
        assertEquals(4.0F, hurt(new EntityZombie(world)));

        ModConfig.baneOfArthropodsBuffEnabled = false;
        // With the switch off, even a squid takes the plain 4.0.
        assertEquals(4.0F, hurt(new EntitySquid(world)));
    }

    @Test
    void aBaneItemHarvestsCobwebsQuickly() {
        hold(enchanted(Items.field_151040_l, Enchantment.field_77336_l, 1));
        PlayerEvent.HarvestCheck check = new PlayerEvent.HarvestCheck(alice, Blocks.field_150321_G, false);
        MinecraftForge.EVENT_BUS.post(check);
        assertTrue(check.success);
        PlayerEvent.BreakSpeed speed = new PlayerEvent.BreakSpeed(alice, Blocks.field_150321_G, 0, 1.0F, 0, 64, 0);
        MinecraftForge.EVENT_BUS.post(speed);
        // The enchantment makes the harvest check pass and raises break speed from 1.0 to 200.0.
        // The same item without it fails the check.
        assertEquals(200.0F, speed.newSpeed);

        hold(new ItemStack(Items.field_151040_l));
        check = new PlayerEvent.HarvestCheck(alice, Blocks.field_150321_G, false);
        MinecraftForge.EVENT_BUS.post(check);
        assertFalse(check.success);
    }

    /**
     * Puts the same enchanted item in all four armour slots, so a level is applied once per slot.
     */
    private void wear(Enchantment enchantment, int level) {
        for (int i = 0; i < 4; i++) {
            alice.field_71071_by.field_70460_b[i] = enchanted(Items.field_151030_Z, enchantment, level);
        }
    }

    @Test
    void blastProtectionOnWornArmourGivesKnockbackResistanceAndKeepsItemsOutOfBlasts() {
        TestWorld.leave(alice);
        wear(Enchantment.field_77327_f, 2);
        ModFixture.run("");
        // Four pieces at level 2 give 0.5, or 0.125 each. With one removed, three give 0.375. With
        // none, the value falls back to 0.0, so the bonus is recalculated rather than kept.
        assertEquals(0.5, alice.func_110148_a(SharedMonsterAttributes.field_111266_c).func_111126_e(), 1e-9);
        alice.field_71071_by.field_70460_b[0] = null;
        ModFixture.run("");
        assertEquals(0.375, alice.func_110148_a(SharedMonsterAttributes.field_111266_c).func_111126_e(), 1e-9);
        alice.field_71071_by.field_70460_b = new ItemStack[4];
        ModFixture.run("");
        assertEquals(0.0, alice.func_110148_a(SharedMonsterAttributes.field_111266_c).func_111126_e(), 1e-9);

        EntityItem book = new EntityItem(world, 0, 64, 0,
                enchanted(Items.field_151030_Z, Enchantment.field_77327_f, 1));
        EntityItem plain = new EntityItem(world, 0, 64, 0, new ItemStack(Items.field_151030_Z));
        // The enchanted item entity is taken out of the blast's list while the plain one stays, so
        // only items carrying the enchantment are spared.
        List<Entity> affected = detonate(null, book, plain);
        assertEquals(List.of(plain), affected);
    }

    /**
     * Wraps the entities in a mutable list because detonation handlers remove entries from it. The
     * list is returned so the test sees who is still hit.
     */
    private List<Entity> detonate(Entity exploder, Entity... entities) {
        List<Entity> affected = new ArrayList<>(List.of(entities));
        MinecraftForge.EVENT_BUS.post(new ExplosionEvent.Detonate(world,
                new Explosion(world, exploder, 0, 64, 0, 3.0F), affected));
        return affected;
    }

    @Test
    void creeperBlastsSpareHangingEntitiesWhileTheSwitchIsOn() {
        EntityItemFrame frame = new EntityItemFrame(world);
        EntityZombie zombie = new EntityZombie(world);
        EntityCreeper creeper = new EntityCreeper(world);
        // With a creeper as exploder, the frame is removed and the zombie stays. A null exploder,
        // or the switch off, leaves both in the list.
        assertEquals(List.of(zombie), detonate(creeper, frame, zombie));
        assertEquals(List.of(frame, zombie), detonate(null, frame, zombie));
        ModConfig.creeperHangingProtectionEnabled = false;
        assertEquals(List.of(frame, zombie), detonate(creeper, frame, zombie));
    }

    /** A random whose nextDouble always gives the value. */
    private static Random fixed(double value) {
        // Only nextDouble is fixed; other calls on this random still draw real values.
        return new Random() {
            @Override
            public double nextDouble() {
                return value;
            }
        };
    }

    /**
     * Posts 4.0 damage whose source is the projectile, with no shooter. The return value is true
     * when a handler cancels the attack.
     */
    private boolean attacked(Entity projectile) {
        return MinecraftForge.EVENT_BUS.post(new LivingAttackEvent(alice,
                DamageSource.func_76356_a(projectile, null), 4.0F));
    }

    @Test
    void projectileProtectionMayBlockAProjectileButNotAKnockbackArrow() {
        wear(Enchantment.field_77328_g, 1);
        // One level on four pieces: a roll of 0.19 blocks the snowball and 0.21 does not, so the
        // cut-off lies between them.
        alice.field_70146_Z = fixed(0.19);
        assertTrue(attacked(new EntitySnowball(world)));
        assertFalse(MinecraftForge.EVENT_BUS.post(new LivingAttackEvent(alice,
                DamageSource.func_76358_a(new EntityZombie(world)), 4.0F)));
        // An arrow with func_70240_a(1) set is not blocked even at the 0.19 roll, and neither is a
        // melee hit from a zombie.
        EntityArrow punch = new EntityArrow(world);
        punch.func_70240_a(1);
        assertFalse(attacked(punch));
        alice.field_70146_Z = fixed(0.21);
        assertFalse(attacked(new EntitySnowball(world)));
    }

    @Test
    void aMinecartHelmetDeflectsProjectilesThatHitTheHead() {
        // The player stands at y 64.0 with the helmet item in armour slot 3. A snowball at y 65.7
        // counts as a head hit and is deflected, while one at 64.5 is not.
        alice.func_70107_b(0.5, 64.0, 0.5);
        alice.field_71071_by.field_70460_b[3] = new ItemStack(Items.field_151143_au);
        int before = alice.func_147099_x().func_77444_a(PlayerActionStats.minecartHelmetDeflections);
        EntitySnowball head = new EntitySnowball(world);
        head.func_70107_b(0.5, 65.7, -2.0);
        // field_70179_y is set to 3.0 on both snowballs from z -2.0. Height is the only thing that
        // differs between the two cases.
        head.field_70179_y = 3.0;
        assertTrue(attacked(head));
        assertTrue(world.sounds.contains("random.anvil_land"), world.sounds.toString());
        assertEquals(before + 1, alice.func_147099_x().func_77444_a(PlayerActionStats.minecartHelmetDeflections));

        EntitySnowball legs = new EntitySnowball(world);
        legs.func_70107_b(0.5, 64.5, -2.0);
        legs.field_70179_y = 3.0;
        assertFalse(attacked(legs));
    }

    private boolean attack(Entity target) {
        return MinecraftForge.EVENT_BUS.post(new AttackEntityEvent(alice, target));
    }

    @Test
    void aHitOnACartsRiderHitsTheCartWhenSneakingOrTheRiderIsValuable() {
        EntityMinecartEmpty cart = new EntityMinecartEmpty(world);
        EntityZombie rider = new EntityZombie(world);
        rider.field_70154_o = cart;
        // A plain hit on the rider or on the cart goes through unchanged. Sneaking, or giving the
        // rider a custom name, makes the handler cancel the hit on the rider.
        assertFalse(attack(rider));
        assertFalse(attack(cart));
        alice.func_70095_a(true);
        assertTrue(attack(rider));
        alice.func_70095_a(false);
        rider.func_94058_c("Bert");
        assertTrue(attack(rider));
    }

    @Test
    void aBowFiresExplosiveArrowsWhenTheyAreAllThePlayerCarries() {
        ItemStack bow = new ItemStack(Items.field_151031_f);
        hold(bow);
        // Holding a bow with no explosive arrows in the inventory leaves the shot to vanilla.
        assertFalse(MinecraftForge.EVENT_BUS.post(new ArrowLooseEvent(alice, bow, 20)));

        alice.field_71071_by.func_70299_a(1, new ItemStack(ModItems.EXPLOSIVE_ARROW, 2));
        // With explosive arrows in slot 1, a charge of 2 is cancelled but uses no arrow and spawns
        // nothing, so too weak a draw fires nothing.
        assertTrue(MinecraftForge.EVENT_BUS.post(new ArrowLooseEvent(alice, bow, 2)));
        assertEquals(2, alice.field_71071_by.func_70301_a(1).field_77994_a);
        assertTrue(world.field_72996_f.isEmpty());

        // A charge of 20 spends one arrow, 2 down to 1, spawns an EntityExplosiveArrow and puts 1
        // damage on the bow.
        assertTrue(MinecraftForge.EVENT_BUS.post(new ArrowLooseEvent(alice, bow, 20)));
        assertEquals(1, alice.field_71071_by.func_70301_a(1).field_77994_a);
        assertTrue(world.field_72996_f.get(0) instanceof EntityExplosiveArrow, world.field_72996_f.toString());
        assertEquals(1, bow.func_77960_j());
    }

    @Test
    void anEnderPearlTeleportSoundsAtItsDestination() {
        // The sound list must start empty so the next assert can expect exactly one sound.
        assertTrue(world.sounds.isEmpty());
        MinecraftForge.EVENT_BUS.post(new EnderTeleportEvent(alice, 10.0, 64.0, 10.0, 5.0F));
        assertEquals(List.of("mob.endermen.portal"), world.sounds);
        // A zombie teleporting adds no sound; the sound is played only for the player.
        MinecraftForge.EVENT_BUS.post(new EnderTeleportEvent(new EntityZombie(world), 10.0, 64.0, 10.0, 5.0F));
        assertEquals(1, world.sounds.size());
    }

    private PlayerInteractEvent clickAir() {
        return new PlayerInteractEvent(alice, PlayerInteractEvent.Action.RIGHT_CLICK_AIR, 0, 0, 0, -1, world);
    }

    @Test
    void creativePlayersThrowEnderPearls() {
        hold(new ItemStack(Items.field_151079_bi));
        // In survival the air click is not cancelled. In creative it is cancelled and a pearl
        // entity is spawned.
        assertFalse(MinecraftForge.EVENT_BUS.post(clickAir()));
        alice.field_71075_bZ.field_75098_d = true;
        assertTrue(MinecraftForge.EVENT_BUS.post(clickAir()));
        assertTrue(world.field_72996_f.get(0) instanceof EntityEnderPearl, world.field_72996_f.toString());
    }

    @Test
    void aCreativeBlockClickLeavesThePearlToTheAirClickThatFollows() {
        hold(new ItemStack(Items.field_151079_bi));
        alice.field_71075_bZ.field_75098_d = true;
        // A block click in creative spawns no pearl, which leaves the throw to the air click that
        // follows.
        MinecraftForge.EVENT_BUS.post(new PlayerInteractEvent(alice, PlayerInteractEvent.Action.RIGHT_CLICK_BLOCK, 0, 64, 0, 1, world));
        assertTrue(world.field_72996_f.isEmpty(), world.field_72996_f.toString());
    }

    private void breakCactus() {
        MinecraftForge.EVENT_BUS.post(new BlockEvent.BreakEvent(0, 64, 0, world, Blocks.field_150434_aF, 0, alice));
    }

    @Test
    void breakingACactusBareHandedSlowsThePlayerButNotInCreative() {
        hold(new ItemStack(Items.field_151040_l));
        // Breaking it with a sword, or bare-handed in creative, gives no effect. Only a bare hand
        // in survival gets the effect checked with Potion.field_76421_d.
        breakCactus();
        assertFalse(alice.func_70644_a(Potion.field_76421_d));
        hold(null);
        alice.field_71075_bZ.field_75098_d = true;
        breakCactus();
        assertFalse(alice.func_70644_a(Potion.field_76421_d));
        alice.field_71075_bZ.field_75098_d = false;
        breakCactus();
        assertTrue(alice.func_70644_a(Potion.field_76421_d));
    }
}

/*
 * init builds each item, stores it in a public static field and registers it with GameRegistry
 * under a fixed name. It then adjusts the vanilla Blocks.field_150480_ab and finally attaches
 * dispenser behaviours to several items. The fields stay null until init runs, and
 * registerDispenserBehaviors reads them, so that call has to come last. Dispensed giants, wither
 * skeletons, donkeys and mules repeat the setup their egg items do on use, and the constants here
 * match those in the egg classes.
 */
package com.talvatra.mc17101.item;

import com.talvatra.mc17101.behavior.ExplosiveArrowDispenseBehavior;
import com.talvatra.mc17101.behavior.ModEntitySpawnDispenseBehavior;
import com.talvatra.mc17101.entity.EntitySmartGiant;
import com.talvatra.mc17101.entity.item.EntityChestBoat;
import com.talvatra.mc17101.entity.item.EntityFurnaceBoat;

import cpw.mods.fml.common.registry.GameRegistry;

import net.minecraft.block.Block;
import net.minecraft.block.BlockDispenser;
import net.minecraft.creativetab.CreativeTabs;
import net.minecraft.dispenser.IBlockSource;
import net.minecraft.entity.Entity;
import net.minecraft.entity.SharedMonsterAttributes;
import net.minecraft.entity.ai.attributes.IAttributeInstance;
import net.minecraft.entity.item.EntityBoat;
import net.minecraft.entity.monster.EntitySkeleton;
import net.minecraft.entity.passive.EntityHorse;
import net.minecraft.entity.passive.EntityOcelot;
import net.minecraft.init.Blocks;
import net.minecraft.init.Items;
import net.minecraft.item.Item;
import net.minecraft.item.ItemStack;
import net.minecraft.util.EnumFacing;
import net.minecraft.world.World;

public final class ModItems {

    /**
     * Several of these match constants in ItemWitherSkeletonEgg and ItemHorseVariantSpawnEgg; a
     * change to a spawned mob's stats needs to be made in both places.
     */
    private static final int WITHER_SKELETON_TYPE = 1;
    private static final int HORSE_TYPE_DONKEY = 1;
    private static final int HORSE_TYPE_MULE = 2;
    private static final int WEAPON_SLOT = 0;
    private static final float QUIET_PITCH = 0.5f;
    private static final double WITHER_SKELETON_ATTACK_DAMAGE = 4.0;
    private static final double DONKEY_MULE_SPEED = 0.17499999701976776;
    private static final double DONKEY_MULE_JUMP_STRENGTH = 0.5;
    private static final String HORSE_JUMP_ATTRIBUTE = "horse.jumpStrength";

    /**
     * Null until init assigns them; reading any of them earlier gives null.
     */
    public static Item CALM4_DISC;
    public static Item ELEVEN_DISC;
    public static Item DOUBLETIME_DISC;
    public static Item DOG_DISC;
    public static Item DROOPY_DISC;
    public static Item GIANT_EGG;
    public static Item WITHER_SKELETON_EGG;
    public static Item DIAMOND_NUGGET;
    public static Item IRON_NUGGET;
    public static Item CAMERA_ITEM;
    public static Item PHOTO_ITEM;
    public static Item DONKEY_EGG;
    public static Item MULE_EGG;
    public static Item CAT_EGG;
    public static Item MILK_BOTTLE;
    public static Item EXPLOSIVE_ARROW;
    public static Item END_CRYSTAL;
    public static Item STRAW_HAT;
    public static Item KNOCKBACK_STICK;
    public static Item CHEST_BOAT;
    public static Item FURNACE_BOAT;

    private ModItems() {}

    public static void init() {
        // All five discs share the unlocalized name "record" and differ only in their texture and
        // registry names.
        CALM4_DISC = new ItemCalm4Record().func_77655_b("record")
            .func_111206_d("mc17101:record_calm4");
        GameRegistry.registerItem(CALM4_DISC, "record_calm4");

        ELEVEN_DISC = new ItemElevenRecord().func_77655_b("record")
            .func_111206_d("mc17101:record_eleven");
        GameRegistry.registerItem(ELEVEN_DISC, "record_eleven");

        DOUBLETIME_DISC = new ItemDoubleTimeRecord().func_77655_b("record")
            .func_111206_d("mc17101:record_doubletime");
        GameRegistry.registerItem(DOUBLETIME_DISC, "record_doubletime");

        DOG_DISC = new ItemBtbRecord("dog").func_77655_b("record")
            .func_111206_d("mc17101:record_dog");
        GameRegistry.registerItem(DOG_DISC, "record_dog");

        DROOPY_DISC = new ItemBtbRecord("droopy").func_77655_b("record")
            .func_111206_d("mc17101:record_droopy");
        GameRegistry.registerItem(DROOPY_DISC, "record_droopy");

        GIANT_EGG = new ItemGiantSpawnEgg();
        GameRegistry.registerItem(GIANT_EGG, "giant_egg");

        WITHER_SKELETON_EGG = new ItemWitherSkeletonEgg();
        GameRegistry.registerItem(WITHER_SKELETON_EGG, "wither_skeleton_egg");

        DIAMOND_NUGGET = new ItemDiamondNugget();
        GameRegistry.registerItem(DIAMOND_NUGGET, "diamond_nugget");

        IRON_NUGGET = new ItemIronNugget();
        GameRegistry.registerItem(IRON_NUGGET, "iron_nugget");

        STRAW_HAT = new ItemStrawHat();
        GameRegistry.registerItem(STRAW_HAT, "straw_hat");

        KNOCKBACK_STICK = new ItemKnockbackStick();
        GameRegistry.registerItem(KNOCKBACK_STICK, "knockback_stick");

        CAMERA_ITEM = new ItemCamera();
        GameRegistry.registerItem(CAMERA_ITEM, "camera_item");
        PHOTO_ITEM = new ItemPhoto();
        GameRegistry.registerItem(PHOTO_ITEM, "photo_item");
        DONKEY_EGG = new ItemDonkeySpawnEgg();
        GameRegistry.registerItem(DONKEY_EGG, "donkey_egg");
        MULE_EGG = new ItemMuleSpawnEgg();
        GameRegistry.registerItem(MULE_EGG, "mule_egg");
        CAT_EGG = new ItemCatSpawnEgg();
        GameRegistry.registerItem(CAT_EGG, "cat_egg");
        MILK_BOTTLE = new ItemMilkBottle();
        GameRegistry.registerItem(MILK_BOTTLE, "milk_bottle");
        EXPLOSIVE_ARROW = new ItemExplosiveArrow();
        GameRegistry.registerItem(EXPLOSIVE_ARROW, "explosive_arrow");
        END_CRYSTAL = new ItemEndCrystal();
        GameRegistry.registerItem(END_CRYSTAL, "end_crystal");

        // ItemCargoBoat gets a factory that builds the boat entity at given coordinates; the chest
        // and furnace variants differ only in their names and the entity class created.
        CHEST_BOAT = new ItemCargoBoat("chest_boat", "minecart_chest", new ItemCargoBoat.BoatFactory() {

            @Override
            public EntityBoat create(World world, double x, double y, double z) {
                return new EntityChestBoat(world, x, y, z);
            }
        });
        GameRegistry.registerItem(CHEST_BOAT, "chest_boat");

        FURNACE_BOAT = new ItemCargoBoat("furnace_boat", "minecart_furnace", new ItemCargoBoat.BoatFactory() {

            @Override
            public EntityBoat create(World world, double x, double y, double z) {
                return new EntityFurnaceBoat(world, x, y, z);
            }
        });
        GameRegistry.registerItem(FURNACE_BOAT, "furnace_boat");
        // These two lines change a vanilla block shared by the whole game rather than a new item.
        Blocks.field_150480_ab.func_149647_a(CreativeTabs.field_78026_f);
        Blocks.field_150480_ab.field_149762_H = Block.field_149769_e;
        // Must stay after every item assignment above, since each dispenser registration is keyed
        // on a field that is null before then.
        registerDispenserBehaviors();
    }

    private static void registerDispenserBehaviors() {
        BlockDispenser.field_149943_a.func_82595_a(
            EXPLOSIVE_ARROW,
            new ExplosiveArrowDispenseBehavior());
        // Mirrors ItemWitherSkeletonEgg: func_110161_a first, then type 1, the
        // Items.field_151052_q weapon, 4.0 attack damage and func_85036_m.
        BlockDispenser.field_149943_a.func_82595_a(
            WITHER_SKELETON_EGG,
            new ModEntitySpawnDispenseBehavior("mob.skeleton.say") {

                @Override
                protected Entity createEntity(World world) {
                    return new EntitySkeleton(world);
                }

                @Override
                protected void configureEntityAfterPosition(Entity entity) {
                    EntitySkeleton skeleton = (EntitySkeleton) entity;
                    skeleton.func_110161_a(null);
                    skeleton.func_82201_a(WITHER_SKELETON_TYPE);
                    skeleton.func_70062_b(WEAPON_SLOT, new ItemStack(Items.field_151052_q));
                    skeleton.func_110148_a(SharedMonsterAttributes.field_111264_e)
                        .func_111128_a(WITHER_SKELETON_ATTACK_DAMAGE);
                    skeleton.func_85036_m();
                }
            });
        // Plays at QUIET_PITCH 0.5, the same pitch the giant egg item uses for its sound.
        BlockDispenser.field_149943_a.func_82595_a(
            GIANT_EGG,
            new ModEntitySpawnDispenseBehavior("mob.zombie.say", QUIET_PITCH) {

                // The giant is spawned further out and higher so it clears the dispenser
                @Override
                protected void computeSpawnPos(IBlockSource source, EnumFacing facing,
                    double[] outPos) {
                    // With a source value of 100 and a facing offset of 1, x becomes 100 + 3.5 +
                    // 0.5 = 104.0, while an offset of 0 gives 100.5; y is always 3 above the
                    // source.
                    outPos[0] = source.func_82615_a() + facing.func_82601_c() * 3.5 + 0.5;
                    outPos[1] = source.func_82622_e() + 3.0D;
                    outPos[2] = source.func_82616_c() + facing.func_82599_e() * 3.5 + 0.5;
                }

                @Override
                protected Entity createEntity(World world) {
                    return new EntitySmartGiant(world);
                }

                // As in ItemGiantSpawnEgg, only func_110161_a(null) is called and no further setup
                // is done.
                @Override
                protected void configureEntityAfterPosition(Entity entity) {
                    ((EntitySmartGiant) entity).func_110161_a(null);
                }
            });
        // The donkey and mule behaviours differ only in the horse type; both play the donkey idle
        // sound.
        BlockDispenser.field_149943_a.func_82595_a(
            DONKEY_EGG,
            new ModEntitySpawnDispenseBehavior("mob.horse.donkey.idle") {

                @Override
                protected Entity createEntity(World world) {
                    return new EntityHorse(world);
                }

                @Override
                protected void configureEntityAfterPosition(Entity entity) {
                    EntityHorse horse = (EntityHorse) entity;
                    horse.func_110161_a(null);
                    // configureHorseVariant runs after func_110161_a, so its type and attributes
                    // are the final values, the same order ItemHorseVariantSpawnEgg ends with.
                    configureHorseVariant(horse, HORSE_TYPE_DONKEY);
                }
            });
        BlockDispenser.field_149943_a.func_82595_a(
            MULE_EGG,
            new ModEntitySpawnDispenseBehavior("mob.horse.donkey.idle") {

                @Override
                protected Entity createEntity(World world) {
                    return new EntityHorse(world);
                }

                @Override
                protected void configureEntityAfterPosition(Entity entity) {
                    EntityHorse horse = (EntityHorse) entity;
                    horse.func_110161_a(null);
                    configureHorseVariant(horse, HORSE_TYPE_MULE);
                }
            });
        BlockDispenser.field_149943_a.func_82595_a(
            CAT_EGG,
            new ModEntitySpawnDispenseBehavior("mob.cat.meow") {

                @Override
                protected Entity createEntity(World world) {
                    return new EntityOcelot(world);
                }

                @Override
                protected void configureEntityAfterPosition(Entity entity) {
                    ((EntityOcelot) entity).func_70912_b(1 + entity.field_70170_p.field_73012_v.nextInt(11));
                }
            });
    }

    /**
     * Sets the type, then speed DONKEY_MULE_SPEED, then jump strength 0.5 only when the horse has
     * the named jump attribute; these are the same values ItemHorseVariantSpawnEgg uses.
     */
    private static void configureHorseVariant(EntityHorse horse, int horseType) {
        horse.func_110214_p(horseType);
        horse.func_110148_a(SharedMonsterAttributes.field_111263_d)
            .func_111128_a(DONKEY_MULE_SPEED);
        IAttributeInstance jumpStrength = horse.func_110140_aT()
            .func_111152_a(HORSE_JUMP_ATTRIBUTE);
        if (jumpStrength != null) {
            jumpStrength.func_111128_a(DONKEY_MULE_JUMP_STRENGTH);
        }
    }
}

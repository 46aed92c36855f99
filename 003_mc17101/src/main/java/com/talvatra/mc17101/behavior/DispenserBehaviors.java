/*
 * Replaces the dispenser actions for shears, skulls, the pumpkin block and seed-type items, each
 * acting on the block cell directly in front of the dispenser. Every action works out that cell
 * the same way and returns the stack unchanged when field_72995_K is set. Block-placing actions
 * take one item only after the block was actually set; otherwise they fall back to the inherited
 * BehaviorDefaultDispenseItem logic. A zombie-type skull placed on a matching two-block pillar is
 * turned into an EntitySmartGiant by summonGiantAt, which snapshots the pillar so it can put it
 * back if the Giant cannot spawn. None of this takes effect until register runs.
 */
package com.talvatra.mc17101.behavior;

import com.talvatra.mc17101.entity.EntitySmartGiant;
import com.mojang.authlib.GameProfile;

import java.util.List;

import net.minecraft.block.Block;
import net.minecraft.block.BlockDispenser;
import net.minecraft.block.BlockSkull;
import net.minecraft.dispenser.BehaviorDefaultDispenseItem;
import net.minecraft.dispenser.IBlockSource;
import net.minecraft.entity.EntityLivingBase;
import net.minecraft.entity.item.EntityItem;
import net.minecraft.init.Blocks;
import net.minecraft.init.Items;
import net.minecraft.item.Item;
import net.minecraft.item.ItemStack;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.nbt.NBTUtil;
import net.minecraft.potion.Potion;
import net.minecraft.potion.PotionEffect;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.tileentity.TileEntitySkull;
import net.minecraft.util.AxisAlignedBB;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.MathHelper;
import net.minecraft.world.World;
import net.minecraftforge.common.IPlantable;
import net.minecraftforge.common.IShearable;
import net.minecraftforge.common.util.ForgeDirection;

/**
 * Dispenser behaviors for shears, skulls, pumpkins and seeds.
 */
public final class DispenserBehaviors {

    /**
     * Duration, in ticks, of the effects applied to a summoned Smart Giant.
     */
    private static final int STUN_TICKS = 60;

    /**
     * Amplifier of the effects applied to a summoned Smart Giant.
     */
    private static final int STUN_AMPLIFIER = 10;

    /**
     * Skull metadata for the zombie skull type.
     */
    private static final int SKULL_TYPE_ZOMBIE = 2;

    /**
     * Skull metadata for a skull with a player profile ({@code SkullOwner}).
     */
    private static final int SKULL_TYPE_PLAYER = 3;

    /**
     * The class holds only static behaviors and helpers, so it is never instantiated.
     */
    private DispenserBehaviors() {
    }

    /**
     * Shears at most one entity per dispense, using the stack's damage value as its durability; if
     * nothing can be sheared, the shears go through the default dispense.
     */
    private static final BehaviorDefaultDispenseItem SHEARS = new BehaviorDefaultDispenseItem() {
        @Override
        protected ItemStack func_82487_b(IBlockSource blockSource, ItemStack itemStack) {
            World world = blockSource.func_82618_k();

            if (world.field_72995_K) {
                return itemStack;
            }

            // The target cell is the dispenser position plus the facing offset; for example, a
            // dispenser at (10, 64, 10) with offset (1, 0, 0) targets (11, 64, 10), and the search
            // box spans 11..12, 64..65, 10..11.
            EnumFacing facing = BlockDispenser.func_149937_b(blockSource.func_82620_h());
            int tx = blockSource.func_82623_d() + facing.func_82601_c();
            int ty = blockSource.func_82622_e() + facing.func_96559_d();
            int tz = blockSource.func_82621_f() + facing.func_82599_e();
            List<EntityLivingBase> entities = world.func_72872_a(EntityLivingBase.class, AxisAlignedBB.func_72330_a(tx, ty, tz, tx + 1, ty + 1, tz + 1));

            // Shears the first shearable entity in front of the dispenser.
            for (EntityLivingBase entityLivingBase : entities) {
                if (!(entityLivingBase instanceof IShearable)) {
                    continue;
                }

                IShearable shearable = (IShearable) entityLivingBase;
                // IShearable takes block coordinates, so the entity's position is floored; for
                // example, x = -0.3 becomes -1, not 0.
                int ex = MathHelper.func_76128_c(entityLivingBase.field_70165_t);
                int ey = MathHelper.func_76128_c(entityLivingBase.field_70163_u);
                int ez = MathHelper.func_76128_c(entityLivingBase.field_70161_v);

                if (shearable.isShearable(itemStack, world, ex, ey, ez)) {
                    // The last argument to onSheared is the fortune level, which is 0 here, so
                    // drop counts get no bonus.
                    List<ItemStack> drops = shearable.onSheared(itemStack, world, ex, ey, ez, 0);

                    // A null drop list counts as a failed shear: no durability is used, and the
                    // loop moves on to the next entity.
                    if (drops == null) {
                        continue;
                    }

                    // Spawn each drop as an item entity with a small random push upwards.
                    for (ItemStack drop : drops) {
                        if (drop == null) {
                            continue;
                        }
                        // Drops appear half a block above the entity's position rather than at its
                        // feet.
                        EntityItem ei = new EntityItem(world, entityLivingBase.field_70165_t, entityLivingBase.field_70163_u + 0.5D, entityLivingBase.field_70161_v, drop);
                        // Each velocity component is Gaussian with a spread of 0.05, and the
                        // vertical one gets a fixed +0.2, so drops pop upward and scatter
                        // slightly.
                        ei.field_70159_w = world.field_73012_v.nextGaussian() * 0.05D;
                        ei.field_70181_x = world.field_73012_v.nextGaussian() * 0.05D + 0.2D;
                        ei.field_70179_y = world.field_73012_v.nextGaussian() * 0.05D;
                        world.func_72838_d(ei);
                    }

                    // Use up one point of durability; the shears are consumed once worn out.
                    itemStack.func_77964_b(itemStack.func_77960_j() + 1);
                    // Damage starts at 0, so with a maximum of 10 the eleventh shearing brings damage
                    // to 11 and removes one shears from the stack.
                    if (itemStack.func_77960_j() > itemStack.func_77958_k()) {
                        itemStack.field_77994_a--;
                    }

                    // Returning here stops the loop, so only the first entity that could be
                    // sheared is affected.
                    return itemStack;
                }
            }

            return super.func_82487_b(blockSource, itemStack);
        }
    };

    /**
     * Places the skull as a block in front of the dispenser and copies the item's skull type and
     * owner onto its tile entity.
     */
    private static final BehaviorDefaultDispenseItem SKULL = new BehaviorDefaultDispenseItem() {
        @Override
        protected ItemStack func_82487_b(IBlockSource blockSource, ItemStack itemStack) {
            World world = blockSource.func_82618_k();

            if (world.field_72995_K) {
                return itemStack;
            }

            EnumFacing facing = BlockDispenser.func_149937_b(blockSource.func_82620_h());
            int tx = blockSource.func_82623_d() + facing.func_82601_c();
            int ty = blockSource.func_82622_e() + facing.func_96559_d();
            int tz = blockSource.func_82621_f() + facing.func_82599_e();
            Block at = world.func_147439_a(tx, ty, tz);

            // The skull is placed only into Blocks.field_150350_a or a block reporting itself
            // replaceable; any other block makes the item go through the default dispense.
            if (at != Blocks.field_150350_a && !at.isReplaceable(world, tx, ty, tz)) {
                return super.func_82487_b(blockSource, itemStack);
            }

            // Block metadata 1 and update flag 3 are passed when placing; if the world refuses the
            // change, no item is used.
            if (!world.func_147465_d(tx, ty, tz, Blocks.field_150465_bP, 1, 3)) {
                return super.func_82487_b(blockSource, itemStack);
            }

            TileEntity tileEntity = world.func_147438_o(tx, ty, tz);

            if (tileEntity instanceof TileEntitySkull) {
                TileEntitySkull skull = (TileEntitySkull) tileEntity;
                // The skull type is read from the item's damage value and stored on the tile
                // entity as it is.
                int skullType = itemStack.func_77960_j();
                skull.func_152107_a(skullType);
                skull.func_145903_a(0);

                // Only a type-3 skull carrying a tag is given an owner; all other types keep no
                // profile.
                if (skullType == SKULL_TYPE_PLAYER && itemStack.func_77942_o()) {
                    NBTTagCompound itemTags = itemStack.func_77978_p();

                    // NBT tag type 10 is a compound, holding a full profile; type 8 is a plain
                    // string, holding just a name.
                    if (itemTags.func_150297_b("SkullOwner", 10)) {
                        // If reading the profile throws a RuntimeException, the skull keeps no
                        // owner, and placement and item use still go ahead.
                        try {
                            GameProfile profile = NBTUtil.func_152459_a(itemTags.func_74775_l("SkullOwner"));

                            if (profile != null) {
                                skull.func_152106_a(profile);
                            }
                        } catch (RuntimeException ignored) {
                        }
                    } else if (itemTags.func_150297_b("SkullOwner", 8)) {
                        String ownerName = itemTags.func_74779_i("SkullOwner");

                        if (!ownerName.isEmpty()) {
                            // A profile is built from the name alone with a null id; an empty name
                            // is skipped, so such a skull has no owner.
                            skull.func_152106_a(new GameProfile(null, ownerName));
                        }
                    }
                }

                ((BlockSkull) Blocks.field_150465_bP).func_149965_a(world, tx, ty, tz, skull);
                world.func_147471_g(tx, ty, tz);

                // Only the zombie type can summon a Giant, and both blocks under the head must be
                // the same type: two that make soulSandPillar true or two that make mossyPillar
                // true.
                if (skullType == SKULL_TYPE_ZOMBIE) {
                    Block below1 = world.func_147439_a(tx, ty - 1, tz);
                    Block below2 = world.func_147439_a(tx, ty - 2, tz);
                    boolean soulSandPillar = below1 == Blocks.field_150425_aM && below2 == Blocks.field_150425_aM;
                    boolean mossyPillar = below1 == Blocks.field_150341_Y && below2 == Blocks.field_150341_Y;

                    if (soulSandPillar || mossyPillar) {
                        summonGiantAt(world, tx, ty, tz);
                    }
                }
            }

            // One skull is used whenever the block was placed, even if no TileEntitySkull was
            // found at the cell.
            itemStack.field_77994_a--;

            return itemStack;
        }
    };

    /**
     * Reads all three blocks, their metadata and the head's tile NBT before clearing anything, so
     * that a failed spawn can rebuild the pillar exactly as it was.
     */
    private static void summonGiantAt(World world, int x, int y, int z) {
        Block headBlock = world.func_147439_a(x, y, z);
        Block upperPillar = world.func_147439_a(x, y - 1, z);
        Block lowerPillar = world.func_147439_a(x, y - 2, z);
        int headMeta = world.func_72805_g(x, y, z);
        int upperMeta = world.func_72805_g(x, y - 1, z);
        int lowerMeta = world.func_72805_g(x, y - 2, z);
        NBTTagCompound headData = new NBTTagCompound();
        TileEntity headTile = world.func_147438_o(x, y, z);

        if (headTile != null) {
            headTile.func_145841_b(headData);
        }

        // The three blocks are cleared before the spawn checks so they do not count as collisions
        // with the Giant's box.
        world.func_147468_f(x, y, z);
        world.func_147468_f(x, y - 1, z);
        world.func_147468_f(x, y - 2, z);

        // Spawns the Smart Giant at the base of the removed pillar.
        EntitySmartGiant giant = new EntitySmartGiant(world);
        // The Giant is centred on the column with its feet at the lowest pillar block; for
        // example, a head at y = 66 puts the Giant at y = 64.
        giant.func_70107_b(x + 0.5D, y - 2, z + 0.5D);

        // Short speed, strength and resistance effects on spawn.
        giant.func_70690_d(new PotionEffect(Potion.field_76424_c.field_76415_H, STUN_TICKS, STUN_AMPLIFIER));
        giant.func_70690_d(new PotionEffect(Potion.field_76420_g.field_76415_H, STUN_TICKS, STUN_AMPLIFIER));
        giant.func_70690_d(new PotionEffect(Potion.field_76429_m.field_76415_H, STUN_TICKS, 0));

        // The Giant must fit within the world height, collide with nothing and not be in liquid;
        // otherwise the pillar and head are put back.
        boolean spawned = giant.field_70121_D.field_72338_b >= 0D
                && giant.field_70121_D.field_72337_e <= (double) world.func_72800_K()
                && world.func_72855_b(giant.field_70121_D)
                && world.func_72945_a(giant, giant.field_70121_D).isEmpty()
                && !world.func_72953_d(giant.field_70121_D)
                && world.func_72838_d(giant);

        // Because the checks short-circuit, func_72838_d adds the Giant to the world only after
        // every check passes; any failure leaves it unspawned.
        if (!spawned) {
            // The pillar is rebuilt bottom first with its saved metadata, and the head is placed
            // last so its tile entity can receive the saved data.
            world.func_147465_d(x, y - 2, z, lowerPillar, lowerMeta, 3);
            world.func_147465_d(x, y - 1, z, upperPillar, upperMeta, 3);
            world.func_147465_d(x, y, z, headBlock, headMeta, 3);
            TileEntity restoredHead = world.func_147438_o(x, y, z);

            // The saved data is loaded only if a tile entity exists again and the snapshot is not
            // empty, so a head that had no tile entity is placed without one.
            if (restoredHead != null && !headData.func_82582_d()) {
                restoredHead.func_145839_a(headData);
                restoredHead.func_70296_d();
                world.func_147471_g(x, y, z);
            }

            return;
        }

        // Sound and world event 2004 are played only after a successful spawn; the event is placed
        // at the middle pillar block.
        world.func_72956_a(giant, "mob.zombie.say", 1.0F, 0.5F);
        world.func_72889_a(null, 2004, x, y - 1, z, 0);
    }

    /**
     * Places the block Blocks.field_150423_aK with metadata 0 in front of the dispenser, under the
     * same free-cell rule as the skull; the default dispense handles the item otherwise.
     */
    private static final BehaviorDefaultDispenseItem PUMPKIN = new BehaviorDefaultDispenseItem() {
        @Override
        protected ItemStack func_82487_b(IBlockSource blockSource, ItemStack itemStack) {
            World world = blockSource.func_82618_k();

            if (world.field_72995_K) {
                return itemStack;
            }

            EnumFacing facing = BlockDispenser.func_149937_b(blockSource.func_82620_h());
            int tx = blockSource.func_82623_d() + facing.func_82601_c();
            int ty = blockSource.func_82622_e() + facing.func_96559_d();
            int tz = blockSource.func_82621_f() + facing.func_82599_e();
            Block at = world.func_147439_a(tx, ty, tz);

            if (at != Blocks.field_150350_a && !at.isReplaceable(world, tx, ty, tz)) {
                return super.func_82487_b(blockSource, itemStack);
            }

            if (!world.func_147465_d(tx, ty, tz, Blocks.field_150423_aK, 0, 3)) {
                return super.func_82487_b(blockSource, itemStack);
            }

            itemStack.field_77994_a--;

            return itemStack;
        }
    };

    /**
     * Plants seed-type items in front of the dispenser: first through the item's own IPlantable
     * answer, then through a fixed table of three items.
     */
    private static final BehaviorDefaultDispenseItem SEED = new BehaviorDefaultDispenseItem() {
        @Override
        protected ItemStack func_82487_b(IBlockSource blockSource, ItemStack itemStack) {
            World world = blockSource.func_82618_k();

            if (world.field_72995_K) {
                return itemStack;
            }

            EnumFacing facing = BlockDispenser.func_149937_b(blockSource.func_82620_h());
            int tx = blockSource.func_82623_d() + facing.func_82601_c();
            int ty = blockSource.func_82622_e() + facing.func_96559_d();
            int tz = blockSource.func_82621_f() + facing.func_82599_e();
            Block atTarget = world.func_147439_a(tx, ty, tz);

            if (atTarget != Blocks.field_150350_a && !atTarget.isReplaceable(world, tx, ty, tz)) {
                return super.func_82487_b(blockSource, itemStack);
            }
            Block belowTarget = world.func_147439_a(tx, ty - 1, tz);

            // Forge IPlantable: lets seeds from other mods place on the right soil block.
            Item seedItem = itemStack.func_77973_b();

            if (seedItem instanceof IPlantable) {
                IPlantable plantable = (IPlantable) seedItem;

                // The soil check runs on the block below the target, facing up, so the plant
                // decides for itself whether that block can hold it.
                if (belowTarget.canSustainPlant(world, tx, ty - 1, tz, ForgeDirection.UP, plantable)) {
                    Block crop = ((IPlantable) seedItem).getPlant(world, tx, ty, tz);
                    int cropMeta = ((IPlantable) seedItem).getPlantMetadata(world, tx, ty, tz);

                    // A null plant or a refused placement does not end the dispense; the code
                    // moves on to the fixed table below.
                    if (crop != null && world.func_147465_d(tx, ty, tz, crop, cropMeta, 3)) {
                        itemStack.field_77994_a--;
                        return itemStack;
                    }
                }
            }

            // Only three items are in the table; the other registered seed items, field_151014_N,
            // field_151080_bb and field_151081_bc, can only be planted through the IPlantable
            // path.
            Block crop = null;
            Block requiredSoil = null;

            if (seedItem == Items.field_151172_bF) {
                crop = Blocks.field_150459_bM;
                requiredSoil = Blocks.field_150458_ak;
            } else if (seedItem == Items.field_151174_bG) {
                crop = Blocks.field_150469_bN;
                requiredSoil = Blocks.field_150458_ak;
            } else if (seedItem == Items.field_151075_bm) {
                crop = Blocks.field_150388_bm;
                requiredSoil = Blocks.field_150425_aM;
            }

            // Unlike canSustainPlant, the table path demands the exact soil block below; anything
            // else, or an item not in the table, goes to the default dispense.
            if (crop == null || belowTarget != requiredSoil) {
                return super.func_82487_b(blockSource, itemStack);
            }

            // The table crops are always placed at metadata 0.
            if (!world.func_147465_d(tx, ty, tz, crop, 0, 3)) {
                return super.func_82487_b(blockSource, itemStack);
            }

            itemStack.field_77994_a--;

            return itemStack;
        }
    };

    /**
     * Each call maps an item to a behavior in the registry BlockDispenser.field_149943_a; the six
     * seed entries share the one SEED instance, which keeps no per-call state.
     */
    public static void register() {
        BlockDispenser.field_149943_a.func_82595_a(Items.field_151097_aZ, SHEARS);
        BlockDispenser.field_149943_a.func_82595_a(Items.field_151144_bL, SKULL);
        BlockDispenser.field_149943_a.func_82595_a(Item.func_150898_a(Blocks.field_150423_aK), PUMPKIN);
        BlockDispenser.field_149943_a.func_82595_a(Items.field_151014_N, SEED);
        BlockDispenser.field_149943_a.func_82595_a(Items.field_151080_bb, SEED);
        BlockDispenser.field_149943_a.func_82595_a(Items.field_151081_bc, SEED);
        BlockDispenser.field_149943_a.func_82595_a(Items.field_151172_bF, SEED);
        BlockDispenser.field_149943_a.func_82595_a(Items.field_151174_bG, SEED);
        BlockDispenser.field_149943_a.func_82595_a(Items.field_151075_bm, SEED);
    }
}

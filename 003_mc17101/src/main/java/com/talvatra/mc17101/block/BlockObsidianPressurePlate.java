package com.talvatra.mc17101.block;

import java.util.List;

import net.minecraft.block.BlockPressurePlate;
import net.minecraft.block.material.Material;
import net.minecraft.creativetab.CreativeTabs;
import net.minecraft.entity.Entity;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.world.World;

/**
 * Obsidian Pressure Plate. Only triggered by a player, or by an
 * entity that carries a player.
 */
public final class BlockObsidianPressurePlate extends BlockPressurePlate {

    /**
     * Full signal or nothing. No strength in between is ever returned.
     */
    private static final int POWERED = 15;
    private static final int MAX_RIDER_DEPTH = 4;

    public BlockObsidianPressurePlate() {
        super("obsidian", Material.field_151576_e,
                BlockPressurePlate.Sensitivity.players);
        func_149658_d("obsidian");
        func_149711_c(5.0F);
        func_149752_b(2000.0F);
        func_149672_a(field_149780_i);
        func_149663_c("obsidian_pressure_plate");
        func_149647_a(CreativeTabs.field_78028_d); // REDSTONE
        setHarvestLevel("pickaxe", 3); // diamond pickaxe required
    }

    /**
     * Full power when any entity on the plate is a player or carries one,
     * otherwise none.
     */
    @SuppressWarnings("unchecked")
    @Override
    protected int func_150065_e(World world, int x, int y, int z) {
        // Every entity in the plate's box is checked here, whatever sensitivity the superclass was
        // given.
        List<Entity> rawList = world.func_72839_b((Entity) null,
                func_150061_a(x, y, z));
        if (rawList != null && !rawList.isEmpty()) {
            for (Object o : rawList) {
                if (!(o instanceof Entity)) continue;
                Entity e = (Entity) o;
                if (e != null && !e.func_145773_az()) {
                    if (carriesPlayer(e)) {
                        return POWERED;
                    }
                }
            }
            // One matching entity is enough. An empty box, or a list with no match, gives 0.
            return 0;
        }
        return 0;
    }

    /**
     * True if the entity is a player, or has a player among its riders
     * within {@link #MAX_RIDER_DEPTH} steps.
     */
    private static boolean carriesPlayer(Entity entity) {
        Entity current = entity;
        // Checks the entity itself and at most three riders stacked above it. For example, a
        // minecart ridden by a pig ridden by a player matches at step 2. A player at step 4 is
        // never reached.
        for (int i = 0; current != null && i < MAX_RIDER_DEPTH; i++) {
            if (current instanceof EntityPlayer) return true;
            current = current.field_70153_n; // riddenByEntity
        }
        return false;
    }
}

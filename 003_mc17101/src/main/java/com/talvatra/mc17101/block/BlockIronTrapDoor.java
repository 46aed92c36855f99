/*
 * Defines an iron-material trapdoor that follows redstone power: the constructor sets hardness,
 * sound, names, texture, creative tab and pickaxe level, and the neighbor-change hook passes the
 * current power state to an inherited trapdoor method.
 */
package com.talvatra.mc17101.block;

import net.minecraft.block.Block;
import net.minecraft.block.BlockTrapDoor;
import net.minecraft.block.material.Material;
import net.minecraft.creativetab.CreativeTabs;
import net.minecraft.world.World;

public final class BlockIronTrapDoor extends BlockTrapDoor {

	public BlockIronTrapDoor() {
		super(Material.field_151573_f);
		this.func_149711_c(5.0F);
		this.func_149672_a(field_149777_j);
		this.func_149663_c("iron_trapdoor");
		this.func_149658_d("mc17101:iron_trapdoor");
		this.func_149647_a(CreativeTabs.field_78028_d);
		this.setHarvestLevel("pickaxe", 0);
	}

	@Override
	public void func_149695_a(World world, int x, int y, int z, Block neighbor) {
		super.func_149695_a(world, x, y, z, neighbor);
		// Acts only on the server, and only while this block still occupies the position after the
		// inherited handler has run.
		if (world.field_72995_K || world.func_147439_a(x, y, z) != this) {
			return;
		}

		boolean receivingPower = world.func_72864_z(x, y, z);
		func_150120_a(world, x, y, z, receivingPower);
	}
}

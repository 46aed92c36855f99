/*
 * Builds every block of the mod, keeps each one in a public static field, and registers it with
 * the game registry under a fixed name. Blocks backed by a tile entity also have that tile entity
 * class registered. The static fields stay null until init has run, so any code that reads them
 * depends on init having been called first. Fire behavior is set on a few blocks right after their
 * registration. Any throwable raised during init is logged and rethrown, so a failure part way
 * through is never silently skipped.
 */
package com.talvatra.mc17101.block;

import com.talvatra.mc17101.OnePointSevenMod;
import com.talvatra.mc17101.core.CoarseDirt;
import com.talvatra.mc17101.item.ItemScarecrow;
import com.talvatra.mc17101.tileentity.TileEntityEndermanHead;
import com.talvatra.mc17101.tileentity.TileEntityLectern;
import com.talvatra.mc17101.tileentity.TileEntityScarecrow;

import cpw.mods.fml.common.registry.GameRegistry;

import net.minecraft.block.Block;
import net.minecraft.block.material.Material;
import net.minecraft.init.Blocks;

/**
 * Block registry: creates and registers every block and tile entity of the mod.
 */
public final class ModBlocks {

	public static Block SEAMLESS_BLOCK;

	public static Block NETHER_FENCE_GATE;

	public static Block CRACKED_NETHER_BRICKS;

	public static Block INVERTED_DAYLIGHT_DETECTOR;

	public static Block CYAN_FLOWER;

	public static Block HORIZONTAL_GLASS_PANE;

	public static Block HORIZONTAL_IRON_BARS;

	public static Block HORIZONTAL_STAINED_GLASS_PANE;

	/**
	 * Typed as the concrete block class rather than Block, so callers can use that class's own
	 * methods without a cast; the same holds for the other concretely typed fields.
	 */
	public static BlockDyedCauldron DYED_CAULDRON;

	public static Block OBSIDIAN_PRESSURE_PLATE;

	public static Block IRON_TRAPDOOR;

	public static Block SOLID_COBBLE;

	public static Block CHARCOAL_BLOCK;

	public static Block ENDERMAN_HEAD;

	public static BlockLantern LANTERN;

	public static BlockLectern LECTERN;

	public static Block CARVED_MELON;

	public static BlockScarecrow SCARECROW;

	public static BlockSlimeBlock SLIME_BLOCK;

	public static BlockObserver OBSERVER;

	public static BlockGrindstone GRINDSTONE;

	public static Block SANDSTONE_WALL;
	public static Block NETHER_BRICK_WALL;
	public static Block QUARTZ_WALL;
	public static Block BRICK_WALL;

	/**
	 * Only static members exist, so no instance is ever made.
	 */
	private ModBlocks() {
	}

	public static void init() {
		try {
			// Runs before any block is constructed or registered.
			CoarseDirt.installVariantName();

			//SEAMLESS_BLOCK
			SEAMLESS_BLOCK = new BlockSeamless();
			// Passing an item block class makes this block's inventory item an ItemBlockSeamless
			// instead of the default item block.
			GameRegistry.registerBlock(SEAMLESS_BLOCK, ItemBlockSeamless.class, "seamless_block");

			//NETHER_FENCE_GATE
			NETHER_FENCE_GATE = new BlockNetherFenceGate();
			GameRegistry.registerBlock(NETHER_FENCE_GATE, "nether_fence_gate");

			//CRACKED_NETHER_BRICKS
			CRACKED_NETHER_BRICKS = new BlockCrackedNetherBricks();
			GameRegistry.registerBlock(CRACKED_NETHER_BRICKS, "cracked_nether_bricks");

			//INVERTED_DAYLIGHT_DETECTOR
			INVERTED_DAYLIGHT_DETECTOR = new BlockDaylightDetectorInverted();
			GameRegistry.registerBlock(INVERTED_DAYLIGHT_DETECTOR, "daylight_detector_inverted");

			//CYAN_FLOWER
			CYAN_FLOWER = new BlockCyanFlower();
			GameRegistry.registerBlock(CYAN_FLOWER, "cyan_flower");
			// Forge's setFireInfo on the fire block takes the chance of fire spreading to this
			// block (60) and the chance of it burning away (100), so the flower catches and burns
			// quickly; the charcoal block at 5 and 5 burns far more slowly.
			Blocks.field_150480_ab.setFireInfo(CYAN_FLOWER, 60, 100);

			//OBSIDIAN_PRESSURE_PLATE
			OBSIDIAN_PRESSURE_PLATE = new BlockObsidianPressurePlate();
			GameRegistry.registerBlock(OBSIDIAN_PRESSURE_PLATE, "obsidian_pressure_plate");

			//IRON_TRAPDOOR
			IRON_TRAPDOOR = new BlockIronTrapDoor();
			GameRegistry.registerBlock(IRON_TRAPDOOR, "iron_trapdoor");

			//SOLID_COBBLE
			SOLID_COBBLE = new BlockSolidCobble();
			GameRegistry.registerBlock(SOLID_COBBLE, "solid_cobble");

			//CHARCOAL_BLOCK
			CHARCOAL_BLOCK = new BlockCharcoal();
			GameRegistry.registerBlock(CHARCOAL_BLOCK, "charcoal_block");
			Blocks.field_150480_ab.setFireInfo(CHARCOAL_BLOCK, 5, 5);

			//ENDERMAN_HEAD
			ENDERMAN_HEAD = new BlockEndermanHead();
			GameRegistry.registerBlock(ENDERMAN_HEAD, "enderman_head");
			// The tile entity id is namespaced with the mod prefix and is written into saved chunk
			// data, so renaming it would stop existing tile entities from loading.
			GameRegistry.registerTileEntity(TileEntityEndermanHead.class, "mc17101:enderman_head");

			// func_149663_c returns the block itself, which lets the name be set in the same
			// expression as the assignment; the field is typed Block because of this.
			HORIZONTAL_GLASS_PANE = new BlockHorizontalSheet(Material.field_151592_s, "glass", Block.field_149778_k, 0.5F, 0.5625F, 0.3F, true)
					.func_149663_c("horizontal_glass_pane");
			GameRegistry.registerBlock(HORIZONTAL_GLASS_PANE, "horizontal_glass_pane");

			HORIZONTAL_IRON_BARS = new BlockHorizontalSheet(Material.field_151573_f, "iron_bars", Block.field_149777_j, 0.5F, 0.53125F, 5.0F, false)
					.func_149663_c("horizontal_iron_bars");
			// Makes the block mineable with any pickaxe, since level 0 is the lowest tier.
			HORIZONTAL_IRON_BARS.setHarvestLevel("pickaxe", 0);
			// Raises the explosion resistance above what the constructor sets.
			HORIZONTAL_IRON_BARS.func_149752_b(10.0F);
			GameRegistry.registerBlock(HORIZONTAL_IRON_BARS, "horizontal_iron_bars");

			HORIZONTAL_STAINED_GLASS_PANE = new BlockHorizontalStainedPane();
			GameRegistry.registerBlock(HORIZONTAL_STAINED_GLASS_PANE, ItemBlockHorizontalStained.class, "horizontal_stained_glass_pane");

			//DYED_CAULDRON
			DYED_CAULDRON = new BlockDyedCauldron();
			GameRegistry.registerBlock(DYED_CAULDRON, "dyed_cauldron");
			GameRegistry.registerTileEntity(TileEntityDyedCauldron.class, "mc17101:dyed_cauldron");

			//LANTERN
			LANTERN = new BlockLantern();
			GameRegistry.registerBlock(LANTERN, "lantern");

			//LECTERN
			LECTERN = new BlockLectern();
			GameRegistry.registerBlock(LECTERN, "lectern");
			GameRegistry.registerTileEntity(TileEntityLectern.class, "mc17101:lectern");
			Blocks.field_150480_ab.setFireInfo(LECTERN, 30, 20);

			//CARVED_MELON
			CARVED_MELON = new BlockCarvedMelon();
			GameRegistry.registerBlock(CARVED_MELON, ItemCarvedMelon.class, "carved_melon");

			//SCARECROW
			SCARECROW = new BlockScarecrow();
			GameRegistry.registerBlock(SCARECROW, ItemScarecrow.class, "scarecrow");
			GameRegistry.registerTileEntity(TileEntityScarecrow.class, "mc17101:scarecrow");

			// No name is set here because BlockSlimeBlock sets its own unlocalized name and
			// creative tab in its constructor.
			SLIME_BLOCK = new BlockSlimeBlock();
			GameRegistry.registerBlock(SLIME_BLOCK, "slime_block");

			OBSERVER = new BlockObserver();
			GameRegistry.registerBlock(OBSERVER, "observer");

			GRINDSTONE = new BlockGrindstone();
			GameRegistry.registerBlock(GRINDSTONE, "grindstone");

			SANDSTONE_WALL = new BlockBtbWall(Blocks.field_150322_A, 0, "sandstone_wall");
			GameRegistry.registerBlock(SANDSTONE_WALL, "sandstone_wall");
			NETHER_BRICK_WALL = new BlockBtbWall(Blocks.field_150385_bj, 0, "nether_brick_wall");
			GameRegistry.registerBlock(NETHER_BRICK_WALL, "nether_brick_wall");
			QUARTZ_WALL = new BlockBtbWall(Blocks.field_150371_ca, 0, "quartz_wall", 0);
			GameRegistry.registerBlock(QUARTZ_WALL, "quartz_wall");
			BRICK_WALL = new BlockBtbWall(Blocks.field_150336_V, 0, "brick_wall");
			GameRegistry.registerBlock(BRICK_WALL, "brick_wall");
		} catch (Throwable t) {
			OnePointSevenMod.LOG.error("Fatal error in ModBlocks.init", t);
			// Rethrowing keeps a partly registered block set from going unnoticed.
			throw new RuntimeException("Crash in ModBlocks.init", t);
		}
	}
}

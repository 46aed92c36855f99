// Stand-in for Minecraft Forge: net.minecraftforge.event.world.BlockEvent (no registry serves it); only what this mod uses.
package net.minecraftforge.event.world;

import java.util.ArrayList;
import java.util.List;

import cpw.mods.fml.common.eventhandler.Cancelable;
import cpw.mods.fml.common.eventhandler.Event;
import net.minecraft.block.Block;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.item.ItemStack;
import net.minecraft.world.World;
import net.minecraftforge.common.util.BlockSnapshot;

/** An event about a block in a world. */
public class BlockEvent extends Event {
    public final int x;
    public final int y;
    public final int z;
    public final World world;
    public final Block block;
    public final int blockMetadata;

    public BlockEvent(int x, int y, int z, World world, Block block, int blockMetadata) {
        this.x = x;
        this.y = y;
        this.z = z;
        this.world = world;
        this.block = block;
        this.blockMetadata = blockMetadata;
    }

    /** Fired with the items a broken block drops; handlers may change the list. */
    public static class HarvestDropsEvent extends BlockEvent {
        public final ArrayList<ItemStack> drops;
        public final EntityPlayer harvester;

        public HarvestDropsEvent(int x, int y, int z, World world, Block block, int blockMetadata,
                ArrayList<ItemStack> drops, EntityPlayer harvester) {
            super(x, y, z, world, block, blockMetadata);
            this.drops = drops;
            this.harvester = harvester;
        }
    }

    /** Fired before a player breaks a block; cancelling keeps the block. */
    @Cancelable
    public static class BreakEvent extends BlockEvent {
        private final EntityPlayer player;

        public BreakEvent(int x, int y, int z, World world, Block block, int blockMetadata, EntityPlayer player) {
            super(x, y, z, world, block, blockMetadata);
            this.player = player;
        }

        public EntityPlayer getPlayer() {
            return player;
        }
    }

    /** Fired after a player placed a block; cancelling undoes the placement. */
    @Cancelable
    public static class PlaceEvent extends BlockEvent {
        public final EntityPlayer player;
        public final ItemStack itemInHand;
        public final BlockSnapshot blockSnapshot;
        public final Block placedBlock;

        public PlaceEvent(BlockSnapshot blockSnapshot, Block placedBlock, Block placedAgainst, ItemStack itemInHand,
                EntityPlayer player) {
            super(blockSnapshot.x, blockSnapshot.y, blockSnapshot.z, blockSnapshot.world, placedBlock,
                    blockSnapshot.meta);
            this.player = player;
            this.itemInHand = itemInHand;
            this.blockSnapshot = blockSnapshot;
            this.placedBlock = placedBlock;
        }
    }

    /** Fired after a player placed a block that fills several positions (a bed, a door). */
    @Cancelable
    public static class MultiPlaceEvent extends PlaceEvent {
        private final List<BlockSnapshot> blockSnapshots;

        public MultiPlaceEvent(List<BlockSnapshot> blockSnapshots, Block placedBlock, Block placedAgainst,
                ItemStack itemInHand, EntityPlayer player) {
            super(blockSnapshots.get(0), placedBlock, placedAgainst, itemInHand, player);
            this.blockSnapshots = new ArrayList<>(blockSnapshots);
        }

        public List<BlockSnapshot> getReplacedBlockSnapshots() {
            return blockSnapshots;
        }
    }
}

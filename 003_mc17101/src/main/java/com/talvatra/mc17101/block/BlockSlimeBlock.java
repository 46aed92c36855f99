package com.talvatra.mc17101.block;

import net.minecraft.block.Block;
import net.minecraft.block.BlockBreakable;
import net.minecraft.block.material.Material;
import net.minecraft.creativetab.CreativeTabs;
import net.minecraft.entity.Entity;
import net.minecraft.world.World;

/**
 * A soft slime block with slime sounds. Landing on it cancels fall damage
 * unless the entity is sneaking. The render type can be switched at runtime.
 */
public final class BlockSlimeBlock extends BlockBreakable {

    /**
     * The overrides return the big and small slime names in place of the ones derived from the
     * base name.
     */
    public static final SoundType SOUND = new SoundType("mob.slime", 1.0F, 1.0F) {
        public String func_150495_a() { return "mob.slime.big"; }
        public String func_150498_e() { return "mob.slime.small"; }
        public String func_150496_b() { return "mob.slime.big"; }
    };

    /**
     * One shared value for every slime block, since ModBlocks registers a single instance; it
     * starts at 0 and is returned unchanged by func_149645_b.
     */
    private int renderType = 0;

    public BlockSlimeBlock() {
        super("mc17101:slime_block", Material.field_151571_B, false);
        func_149711_c(0.0F);
        func_149672_a(SOUND);
        field_149765_K = 0.8F;
        func_149663_c("slime_block");
        func_149647_a(CreativeTabs.field_78031_c);
    }

    public void setRenderType(int type) {
        this.renderType = type;
    }

    public int func_149645_b() {
        return renderType;
    }

    /** Renders in the translucent pass. */
    public int func_149701_w() {
        return 1;
    }

    /** Landing on slime resets the fall distance, so there is no fall damage unless sneaking. */
    public void func_149746_a(World world, int x, int y, int z, Entity entity, float fallDistance) {
        // Sneaking entities keep their accumulated fall distance.
        if (!entity.func_70093_af()) {
            entity.field_70143_R = 0.0F;
        }
    }

    /**
     * False for null, as instanceof is.
     */
    public static boolean isSlime(Block block) {
        return block instanceof BlockSlimeBlock;
    }
}

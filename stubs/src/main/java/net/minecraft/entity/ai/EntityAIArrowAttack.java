// Stand-in for Minecraft 1.7.10: net.minecraft.entity.ai.EntityAIArrowAttack (no registry serves it); only what this mod uses.
package net.minecraft.entity.ai;

import net.minecraft.entity.EntityLiving;
import net.minecraft.entity.EntityLivingBase;

public class EntityAIArrowAttack extends EntityAIBase {
    private EntityLiving field_75322_b;
    private EntityLivingBase field_75323_c;
    private int field_75320_d;
}

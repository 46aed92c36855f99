package com.talvatra.mc17101;

import cpw.mods.fml.common.eventhandler.SubscribeEvent;

import net.minecraft.block.Block;
import net.minecraft.init.Blocks;
import net.minecraft.util.MathHelper;
import net.minecraftforge.event.entity.living.LivingFallEvent;

public class HayBaleFallHandler {

    @SubscribeEvent
    public void onLivingFall(LivingFallEvent event) {
        // Check the block columns covered by the entity's bounding box
        int minX = MathHelper.func_76128_c(event.entityLiving.field_70121_D.field_72340_a);
        // The +1.0 bound is exclusive in the loop. A box from x 0.7 to 1.3 gives minX 0 and maxX
        // 2, so columns 0 and 1 are checked.
        int maxX = MathHelper.func_76128_c(event.entityLiving.field_70121_D.field_72336_d + 1.0D);
        int minZ = MathHelper.func_76128_c(event.entityLiving.field_70121_D.field_72339_c);
        int maxZ = MathHelper.func_76128_c(event.entityLiving.field_70121_D.field_72334_f + 1.0D);
        
        // Check Y-0.2 (under foot) and Y (at feet)
        int y = MathHelper.func_76128_c(event.entityLiving.field_70163_u - 0.2D);
        // At posY 64.0 this checks y 63 and 64, and hay at either level counts.
        int yHead = MathHelper.func_76128_c(event.entityLiving.field_70163_u);

        // For example, a 13-block fall onto hay becomes 3 + 10 * 0.2 = 5.
        boolean landedOnHay = false;

        // Check if we are on hay
        for (int x = minX; x < maxX; ++x)
        {
            for (int z = minZ; z < maxZ; ++z)
            {
                Block b1 = event.entityLiving.field_70170_p.func_147439_a(x, y, z);
                Block b2 = event.entityLiving.field_70170_p.func_147439_a(x, yHead, z);
                
                if (b1 == Blocks.field_150407_cf || b2 == Blocks.field_150407_cf) {
                    landedOnHay = true;
                    // The first hay block found ends both loops.
                    break;
                }
            }
            if (landedOnHay) break;
        }

        // If on hay and took damage (distance > 3)
        if (landedOnHay && event.distance > 3.0F) {
            // Keep the first 3 blocks and scale the remaining fall distance to 20%
            event.distance = 3.0F + (event.distance - 3.0F) * 0.2F;
        }
    }
}

// Stand-in for Minecraft 1.7.10: net.minecraft.entity.player.EntityPlayer (no registry serves it); only what this mod uses.
package net.minecraft.entity.player;

import net.minecraft.command.ICommandSender;
import net.minecraft.entity.EntityLivingBase;

public class EntityPlayer extends EntityLivingBase implements ICommandSender {
    public static enum EnumChatVisibility {
        FULL, HIDDEN;
    }

    public static enum EnumStatus {
        OK;
    }

}

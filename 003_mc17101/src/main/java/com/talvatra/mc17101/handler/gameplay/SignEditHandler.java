/*
 * On the server, reopens the editor for a sign that has already been placed when a player
 * right-clicks it with an empty hand and has permission to edit that block. A static initializer
 * looks up the sign's editable flag by reflection. The handler sets that flag, marks the player as
 * the editor, opens the editor on that player's client, records the stat and cancels the event. If
 * the field cannot be found, the handler does nothing from then on.
 */
package com.talvatra.mc17101.handler.gameplay;

import com.talvatra.mc17101.OnePointSevenMod;
import com.talvatra.mc17101.core.PlayerActionStats;
import com.talvatra.mc17101.core.config.ModConfig;

import cpw.mods.fml.common.eventhandler.SubscribeEvent;

import java.lang.reflect.Field;

import net.minecraft.block.Block;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.init.Blocks;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.tileentity.TileEntitySign;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;

/**
 * 告示牌改字（服务端）：玩家空手右击已放置的告示牌时，重新打开编辑界面。
 */
public class SignEditHandler {

    /**
     * TileEntitySign 的私有「可编辑」标志字段（反射取得；找不到时功能停用）。
     */
    private static final Field EDITABLE_FLAG;

    static {
        Field field = null;
        try {
            // The field is looked up by this exact name only, with no fallback name.
            field = TileEntitySign.class.getDeclaredField("field_145916_j");
            field.setAccessible(true);
        } catch (NoSuchFieldException e) {
            OnePointSevenMod.LOG.error("Sign editable flag not found - reopening placed signs is disabled", e);
        }
        EDITABLE_FLAG = field;
    }

    @SubscribeEvent
    public void onRightClickSign(PlayerInteractEvent event) {
        // A null flag means the lookup failed during static setup, so the feature stays off
        // instead of throwing on every click.
        if (EDITABLE_FLAG == null) return;
        // 配置开关关闭时不处理。
        if (!ModConfig.signEditingEnabled) return;

        if (event.action != PlayerInteractEvent.Action.RIGHT_CLICK_BLOCK) return;

        EntityPlayer player = event.entityPlayer;
        // The reflective change and the editor opening only make sense on the server, so
        // client-side events stop here.
        if (player == null || player.field_70170_p == null || player.field_70170_p.field_72995_K) return;
        if (!(player instanceof EntityPlayerMP)) return;

        // 只处理空手右击；手持任何物品时交给原版。
        if (player.func_71045_bC() != null) return;

        Block clicked = event.world.func_147439_a(event.x, event.y, event.z);
        // Only the two vanilla sign blocks pass this test. The tile entity check below also guards
        // against a block whose tile entity is of a different type.
        if (clicked != Blocks.field_150444_as && clicked != Blocks.field_150472_an) return;

        TileEntity te = event.world.func_147438_o(event.x, event.y, event.z);
        if (!(te instanceof TileEntitySign)) return;

        // 玩家无权编辑该位置时不处理。
        if (!player.func_82247_a(event.x, event.y, event.z, event.face, null)) return;

        TileEntitySign sign = (TileEntitySign) te;

        // 重新标为可编辑。
        try {
            // The flag is set before the editor opens, so the sign is editable again when the
            // player's new text comes back.
            EDITABLE_FLAG.setBoolean(sign, true);
        } catch (IllegalAccessException e) {
            return;
        }

        // 记下编辑者，并让客户端打开编辑界面。
        sign.func_145912_a(player);
        ((EntityPlayerMP) player).func_146100_a(sign);

        PlayerActionStats.increment(player, PlayerActionStats.signsEdited, 1);

        // Cancelling comes last, so the event is only consumed once the editor has actually been
        // opened.
        event.setCanceled(true);
    }
}

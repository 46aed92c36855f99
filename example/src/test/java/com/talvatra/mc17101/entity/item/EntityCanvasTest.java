/*
 * Checks a right-click on a canvas owned by the painter while a stack of three dyes with meta 11
 * sits in slot 0. Before the click, CanvasUnlocks lacks 11. Afterwards the click has returned
 * true, 11 is unlocked, the stack is down to two, a line went to the painter, and exactly one
 * MessageCanvasOpen was sent.
 */
package com.talvatra.mc17101.entity.item;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.talvatra.mc17101.canvas.CanvasUnlocks;
import com.talvatra.mc17101.example.ModFixture;
import com.talvatra.mc17101.network.MessageCanvasOpen;

import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.init.Items;
import net.minecraft.item.ItemStack;

import org.junit.jupiter.api.Test;

/** A hung canvas right-clicked by a player: the dye in hand joins the player's palette and the painter opens. */
class EntityCanvasTest {

    @Test
    void aRightClickWithANewDyeUnlocksItAndOpensThePainter() {
        EntityPlayerMP painter = ModFixture.console().player("CanvasPainter");
        painter.func_70012_b(-3000.5, 70.0, -2998.5, 180.0F, 0.0F);
        EntityCanvas canvas = new EntityCanvas(painter.field_70170_p, -3001, 70, -3001, 0, 1, 1);
        canvas.setCanvasId(0x5EED_CA05L);
        canvas.setOwner(painter.func_110124_au(), painter.func_70005_c_());
        canvas.func_70107_b(-3000.5, 70.0, -3001.0);
        painter.field_70170_p.func_72838_d(canvas);
        try {
            // Meta 11 is the value checked in CanvasUnlocks. A count of 3 lets the test see that
            // one dye was used while the stack object stays in the slot.
            ItemStack dye = new ItemStack(Items.field_151100_aR, 3, 11);
            painter.field_71071_by.field_70461_c = 0;
            painter.field_71071_by.func_70299_a(0, dye);
            assertFalse(CanvasUnlocks.has(painter, 11));
            // printed swaps System.out only while the click runs, so said holds just what the
            // click printed.
            String said = ModFixture.printed(() -> assertTrue(canvas.func_130002_c(painter)));
            assertTrue(CanvasUnlocks.has(painter, 11));
            assertEquals(2, dye.field_77994_a);
            assertTrue(said.contains("[to CanvasPainter]"), said);
            // A canvas never painted is ready at once.
            assertEquals(1, ModFixture.sentTo(painter, MessageCanvasOpen.class).size());
        } finally {
            // The painter comes from the shared fixture and is reused by other tests, so the
            // canvas is removed and slot 0 is emptied even when an assert fails.
            canvas.func_70106_y();
            painter.field_71071_by.func_70299_a(0, null);
        }
    }
}

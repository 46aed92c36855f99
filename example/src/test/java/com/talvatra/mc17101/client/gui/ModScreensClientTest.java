/*
 * Opens the mod's screens through the same routes the mod uses. A button on the title screen opens
 * the cape painter, the player's openGui call goes through the mod's GUI handler to the grindstone
 * screen, and a canvas-open message from the server opens the canvas painter. The last test also
 * checks that a repeated message for the same canvas does not replace the open painter.
 */
package com.talvatra.mc17101.client.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.talvatra.mc17101.OnePointSevenMod;
import com.talvatra.mc17101.core.BtbGuiHandler;
import com.talvatra.mc17101.entity.item.EntityCanvas;
import com.talvatra.mc17101.example.ClientFixture;
import com.talvatra.mc17101.inventory.ContainerGrindstone;
import com.talvatra.mc17101.network.MessageCanvasOpen;
import net.minecraft.client.Minecraft;
import net.minecraft.client.entity.EntityClientPlayerMP;
import net.minecraft.client.gui.GuiMainMenu;
import net.minecraft.client.gui.GuiScreen;
import org.junit.jupiter.api.Test;

/** The mod's screens opened the ways the mod opens them: a title-screen button, its GUI handler, a server message. */
class ModScreensClientTest {

    @Test
    void titleScreenCapeButtonOpensTheCapePainter() {
        ClientFixture.folder();
        ClientFixture.open(new GuiMainMenu());
        // Button 9701 is added to the title screen by the mod; more than five buttons on the
        // result shows the painter built its controls.
        GuiScreen painter = ClientFixture.click(9701);
        assertTrue(painter instanceof CapePainterGui, String.valueOf(painter));
        assertTrue(ClientFixture.buttons(painter).size() > 5);
    }

    @Test
    void grindstoneOpensThroughTheModsGuiHandler() {
        EntityClientPlayerMP player = ClientFixture.player("ScreensGreta");
        // The mod instance and the GRINDSTONE id select the handler's client-side screen, and the
        // block coordinates are passed to it as given.
        player.openGui(OnePointSevenMod.instance, BtbGuiHandler.GRINDSTONE, player.field_70170_p, 4, 64, 4);
        GuiScreen gui = Minecraft.func_71410_x().field_71462_r;
        assertTrue(gui instanceof GuiGrindstone, String.valueOf(gui));
        // Its four slots, then the player's 36.
        assertEquals(40, ((GuiGrindstone) gui).field_147002_h.field_75151_b.size());
        // Forty slots only holds if the container is the mod's grindstone container, which this
        // checks directly.
        assertTrue(((GuiGrindstone) gui).field_147002_h instanceof ContainerGrindstone);
    }

    @Test
    void canvasOpenMessageOpensThePainterOnce() {
        EntityClientPlayerMP player = ClientFixture.player("ScreensGreta");
        EntityCanvas canvas = new EntityCanvas(player.field_70170_p, 0, 64, 0, 0, 2, 1);
        player.field_70170_p.func_72838_d(canvas);
        // The painter is matched to the canvas by entity id, so the canvas is spawned in the
        // client world first.
        ClientFixture.receive(new MessageCanvasOpen(canvas.func_145782_y(), false, true, 1, 0xFFFF));
        GuiScreen painter = Minecraft.func_71410_x().field_71462_r;
        assertTrue(painter instanceof GuiCanvasPainter && ((GuiCanvasPainter) painter).isFor(canvas.func_145782_y()),
                String.valueOf(painter));
        // A second message for the same entity, differing only in one argument, must leave the
        // same screen instance in place rather than open a new painter.
        ClientFixture.receive(new MessageCanvasOpen(canvas.func_145782_y(), false, true, 2, 0xFFFF));
        assertSame(painter, Minecraft.func_71410_x().field_71462_r);
    }
}

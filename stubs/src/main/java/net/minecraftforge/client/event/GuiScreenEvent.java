// Stand-in for Minecraft Forge: net.minecraftforge.client.event.GuiScreenEvent (no registry serves it); only what this mod uses.
package net.minecraftforge.client.event;

import java.util.List;

import cpw.mods.fml.common.eventhandler.Cancelable;
import cpw.mods.fml.common.eventhandler.Event;
import net.minecraft.client.gui.GuiButton;
import net.minecraft.client.gui.GuiScreen;

public class GuiScreenEvent extends Event {
    public final GuiScreen gui;

    public GuiScreenEvent(GuiScreen gui) {
        this.gui = gui;
    }

    public static class ActionPerformedEvent extends GuiScreenEvent {
        public GuiButton button;

        /**
         * The button list argument is dropped in this stub, whereas Forge keeps it in a public
         * buttonList field.
         */
        public ActionPerformedEvent(GuiScreen gui, GuiButton button, List buttonList) {
            super(gui);
            this.button = button;
        }

        @Cancelable
        public static class Pre extends GuiScreenEvent.ActionPerformedEvent {
            public Pre(GuiScreen gui, GuiButton button, List buttonList) {
                super(gui, button, buttonList);
            }
        }

    }

    public static class DrawScreenEvent extends GuiScreenEvent {
        /**
         * Mouse position and partial ticks are dropped in this stub, whereas Forge stores them in
         * public mouseX, mouseY and renderPartialTicks fields.
         */
        public DrawScreenEvent(GuiScreen gui, int mouseX, int mouseY, float renderPartialTicks) {
            super(gui);
        }

        public static class Post extends GuiScreenEvent.DrawScreenEvent {
            public Post(GuiScreen gui, int mouseX, int mouseY, float renderPartialTicks) {
                super(gui, mouseX, mouseY, renderPartialTicks);
            }
        }

        @Cancelable
        public static class Pre extends GuiScreenEvent.DrawScreenEvent {
            public Pre(GuiScreen gui, int mouseX, int mouseY, float renderPartialTicks) {
                super(gui, mouseX, mouseY, renderPartialTicks);
            }
        }

    }

    public static class InitGuiEvent extends GuiScreenEvent {
        public List buttonList;

        public InitGuiEvent(GuiScreen gui, List buttonList) {
            super(gui);
            this.buttonList = buttonList;
        }

        public static class Post extends GuiScreenEvent.InitGuiEvent {
            public Post(GuiScreen gui, List buttonList) {
                super(gui, buttonList);
            }
        }

    }

}

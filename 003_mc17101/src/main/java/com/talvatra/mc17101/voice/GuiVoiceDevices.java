/*
 * Builds a paged list of capture devices. Row 0 is an empty name that stands for the default
 * device, and each later row comes from VoiceCapture.listMicrophones. Clicking a row stores its
 * name in ModConfig.voiceMicDevice, reopens capture and rebuilds the buttons so the check mark
 * follows the choice. While the loopback test runs, the render pass draws a level meter under the
 * list. Closing the screen stops the test and writes the choice into the config, saving only when
 * something changed.
 */
package com.talvatra.mc17101.voice;

import com.talvatra.mc17101.client.gui.TextFit;
import com.talvatra.mc17101.core.config.ModConfig;

import cpw.mods.fml.relauncher.Side;
import cpw.mods.fml.relauncher.SideOnly;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.GuiButton;
import net.minecraft.client.gui.GuiScreen;
import net.minecraft.client.resources.I18n;
import net.minecraft.util.EnumChatFormatting;

/** Lets the player pick the capture device and test it: the level meter reads their own voice via the loopback test. */
@SideOnly(Side.CLIENT)
public final class GuiVoiceDevices extends GuiScreen {

    /**
     * Row ids start at ID_ROW_BASE so they never collide with the fixed ids; device index 3
     * becomes id 103.
     */
    private static final int ROWS_PER_PAGE = 7, ID_DONE = 0, ID_PREV = 1, ID_NEXT = 2, ID_ROW_BASE = 100;

    private final GuiScreen parent;
    private final List<String> devices = new ArrayList<>();
    private int page;

    public GuiVoiceDevices(final GuiScreen parent) {
        this.parent = parent;
    }

    @Override
    public void func_73866_w_() {
        field_146292_n.clear();
        devices.clear();
        devices.add(""); // empty name selects the default device
        devices.addAll(VoiceCapture.listMicrophones());
        // Ceiling division: the default entry plus 8 devices gives 9 rows, and (9 + 6) / 7 = 2
        // pages.
        final int pages = Math.max(1, (devices.size() + ROWS_PER_PAGE - 1) / ROWS_PER_PAGE);
        // Clamps a page left over from a longer device list, for example page 2 when only 2 pages
        // now exist becomes page 1.
        if (page >= pages) page = pages - 1;

        final int cx = field_146294_l / 2, top = field_146295_m / 2 - 86;
        // Index slice for the current page; page 1 covers indices 7 to 13, cut short at the list
        // end.
        final int from = page * ROWS_PER_PAGE, to = Math.min(devices.size(), from + ROWS_PER_PAGE);
        for (int i = from; i < to; i++) {
            field_146292_n.add(new GuiButton(ID_ROW_BASE + i, cx - 130, top + (i - from) * 22, 260, 20, rowLabel(devices.get(i))));
        }
        if (pages > 1) {
            field_146292_n.add(new GuiButton(ID_PREV, cx - 130, top + ROWS_PER_PAGE * 22 + 4, 60, 20, "<"));
            field_146292_n.add(new GuiButton(ID_NEXT, cx + 70, top + ROWS_PER_PAGE * 22 + 4, 60, 20, ">"));
        }
        field_146292_n.add(new GuiButton(ID_DONE, cx - 100, top + ROWS_PER_PAGE * 22 + 28, 200, 20,
            I18n.func_135052_a("gui.done")));
    }

    private String rowLabel(final String device) {
        // A null config value counts as the empty name, so the default row shows as selected.
        final boolean selected = device.equals(ModConfig.voiceMicDevice == null ? "" : ModConfig.voiceMicDevice);
        final String shown = device.isEmpty() ? I18n.func_135052_a("btb.voice.gui.device.default") : device;
        // The check mark takes 14 px, so the selected label is fitted into 246 px instead of 260.
        return (selected ? EnumChatFormatting.GREEN + "\u2714 " : "") + TextFit.fit(field_146289_q, shown, 260 - (selected ? 14 : 0));
    }

    @Override
    protected void func_146284_a(final GuiButton button) {
        if (button.field_146127_k >= ID_ROW_BASE) {
            final int idx = button.field_146127_k - ID_ROW_BASE;
            // Ignores a row id whose index is past the current list.
            if (idx < devices.size()) {
                ModConfig.voiceMicDevice = devices.get(idx);
                VoiceCapture.reopenDevice();
                // The meter restarts only when client voice chat is enabled.
                if (ModConfig.voiceChatClientEnabled) VoiceCapture.setLoopbackTest(true); // restart the meter on the new device
                func_73866_w_();
            }
            return;
        }
        switch (button.field_146127_k) {
            case ID_PREV -> { page = Math.max(0, page - 1); func_73866_w_(); }
            // No upper bound here; the rebuild clamps page to the last page.
            case ID_NEXT -> { page++; func_73866_w_(); }
            case ID_DONE -> field_146297_k.func_147108_a(parent);
            default -> {
            }
        }
    }

    @Override
    public void func_73863_a(final int mouseX, final int mouseY, final float partialTicks) {
        func_146276_q_();
        func_73732_a(field_146289_q, I18n.func_135052_a("btb.voice.gui.device.title"),
            field_146294_l / 2, field_146295_m / 2 - 100, 0xFFFFFF);
        super.func_73863_a(mouseX, mouseY, partialTicks);

        if (VoiceCapture.isLoopbackTest()) {
            final int cx = field_146294_l / 2, top = field_146295_m / 2 - 86;
            final int bx = cx - 100, by = top + ROWS_PER_PAGE * 22 + 54, bw = 200, bh = 8;
            func_73734_a(bx, by, bx + bw, by + bh, 0xFF202020);
            // Scales RMS against 8000 and caps it at full. An RMS of 4000 gives a level of 0.5,
            // which fills 100 of the 200 px.
            final float level = Math.min(1f, VoiceCapture.getLastRms() / 8000f);
            final int fill = (int) (bw * level);
            if (fill > 0) {
                // green while transmitting, grey otherwise
                func_73734_a(bx, by, bx + fill, by + bh, VoiceCapture.isTransmitting() ? 0xFF3FBF3F : 0xFF808080);
            }
            func_73732_a(field_146289_q, I18n.func_135052_a("btb.voice.gui.device.hint"),
                cx, by + bh + 4, 0xA0A0A0);
        }
    }

    @Override
    public void func_146281_b() {
        VoiceCapture.setLoopbackTest(false); // closing stops the meter
        // Copies the current choice into the "client" category, using the empty string when null.
        ModConfig.cfg.getCategory("client").get("voiceMicDevice").set(ModConfig.voiceMicDevice == null ? "" : ModConfig.voiceMicDevice);
        if (ModConfig.cfg.hasChanged()) ModConfig.cfg.save();
    }

    @Override
    protected void func_73869_a(final char typed, final int keyCode) {
        // Key code 1 is Escape in LWJGL. With a parent set, it returns there instead of the
        // default handling.
        if (keyCode == 1 && parent != null) {
            field_146297_k.func_147108_a(parent);
            return;
        }
        super.func_73869_a(typed, keyCode);
    }

    @Override
    public boolean func_73868_f() {
        // Pauses only when the parent screen would; with no parent it never pauses.
        return parent != null && parent.func_73868_f();
    }
}

/*
 * Lists the players in the client world, other than field_71439_g, six per page, each with a
 * volume slider from 0 to 2. Each slider reads its starting gain from VoicePlayerVolumes by UUID
 * and writes changes back the same way. The player list is taken once per rebuild, and the render
 * pass walks that same snapshot to draw each head beside its slider. A green frame marks anyone
 * VoicePlayback reports as speaking. Closing the screen calls VoicePlayerVolumes.persist.
 */
package com.talvatra.mc17101.voice;

import com.talvatra.mc17101.client.gui.TextFit;

import cpw.mods.fml.relauncher.Side;
import cpw.mods.fml.relauncher.SideOnly;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.client.entity.AbstractClientPlayer;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.GuiButton;
import net.minecraft.client.gui.GuiScreen;
import net.minecraft.client.resources.I18n;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.util.ResourceLocation;

import org.lwjgl.opengl.GL11;

@SideOnly(Side.CLIENT)
public final class GuiVoicePlayers extends GuiScreen {

    /**
     * A 24 px row fits the 16 px head and the slider beside it with a gap.
     */
    private static final int ROWS_PER_PAGE = 6, ID_DONE = 0, ID_PREV = 1, ID_NEXT = 2, ROW_HEIGHT = 24, HEAD_SIZE = 16;

    private final GuiScreen parent;
    private final List<EntityPlayer> players = new ArrayList<>();
    private int page;

    public GuiVoicePlayers(final GuiScreen parent) {
        this.parent = parent;
    }

    @Override
    public void func_73866_w_() {
        field_146292_n.clear();
        players.clear();
        // With no field_71441_e the list stays empty, and the render pass shows the empty-list
        // message.
        if (field_146297_k.field_71441_e != null) {
            for (final Object obj : field_146297_k.field_71441_e.field_73010_i) {
                // Keeps only EntityPlayer entries and skips field_71439_g.
                if (obj instanceof EntityPlayer ep && ep != field_146297_k.field_71439_g) players.add(ep);
            }
        }
        // Ceiling division with a floor of one page, so an empty list still has page 0.
        final int pages = Math.max(1, (players.size() + ROWS_PER_PAGE - 1) / ROWS_PER_PAGE);
        if (page >= pages) page = pages - 1;

        final int cx = field_146294_l / 2, top = field_146295_m / 2 - 80;
        final int from = page * ROWS_PER_PAGE, to = Math.min(players.size(), from + ROWS_PER_PAGE);
        for (int i = from; i < to; i++) {
            final EntityPlayer player = players.get(i);
            // The UUID is captured once so the slider's callbacks always address this player's
            // stored volume.
            final UUID uuid = player.func_110124_au();
            // Slider starts right of the head
            field_146292_n.add(new VoiceSlider(cx - 100 + HEAD_SIZE + 4, top + (i - from) * ROW_HEIGHT, 180,
                    0f, 2f, VoicePlayerVolumes.get(uuid)) {
                @Override
                String label(final float v) {
                    final String name = player.func_70005_c_();
                    // Below 0.005 the player counts as muted; otherwise the gain is shown as a
                    // percent, so 1.25 reads "Name: 125%".
                    final String raw = v < 0.005f ? I18n.func_135052_a("btb.voice.gui.players.muted", name)
                            : name + ": " + Math.round(v * 100f) + "%";
                    // Fitted to the 180 px slider width.
                    return TextFit.fit(GuiVoicePlayers.this.field_146289_q, raw, 180);
                }
                @Override
                void apply(final float linearGain) {
                    VoicePlayerVolumes.set(uuid, linearGain);
                }
            });
        }
        if (pages > 1) {
            field_146292_n.add(new GuiButton(ID_PREV, cx - 100, top + ROWS_PER_PAGE * ROW_HEIGHT + 4, 48, 20, "<"));
            field_146292_n.add(new GuiButton(ID_NEXT, cx + 52, top + ROWS_PER_PAGE * ROW_HEIGHT + 4, 48, 20, ">"));
        }
        field_146292_n.add(new GuiButton(ID_DONE, cx - 100, top + ROWS_PER_PAGE * ROW_HEIGHT + 28, 200, 20,
                I18n.func_135052_a("gui.done")));
    }

    /** Draw the player's 8x8 face + hat layer (skin UVs on the 64x32 skin). */
    private void drawPlayerHead(final EntityPlayer player, final int x, final int y) {
        // Players that are not AbstractClientPlayer, or that have no skin, get no head drawn.
        if (!(player instanceof AbstractClientPlayer acp)) return;
        final ResourceLocation skin = acp.func_110306_p();
        if (skin == null) return;
        field_146297_k.func_110434_K().func_110577_a(skin);
        GL11.glColor4f(1f, 1f, 1f, 1f);
        Gui.func_152125_a(x, y, 8, 8, 8, 8, HEAD_SIZE, HEAD_SIZE, 64, 32); // face
        // Blending lets the hat layer's transparent pixels show the face beneath; it is switched
        // off again afterwards.
        GL11.glEnable(GL11.GL_BLEND);
        GL11.glBlendFunc(GL11.GL_SRC_ALPHA, GL11.GL_ONE_MINUS_SRC_ALPHA);
        Gui.func_152125_a(x, y, 40, 8, 8, 8, HEAD_SIZE, HEAD_SIZE, 64, 32); // hat
        GL11.glDisable(GL11.GL_BLEND);
    }

    @Override
    protected void func_146284_a(final GuiButton button) {
        switch (button.field_146127_k) {
            case ID_PREV -> { page = Math.max(0, page - 1); func_73866_w_(); }
            // Left unbounded here; the rebuild clamps it to the last page.
            case ID_NEXT -> { page++; func_73866_w_(); }
            case ID_DONE -> field_146297_k.func_147108_a(parent);
            default -> {
            }
        }
    }

    @Override
    public void func_73863_a(final int mouseX, final int mouseY, final float partialTicks) {
        func_146276_q_();
        func_73732_a(field_146289_q, I18n.func_135052_a("btb.voice.gui.players.title"),
                field_146294_l / 2, field_146295_m / 2 - 96, 0xFFFFFF);
        if (players.isEmpty()) {
            func_73732_a(field_146289_q, I18n.func_135052_a("btb.voice.gui.players.empty"),
                    field_146294_l / 2, field_146295_m / 2 - 40, 0xA0A0A0);
        }
        // Buttons are drawn first so the heads drawn afterwards land on top of them.
        super.func_73863_a(mouseX, mouseY, partialTicks);

        // Heads drawn on top + green ring when a player is speaking.
        final int cx = field_146294_l / 2, top = field_146295_m / 2 - 80;
        // Uses the same slice as the rebuild, so each head lines up with its slider.
        final int from = page * ROWS_PER_PAGE, to = Math.min(players.size(), from + ROWS_PER_PAGE);
        for (int i = from; i < to; i++) {
            final EntityPlayer player = players.get(i);
            final int hx = cx - 100, hy = top + (i - from) * ROW_HEIGHT + 2;
            // Speaking state is looked up by entity id, while volumes are keyed by UUID.
            if (VoicePlayback.isSpeaking(player.func_145782_y())) {
                // The frame is 1 px larger on each side and is drawn before the head, so only a
                // border stays visible.
                func_73734_a(hx - 1, hy - 1, hx + HEAD_SIZE + 1, hy + HEAD_SIZE + 1, 0xFF3FBF3F);
            }
            drawPlayerHead(player, hx, hy);
        }
    }

    @Override
    public void func_146281_b() {
        VoicePlayerVolumes.persist();
    }

    @Override
    protected void func_73869_a(final char typed, final int keyCode) {
        // Escape (key code 1) goes back to the parent when there is one.
        if (keyCode == 1 && parent != null) {
            field_146297_k.func_147108_a(parent);
            return;
        }
        super.func_73869_a(typed, keyCode);
    }

    @Override
    public boolean func_73868_f() {
        // Follows the parent's pause setting and never pauses without a parent.
        return parent != null && parent.func_73868_f();
    }
}

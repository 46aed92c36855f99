package com.talvatra.mc17101.mixin;

import com.talvatra.mc17101.achievement.AchievementBalancedDiet;
import com.talvatra.mc17101.achievement.AchievementRareBiomes;
import com.talvatra.mc17101.achievement.AchievementSkyChecklist;
import com.talvatra.mc17101.achievement.AdventuringTimeTooltip;
import com.talvatra.mc17101.client.AchievementScreenPaths;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.llamalad7.mixinextras.sugar.Local;

import net.minecraft.client.gui.FontRenderer;
import net.minecraft.client.gui.GuiScreen;
import net.minecraft.client.gui.achievement.GuiAchievements;
import net.minecraft.stats.Achievement;
import net.minecraft.stats.AchievementList;
import net.minecraft.stats.StatFileWriter;
import net.minecraft.util.IChatComponent;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Constant;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyConstant;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Every injection here has require = 0, so a target that is not found is skipped and that feature
 * falls back to vanilla without failing the load.
 */
@Mixin(GuiAchievements.class)
public abstract class MixinGuiAchievements extends GuiScreen {

    @Shadow private StatFileWriter field_146556_E;

    // Show earned achievements as unlocked even when their prerequisites are
    // missing.
    @WrapOperation(
        method = "func_146552_b",
        at = @At(value = "INVOKE", target = "Lnet/minecraft/stats/StatFileWriter;canUnlockAchievement(Lnet/minecraft/stats/Achievement;)Z"),
        require = 0
    )
    private boolean btb$displayEarnedAsUnlocked(StatFileWriter stats, Achievement achievement, Operation<Boolean> original) {
        // Display only. The earned check runs just when vanilla reports the achievement as locked.
        return original.call(stats, achievement) || stats.func_77443_a(achievement);
    }

    // Checklist achievements always show their live description in the
    // tooltip, even while they cannot be unlocked yet.
    @WrapOperation(
        method = "func_146552_b",
        at = @At(value = "INVOKE", target = "Lnet/minecraft/stats/StatFileWriter;canUnlockAchievement(Lnet/minecraft/stats/Achievement;)Z", ordinal = 4),
        require = 0
    )
    private boolean btb$liveTooltipForChecklists(StatFileWriter stats, Achievement achievement, Operation<Boolean> original) {
        // Only the fifth canUnlockAchievement call in the method is wrapped here.
        if (original.call(stats, achievement)) {
            return true;
        }
        return achievement instanceof AchievementBalancedDiet
            || achievement instanceof AchievementSkyChecklist
            || achievement instanceof AchievementRareBiomes;
    }

    // Allow zooming out to 3.0 instead of vanilla's 2.0.
    @ModifyConstant(
        method = "drawScreen",
        constant = @Constant(floatValue = 2.0F),
        require = 0
    )
    private float btb$widerZoomOut(float vanillaMax) {
        // Every 2.0F float constant in drawScreen is replaced, not only the zoom limit.
        return 3.0F;
    }

    // Append the checklist to Adventuring Time's description and widen the
    // tooltip when something was appended; rare-biome achievements get a
    // wide tooltip while they still list missing biomes.
    @WrapOperation(
        method = "func_146552_b",
        at = @At(value = "INVOKE", target = "Lnet/minecraft/stats/Achievement;getDescription()Ljava/lang/String;"),
        require = 0
    )
    private String btb$adventuringTimeChecklist(Achievement achievement, Operation<String> original) {
        String generic = original.call(achievement);
        if (achievement instanceof AchievementRareBiomes) {
            // Wide exactly while missing() returns non-null; the description is left as vanilla's.
            btb$wideTooltip = ((AchievementRareBiomes) achievement).missing() != null;
            return generic;
        }
        if (achievement != AchievementList.field_150961_L) {
            return generic;
        }
        String withHint = AdventuringTimeTooltip.append(generic);
        // Widens only when append changed the text, so an empty checklist keeps the normal width.
        btb$wideTooltip = !withHint.equals(generic);
        return withHint;
    }

    @Unique
    private boolean btb$wideTooltip;
    // Tooltip shifts, set while clamping the popup to the window bounds.
    @Unique
    private int btb$tooltipShift;
    @Unique
    private int btb$tooltipShiftX;

    // Remember the first achievement whose title is fetched this frame as the
    // hovered one.
    @WrapOperation(
        method = "func_146552_b",
        at = @At(value = "INVOKE", target = "Lnet/minecraft/stats/Achievement;func_150951_e()Lnet/minecraft/util/IChatComponent;"),
        require = 0
    )
    private IChatComponent btb$captureHovered(Achievement achievement, Operation<IChatComponent> original) {
        // Reset to null at the start of each frame, so later titles fetched in the same frame do
        // not overwrite it.
        if (btb$hoverCapture == null) {
            btb$hoverCapture = achievement;
        }
        return original.call(achievement);
    }

    @Inject(method = "func_146552_b", at = @At("HEAD"), require = 0)
    private void btb$resetTooltipShift(CallbackInfo ci) {
        // Per-frame reset. Without a tooltip box this frame, texts are drawn with zero shift.
        AchievementScreenPaths.collect(field_146556_E);
        btb$tooltipShift = 0;
        btb$tooltipShiftX = 0;
        btb$wideTooltip = false;
        // The capture from the previous frame becomes the tint source, so the highlight lags the
        // hover by one frame.
        btb$hoverForTint = btb$hoverCapture;
        btb$hoverCapture = null;
    }

    /**
     * Opaque ARGB.
     */
    @Unique private static final int CHAIN_HIGHLIGHT_COLOR = 0xFFFFC825;
    // Hovered achievement captured during one frame, used for tinting the
    // connector lines in the next one.
    @Unique private static Achievement btb$hoverForTint;
    /**
     * Both are static, so they are shared by every achievements screen instance.
     */
    @Unique private static Achievement btb$hoverCapture;

    // The horizontal part of a connector is not drawn here; only its child X
    // is remembered so the vertical call can draw the whole, tinted connector.
    @WrapOperation(
        method = "func_146552_b",
        at = @At(value = "INVOKE", target = "Lnet/minecraft/client/gui/achievement/GuiAchievements;drawHorizontalLine(IIII)V"),
        require = 0
    )
    private void btb$tintChainHorizontal(GuiAchievements self, int startX, int endX, int y, int color,
        Operation<Void> original, @Local(ordinal = 0) Achievement child
    ) {
        // The original is never called, so vanilla's horizontal line is not drawn. This relies on
        // the horizontal call coming before the vertical call of the same connector.
        btb$heldChildX = startX;
    }

    // When the child lies below its parent, the connector is drawn as an
    // orthogonal bracket (down from the parent, across, down into the child)
    // instead of vanilla's layout.
    @Unique private int btb$heldChildX;
    @Unique private boolean btb$routed;

    @WrapOperation(
        method = "func_146552_b",
        at = @At(value = "INVOKE", target = "Lnet/minecraft/client/gui/achievement/GuiAchievements;drawVerticalLine(IIII)V"),
        require = 0
    )
    private void btb$tintChainVertical(GuiAchievements self, int x, int startY, int endY, int color,
        Operation<Void> original, @Local(ordinal = 0) Achievement child
    ) {
        // The tint is computed once and used for every segment of this connector.
        int used = btb$chainTint(child, color);
        int childX = btb$heldChildX;
        int parentX = x;
        int childY = startY;
        int parentY = endY;
        // Screen Y grows downward, so a larger childY means the child is below the parent. The
        // flag is read by the following arrow draw.
        btb$routed = childY > parentY;
        if (!btb$routed) {
            // Unrouted connectors keep vanilla's shape and only change color.
            func_73730_a(childX, parentX, childY, used);
            original.call(self, parentX, childY, parentY, used);
            return;
        }
        // The bus line sits 24px below the parent, or at the child if closer.
        int busY = Math.min(parentY + 24, childY);
        // Example: parentY 40 and childY 100 give busY 64. With childY 50 the bus sits at 50 and
        // the last segment has zero length.
        original.call(self, parentX, busY, parentY, used);
        func_73730_a(parentX, childX, busY, used);
        original.call(self, childX, childY, busY, used);
    }

    // In routed mode, replace the sideways arrows (u=114 and u=107) with the
    // downward-pointing arrow above the child. Anything else passes through
    // untouched.
    @WrapOperation(
        method = "func_146552_b",
        at = @At(value = "INVOKE", target = "Lnet/minecraft/client/gui/achievement/GuiAchievements;drawTexturedModalRect(IIIIII)V"),
        require = 0
    )
    private void btb$routedArrow(GuiAchievements self, int x, int y, int u, int v, int w, int h,
        Operation<Void> original
    ) {
        // Relies on btb$routed left by the preceding vertical call for the same connector.
        if (!(btb$routed && v == 234 && (u == 114 || u == 107))) {
            original.call(self, x, y, u, v, w, h);
            return;
        }
        // Recovers the child's X from the sideways arrow's position; e.g. x 100 with u 114 gives
        // childX 118.
        int childX = u == 114 ? x + 18 : x - 11;
        int childY = y + 5;
        // Draws the 11x7 arrow centred on childX (x from childX-5) with its top 13px above the
        // sideways arrow's y.
        original.call(self, childX - 5, childY - 18, 96, 234, 11, 7);
    }

    @Unique
    private static int btb$chainTint(Achievement child, int vanillaColor) {
        Achievement hovered = btb$hoverForTint;
        if (hovered == null) {
            return vanillaColor;
        }

        // Highlight connectors whose child is the hovered achievement or one
        // of its ancestors.
        for (Achievement a = hovered; a != null; a = a.field_75992_c) {
            if (a == child) {
                return CHAIN_HIGHLIGHT_COLOR;
            }
        }
        // Dim the rest so the chain reads at a glance.
        return 0x40000000 | (vanillaColor & 0x00FFFFFF);
    }

    // Keep the tooltip box inside the screen and remember the shift so the
    // tooltip texts follow the box.
    @Redirect(
        method = "func_146552_b",
        at = @At(value = "INVOKE", target = "Lnet/minecraft/client/gui/achievement/GuiAchievements;drawGradientRect(IIIIII)V", ordinal = 2),
        require = 0
    )
    private void btb$clampTooltipBox(GuiAchievements self, int x1, int y1, int x2, int y2, int color1, int color2) {
        int margin = 4;
        int shift = 0;
        // Example: height 240, y1 200, y2 260 gives shift 24 and a box from 176 to 236.
        if (y2 > this.field_146295_m - margin) shift = y2 - (this.field_146295_m - margin);
        // A box taller than the screen keeps its top at the margin instead, even if the bottom
        // stays off screen.
        if (y1 - shift < margin) shift = y1 - margin;
        // A box already starting above the margin is never shifted down.
        if (shift < 0) shift = 0;
        btb$tooltipShift = shift;

        int shiftX = 0;
        if (x2 > this.field_146294_l - margin) shiftX = x2 - (this.field_146294_l - margin);
        if (x1 - shiftX < margin) shiftX = x1 - margin;
        if (shiftX < 0) shiftX = 0;
        btb$tooltipShiftX = shiftX;

        this.func_73733_a(x1 - shiftX, y1 - shift, x2 - shiftX, y2 - shift, color1, color2);
    }

    // In wide mode, keep the tooltip at least 200px wide.
    @WrapOperation(
        method = "func_146552_b",
        at = @At(value = "INVOKE", target = "Lnet/minecraft/client/gui/FontRenderer;getStringWidth(Ljava/lang/String;)I"),
        require = 0
    )
    private int btb$wideAdventuringTime(FontRenderer fr, String text, Operation<Integer> original) {
        int width = original.call(fr, text);
        // Only raises narrow widths; text over 200px keeps its measured width.
        return this.btb$wideTooltip ? Math.max(width, 200) : width;
    }

    @Redirect(
        method = "func_146552_b",
        at = @At(value = "INVOKE", target = "Lnet/minecraft/client/gui/FontRenderer;drawSplitString(Ljava/lang/String;IIII)V", ordinal = 2),
        require = 0
    )
    private void btb$clampTooltipText(FontRenderer fr, String text, int x, int y, int width, int color) {
        // Uses the same shift as the box, so the text stays inside it.
        fr.func_78279_b(text, x - btb$tooltipShiftX, y - btb$tooltipShift, width, color);
    }

    @Redirect(
        method = "func_146552_b",
        at = @At(value = "INVOKE", target = "Lnet/minecraft/client/gui/FontRenderer;drawStringWithShadow(Ljava/lang/String;III)I", ordinal = 0),
        require = 0
    )
    private int btb$clampTooltipFooter(FontRenderer fr, String text, int x, int y, int color) {
        return fr.func_78261_a(text, x - btb$tooltipShiftX, y - btb$tooltipShift, color);
    }

    @Redirect(
        method = "func_146552_b",
        at = @At(value = "INVOKE", target = "Lnet/minecraft/client/gui/FontRenderer;drawStringWithShadow(Ljava/lang/String;III)I", ordinal = 1),
        require = 0
    )
    private int btb$clampTooltipTitle(FontRenderer fr, String text, int x, int y, int color) {
        return fr.func_78261_a(text, x - btb$tooltipShiftX, y - btb$tooltipShift, color);
    }
}

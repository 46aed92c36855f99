/*
 * Builds a progress tooltip for the sky achievements. The kind fixed at construction picks which
 * SkyAchievements key list is compared against which ClientSkyCache set. The five cartographer
 * kinds append only a charted count. Discovery and experience append a progress line, one green
 * line per found key, and a count of keys still unknown. Once this achievement is unlocked, the
 * base description is returned untouched.
 */
package com.talvatra.mc17101.achievement;

import com.talvatra.mc17101.handler.achievement.ClientSkyCache;
import com.talvatra.mc17101.handler.achievement.SkyAchievements;

import cpw.mods.fml.relauncher.Side;
import cpw.mods.fml.relauncher.SideOnly;

import java.util.List;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.item.ItemStack;
import net.minecraft.stats.Achievement;
import net.minecraft.util.EnumChatFormatting;
import net.minecraft.util.StatCollector;

/**
 * Sky achievements whose tooltip shows progress until unlocked: discovery and
 * experience list what was found ({@code sky.body.<id>} / {@code sky.event.<id>})
 * plus how many remain unknown; the cartographer parts show a charted count.
 */
public final class AchievementSkyChecklist extends Achievement {

    /**
     * Kind codes passed to the constructor. Any value other than the five cartographer codes and
     * KIND_EXPERIENCE falls through to the discovery branch.
     */
    public static final int KIND_DISCOVERY = 0;
    public static final int KIND_EXPERIENCE = 1;
    public static final int KIND_CARTOGRAPHER = 2;
    public static final int KIND_CARTOGRAPHER_PART_TWO = 3;
    public static final int KIND_CARTOGRAPHER_PART_THREE = 4;
    public static final int KIND_CARTOGRAPHER_PART_FOUR = 5;
    public static final int KIND_CARTOGRAPHER_PART_FIVE = 6;

    private final int kind;

    public AchievementSkyChecklist(String name, String displayName, int x, int y,
                                   ItemStack icon, Achievement parent, int kind) {
        super(name, displayName, x, y, icon, parent);
        this.kind = kind;
    }

    @Override
    @SideOnly(Side.CLIENT)
    public String func_75989_e() {
        String base = super.func_75989_e();

        Minecraft mc = Minecraft.func_71410_x();
        // If field_71439_g is null, this early return is skipped and progress is still built.
        if (mc.field_71439_g != null && mc.field_71439_g.func_146107_m().func_77443_a(this)) {
            // Once unlocked, only the plain description is shown.
            return base;
        }

        StringBuilder sb = new StringBuilder(base);

        if (kind == KIND_CARTOGRAPHER || kind == KIND_CARTOGRAPHER_PART_TWO
                || kind == KIND_CARTOGRAPHER_PART_THREE || kind == KIND_CARTOGRAPHER_PART_FOUR
                || kind == KIND_CARTOGRAPHER_PART_FIVE) {
            final List<String> needed;
            final java.util.Set<String> charted;
            // Each cartographer kind pairs one key list with its own cache set. The final else can
            // only be KIND_CARTOGRAPHER_PART_FIVE, because the outer condition already limited
            // kind to the five cartographer codes.
            if (kind == KIND_CARTOGRAPHER) {
                needed = SkyAchievements.STAR_KEYS;
                charted = ClientSkyCache.cartographed;
            } else if (kind == KIND_CARTOGRAPHER_PART_TWO) {
                needed = SkyAchievements.PART_TWO_STAR_KEYS;
                charted = ClientSkyCache.cartographedPartTwo;
            } else if (kind == KIND_CARTOGRAPHER_PART_THREE) {
                needed = SkyAchievements.PART_THREE_STAR_KEYS;
                charted = ClientSkyCache.cartographedPartThree;
            } else if (kind == KIND_CARTOGRAPHER_PART_FOUR) {
                needed = SkyAchievements.PART_FOUR_STAR_KEYS;
                charted = ClientSkyCache.cartographedPartFour;
            } else {
                needed = SkyAchievements.PART_FIVE_STAR_KEYS;
                charted = ClientSkyCache.cartographedPartFive;
            }
            // Counts only keys from the needed list, so extra entries in the charted set don't
            // inflate the count. For example, 3 of 5 needed keys plus 2 unrelated entries reports
            // 3 and 5.
            int total = needed.size();
            int have = 0;
            for (String key : needed) {
                if (charted.contains(key)) have++;
            }
            sb.append("\n\n")
                    .append(EnumChatFormatting.GRAY)
                    .append(StatCollector.func_74837_a("tooltip.mc17101.sky.charted", have, total));
            // Unlike the discovery branch below, this returns the count even when every key is
            // charted, as long as the achievement is still locked.
            return sb.toString();
        }

        boolean milestone = kind == KIND_EXPERIENCE;

        List<String> all = milestone ? SkyAchievements.EXPERIENCE_KEYS : SkyAchievements.DISCOVERY_KEYS;
        java.util.Set<String> known = milestone ? ClientSkyCache.experienced : ClientSkyCache.discovered;
        // Found keys are translated with this prefix, for example sky.event.<id> for the
        // experience kind.
        String langPrefix = milestone ? "sky.event." : "sky.body.";

        int total = all.size();
        StringBuilder got = new StringBuilder();
        int have = 0;
        for (String key : all) {
            if (known.contains(key)) {
                got.append(EnumChatFormatting.GREEN)
                        .append("- ")
                        .append(StatCollector.func_74838_a(langPrefix + key))
                        .append("\n");
                have++;
            }
        }

        // When every key is known (or the list is empty), the plain description is returned even
        // though the achievement is still locked. For example, 6 of 6 shows no progress block.
        if (have >= total) return base;

        // Example: with 2 of 5 keys known, this produces the progress line formatted with 2 and 5,
        // two green lines, then the unknown line formatted with 3. Each green line ends in a
        // newline, so the unknown line starts on its own line.
        sb.append("\n\n")
                .append(EnumChatFormatting.GRAY)
                .append(StatCollector.func_74837_a("tooltip.mc17101.sky.progress", have, total))
                .append("\n")
                .append(got)
                .append(EnumChatFormatting.DARK_GRAY)
                .append(StatCollector.func_74837_a("tooltip.mc17101.sky.unknown", total - have));

        // trim strips leading and trailing whitespace from the whole string, including from the
        // base description.
        return sb.toString().trim();
    }
}

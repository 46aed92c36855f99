/*
 * Extends an achievement so that, on the client, its description lists the allowed foods not yet
 * in the client-side eaten set. Each allowed food missing from ClientDietCache.eatenFoods is shown
 * by its display name under a red heading, and the list is capped at ten entries.
 */
package com.talvatra.mc17101.achievement;

import com.talvatra.mc17101.handler.achievement.BalancedDietHandler;
import com.talvatra.mc17101.handler.achievement.ClientDietCache;

import cpw.mods.fml.relauncher.Side;
import cpw.mods.fml.relauncher.SideOnly;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.item.Item;
import net.minecraft.stats.Achievement;
import net.minecraft.util.EnumChatFormatting;
import net.minecraft.util.StatCollector;

public final class AchievementBalancedDiet extends Achievement {

    /**
     * Caps how many missing foods are listed before the rest are summarised as a count.
     */
    private static final int MAX_MISSING_LISTED = 10;

    public AchievementBalancedDiet(String id, String name, int x, int y, Item icon, Achievement parent) {
        super(id, name, x, y, icon, parent);
    }

    @Override
    @SideOnly(Side.CLIENT)
    public String func_75989_e() {
        String baseDesc = super.func_75989_e();

        List<String> missing = new ArrayList<>();
        for (String f : BalancedDietHandler.ALLOWED_FOODS) {
            if (!ClientDietCache.eatenFoods.contains(f)) {
                missing.add(BalancedDietHandler.getFoodDisplayName(f));
            }
        }

        // Once every allowed food has been eaten, the plain base description is shown unchanged.
        if (missing.isEmpty()) return baseDesc;

        StringBuilder b = new StringBuilder();
        b.append(baseDesc).append("\n\n");
        b.append(EnumChatFormatting.RED)
                .append(StatCollector.func_74838_a("tooltip.mc17101.balanceddiet.missing"))
                .append(EnumChatFormatting.GRAY).append("\n");

        int count = 0;
        for (String m : missing) {
            b.append("- ").append(m).append("\n");
            count++;
            // The summary line appears only when more than ten foods are missing: with 13 missing,
            // ten are listed and the andMore text gets 3; with exactly 10, all ten are listed and
            // no summary follows.
            if (count >= MAX_MISSING_LISTED && missing.size() > MAX_MISSING_LISTED) {
                b.append(StatCollector.func_74837_a("tooltip.mc17101.balanceddiet.andMore",
                        missing.size() - MAX_MISSING_LISTED));
                break;
            }
        }
        // trim drops the newline left after the last entry.
        return b.toString().trim();
    }
}

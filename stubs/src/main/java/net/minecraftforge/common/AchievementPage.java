// Stand-in for Minecraft Forge: net.minecraftforge.common.AchievementPage (no registry serves it); only what this mod uses.
package net.minecraftforge.common;

import java.util.ArrayList;
import java.util.List;

/** Extra achievement pages added by mods (none here). */
public class AchievementPage {
    private static final List<AchievementPage> PAGES = new ArrayList<>();

    public static List<AchievementPage> getAchievementPages() {
        return PAGES;
    }
}

// Stand-in for Minecraft 1.7.10: net.minecraft.stats.AchievementList (no registry serves it); only what this mod uses.
package net.minecraft.stats;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.item.ItemStack;

/** The vanilla achievements (without icons) and the list of every registered one. */
public class AchievementList {
    public static List field_76007_e = new ArrayList();

    /**
     * Every achievement here sits at column 0, row 0 with a null icon, unlike the game, where each
     * has its own place on the screen and an item or block icon.
     */
    public static Achievement field_76004_f = new Achievement("achievement.openInventory", "openInventory", 0, 0, (ItemStack) null, null).func_75971_g();
    public static Achievement field_76005_g = new Achievement("achievement.mineWood", "mineWood", 0, 0, (ItemStack) null, field_76004_f).func_75971_g();
    public static Achievement field_76017_h = new Achievement("achievement.buildWorkBench", "buildWorkBench", 0, 0, (ItemStack) null, field_76005_g).func_75971_g();
    public static Achievement field_76018_i = new Achievement("achievement.buildPickaxe", "buildPickaxe", 0, 0, (ItemStack) null, field_76017_h).func_75971_g();
    public static Achievement field_76015_j = new Achievement("achievement.buildFurnace", "buildFurnace", 0, 0, (ItemStack) null, field_76018_i).func_75971_g();
    public static Achievement field_76016_k = new Achievement("achievement.acquireIron", "acquireIron", 0, 0, (ItemStack) null, field_76015_j).func_75971_g();
    public static Achievement field_76013_l = new Achievement("achievement.buildHoe", "buildHoe", 0, 0, (ItemStack) null, field_76017_h).func_75971_g();
    public static Achievement field_76014_m = new Achievement("achievement.makeBread", "makeBread", 0, 0, (ItemStack) null, field_76013_l).func_75971_g();
    public static Achievement field_76011_n = new Achievement("achievement.bakeCake", "bakeCake", 0, 0, (ItemStack) null, field_76013_l).func_75971_g();
    public static Achievement field_76012_o = new Achievement("achievement.buildBetterPickaxe", "buildBetterPickaxe", 0, 0, (ItemStack) null, field_76018_i).func_75971_g();
    public static Achievement field_76026_p = new Achievement("achievement.cookFish", "cookFish", 0, 0, (ItemStack) null, field_76015_j).func_75971_g();
    public static Achievement field_76024_r = new Achievement("achievement.onARail", "onARail", 0, 0, (ItemStack) null, field_76016_k).func_75971_g();
    public static Achievement field_76025_q = new Achievement("achievement.buildSword", "buildSword", 0, 0, (ItemStack) null, field_76017_h).func_75971_g();
    public static Achievement field_76023_s = new Achievement("achievement.killEnemy", "killEnemy", 0, 0, (ItemStack) null, field_76025_q).func_75971_g();
    public static Achievement field_76022_t = new Achievement("achievement.killCow", "killCow", 0, 0, (ItemStack) null, field_76025_q).func_75971_g();
    public static Achievement field_76021_u = new Achievement("achievement.flyPig", "flyPig", 0, 0, (ItemStack) null, field_76022_t).func_75971_g();
    public static Achievement field_76020_v = new Achievement("achievement.snipeSkeleton", "snipeSkeleton", 0, 0, (ItemStack) null, field_76023_s).func_75971_g();
    public static Achievement field_76019_w = new Achievement("achievement.diamonds", "diamonds", 0, 0, (ItemStack) null, field_76016_k).func_75971_g();
    public static Achievement field_150966_x = new Achievement("achievement.diamondsToYou", "diamondsToYou", 0, 0, (ItemStack) null, field_76019_w).func_75971_g();
    public static Achievement field_76029_x = new Achievement("achievement.portal", "portal", 0, 0, (ItemStack) null, field_76019_w).func_75971_g();
    public static Achievement field_76028_y = new Achievement("achievement.ghast", "ghast", 0, 0, (ItemStack) null, field_76029_x).func_75971_g();
    public static Achievement field_76027_z = new Achievement("achievement.blazeRod", "blazeRod", 0, 0, (ItemStack) null, field_76029_x).func_75971_g();
    public static Achievement field_76001_A = new Achievement("achievement.potion", "potion", 0, 0, (ItemStack) null, field_76027_z).func_75971_g();
    public static Achievement field_76002_B = new Achievement("achievement.theEnd", "theEnd", 0, 0, (ItemStack) null, field_76027_z).func_75971_g();
    public static Achievement field_76003_C = new Achievement("achievement.theEnd2", "theEnd2", 0, 0, (ItemStack) null, field_76002_B).func_75971_g();
    public static Achievement field_75998_D = new Achievement("achievement.enchantments", "enchantments", 0, 0, (ItemStack) null, field_76019_w).func_75971_g();
    public static Achievement field_75999_E = new Achievement("achievement.overkill", "overkill", 0, 0, (ItemStack) null, field_75998_D).func_75971_g();
    public static Achievement field_76000_F = new Achievement("achievement.bookcase", "bookcase", 0, 0, (ItemStack) null, field_75998_D).func_75971_g();
    public static Achievement field_150962_H = new Achievement("achievement.breedCow", "breedCow", 0, 0, (ItemStack) null, field_76022_t).func_75971_g();
    public static Achievement field_150963_I = new Achievement("achievement.spawnWither", "spawnWither", 0, 0, (ItemStack) null, field_76003_C).func_75971_g();
    public static Achievement field_150964_J = new Achievement("achievement.killWither", "killWither", 0, 0, (ItemStack) null, field_150963_I).func_75971_g();
    public static Achievement field_150965_K = new Achievement("achievement.fullBeacon", "fullBeacon", 0, 0, (ItemStack) null, field_150964_J).func_75971_g();
    public static Achievement field_150961_L = new Achievement("achievement.exploreAllBiomes", "exploreAllBiomes", 0, 0, (ItemStack) null, field_76002_B).func_75971_g();
}

// Stand-in for Minecraft 1.7.10: net.minecraft.client.settings.GameSettings (no registry serves it); only what this mod uses.
package net.minecraft.client.settings;

import java.util.EnumMap;
import java.util.Map;
import net.minecraft.client.audio.SoundCategory;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.world.EnumDifficulty;

public class GameSettings {
    public static enum Options {
        DIFFICULTY;
    }
    /**
     * Always false in this stub; Minecraft reports whether the bound key or mouse button is held.
     */
    public static boolean func_100015_a(KeyBinding key) { return false; }
    public boolean field_74345_l = true;
    public boolean field_74347_j = true;
    public boolean field_74352_v = true;
    public boolean field_74353_u;
    public boolean field_74319_N;
    public boolean field_74330_P;
    public boolean field_74325_U;
    public int field_74320_O;
    public int field_74335_Z;
    public int field_74362_aa;
    public int field_151451_c = 12;
    public int field_151443_J;
    public float field_74334_X = 70.0F;
    public float field_74333_Y;
    public String field_74363_ab = "en_US";
    public EnumDifficulty field_74318_M = EnumDifficulty.NORMAL;
    public EntityPlayer.EnumChatVisibility field_74343_n = EntityPlayer.EnumChatVisibility.FULL;
    public KeyBinding field_74351_w = new KeyBinding("key.forward", 17, "key.categories.movement");
    public KeyBinding field_74370_x = new KeyBinding("key.left", 30, "key.categories.movement");
    public KeyBinding field_74368_y = new KeyBinding("key.back", 31, "key.categories.movement");
    public KeyBinding field_74311_E = new KeyBinding("key.sneak", 42, "key.categories.movement");
    public KeyBinding field_74313_G = new KeyBinding("key.use", -99, "key.categories.gameplay");
    public KeyBinding field_151445_Q = new KeyBinding("key.screenshot", 60, "key.categories.misc");
    private final Map<SoundCategory, Float> field_151446_aD = new EnumMap<SoundCategory, Float>(SoundCategory.class);

    public float func_151438_a(SoundCategory category) {
        Float level = field_151446_aD.get(category);
        return level == null ? 1.0F : level.floatValue();
    }
    public void func_151439_a(SoundCategory category, float level) { field_151446_aD.put(category, level); }
    /**
     * Does nothing here; Minecraft writes the options file.
     */
    public void func_74303_b() {}
    /**
     * Gives only the number as text, where Minecraft gives the key's or mouse button's name.
     */
    public static String func_74298_c(int keyCode) { return String.valueOf(keyCode); }
}

package com.talvatra.mc17101.client.gui.options;

import com.talvatra.mc17101.client.compat.NotFineCompat;
import com.talvatra.mc17101.core.config.ModConfig;
import com.talvatra.mc17101.voice.GuiVoiceSettings;

import cpw.mods.fml.relauncher.Side;
import cpw.mods.fml.relauncher.SideOnly;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.block.Block;
import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.I18n;
import net.minecraft.init.Blocks;
import net.minecraft.init.Items;
import net.minecraft.item.Item;
import net.minecraft.item.ItemStack;

/**
 * The tab layout of the options screen and the option factories, in order. Built once on first use.
 */
@SideOnly(Side.CLIENT)
public final class BtbOptions {

    public static final class Tab {

        /**
         * Also the suffix of the tab's .lang key.
         */
        public final String id;
        public final ItemStack icon;
        public final List<BtbOption> options = new ArrayList<>();

        /** Set on the music tab. */
        public boolean songs;

        Tab(String id, ItemStack icon) {
            this.id = id;
            this.icon = icon;
        }

        public String name() {
            return I18n.func_135052_a("btb.options.tab." + id);
        }
    }

    private static List<Tab> tabs;

    /** Flat lookup of every row by id. */
    private static final Map<String, BtbOption> BY_ID = new LinkedHashMap<>();

    private static Tab current;

    private BtbOptions() {
    }

    public static List<Tab> tabs() {
        // Built on first use. tabs is assigned only at the very end of build.
        if (tabs == null) build();
        return tabs;
    }

    public static BtbOption byId(String id) {
        if (tabs == null) build();
        return BY_ID.get(id);
    }

    // --- row factories -------------------------------------------------------------------------

    private static ItemStack of(Item item) {
        return new ItemStack(item);
    }

    private static ItemStack of(Block block) {
        return new ItemStack(block);
    }

    private static BtbOption add(String id, BtbOption.Kind kind, ItemStack icon, String category) {
        BtbOption o = new BtbOption(id, kind, icon, category);
        // Rows go into whichever tab is current, so the factories work only while build runs.
        // Afterwards current is null.
        current.options.add(o);
        // A repeated id replaces the earlier entry here, but both rows stay in their tabs.
        BY_ID.put(id, o);
        return o;
    }

    private static BtbOption toggle(String id, ItemStack icon) {
        return add(id, BtbOption.Kind.TOGGLE, icon, "client");
    }

    private static BtbOption serverToggle(String id, ItemStack icon) {
        return add(id, BtbOption.Kind.TOGGLE, icon, "gameplay");
    }

    private static BtbOption slider(String id, ItemStack icon, String category,
                                    double min, double max, double step, BtbOption.Unit unit) {
        BtbOption o = add(id, BtbOption.Kind.SLIDER, icon, category);
        o.min = min;
        o.max = max;
        o.step = step;
        o.unit = unit;
        return o;
    }

    private static BtbOption cycle(String id, ItemStack icon, int size) {
        BtbOption o = add(id, BtbOption.Kind.CYCLE, icon, "client");
        o.cycleSize = size;
        return o;
    }

    // -------------------------------------------------------------------------------------------
    // THE TABS
    // -------------------------------------------------------------------------------------------

    private static void build() {
        List<Tab> all = new ArrayList<>();

        // ----- LOOKS -----
        current = new Tab("look", of(Items.field_151159_an));
        all.add(current);
        toggle("modernMelonTextureEnabled", of(Blocks.field_150440_ba)).reload = true;

        // ----- HORIZON -----
        toggle("customSkyEnabled", of(Items.field_151156_bN));
        toggle("weatherEffectsEnabled", of(Blocks.field_150354_m));
        cycle("betaDarkness", of(Blocks.field_150478_aa), 4);

        // ----- CLASSIC - THE PRESET GATHERS THESE ROWS, TOGETHER WITH THE CLASSIC SOUND ROWS BELOW.
        current = new Tab("classic", of(Blocks.field_150341_Y));
        all.add(current);
        // Positions 0..2 are all off, as it comes and all on, matching ClassicPreset's constants.
        BtbOption preset = cycle("classicPreset", of(Blocks.field_150342_X), 3);
        preset.reload = true;
        toggle("styleLavaEnabled", of(Items.field_151129_at)).reload = true; //           Old lava
        toggle("styleBlocksEnabled", of(Blocks.field_150368_y)).reload = true; //         Old blocks
        toggle("styleFoodEnabled", of(Items.field_151147_al)).reload = true; //           Old food
        toggle("styleBoatBrewingEnabled", of(Items.field_151124_az)).reload = true; //    Boat and brewing
        toggle("styleDiamondArmorEnabled", of(Items.field_151163_ad)).reload = true; //   Old armor
        toggle("stylePaintingsEnabled", of(Items.field_151159_an)).reload = true; //       Old paintings
        toggle("styleNoPumpkinBlurEnabled", of(Blocks.field_150423_aK)).reload = true; // No pumpkin blur
        toggle("classicGravelTextureEnabled", of(Blocks.field_150351_n)).reload = true;
        toggle("classicIronBlockEnabled", of(Blocks.field_150339_S)).reload = true;
        toggle("classicCocoaEnabled", new ItemStack(Items.field_151100_aR, 1, 3)).reload = true; // Cocoa pods
        toggle("classicWoolEnabled", new ItemStack(Blocks.field_150325_L, 1, 14)).reload = true; // Wool
        toggle("classicWaterEnabled", of(Items.field_151131_as)).reload = true;
        toggle("classicFireEnabled", of(Items.field_151033_d)).reload = true;
        toggle("classicPortalEnabled", of(Blocks.field_150343_Z)).reload = true; //     Nether portal
        toggle("classicChestsEnabled", of(Blocks.field_150486_ae)).reload = true;
        // When the compat layer offers its own dropped-items setting, the row drives that one.
        BtbOption droppedItems = toggle("classicDroppedItemsEnabled", of(Items.field_151034_e));
        // Decided once, when the layout is built. Without the provider the row reads and writes
        // the mod's own field.
        if (NotFineCompat.droppedItemsAvailable()) droppedItems.virtual = new AngelicaDroppedItems();
        toggle("classicTitleScreenEnabled", of(Blocks.field_150346_d));

        // The master itself is not one of the rows it sets.
        List<BtbOption> presetRows = new ArrayList<>(current.options);
        // The copy gathers every classic-tab row added so far, including the dropped-items and
        // title-screen rows, and the sound rows are appended below. Left in, the master would make
        // ClassicPreset.set call the preset's own set, which calls back into ClassicPreset.set
        // without end.
        presetRows.remove(preset);

        // ----- SOUND - THE CLASSIC SOUND ROWS FOLLOW THE PRESET TOO -----
        current = new Tab("sound", of(Items.field_151096_cd));
        all.add(current);
        // Water and lava sounds go together - one toggle for both.
        BtbOption liquidSounds = toggle("styleLiquidSoundsEnabled", of(Items.field_151115_aP));
        liquidSounds.reload = true;
        liquidSounds.reloadSounds = true;
        presetRows.add(liquidSounds);
        toggle("rainSurfaceSoundsEnabled", of(Items.field_151133_ar));
        toggle("oceanAmbienceEnabled", of(Items.field_151131_as));
        // The volume depends on the ambience toggle.
        slider("oceanAmbienceVolume", of(Items.field_151131_as), "client", 0, 1, 0.05, BtbOption.Unit.PERCENT).parent = "oceanAmbienceEnabled";
        // Gameplay category, so isServer reports true even though the row sits on the sound tab.
        serverToggle("classicBowSoundsEnabled", of(Items.field_151031_f)); // a server-side gameplay setting
        // The classic sound rows below are also swept by the preset.
        toggle("classicExplosionSoundEnabled", of(Blocks.field_150335_W));
        // Fetched back by id: the same row that toggle just returned.
        presetRows.add(BY_ID.get("classicExplosionSoundEnabled"));
        presetRows.add(toggle("classicHurtSoundEnabled", new ItemStack(Items.field_151144_bL, 1, 3)));
        presetRows.add(toggle("classicFootstepsEnabled", of(Items.field_151021_T)));
        // Last row gathered. The provider below keeps this list itself, not a copy, and gets it
        // only once the list is complete.
        presetRows.add(toggle("classicMobSoundsEnabled", new ItemStack(Items.field_151063_bx, 1, 92)));
        // The preset is the master across the look AND the sound flags.
        preset.virtual = new ClassicPreset(presetRows);

        // ----- MUSIC -----
        current = new Tab("music", of(Blocks.field_150421_aI));
        current.songs = true;
        all.add(current);
        cycle("musicGap", of(Items.field_151113_aN), 3);
        cycle("musicPool", of(Items.field_151111_aL), 2);

        // ----- ON SCREEN -----
        current = new Tab("hud", of(Items.field_151113_aN));
        all.add(current);
        toggle("clockHudEnabled", of(Items.field_151113_aN));
        toggle("clockHudRequiresClockItem", of(Items.field_151113_aN)).parent = "clockHudEnabled";
        toggle("recipeBookEnabled", of(Items.field_151122_aG));
        toggle("itemInspectEnabled", of(Items.field_151040_l));
        toggle("onePointSevenSplasherEnabled", of(Items.field_151121_aF));
        // THE MONITOR ROW DEPENDS ON THE SWITCH.
        toggle("fullscreenWindowedEnabled", of(Blocks.field_150410_aZ));
        // Positions 0..8.
        cycle("fullscreenWindowedMonitor", of(Blocks.field_150410_aZ), 9).parent = "fullscreenWindowedEnabled";

        // ----- TALK -----
        // Every row below depends on the master switch.
        current = new Tab("voice", of(Blocks.field_150323_B));
        all.add(current);
        toggle("voiceChatClientEnabled", of(Blocks.field_150323_B));
        // Goes up to 2, shown as 200%.
        slider("voiceVolume", of(Blocks.field_150421_aI), "client", 0, 2, 0.05, BtbOption.Unit.PERCENT).parent = "voiceChatClientEnabled";
        // Linear axis: steps of 0.1 from 0.1 to 4, shown as ×0.1 to ×4.0.
        slider("voiceInputGain", of(Items.field_151137_ax), "client", 0.1, 4, 0.1, BtbOption.Unit.TIMES).parent = "voiceChatClientEnabled";
        cycle("voiceMode", of(Items.field_151132_bS), 3).parent = "voiceChatClientEnabled";
        toggle("voiceNoiseSuppression", of(Blocks.field_150325_L)).parent = "voiceChatClientEnabled";
        toggle("voiceOcclusionEnabled", of(Blocks.field_150348_b)).parent = "voiceChatClientEnabled";
        toggle("voiceReverbEnabled", of(Blocks.field_150341_Y)).parent = "voiceChatClientEnabled";
        cycle("voiceHudPosition", of(Items.field_151160_bD), 4).parent = "voiceChatClientEnabled";
        // 13 positions from 12000 to 64000, shown as 12 to 64.
        slider("voiceBitrate", of(Items.field_151045_i), "client", 12000, 64000, 4000, BtbOption.Unit.KBPS).parent = "voiceChatClientEnabled";
        // The button opening the voice settings screen goes under the sliders.
        BtbOption panel = add("openVoicePanel", BtbOption.Kind.ACTION, of(Items.field_151148_bJ), "client");
        panel.parent = "voiceChatClientEnabled";
        panel.action = new Runnable() {
            @Override
            public void run() {
                Minecraft mc = Minecraft.func_71410_x();
                mc.func_147108_a(new GuiVoiceSettings(mc.field_71462_r));
            }
        };

        // ----- WORLD - SERVER-SIDE GAMEPLAY RULES -----
        current = new Tab("world", of(Blocks.field_150349_c));
        all.add(current);
        serverToggle("fogWeatherEnabled", of(Blocks.field_150321_G));
        serverToggle("anvilRepairTweaksEnabled", of(Blocks.field_150467_bQ));
        serverToggle("baneOfArthropodsBuffEnabled", of(Items.field_151070_bp));
        serverToggle("blindnessBlindsMobsEnabled", of(Items.field_151071_bq));
        serverToggle("creeperHangingProtectionEnabled", of(Items.field_151160_bD));
        serverToggle("batColoniesEnabled", new ItemStack(Items.field_151063_bx, 1, 65));
        serverToggle("signEditingEnabled", of(Items.field_151155_ap));

        current = null;
        // The tab list is read-only, but each tab's options list stays modifiable.
        tabs = Collections.unmodifiableList(all);
    }

    /** The classic preset as a master over its rows: reads as all off, as it comes (every row at
     *  its default), all on, or own choice. Setting it writes every row: "as it comes" resets
     *  them to their defaults, "all on"/"all off" switches them all.
     */
    private static final class ClassicPreset implements BtbOption.Virtual {

        private static final int ALL_OFF = 0;
        private static final int AS_IT_COMES = 1;
        private static final int ALL_ON = 2;
        private static final int OWN_CHOICE = 3;

        private final List<BtbOption> rows;

        ClassicPreset(List<BtbOption> rows) {
            this.rows = rows;
        }

        @Override
        public double get() {
            boolean defaults = true;
            boolean anyOn = false;
            boolean anyOff = false;
            for (BtbOption o : rows) {
                if (!o.isDefault()) defaults = false;
                if (o.on()) anyOn = true;
                else anyOff = true;
            }
            // Checked first, so rows whose defaults happen to be all off or all on still read as
            // "as it comes". With no rows this is also the answer.
            if (defaults) return AS_IT_COMES;
            if (!anyOn) return ALL_OFF;
            if (!anyOff) return ALL_ON;
            // OWN_CHOICE lies outside the preset row's three cycle positions. It can be reported,
            // but choosing position 3 wraps to 0, ALL_OFF, before this provider's set is reached.
            return OWN_CHOICE;
        }

        @Override
        public void set(int value) {
            for (BtbOption o : rows) {
                // Rows with their own provider, such as the dropped-items row, go through that
                // provider, and reset uses that provider's default.
                if (value == AS_IT_COMES) o.reset();
                else o.set(value == ALL_ON ? 1 : 0);
            }
        }

        @Override
        public double defaultValue() {
            return AS_IT_COMES;
        }

        @Override
        public boolean coversOtherRows() {
            return true; // the preset writes all of its rows itself
        }
    }

    /** The dropped-items setting of the compat layer, mirrored into the mod's own flag. */
    private static final class AngelicaDroppedItems implements BtbOption.Virtual {

        /**
         * Reads only the compat layer's setting, so the mod's field can differ from what this row
         * shows until the row is next set.
         */
        @Override
        public double get() {
            // Reads the compat layer's setting, not the mod's own flag.
            return NotFineCompat.droppedItemsFlat() ? 1 : 0;
        }

        @Override
        public void set(int value) {
            // The toggle row's value arrives already snapped to 0 or 1.
            boolean flat = value >= 1;
            // Writes the compat layer's setting, then mirrors it into the mod's field and config property.
            NotFineCompat.setDroppedItemsFlat(flat);
            ModConfig.classicDroppedItemsEnabled = flat;
            if (ModConfig.cfg != null) ModConfig.cfg.getCategory("client").get("classicDroppedItemsEnabled").set(flat);
        }

        @Override
        public double defaultValue() {
            // Fixed at off, whatever default the config property holds.
            return 0;
        }

        @Override
        public boolean coversOtherRows() {
            return false; // answers for this one setting only
        }
    }
}

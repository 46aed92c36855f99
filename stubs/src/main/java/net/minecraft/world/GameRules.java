// Stand-in for Minecraft 1.7.10: net.minecraft.world.GameRules (no registry serves it); only what this mod uses.
package net.minecraft.world;

import java.util.TreeMap;

/** The rules as plain name/value strings, with the vanilla defaults. */
public class GameRules {
    private final TreeMap<String, String> rules = new TreeMap<String, String>();

    public GameRules() {
        func_82769_a("doFireTick", "true");
        func_82769_a("mobGriefing", "true");
        func_82769_a("keepInventory", "false");
        func_82769_a("doMobSpawning", "true");
        func_82769_a("doMobLoot", "true");
        func_82769_a("doTileDrops", "true");
        func_82769_a("commandBlockOutput", "true");
        func_82769_a("naturalRegeneration", "true");
        func_82769_a("doDaylightCycle", "true");
    }

    public void func_82769_a(String name, String value) {
        rules.put(name, value);
    }

    public void func_82764_b(String name, String value) {
        rules.put(name, value);
    }

    public String func_82767_a(String name) {
        String value = rules.get(name);
        return value == null ? "" : value;
    }

    public boolean func_82766_b(String name) {
        // Only the exact lowercase "true" counts here; vanilla parses with Boolean.parseBoolean,
        // so "TRUE" is also true.
        return "true".equals(rules.get(name));
    }

    public boolean func_82765_e(String name) {
        return rules.containsKey(name);
    }
}

/*
 * Loads the mixin config from the test classpath, checks its package and plugin entries, then
 * reads each named mixin's class file with ASM to collect the targets from its @Mixin annotation.
 * Entries in the "mixins" array may not target a client-only package, no name may repeat across
 * both arrays, and the names must equal the top-level classes compiled into the mixin package,
 * whether those sit in a classes folder or in a jar.
 */
package com.talvatra.mc17101.mixinplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;
import java.util.jar.JarFile;
import org.junit.jupiter.api.Test;
import org.spongepowered.asm.lib.ClassReader;
import org.spongepowered.asm.lib.Type;
import org.spongepowered.asm.lib.tree.AnnotationNode;
import org.spongepowered.asm.lib.tree.ClassNode;

/**
 * The mixin config the host loads (with this plugin) names every mixin class of the mod once, on its side. It sits
 * here, not in the mixin package: Mixin lets no other class be loaded from a mixin package.
 */
class MixinConfigTest {

    @Test
    void namesEveryMixinOnceAndClientTargetsOnlyOnTheClientSide() throws Exception {
        JsonObject config;
        try (InputStream in = MixinConfigTest.class.getResourceAsStream("/mixins.mc17101.json")) {
            assertNotNull(in, "mixins.mc17101.json is not on the classpath");
            config = new JsonParser().parse(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        }
        assertEquals("com.talvatra.mc17101.mixin", config.get("package").getAsString());
        // The dotted plugin name becomes a resource path, so "a.b.Plugin" is looked up as
        // "/a/b/Plugin.class".
        assertNotNull(MixinConfigTest.class.getResource(
                "/" + config.get("plugin").getAsString().replace('.', '/') + ".class"), "the plugin class");

        List<String> named = new ArrayList<>();
        // Both arrays feed one name list, but only "mixins" entries get the client-only check;
        // "client" entries may target anything.
        for (String side : new String[] {"mixins", "client"}) {
            for (JsonElement e : config.getAsJsonArray(side)) {
                String name = e.getAsString();
                named.add(name);
                // The mixin's targets, read from its class file (Mixin refuses to load a mixin class).
                List<String> targets = targets(name);
                assertTrue(!targets.isEmpty(), name + " has no target");
                if (side.equals("mixins")) {
                    for (String target : targets) {
                        assertTrue(!clientOnly(target), name + " targets the client-only " + target
                                + " but is listed for both sides");
                    }
                }
            }
        }
        TreeSet<String> unique = new TreeSet<>(named);
        // The TreeSet drops repeats, so a name listed twice, in one array or across both, leaves
        // the set one smaller than the list.
        assertEquals(unique.size(), named.size(), "a mixin is named twice");

        // Every class compiled into the mixin package (in the mod's jar or classes folder) is named.
        String plugin = MixinConfigTest.class.getResource("BtbMixinPlugin.class").toString();
        List<String> files = new ArrayList<>();
        if (plugin.startsWith("file:")) {
            // Resolving "../mixin/" against .../mc17101/mixinplugin/BtbMixinPlugin.class gives the
            // sibling folder .../mc17101/mixin/.
            for (String f : new File(new URI(plugin).resolve("../mixin/")).list()) files.add(f);
        } else {
            // A URL such as jar:file:/x/mod.jar!/com/... yields file:/x/mod.jar, the text between
            // the "jar:" prefix and "!/".
            String jarPath = plugin.substring("jar:".length(), plugin.indexOf("!/"));
            try (JarFile jar = new JarFile(new File(new URI(jarPath)))) {
                jar.stream().map(e -> e.getName()).filter(n -> n.startsWith("com/talvatra/mc17101/mixin/"))
                        .forEach(n -> files.add(n.substring("com/talvatra/mc17101/mixin/".length())));
            }
        }
        TreeSet<String> compiled = new TreeSet<>();
        for (String f : files) {
            // Only top-level classes count: names with "$" (nested classes) or "/" (subpackages)
            // are skipped, and the six characters of ".class" are cut, so "FooMixin.class" becomes
            // "FooMixin".
            if (f.endsWith(".class") && !f.contains("$") && !f.contains("/")) compiled.add(f.substring(0, f.length() - 6));
        }
        // Fails either way round: a compiled mixin class the config leaves out, or a config name
        // with no class, which targets already rejects.
        assertEquals(compiled, unique);
    }

    private static boolean clientOnly(String target) {
        return target.startsWith("net/minecraft/client/") || target.startsWith("net/minecraftforge/client/")
                || target.startsWith("cpw/mods/fml/client/") || target.startsWith("paulscode/");
    }

    /** The classes named by the mixin's {@code @Mixin} annotation, in internal form. */
    private static List<String> targets(String mixin) throws Exception {
        ClassNode node = new ClassNode();
        try (InputStream in = MixinConfigTest.class.getResourceAsStream("/com/talvatra/mc17101/mixin/" + mixin + ".class")) {
            assertNotNull(in, mixin + " is not compiled");
            new ClassReader(in).accept(node, ClassReader.SKIP_CODE);
        }
        List<String> targets = new ArrayList<>();
        // @Mixin is looked for only among the invisible annotations; a class with none has a null
        // list, read here as empty.
        for (AnnotationNode a : node.invisibleAnnotations == null ? new ArrayList<AnnotationNode>() : node.invisibleAnnotations) {
            if (!a.desc.equals("Lorg/spongepowered/asm/mixin/Mixin;") || a.values == null) continue;
            // ASM keeps annotation values as alternating name and value entries, hence the step of
            // two.
            for (int i = 0; i < a.values.size(); i += 2) {
                Object value = a.values.get(i + 1);
                if (a.values.get(i).equals("value")) {
                    // Class literals in "value" arrive as ASM Type objects; the dotted strings in
                    // "targets" have their dots turned into slashes.
                    for (Object t : (List<?>) value) targets.add(((Type) t).getInternalName());
                } else if (a.values.get(i).equals("targets")) {
                    for (Object t : (List<?>) value) targets.add(((String) t).replace('.', '/'));
                }
            }
        }
        return targets;
    }
}

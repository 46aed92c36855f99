package com.talvatra.mc17101.mixin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;
import org.junit.jupiter.api.Test;

/** The mixin config the host loads names every class of the mixin package once, and each one exists. */
class MixinConfigTest {

    @Test
    void configNamesEveryMixinOnceAndEachExists() throws Exception {
        JsonObject config;
        try (InputStream in = MixinConfigTest.class.getResourceAsStream("/mixins.mc17101.json")) {
            assertNotNull(in, "mixins.mc17101.json is not on the classpath");
            config = new JsonParser().parse(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        }
        String pkg = config.get("package").getAsString();
        assertEquals("com.talvatra.mc17101.mixin", pkg);
        Class.forName(config.get("plugin").getAsString(), false, getClass().getClassLoader());

        List<String> named = new ArrayList<String>();
        for (String side : new String[] {"mixins", "client"}) {
            JsonArray list = config.getAsJsonArray(side);
            for (JsonElement e : list) named.add(e.getAsString());
        }
        TreeSet<String> unique = new TreeSet<String>(named);
        assertEquals(unique.size(), named.size(), "a mixin is named twice");

        File dir = new File(MixinConfigTest.class.getProtectionDomain().getCodeSource().getLocation().toURI().resolve("../classes/com/talvatra/mc17101/mixin"));
        TreeSet<String> compiled = new TreeSet<String>();
        for (String f : dir.list()) {
            if (f.endsWith(".class") && !f.contains("$")) compiled.add(f.substring(0, f.length() - 6));
        }
        assertEquals(compiled, unique);
        for (String name : unique) {
            Class.forName(pkg + "." + name, false, getClass().getClassLoader());
        }
        assertTrue(unique.size() > 300);
    }
}

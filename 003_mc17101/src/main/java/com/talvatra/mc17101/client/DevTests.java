package com.talvatra.mc17101.client;

import com.talvatra.mc17101.OnePointSevenMod;

import cpw.mods.fml.relauncher.Side;
import cpw.mods.fml.relauncher.SideOnly;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Calls named static hooks on dev test classes. The class names are read from the
 * resource list ({@value #LIST}); without that resource there is nothing to call.
 * Entirely reflective: test classes are looked up by name at runtime.
 */
@SideOnly(Side.CLIENT)
public final class DevTests {

    private static final String LIST = "/META-INF/btb-devtests.txt";

    private static List<String> names;

    private DevTests() {
    }

    /**
     * Invokes the public no-argument static method with the given name on every listed
     * test class that has one. Failures are logged and do not stop the other tests.
     */
    public static void call(String method) {
        for (String name : names()) {
            try {
                // Loaded without initializing, so a listed class without the hook never runs its
                // static initializer; invoke below initializes it only when the hook is called.
                Class<?> test = Class.forName(name, false, DevTests.class.getClassLoader());
                java.lang.reflect.Method hook;
                try {
                    // getMethod sees only public methods, inherited ones included; a class without
                    // this hook is skipped silently.
                    hook = test.getMethod(method);
                } catch (NoSuchMethodException none) {
                    continue;
                }
                hook.invoke(null);
            } catch (ClassNotFoundException dev) {
                // the listed class isn't on the classpath: skip it
            } catch (Throwable failure) {
                // Throwable also covers the hook's own exception, wrapped by invoke, and linkage
                // errors, so one broken test never stops the others.
                OnePointSevenMod.LOG.warn("Dev test {}.{} failed", name, method, failure);
            }
        }
    }

    /** The listed test class names, read once from {@value #LIST}. */
    private static synchronized List<String> names() {
        // The result is cached even when empty, so a missing or unreadable list is never read
        // again.
        if (names != null) {
            return names;
        }
        List<String> found = new ArrayList<>();
        java.io.InputStream in = DevTests.class.getResourceAsStream(LIST);
        if (in != null) {
            try (java.io.BufferedReader reader = new java.io.BufferedReader(
                    new java.io.InputStreamReader(in, "UTF-8"))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    line = line.trim();
                    if (!line.isEmpty()) {
                        found.add(line);
                    }
                }
            } catch (IOException unreadable) {
                // Names read before the error are kept.
                OnePointSevenMod.LOG.warn("Dev test list unreadable", unreadable);
            }
        }
        names = Collections.unmodifiableList(found);
        return names;
    }
}

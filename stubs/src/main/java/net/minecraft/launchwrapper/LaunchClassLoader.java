// Stand-in for LaunchWrapper: net.minecraft.launchwrapper.LaunchClassLoader (no registry serves it); only what this mod uses.
package net.minecraft.launchwrapper;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLClassLoader;

/** The class loader of the launcher; here a plain URL class loader. */
public class LaunchClassLoader extends URLClassLoader {
    public LaunchClassLoader(URL[] sources) {
        super(sources, LaunchClassLoader.class.getClassLoader());
    }

    /** The bytes of a class file on the loader's path, or null when there is none. */
    public byte[] getClassBytes(String name) throws IOException {
        InputStream in = getResourceAsStream(name.replace('.', '/') + ".class");
        if (in == null) return null;
        try {
            return in.readAllBytes();
        } finally {
            in.close();
        }
    }
}

// Stand-in for Forge Mod Loader (FML): cpw.mods.fml.common.Mod (no registry serves it); only what this mod uses.
package cpw.mods.fml.common;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface Mod {
    @Retention(RetentionPolicy.RUNTIME)
    public @interface EventHandler {
    }

    @Retention(RetentionPolicy.RUNTIME)
    public @interface Instance {
    }

}

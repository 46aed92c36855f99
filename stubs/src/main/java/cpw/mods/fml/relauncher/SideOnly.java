// Stand-in for Forge Mod Loader (FML): cpw.mods.fml.relauncher.SideOnly (no registry serves it); only what this mod uses.
package cpw.mods.fml.relauncher;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface SideOnly {
}

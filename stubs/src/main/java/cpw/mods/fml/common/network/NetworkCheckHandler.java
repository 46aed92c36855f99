// Stand-in for Forge Mod Loader (FML): cpw.mods.fml.common.network.NetworkCheckHandler (no registry serves it); only what this mod uses.
package cpw.mods.fml.common.network;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** Marks the mod method that decides whether a remote peer's mod list is accepted. */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface NetworkCheckHandler {
}

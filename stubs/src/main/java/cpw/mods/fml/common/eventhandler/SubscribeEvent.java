// Stand-in for Forge Mod Loader (FML): cpw.mods.fml.common.eventhandler.SubscribeEvent (no registry serves it); only what this mod uses.
package cpw.mods.fml.common.eventhandler;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface SubscribeEvent {
}

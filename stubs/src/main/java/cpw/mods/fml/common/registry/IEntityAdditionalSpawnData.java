// Stand-in for Forge Mod Loader (FML): cpw.mods.fml.common.registry.IEntityAdditionalSpawnData (no registry serves it); only what this mod uses.
package cpw.mods.fml.common.registry;

import io.netty.buffer.ByteBuf;

/** An entity that sends extra data with its spawn packet. */
public interface IEntityAdditionalSpawnData {
    void writeSpawnData(ByteBuf buffer);

    void readSpawnData(ByteBuf additionalData);
}

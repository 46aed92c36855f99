// Stand-in for Minecraft 1.7.10: net.minecraft.nbt.NBTUtil (no registry serves it); only what this mod uses.
package net.minecraft.nbt;

import java.util.UUID;

import com.mojang.authlib.GameProfile;

public class NBTUtil {
    /** The profile kept in a tag ("Name", "Id"), or null without either. */
    public static GameProfile func_152459_a(NBTTagCompound tag) {
        String name = tag.func_150297_b("Name", 8) ? tag.func_74779_i("Name") : null;
        String id = tag.func_150297_b("Id", 8) ? tag.func_74779_i("Id") : null;
        if (name == null && id == null) return null;
        UUID uuid;
        try {
            uuid = id == null ? null : UUID.fromString(id);
        } catch (IllegalArgumentException e) {
            uuid = null;
        }
        return new GameProfile(uuid, name);
    }
}

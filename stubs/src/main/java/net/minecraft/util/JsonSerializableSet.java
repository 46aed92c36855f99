// Stand-in for Minecraft 1.7.10: net.minecraft.util.JsonSerializableSet (no registry serves it); only what this mod uses.
package net.minecraft.util;

import com.google.common.collect.ForwardingSet;
import java.util.HashSet;
import java.util.Set;

/** A set of strings kept as a statistic's value. */
public class JsonSerializableSet extends ForwardingSet<String> implements IJsonSerializable {
    private final Set<String> entries = new HashSet<String>();

    @Override
    protected Set<String> delegate() {
        return entries;
    }
}

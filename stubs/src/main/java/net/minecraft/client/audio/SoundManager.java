// Stand-in for Minecraft 1.7.10: net.minecraft.client.audio.SoundManager (no registry serves it); only what this mod uses.
package net.minecraft.client.audio;

import com.google.common.collect.HashMultimap;
import com.google.common.collect.Multimap;
import java.util.HashMap;
import java.util.Map;
import paulscode.sound.SoundSystem;

public class SoundManager {
    private final Map field_148629_h = new HashMap();
    private Map field_148627_j = new HashMap();
    private final Multimap field_148628_k = HashMultimap.create();
    private final Map field_148624_n = new HashMap();
    private boolean field_148617_f;
    private SoundSystem field_148620_e;
    private final Map field_148630_i = new HashMap();
}

/*
 * Two hooks around SoundManager.stopAllSounds share btb$kept. At HEAD, each MusicSound entry is
 * removed from field_148629_h and recorded together with its related values. At RETURN, those
 * entries are put back and each source is registered again under SoundCategory.MUSIC. When
 * MusicPlayer.keepAcrossWorldChange is false, nothing is set aside.
 */
package com.talvatra.mc17101.mixin;

import com.talvatra.mc17101.client.music.MusicPlayer;
import com.talvatra.mc17101.client.music.MusicSound;
import com.google.common.collect.Multimap;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.minecraft.client.audio.SoundCategory;
import net.minecraft.client.audio.SoundManager;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Keeps a playing MusicSound alive through stopAllSounds: its entries are
 * taken out of the sound manager's maps before the stop and put back after.
 */
@Mixin(SoundManager.class)
public abstract class MixinSoundManagerKeepMusic
{
  @Shadow
  @Final
  private Map field_148629_h;

  @Shadow
  private Map field_148627_j;

  @Shadow
  @Final
  private Multimap field_148628_k;

  @Shadow
  @Final
  private Map field_148624_n;

  /**
   * Each element holds the source key, the sound, the field_148627_j value for that sound, and the
   * field_148624_n value for that source. The list is null when nothing was set aside.
   */
  @Unique
  private List<Object[]> btb$kept;

  @Inject(method = "stopAllSounds", at = @At("HEAD"))
  private void btb$setTheSongAside(final CallbackInfo ci)
  {
    // Cleared first, so a list left over from an earlier stop is never restored.
    this.btb$kept = null;
    if (!MusicPlayer.keepAcrossWorldChange)
    {
      return;
    }

    // Entries are removed through the iterator, so the map can shrink while it is walked without a
    // ConcurrentModificationException.
    final Iterator<Map.Entry<Object, Object>> it = this.field_148629_h.entrySet().iterator();
    while (it.hasNext())
    {
      final Map.Entry<Object, Object> e = it.next();
      if (!(e.getValue() instanceof MusicSound))
      {
        continue;
      }
      if (this.btb$kept == null)
      {
        this.btb$kept = new ArrayList<>();
      }
      final Object source = e.getKey();
      // The related values are only read here; the field_148629_h entry is the only one removed.
      this.btb$kept.add(new Object[]{source, e.getValue(), this.field_148627_j.get(e.getValue()), this.field_148624_n.get(source)});
      it.remove();
    }
  }

  @Inject(method = "stopAllSounds", at = @At("RETURN"))
  private void btb$putTheSongBack(final CallbackInfo ci)
  {
    final List<Object[]> kept = this.btb$kept;
    // Reset before restoring, so each saved list is used at most once.
    this.btb$kept = null;
    if (kept == null)
    {
      return;
    }
    for (final Object[] k : kept)
    {
      this.field_148629_h.put(k[0], k[1]);
      // A null related value was absent before the stop, so it is not put back.
      if (k[2] != null)
      {
        this.field_148627_j.put(k[1], k[2]);
      }
      if (k[3] != null)
      {
        this.field_148624_n.put(k[0], k[3]);
      }
      // The category entry was not recorded at HEAD, so it is added back for every kept source.
      this.field_148628_k.put(SoundCategory.MUSIC, k[0]);
    }
  }
}

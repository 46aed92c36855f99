package com.talvatra.mc17101.client.music;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.talvatra.mc17101.core.config.ModConfig;
import com.talvatra.mc17101.example.ClientFixture;
import java.lang.reflect.Field;
import net.minecraft.client.Minecraft;
import net.minecraft.client.audio.MusicTicker;
import net.minecraft.client.audio.SoundCategory;
import net.minecraft.client.audio.SoundEventAccessor;
import net.minecraft.client.audio.SoundEventAccessorComposite;
import net.minecraft.client.audio.SoundHandler;
import net.minecraft.client.audio.SoundPoolEntry;
import net.minecraft.client.audio.SoundRegistry;
import net.minecraft.util.ResourceLocation;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Music selection: the library the reload listener builds from the game's music events, and the player's pick. */
class MusicPlayerClientTest {

    /** A music event of the game's sound list, with these song files. */
    private static void musicEvent(SoundRegistry registry, String event, String... files) {
        SoundEventAccessorComposite composite = new SoundEventAccessorComposite(
                new ResourceLocation("minecraft", event), 1.0, 1.0, SoundCategory.MUSIC);
        for (String file : files) {
            composite.func_148727_a(new SoundEventAccessor(
                    new SoundPoolEntry(new ResourceLocation("minecraft", "sounds/music/" + file + ".ogg"), 1.0, 1.0, true), 1));
        }
        registry.func_148762_a(composite);
    }

    @BeforeAll
    static void gameAndMenuMusic() throws Exception {
        ClientFixture.folder();
        SoundHandler handler = Minecraft.func_71410_x().func_147118_V();
        Field registryField = SoundHandler.class.getDeclaredField("field_147697_e");
        registryField.setAccessible(true);
        SoundRegistry registry = (SoundRegistry) registryField.get(handler);
        musicEvent(registry, "music.game", "game/calm1", "game/calm2", "game/calm3");
        musicEvent(registry, "music.menu", "menu/menu1");
        // The resources reload: the library the client proxy registered rebuilds.
        MusicLibrary.INSTANCE.func_110549_a(Minecraft.func_71410_x().func_110442_L());
    }

    @Test
    void picksFromThePlacesSongsOtherThanTheCurrentAndDisabledOnes() {
        int poolMode = ModConfig.musicPool;
        ModConfig.musicPool = MusicPlayer.POOL_BY_PLACE;
        try {
            MusicPlayer player = MusicPlayer.INSTANCE;
            assertEquals(3, player.pool(MusicTicker.MusicType.GAME).size());
            assertEquals("minecraft:music/menu/menu1", player.pool(MusicTicker.MusicType.MENU).get(0).id);
            MusicSong calm1 = MusicLibrary.INSTANCE.byId("minecraft:music/game/calm1");
            MusicSong calm2 = MusicLibrary.INSTANCE.byId("minecraft:music/game/calm2");
            player.setEnabled(calm2, false);
            for (int i = 0; i < 20; i++) {
                MusicSong next = player.pick(MusicTicker.MusicType.GAME, calm1);
                assertEquals("minecraft:music/game/calm3", next.id);
            }
            player.setEnabled(calm2, true);
            // The whole list everywhere: the menu's song may come in game too.
            ModConfig.musicPool = MusicPlayer.POOL_EVERYWHERE;
            assertEquals(4, player.pool(MusicTicker.MusicType.GAME).size());
            assertTrue(player.pool(MusicTicker.MusicType.GAME).contains(MusicLibrary.INSTANCE.byId("minecraft:music/menu/menu1")));
        } finally {
            ModConfig.musicPool = poolMode;
        }
    }

    @Test
    void aSongThatCannotBeDecodedIsNotQueuedAgain() throws Exception {
        // The reload queued every song; no codec decodes them here.
        while (SongAnalyzer.INSTANCE.busy()) Thread.sleep(10);
        String idle = SongAnalyzer.INSTANCE.toString();
        // The player asks for its next song on every tick while the song has no analysis.
        SongAnalyzer.INSTANCE.request(MusicLibrary.INSTANCE.byId("minecraft:music/game/calm1"), true);
        while (SongAnalyzer.INSTANCE.busy()) Thread.sleep(10);
        assertEquals(idle, SongAnalyzer.INSTANCE.toString());
    }
}

package com.talvatra.mc17101.network;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.talvatra.mc17101.example.ModFixture;
import com.talvatra.mc17101.handler.admin.AdminLog;

import net.minecraft.entity.player.EntityPlayerMP;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** What an op is shown of a client's mod list or resource packs: the text cleaned and bounded as it arrives. */
class AdminQueryMessagesTest {

    private final EntityPlayerMP rex = ModFixture.console().player("AqRex");

    @BeforeEach
    void opAndAnswerTheLoginAudit() {
        ModFixture.run("/op AqOp");
        ModFixture.deliver(8, new MessageModListResponse(-1, 1, "audit"), rex);
        ModFixture.deliver(6, new MessageResourcePackResponse(-1, "audit"), rex);
    }

    @AfterEach
    void deop() {
        ModFixture.run("/deop AqOp");
    }

    private static long count(String text, String part) {
        return (text.length() - text.replace(part, "").length()) / part.length();
    }

    @Test
    void aModListLosesFormattingAndControlsHasItsCountClampedAndComesInLinesOf180() {
        ModFixture.run("as AqOp /modlist AqRex");
        String list = "\u00a7cRed\tmod\u0000, " + "m".repeat(400);
        String shown = ModFixture.printed(() -> ModFixture.deliver(8, new MessageModListResponse(-1, 20_000, list), rex));
        assertTrue(shown.contains("[to AqOp] [ModList] AqRex (10000 mods):"), shown);
        assertTrue(shown.contains("[to AqOp]   Red mod , " + "m".repeat(170) + "\n"), shown);
        assertTrue(shown.contains("[to AqOp]   " + "m".repeat(180) + "\n"), shown);
        assertTrue(shown.contains("[to AqOp]   " + "m".repeat(50) + "\n"), shown);

        ModFixture.run("as AqOp /modlist AqRex");
        String negative = ModFixture.printed(() -> ModFixture.deliver(8, new MessageModListResponse(-1, -5, ""), rex));
        assertTrue(negative.contains("[to AqOp] [ModList] AqRex (0 mods):"), negative);
    }

    @Test
    void aLongModListIsCutToItsByteBudgetWithoutSplittingACharacter() {
        ModFixture.run("as AqOp /modlist AqRex");
        String shown = ModFixture.printed(() -> ModFixture.deliver(8,
                new MessageModListResponse(-1, 1, "a" + "\u00e9".repeat(8000)), rex));
        assertEquals(7999, count(shown, "\u00e9"), shown);
        assertFalse(shown.contains("\ufffd"), shown);
    }

    @Test
    void aLongPackNameIsShortenedInChatAndAHalfCharacterAtTheCutIsDropped() {
        ModFixture.run("as AqOp /packcheck AqRex");
        String shown = ModFixture.printed(() -> ModFixture.deliver(6,
                new MessageResourcePackResponse(-1, "\u00a7lP" + "p".repeat(300)), rex));
        assertTrue(shown.contains("[to AqOp] [ResourcePack] AqRex: P" + "p".repeat(179) + "...\n"), shown);

        // A name longer than 4096 characters is cut there on arrival; the admin log gets it whole, without the
        // half of the character the cut went through.
        ModFixture.run("as AqOp /packcheck AqRex");
        ModFixture.deliver(6, new MessageResourcePackResponse(-1, "x" + "\ud83d\ude00".repeat(2048)), rex);
        assertTrue(AdminLog.flush(5_000L));
        String logged = AdminLog.readCategoryLines("RESOURCEPACK", 1).stream().filter(l -> l.contains("AqRex is using: x"))
                .reduce((a, b) -> b).orElse("");
        assertTrue(logged.endsWith("AqRex is using: x" + "\ud83d\ude00".repeat(2047)), logged);
    }
}

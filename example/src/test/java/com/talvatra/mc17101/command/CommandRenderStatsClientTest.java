package com.talvatra.mc17101.command;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.talvatra.mc17101.client.diag.RenderStats;
import com.talvatra.mc17101.example.ClientFixture;
import com.talvatra.mc17101.example.ModFixture;
import net.minecraft.client.entity.EntityClientPlayerMP;
import net.minecraftforge.client.ClientCommandHandler;
import org.junit.jupiter.api.Test;

/** {@code /renderstats}, typed through the client command handler the client proxy registered it with. */
class CommandRenderStatsClientTest {

    /** The report at the end needs a GL context (canvas mipmap mode), so only the start is checked here. */
    @Test
    void startsOneMeasurementAtATime() {
        EntityClientPlayerMP player = ClientFixture.player("RenderStatsAnna");
        String started = ModFixture.printed(() -> ClientCommandHandler.instance.func_71556_a(player, "/renderstats 5"));
        assertTrue(started.contains("[to RenderStatsAnna] §6[Render] §7measuring for 5 s..."), started);
        assertTrue(RenderStats.isRunning());
        String again = ModFixture.printed(() -> ClientCommandHandler.instance.func_71556_a(player, "/renderstats"));
        assertTrue(again.contains("a measurement is already running"), again);
    }

    @Test
    void refusesSecondsOutOfRange() {
        EntityClientPlayerMP player = ClientFixture.player("RenderStatsAnna");
        String text = ModFixture.printed(() -> ClientCommandHandler.instance.func_71556_a(player, "/renderstats 61"));
        assertTrue(text.contains("commands.generic.num.tooBig"), text);
    }
}

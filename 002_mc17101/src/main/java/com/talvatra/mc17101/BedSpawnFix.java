package com.talvatra.mc17101;

import cpw.mods.fml.common.eventhandler.SubscribeEvent;

import net.minecraft.block.Block;
import net.minecraft.block.BlockBed;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.util.ChatComponentTranslation;
import net.minecraft.util.ChunkCoordinates;
import net.minecraft.util.EnumChatFormatting;
import net.minecraft.world.World;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;

/**
 * Ustawia respawn gracza na łóżko podczas dnia.
 */
public final class BedSpawnFix {
    private BedSpawnFix() {}

    /**
     * Each call registers another instance, so it must run only once.
     */
    public static void register() {
        MinecraftForge.EVENT_BUS.register(new BedSpawnFix());
    }

    /**
     * By day the spawn is set and the click is canceled, so the vanilla bed action never runs. At
     * night, or where func_76567_e is false, the click passes through unchanged.
     */
    @SubscribeEvent
    public void onBedRightClick(PlayerInteractEvent e) {
        // 1. Tylko kliknięcie prawym na blok
        if (e.action != PlayerInteractEvent.Action.RIGHT_CLICK_BLOCK) return;
        // 2. Tylko po stronie serwera
        if (e.world.field_72995_K) return;

        World world = e.world;

        // 3. Sprawdzić, czy kliknięto w łóżko
        Block block = world.func_147439_a(e.x, e.y, e.z);
        // Any BlockBed subclass qualifies.
        if (!(block instanceof BlockBed)) return;

        EntityPlayer player = e.entityPlayer;

        // 4. Tylko w wymiarze, w którym można się odrodzić
        if (!world.field_73011_w.func_76567_e()) return;

        // 5. W nocy zostawiamy obsługę vanilli (obsługujemy tylko dzień)
        if (!world.func_72935_r()) return;

        // 6. Ustalić, czy to głowa czy nogi łóżka (nogi przesuwamy na głowę)
        int x = e.x;
        int y = e.y;
        int z = e.z;

        int meta = world.func_72805_g(x, y, z);
        if (!BlockBed.func_149975_b(meta)) {
            // Jeśli kliknięto nogi, znajdź głowę łóżka
            int dir = BlockBed.func_149895_l(meta);
            // Steps from the foot to the head: 0 is z+1, 1 is x-1, 2 is z-1 and 3 is x+1. Any
            // other value leaves the clicked position.
            switch (dir) {
                case 0: z++; break;
                case 1: x--; break;
                case 2: z--; break;
                case 3: x++; break;
            }
        }

        // 7. Ustawić respawn na głowie łóżka
        ChunkCoordinates bed = new ChunkCoordinates(x, y, z);
        // false = respawn nie jest wymuszony
        player.setSpawnChunk(bed, false, world.field_73011_w.field_76574_g);

        // 8. Komunikat w zielonym kolorze
        ChatComponentTranslation msg = new ChatComponentTranslation("message.mc17101.bedspawn.set");
        // The key is translated on the client, so without a lang entry the raw key is shown.
        msg.func_150256_b().func_150238_a(EnumChatFormatting.GREEN);
        player.func_145747_a(msg);

        // 9. Anulować dalszą obsługę kliknięcia
        e.setCanceled(true);
    }
}

package com.talvatra.mc17101;

import cpw.mods.fml.common.eventhandler.SubscribeEvent;

import net.minecraft.entity.Entity;
import net.minecraft.entity.passive.EntityChicken;
import net.minecraftforge.event.entity.EntityEvent;
import net.minecraftforge.event.entity.EntityJoinWorldEvent;
import net.minecraftforge.event.entity.living.LivingEvent;

public class ChickenEvents {

    /**
     * The stored copy can lag field_70887_j by up to 19 updates.
     */
    private static final int SAVE_INTERVAL = 20; // 1s

    @SubscribeEvent
    public void onEntityConstructing(EntityEvent.EntityConstructing e) {
        // Registered during construction so the properties exist before NBT is loaded into them.
        if (e.entity instanceof EntityChicken) {
            // Rejestruj wlasciwosci natychmiast, aby zapewnic istnienie
            ChickenEggTimer.register((EntityChicken) e.entity);
        }
    }

    /**
     * Co SAVE_INTERVAL ticków zapamiętuje vanillowy licznik do następnego jajka.
     */
    @SubscribeEvent
    public void onLivingUpdate(LivingEvent.LivingUpdateEvent e) {
        if (!(e.entityLiving instanceof EntityChicken))
            return;
        if (e.entityLiving.field_70170_p.field_72995_K)
            return;

        EntityChicken chicken = (EntityChicken) e.entityLiving;
        
        // Pobierz nasze rozszerzone wlasciwosci
        ChickenEggTimer timer = ChickenEggTimer.get(chicken);
        if (timer == null) return; // Nie powinno sie zdarzyc

        // Regularnie zapisuj vanillowy licznik
        if (chicken.field_70173_aa % SAVE_INTERVAL == 0) {
            // Only server-side updates on multiples of SAVE_INTERVAL copy the value. Other calls
            // leave the last copy.
            timer.setTimer(chicken.field_70887_j);
        }
    }

    /**
     * Po wejściu do świata przywraca zapisany licznik, jeśli vanillowy jest dłuższy.
     */
    @SubscribeEvent
    public void onEntityJoinWorld(EntityJoinWorldEvent e) {
        Entity ent = e.entity;
        if (!(ent instanceof EntityChicken)) return;
        if (ent.field_70170_p.field_72995_K) return;

        EntityChicken chicken = (EntityChicken) ent;
        ChickenEggTimer timer = ChickenEggTimer.get(chicken);
        if (timer == null) return;

        int saved = timer.getTimer();

        // The saved value can only shorten the counter. Example: saved 1200 and current 6000 gives
        // 1200. Saved 0 or -1 leaves it as is.
        if (saved > 0 && chicken.field_70887_j > saved) {
            chicken.field_70887_j = saved;
        }
    }
}

package com.talvatra.mc17101;

import cpw.mods.fml.common.eventhandler.SubscribeEvent;
import cpw.mods.fml.common.gameevent.TickEvent;
import cpw.mods.fml.relauncher.ReflectionHelper;

import java.lang.reflect.Field;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.inventory.Container;
import net.minecraft.inventory.ContainerRepair;
import net.minecraft.inventory.Slot;

/**
 * Ustala koszt zmiany nazwy w kowadle: sama zmiana nazwy kosztuje 1,
 * a zmiana nazwy przy łączeniu przedmiotów dodaje 1 do bazowego kosztu.
 */
public class AnvilCostFix {

    /**
     * Both fields are found once. If lookup fails they stay null, and every later use fails inside
     * the tick handler's try and is swallowed, leaving vanilla costs untouched.
     */
    private static Field maximumCostField;
    private static Field repairedItemNameField;
    
    // Przechowuje bazowy koszt enchantow (bez zmiany nazwy) dla kazdego gracza
    private static Map<EntityPlayer, Integer> baseEnchantCost = new WeakHashMap<>();
    // Przechowuje ostatnia wpisana nazwe
    private static Map<EntityPlayer, String> lastRenameTo = new WeakHashMap<>();

    static {
        try {
            // findField tries each name in turn, so either the readable name or the field_ name
            // can match.
            maximumCostField = ReflectionHelper.findField(ContainerRepair.class, "maximumCost", "field_82854_e");
            maximumCostField.setAccessible(true);
            
            repairedItemNameField = ReflectionHelper.findField(ContainerRepair.class, "repairedItemName", "field_82857_m");
            repairedItemNameField.setAccessible(true);
        } catch (Exception e) {
            MyMod.LOG.error("Failed to find ContainerRepair fields!", e);
        }
    }

    @SubscribeEvent
    public void onPlayerTick(TickEvent.PlayerTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;

        EntityPlayer player = event.player;
        Container c = player.field_71070_bA;

        if (c instanceof ContainerRepair) {
            ContainerRepair repair = (ContainerRepair) c;
            
            Slot slotLeft = repair.func_75139_a(0);
            Slot slotRight = repair.func_75139_a(1);
            Slot slotOutput = repair.func_75139_a(2);

            // Jesli brak przedmiotu w pierwszym slocie lub brak wyniku, resetuj tracking
            if (!slotLeft.func_75216_d() || !slotOutput.func_75216_d()) {
                // Emptying the left or output slot forgets the stored base, so the next item pair
                // starts fresh.
                baseEnchantCost.remove(player);
                lastRenameTo.remove(player);
                return;
            }

            // Any reflection failure, including null fields, ends this tick with no change.
            try {
                // Pobierz obecna nazwe (tekst wpisywany w kowadle)
                String renameTo = (String) repairedItemNameField.get(repair);
                boolean isRenaming = renameTo != null && !renameTo.isEmpty()
                        && !renameTo.equals(slotLeft.func_75211_c().func_82833_r());
                
                // Pobierz obecny koszt ustawiony przez Vanille
                int vanillaCost = maximumCostField.getInt(repair);

                // Rename with no second item: the cost is forced to 1 whatever vanilla computed.
                // The stored base belonged to the removed item, so it is forgotten.
                if (!slotRight.func_75216_d()) {
                    baseEnchantCost.remove(player);
                    // Brak przedmiotu w slocie 2.
                    // Jesli jest zmiana nazwy, blokuj koszt -> 1
                    if (isRenaming && vanillaCost != 1) {
                        maximumCostField.setInt(repair, 1);
                    }
                    return;
                }

                // Mamy przedmiot w slocie 2.
                
                // Zapisz bazowy koszt, jesli nie zmieniamy nazwy
                if (!isRenaming) {
                    // The base is captured only while the name is empty or the item's own. Once a
                    // new name is typed, the last unrenamed cost is kept, so the +1 never stacks
                    // across ticks. Example: base 5 gives 6 on every tick, even though vanilla
                    // already reports 6.
                    baseEnchantCost.put(player, vanillaCost);
                }
                
                lastRenameTo.put(player, renameTo);

                Integer baseCost = baseEnchantCost.get(player);
                // If a name was typed before the second item was placed, no base exists and the
                // vanilla cost is left as is.
                if (baseCost == null) {
                    // Brak bazowego kosztu - nie narzucamy nic
                    return;
                }

                if (isRenaming) {
                    // Zmiana nazwy: bazowy koszt +1
                    int targetCost = baseCost + 1;
                    if (vanillaCost != targetCost) {
                        maximumCostField.setInt(repair, targetCost);
                    }
                }

            } catch (Exception e) {
                // Ignoruje bledy, aby nie psuc gameplayu
            }
        } else {
            // Gracz otworzyl inne okno
            baseEnchantCost.remove(player);
            lastRenameTo.remove(player);
        }
    }
}

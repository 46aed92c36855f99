/*
 * Server-side handler that retunes a right-clicked mob spawner from the held spawn egg and then
 * consumes the egg. onPlayerInteract filters the event and asks resolveEntityName for an entity
 * name; any other item leaves the click alone. On the server it clears the spawner's old entries,
 * sets the name, and attaches the NBT that resolveSpawnProperties builds, using
 * createHorseProperties and addBaseAttribute for attribute lists. Vanilla eggs get a name only,
 * while the mod eggs map to shared base entities and get their variant from that NBT.
 */
package com.talvatra.mc17101.handler.gameplay;

import com.talvatra.mc17101.core.PlayerActionStats;
import com.talvatra.mc17101.core.VanillaUseStatHelper;
import com.talvatra.mc17101.item.ModItems;
import com.talvatra.mc17101.util.IMobSpawnerBaseLogicAccess;

import cpw.mods.fml.common.eventhandler.Event;
import cpw.mods.fml.common.eventhandler.EventPriority;
import cpw.mods.fml.common.eventhandler.SubscribeEvent;

import net.minecraft.entity.EntityList;
import net.minecraft.entity.SharedMonsterAttributes;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.init.Blocks;
import net.minecraft.init.Items;
import net.minecraft.item.Item;
import net.minecraft.item.ItemMonsterPlacer;
import net.minecraft.item.ItemStack;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.nbt.NBTTagList;
import net.minecraft.tileentity.MobSpawnerBaseLogic;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.tileentity.TileEntityMobSpawner;
import net.minecraft.world.World;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;

/**
 * Lets vanilla and mod spawn eggs retune an existing mob spawner in place.
 */
public final class SpawnerEggHandler {

    private static final byte SKELETON_TYPE_WITHER = 1;
    private static final int HORSE_TYPE_DONKEY = 1;
    private static final int HORSE_TYPE_MULE = 2;
    private static final int OCELOT_FIRST_SKIN = 1;
    private static final int LIVING_EQUIPMENT_SLOT_COUNT = 5;
    private static final double WITHER_SKELETON_ATTACK_DAMAGE = 4.0D;
    private static final double DONKEY_MULE_SPEED = 0.17499999701976776D;
    private static final double DONKEY_MULE_JUMP_STRENGTH = 0.5D;
    private static final String HORSE_JUMP_ATTRIBUTE = "horse.jumpStrength";
    private static final int HORSE_MIN_HEALTH = 15;
    private static final int HORSE_HEALTH_RANDOM_A = 8;
    private static final int HORSE_HEALTH_RANDOM_B = 9;

    @SubscribeEvent(priority = EventPriority.LOWEST, receiveCanceled = true)
    public void onPlayerInteract(PlayerInteractEvent event) {
        // Runs at LOWEST priority and also receives cancelled events, but bails out here, so any
        // earlier cancel or DENY from another handler wins.
        if (event.isCanceled() || event.useBlock == Event.Result.DENY || event.useItem == Event.Result.DENY) {
            return;
        }
        if (event.action != PlayerInteractEvent.Action.RIGHT_CLICK_BLOCK) {
            return;
        }

        EntityPlayer player = event.entityPlayer;
        if (player == null) {
            return;
        }
        World world = player.field_70170_p;
        if (world == null) {
            return;
        }
        // The tile entity check further down confirms that the block holds a mob spawner.
        if (world.func_147439_a(event.x, event.y, event.z) != Blocks.field_150474_ac) {
            return;
        }

        ItemStack held = player.func_70694_bm();
        if (held == null) {
            return;
        }
        String entityName = resolveEntityName(held);
        if (entityName == null) {
            return;
        }

        // Deny the default egg and block use on both sides; only the server retunes.
        event.useItem = Event.Result.DENY;
        event.useBlock = Event.Result.DENY;
        if (world.field_72995_K) {
            return;
        }

        TileEntity te = world.func_147438_o(event.x, event.y, event.z);
        if (!(te instanceof TileEntityMobSpawner)) {
            return;
        }

        TileEntityMobSpawner spawner = (TileEntityMobSpawner) te;
        MobSpawnerBaseLogic logic = spawner.func_145881_a();
        ((IMobSpawnerBaseLogicAccess) logic).btb$clearSpawnPotentialsAndResetDelay();
        logic.func_98272_a(entityName);
        NBTTagCompound properties = resolveSpawnProperties(held, world);
        if (properties != null) {
            // Extra properties travel as the spawner's current entry; plain eggs pass null so NBT
            // from a previous mod egg is dropped.
            logic.func_98277_a(logic.new WeightedRandomMinecart(properties, entityName));
        } else {
            logic.func_98277_a(null);
        }
        // Marks the tile entity as changed and triggers a block update so the new entity reaches
        // clients.
        spawner.func_70296_d();
        world.func_147471_g(event.x, event.y, event.z);

        PlayerActionStats.increment(player, PlayerActionStats.spawnersRetuned, 1);
        VanillaUseStatHelper.increment(player, held.func_77973_b());
        // Creative players keep the egg; otherwise one is taken, and an emptied stack clears the
        // selected hotbar slot.
        if (!player.field_71075_bZ.field_75098_d) {
            held.field_77994_a--;
            if (held.field_77994_a <= 0) {
                player.field_71071_by.func_70299_a(player.field_71071_by.field_70461_c, null);
            }
        }
    }

    private static String resolveEntityName(ItemStack stack) {
        Item item = stack.func_77973_b();
        if (item instanceof ItemMonsterPlacer) {
            // Vanilla eggs carry the entity id as their damage value; the name looked up for it
            // goes through the caller's null check.
            return EntityList.func_75617_a(stack.func_77960_j());
        }
        if (item == ModItems.GIANT_EGG) {
            return "mc17101.smart_giant";
        }
        if (item == ModItems.WITHER_SKELETON_EGG) {
            // This egg and the next three share vanilla entity names, so only the NBT from
            // resolveSpawnProperties sets them apart.
            return "Skeleton";
        }
        if (item == ModItems.DONKEY_EGG) {
            return "EntityHorse";
        }
        if (item == ModItems.MULE_EGG) {
            return "EntityHorse";
        }
        if (item == ModItems.CAT_EGG) {
            return "Ozelot";
        }
        return null;
    }

    private static NBTTagCompound resolveSpawnProperties(ItemStack stack, World world) {
        Item item = stack.func_77973_b();
        if (item == ModItems.WITHER_SKELETON_EGG) {
            NBTTagCompound nbt = new NBTTagCompound();
            nbt.func_74774_a("SkeletonType", SKELETON_TYPE_WITHER);

            NBTTagList equipment = new NBTTagList();
            // All five slots get a compound, even empty ones, so each list index matches its slot;
            // only slot 0 gets the item.
            for (int slot = 0; slot < LIVING_EQUIPMENT_SLOT_COUNT; slot++) {
                NBTTagCompound equipmentSlot = new NBTTagCompound();
                if (slot == 0) {
                    new ItemStack(Items.field_151052_q).func_77955_b(equipmentSlot);
                }
                equipment.func_74742_a(equipmentSlot);
            }
            nbt.func_74782_a("Equipment", equipment);

            NBTTagList attributes = new NBTTagList();
            addBaseAttribute(attributes, SharedMonsterAttributes.field_111264_e.func_111108_a(),
                    WITHER_SKELETON_ATTACK_DAMAGE);
            nbt.func_74782_a("Attributes", attributes);
            return nbt;
        }
        if (item == ModItems.DONKEY_EGG) {
            return createHorseProperties(HORSE_TYPE_DONKEY, world);
        }
        if (item == ModItems.MULE_EGG) {
            return createHorseProperties(HORSE_TYPE_MULE, world);
        }
        if (item == ModItems.CAT_EGG) {
            NBTTagCompound nbt = new NBTTagCompound();
            // nextInt(11) gives 0 to 10, so CatType falls in 1 to 11.
            nbt.func_74768_a("CatType", OCELOT_FIRST_SKIN + world.field_73012_v.nextInt(11));
            return nbt;
        }
        return null;
    }

    private static NBTTagCompound createHorseProperties(int horseType, World world) {
        NBTTagCompound nbt = new NBTTagCompound();
        nbt.func_74768_a("Type", horseType);

        // nextInt(8) gives 0 to 7 and nextInt(9) gives 0 to 8, so health ranges from 15 to 30; for
        // example, rolls of 3 and 5 give 23.
        double maxHealth = HORSE_MIN_HEALTH
                + world.field_73012_v.nextInt(HORSE_HEALTH_RANDOM_A)
                + world.field_73012_v.nextInt(HORSE_HEALTH_RANDOM_B);
        NBTTagList attributes = new NBTTagList();
        addBaseAttribute(attributes, SharedMonsterAttributes.field_111267_a.func_111108_a(), maxHealth);
        addBaseAttribute(attributes, SharedMonsterAttributes.field_111263_d.func_111108_a(), DONKEY_MULE_SPEED);
        addBaseAttribute(attributes, HORSE_JUMP_ATTRIBUTE, DONKEY_MULE_JUMP_STRENGTH);
        nbt.func_74782_a("Attributes", attributes);
        return nbt;
    }

    /**
     * Each entry is a compound with a Name string and a Base double, appended to the given list.
     */
    private static void addBaseAttribute(NBTTagList attributes, String name, double value) {
        NBTTagCompound attribute = new NBTTagCompound();
        attribute.func_74778_a("Name", name);
        attribute.func_74780_a("Base", value);
        attributes.func_74742_a(attribute);
    }
}

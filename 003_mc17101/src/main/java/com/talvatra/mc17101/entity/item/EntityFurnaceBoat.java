package com.talvatra.mc17101.entity.item;

import com.talvatra.mc17101.client.particle.OverWaterParticles;
import com.talvatra.mc17101.core.PlayerActionStats;
import com.talvatra.mc17101.handler.gameplay.FurnaceMinecartFuelHandler;
import com.talvatra.mc17101.item.ModItems;

import cpw.mods.fml.relauncher.Side;
import cpw.mods.fml.relauncher.SideOnly;

import net.minecraft.entity.EntityLivingBase;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.item.Item;
import net.minecraft.item.ItemStack;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.world.World;

/**
 * A boat with a furnace aboard.
 *
 * <p>Furnace-minecart fuel lights the engine. While lit it pushes the boat
 * along the rider's heading, or, with nobody aboard, along the heading of the
 * player who fuelled it, burning one tick of fuel per tick of thrust.
 */
public class EntityFurnaceBoat extends EntityCargoBoat {

    /** Top speed with the engine lit. */
    public static final double FUELED_TOP_SPEED = 0.52D;
    /** Top speed with the engine out. */
    private static final double VANILLA_TOP_SPEED = 0.35D;

    /** Speed added per tick of thrust. */
    private static final double THRUST = 0.012D;

    /** Most fuel the boat holds, in ticks. */
    private static final int MAX_FUEL = 72000;

    /** Scale of the furnace drawn on the boat. */
    public static final float FURNACE_SIZE = 0.7F;

    private static final int WATCHER_BURNING = 20;

    /** A fire crackle plays on one tick in this many. */
    private static final int CRACKLE_ONE_IN = 12;

    /**
     * Fuel in ticks, kept within 0..MAX_FUEL.
     */
    private int fuel;
    /** Set by fuelling a riderless boat, cleared when the rider leaves or the fuel runs out. */
    private boolean launched;
    /** Unit heading the engine pushes along, captured from the fuelling player. */
    private double pushX;
    private double pushZ;
    private boolean hadRider;

    public EntityFurnaceBoat(World world) {
        super(world);
    }

    public EntityFurnaceBoat(World world, double x, double y, double z) {
        super(world, x, y, z);
    }

    @Override
    protected void func_70088_a() {
        super.func_70088_a();
        field_70180_af.func_75682_a(WATCHER_BURNING, (byte) 0);
    }

    @Override
    public Item boatItem() {
        return ModItems.FURNACE_BOAT;
    }

    public boolean isEngineLit() {
        return field_70180_af.func_75683_a(WATCHER_BURNING) != 0;
    }

    public int fuel() {
        return fuel;
    }

    /** Top speed for the engine's current state. */
    public double topSpeed() {
        return isEngineLit() ? FUELED_TOP_SPEED : VANILLA_TOP_SPEED;
    }

    @Override
    public boolean func_130002_c(EntityPlayer player) {
        // Any fuel item takes the click, even when addFuel refuses it, so a player holding fuel
        // never mounts this way.
        if (FurnaceMinecartFuelHandler.getFuelTicks(player.func_71045_bC()) > 0) {
            if (!field_70170_p.field_72995_K) {
                addFuel(player);
            }
            return true;
        }
        return super.func_130002_c(player);
    }

    /**
     * Burns one held fuel item into the boat if it fits, leaving any residue
     * with the player.
     */
    public boolean addFuel(EntityPlayer player) {
        ItemStack held = player.func_71045_bC();
        int ticks = FurnaceMinecartFuelHandler.getFuelTicks(held);
        // Fuel is taken only if it fits whole: at 70000, an item worth 3000 ticks is refused.
        if (ticks > 0 && fuel + ticks <= MAX_FUEL) {
            fuel += ticks;
            // Creative players keep their fuel item.
            if (!player.field_71075_bZ.field_75098_d) {
                ItemStack residue = FurnaceMinecartFuelHandler.getFuelResidue(held);
                // When the last item is used, the residue takes its hotbar slot. Otherwise it goes
                // to the inventory, or is dropped if that is full.
                if (--held.field_77994_a <= 0) {
                    player.field_71071_by.func_70299_a(player.field_71071_by.field_70461_c, residue);
                } else if (residue != null && !player.field_71071_by.func_70441_a(residue)) {
                    player.func_71019_a(residue, false);
                }
            }
            // A riderless boat sets off along the fuelling player's heading.
            if (field_70153_n == null) {
                // Unit heading from yaw as (-sin, cos): yaw 0 gives +Z, yaw 90 gives -X.
                double ahead = player.field_70177_z * Math.PI / 180.0D;
                pushX = -Math.sin(ahead);
                pushZ = Math.cos(ahead);
                launched = true;
            }
            field_70180_af.func_75692_b(WATCHER_BURNING, (byte) 1);
            field_70170_p.func_72956_a(this, "fire.ignite", 1.0F, field_70146_Z.nextFloat() * 0.4F + 0.8F);
            PlayerActionStats.increment(player, PlayerActionStats.furnaceBoatsFueled, 1);
            return true;
        }
        return false;
    }

    @Override
    public void func_70071_h_() {
        if (!field_70170_p.field_72995_K) {
            boolean manned = field_70153_n != null;
            // A boat its rider just left stops instead of sailing on along an earlier heading.
            if (hadRider && !manned) {
                launched = false;
            }
            hadRider = manned;

            if (fuel <= 0) {
                fuel = 0;
                launched = false;
            }
            // Lit needs both fuel and a push direction, so a fuelled boat whose rider is reversing
            // shows as out.
            byte burning = (byte) (fuel > 0 && pushDirection() != null ? 1 : 0);
            // Written only on change, so clients are sent updates only when the state flips.
            if (field_70180_af.func_75683_a(WATCHER_BURNING) != burning) {
                field_70180_af.func_75692_b(WATCHER_BURNING, burning);
            }
        }

        if (isEngineLit()) {
            double[] dir = pushDirection();
            // Clients only push a ridden boat; a riderless boat is moved by
            // the server alone.
            if (dir != null && (!field_70170_p.field_72995_K || field_70153_n != null)) {
                field_70159_w += dir[0] * THRUST;
                field_70179_y += dir[1] * THRUST;
                if (!field_70170_p.field_72995_K) {
                    // Fuel burns only on the server, and only on ticks that actually pushed.
                    fuel--;
                }
            }
            if (field_70170_p.field_72995_K) {
                smoke();
            }
        }

        // Thrust is added before super so this tick's movement already uses it.
        super.func_70071_h_();
    }

    /** Client-side fire crackle, chimney smoke and sparks while the engine burns. */
    @SideOnly(Side.CLIENT)
    private void smoke() {
        double ahead = field_70177_z * Math.PI / 180.0D;
        // Points toward the stern, the same axis as the rider offset in EntityCargoBoat.
        double dirX = -Math.cos(ahead);
        double dirZ = -Math.sin(ahead);

        if (field_70146_Z.nextInt(CRACKLE_ONE_IN) == 0) {
            // -0.625 + 0.35 puts the furnace centre 0.275 blocks toward the stern.
            double centre = STERN_INSIDE + FURNACE_SIZE / 2.0F;
            field_70170_p.func_72980_b(field_70165_t + dirX * centre,
                    field_70163_u + FLOOR + FURNACE_SIZE / 2.0F,
                    field_70161_v + dirZ * centre,
                    "fire.fire", 0.7F + field_70146_Z.nextFloat() * 0.4F, 0.8F + field_70146_Z.nextFloat() * 0.3F,
                    false);
        }
        if (field_70146_Z.nextInt(4) == 0) {
            double centre = STERN_INSIDE + FURNACE_SIZE / 2.0F;
            // Smoke starts just above the furnace top: -0.1875 + 0.7 + 0.05 = 0.5625 above the
            // origin.
            OverWaterParticles.smoke(field_70170_p, field_70165_t + dirX * centre,
                    field_70163_u + FLOOR + FURNACE_SIZE + 0.05D, field_70161_v + dirZ * centre, 2.5F);
        }

        if (field_70146_Z.nextInt(5) == 0) {
            double out = 0.09499998807907105D;
            // Sideways spread is ±0.3 * 0.7 = ±0.21 blocks.
            double across = (field_70146_Z.nextDouble() * 0.6D - 0.3D) * FURNACE_SIZE;
            double x = field_70165_t + dirX * out - dirZ * across;
            // Height is 2/16 to 6/16 of the furnace size above the floor, i.e. 0.0875 to 0.2625.
            double y = field_70163_u + FLOOR + (2.0D + field_70146_Z.nextDouble() * 4.0D) / 16.0D * FURNACE_SIZE;
            double z = field_70161_v + dirZ * out + dirX * across;
            OverWaterParticles.smoke(field_70170_p, x, y, z, 1.0F);
            OverWaterParticles.flame(field_70170_p, x, y, z);
        }
    }

    /**
     * Heading the engine pushes along: the rider's while one is aboard, the
     * captured one for a launched riderless boat. {@code null} when a rider is
     * reversing, the rider is not a living entity, or a riderless boat was
     * never launched.
     */
    private double[] pushDirection() {
        if (field_70153_n instanceof EntityLivingBase) {
            EntityLivingBase driver = (EntityLivingBase) field_70153_n;
            // Backward input from the rider cuts the thrust.
            if (driver.field_70701_bs < 0.0F) {
                return null;
            }
            double ahead = driver.field_70177_z * Math.PI / 180.0D;
            return new double[] { -Math.sin(ahead), Math.cos(ahead) };
        }
        if (field_70153_n == null && launched) {
            return new double[] { pushX, pushZ };
        }
        return null;
    }

    // ---- NBT ----

    @Override
    protected void func_70014_b(NBTTagCompound tag) {
        super.func_70014_b(tag);
        tag.func_74768_a("Fuel", fuel);
        tag.func_74757_a("Launched", launched);
        tag.func_74780_a("PushX", pushX);
        tag.func_74780_a("PushZ", pushZ);
    }

    @Override
    protected void func_70037_a(NBTTagCompound tag) {
        super.func_70037_a(tag);
        // Saved fuel is clamped to 0..72000 on load.
        fuel = Math.max(0, Math.min(MAX_FUEL, tag.func_74762_e("Fuel")));
        launched = tag.func_74767_n("Launched");
        pushX = tag.func_74769_h("PushX");
        pushZ = tag.func_74769_h("PushZ");
    }
}

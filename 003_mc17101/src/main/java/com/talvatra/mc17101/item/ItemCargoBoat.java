/*
 * Places a boat built by the supplied factory on the block the player is looking at, and gives the
 * item a composite icon of the boat with its cargo drawn on top. On use, a ray from the eye picks
 * the target block; a nearby collidable entity around the eye, or no room for the boat, cancels
 * placement. The server spawns the boat and records the use statistic, while both sides take one
 * item in survival. The tooltip and icon only run on the client and read lang keys and textures
 * under this item's name.
 */
package com.talvatra.mc17101.item;

import com.talvatra.mc17101.client.texture.CargoBoatSprite;
import com.talvatra.mc17101.core.VanillaUseStatHelper;

import cpw.mods.fml.relauncher.Side;
import cpw.mods.fml.relauncher.SideOnly;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.IIconRegister;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.renderer.texture.TextureMap;
import net.minecraft.client.settings.GameSettings;
import net.minecraft.creativetab.CreativeTabs;
import net.minecraft.entity.Entity;
import net.minecraft.entity.item.EntityBoat;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.init.Blocks;
import net.minecraft.item.Item;
import net.minecraft.item.ItemStack;
import net.minecraft.util.AxisAlignedBB;
import net.minecraft.util.EnumChatFormatting;
import net.minecraft.util.MathHelper;
import net.minecraft.util.MovingObjectPosition;
import net.minecraft.util.StatCollector;
import net.minecraft.util.Vec3;
import net.minecraft.world.World;

/**
 * A shared base for boat items carrying cargo: places the boat made by its
 * factory and draws its icon with the cargo icon on top.
 */
public class ItemCargoBoat extends Item {

    private final BoatFactory factory;
    private final String cargoIcon;
    private final String name;

    public ItemCargoBoat(String name, String cargoIcon, BoatFactory factory) {
        this.name = name;
        this.cargoIcon = cargoIcon;
        this.factory = factory;
        // Boats never stack.
        this.field_77777_bU = 1;
        this.func_77655_b(name);
        this.func_77637_a(CreativeTabs.field_78029_e);
    }

    @Override
    public ItemStack func_77659_a(ItemStack stack, World world, EntityPlayer player) {
        double eyeX = player.field_70165_t;
        // Eye height is the fixed 1.62 offset minus the player's vertical offset field, so the
        // trace starts at the eyes rather than the feet.
        double eyeY = player.field_70163_u + 1.62D - player.field_70129_M;
        double eyeZ = player.field_70161_v;

        Vec3 eye = Vec3.func_72443_a(eyeX, eyeY, eyeZ);
        Vec3 look = player.func_70676_i(1.0F);
        double reach = 5.0D;
        Vec3 end = eye.func_72441_c(look.field_72450_a * reach, look.field_72448_b * reach, look.field_72449_c * reach);

        // The trailing true makes the trace stop on liquids, so boats can be placed on water
        // surfaces.
        MovingObjectPosition hit = world.func_72901_a(eye, end, true);
        if (hit == null || hit.field_72313_a != MovingObjectPosition.MovingObjectType.BLOCK) return stack;

        // Entities are gathered in the player's box stretched along the look vector and grown by
        // one block on every side.
        List<?> near = world.func_72839_b(player, player.field_70121_D
                .func_72321_a(look.field_72450_a * reach, look.field_72448_b * reach, look.field_72449_c * reach)
                .func_72314_b(1.0D, 1.0D, 1.0D));
        for (Object o : near) {
            Entity entity = (Entity) o;
            if (!entity.func_70067_L()) continue;
            float border = entity.func_70111_Y();
            // If any collidable entity's box, grown by its own border, contains the eye, nothing
            // is placed.
            if (entity.field_70121_D.func_72314_b(border, border, border).func_72318_a(eye)) return stack;
        }

        int x = hit.field_72311_b;
        int y = hit.field_72312_c;
        int z = hit.field_72309_d;
        // When the hit block is this particular block, the boat is set one block lower, so it
        // rests on the block beneath.
        if (world.func_147439_a(x, y, z) == Blocks.field_150431_aC) y--;

        EntityBoat boat = factory.create(world, x + 0.5D, y + 1.0D, z + 0.5D);
        // Player yaw is snapped to a quarter turn and shifted back by 90 degrees: yaw 100 gives
        // floor(1.61)=1, 1&3=1, minus 1 is 0, so 0; yaw 0 gives 0, minus 1, so -90.
        boat.field_70177_z = (float) (((MathHelper.func_76128_c(player.field_70177_z * 4.0F / 360.0F + 0.5D) & 3) - 1) * 90);
        // The box is shrunk by 0.1 so merely touching neighbouring blocks doesn't count as a
        // collision.
        AxisAlignedBB room = boat.field_70121_D.func_72314_b(-0.1D, -0.1D, -0.1D);
        if (!world.func_72945_a(boat, room).isEmpty()) return stack;

        if (!world.field_72995_K) {
            if (!world.func_72838_d(boat)) {
                // The client has already taken one item, so the player's container is sent again
                // to restore the real count.
                if (player instanceof EntityPlayerMP) {
                    ((EntityPlayerMP) player).func_71120_a(player.field_71069_bz);
                }
                return stack;
            }
            VanillaUseStatHelper.increment(player, this);
        }

        // This also runs on the client, so the stack count changes at once; the server's own
        // decrement is the one that lasts.
        if (!player.field_71075_bZ.field_75098_d) stack.field_77994_a--;
        return stack;
    }

    @Override
    @SideOnly(Side.CLIENT)
    public void func_77624_a(ItemStack stack, EntityPlayer player, List lines, boolean advanced) {
        // Without the first tooltip key both lines are skipped.
        if (!StatCollector.func_94522_b("item." + name + ".tooltip.1")) return;

        lines.add(EnumChatFormatting.GRAY + StatCollector.func_74838_a("item." + name + ".tooltip.1"));
        // The second line takes a key binding's display name as its format argument.
        String inventoryKey = GameSettings.func_74298_c(
                Minecraft.func_71410_x().field_71474_y.field_151445_Q.func_151463_i());
        lines.add(EnumChatFormatting.GRAY
                + StatCollector.func_74837_a("item." + name + ".tooltip.2", new Object[] { inventoryKey }));
    }

    @Override
    @SideOnly(Side.CLIENT)
    public void func_94581_a(IIconRegister register) {
        String icon = "mc17101:" + name;

        if (register instanceof TextureMap) {
            TextureAtlasSprite sprite = new CargoBoatSprite(icon, cargoIcon);
            // The sprite is used only if the map accepts it; otherwise the plain icon is
            // registered below.
            if (((TextureMap) register).setTextureEntry(icon, sprite)) {
                this.field_77791_bV = sprite;
                return;
            }
        }

        this.field_77791_bV = register.func_94245_a(icon);
    }

    /** Constructs the concrete entity for this boat variant. */
    public interface BoatFactory {
        EntityBoat create(World world, double x, double y, double z);
    }
}

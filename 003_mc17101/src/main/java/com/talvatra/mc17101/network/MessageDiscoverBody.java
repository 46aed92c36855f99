/*
 * Carries a body key that the client claims to have discovered, capping its length while decoding.
 * On the server the key goes to SkyAchievements.recordBodyDiscovery only after
 * isPlausibleDiscovery accepts both the key and the sending player's state. The handler first asks
 * allowServerIngress, then defers the work through scheduleServer, so the checks read the player
 * passed to the scheduled task.
 */
package com.talvatra.mc17101.network;

import cpw.mods.fml.common.network.ByteBufUtils;
import cpw.mods.fml.common.network.simpleimpl.IMessage;
import cpw.mods.fml.common.network.simpleimpl.IMessageHandler;
import cpw.mods.fml.common.network.simpleimpl.MessageContext;

import io.netty.buffer.ByteBuf;

import net.minecraft.entity.player.EntityPlayerMP;

/**
 * Cliente -> servidor: el jugador afirma haber descubierto un cuerpo
 * celeste. El servidor comprueba que la observacion sea plausible antes
 * de registrar el descubrimiento.
 */
public final class MessageDiscoverBody implements IMessage {

    /** Longitud maxima aceptada para la clave del cuerpo. */
    private static final int MAX_KEY_CHARS = 64;

    /**
     * Null until set by the constructor or fromBytes; isPlausibleDiscovery rejects a null key.
     */
    private String key;

    public MessageDiscoverBody() {}

    public MessageDiscoverBody(String key) {
        this.key = key;
    }

    @Override
    public void fromBytes(ByteBuf buf) {
        String read = ByteBufUtils.readUTF8String(buf);
        // Longer strings are cut rather than refused. A 100-character key becomes its first 64
        // characters, and that shortened key is what isChartableBody then checks.
        key = read.length() > MAX_KEY_CHARS ? read.substring(0, MAX_KEY_CHARS) : read;
    }

    @Override
    public void toBytes(ByteBuf buf) {
        // toBytes does not truncate, so the cap applies only on the receiving side.
        ByteBufUtils.writeUTF8String(buf, key);
    }

    public static final class Handler implements IMessageHandler<MessageDiscoverBody, IMessage> {

        @Override
        public IMessage onMessage(final MessageDiscoverBody message, MessageContext ctx) {
            if (!com.talvatra.mc17101.core.network.NetworkThreadUtil.allowServerIngress(ctx,
                    MessageDiscoverBody.class, 16,
                    10000L)) {
                return null;
            }
            com.talvatra.mc17101.core.network.NetworkThreadUtil.scheduleServer(ctx,
                    player -> process(message, player));
            return null;
        }

        private static void process(MessageDiscoverBody message, EntityPlayerMP player) {
            if (!isPlausibleDiscovery(message.key, player)) {
                return;
            }
            com.talvatra.mc17101.handler.achievement.SkyAchievements
                    .recordBodyDiscovery(player, message.key);
        }

        /** Exige un cuerpo cartografiable y que el jugador este en el mundo
         * normal, agachado, sin mirar hacia abajo, de noche, sin lluvia
         * maxima y con el cielo visible desde sus ojos. */
        private static boolean isPlausibleDiscovery(String key, EntityPlayerMP player) {
            if (key == null) {
                return false;
            }
            if (!com.talvatra.mc17101.handler.achievement.SkyAchievements
                    .isChartableBody(key)) {
                return false;
            }
            // The player must have a world, that world's field_76574_g must be 0, and
            // func_70093_af must return true.
            if (player.field_70170_p == null
                    || player.field_70170_p.field_73011_w.field_76574_g != 0
                    || !player.func_70093_af()) {
                return false;
            }
            // Any positive field_70125_A fails; zero or negative passes.
            if (player.field_70125_A > 0.0F) {
                return false;
            }
            // World time is folded into one 24000-tick cycle and rejected when it falls from 1501
            // to 10999. For example, 30000 becomes 6000 and is rejected, while 14000 or 500 pass.
            long dayTime = player.field_70170_p.func_72820_D() % 24000L;
            if (dayTime > 1500L && dayTime < 11000L) {
                return false;
            }
            // A value of func_72867_j(1.0F) at or above 0.99 rejects the discovery.
            if (player.field_70170_p.func_72867_j(1.0F) >= 0.99F) {
                return false;
            }
            // The block column comes from flooring x and z, and the row from flooring y plus
            // func_70047_e. For example, a y of 64.0 plus an offset of 1.62 floors to 65.
            int eyeX = net.minecraft.util.MathHelper.func_76128_c(player.field_70165_t);
            int eyeY = net.minecraft.util.MathHelper.func_76128_c(
                    player.field_70163_u + player.func_70047_e());
            int eyeZ = net.minecraft.util.MathHelper.func_76128_c(player.field_70161_v);
            if (!player.field_70170_p.func_72937_j(eyeX, eyeY, eyeZ)) {
                return false;
            }
            return true;
        }
    }
}

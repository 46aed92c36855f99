package com.talvatra.mc17101.command;

import com.talvatra.mc17101.core.network.NetworkHandler;
import com.talvatra.mc17101.handler.achievement.SkyAchievements;
import com.talvatra.mc17101.handler.gameplay.ShootingStarHandler;
import com.talvatra.mc17101.network.MessageShootingStar;
import com.talvatra.mc17101.util.BlazeStar;
import com.talvatra.mc17101.util.ShootingStarSeeds;
import com.talvatra.mc17101.util.SkyVisibility;
import com.talvatra.mc17101.util.VestaEphemeris;

import java.util.List;
import java.util.Locale;
import java.util.Random;

import net.minecraft.command.ICommandSender;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.ChatComponentText;
import net.minecraft.world.World;
import net.minecraft.world.WorldServer;

/**
 * {@code /star <class> [all]} - spawns one shooting star of a keyed class ({@code common},
 * {@code colorful}, {@code fireball}, {@code earthgrazer}, {@code bolide},
 * {@code superbolide}), a {@code shower} burst, a meteor {@code procession},
 * the aurora, a {@code comet}, or prints an {@code info} status readout.
 * Spawns go only to the invoking player unless {@code all} is given; console senders
 * always broadcast. Operator level 2.
 */
public final class CommandStar extends CommandBaseFix {

    /**
     * These words are the first-argument tab completions. Each must match a key that
     * runStarCommand tests; any other word gets the unknown-class reply.
     */
    private static final String[] CLASSES = {"common", "colorful", "fireball", "earthgrazer",
        "bolide", "superbolide", "shower", "procession", "aurora", "comet", "info"};

    /** Meteors sent in one {@code shower} spawn. */
    private static final int SHOWER_BURST = 8;

    /** Per-invocation routing state; the target player is cleared after each call. */
    private EntityPlayerMP targetPlayer;
    /**
     * Both fields are set at the top of every runStarCommand before anything reads them. dispatch
     * and creditExperience route on them.
     */
    private boolean broadcast;

    @Override
    public String func_71517_b() {
        return "star";
    }

    @Override
    public String func_71518_a(final ICommandSender sender) {
        return "/star <common|colorful|fireball|earthgrazer|bolide|superbolide|shower|procession|aurora|comet|info> [all]";
    }

    @Override
    public int func_82362_a() {
        return 2;
    }

    @Override
    public void func_71515_b(final ICommandSender sender, final String[] args) {
        try {
            runStarCommand(sender, args);
        } finally {
            // The finally block clears the player on every exit path, including the early returns
            // and a thrown exception.
            targetPlayer = null;
        }
    }

    private void runStarCommand(final ICommandSender sender, final String[] args) {
        if (args.length < 1) {
            sender.func_145747_a(new ChatComponentText("§cUsage: " + func_71518_a(sender)));
            return;
        }
        // Spawns use the sender's own world for the random source. Only the info branch swaps it
        // for the overworld.
        World world = sender.func_130014_f_();
        if (world == null) {
            sender.func_145747_a(new ChatComponentText("§cNo world available for this sender."));
            return;
        }
        final Random rand = world.field_73012_v;
        final String wanted = args[0].toLowerCase(Locale.ROOT);

        // Target routing. A console sender always broadcasts; a player gets the personal path
        // unless they opt into "all", which broadcasts to every player in the overworld.
        targetPlayer = (sender instanceof EntityPlayerMP) ? (EntityPlayerMP) sender : null;
        // Any sender that is not an EntityPlayerMP has a null target and so always broadcasts. The
        // second word is matched case-insensitively, and any words after it are ignored.
        broadcast = targetPlayer == null || (args.length >= 2 && "all".equalsIgnoreCase(args[1]));
        final String audience = broadcast ? " §7(everyone)" : "";

        // The status readout reads the overworld whenever it is loaded, regardless of where
        // the sender stands.
        if ("info".equals(wanted)) {
            MinecraftServer server = MinecraftServer.func_71276_C();
            // With no server or no loaded overworld, the readout falls back to the sender's world
            // instead of failing.
            WorldServer overworld = server == null ? null : server.func_71218_a(0);
            if (overworld != null) {
                world = overworld;
            }
            // Integer division gives whole days: time 36000 is day 1 and time 23999 is still day
            // 0.
            final long day = world.func_72820_D() / 24000L;
            final boolean night = SkyVisibility.starsActive(world);
            final boolean shower = ShootingStarHandler.isShowerNight(world, day);
            final boolean procession = ShootingStarHandler.isProcessionNight(world, day);
            final boolean aurora = ShootingStarHandler.isAuroraNight(world, day);
            final boolean comet = ShootingStarHandler.isCometNight(world, day);
            sender.func_145747_a(new ChatComponentText(
                "§6[Star] §fDay " + day + ", " + (night ? "§enight (stars active)" : "§7daytime (no stars)")));
            sender.func_145747_a(new ChatComponentText("§f  Tonight: "
                + (shower ? "§bMETEOR SHOWER §7(~12/min, radiant)" : "§7normal (~3 all night)")
                + (procession ? " §6+ GREAT METEOR PROCESSION!" : "")
                + (aurora ? " §a+ AURORA" : "")
                + (comet ? " §b+ COMET" : "")));

            // Venus alternates between evening and morning star every 292 days.
            final long venusEpoch = day / 292L;
            final boolean eveningStar = venusEpoch % 2 == 0;
            // For day 300, the epoch is 1, so Venus is the morning star, and the next switch is at
            // 584, which is 284 days away.
            final long nextSwitch = (venusEpoch + 1) * 292L - day;
            sender.func_145747_a(new ChatComponentText("§7  Venus: "
                + (eveningStar ? "§eevening star §7- low in the §fWEST§7 just after sunset"
                               : "§emorning star §7- low in the §fEAST§7 before dawn")
                + " §8(switches in " + nextSwitch + " days)"));

            sender.func_145747_a(new ChatComponentText(planetStatus(world, "Jupiter", 399, 200.0F)));
            sender.func_145747_a(new ChatComponentText(planetStatus(world, "Mars", 780, 60.0F)));
            sender.func_145747_a(new ChatComponentText(planetStatus(world, "Saturn", 378, 310.0F)));
            sender.func_145747_a(new ChatComponentText(vestaStatus(world)));

            // Mercury: same parity rule as Venus, on a 58-day period.
            final long mercuryEpoch = day / 58L;
            // For day 100, the epoch is 1, so Mercury is in dawn twilight and switches in 116 -
            // 100 = 16 days.
            final boolean mercuryEvening = mercuryEpoch % 2 == 0;
            sender.func_145747_a(new ChatComponentText("§7  Mercury: §8elusive! §7"
                + (mercuryEvening ? "VERY low in the §fWEST§7 in evening twilight"
                                  : "VERY low in the §fEAST§7 in dawn twilight")
                + " §8(switches in " + ((mercuryEpoch + 1) * 58L - day) + " days)"));

            sender.func_145747_a(new ChatComponentText(siriusStatus(world)));

            sender.func_145747_a(new ChatComponentText(blazeStarStatus(world)));

            final long ticksToComet = ShootingStarHandler.ticksUntilComet(world);
            sender.func_145747_a(new ChatComponentText(
                "§7  Next comet: §b/time add " + ticksToComet + "§7 lands 5 s before it appears"
                + " (" + (ticksToComet / 24000L) + " nights away)"));
            return;
        }

        // A personal spawn needs the player to be in the overworld.
        if (!broadcast && targetPlayer.field_71093_bK != 0) {
            sender.func_145747_a(new ChatComponentText(
                "§c/star only works in the Overworld (add 'all' to broadcast there)."));
            return;
        }

        if ("comet".equals(wanted)) {
            // The byte picks the event kind: 0 single, 1 shower, 2 procession, 3 aurora, 4 comet.
            // The reply promises 2 minutes, so keep that text in step with 2400.
            dispatch(new MessageShootingStar(rand.nextLong(), (byte) 4, 2400.0F, 0F));
            creditExperience(world, "comet");
            sender.func_145747_a(new ChatComponentText(
                "§6[Star] §fComet visible (2 min) - random sky position, two tails." + audience));
            return;
        }
        if ("aurora".equals(wanted)) {
            dispatch(new MessageShootingStar(rand.nextLong(), (byte) 3, 2400.0F, 0F));
            creditExperience(world, "aurora");
            sender.func_145747_a(new ChatComponentText(
                "§6[Star] §fAurora started (2 min) - look north, fades in over ~6 s." + audience));
            return;
        }
        if ("procession".equals(wanted)) {
            dispatch(new MessageShootingStar(rand.nextLong(), (byte) 2, 0F, 0F));
            creditExperience(world, "procession");
            sender.func_145747_a(new ChatComponentText(
                "§6[Star] §fMeteor procession started - watch the sky for 3-5 minutes." + audience));
            return;
        }

        if ("shower".equals(wanted)) {
            // One radiant shared by every meteor in the burst.
            final float radiantPa = rand.nextFloat() * 360F;
            // The position angle is drawn from [0, 360) and the declination from [30, 70).
            final float radiantDec = 30F + rand.nextFloat() * 40F;
            for (int i = 0; i < SHOWER_BURST; i++) {
                // Each meteor draws its own seed, so its class is decided by the seed rather than
                // by the burst.
                final long s = rand.nextLong();
                dispatch(new MessageShootingStar(s, (byte) 1, radiantPa, radiantDec));
                // Credit each meteor under the class its seed resolves to.
                creditExperience(world, ShootingStarSeeds.classKeyOf(s));
            }
            sender.func_145747_a(new ChatComponentText("§6[Star] §f" + SHOWER_BURST
                + " shower meteors, radiant PA=" + (int) radiantPa + "°." + audience));
            return;
        }

        // Resolve the requested class to a band of the seed scale.
        final int min, max;
        if ("common".equals(wanted)) {
            // The bands are contiguous on a 0 to 100000 scale, with each max equal to the next
            // band's min. For example, fireball spans 99490 - 96990 = 2500, which is 2.5% of the
            // scale.
            min = 0; max = 84990;
        } else if ("colorful".equals(wanted)) {
            min = 84990; max = 96990;
        } else if ("fireball".equals(wanted)) {
            min = 96990; max = 99490;
        } else if ("earthgrazer".equals(wanted)) {
            min = 99490; max = 99890;
        } else if ("bolide".equals(wanted)) {
            min = 99890; max = 99990;
        } else if ("superbolide".equals(wanted)) {
            min = 99990; max = 100000;
        } else {
            sender.func_145747_a(new ChatComponentText("§cUnknown class. " + func_71518_a(sender)));
            return;
        }

        final long seed = ShootingStarSeeds.findSeedInRange(min, max, rand);
        dispatch(new MessageShootingStar(seed, (byte) 0, 0F, 0F));
        // This credits the requested class name directly, whereas shower credits whatever each
        // seed resolves to.
        creditExperience(world, wanted);
        sender.func_145747_a(new ChatComponentText(
            "§6[Star] §fSpawned a " + wanted + " - look up!" + audience));
    }

    /**
     * Records the spawned event as experienced: for a broadcast, by every player in the
     * overworld; otherwise by the target player only.
     */
    private void creditExperience(final World world, final String eventKey) {
        if (broadcast) {
            // A broadcast reaches every overworld player, whatever the sender's dimension.
            final WorldServer overworld = MinecraftServer.func_71276_C().func_71218_a(0);
            if (overworld == null) {
                return;
            }
            // Entries come back as Object, so each one is type-checked before the cast.
            for (final Object pl : overworld.field_73010_i) {
                if (pl instanceof EntityPlayerMP) {
                    SkyAchievements.recordExperience((EntityPlayerMP) pl, eventKey);
                }
            }
        } else if (targetPlayer != null) {
            SkyAchievements.recordExperience(targetPlayer, eventKey);
        }
    }

    /**
     * One status line for a planet on a fixed synodic period, derived from the world day
     * clock. {@code synodicDays} is the period in game days, {@code phase0} the elongation
     * at day zero.
     */
    private static String planetStatus(final World world, final String name, final int synodicDays,
                                       final float phase0) {
        // Using the fractional day lets the elongation advance within a day, not just once per
        // day.
        final double dayF = world.func_72820_D() / 24000.0;
        // Elongation grows at 360/synodicDays deg per day, shifted by phase0.
        double linear = (phase0 + dayF * 360.0 / synodicDays) % 360.0;
        // Mars: bend the curve so it lingers around opposition.
        if (synodicDays == 780) {
            // d is the signed distance from 180 wrapped into [-180, 180). The tanh term moves the
            // elongation toward 180 by up to 12 degrees. At d = 7 the shift is about 9.1 (12 ×
            // tanh 1), and at d = 0 there is none.
            final double d = ((linear - 180.0) % 360.0 + 540.0) % 360.0 - 180.0;
            linear -= 12.0 * Math.tanh(d / 7.0);
        }
        // The double modulo maps any value, including a negative one, into [0, 360), since Java's
        // % keeps the sign of the dividend.
        final float phase = (float) (((linear % 360.0) + 360.0) % 360.0);
        // Jupiter at day 0 has phase 200, so (180 - 200 + 360) % 360 = 340 degrees at 360/399 per
        // day, which rounds to 377 days.
        final long daysToOpposition = Math.round(((180.0F - phase + 360.0F) % 360.0F)
            / (360.0F / synodicDays));
        final String state;
        // Conjunction covers below 25 or above 335, and opposition covers 155 to 205. Conjunction
        // is tested first, so it wins on any overlap.
        if (phase < OPPOSITION_BAND || phase > 360F - OPPOSITION_BAND) {
            state = "§8lost in the sun's glare (conjunction)";
        } else if (phase >= 180F - OPPOSITION_BAND && phase <= 180F + OPPOSITION_BAND) {
            state = "§eAT OPPOSITION §7- bright all night, highest at midnight";
        } else if (phase < 180F) {
            state = "§7morning sky (rises after midnight), opposition in " + daysToOpposition + " days";
        } else {
            state = "§7evening sky (sets before dawn), opposition in " + daysToOpposition + " days";
        }
        return "§7  " + name + ": " + state;
    }

    /** Elongation band (deg) treated as "in the glare" / "at opposition" for the planets. */
    private static final float OPPOSITION_BAND = 25F;

    /** 4 Vesta's status line, from {@link VestaEphemeris}. */
    private static String vestaStatus(final World world) {
        final VestaEphemeris.State vesta = VestaEphemeris.calculate(world.func_72820_D());
        // Positive values mean the opposition is still ahead and negative values mean it has
        // passed. Anything in [-0.5, 0.5) rounds to 0 and reads as at opposition.
        final long nearest = Math.round(vesta.getSignedDaysToNearestOpposition());
        final String opposition = nearest == 0
            ? "at opposition"
            : nearest > 0
                ? "opposition in " + nearest + " days"
                : (-nearest) + " days after opposition";
        final String visibility = vesta.isPotentiallyVisible()
            ? "§enaked-eye range"
            : "§8binocular range";
        // Locale.ROOT keeps the decimal point a '.' whatever the server's default locale is.
        return String.format(Locale.ROOT,
            "§7  4 Vesta: %s §7(mag %.2f, %s)",
            visibility, vesta.getMagnitude(), opposition);
    }

    /**
     * Sirius's status line on a 365-day cycle: hidden behind the sun within 10 deg of
     * conjunction, with the days until its heliacal rising.
     */
    private static String siriusStatus(final World world) {
        final double dayF = world.func_72820_D() / 24000.0;
        final float phase = (float) ((178.71279907226562 + dayF * 360.0 / 365.0) % 360.0);
        // This is 360/365 as a float, the same rate as the phase line above.
        final float degPerDay = 0.98630136F;
        final String state;
        if (phase < 10.0F || phase > 350.0F) {
            // At phase 355, (10 - 355 + 360) % 360 = 15 degrees, which is about 15.2 days and
            // rounds to 15. At phase 5 it gives 5.
            final long rise = Math.round(((10.0F - phase + 360.0F) % 360.0F) / degPerDay);
            state = "§8gone behind the sun - heliacal rising in " + rise + " days";
        } else if (phase >= 180F - OPPOSITION_BAND && phase <= 180F + OPPOSITION_BAND) {
            state = "§bthe winter star §7- blazing all night, watch it flash colors";
        } else if (phase < 180F) {
            state = "§7morning sky (rises late)";
        } else {
            state = "§7evening sky (sets early)";
        }
        return "§7  Sirius: " + state;
    }

    /**
     * The blaze star's status line (T CrB): its magnitude while in outburst, otherwise the
     * time until the next outburst peak.
     */
    private static String blazeStarStatus(final World world) {
        final double dayF = world.func_72820_D() / 24000.0;
        final float magnitude = BlazeStar.magnitude(dayF);
        // Lower magnitudes are brighter, so 6.5 and anything brighter counts as outburst.
        if (magnitude <= 6.5F) {
            return String.format(Locale.ROOT,
                "§7  T CrB (Blaze Star): §eIN OUTBURST §7- mag %.1f beside Epsilon CrB in the Northern Crown",
                magnitude);
        }
        final long ticks = Math.round((BlazeStar.nextPeakDay(dayF) - dayF) * 24000.0);
        return "§7  T CrB (Blaze Star): §8quiet (mag ~10) §7- next outburst peak "
            + "§b/time add " + ticks + "§7 (" + (ticks / 24000L) + " nights away)";
    }

    /** Sends the message on the resolved route. */
    private void dispatch(final MessageShootingStar message) {
        if (broadcast) {
            // Dimension 0 matches the overworld players that creditExperience credits on a
            // broadcast.
            NetworkHandler.sendToDimension(message, 0);
        } else {
            NetworkHandler.sendTo(message, targetPlayer);
        }
    }

    @Override
    public List func_71516_a(final ICommandSender sender, final String[] args) {
        // Only the first two positions complete. Any later position gets no suggestions.
        if (args.length == 1) {
            return func_71530_a(args, CLASSES);
        }
        if (args.length == 2) {
            return func_71530_a(args, new String[]{"all"});
        }
        return null;
    }
}

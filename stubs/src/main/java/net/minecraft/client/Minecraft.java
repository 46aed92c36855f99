// Stand-in for Minecraft 1.7.10: net.minecraft.client.Minecraft (no registry serves it); only what this mod uses.
package net.minecraft.client;

import com.google.common.util.concurrent.ListenableFuture;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.audio.MusicTicker;
import net.minecraft.client.audio.SoundHandler;
import net.minecraft.client.entity.EntityClientPlayerMP;
import net.minecraft.client.gui.FontRenderer;
import net.minecraft.client.gui.GuiIngame;
import net.minecraft.client.gui.GuiScreen;
import net.minecraft.client.multiplayer.PlayerControllerMP;
import net.minecraft.client.multiplayer.WorldClient;
import net.minecraft.client.network.NetHandlerPlayClient;
import net.minecraft.client.particle.EffectRenderer;
import net.minecraft.client.renderer.EntityRenderer;
import net.minecraft.client.renderer.RenderGlobal;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.client.resources.DefaultResourcePack;
import net.minecraft.client.resources.IResourcePack;
import net.minecraft.client.resources.IResourceManager;
import net.minecraft.client.resources.ResourcePackRepository;
import net.minecraft.client.resources.SimpleReloadableResourceManager;
import net.minecraft.client.settings.GameSettings;
import net.minecraft.client.shader.Framebuffer;
import net.minecraft.entity.EntityLivingBase;
import net.minecraft.util.MovingObjectPosition;
import net.minecraft.util.Session;
import net.minecraft.world.WorldSettings;
import net.minecraft.world.storage.ISaveFormat;

public class Minecraft {
    private static final Minecraft INSTANCE = new Minecraft();

    public EntityClientPlayerMP field_71439_g;
    public WorldClient field_71441_e;
    public GuiScreen field_71462_r;
    public GameSettings field_71474_y = new GameSettings();
    public File field_71412_D = new File(".");
    public String field_71426_K = "";
    public RenderGlobal field_71438_f;
    public int field_71443_c = 854;
    public int field_71440_d = 480;
    public PlayerControllerMP field_71442_b;
    public TextureManager field_71446_o = new TextureManager();
    public EntityLivingBase field_71451_h;
    public EffectRenderer field_71452_i = new EffectRenderer();
    public GuiIngame field_71456_v = new GuiIngame();
    public EntityRenderer field_71460_t;
    public FontRenderer field_71466_p = new FontRenderer();
    public MovingObjectPosition field_71476_x;

    private boolean field_71431_Q;
    private final Session field_71449_j = new Session();
    private final DefaultResourcePack field_110450_ap = new DefaultResourcePack();
    private final List<IResourcePack> field_110449_ao = new ArrayList<IResourcePack>();
    private final IResourceManager field_110451_am = new SimpleReloadableResourceManager();
    private final ResourcePackRepository field_110448_aq = new ResourcePackRepository();
    private final SoundHandler field_147127_av = new SoundHandler();
    private final Framebuffer field_147124_at = new Framebuffer();

    private Minecraft() {
        field_110449_ao.add(field_110450_ap);
    }

    public static Minecraft func_71410_x() { return INSTANCE; }

    public Session func_110432_I() { return field_71449_j; }
    public TextureManager func_110434_K() { return field_71446_o; }
    public void func_110436_a() {}
    public ResourcePackRepository func_110438_M() { return field_110448_aq; }
    public IResourceManager func_110442_L() { return field_110451_am; }
    /** Opens a screen: Forge's GuiOpenEvent may replace or cancel it; the opened screen is initialised at the window's size. */
    public void func_147108_a(GuiScreen screen) {
        // Unlike the real method, a null screen is never swapped for the main menu or game-over
        // screen, and the size given is the raw window size rather than the scaled resolution.
        net.minecraftforge.client.event.GuiOpenEvent event = new net.minecraftforge.client.event.GuiOpenEvent(screen);
        if (net.minecraftforge.common.MinecraftForge.EVENT_BUS.post(event)) return;
        if (field_71462_r != null) field_71462_r.func_146281_b();
        field_71462_r = event.gui;
        if (event.gui != null) event.gui.func_146280_a(this, field_71443_c, field_71440_d);
    }
    /**
     * Always MENU here, while the real method picks the music from the player, dimension and game
     * mode.
     */
    public MusicTicker.MusicType func_147109_W() { return MusicTicker.MusicType.MENU; }
    public Framebuffer func_147110_a() { return field_147124_at; }
    /**
     * These queries answer fixed values (not paused, no network handler, no save loader) whatever
     * the game state, unlike the real client.
     */
    public boolean func_147113_T() { return false; }
    public NetHandlerPlayClient func_147114_u() { return null; }
    public SoundHandler func_147118_V() { return field_147127_av; }
    public void func_147120_f() {}
    /** Runs the task at once: the stand-in has no separate client thread. */
    public ListenableFuture func_152344_a(Runnable task) { task.run(); return null; }
    public void func_71370_a(int width, int height) { field_71443_c = width; field_71440_d = height; }
    public void func_71371_a(String folder, String name, WorldSettings settings) {}
    public void func_71385_j() {}
    public boolean func_71387_A() { return false; }
    public void func_71400_g() {}
    public void func_71403_a(WorldClient world) { field_71441_e = world; }
    public boolean func_71356_B() { return false; }
    public ISaveFormat func_71359_d() { return null; }
    private void func_147112_ai() {}
}

/*
 * Chooses, for each rendered player, between a classic and a slim ModelPlayer or the model
 * RenderPlayer was constructed with, and lifts a player riding a minecart to the seat height. The
 * doRender and first-person arm hooks call updateModels, which writes the chosen model into both
 * field_77045_g and field_77109_a. It reads an access-ordered skin cache that is cleared whenever
 * the SkinSlimRegistry generation changes. The slim/classic verdict comes from SkinSlimRegistry or
 * from an ISlimSkinHolder found in the downloaded texture's image buffer. btb$get64 supplies the
 * 64x64 texture that the texture and arm hooks bind. The seat offset is stored in onDoRenderPre
 * and read by the ModifyArg later in the same render call.
 */
package com.talvatra.mc17101.mixin;

import com.talvatra.mc17101.client.ClientSkinTextureCache;
import com.talvatra.mc17101.client.ISlimSkinHolder;
import com.talvatra.mc17101.client.SkinSlimRegistry;
import com.talvatra.mc17101.client.model.ModelPlayer;
import com.talvatra.mc17101.client.render.MinecartRiderRenderGeometry;

import java.awt.image.BufferedImage;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.entity.AbstractClientPlayer;
import net.minecraft.client.model.ModelBiped;
import net.minecraft.client.renderer.ThreadDownloadImageData;
import net.minecraft.client.renderer.entity.RenderPlayer;
import net.minecraft.client.renderer.entity.RendererLivingEntity;
import net.minecraft.client.renderer.texture.ITextureObject;
import net.minecraft.entity.item.EntityMinecart;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.util.ResourceLocation;

import org.lwjgl.opengl.GL11;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyArg;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(RenderPlayer.class)
public abstract class MixinRenderPlayer extends RendererLivingEntity {

    // The classic and slim player models, created once and swapped in by updateModels().
    @Unique private ModelPlayer modelPlayerSteve;
    /**
     * Both models are built in onInit and reused, so the equality check in onRenderEquippedItem
     * can tell the slim model apart by identity.
     */
    @Unique private ModelPlayer modelPlayerAlex;
    // The model RenderPlayer was constructed with; used for skins that are not 64x64.
    @Unique private ModelBiped defaultModel;

    // Maximum number of entries in the skin -> model cache.
    @Unique private static final int BTB_MAX_MODEL_CACHE_ENTRIES = 512;

    /**
     * Java needs a RendererLivingEntity constructor to be called for the class to compile.
     */
    public MixinRenderPlayer() {
        super(null, 0.0F);
    }

    // Skin -> chosen model, in access order so the least recently used entry is evicted first.
    // Cleared whenever the SkinSlimRegistry generation changes.
    @Unique private final LinkedHashMap<ResourceLocation, ModelBiped> btb$skinModelCache
            = new LinkedHashMap<>(128, 0.75F, true);
    /**
     * Snapshot of the registry generation; btb$syncCacheGeneration compares against it before
     * every model choice.
     */
    @Unique private int btb$skinCacheGeneration = SkinSlimRegistry.getGeneration();

    // Vertical render offset for a player riding a minecart, computed per frame in onDoRenderPre.
    @Unique private double btb$minecartRiderRenderYOffset;
    /**
     * Updated together with field_77045_g by updateModels and resetToDefault, so the two always
     * point to the same model after a choice.
     */
    @Shadow  public ModelBiped field_77109_a; // main body model

    /**
     * Runs at RETURN so defaultModel records whatever the constructor assigned, before any swap
     * replaces field_77109_a.
     */
    @Inject(method = "<init>", at = @At("RETURN"))
    public void onInit(CallbackInfo ci) {
        this.modelPlayerSteve = new ModelPlayer(0.0F, false);
        this.modelPlayerAlex = new ModelPlayer(0.0F, true);
        this.defaultModel = this.field_77109_a;
    }

    @Inject(method = "doRender(Lnet/minecraft/client/entity/AbstractClientPlayer;DDDFF)V", at = @At("HEAD"))
    public void onDoRenderPre(AbstractClientPlayer player, double x, double y, double z, float entityYaw, float partialTicks, CallbackInfo ci) {
        // The model is chosen before vanilla doRender reads it.
        updateModels(player);
        // For a player not riding a minecart the offset is 0.0, so btb$alignRenderedMinecartRider
        // passes y through unchanged.
        btb$minecartRiderRenderYOffset = player.field_70154_o instanceof EntityMinecart
                ? MinecartRiderRenderGeometry.getSeatYOffset((EntityMinecart) player.field_70154_o, partialTicks)
                : 0.0;
    }

    // Adds the minecart seat offset to the y coordinate passed on to RendererLivingEntity.doRender.
    @ModifyArg(
            method = {
                    "doRender(Lnet/minecraft/client/entity/AbstractClientPlayer;DDDFF)V",
                    "localRenderPlayer(Lnet/minecraft/client/entity/AbstractClientPlayer;DDDFF)V"
            },
            at = @At(
                    value = "INVOKE",
                    target = "Lnet/minecraft/client/renderer/entity/RendererLivingEntity;doRender(Lnet/minecraft/entity/EntityLivingBase;DDDFF)V"
            ),
            index = 2
    )
    private double btb$alignRenderedMinecartRider(double renderY) {
        // Index 2 is the y coordinate, after the entity and x; with renderY 1.0 and an offset of
        // 0.0 the call still gets 1.0.
        return renderY + btb$minecartRiderRenderYOffset;
    }

    // Picks the model for the first-person arm and, for a ModelPlayer, binds the 64x64 skin texture.
    @Inject(method = "renderFirstPersonArm", at = @At("HEAD"))
    public void onRenderFirstPersonArm(EntityPlayer player, CallbackInfo ci) {
        // Other EntityPlayer types have no skin location, so their arm keeps the current model and
        // texture.
        if (player instanceof AbstractClientPlayer) {
            AbstractClientPlayer acp = (AbstractClientPlayer) player;
            updateModels(acp);
            // When no 64x64 texture can be found, the texture vanilla already bound stays in use.
            if (this.field_77045_g instanceof ModelPlayer) {
                ResourceLocation rl = btb$get64(acp.func_110306_p());
                if (rl != null) {
                    Minecraft.func_71410_x().func_110434_K().func_110577_a(rl);
                }
            }
        }
    }

    // Shifts the held item after the arm's postRender when the slim model is in use.
    @Inject(method = {
            "renderEquippedItems(Lnet/minecraft/client/entity/AbstractClientPlayer;F)V",
            "localRenderSpecials(Lnet/minecraft/client/entity/AbstractClientPlayer;F)V"
    }, at = @At(value = "INVOKE", target = "Lnet/minecraft/client/model/ModelRenderer;postRender(F)V", ordinal = 1, shift = At.Shift.AFTER))
    public void onRenderEquippedItem(AbstractClientPlayer p, float f, CallbackInfo ci) {
        // Only the slim model gets the shift; the classic and default models keep vanilla item
        // placement.
        if (this.field_77045_g == this.modelPlayerAlex) {
            // 0.03125 is half the 0.0625 scale used to render model parts, so the item moves half
            // that unit up and then half to the left.
            float factor = 0.03125F;
            GL11.glTranslatef(0.0F, factor, 0.0F);
            GL11.glTranslatef(-factor, 0.0F, 0.0F);
        }
    }

    // Renders the right arm's overlay layer after the first-person arm.
    @Inject(method = "renderFirstPersonArm", at = @At("TAIL"))
    public void onRenderFirstPersonArmTail(EntityPlayer p, CallbackInfo ci) {
        // The default model has no overlay layer, so nothing extra is drawn for it.
        if (this.field_77109_a instanceof ModelPlayer) {
            ((ModelPlayer) this.field_77109_a).bipedRightArmwear.func_78785_a(0.0625F);
        }
    }

    @Unique
    private void updateModels(AbstractClientPlayer player) {
        // Must come first so a cache built under an older registry generation is never read.
        btb$syncCacheGeneration();

        ResourceLocation skin = player.func_110306_p();
        // A player with no skin location always gets the default model, and nothing is cached.
        if (skin == null) {
            resetToDefault();
            return;
        }

        ModelBiped cached = btb$skinModelCache.get(skin);
        if (cached != null) {
            // A cache hit skips the registry and texture lookups entirely; get also marks the
            // entry as most recently used.
            this.field_77045_g = cached;
            this.field_77109_a = cached;
            return;
        }

        String hash = SkinSlimRegistry.extractHash(skin);
        Boolean verdict = SkinSlimRegistry.get(hash);
        if (verdict != null) {
            // A known slim/classic verdict still needs a 64x64 texture.
            if (btb$get64(skin) == null) {
                // The holder is looked up here so fallback can decide whether the default model
                // may be cached.
                btb$fallbackToDefault(skin, btb$holderFor(skin));
                return;
            }
            ModelBiped chosen = verdict ? modelPlayerAlex : modelPlayerSteve;
            btb$cacheModel(skin, chosen);
            this.field_77045_g = chosen;
            this.field_77109_a = chosen;
            return;
        }

        // No verdict: decide from the downloaded skin image.
        ISlimSkinHolder holder = btb$holderFor(skin);
        // All three checks are needed: a holder, a 64x64 flag from it, and an actual 64x64
        // texture; a skin still downloading fails one of them.
        if (holder != null && holder.btb$is64x64Skin() && btb$get64(skin) != null) {
            ModelBiped chosen = holder.btb$isSlimSkin() ? modelPlayerAlex : modelPlayerSteve;
            btb$cacheModel(skin, chosen);
            this.field_77045_g = chosen;
            this.field_77109_a = chosen;
            return;
        }
        // Reached both when no holder was found and when the skin is not 64x64 or lacks a texture.
        btb$fallbackToDefault(skin, holder);
    }

    @Unique
    private ISlimSkinHolder btb$holderFor(ResourceLocation skin) {
        ITextureObject tex = Minecraft.func_71410_x().func_110434_K().func_110581_b(skin);
        // Textures not loaded through ThreadDownloadImageData carry no image buffer to inspect.
        if (!(tex instanceof ThreadDownloadImageData)) return null;
        return btb$unwrapHolder(((AccessorThreadDownloadImageData) (ThreadDownloadImageData) tex).getImageBuffer());
    }

    @Unique
    private void btb$fallbackToDefault(ResourceLocation skin, ISlimSkinHolder holder) {
        // Only a processed skin known not to be 64x64 is cached with the default model.
        if (skin != null && holder != null && holder.btb$isProcessed() && !holder.btb$is64x64Skin()) {
            btb$cacheModel(skin, defaultModel);
        }
        resetToDefault();
    }

    @Unique
    private void btb$cacheModel(ResourceLocation skin, ModelBiped model) {
        btb$skinModelCache.put(skin, model);
        // The map is in access order, so the iterator's first entry is the least recently used;
        // with 513 entries one is removed, leaving 512.
        while (btb$skinModelCache.size() > BTB_MAX_MODEL_CACHE_ENTRIES) {
            Iterator<Map.Entry<ResourceLocation, ModelBiped>> it = btb$skinModelCache.entrySet().iterator();
            if (!it.hasNext()) break;
            it.next();
            it.remove();
        }
    }

    @Unique
    private void btb$syncCacheGeneration() {
        int current = SkinSlimRegistry.getGeneration();
        // Any change, up or down, drops every cached choice, since slim verdicts may have changed.
        if (current != btb$skinCacheGeneration) {
            btb$skinModelCache.clear();
            btb$skinCacheGeneration = current;
        }
    }

    /**
     * Per-class cache of the non-primitive declared fields searched by {@link #btb$unwrapHolder}, so the
     * reflection lookup runs once per image buffer class.
     */
    @Unique
    private static final ConcurrentMap<Class<?>, Field[]> BTB_FIELD_CACHE
            = new ConcurrentHashMap<>();

    @Unique
    private static ISlimSkinHolder btb$unwrapHolder(Object imageBuffer) {
        // A texture without a buffer yields no holder, which callers treat as a skin not yet
        // decided.
        if (imageBuffer == null) return null;
        // The buffer may itself be the holder.
        if (imageBuffer instanceof ISlimSkinHolder) return (ISlimSkinHolder) imageBuffer;
        Class<?> cls = imageBuffer.getClass();
        // Two threads may both miss and build the array; the later put replaces the earlier one
        // with the same fields.
        Field[] fields = BTB_FIELD_CACHE.get(cls);
        if (fields == null) {
            List<Field> acc = new ArrayList<>();
            for (Field f : cls.getDeclaredFields()) {
                // Primitive fields cannot hold an ISlimSkinHolder, so they are never read.
                if (f.getType().isPrimitive()) continue;
                // Declared fields may be private; without this f.get below would throw and the
                // field would be skipped.
                f.setAccessible(true);
                acc.add(f);
            }
            fields = acc.toArray(new Field[0]);
            BTB_FIELD_CACHE.put(cls, fields);
        }
        // Otherwise look for a wrapped holder in the buffer's fields.
        for (Field f : fields) {
            try {
                // A field that cannot be read is skipped and the search goes on; the first holder
                // found in declared-field order is returned.
                Object value = f.get(imageBuffer);
                if (value instanceof ISlimSkinHolder) return (ISlimSkinHolder) value;
            } catch (Exception ignore) {}
        }
        return null;
    }

    @Unique
    private void resetToDefault() {
        // Used for null skins and undecidable skins, so vanilla rendering applies with both fields
        // kept in step.
        this.field_77045_g = defaultModel;
        this.field_77109_a = defaultModel;
    }

    // Uses the 64x64 skin texture for the body while a ModelPlayer is active.
    @Inject(
            method = "getEntityTexture(Lnet/minecraft/client/entity/AbstractClientPlayer;)Lnet/minecraft/util/ResourceLocation;",
            at = @At("HEAD"),
            cancellable = true
    )
    private void btb$bodyTexture(AbstractClientPlayer player, CallbackInfoReturnable<ResourceLocation> cir) {
        // When no 64x64 texture is available the return value is left unset and vanilla's texture
        // is used.
        if (this.field_77045_g instanceof ModelPlayer) {
            ResourceLocation rl = btb$get64(player.func_110306_p());
            if (rl != null) cir.setReturnValue(rl);
        }
    }

    @Unique
    private ResourceLocation btb$get64(ResourceLocation skin) {
        if (skin == null) return null;
        // The cache is consulted first, so a skin image is converted into a texture only once.
        ResourceLocation cached = ClientSkinTextureCache.INSTANCE.get(skin);
        if (cached != null) return cached;
        ITextureObject tex = Minecraft.func_71410_x().func_110434_K().func_110581_b(skin);
        if (!(tex instanceof ThreadDownloadImageData)) return null;
        ISlimSkinHolder holder = btb$unwrapHolder(((AccessorThreadDownloadImageData) (ThreadDownloadImageData) tex).getImageBuffer());
        if (holder == null) return null;
        // A holder that has not produced a 64x64 image yet gives null, and callers keep the
        // vanilla texture.
        BufferedImage img = holder.btb$get64x64Image();
        if (img == null) return null;
        return ClientSkinTextureCache.INSTANCE.getOrCreate(skin, img);
    }
}

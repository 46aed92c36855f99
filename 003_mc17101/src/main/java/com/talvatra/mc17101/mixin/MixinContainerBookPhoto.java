/*
 * Pins a photograph to a book on a plain left-click. The cursor must hold a ModItems.PHOTO_ITEM
 * whose tag has PhotoID, and the clicked slot must hold exactly one Items.field_151099_bA that the
 * slot still accepts; BookPhotos.attach then puts the photo on the book's first blank page. On
 * success the cursor is emptied, the slot is marked changed and a null return is set, which
 * cancels the original slotClick. Any failed check returns early, so the original click runs
 * unchanged.
 */
package com.talvatra.mc17101.mixin;

import com.talvatra.mc17101.core.BookPhotos;
import com.talvatra.mc17101.item.ModItems;

import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.init.Items;
import net.minecraft.inventory.Container;
import net.minecraft.inventory.Slot;
import net.minecraft.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(Container.class)
public abstract class MixinContainerBookPhoto {

    @Inject(method = "slotClick", at = @At("HEAD"), cancellable = true)
    private void btb$pinPhotographToBook(int slotId, int clickedButton, int mode, EntityPlayer player, CallbackInfoReturnable<ItemStack> cir) {
        if (mode != 0 || clickedButton != 0 || slotId < 0 || player == null) return;

        ItemStack cursor = player.field_71071_by.func_70445_o();
        if (cursor == null || cursor.func_77973_b() != ModItems.PHOTO_ITEM) return;

        if (!cursor.func_77942_o() || !cursor.func_77978_p().func_74764_b("PhotoID")) return;

        Container container = (Container)(Object)this;
        // Ids at or past the size of field_75151_b fall through here, before func_75139_a is
        // called.
        if (slotId >= container.field_75151_b.size()) return;

        Slot slot = container.func_75139_a(slotId);
        if (slot == null) return;

        ItemStack book = slot.func_75211_c();
        if (book == null || book.func_77973_b() != Items.field_151099_bA || book.field_77994_a != 1) return;
        if (!slot.func_75214_a(book)) return;

        int page = BookPhotos.firstBlankPage(book);
        if (page < 0) return;

        BookPhotos.attach(book, page, cursor);
        player.field_71071_by.func_70437_b(null);
        slot.func_75218_e();
        cir.setReturnValue(null);
    }
}

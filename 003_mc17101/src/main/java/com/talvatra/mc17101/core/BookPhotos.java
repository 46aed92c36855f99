package com.talvatra.mc17101.core;

import com.talvatra.mc17101.item.ModItems;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraft.item.ItemStack;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.nbt.NBTTagList;
import net.minecraft.nbt.NBTTagString;

/*
 * Photos pinned to the pages of a book. Each pinned photo is one compound in a list
 * under the book tag's {@code BTBPhotos} key, holding the page it sits on, the photo's
 * ID and, when present, its photographer, who it features and when it was taken.
 */
public final class BookPhotos {

    public static final String TAG = "BTBPhotos";

    /** Trimmed text length up to which a page still counts as free for a photo. */
    private static final int CAPTION_BUDGET_CHARS = 80;

    /** Most pages a book is grown to when a fresh page is appended. */
    private static final int MAX_PAGES = 99;

    /** Keys of one pinned-photo entry in the book's list. */
    private static final String KEY_PAGE = "Page";
    private static final String KEY_ID = "ID";
    private static final String KEY_PHOTOGRAPHER = "By";
    private static final String KEY_FEATURING = "In";
    private static final String KEY_TAKEN = "At";

    /* Keys of the photo item's own tag. */
    private static final String PHOTO_NBT_ID = "PhotoID";
    private static final String PHOTO_NBT_PHOTOGRAPHER = "Photographer";
    private static final String PHOTO_NBT_FEATURING = "Featuring";
    private static final String PHOTO_NBT_TIMESTAMP = "Timestamp";

    private BookPhotos() {
    }

    /**
     * One photo pinned to a page of a book.
     */
    public static final class Pinned {

        public final int page;
        public final long id;
        public final String photographer;
        public final String featuring;
        public final long taken;

        Pinned(int page, long id, String photographer, String featuring, long taken) {
            this.page = page;
            this.id = id;
            this.photographer = photographer;
            this.featuring = featuring;
            this.taken = taken;
        }

        NBTTagCompound toTag() {
            // Empty text and a zero timestamp are left out. read returns "" and 0 for absent keys,
            // so a round trip keeps the same values.
            NBTTagCompound entry = new NBTTagCompound();
            entry.func_74768_a(KEY_PAGE, page);
            entry.func_74772_a(KEY_ID, id);
            if (photographer != null && !photographer.isEmpty()) {
                entry.func_74778_a(KEY_PHOTOGRAPHER, photographer);
            }
            if (featuring != null && !featuring.isEmpty()) {
                entry.func_74778_a(KEY_FEATURING, featuring);
            }
            if (taken != 0L) {
                entry.func_74772_a(KEY_TAKEN, taken);
            }
            return entry;
        }
    }

    /**
     * Every photo pinned to the book, in stored order; empty (never null) when there are none.
     * Entries without an ID are skipped.
     */
    public static List<Pinned> read(ItemStack book) {
        List<Pinned> result = new ArrayList<Pinned>();
        if (book == null || !book.func_77942_o()) {
            return result;
        }
        // Type 10 selects compound entries. A missing key yields an empty list.
        NBTTagList list = book.func_77978_p().func_150295_c(TAG, 10);
        for (int i = 0; i < list.func_74745_c(); i++) {
            NBTTagCompound entry = list.func_150305_b(i);
            // An entry without an ID is dropped. A missing page reads as 0.
            if (!entry.func_74764_b(KEY_ID)) {
                continue;
            }
            result.add(new Pinned(entry.func_74762_e(KEY_PAGE), entry.func_74763_f(KEY_ID),
                    entry.func_74779_i(KEY_PHOTOGRAPHER), entry.func_74779_i(KEY_FEATURING),
                    entry.func_74763_f(KEY_TAKEN)));
        }
        return result;
    }

    /**
     * The photo pinned to the given page, or {@code null} when there is none.
     */
    public static Pinned onPage(ItemStack book, int page) {
        // attach only appends, so one page can hold several entries. The first in stored order is
        // returned.
        for (Pinned pinned : read(book)) {
            if (pinned.page == page) {
                return pinned;
            }
        }
        return null;
    }

    public static boolean hasAny(ItemStack book) {
        return !read(book).isEmpty();
    }

    /** The highest page with a photo on it, {@code -1} when there is none. */
    public static int highestPinnedPage(ItemStack book) {
        // With no photos this stays -1, so padPagesForPhotos adds nothing.
        int highest = -1;
        for (Pinned pinned : read(book)) {
            if (pinned.page > highest) {
                highest = pinned.page;
            }
        }
        return highest;
    }

    /**
     * Appends empty pages until every page with a pinned photo exists, but never beyond
     * {@code maxPages} pages.
     */
    public static void padPagesForPhotos(NBTTagList pages, ItemStack book, int maxPages) {
        if (pages == null) {
            return;
        }
        int highest = highestPinnedPage(book);
        // With highest 5, 3 pages and maxPages 50, pages 3 to 5 are added to reach 6. maxPages
        // caps growth even when a photo sits higher.
        while (pages.func_74745_c() <= highest && pages.func_74745_c() < maxPages) {
            pages.func_74742_a(new NBTTagString(""));
        }
    }

    /**
     * The IDs of all pinned photos, in ascending order.
     */
    public static List<Long> sortedIds(ItemStack book) {
        List<Long> ids = new ArrayList<Long>();
        for (Pinned pinned : read(book)) {
            ids.add(Long.valueOf(pinned.id));
        }
        // Stored order is not kept.
        Collections.sort(ids);
        return ids;
    }

    /**
     * The first page without a photo whose trimmed text is at most {@code CAPTION_BUDGET_CHARS}
     * long. A book without pages gets a first one; when no page fits, a fresh page is appended
     * while the book has fewer than {@code MAX_PAGES}. {@code -1} when nothing fits.
     */
    public static int firstBlankPage(ItemStack book) {
        if (book == null) {
            return -1;
        }
        if (!book.func_77942_o()) {
            // Not read-only: this may create the tag and append a page.
            book.func_77982_d(new NBTTagCompound());
        }
        // Type 8 selects string pages. The list may be fresh and not yet in the tag, so it is
        // stored back after each append.
        NBTTagList pages = book.func_77978_p().func_150295_c("pages", 8);
        // A book without pages gets its first one.
        if (pages.func_74745_c() == 0) {
            pages.func_74742_a(new NBTTagString(""));
            book.func_77978_p().func_74782_a("pages", pages);
            return 0;
        }
        for (int page = 0; page < pages.func_74745_c(); page++) {
            // onPage reads the whole photo list on every pass, so cost grows with pages times
            // photos.
            if (onPage(book, page) != null) {
                continue;
            }
            // A short caption still fits. Text longer than 80 trimmed characters makes the page
            // unusable.
            if (pages.func_150307_f(page).trim().length() <= CAPTION_BUDGET_CHARS) {
                return page;
            }
        }
        // Otherwise append a fresh page if there is room.
        if (pages.func_74745_c() < MAX_PAGES) {
            pages.func_74742_a(new NBTTagString(""));
            book.func_77978_p().func_74782_a("pages", pages);
            // Index of the new page, e.g. 12 after growing from 12 to 13 pages.
            return pages.func_74745_c() - 1;
        }
        return -1;
    }

    /**
     * The first page below {@code pageCount} with no photo pinned to it, or {@code -1} when
     * every one of them has one.
     */
    public static int firstFreePage(ItemStack book, int pageCount) {
        // A pageCount of 0 or less returns -1.
        for (int page = 0; page < pageCount; page++) {
            if (onPage(book, page) == null) {
                return page;
            }
        }
        return -1;
    }

    /**
     * Pins {@code photo} to page {@code page}: its ID and whichever of photographer, featuring
     * and timestamp it has. A photo without an ID is ignored.
     */
    public static void attach(ItemStack book, int page, ItemStack photo) {
        if (book == null || photo == null || !photo.func_77942_o()) {
            return;
        }
        NBTTagCompound placedTag = photo.func_77978_p();
        if (!placedTag.func_74764_b(PHOTO_NBT_ID)) {
            return;
        }
        // Copied field by field so the book entry uses its own short keys, not the photo's keys.
        NBTTagCompound entry = new NBTTagCompound();
        entry.func_74768_a(KEY_PAGE, page);
        entry.func_74772_a(KEY_ID, placedTag.func_74763_f(PHOTO_NBT_ID));
        if (placedTag.func_74764_b(PHOTO_NBT_PHOTOGRAPHER)) {
            entry.func_74778_a(KEY_PHOTOGRAPHER, placedTag.func_74779_i(PHOTO_NBT_PHOTOGRAPHER));
        }
        if (placedTag.func_74764_b(PHOTO_NBT_FEATURING)) {
            entry.func_74778_a(KEY_FEATURING, placedTag.func_74779_i(PHOTO_NBT_FEATURING));
        }
        if (placedTag.func_74764_b(PHOTO_NBT_TIMESTAMP)) {
            entry.func_74772_a(KEY_TAKEN, placedTag.func_74763_f(PHOTO_NBT_TIMESTAMP));
        }
        if (!book.func_77942_o()) {
            book.func_77982_d(new NBTTagCompound());
        }
        NBTTagList list = book.func_77978_p().func_150295_c(TAG, 10);
        // Appended without looking at the page. An earlier photo on the same page stays, and
        // onPage keeps returning it.
        list.func_74742_a(entry);
        // Stored back because the list may have been created fresh by the lookup.
        book.func_77978_p().func_74782_a(TAG, list);
    }

    /**
     * Removes the photo from page {@code page} and returns it as a photo item carrying its ID
     * and whichever other fields were recorded. {@code null} when no photo was pinned there.
     */
    public static ItemStack detach(ItemStack book, int page) {
        Pinned pinned = onPage(book, page);
        if (pinned == null) {
            return null;
        }
        // Rebuilt from read, so only the first entry on this page is removed, and
        // entries without an ID are dropped.
        NBTTagList kept = new NBTTagList();
        boolean removed = false;
        for (Pinned entry : read(book)) {
            if (!removed && entry.page == page) {
                removed = true;
                continue;
            }
            kept.func_74742_a(entry.toTag());
        }
        // setList removes the key entirely when nothing remains.
        setList(book, kept);

        ItemStack photo = new ItemStack(ModItems.PHOTO_ITEM);
        NBTTagCompound tag = new NBTTagCompound();
        tag.func_74772_a(PHOTO_NBT_ID, pinned.id);
        if (pinned.photographer != null && !pinned.photographer.isEmpty()) {
            tag.func_74778_a(PHOTO_NBT_PHOTOGRAPHER, pinned.photographer);
        }
        if (pinned.featuring != null && !pinned.featuring.isEmpty()) {
            tag.func_74778_a(PHOTO_NBT_FEATURING, pinned.featuring);
        }
        if (pinned.taken != 0L) {
            tag.func_74772_a(PHOTO_NBT_TIMESTAMP, pinned.taken);
        }
        photo.func_77982_d(tag);
        return photo;
    }

    /**
     * Moves pinned photos to new pages by their IDs. A photo takes the page of the first
     * entry with its ID whose page lies in {@code [0, pageCount)}; without one it keeps its page.
     *
     * @param ids   photo IDs
     * @param pages the new page for each of those IDs, respectively
     * @param pageCount the number of pages a new page must lie below
     */
    public static void repage(ItemStack book, long[] ids, int[] pages, int pageCount) {
        // Mismatched array lengths leave the book unchanged.
        if (book == null || ids == null || pages == null || ids.length != pages.length) {
            return;
        }
        NBTTagList rebuilt = new NBTTagList();
        for (Pinned pinned : read(book)) {
            int page = pinned.page;
            for (int i = 0; i < ids.length; i++) {
                // An out-of-range target is passed over and the next entry with the same ID is
                // tried.
                if (ids[i] == pinned.id && pages[i] >= 0 && pages[i] < pageCount) {
                    page = pages[i];
                    break;
                }
            }
            // Rebuilding through read and toTag drops ID-less entries and omits empty optional
            // fields.
            rebuilt.func_74742_a(new Pinned(page, pinned.id, pinned.photographer, pinned.featuring, pinned.taken)
                    .toTag());
        }
        setList(book, rebuilt);
    }

    /** Removes every pinned photo from the book. */
    public static void strip(ItemStack book) {
        if (book == null || !book.func_77942_o()) {
            return;
        }
        book.func_77978_p().func_82580_o(TAG);
    }

    /**
     * Copies the photos pinned to {@code serverBook} into {@code rebuiltTag}, if there are any.
     */
    public static void carryOver(NBTTagCompound rebuiltTag, ItemStack serverBook) {
        if (rebuiltTag == null || serverBook == null || !serverBook.func_77942_o()) {
            return;
        }
        NBTTagList list = serverBook.func_77978_p().func_150295_c(TAG, 10);
        // Only a non-empty list is written. Otherwise rebuiltTag keeps whatever it held under TAG.
        if (list.func_74745_c() > 0) {
            rebuiltTag.func_74782_a(TAG, list.func_74737_b());
        }
    }

    private static void setList(ItemStack book, NBTTagList list) {
        if (!book.func_77942_o()) {
            book.func_77982_d(new NBTTagCompound());
        }
        // A book without photos carries no TAG key at all, rather than an empty list.
        if (list.func_74745_c() == 0) {
            book.func_77978_p().func_82580_o(TAG);
        } else {
            book.func_77978_p().func_74782_a(TAG, list);
        }
    }

}

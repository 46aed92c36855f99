package com.talvatra.mc17101.client.gui;

import com.talvatra.mc17101.client.ClientPhotoManager;
import com.talvatra.mc17101.core.BookPhotos;
import com.talvatra.mc17101.core.network.NetworkHandler;
import com.talvatra.mc17101.network.MessageBookPhoto;
import com.talvatra.mc17101.network.MessageLecternAction;
import com.talvatra.mc17101.network.MessageUpdateBook;
import com.talvatra.mc17101.tileentity.TileEntityLectern;

import cpw.mods.fml.relauncher.Side;
import cpw.mods.fml.relauncher.SideOnly;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiButton;
import net.minecraft.client.gui.GuiScreen;
import net.minecraft.client.gui.GuiTextField;
import net.minecraft.client.renderer.Tessellator;
import net.minecraft.client.resources.I18n;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.event.ClickEvent;
import net.minecraft.init.Items;
import net.minecraft.item.ItemStack;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.nbt.NBTTagList;
import net.minecraft.nbt.NBTTagString;
import net.minecraft.network.play.client.C09PacketHeldItemChange;
import net.minecraft.util.ChatAllowedCharacters;
import net.minecraft.util.ChatComponentText;
import net.minecraft.util.ChatComponentTranslation;
import net.minecraft.util.MathHelper;
import net.minecraft.util.ResourceLocation;
import net.minecraft.world.World;

import org.lwjgl.input.Keyboard;
import org.lwjgl.opengl.GL11;

/**
 * Improved Book GUI - Book and Quill and Signed Book.
 *
 * Edits a writable book held in the hotbar (page insert/delete, photo pages,
 * signing, .txt export/import) or shows a signed book read-only. Export is
 * available in every state; the player is prompted for a file name, prefilled
 * with the book's title.
 *
 * Also opened on a {@link TileEntityLectern} via {@link #forLectern}: the book
 * is read-only there, page changes are sent as MessageLecternAction so the
 * lectern's shared page moves, and the GUI follows the lectern's page back.
 */
@SideOnly(Side.CLIENT)
public final class ImprovedBookGui extends GuiScreen {

    private static final ResourceLocation BOOK_TEXTURE = new ResourceLocation("textures/gui/book.png");

    // Layout constants
    private static final int BOOK_IMAGE_WIDTH = 192;
    private static final int BOOK_IMAGE_HEIGHT = 192;
    private static final int MAX_PAGE_WIDTH = 116;
    private static final int MAX_LINES_PER_PAGE = 13;
    private static final int MAX_TITLE_LENGTH = 16;

    // Button IDs
    private static final int BUTTON_ID_DONE = 0;
    private static final int BUTTON_ID_PREV_PAGE = 1;
    private static final int BUTTON_ID_NEXT_PAGE = 2;
    private static final int BUTTON_ID_SIGN = 3;
    private static final int BUTTON_ID_FINALIZE = 4;
    private static final int BUTTON_ID_CANCEL = 5;
    private static final int BUTTON_ID_INSERT_BEFORE = 6;
    private static final int BUTTON_ID_INSERT_AFTER = 7;
    private static final int BUTTON_ID_DELETE = 8;
    private static final int BUTTON_ID_EXPORT = 9;
    private static final int BUTTON_ID_IMPORT = 10;
    private static final int BUTTON_ID_REMOVE_PHOTO = 11;
    private static final int BUTTON_ID_TAKE_BOOK = 12;

    /**
     * Text lines the page photo covers.
     */
    private static final int PHOTO_LINES = 9;

    /**
     * Pixel gap between the photo and the text below it.
     */
    private static final int PHOTO_CAPTION_GAP = 2;

    // Text rendering constants
    private static final int LINE_HEIGHT = 9;
    private static final int TEXT_AREA_LEFT_PADDING = 36;
    private static final int TEXT_AREA_TOP_PADDING = 34;
    /** Vertical offset for the whole GUI */
    private static final int GUI_TOP_OFFSET = 2;

    // Book limits
    private static final int MAX_PAGES = 99;
    // Per-page character ceiling.
    private static final int MAX_PAGE_LENGTH_CHARS = 320;
    /**
     * Ticks per blink phase: the cursor shows for 6 ticks, then hides for 6.
     */
    private static final int CURSOR_BLINK_RATE = 6;

    // State
    private final EntityPlayer player;
    private final ItemStack bookStack;
    private final int openedHotbarSlot;
    /** The book state last sent to the server; a held stack matching it (ignoring photos) still counts as this GUI's book. */
    private ItemStack lastAcceptedBookState;
    private final List<String> bookPages = new ArrayList<String>();
    /**
     * Always within bookPages, which never drops below one page.
     */
    private int currentPage = 0;
    private int cursorPosition = 0; // Character position within current page text
    private int updateCounter = 0;

    // Cached wrapped lines for current page (populated by recalculateLines)
    private List<String> cachedLines = new ArrayList<String>();
    /**
     * Parallel to cachedLines: entry i is the page-text index where line i begins.
     * recalculateLines must rebuild both after every change to the page text or currentPage.
     */
    private List<Integer> cachedLineStartIndices = new ArrayList<Integer>();

    // Button references (needed to toggle visibility based on mode)
    private GuiButton buttonDone;
    private GuiButton buttonSign;
    private GuiButton buttonNextPage;
    private GuiButton buttonPrevPage;
    // Page management (quill book only).
    private GuiButton buttonInsertBefore;
    private GuiButton buttonInsertAfter;
    private GuiButton buttonDelete;
    // Text export/import.
    private GuiButton buttonExport;
    private GuiButton buttonImport;
    /**
     * "x" beside the page's top-right corner while the current page has a
     * photo; detaches that photo from the page.
     */
    private GuiButton buttonRemovePhoto;

    private boolean signingMode = false;

    /**
     * When true, the in-GUI export-name prompt (a scrim + name field, drawn
     * over the book) is up; export is confirmed by Enter / cancelled by Escape.
     */
    private boolean exportNaming = false;
    /**
     * Null until the first export, and created anew on every export.
     */
    private GuiTextField exportNameInput;

    // State for signing.
    private boolean bookSigned = false;
    /**
     * True when this GUI has local changes that haven't been sent to the
     * server yet; they are flushed when the GUI closes.
     */
    private boolean modified = false;
    private GuiTextField titleInput;
    private GuiButton buttonFinalize;
    private GuiButton buttonCancel;

    /** False for signed books and for lectern books. */
    private boolean canEdit = true;

    // Lectern mode. Null when opened from the hotbar; non-null when opened on a
    // TileEntityLectern (see forLectern()). The book is read-only, page changes are sent
    // as MessageLecternAction, and the GUI closes when the lectern is gone, its book
    // changed, or the player is out of reach.
    private final TileEntityLectern lectern;
    /** The lectern's book as it was when the GUI opened, compared against to detect it being replaced. */
    private final ItemStack lecternBookRef;
    /** Squared reach distance to the lectern's center. */
    private static final double LECTERN_REACH_SQ = 64.0D;

    /**
     * Page this GUI sent to the lectern that the lectern hasn't reported back
     * yet, so followLecternPage() doesn't jump back to a stale page meanwhile.
     * -1 when nothing is pending.
     */
    private int lecternPagePending = -1;
    /** How many ticks lecternPagePending has waited without a matching confirmation. */
    private int lecternPendingTicks;
    /** Stop waiting for a confirmation after this many ticks (~2 seconds). */
    private static final int LECTERN_PENDING_TIMEOUT_TICKS = 40;
    /** Lectern-only: takes the book off the stand (BUTTON_ID_TAKE_BOOK). */
    private GuiButton buttonTakeBook;

    /** While the player is active, the held slot is resent to the server at most this often. */
    private static final long IDLE_PING_INTERVAL_MILLIS = 30_000L;
    private long lastInputMillis;
    private long lastIdlePingMillis;

    /**
     * GUI for a book held in the hotbar.
     *
     * @param player    the holder
     * @param bookStack the held book stack
     */
    public ImprovedBookGui(EntityPlayer player, ItemStack bookStack) {
        this(player, bookStack, null);
    }

    /**
     * GUI over a {@link TileEntityLectern}'s book; see the field documentation
     * on {@link #lectern}.
     */
    public static ImprovedBookGui forLectern(EntityPlayer player, TileEntityLectern lectern) {
        return new ImprovedBookGui(player, lectern.getBook(), lectern);
    }

    private ImprovedBookGui(EntityPlayer player, ItemStack bookStack, TileEntityLectern lectern) {
        this.player = player;
        this.lectern = lectern;
        this.lecternBookRef = lectern == null ? null : bookStack;
        // A lectern's book is only viewed through a copy.
        this.bookStack = lectern == null ? bookStack : bookStack.func_77946_l();
        // -1 on a lectern; liveBookStack ignores slots outside 0 to 8.
        this.openedHotbarSlot = lectern == null ? player.field_71071_by.field_70461_c : -1;
        // Baseline for isOriginalBookStillHeld before anything has been sent.
        this.lastAcceptedBookState = this.bookStack.func_77946_l();
        if (this.bookStack.func_77973_b() == Items.field_151164_bB || lectern != null) {
            this.canEdit = false; // Signed book or lectern book
        }

        // Must run after lectern and openedHotbarSlot are set, because the photo padding reads
        // liveBookStack(), which depends on both.
        this.loadBookPages();
        if (lectern != null) {
            // Clamped because the lectern's page can exceed this book's pages. size() - 1 is at
            // least 0, since loadBookPages keeps one page.
            this.currentPage = MathHelper.func_76125_a(lectern.getPage(), 0, this.bookPages.size() - 1);
        }
    }

    /** True when this GUI shows a lectern's book. */
    public boolean isOnLectern() {
        return lectern != null;
    }

    /** The page currently shown. */
    public int getCurrentPage() {
        return currentPage;
    }

    @Override
    public void func_73866_w_() {
        // Cleared first, so repeated calls don't add the buttons twice.
        this.field_146292_n.clear();
        Keyboard.enableRepeatEvents(true);

        this.recalculateLines();
        // The cursor starts at the end of the current page.
        this.cursorPosition = getCurrentPageText().length();

        // Title input (only used in sign mode).
        int midX = (this.field_146294_l - BOOK_IMAGE_WIDTH) / 2;
        // The book sits a fixed 2 px from the top rather than centered vertically; every vertical
        // position below is relative to it.
        int midY = GUI_TOP_OFFSET;
        this.titleInput = new GuiTextField(this.field_146289_q,
                midX + TEXT_AREA_LEFT_PADDING, midY + 62, MAX_PAGE_WIDTH, 12);
        this.titleInput.func_146193_g(0);
        this.titleInput.func_146204_h(0x707070);
        this.titleInput.func_146185_a(false);
        this.titleInput.func_146203_f(MAX_TITLE_LENGTH);
        this.titleInput.func_146180_a(this.bookStack.func_82837_s() ? this.bookStack.func_82833_r() : "");

        // Sign-mode buttons (shown only while signing).
        this.buttonFinalize = new GuiButton(BUTTON_ID_FINALIZE, this.field_146294_l / 2 - 100, midY + 196,
                98, 20, I18n.func_135052_a("book.finalizeButton"));
        this.buttonCancel = new GuiButton(BUTTON_ID_CANCEL, this.field_146294_l / 2 + 2, midY + 196,
                98, 20, I18n.func_135052_a("gui.cancel"));
        this.field_146292_n.add(this.buttonFinalize);
        this.field_146292_n.add(this.buttonCancel);

        // Sign and Done share one row; Export/Import sit beneath them.
        this.buttonSign = new GuiButton(BUTTON_ID_SIGN, this.field_146294_l / 2 - 100, midY + 196,
                98, 20, I18n.func_135052_a("book.signButton"));
        this.buttonDone = new GuiButton(BUTTON_ID_DONE, this.field_146294_l / 2 + 2, midY + 196,
                98, 20, I18n.func_135052_a("gui.done"));
        this.buttonPrevPage = new NextPageButton(BUTTON_ID_PREV_PAGE, midX + 38, midY + 154, false);
        this.buttonNextPage = new NextPageButton(BUTTON_ID_NEXT_PAGE, midX + 120, midY + 154, true);
        this.field_146292_n.add(this.buttonSign);
        this.field_146292_n.add(this.buttonDone);
        this.field_146292_n.add(this.buttonPrevPage);
        this.field_146292_n.add(this.buttonNextPage);

        // Shares its position with Sign; the two never show together, because a lectern book can't
        // be edited.
        this.buttonTakeBook = new GuiButton(BUTTON_ID_TAKE_BOOK, this.field_146294_l / 2 - 100, midY + 196,
                98, 20, TextFit.fit(this.field_146289_q, I18n.func_135052_a("lectern.take_book"), 98));
        // Shown only on a lectern, to players allowed to edit.
        this.field_146292_n.add(this.buttonTakeBook);

        // Page management, left of the page.
        this.buttonInsertBefore = new GuiButton(BUTTON_ID_INSERT_BEFORE, midX - 24, midY + 20, 20, 20, "+<");
        this.buttonInsertAfter = new GuiButton(BUTTON_ID_INSERT_AFTER, midX - 24, midY + 45, 20, 20, "+>");
        this.buttonDelete = new GuiButton(BUTTON_ID_DELETE, midX - 24, midY + 70, 20, 20, "-");
        this.field_146292_n.add(this.buttonInsertBefore);
        this.field_146292_n.add(this.buttonInsertAfter);
        this.field_146292_n.add(this.buttonDelete);

        this.buttonExport = new GuiButton(BUTTON_ID_EXPORT, this.field_146294_l / 2 - 100, midY + 218,
                98, 20, TextFit.fit(this.field_146289_q, I18n.func_135052_a("book.export"), 98));
        this.buttonImport = new GuiButton(BUTTON_ID_IMPORT, this.field_146294_l / 2 + 2, midY + 218,
                98, 20, TextFit.fit(this.field_146289_q, I18n.func_135052_a("book.import"), 98));
        this.field_146292_n.add(this.buttonExport);
        this.field_146292_n.add(this.buttonImport);

        // Beside the page's top-right corner; shown only while
        // the current page has a photo (currentPagePhoto, below).
        this.buttonRemovePhoto = new GuiButton(BUTTON_ID_REMOVE_PHOTO, midX + BOOK_IMAGE_WIDTH + 4, midY + 20, 20, 20, "x");
        this.field_146292_n.add(this.buttonRemovePhoto);

        this.updateButtons();
    }

    /**
     * Shows/hides buttons for the current mode and state.
     */
    private void updateButtons() {
        boolean norm = !this.signingMode;

        this.buttonDone.field_146125_m = norm;
        this.buttonSign.field_146125_m = norm && this.canEdit;
        this.buttonTakeBook.field_146125_m = norm && this.lectern != null && this.player.field_71075_bZ.field_75099_e;
        this.buttonPrevPage.field_146125_m = norm && this.currentPage > 0;
        // Next stays visible on the last page of an editable book with fewer than 99 pages;
        // pressing it there appends an empty page.
        this.buttonNextPage.field_146125_m = norm && (this.currentPage < this.bookPages.size() - 1 || (this.canEdit && this.bookPages.size() < MAX_PAGES));

        this.buttonFinalize.field_146125_m = !norm;
        this.buttonCancel.field_146125_m = !norm;

        // Page insert/delete/import are blocked while any page carries a photo,
        // so photos stay on the pages they are pinned to.
        boolean pagesMovable = !BookPhotos.hasAny(this.liveBookStack());
        this.buttonInsertBefore.field_146125_m = norm && this.canEdit && pagesMovable && this.bookPages.size() < MAX_PAGES;
        this.buttonInsertAfter.field_146125_m = norm && this.canEdit && pagesMovable && this.bookPages.size() < MAX_PAGES;
        // Also visible with a single page; Delete then just clears that page.
        this.buttonDelete.field_146125_m = norm && this.canEdit && pagesMovable && this.bookPages.size() > 0;
        // Looked up on the live stack, so the button follows photo changes made while the GUI is
        // open.
        this.buttonRemovePhoto.field_146125_m = norm && this.canEdit && this.currentPagePhoto() != null;
        this.buttonExport.field_146125_m = norm;
        this.buttonImport.field_146125_m = norm && this.canEdit && pagesMovable;

        // The title field has keyboard focus only while signing.
        this.titleInput.func_146195_b(!norm);
    }

    /** The book as it exists right now (on the lectern or in the opened hotbar slot). */
    private ItemStack liveBookStack() {
        // If the lectern has been emptied, the local copy is used.
        if (this.lectern != null) {
            ItemStack book = this.lectern.getBook();
            return book != null ? book : this.bookStack;
        }
        // Re-read the slot the GUI opened on.
        if (this.openedHotbarSlot >= 0 && this.openedHotbarSlot < 9) {
            // Re-read on every call, so changes to the slot's stack show up without reopening the
            // GUI.
            ItemStack live = this.player.field_71071_by.func_70301_a(this.openedHotbarSlot);
            if (live != null) {
                return live;
            }
        }
        return this.bookStack;
    }

    /** The photo attached to the current page (see {@link BookPhotos#onPage}), resolved live. */
    private BookPhotos.Pinned currentPagePhoto() {
        return BookPhotos.onPage(this.liveBookStack(), this.currentPage);
    }

    /** Draw the current page's photo as a square thumbnail at the top of the text column. */
    private void drawPagePhoto(int midX, int midY) {
        BookPhotos.Pinned pinned = this.currentPagePhoto();
        if (pinned == null) {
            return;
        }
        // 116 * 7 / 10 = 81 px, the same as PHOTO_LINES * LINE_HEIGHT (9 * 9), so the photo fills
        // exactly the lines it reserves. It is centered with a (116 - 81) / 2 = 17 px inset.
        int size = MAX_PAGE_WIDTH * 7 / 10;
        // Centered over the text column
        int x = midX + TEXT_AREA_LEFT_PADDING + (MAX_PAGE_WIDTH - size) / 2;
        int y = midY + TEXT_AREA_TOP_PADDING;
        int h = size;
        net.minecraft.util.ResourceLocation texture = com.talvatra.mc17101.client.ClientPhotoManager
                .getPhotoTexture(pinned.id);
        // Until the texture is available, a faint translucent square holds the photo's place. The
        // request is made again on every frame while the texture is missing.
        if (texture == null) {
            // Not loaded yet — request it and draw a placeholder meanwhile.
            com.talvatra.mc17101.client.ClientPhotoManager.requestPhotoIfMissing(pinned.id);
            net.minecraft.client.gui.Gui.func_73734_a(x, y, x + size, y + h, 0x20000000);
            return;
        }
        // Reset the tint so the texture draws as-is.
        org.lwjgl.opengl.GL11.glColor4f(1.0f, 1.0f, 1.0f, 1.0f);
        this.field_146297_k.func_110434_K().func_110577_a(texture);
        net.minecraft.client.renderer.Tessellator tess = net.minecraft.client.renderer.Tessellator.field_78398_a;
        tess.func_78382_b();
        // The quad maps the whole texture (UV 0 to 1) onto the square, with V = 1 at the bottom
        // edge.
        tess.func_78374_a(x, y + h, this.field_73735_i, 0.0D, 1.0D);
        tess.func_78374_a(x + size, y + h, this.field_73735_i, 1.0D, 1.0D);
        tess.func_78374_a(x + size, y, this.field_73735_i, 1.0D, 0.0D);
        tess.func_78374_a(x, y, this.field_73735_i, 0.0D, 0.0D);
        tess.func_78381_a();
    }

    /** Text lines the current page has room for — fewer when it carries a photo. */
    private int linesAvailable() {
        // 13 - 9 = 4 text lines under a photo, 13 without one.
        return this.currentPagePhoto() != null ? MAX_LINES_PER_PAGE - PHOTO_LINES : MAX_LINES_PER_PAGE;
    }

    /** Text origin for the current page — pushed down under the photo when the page has one. */
    private int textTopOffset() {
        // 34 + 9 * 9 + 2 = 117 px below midY when a photo is present.
        return this.currentPagePhoto() == null
                ? TEXT_AREA_TOP_PADDING
                : TEXT_AREA_TOP_PADDING + PHOTO_LINES * LINE_HEIGHT + PHOTO_CAPTION_GAP;
    }

    /**
     * Ask the server to attach/detach the current page's photo. Pending text
     * edits are sent first.
     */
    private void sendPhotoRequest(boolean attaching) {
        // Signed and lectern books never send photo requests, and neither does a book signed in
        // this GUI.
        if (!this.canEdit || this.bookSigned) {
            return;
        }
        // Pending text goes out first, so the server has this GUI's pages before the page index
        // arrives.
        if (this.modified && this.isOriginalBookStillHeld()) {
            this.saveBookPages();
            if (this.sendBookToServer(false)) {
                this.modified = false;
            }
        }
        // Sent even when the text flush above did not happen.
        NetworkHandler.INSTANCE.sendToServer(new MessageBookPhoto(attaching, this.currentPage, this.openedHotbarSlot));
    }

    @Override
    public boolean func_73868_f() {
        return this.lectern == null; // A lectern GUI doesn't pause the game
    }

    @Override
    public void func_146281_b() {
        Keyboard.enableRepeatEvents(false);
        // Send anything that changed locally since the last sync.
        if (!this.bookSigned && this.modified && this.isOriginalBookStillHeld()) {
            // Skipped after signing, because Finalize has already sent the book.
            this.saveBookPages();
            if (this.sendBookToServer(false)) {
                this.modified = false;
            }
        }
    }

    @Override
    protected void func_146284_a(GuiButton button) {
        // Buttons are inert while the export-name prompt is up.
        if (this.exportNaming) return;
        if (button.field_146124_l) {
            if (button.field_146127_k == BUTTON_ID_REMOVE_PHOTO) {
                this.sendPhotoRequest(false);
            } else if (button.field_146127_k == BUTTON_ID_TAKE_BOOK) {
                if (this.lectern != null) {
                    NetworkHandler.sendToServer(new MessageLecternAction(this.lectern.field_145851_c, this.lectern.field_145848_d,
                            this.lectern.field_145849_e, 1, 0));
                    // Closes at once, without waiting for the lectern's book to change.
                    this.field_146297_k.func_147108_a((net.minecraft.client.gui.GuiScreen) null);
                }
                return;
            } else if (button.field_146127_k == BUTTON_ID_DONE) {
                this.field_146297_k.func_147108_a(null);
            } else if (button.field_146127_k == BUTTON_ID_PREV_PAGE) {
                // Page navigation puts the cursor at the start of the page.
                if (this.currentPage > 0) {
                    this.currentPage--;
                    this.cursorPosition = 0;
                    this.recalculateLines();
                    this.updateButtons();
                    if (this.lectern != null) {
                        this.sendLecternPage();
                    }
                }
            } else if (button.field_146127_k == BUTTON_ID_NEXT_PAGE) {
                // On a lectern only existing pages can be reached, because canEdit is false there.
                if (this.currentPage < this.bookPages.size() - 1) {
                    this.currentPage++;
                    if (this.lectern != null) {
                        this.sendLecternPage();
                    }
                } else if (this.canEdit && this.bookPages.size() < MAX_PAGES) {
                    this.bookPages.add("");
                    this.modified = true;
                    this.currentPage++;
                }
                this.cursorPosition = 0;
                this.recalculateLines();
                this.updateButtons();
            } else if (button.field_146127_k == BUTTON_ID_SIGN) {
                this.signingMode = true;
                this.updateButtons();
            } else if (button.field_146127_k == BUTTON_ID_FINALIZE) {
                if (this.titleInput.func_146179_b().trim().length() > 0) {
                    this.saveBookPages();
                    // The title is stored trimmed, before sendBookToServer adds the author and
                    // turns the item into a signed book.
                    this.bookStack.func_77983_a("title", new NBTTagString(this.titleInput.func_146179_b().trim()));

                    // If the send is refused, the GUI stays open in signing mode and bookSigned
                    // stays false.
                    if (this.sendBookToServer(true)) {
                        this.bookSigned = true;
                        this.field_146297_k.func_147108_a(null);
                    }
                }
            } else if (button.field_146127_k == BUTTON_ID_CANCEL) {
                this.signingMode = false;
                this.updateButtons();
            } else if (button.field_146127_k == BUTTON_ID_INSERT_BEFORE) {
                if (this.bookPages.size() < MAX_PAGES) {
                    // The new empty page takes the current index, so it becomes the page shown.
                    this.bookPages.add(this.currentPage, "");
                    this.modified = true;
                    this.cursorPosition = 0;
                    this.recalculateLines();
                    this.updateButtons();
                }
            } else if (button.field_146127_k == BUTTON_ID_INSERT_AFTER) {
                if (this.bookPages.size() < MAX_PAGES) {
                    // The new page after the current one becomes current.
                    this.bookPages.add(this.currentPage + 1, "");
                    this.currentPage++;
                    this.modified = true;
                    this.cursorPosition = 0;
                    this.recalculateLines();
                    this.updateButtons();
                }
            } else if (button.field_146127_k == BUTTON_ID_DELETE) {
                if (this.bookPages.size() > 1) {
                    this.bookPages.remove(this.currentPage);
                    // Deleting the last page moves the view to the new last page.
                    if (this.currentPage >= this.bookPages.size()) {
                        this.currentPage = this.bookPages.size() - 1;
                    }
                    this.modified = true;
                    this.cursorPosition = 0;
                    this.recalculateLines();
                    this.updateButtons();
                } else {
                    // A single page is cleared instead of removed, so the book always keeps one
                    // page.
                    this.bookPages.set(0, "");
                    this.modified = true;
                    this.cursorPosition = 0;
                    this.recalculateLines();
                    this.updateButtons();
                }
            } else if (button.field_146127_k == BUTTON_ID_EXPORT) {
                this.doExport();
            } else if (button.field_146127_k == BUTTON_ID_IMPORT) {
                this.field_146297_k.func_147108_a(new BookFileListGui(this));
            }
        }
    }

    @Override
    public void func_73876_c() {
        super.func_73876_c();
        this.updateCounter++;
        if (this.exportNameInput != null && this.exportNaming) this.exportNameInput.func_146178_a();
        if (this.titleInput != null) {
            this.titleInput.func_146178_a();
        }
        // Resend the held slot periodically while the player is active
        long now = System.currentTimeMillis();
        // Needs input newer than the last resend and at least 30 s since that resend.
        // lastIdlePingMillis starts at 0, so the first input triggers a resend on the next tick.
        // An idle player sends nothing.
        if (now - this.lastIdlePingMillis >= IDLE_PING_INTERVAL_MILLIS
                && this.lastInputMillis > this.lastIdlePingMillis
                && this.field_146297_k.field_71439_g != null) {
            this.lastIdlePingMillis = now;
            this.field_146297_k.field_71439_g.field_71174_a.func_147297_a(
                    new net.minecraft.network.play.client.C09PacketHeldItemChange(this.player.field_71071_by.field_70461_c));
        }
        // Close once the book is no longer available; on a lectern, follow its page.
        if (!this.isOriginalBookStillHeld()) {
            // Closing also runs func_146281_b, whose flush is then skipped because the same book
            // check fails.
            this.field_146297_k.func_147108_a(null);
        } else if (this.lectern != null) {
            this.followLecternPage();
        }
    }

    /**
     * Sends the current book to the server for persistence.
     *
     * @param sign true to convert to a Signed Book (written_book) afterwards
     * @return true if the packet was sent, false if the book can no longer be safely synced
     */
    private boolean sendBookToServer(boolean sign) {
        // Lectern mode never sends the book back.
        if (this.lectern != null) {
            return false;
        }
        // The slot may have been emptied or swapped since the GUI opened; never
        // write this book onto an unrelated item.
        if (this.bookStack == null || !this.isOriginalBookStillHeld()) {
            // Checked before any change below, so a refused send leaves bookStack's item and
            // author untouched.
            return false;
        }
        if (sign) {
            this.bookStack.func_77983_a("author", new NBTTagString(this.player.func_70005_c_()));
            this.bookStack.func_150996_a(Items.field_151164_bB);
        }

        ItemStack heldBook = this.player.field_71071_by.func_70448_g();
        // With no tag there is nothing to mirror; the message still carries bookStack.
        if (heldBook != null && this.bookStack.func_77942_o()) {
            // Mirror the new contents onto the held item, keeping the held item's photos.
            NBTTagCompound synced = (NBTTagCompound) this.bookStack.func_77978_p().func_74737_b();
            // This GUI never writes photos itself, and bookStack's photo list can be older than
            // the held item's. It is therefore dropped from the copy, and the held item's photos
            // are carried over instead.
            synced.func_82580_o("BTBPhotos");
            BookPhotos.carryOver(synced, heldBook);
            heldBook.func_77982_d(synced);
            if (sign) {
                // Show the held item as signed right away.
                heldBook.func_150996_a(Items.field_151164_bB);
            }
        }
        NetworkHandler.sendToServer(new MessageUpdateBook(this.bookStack, sign, this.openedHotbarSlot));
        // Taken after the signing changes, so isOriginalBookStillHeld matches the signed state
        // from now on.
        this.lastAcceptedBookState = this.bookStack.func_77946_l();
        return true;
    }

    // Page-sync state (lectern only)

    /**
     * True while the lectern this GUI is open against still exists in the same place, still
     * holds the same book, and the player is still in reach of it (see
     * {@link #LECTERN_REACH_SQ}).
     */
    private boolean lecternStillUsable() {
        World world = Minecraft.func_71410_x().field_71441_e;
        // Identity check: a different tile entity at the same position counts as the lectern being
        // gone.
        if (world == null || this.lectern.func_145837_r()
                || world.func_147438_o(this.lectern.field_145851_c, this.lectern.field_145848_d, this.lectern.field_145849_e) != this.lectern) {
            return false;
        }
        // Any difference from the book the lectern held when the GUI opened closes the GUI.
        if (!ItemStack.func_77989_b(this.lectern.getBook(), this.lecternBookRef)) {
            return false;
        }
        // 64 is a reach of 8 blocks, measured to the block's center.
        return this.player.func_70092_e(this.lectern.field_145851_c + 0.5D, this.lectern.field_145848_d + 0.5D, this.lectern.field_145849_e + 0.5D) <= LECTERN_REACH_SQ;
    }

    /** Sends the current page to the lectern (MessageLecternAction) and marks it pending until
     * the lectern reports it back, see followLecternPage(). */
    private void sendLecternPage() {
        // Recorded before sending, so a tick that runs before the reply ignores the lectern's old
        // page.
        this.lecternPagePending = this.currentPage;
        this.lecternPendingTicks = 0;
        com.talvatra.mc17101.core.network.NetworkHandler.sendToServer(new com.talvatra.mc17101.network.MessageLecternAction(
                this.lectern.field_145851_c, this.lectern.field_145848_d, this.lectern.field_145849_e, 0, this.currentPage));
    }

    /** Follows the lectern's page, while ignoring it until this GUI's own pending page change is
     * confirmed or times out (see lecternPagePending). */
    private void followLecternPage() {
        int newPage = this.lectern.getPage();
        if (this.lecternPagePending >= 0) {
            // The tick counter only advances while the lectern reports some other page. After
            // LECTERN_PENDING_TIMEOUT_TICKS such ticks the lectern's page is followed again, even
            // if this GUI's change never showed up.
            if (newPage != this.lecternPagePending && ++this.lecternPendingTicks <= LECTERN_PENDING_TIMEOUT_TICKS) {
                return; // Still unconfirmed — don't jump away from the page just sent
            }
            // Reached both when the lectern confirms the pending page and on timeout.
            this.lecternPagePending = -1;
        }
        // The range check keeps a lectern page beyond this copy's pages from moving currentPage
        // out of bounds.
        if (newPage != this.currentPage && newPage >= 0 && newPage < this.bookPages.size()) {
            this.currentPage = newPage;
            this.cursorPosition = 0;
            this.recalculateLines();
            this.updateButtons();
        }
    }

    /**
     * True while the hotbar slot the GUI opened on is still selected and holds
     * this GUI's book — either the very same stack, or one matching the last
     * sent state apart from its photos. On a lectern, see lecternStillUsable().
     */
    private boolean isOriginalBookStillHeld() {
        if (this.lectern != null) {
            return this.lecternStillUsable();
        }
        // Switching hotbar slots closes the GUI even if the same book sits in the new slot.
        if (this.player.field_71071_by.field_70461_c != this.openedHotbarSlot) return false;
        ItemStack held = this.player.field_71071_by.func_70448_g();
        if (held == null) return false;
        // Only the two book items accepted here count.
        if (held.func_77973_b() != Items.field_151099_bA && held.func_77973_b() != Items.field_151164_bB) return false;
        // Same object: nothing has replaced the held stack.
        if (held == this.bookStack) return true;
        // A different stack object still counts when its item, damage, count and tags (photos
        // aside) equal the last sent state; without this, replacing the held stack with an equal
        // one would close the GUI.
        return this.lastAcceptedBookState != null
                && held.func_77973_b() == this.lastAcceptedBookState.func_77973_b()
                && held.func_77960_j() == this.lastAcceptedBookState.func_77960_j()
                && held.field_77994_a == this.lastAcceptedBookState.field_77994_a
                && tagsEqualIgnoringPhotos(held, this.lastAcceptedBookState);
    }

    /** Compares two books' tags while ignoring the photo list. */
    private static boolean tagsEqualIgnoringPhotos(net.minecraft.item.ItemStack first, net.minecraft.item.ItemStack second) {
        // The tags are copied before the photo list is removed, so neither stack is modified. A
        // stack without a tag compares as an empty tag.
        NBTTagCompound firstTag = first.func_77942_o() ? (NBTTagCompound) first.func_77978_p().func_74737_b() : new NBTTagCompound();
        NBTTagCompound secondTag = second.func_77942_o() ? (NBTTagCompound) second.func_77978_p().func_74737_b() : new NBTTagCompound();
        firstTag.func_82580_o("BTBPhotos");
        secondTag.func_82580_o("BTBPhotos");
        return firstTag.equals(secondTag);
    }

    @Override
    protected void func_73864_a(int mouseX, int mouseY, int mouseButton) {
        // Any click counts as activity for the held-slot resend in func_73876_c.
        this.lastInputMillis = System.currentTimeMillis();

        super.func_73864_a(mouseX, mouseY, mouseButton);
        if (this.signingMode) {
            this.titleInput.func_146192_a(mouseX, mouseY, mouseButton);
        } else {
            if (mouseButton == 0) {
                int midX = (this.field_146294_l - BOOK_IMAGE_WIDTH) / 2;
                int midY = GUI_TOP_OFFSET;
                int textX = midX + TEXT_AREA_LEFT_PADDING;
                int textY = midY + this.textTopOffset();
                // The hit area reaches one line below the page's line budget, so a click just
                // under the last line still places the cursor.
                if (mouseX >= textX && mouseX <= textX + MAX_PAGE_WIDTH && mouseY >= textY && mouseY <= textY + (this.linesAvailable() + 1) * LINE_HEIGHT) {
                    int clickY = mouseY - textY;
                    int lineIndex = clickY / LINE_HEIGHT;
                    if (lineIndex < 0) lineIndex = 0;
                    // Clicks below the last wrapped line land on that line.
                    if (lineIndex >= this.cachedLines.size()) lineIndex = this.cachedLines.size() - 1;
                    if (!this.cachedLines.isEmpty()) {
                        String line = this.cachedLines.get(lineIndex);
                        int clickX = mouseX - textX;
                        // The column is the length of what func_78269_a keeps within clickX
                        // pixels, so the cursor goes before the character under the pointer.
                        String visible = this.field_146289_q.func_78269_a(line, clickX);
                        int charIndexInLine = visible.length();
                        int lineStart = this.cachedLineStartIndices.get(lineIndex);
                        this.cursorPosition = lineStart + charIndexInLine;

                        String fullText = this.getCurrentPageText();
                        // The cursor never goes past the end of the page.
                        if (this.cursorPosition > fullText.length()) {
                            this.cursorPosition = fullText.length();
                        }
                    } else {
                        this.cursorPosition = 0;
                    }
                }
            }
        }
    }

    @Override
    public void func_73863_a(int mouseX, int mouseY, float partialTicks) {
        this.func_146276_q_();

        int midX = (this.field_146294_l - BOOK_IMAGE_WIDTH) / 2;
        int midY = GUI_TOP_OFFSET;

        // Reset the tint before drawing the book.
        org.lwjgl.opengl.GL11.glColor4f(1.0F, 1.0F, 1.0F, 1.0F);

        // Book background
        this.field_146297_k.func_110434_K().func_110577_a(BOOK_TEXTURE);
        this.func_73729_b(midX, midY, 0, 0, BOOK_IMAGE_WIDTH, BOOK_IMAGE_HEIGHT);

        if (this.signingMode) {
            String title = I18n.func_135052_a("book.editTitle");
            // Centered in the 116-px text column.
            this.field_146289_q.func_78276_b(title, midX + TEXT_AREA_LEFT_PADDING + (MAX_PAGE_WIDTH - this.field_146289_q.func_78256_a(title)) / 2, midY + 34, 0);

            String author = I18n.func_135052_a("book.byAuthor", this.player.func_70005_c_());
            this.field_146289_q.func_78276_b(author, midX + TEXT_AREA_LEFT_PADDING + (MAX_PAGE_WIDTH - this.field_146289_q.func_78256_a(author)) / 2, midY + 48, 0);

            String warning = I18n.func_135052_a("book.finalizeWarning");
            this.field_146289_q.func_78279_b(warning, midX + TEXT_AREA_LEFT_PADDING, midY + 82, MAX_PAGE_WIDTH, 0);

            int boxX = midX + TEXT_AREA_LEFT_PADDING;
            int boxY = midY + 62;
            int renderWidth = MAX_PAGE_WIDTH;
            int renderHeight = 12;

            // A 1-pixel black underline beneath the 12-px title box.
            net.minecraft.client.gui.Gui.func_73734_a(boxX, boxY + renderHeight, boxX + renderWidth, boxY + renderHeight + 1, 0xFF000000);

            String visibleText = this.titleInput.func_146179_b();
            String drawnText = this.field_146289_q.func_78269_a(visibleText, renderWidth);
            this.field_146289_q.func_85187_a(drawnText, boxX, boxY, 0, false);

            // Cursor Blink
            boolean showCursor = (this.updateCounter / CURSOR_BLINK_RATE) % 2 == 0;
            if (showCursor && this.titleInput.func_146206_l()) {
                int cursorPos = this.titleInput.func_146198_h();

                // Determine the visual width up to the cursor.
                String textBeforeCursor = visibleText.length() > cursorPos ? visibleText.substring(0, cursorPos) : visibleText;
                int cursorX = this.field_146289_q.func_78256_a(textBeforeCursor);

                // If the cursor fits inside the box, draw it manually with func_85187_a.
                if (cursorX <= renderWidth) {
                    this.field_146289_q.func_85187_a("_", boxX + cursorX, boxY, 0, false);
                }
            }

        } else {
            this.drawPagePhoto(midX, midY);

            int textTop = this.textTopOffset();
            for (int i = 0; i < this.cachedLines.size(); i++) {
                this.field_146289_q.func_85187_a(this.cachedLines.get(i), midX + TEXT_AREA_LEFT_PADDING, midY + textTop + i * LINE_HEIGHT, 0, false);
            }
            this.drawCursor(midX + TEXT_AREA_LEFT_PADDING, midY + textTop);

            String pageLabel = I18n.func_135052_a("book.pageIndicator", this.currentPage + 1, this.bookPages.size());
            int labelWidth = this.field_146289_q.func_78256_a(pageLabel);
            // Right-aligned, so the label ends 44 px left of the book's right edge.
            this.field_146289_q.func_78276_b(pageLabel, midX - labelWidth + BOOK_IMAGE_WIDTH - 44, midY + 16, 0);
        }

        // Buttons are drawn after the page, so they sit over it.
        super.func_73863_a(mouseX, mouseY, partialTicks);

        // Rendered last: the prompt must draw ON TOP of the book.
        if (this.exportNaming && this.exportNameInput != null) {
            // A full-screen translucent scrim, then a 1-pixel grey border around a 192 x 62 dark
            // box centered on the screen.
            net.minecraft.client.gui.Gui.func_73734_a(0, 0, this.field_146294_l, this.field_146295_m, 0xA0000000);
            int bx = this.field_146294_l / 2 - 96, by = this.field_146295_m / 2 - 34;
            net.minecraft.client.gui.Gui.func_73734_a(bx - 1, by - 1, bx + 193, by + 63, 0xFF8B8B8B);
            net.minecraft.client.gui.Gui.func_73734_a(bx, by, bx + 192, by + 62, 0xF0101014);
            this.func_73732_a(this.field_146289_q, I18n.func_135052_a("book.export.name"), this.field_146294_l / 2, by + 8, 0xFFFFFF);
            this.exportNameInput.func_146194_f();
            this.func_73732_a(this.field_146289_q, I18n.func_135052_a("book.export.name_hint"), this.field_146294_l / 2, by + 50, 0xA0A0A0);
        }
    }

    private void drawCursor(int startX, int startY) {
        // Read-only books draw no cursor, even though the arrow keys still move it.
        if (!this.canEdit) return;
        if ((this.updateCounter / CURSOR_BLINK_RATE) % 2 != 0) return;

        int lineIndex = -1;
        int charIndexInLine = 0;

        // Find the line the cursor is on.
        for (int i = 0; i < this.cachedLines.size(); i++) {
            int start = this.cachedLineStartIndices.get(i);
            int end = start + this.cachedLines.get(i).length();

            if (this.cursorPosition >= start && this.cursorPosition <= end) {
                lineIndex = i;

                // At a break inside a word the next line starts where this one
                // ends; the cursor belongs to the next line.
                if (this.cursorPosition == end && i < this.cachedLines.size() - 1
                        && this.cachedLineStartIndices.get(i + 1) == end) {
                    lineIndex = i + 1;
                }
                break;
            }
        }

        // Fallback: cursor not inside any line — use the line before the
        // first one starting after it, or the last line.
        if (lineIndex == -1 && !this.cachedLines.isEmpty()) {
            for (int i = 0; i < this.cachedLines.size(); i++) {
                int start = this.cachedLineStartIndices.get(i);

                if (this.cursorPosition < start) {
                    lineIndex = Math.max(0, i - 1);
                    break;
                }
            }

            if (lineIndex == -1) lineIndex = this.cachedLines.size() - 1;
        }

        if (lineIndex >= 0 && lineIndex < this.cachedLines.size()) {
            int start = this.cachedLineStartIndices.get(lineIndex);
            String lineText = this.cachedLines.get(lineIndex);
            charIndexInLine = this.cursorPosition - start;

            if (charIndexInLine < 0) charIndexInLine = 0;
            if (charIndexInLine > lineText.length()) charIndexInLine = lineText.length();

            String sub = lineText.substring(0, charIndexInLine);
            int visualX = this.field_146289_q.func_78256_a(sub);

            int cursorX = startX + visualX;
            int cursorY = startY + lineIndex * LINE_HEIGHT;

            // A 1-pixel-wide bar from one pixel above the line to 8 pixels below it, inside the
            // 9-pixel line height.
            net.minecraft.client.gui.Gui.func_73734_a(cursorX, cursorY - 1, cursorX + 1, cursorY + 8, 0xFF000000);
        } else if (this.cachedLines.isEmpty()) {
            net.minecraft.client.gui.Gui.func_73734_a(startX, startY - 1, startX + 1, startY + 8, 0xFF000000);
        }
    }

    @Override
    protected void func_73869_a(char character, int keyCode) {
        // Any key counts as activity for the held-slot resend in func_73876_c.
        this.lastInputMillis = System.currentTimeMillis();

        // The prompt takes every key, so Escape cancels only the prompt and leaves the book open.
        if (this.exportNaming) {
            if (keyCode == org.lwjgl.input.Keyboard.KEY_ESCAPE) {
                this.exportNaming = false;
                return;
            }
            if (keyCode == org.lwjgl.input.Keyboard.KEY_RETURN || keyCode == org.lwjgl.input.Keyboard.KEY_NUMPADENTER) {
                this.exportNaming = false;
                this.finishExport(this.exportNameInput.func_146179_b().trim());
                return;
            }
            this.exportNameInput.func_146201_a(character, keyCode);
            return;
        }
        if (this.signingMode) {
            this.titleInput.func_146201_a(character, keyCode);
            // Re-evaluated after every key: Finalize is enabled only while the trimmed title isn't
            // blank.
            this.buttonFinalize.field_146124_l = this.titleInput.func_146179_b().trim().length() > 0;
            // Escape while signing returns to editing instead of closing the screen. The key has
            // already been passed to titleInput.
            if (keyCode == Keyboard.KEY_ESCAPE) {
                this.signingMode = false;
                this.updateButtons();
            }
            return;
        }
        // Escape falls through to the default handling, which closes the screen; func_146281_b
        // then flushes the edits.
        if (keyCode == Keyboard.KEY_ESCAPE) {
            super.func_73869_a(character, keyCode);
            return;
        }

        // Read-only books only get cursor movement; everything else is ignored, including paste.
        if (!this.canEdit) {
            if (keyCode != Keyboard.KEY_LEFT && keyCode != Keyboard.KEY_RIGHT &&
                    keyCode != Keyboard.KEY_UP && keyCode != Keyboard.KEY_DOWN &&
                    keyCode != Keyboard.KEY_HOME && keyCode != Keyboard.KEY_END) {
                return;
            }
        }

        String currentPageText = this.getCurrentPageText();
        if (func_146271_m() && keyCode == Keyboard.KEY_V) {
            // Paste: insert the clipboard at the cursor, sanitized to what a
            // book page can store and truncated to the page's character limit.
            String clip = GuiScreen.func_146277_j();
            if (clip == null) return;
            clip = sanitizeForBook(clip);
            // Example: a 300-character page and a 50-character clip leave room for 20, so only the
            // first 20 characters are tried.
            int room = MAX_PAGE_LENGTH_CHARS - currentPageText.length();
            if (room <= 0 || clip.isEmpty()) return;
            if (clip.length() > room) clip = clip.substring(0, room);
            String newText = currentPageText.substring(0, this.cursorPosition) + clip + currentPageText.substring(this.cursorPosition);
            // The whole paste is refused if it doesn't fit the page's lines.
            if (this.checkTextFits(newText)) {
                this.setCurrentPageText(newText);
                // The cursor ends right after the pasted text.
                this.cursorPosition += clip.length();
                this.recalculateLines();
                this.modified = true;
            }
            return;
        }

        if (keyCode == Keyboard.KEY_LEFT) {
            if (this.cursorPosition > 0) this.cursorPosition--;
        } else if (keyCode == Keyboard.KEY_RIGHT) {
            if (this.cursorPosition < currentPageText.length()) this.cursorPosition++;
        } else if (keyCode == Keyboard.KEY_UP) {
            this.moveCursorVertically(-1);
        } else if (keyCode == Keyboard.KEY_DOWN) {
            this.moveCursorVertically(1);
        } else if (keyCode == Keyboard.KEY_HOME) {
            this.cursorPosition = 0;
        } else if (keyCode == Keyboard.KEY_END) {
            this.cursorPosition = currentPageText.length();
        } else if (keyCode == Keyboard.KEY_BACK) {
            if (this.cursorPosition > 0 && currentPageText.length() > 0) {
                // Removes the character before the cursor, which may be a newline that joins two
                // lines.
                String newText = currentPageText.substring(0, this.cursorPosition - 1) + currentPageText.substring(this.cursorPosition);
                this.setCurrentPageText(newText);
                this.cursorPosition--;
                this.recalculateLines();
                this.modified = true;
            }
        } else if (keyCode == Keyboard.KEY_DELETE) {
            if (this.cursorPosition < currentPageText.length()) {
                String newText = currentPageText.substring(0, this.cursorPosition) + currentPageText.substring(this.cursorPosition + 1);
                this.setCurrentPageText(newText);
                this.recalculateLines();
                this.modified = true;
            }
        } else if (keyCode != Keyboard.KEY_RETURN && keyCode != Keyboard.KEY_NUMPADENTER) {
            // Typed character: refused when it would exceed the page's
            // character or line ceiling.
            if (net.minecraft.util.ChatAllowedCharacters.func_71566_a(character)) {
                // Strictly less than the ceiling, so the new text is at most 320 characters.
                if (currentPageText.length() < MAX_PAGE_LENGTH_CHARS) {
                    String newText = currentPageText.substring(0, this.cursorPosition) + character + currentPageText.substring(this.cursorPosition);
                    if (this.checkTextFits(newText)) {
                        this.setCurrentPageText(newText);
                        this.cursorPosition++;
                        this.recalculateLines();
                        this.modified = true;
                    }
                }
            }
        } else {
            // Newline inserted at the cursor — refused when it would overflow
            // the page's line or character ceiling, same as typing
            if (currentPageText.length() < MAX_PAGE_LENGTH_CHARS) {
                // Enter inserts a literal newline, which wrapText turns into a paragraph break.
                String newText = currentPageText.substring(0, this.cursorPosition) + "\n" + currentPageText.substring(this.cursorPosition);
                if (this.checkTextFits(newText)) {
                    this.setCurrentPageText(newText);
                    this.cursorPosition++;
                    this.recalculateLines();
                    this.modified = true;
                }
            }
        }
    }

    /**
     * Whether {@code newText} still fits the current page's available lines.
     */
    private boolean checkTextFits(String newText) {
        // Uses the current page's budget: 4 lines under a photo, 13 otherwise.
        return this.wrapText(newText).size() <= this.linesAvailable();
    }

    /**
     * Word-wrapping of {@code text} into display lines that fit
     * {@link #MAX_PAGE_WIDTH}, each tagged with the absolute character
     * index where the line starts in the page text.
     */
    private List<LineEntry> wrapText(String text) {
        List<LineEntry> lines = new ArrayList<LineEntry>();
        // An empty page still yields one empty line starting at index 0.
        if (text.isEmpty()) {
            lines.add(new LineEntry("", 0));
            return lines;
        }

        int currentLineStart = 0;
        // The -1 limit keeps trailing empty paragraphs, so a page ending in "\n" shows a final
        // empty line the cursor can sit on.
        String[] paragraphs = text.split("\n", -1);

        for (int pIdx = 0; pIdx < paragraphs.length; pIdx++) {
            String paragraph = paragraphs[pIdx];

            if (paragraph.isEmpty()) {
                lines.add(new LineEntry("", currentLineStart));
                // An empty paragraph becomes an empty line, and +1 steps over its newline.
                // Example: "ab\n\ncd" yields ("ab", 0), ("", 3), ("cd", 4).
                currentLineStart += 1;
                continue;
            }

            // The -1 limit keeps empty words, so runs of spaces survive and indices stay aligned
            // with the text.
            String[] words = paragraph.split(" ", -1);
            StringBuilder line = new StringBuilder();

            for (int wIdx = 0; wIdx < words.length; wIdx++) {
                String word = words[wIdx];
                if (wIdx > 0) {
                    if (this.field_146289_q.func_78256_a(line.toString() + " " + word) <= MAX_PAGE_WIDTH) {
                        line.append(" ");
                    } else {
                        lines.add(new LineEntry(line.toString(), currentLineStart));
                        currentLineStart += line.length();
                        line = new StringBuilder();
                        // Steps over the space where the line was broken; that space belongs to
                        // neither line, so later start indices still match the page text. Example:
                        // "aaa bbb" wrapping after "aaa" gives ("aaa", 0) and ("bbb", 4).
                        currentLineStart += 1;
                    }
                }

                if (this.field_146289_q.func_78256_a(line.toString() + word) <= MAX_PAGE_WIDTH) {
                    line.append(word);
                } else {
                    if (line.length() > 0) {
                        lines.add(new LineEntry(line.toString(), currentLineStart));
                        currentLineStart += line.length();
                        line = new StringBuilder();
                    }
                    // A word wider than the page is cut into width-sized pieces with no character
                    // consumed between them, so each piece starts exactly where the previous one
                    // ends. drawCursor and moveCursorVertically use that equality to tell such
                    // breaks from breaks at a space.
                    while (this.field_146289_q.func_78256_a(word) > MAX_PAGE_WIDTH) {
                        String part = this.field_146289_q.func_78269_a(word, MAX_PAGE_WIDTH);
                        lines.add(new LineEntry(part, currentLineStart));
                        currentLineStart += part.length();
                        word = word.substring(part.length());
                    }
                    line.append(word);
                }
            }

            if (line.length() > 0) {
                lines.add(new LineEntry(line.toString(), currentLineStart));
                currentLineStart += line.length();
            }

            // Steps over the newline that ends this paragraph; after the last paragraph the value
            // is no longer read.
            currentLineStart += 1;
        }

        return lines;
    }

    /**
     * One wrapped line and the page-text index of its first character.
     */
    private static final class LineEntry {
        final String line;
        final int startIndex;

        LineEntry(String line, int startIndex) {
            this.line = line;
            this.startIndex = startIndex;
        }
    }

    /**
     * Moves the cursor vertically by one line, keeping the same horizontal
     * pixel position.
     *
     * @param direction -1 for up, 1 for down
     */
    private void moveCursorVertically(int direction) {
        int currentLineIndex = 0;
        for (int i = 0; i < this.cachedLines.size(); i++) {
            int start = this.cachedLineStartIndices.get(i);
            int end = start + this.cachedLines.get(i).length();
            if (this.cursorPosition >= start && this.cursorPosition <= end) {
                currentLineIndex = i;
                // As in drawCursor: at a break inside a word the cursor belongs to the next line
                if (this.cursorPosition == end && i < this.cachedLines.size() - 1
                        && this.cachedLineStartIndices.get(i + 1) == end) {
                    currentLineIndex = i + 1;
                }
                break;
            }
        }

        int newLineIndex = currentLineIndex + direction;
        // There is no wrap-around: Up on the first line or Down on the last does nothing.
        if (newLineIndex < 0 || newLineIndex >= this.cachedLines.size()) return;

        int start = this.cachedLineStartIndices.get(currentLineIndex);
        int charIndex = this.cursorPosition - start;
        String currentLine = this.cachedLines.get(currentLineIndex);
        if (charIndex > currentLine.length()) charIndex = currentLine.length();

        // Visual pixel position of the cursor.
        String sub = currentLine.substring(0, charIndex);
        int visualX = this.field_146289_q.func_78256_a(sub);

        // Try to find the same pixel position on the target line.
        String newLine = this.cachedLines.get(newLineIndex);
        // The new column is the prefix of the target line that fits within visualX pixels, so a
        // shorter line puts the cursor at its end.
        String visible = this.field_146289_q.func_78269_a(newLine, visualX);
        int newCharIndex = visible.length();
        int newStart = this.cachedLineStartIndices.get(newLineIndex);
        // At a break inside a word the line's end is the next line's start, so the cursor stops
        // one character before it.
        if (newCharIndex > 0 && newCharIndex == newLine.length() && newLineIndex < this.cachedLines.size() - 1
                && this.cachedLineStartIndices.get(newLineIndex + 1) == newStart + newCharIndex) {
            newCharIndex--;
        }

        this.cursorPosition = newStart + newCharIndex;
    }

    /**
     * Rebuilds the line cache from the current page text.
     */
    private void recalculateLines() {
        // Both lists are cleared and refilled together, so their indices stay parallel.
        this.cachedLines.clear();
        this.cachedLineStartIndices.clear();
        for (LineEntry entry : wrapText(getCurrentPageText())) {
            this.cachedLines.add(entry.line);
            this.cachedLineStartIndices.add(entry.startIndex);
        }
    }

    /**
     * Loads pages from the book NBT.
     */
    private void loadBookPages() {
        if (this.bookStack != null && this.bookStack.func_77942_o()) {
            NBTTagCompound nbtTagCompound = this.bookStack.func_77978_p();
            if (nbtTagCompound.func_74764_b("pages")) {
                NBTTagList nbtTagList = nbtTagCompound.func_150295_c("pages", 8);
                for (int i = 0; i < nbtTagList.func_74745_c(); i++) {
                    this.bookPages.add(nbtTagList.func_150307_f(i));
                }
            }
        }
        // At least one page always exists, so page 0 and bookPages.size() - 1 are always valid.
        if (this.bookPages.isEmpty()) {
            this.bookPages.add("");
        }
        // Pad up to the highest page a photo is pinned to, so every photo stays reachable.
        int highest = BookPhotos.highestPinnedPage(this.liveBookStack());
        // Example: a photo pinned to page index 4 of a one-page book pads it to 5 pages. Padding
        // never goes past MAX_PAGES.
        while (this.bookPages.size() <= highest && this.bookPages.size() < MAX_PAGES) {
            this.bookPages.add("");
        }
    }

    /**
     * Saves the current pages back to the book NBT.
     * Trailing empty pages are stripped (keeping at least one page) — but never
     * one a photo is pinned to.
     */
    private void saveBookPages() {
        if (this.bookStack != null) {
            if (!this.bookStack.func_77942_o()) {
                this.bookStack.func_77982_d(new NBTTagCompound());
            }
            NBTTagCompound nbtTagCompound = this.bookStack.func_77978_p();
            NBTTagList nbtTagList = new NBTTagList();
            // Trims a copy; bookPages itself keeps its trailing empty pages for display.
            List<String> toSave = new ArrayList<String>(this.bookPages);
            // Photos are looked up on the live stack, whose photo list can be newer than
            // bookStack's.
            ItemStack live = this.liveBookStack();
            while (toSave.size() > 1 && toSave.get(toSave.size() - 1).isEmpty()
                    && BookPhotos.onPage(live, toSave.size() - 1) == null) {
                toSave.remove(toSave.size() - 1);
            }
            for (String page : toSave) {
                nbtTagList.func_74742_a(new NBTTagString(page));
            }
            // Replaces only the pages list; other tag keys such as title keep their values.
            nbtTagCompound.func_74782_a("pages", nbtTagList);
        }
    }

    /** Current page text helper. */
    private String getCurrentPageText() {
        // An out-of-range currentPage reads as an empty page, and setCurrentPageText then writes
        // nothing.
        if (this.currentPage >= 0 && this.currentPage < this.bookPages.size()) {
            return this.bookPages.get(this.currentPage);
        }
        return "";
    }

    /** Current page text helper. */
    private void setCurrentPageText(String newText) {
        if (this.currentPage >= 0 && this.currentPage < this.bookPages.size()) {
            this.bookPages.set(this.currentPage, newText);
        }
    }

    /**
     * Sanitizes arbitrary clipboard/import text to what a book page can store:
     * line breaks become {@code \n}, smart punctuation is mapped to plain ASCII,
     * and control characters, the section sign and characters above U+00FF are dropped.
     */
    private static String sanitizeForBook(String text) {
        // \r\n is replaced first, then a lone \r, so Windows line ends don't become two newlines.
        text = text.replace("\r\n", "\n").replace("\r", "\n");
        // Smart punctuation folded to ASCII
        text = text.replace('\u201c', '"').replace('\u201d', '"');
        // Curly quotes and dashes are folded before the filter below, which would otherwise drop
        // them as characters above U+00FF.
        text = text.replace('\u2018', '\'').replace('\u2019', '\'');
        text = text.replace('\u2013', '-').replace('\u2014', '-');
        text = text.replace('\u00a0', ' ');
        StringBuilder sb = new StringBuilder(text.length());
        for (char c : text.toCharArray()) {
            // Keeps newlines and codes 32 to 255, except DEL (127) and the section sign; tabs and
            // other control characters vanish. Example: curly-quoted Hi, a tab, an em dash and
            // "ok" become "Hi"-ok.
            if (c == '\n' || (c >= 32 && c <= 255 && c != 127 && c != '\u00a7')) {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    // File import/export (BookTextFiles).

    /** Opens the export-name prompt, prefilled with the book's title. */
    private void doExport() {
        // The player confirms with Enter or cancels with Escape (see func_73869_a).
        String title = null;
        // A signed book's title tag comes first, then a custom display name; otherwise the field
        // starts empty.
        if (this.bookStack.func_77973_b() == Items.field_151164_bB && this.bookStack.func_77942_o()) {
            title = this.bookStack.func_77978_p().func_74779_i("title");
        } else if (this.bookStack.func_82837_s()) {
            title = this.bookStack.func_82833_r();
        }
        // The 176-px field sits inside the 192 x 62 box drawn in func_73863_a, 28 px below the
        // box's top.
        this.exportNameInput = new GuiTextField(this.field_146289_q, this.field_146294_l / 2 - 88, this.field_146295_m / 2 - 6, 176, 20);
        // Export names are limited to 48 characters.
        this.exportNameInput.func_146203_f(48);
        this.exportNameInput.func_146180_a(title == null ? "" : title);
        this.exportNameInput.func_146195_b(true);
        this.exportNaming = true;
    }

    /** Export-prompt submit: saves the pages as a .txt file and posts a clickable link in chat. */
    private void finishExport(final String title) {
        // Trailing empty pages are left out
        List<String> toExport = new ArrayList<String>(this.bookPages);
        // Trims a copy; bookPages is left unchanged.
        while (toExport.size() > 1 && toExport.get(toExport.size() - 1).isEmpty()) {
            toExport.remove(toExport.size() - 1);
        }
        try {
            File file = BookTextFiles.export(title, toExport);
            // The chat text shows a fixed folder prefix plus the file name; clicking it opens the
            // absolute path.
            ChatComponentText link = new ChatComponentText("mc17101/books/" + file.getName());
            link.func_150256_b().func_150241_a(new ClickEvent(ClickEvent.Action.OPEN_FILE, file.getAbsolutePath()));
            link.func_150256_b().func_150228_d(true);
            this.player.func_145747_a(new ChatComponentTranslation("book.export.done", link));
        } catch (IOException e) {
            this.player.func_145747_a(new ChatComponentTranslation("book.export.fail", e.getMessage()));
        }
    }

    /** Import — replaces all pages with the file's text, paginated to fit. */
    void importFromFile(File file) {
        String raw;
        try {
            raw = BookTextFiles.read(file);
        } catch (IOException e) {
            this.player.func_145747_a(new ChatComponentTranslation("book.import.fail", e.getMessage()));
            return;
        }
        // The raw text is sanitized before splitting, so files with \r\n line ends still split at
        // === lines.
        List<String> imported = new ArrayList<String>();
        // A line starting with === starts a new page; each section is paginated independently
        for (String section : splitImportSections(sanitizeForBook(raw))) {
            appendPaginated(section, imported);
        }
        // Trailing empty pages are dropped (same trim as export)
        while (imported.size() > 1 && imported.get(imported.size() - 1).isEmpty()) {
            imported.remove(imported.size() - 1);
        }
        if (imported.isEmpty()) {
            imported.add("");
        }
        // Keep at most MAX_PAGES pages and tell the player if anything was cut.
        boolean overflow = imported.size() > MAX_PAGES;
        // Example: 120 imported pages keep the first 99 and trigger the truncation message.
        if (overflow) {
            imported = new ArrayList<String>(imported.subList(0, MAX_PAGES));
        }
        this.bookPages.clear();
        this.bookPages.addAll(imported);
        this.currentPage = 0;
        this.cursorPosition = 0;
        this.modified = true; // Pushed back to the server when the GUI closes (see func_146281_b)
        this.recalculateLines();
        this.updateButtons();
        this.player.func_145747_a(new ChatComponentTranslation("book.import.done", imported.size(), file.getName()));
        if (overflow) {
            this.player.func_145747_a(new ChatComponentTranslation("book.import.truncated", MAX_PAGES));
        }
    }

    // Splits text into sections at lines starting with "==="; the separator lines are dropped.
    private static List<String> splitImportSections(String text) {
        List<String> sections = new ArrayList<String>();
        StringBuilder current = new StringBuilder();
        boolean first = true;
        for (String line : text.split("\n", -1)) {
            // Only the start of the line is checked: "=== Chapter" is a separator too, and its
            // text is dropped. A separator on the first line yields an empty first section, and so
            // an empty first page.
            if (line.startsWith("===")) {
                sections.add(current.toString());
                current = new StringBuilder();
                first = true;
            } else {
                if (!first) current.append('\n');
                current.append(line);
                first = false;
            }
        }
        // The last section is always added, even when a trailing separator leaves it empty;
        // trailing empty pages are dropped afterwards.
        sections.add(current.toString());
        return sections;
    }

    /** Appends one section to {@code out} as pages, filling each page line by line;
     * a line too long for an empty page is split at the longest prefix that fits. */
    private void appendPaginated(String section, List<String> out) {
        String page = "";
        String[] lines = section.split("\n", -1);
        int i = 0;
        while (i < lines.length) {
            String line = lines[i];
            while (true) {
                String candidate = page.isEmpty() ? line : page + "\n" + line;
                // A page is filled while both the 320-character ceiling and checkTextFits hold.
                // checkTextFits uses the current page's line budget, and the import button only
                // shows when no page carries a photo, so the budget here is 13 lines.
                if (candidate.length() <= MAX_PAGE_LENGTH_CHARS && this.checkTextFits(candidate)) {
                    page = candidate;
                    i++;
                    break;
                }
                // The line alone doesn't fit an empty page, so its largest fitting prefix becomes
                // a page of its own and the rest is retried.
                if (page.isEmpty()) {
                    int cut = this.largestFittingPrefix(line);
                    out.add(line.substring(0, cut));
                    line = line.substring(cut);
                    continue;
                }
                // The page is full: flush it and retry the same line on an empty page; i isn't
                // advanced.
                out.add(page);
                page = "";
            }
        }
        // The final page is always added, even when empty, so every section gives at least one
        // page.
        out.add(page);
    }

    /** Binary search for the longest prefix of {@code line} that fits one page (at least 1 character). */
    private int largestFittingPrefix(String line) {
        int lo = 1;
        // Capped at 320, so a prefix never exceeds the character ceiling.
        int hi = Math.min(line.length(), MAX_PAGE_LENGTH_CHARS);
        // At least 1 even when no prefix fits, so appendPaginated always makes progress.
        int best = 1;
        while (lo <= hi) {
            int mid = (lo + hi) / 2;
            if (this.checkTextFits(line.substring(0, mid))) {
                best = mid;
                lo = mid + 1;
            } else {
                hi = mid - 1;
            }
        }
        return best;
    }

    @SideOnly(Side.CLIENT)
    static class NextPageButton extends GuiButton {
        private final boolean isNext;

        public NextPageButton(int id, int x, int y, boolean isNext) {
            super(id, x, y, 23, 13, "");
            this.isNext = isNext;
        }

        @Override
        public void func_146112_a(Minecraft mc, int mouseX, int mouseY) {
            if (this.field_146125_m) {
                // Half-open bounds: the right and bottom edges are outside the button.
                boolean hover = mouseX >= this.field_146128_h && mouseY >= this.field_146129_i && mouseX < this.field_146128_h + this.field_146120_f && mouseY < this.field_146129_i + this.field_146121_g;
                org.lwjgl.opengl.GL11.glColor4f(1.0f, 1.0f, 1.0f, 1.0f);
                mc.func_110434_K().func_110577_a(BOOK_TEXTURE);

                int u = 0;
                // The arrow sprites lie below the 192 x 192 book image: next at v 192, previous at
                // v 205 (192 + 13). Hover shifts u from 0 to 23.
                int v = BOOK_IMAGE_HEIGHT;

                if (hover) u += 23;
                if (!this.isNext) v += 13;

                this.func_73729_b(this.field_146128_h, this.field_146129_i, u, v, 23, 13);
            }
        }
    }
}

/*
 * Edits a book item's pages on the client and sends the result back. The constructor copies the
 * stack's page strings into bookPages. Key presses and buttons then change bookPages, currentPage
 * and cursorPosition. Each text or page change calls recalculateLines, which rebuilds the
 * wrapped-line caches that drawing, mouse clicks and Up/Down movement read. Sign mode swaps the
 * page view for a title prompt and sends key presses to titleInput. Finalizing writes title,
 * author and pages into the stack and sends it as a sign; closing an unsigned, modified book saves
 * and sends it as an edit.
 */
package com.talvatra.mc17101;

import cpw.mods.fml.relauncher.Side;
import cpw.mods.fml.relauncher.SideOnly;

import io.netty.buffer.Unpooled;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiButton;
import net.minecraft.client.gui.GuiScreen;
import net.minecraft.client.gui.GuiTextField;
import net.minecraft.client.resources.I18n;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.init.Items;
import net.minecraft.item.ItemStack;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.nbt.NBTTagList;
import net.minecraft.nbt.NBTTagString;
import net.minecraft.network.PacketBuffer;
import net.minecraft.network.play.client.C17PacketCustomPayload;
import net.minecraft.util.ChatAllowedCharacters;
import net.minecraft.util.ResourceLocation;

import org.lwjgl.input.Keyboard;
import org.lwjgl.opengl.GL11;

/**
 * Client-only screen holding the working page list, the cursor, and a wrapped-line cache of the
 * page being shown.
 */
@SideOnly(Side.CLIENT)
public class ImprovedBookGui extends GuiScreen {
    /**
     * Both the book background and the page-turn arrows come from this one texture; NextPageButton
     * reads its arrows from the rows just below the 192x192 background region.
     */
    private static final ResourceLocation BOOK_TEXTURE = new ResourceLocation("textures/gui/book.png");
    private static final int BOOK_IMAGE_WIDTH = 192;
    private static final int BOOK_IMAGE_HEIGHT = 192;
    /**
     * Pixel width a wrapped line may fill. Both wrapping passes and the title field use it.
     */
    private static final int MAX_PAGE_WIDTH = 116;
    /**
     * checkTextFits rejects any edit whose wrapped result would need more lines than this.
     */
    private static final int MAX_LINES_PER_PAGE = 13;
    /**
     * Per-page character cap, checked before typing and used to cut down pasted text.
     */
    private static final int MAX_CHAR_LIMIT = 320;

    private final EntityPlayer player;
    private final ItemStack bookStack;
    /**
     * Working copy of the page texts. It is written back to the stack only by saveBookPages, and
     * loadBookPages leaves at least one entry in it.
     */
    private final List<String> bookPages = new ArrayList<>();
    private int currentPage = 0;
    /**
     * Offset into the current page's text, from 0 up to its length inclusive. It is reset to 0 on
     * every page change.
     */
    private int cursorPosition = 0;
    /**
     * Tick count that drives the blinking cursors on the page and in the title prompt.
     */
    private int updateCounter = 0;
    
    // Cache for wrapped lines of current page
    private List<String> cachedLines = new ArrayList<>();
    /**
     * Runs parallel to cachedLines: entry k is the offset in the page text where line k begins. A
     * soft wrap gives the next line a start equal to this line's end, while a newline makes it one
     * greater.
     */
    private List<Integer> cachedLineStartIndices = new ArrayList<>();

    private GuiButton buttonDone;
    private GuiButton buttonSign;
    private GuiButton buttonNextPage;
    private GuiButton buttonPrevPage;
    private GuiButton buttonInsertBefore;
    private GuiButton buttonInsertAfter;
    private GuiButton buttonDelete;

    /**
     * True while the title prompt replaces the page. It decides which buttons show and where key
     * presses go.
     */
    private boolean signingMode = false;
    /**
     * Set once a finalize has sent the book, so the close handler does not send it again as an
     * edit.
     */
    private boolean bookSigned = false;
    /**
     * Set by any change to page text or page count. Without it, closing the screen saves and sends
     * nothing.
     */
    private boolean modified = false;

    private GuiTextField titleInput;
    private GuiButton buttonFinalize;
    private GuiButton buttonCancel;

    /**
     * Pages load here, so bookPages is already non-empty before the setup method first runs.
     */
    public ImprovedBookGui(EntityPlayer player, ItemStack bookStack) {
        this.player = player;
        this.bookStack = bookStack;
        loadBookPages();
    }

    /**
     * Rebuilds every widget from scratch each time it runs. i centres the 192-pixel book image,
     * and j is a fixed top margin that the drawing and mouse code repeat. The caches are refreshed
     * first so they match the current page whenever the screen is set up again.
     */
    public void func_73866_w_() {
        this.field_146292_n.clear();
        // Lets held keys repeat while editing; the close method turns repeating off again.
        Keyboard.enableRepeatEvents(true);
        
        int i = (this.field_146294_l - BOOK_IMAGE_WIDTH) / 2;
        int j = 2;
        recalculateLines(); 

        // Sits on the same strip (j + 62, 12 pixels high) where the draw method puts the underline
        // and the clipped title text.
        this.titleInput = new GuiTextField(this.field_146289_q, i + 36, j + 62, MAX_PAGE_WIDTH, 12);
        this.titleInput.func_146193_g(0); // No text color needed as we overlay labels
        this.titleInput.func_146204_h(7368816); 
        this.titleInput.func_146185_a(false);
        this.titleInput.func_146203_f(19); // Title length limit
        // Prefilled from the stack's func_82833_r when func_82837_s is true, otherwise left empty.
        this.titleInput.func_146180_a(this.bookStack.func_82837_s() ? this.bookStack.func_82833_r() : "");

        // Signing buttons
        this.buttonFinalize = new GuiButton(4, field_146294_l / 2 - 100, j + 196, 98, 20, I18n.func_135052_a("book.finalizeButton", new Object[0]));
        // Finalize and Cancel take the same spots as Sign and Done; updateButtons shows only one
        // pair at a time.
        this.buttonCancel = new GuiButton(5, field_146294_l / 2 + 2, j + 196, 98, 20, I18n.func_135052_a("gui.cancel", new Object[0]));
        this.field_146292_n.add(this.buttonFinalize);
        this.field_146292_n.add(this.buttonCancel);

        this.buttonSign = new GuiButton(3, field_146294_l / 2 - 100, j + 196, 98, 20, I18n.func_135052_a("book.signButton", new Object[0]));
        this.buttonDone = new GuiButton(0, field_146294_l / 2 + 2, j + 196, 98, 20, I18n.func_135052_a("gui.done", new Object[0]));
        // Ids 0 to 8 given here are the values the button handler dispatches on.
        this.buttonPrevPage = new NextPageButton(1, i + 38, j + 154, false); // Arrow Left
        this.buttonNextPage = new NextPageButton(2, i + 120, j + 154, true);  // Arrow Right
        this.field_146292_n.add(this.buttonSign);
        this.field_146292_n.add(this.buttonDone);
        this.field_146292_n.add(this.buttonPrevPage);
        this.field_146292_n.add(this.buttonNextPage);

        // Custom buttons (on the left side of the book area)
        this.buttonInsertBefore = new GuiButton(6, i - 24, j + 20, 20, 20, "+<");
        this.buttonInsertAfter = new GuiButton(7, i - 24, j + 45, 20, 20, "+>");
        this.buttonDelete = new GuiButton(8, i - 24, j + 70, 20, 20, "-");
        this.field_146292_n.add(this.buttonInsertBefore);
        this.field_146292_n.add(this.buttonInsertAfter);
        this.field_146292_n.add(this.buttonDelete);

        // Sets visibility from the current mode, so a rebuilt screen still shows the title prompt
        // if it was open.
        updateButtons();
    }

    /**
     * Derives every button's visibility from signingMode, currentPage and the page count, so it
     * must run after any of those change. The number 99 caps the page count: at 99 pages the
     * insert buttons hide. In that case Next Page shows only while a later page exists.
     * titleInput's func_146195_b is set true only in sign mode.
     */
    private void updateButtons() {
        boolean isEdit = !this.signingMode;
        this.buttonDone.field_146125_m = isEdit;
        this.buttonSign.field_146125_m = isEdit;
        this.buttonPrevPage.field_146125_m = isEdit && this.currentPage > 0;
        // Example: on page index 4 of 5 pages, the first test fails, but 5 < 99 keeps the arrow
        // visible, and pressing it appends a sixth page.
        this.buttonNextPage.field_146125_m = isEdit && (this.currentPage < this.bookPages.size() - 1 || this.bookPages.size() < 99);
        this.buttonFinalize.field_146125_m = !isEdit;
        this.buttonCancel.field_146125_m = !isEdit;

        this.buttonInsertBefore.field_146125_m = isEdit && this.bookPages.size() < 99;
        this.buttonInsertAfter.field_146125_m = isEdit && this.bookPages.size() < 99;
        this.buttonDelete.field_146125_m = isEdit && this.bookPages.size() > 0;

        this.titleInput.func_146195_b(!isEdit);
    }

    /**
     * Runs when the screen closes. An unsigned book with changes is stored into the stack and sent
     * as an edit. A finalized book already went out as a sign, so bookSigned stops a second send.
     */
    public void func_146281_b() {
        Keyboard.enableRepeatEvents(false);
        if (!this.bookSigned && this.modified) {
            // Save locally and send to server if not signing
            saveBookPages();
            sendBookToServer(false);
        }
    }

    /**
     * Only buttons whose field_146124_l is set act. In sign mode, the key handler keeps that field
     * on Finalize in step with whether the title is blank.
     */
    protected void func_146284_a(GuiButton button) {
        if (button.field_146124_l) {
            if (button.field_146127_k == 0) { // Done
                // Closes the screen; any saving and sending is left to the close method.
                this.field_146297_k.func_147108_a(null);
            } else if (button.field_146127_k == 1) { // Prev Page
                if (this.currentPage > 0) {
                    this.currentPage--;
                    this.cursorPosition = 0;
                    recalculateLines();
                    updateButtons();
                }
            } else if (button.field_146127_k == 2) { // Next Page
                // Going past the last page appends an empty page while there are fewer than 99, so
                // the arrow also adds pages. At 99 pages on the last one, the index stays put and
                // only the cursor and caches are reset.
                if (this.currentPage < this.bookPages.size() - 1) {
                    this.currentPage++;
                } else if (this.bookPages.size() < 99) {
                    this.bookPages.add("");
                    this.modified = true;
                    this.currentPage++;
                }
                this.cursorPosition = 0;
                recalculateLines();
                updateButtons();
            } else if (button.field_146127_k == 3) { // Sign
                this.signingMode = true;
                updateButtons();
            } else if (button.field_146127_k == 4) { // Finalize
                // A blank or whitespace-only title does nothing, and the prompt stays open.
                if (this.titleInput.func_146179_b().trim().length() > 0) {
                    saveBookPages(); // Ensure latest pages are saved to stack
                    // The trimmed title goes into the stack before sendBookToServer, so the title
                    // is part of the serialized item.
                    this.bookStack.func_77983_a("title", new NBTTagString(this.titleInput.func_146179_b().trim()));
                    sendBookToServer(true);
                    // Marked signed before closing, so the close handler skips its edit send.
                    this.bookSigned = true;
                    this.field_146297_k.func_147108_a(null);
                }
            } else if (button.field_146127_k == 5) { // Cancel
                this.signingMode = false;
                updateButtons();
            } else if (button.field_146127_k == 6) { // Insert Before
                if (this.bookPages.size() < 99) {
                    // Inserting at currentPage pushes the shown page one place right, which leaves
                    // the index on the new empty page.
                    this.bookPages.add(this.currentPage, "");
                    this.modified = true;
                    this.cursorPosition = 0;
                    recalculateLines();
                    updateButtons();
                }
            } else if (button.field_146127_k == 7) { // Insert After
                if (this.bookPages.size() < 99) {
                    // The new page goes right after the shown one, and the index then moves onto
                    // it.
                    this.bookPages.add(this.currentPage + 1, "");
                    this.currentPage++;
                    this.modified = true;
                    this.cursorPosition = 0;
                    recalculateLines();
                    updateButtons();
                }
            } else if (button.field_146127_k == 8) { // Delete
                // If the removed page was the last one, the index steps back. Example: deleting
                // index 2 of 3 pages leaves 2 pages with index 1.
                if (this.bookPages.size() > 1) {
                    this.bookPages.remove(this.currentPage);
                    if (this.currentPage >= this.bookPages.size()) {
                        this.currentPage = this.bookPages.size() - 1;
                    }
                    this.modified = true;
                    this.cursorPosition = 0;
                    recalculateLines();
                    updateButtons();
                } else {
                    this.bookPages.set(0, ""); // Can't delete last page, just clear it
                    this.modified = true;
                    this.cursorPosition = 0;
                    recalculateLines();
                    updateButtons();
                }
            }
        }
    }

    /**
     * When signing, the author name is stamped and the item is changed to Items.field_151164_bB
     * before serializing, so the outgoing stack carries title, author and the new item together.
     * With a null stack nothing is sent.
     */
    private void sendBookToServer(boolean signing) {
        if (this.bookStack != null) { 
            if (signing) {
                this.bookStack.func_77983_a("author", new NBTTagString(this.player.func_70005_c_()));
                this.bookStack.func_150996_a(Items.field_151164_bB); // Transform to written_book for signing
            }

            // When the player's field_75098_d capability is set, the stack is handed to the
            // controller with slot field_70461_c plus 36. Otherwise it goes out as a custom
            // payload packet.
            if (this.player.field_71075_bZ.field_75098_d) {
                this.field_146297_k.field_71442_b.func_78761_a(this.bookStack, this.player.field_71071_by.field_70461_c + 36);
            } else {
                try {
                    // The whole stack, including its pages tag, is written into the buffer. The
                    // channel name tells the receiver whether this is a sign or an edit.
                    PacketBuffer packetbuffer = new PacketBuffer(Unpooled.buffer());
                    packetbuffer.func_150788_a(this.bookStack);
                    this.field_146297_k.func_147114_u().func_147297_a(new C17PacketCustomPayload(signing ? "MC|BSign" : "MC|BEdit", packetbuffer));
                } catch (Exception e) {
                    // A failure is only printed, so the caller goes on and the screen still
                    // closes.
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Called as the screen updates. It advances the blink counter and lets the title field update;
     * the null check covers calls made before setup has created the field.
     */
    @Override
    public void func_73876_c() {
        super.func_73876_c();
        this.updateCounter++;
        if (this.titleInput != null) {
            this.titleInput.func_146178_a();
        }
    }

    /**
     * In sign mode clicks go only to the title field. Otherwise a left click inside the text area
     * becomes a cursor offset. The row comes from the 9-pixel line height, and the column from the
     * longest prefix of that row's cached line that fits within the click's x offset.
     */
    @Override
    protected void func_73864_a(int mouseX, int mouseY, int mouseButton) {
        super.func_73864_a(mouseX, mouseY, mouseButton);
        if (this.signingMode) {
            this.titleInput.func_146192_a(mouseX, mouseY, mouseButton);
            return;
        }

        if (mouseButton == 0) {
            int i = (this.field_146294_l - BOOK_IMAGE_WIDTH) / 2;
            int j = 2;
            int textX = i + 36;
            int textY = j + 34;

            // Handle clicking inside the text area
            if (mouseX >= textX && mouseX <= textX + MAX_PAGE_WIDTH && mouseY >= textY && mouseY <= textY + 126) {
                int clickY = mouseY - textY;
                // Example: a click 40 pixels below textY gives row 4. Rows below the last cached
                // line are clamped to it, so row 13 on a 3-line page becomes row 2.
                int lineIndex = clickY / 9; // 9 pixels per line
                
                if (lineIndex < 0) lineIndex = 0;
                if (lineIndex >= cachedLines.size()) lineIndex = cachedLines.size() - 1;
                
                if (!cachedLines.isEmpty()) {
                    String line = cachedLines.get(lineIndex);
                    int clickX = mouseX - textX;
                    // The number of characters of the line whose drawn width fits into clickX
                    // pixels.
                    int charIndexInLine = this.field_146289_q.func_78269_a(line, clickX).length();

                    int lineStart = cachedLineStartIndices.get(lineIndex);
                    this.cursorPosition = lineStart + charIndexInLine;
                    
                    String pageText = getCurrentPageText();
                    // Keeps the computed offset within the page text's length.
                    if (this.cursorPosition > pageText.length()) {
                        this.cursorPosition = pageText.length();
                    }
                } else {
                    this.cursorPosition = 0;
                }
            }
        }
    }

    /**
     * Draws the background, then either the title prompt or the cached page lines. The superclass
     * call comes last, so the buttons are drawn over the book.
     */
    @Override
    public void func_73863_a(int mouseX, int mouseY, float partialTicks) {
        this.func_146276_q_(); 
        int i = (this.field_146294_l - BOOK_IMAGE_WIDTH) / 2;
        int j = 2;
        
        // Draw the background texture of the book
        GL11.glColor4f(1.0F, 1.0F, 1.0F, 1.0F);
        this.field_146297_k.func_110434_K().func_110577_a(BOOK_TEXTURE);
        this.func_73729_b(i, j, 0, 0, BOOK_IMAGE_WIDTH, BOOK_IMAGE_HEIGHT);

        if (this.signingMode) {
            // Draw signing screen labels
            String s = I18n.func_135052_a("book.editTitle", new Object[0]);
            // Centres in the 116-pixel text column: x = i + 36 + (116 - text width) / 2.
            this.field_146289_q.func_78276_b(s, i + 36 + (MAX_PAGE_WIDTH - this.field_146289_q.func_78256_a(s)) / 2, j + 34, 0);
            String s1 = I18n.func_135052_a("book.byAuthor", new Object[]{this.player.func_70005_c_()});
            this.field_146289_q.func_78276_b(s1, i + 36 + (MAX_PAGE_WIDTH - this.field_146289_q.func_78256_a(s1)) / 2, j + 48, 0);
            String s2 = I18n.func_135052_a("book.finalizeWarning", new Object[0]);
            // The warning is wrapped to the column width below the title strip.
            this.field_146289_q.func_78279_b(s2, i + 36, j + 82, MAX_PAGE_WIDTH, 0);
            
            // Draw title input line
            int lineX = i + 36;
            int lineY = j + 62;
            int lineWidth = MAX_PAGE_WIDTH;
            int lineHeight = 12; // Title field height
            func_73734_a(lineX, lineY + lineHeight, lineX + lineWidth, lineY + lineHeight + 1, 0xFF000000); // Solid underline
            
            // Draw text with clipping and manual cursor
            String text = this.titleInput.func_146179_b();
            // Only the prefix that fits the 116-pixel column is drawn, so a long title is cut off
            // rather than running past the page.
            String visibleText = this.field_146289_q.func_78269_a(text, lineWidth);
            this.field_146289_q.func_85187_a(visibleText, lineX, lineY, 0, false); // Text starts at top of box
            
            // Manual cursor
            if (this.updateCounter / 6 % 2 == 0 && this.titleInput.func_146206_l()) {
                // The title cursor shows while updateCounter / 6 is even (six counts on, six off),
                // only when func_146206_l is true, and only if the text before it fits the column.
                int cPos = this.titleInput.func_146198_h();
                String sub = text.length() > cPos ? text.substring(0, cPos) : text;
                int subWidth = this.field_146289_q.func_78256_a(sub);
                if (subWidth <= lineWidth) {
                    this.field_146289_q.func_85187_a("_", lineX + subWidth, lineY, 0, false);
                }
            }
        } else {
            // Draw text lines
            int lineHeight = 9; // MC rendering height
            // Each cached line is drawn 9 pixels below the one before, from the same origin (i +
            // 36, j + 34) that the mouse handler and drawCursor use.
            for (int k = 0; k < cachedLines.size(); ++k) {
                this.field_146289_q.func_85187_a(cachedLines.get(k), i + 36, j + 34 + k * lineHeight, 0, false);
            }

            // Draw cursor
            drawCursor(i + 36, j + 34);

            // Page number
            String pageIndText = I18n.func_135052_a("book.pageIndicator", new Object[]{this.currentPage + 1, this.bookPages.size()});
            int textWidth = this.field_146289_q.func_78256_a(pageIndText);
            // Right-aligned, ending 44 pixels from the book's right edge
            this.field_146289_q.func_78276_b(pageIndText, i - textWidth + BOOK_IMAGE_WIDTH - 44, j + 16, 0);
        }

        // Buttons are drawn here, after the page.
        super.func_73863_a(mouseX, mouseY, partialTicks);
    }

    private void drawCursor(int x, int y) {
        if (this.updateCounter / 6 % 2 != 0) return; 
        
        int lineIndex = 0;
        int charIndexInLine = 0;
        boolean found = false;
        
        for (int i = 0; i < cachedLines.size(); i++) {
            int start = cachedLineStartIndices.get(i);
            String line = cachedLines.get(i);
            int end = start + line.length();
            
            // Check if cursorPosition is within this line's range
            // including the case where it's exactly at the end (for vertical navigation)
            if (cursorPosition >= start && cursorPosition <= end) {
                // If it's at the end of a wrapped line, it should actually be at the beginning of the next line.
                // However, if it's the very end of the text, it should be on the last line.
                boolean atEndOfLine = (cursorPosition == end);
                boolean hasNextLine = (i < cachedLines.size() - 1);
                // Only a soft wrap makes the next start equal this end. After a newline the next
                // start is end + 1, so a cursor just before the newline stays on this line.
                boolean isStartOfNextLineFollows = hasNextLine && cachedLineStartIndices.get(i + 1) == end;
                
                if (atEndOfLine && isStartOfNextLineFollows) {
                    // It's the boundary, skip to next line
                    continue;
                }
                
                lineIndex = i;
                charIndexInLine = cursorPosition - start;
                found = true;
                break;
            }
        }
        
        // Falls back to the end of the last line for an offset that no line range holds.
        if (!found && !cachedLines.isEmpty()) {
            // Fallback to last line
            lineIndex = cachedLines.size() - 1;
            charIndexInLine = cachedLines.get(lineIndex).length();
        }
        
        if (cachedLines.isEmpty()) {
            lineIndex = 0;
            charIndexInLine = 0;
        }
        
        String line = lineIndex < cachedLines.size() ? cachedLines.get(lineIndex) : "";
        String sub = line.substring(0, Math.min(charIndexInLine, line.length()));
        int visualX = this.field_146289_q.func_78256_a(sub);
        
        // The row offset uses the same 9-pixel line height as the page text.
        this.field_146289_q.func_85187_a("_", x + visualX, y + lineIndex * 9, 0, false);
    }

    /**
     * In sign mode every key goes to the title field, and Finalize is enabled only while the
     * trimmed title is non-empty. Otherwise Escape goes to the superclass, and other keys edit the
     * current page at cursorPosition. Each successful change sets modified and rebuilds the
     * caches.
     */
    @Override
    protected void func_73869_a(char character, int keyCode) {
        if (this.signingMode) {
            this.titleInput.func_146201_a(character, keyCode);
            this.buttonFinalize.field_146124_l = this.titleInput.func_146179_b().trim().length() > 0;
            // Escape in sign mode goes back to editing instead of closing the screen.
            if (keyCode == 1) { // Escape
                this.signingMode = false;
                updateButtons();
            }
            return;
        }

        if (keyCode == 1) { // Escape
            super.func_73869_a(character, keyCode);
            return;
        }

        // Read once; each branch below builds its new text from this snapshot.
        String pageText = getCurrentPageText();

        // Handle Paste
        if (GuiScreen.func_146271_m() && keyCode == 47) { // V
            // Paste is a single insertion, kept only if the whole filtered text still fits.
            String clipboard = GuiScreen.func_146277_j();
            if (clipboard != null) {
                // The clipboard is filtered, and then inserted at the cursor.
                String newText;
                // Filter out invalid characters
                StringBuilder filtered = new StringBuilder();
                for (char c : clipboard.toCharArray()) {
                    if (ChatAllowedCharacters.func_71566_a(c)) {
                        filtered.append(c);
                    }
                }
                clipboard = filtered.toString();
                
                // Cap the page length
                if (pageText.length() + clipboard.length() > MAX_CHAR_LIMIT) {
                    // Example: a 300-character page and a 50-character paste keep only the first
                    // 20 pasted characters. A page already at 320 inserts nothing.
                    clipboard = clipboard.substring(0, Math.max(0, MAX_CHAR_LIMIT - pageText.length()));
                }
                newText = pageText.substring(0, cursorPosition) + clipboard + pageText.substring(cursorPosition);

                // The result must still wrap into 13 lines. Otherwise nothing is inserted, rather
                // than a shorter part.
                if (checkTextFits(newText)) {
                    setCurrentPageText(newText);
                    this.modified = true;
                    // The cursor advances by the pasted length and is then clamped to the new
                    // page length.
                    this.cursorPosition += clipboard.length();
                    if (this.cursorPosition > newText.length()) this.cursorPosition = newText.length();
                    recalculateLines();
                }
            }
            return;
        }

        if (keyCode == 203) { // Left
            if (this.cursorPosition > 0) this.cursorPosition--;
        } else if (keyCode == 205) { // Right
            if (this.cursorPosition < pageText.length()) this.cursorPosition++;
        } else if (keyCode == 200) { // Up
            // Up and Down move by wrapped line, using the cached layout rather than newlines.
            moveCursorVertically(-1);
        } else if (keyCode == 208) { // Down
            moveCursorVertically(1);
        } else if (keyCode == 199) { // Home
            this.cursorPosition = 0;
        } else if (keyCode == 207) { // End
            this.cursorPosition = pageText.length();
        } else if (keyCode == 14) { // Backspace
            // Removes the character before the cursor; at offset 0 nothing happens.
            if (this.cursorPosition > 0 && pageText.length() > 0) {
                String newText = pageText.substring(0, this.cursorPosition - 1) + pageText.substring(this.cursorPosition);
                setCurrentPageText(newText);
                this.modified = true;
                this.cursorPosition--;
                recalculateLines();
            }
        } else if (keyCode == 211) { // Delete
            // Forward delete removes the character after the cursor and leaves the cursor where it
            // is.
            if (this.cursorPosition < pageText.length()) {
                String newText = pageText.substring(0, this.cursorPosition) + pageText.substring(this.cursorPosition + 1);
                setCurrentPageText(newText);
                this.modified = true;
                recalculateLines();
            }
        } else if (ChatAllowedCharacters.func_71566_a(character)) { // Typing
            // A typed character is refused once the page holds 320 characters, or when the new
            // text would wrap past 13 lines.
            if (pageText.length() < MAX_CHAR_LIMIT) {
                String newText = pageText.substring(0, this.cursorPosition) + character + pageText.substring(this.cursorPosition);
                
                // Key check: does it fit on a PAGE?
                if (checkTextFits(newText)) {
                    setCurrentPageText(newText);
                    this.modified = true;
                    this.cursorPosition++;
                    recalculateLines();
                }
            }
        }
    }


    /**
     * Runs the same word wrapping as recalculateLines on a candidate text without touching the
     * caches, and reports whether it needs at most 13 lines. Words keep their trailing space. A
     * word that fits is added to the current line; otherwise that line is closed, and a word wider
     * than the column is split into prefixes that fit. The check matches what is drawn only while
     * both passes stay the same.
     */
    private boolean checkTextFits(String text) {
        List<String> tempLines = new ArrayList<>();
        // Empty text always fits.
        if (text.isEmpty()) return true;
        
        int currentPos = 0;
        StringBuilder currentLine = new StringBuilder();
        int i = 0;
        while (i < text.length()) {
            int wordEnd = i;
            while (wordEnd < text.length() && text.charAt(wordEnd) != ' ' && text.charAt(wordEnd) != '\n') wordEnd++;
            boolean hasSpace = wordEnd < text.length() && text.charAt(wordEnd) == ' ';
            boolean hasNewline = wordEnd < text.length() && text.charAt(wordEnd) == '\n';
            
            // The trailing space stays with its word, so a line may end in a space, and
            // soft-wrapped lines add up exactly to the text between newlines.
            String word = text.substring(i, wordEnd + (hasSpace ? 1 : 0));
            if (this.field_146289_q.func_78256_a(currentLine.toString() + word) <= MAX_PAGE_WIDTH) {
                currentLine.append(word);
                if (hasNewline) {
                    tempLines.add(currentLine.toString());
                    currentLine = new StringBuilder();
                    i = wordEnd + 1;
                    continue;
                }
                i = wordEnd + (hasSpace ? 1 : 0);
            } else {
                if (currentLine.length() > 0) {
                    tempLines.add(currentLine.toString());
                    currentLine = new StringBuilder();
                }
                while (this.field_146289_q.func_78256_a(word) > MAX_PAGE_WIDTH) {
                    String part = this.field_146289_q.func_78269_a(word, MAX_PAGE_WIDTH);
                    tempLines.add(part);
                    word = word.substring(part.length());
                }
                currentLine.append(word);
                i = wordEnd + (hasSpace ? 1 : 0);
            }
        }
        if (currentLine.length() > 0) tempLines.add(currentLine.toString());
        // If text ends with new line, the next line starts an empty one
        if (text.endsWith("\n")) tempLines.add("");
        
        // Example: text that wraps into 13 lines passes, but one more character that opens a 14th
        // line is refused.
        return tempLines.size() <= MAX_LINES_PER_PAGE;
    }

    /**
     * Finds the cursor's visual line with the same soft-wrap rule as drawCursor, then measures the
     * width of the text before the cursor. The cursor moves to the longest prefix of the target
     * line no wider than that. Moving above the first line or below the last leaves the cursor
     * unchanged.
     */
    private void moveCursorVertically(int direction) {
        int currentLineIndex = 0;
        for (int i = 0; i < cachedLines.size(); i++) {
            int start = cachedLineStartIndices.get(i);
            int end = start + cachedLines.get(i).length();
            if (cursorPosition >= start && cursorPosition <= end) {
                currentLineIndex = i;
                // Boundary: if at end of line i, and start of line i+1 is the same index,
                // then the cursor is physically on line i+1.
                if (cursorPosition == end && i < cachedLines.size() - 1) {
                    if (cachedLineStartIndices.get(i+1) == end) {
                        currentLineIndex = i + 1;
                    }
                }
                break;
            }
        }
        
        int newLineIndex = currentLineIndex + direction;
        if (newLineIndex >= 0 && newLineIndex < cachedLines.size()) {
            int start = cachedLineStartIndices.get(currentLineIndex);
            // clamp to the current line's length
            int charIndex = cursorPosition - start;
            if (charIndex > cachedLines.get(currentLineIndex).length()) {
                charIndex = cachedLines.get(currentLineIndex).length();
            }

            String currentLine = cachedLines.get(currentLineIndex);
            String sub = currentLine.substring(0, charIndex);
            int visualX = this.field_146289_q.func_78256_a(sub);

            
            String newLine = cachedLines.get(newLineIndex);
            // Example: if the text before the cursor measures 30 pixels, the cursor lands after as
            // many characters of the target line as fit in 30 pixels.
            String newLineEnd = this.field_146289_q.func_78269_a(newLine, visualX);
            int newStart = cachedLineStartIndices.get(newLineIndex);
            int newCharIndex = newLineEnd.length();
            // The end of a wrapped line is the next line's start, so stop one character before it.
            if (newCharIndex > 0 && newCharIndex == newLine.length() && newLineIndex < cachedLines.size() - 1
                    && cachedLineStartIndices.get(newLineIndex + 1) == newStart + newCharIndex) {
                // Example: with "hello " (start 0) over "world" (start 6), landing at the end of
                // "hello " would give offset 6, which drawCursor shows on the next line. Stepping
                // back to 5 keeps it on the target line.
                newCharIndex--;
            }
            this.cursorPosition = newStart + newCharIndex;
        }
    }

    /**
     * Rebuilds cachedLines and cachedLineStartIndices from the current page. It must run after any
     * change to the page text or currentPage, because drawing, clicks and Up/Down read only these
     * caches. It leaves at least one line; empty text gives a single empty line starting at 0.
     */
    private void recalculateLines() {
        cachedLines.clear();
        cachedLineStartIndices.clear();
        String text = getCurrentPageText();
        if (text.isEmpty()) {
            cachedLines.add("");
            cachedLineStartIndices.add(0);
            return;
        }

        int currentPos = 0;
        StringBuilder currentLine = new StringBuilder();
        int lineStartPos = 0;
        int i = 0;
        while (i < text.length()) {
            int wordEnd = i;
            while (wordEnd < text.length() && text.charAt(wordEnd) != ' ' && text.charAt(wordEnd) != '\n') wordEnd++;
            boolean hasSpace = wordEnd < text.length() && text.charAt(wordEnd) == ' ';
            boolean hasNewline = wordEnd < text.length() && text.charAt(wordEnd) == '\n';

            String word = text.substring(i, wordEnd + (hasSpace ? 1 : 0));
            if (this.field_146289_q.func_78256_a(currentLine.toString() + word) <= MAX_PAGE_WIDTH) {
                currentLine.append(word);
                if (hasNewline) {
                    cachedLines.add(currentLine.toString());
                    cachedLineStartIndices.add(lineStartPos);
                    // Example: "ab\ncd" gives "ab" at 0, then lineStartPos = 0 + 2 + 1 = 3, so
                    // "cd" starts at 3. The newline itself is in no cached line.
                    lineStartPos += currentLine.length() + 1; // includes the \n
                    currentLine = new StringBuilder();
                    i = wordEnd + 1; // skip \n
                    continue;
                }
                i = wordEnd + (hasSpace ? 1 : 0);
            } else {
                if (currentLine.length() > 0) {
                    cachedLines.add(currentLine.toString());
                    cachedLineStartIndices.add(lineStartPos);
                    // A soft wrap adds only the line length, so the next line starts exactly where
                    // this one ends. The cursor code uses this to tell wraps from newlines.
                    lineStartPos += currentLine.length();
                    currentLine = new StringBuilder();
                }
                // A word wider than the column, such as a long run with no spaces, is split into
                // column-wide prefixes, each on its own line. The remainder then starts the
                // current line.
                while (this.field_146289_q.func_78256_a(word) > MAX_PAGE_WIDTH) {
                    String part = this.field_146289_q.func_78269_a(word, MAX_PAGE_WIDTH);
                    cachedLines.add(part);
                    cachedLineStartIndices.add(lineStartPos);
                    lineStartPos += part.length();
                    word = word.substring(part.length());
                }
                currentLine.append(word);
                i = wordEnd + (hasSpace ? 1 : 0);
            }
        }
        if (currentLine.length() > 0) {
            cachedLines.add(currentLine.toString());
            cachedLineStartIndices.add(lineStartPos);
        }
        
        // Handle case where text ends with \n, need an extra empty line for cursor if at end
        if (text.endsWith("\n")) {
            // Example: "ab\n" gives "ab" at 0 and an empty line at 3, so a cursor at offset 3 has
            // a line to sit on.
            cachedLines.add("");
            cachedLineStartIndices.add(text.length());
        }
    }


    /**
     * Copies each string tag from the stack's "pages" list into bookPages. A null stack, one with
     * no tag data, or one with no pages gives a single empty page.
     */
    private void loadBookPages() {
        if (this.bookStack != null && this.bookStack.func_77942_o()) {
            NBTTagCompound nbttagcompound = this.bookStack.func_77978_p();
            if (nbttagcompound.func_74764_b("pages")) {
                NBTTagList nbttaglist = nbttagcompound.func_150295_c("pages", 8);
                for (int i = 0; i < nbttaglist.func_74745_c(); ++i) {
                    this.bookPages.add(nbttaglist.func_150307_f(i));
                }
            }
        }
        if (this.bookPages.isEmpty()) {
            this.bookPages.add("");
        }
    }

    /**
     * Replaces the stack's "pages" list with a new one built from bookPages, first creating the
     * tag compound if there is none. Only trailing empty pages are dropped: ["a", "", ""] is
     * stored as ["a"], and ["", ""] as [""]. bookPages itself is left untouched.
     */
    private void saveBookPages() {
        if (this.bookStack != null) {
            if (!this.bookStack.func_77942_o()) {
                this.bookStack.func_77982_d(new NBTTagCompound());
            }
            NBTTagCompound nbttagcompound = this.bookStack.func_77978_p();
            NBTTagList nbttaglist = new NBTTagList();
            
            // Drop trailing empty pages, keeping at least one
            List<String> toSave = new ArrayList<>(this.bookPages);
            while (toSave.size() > 1 && toSave.get(toSave.size() - 1).isEmpty()) {
                toSave.remove(toSave.size() - 1);
            }
            
            for (String s : toSave) {
                nbttaglist.func_74742_a(new NBTTagString(s));
            }
            nbttagcompound.func_74782_a("pages", nbttaglist);
        }
    }

    /**
     * Returns empty text for an out-of-range page index instead of indexing past the list;
     * setCurrentPageText likewise ignores such writes.
     */
    private String getCurrentPageText() {
        if (this.currentPage >= 0 && this.currentPage < this.bookPages.size()) {
            return this.bookPages.get(this.currentPage);
        }
        return "";
    }

    private void setCurrentPageText(String text) {
        if (this.currentPage >= 0 && this.currentPage < this.bookPages.size()) {
            this.bookPages.set(this.currentPage, text);
        }
    }

    /**
     * Arrow button drawn straight from the book texture instead of a standard button body. It uses
     * a 23x13 region at v = 192, moved 23 pixels right while hovered and 13 pixels down for the
     * backward arrow.
     */
    @SideOnly(Side.CLIENT)
    static class NextPageButton extends GuiButton {
        private final boolean isNext;

        public NextPageButton(int id, int x, int y, boolean isNext) {
            super(id, x, y, 23, 13, "");
            this.isNext = isNext;
        }

        public void func_146112_a(Minecraft mc, int mouseX, int mouseY) {
            if (this.field_146125_m) {
                // The hover test counts the left and top edges as inside, but not the right and
                // bottom ones.
                boolean hover = mouseX >= this.field_146128_h && mouseY >= this.field_146129_i && mouseX < this.field_146128_h + this.field_146120_f && mouseY < this.field_146129_i + this.field_146121_g;
                GL11.glColor4f(1.0F, 1.0F, 1.0F, 1.0F);
                mc.func_110434_K().func_110577_a(BOOK_TEXTURE);
                int u = 0;
                int v = 192;
                if (hover) u += 23;
                if (!this.isNext) v += 13;
                // Example: a hovered backward arrow draws from u = 23, v = 205.
                this.func_73729_b(this.field_146128_h, this.field_146129_i, u, v, 23, 13);
            }
        }
    }
}

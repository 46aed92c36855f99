/*
 * Lists the book files once, when the screen is built, and shows them seven to a page as buttons.
 * Each rebuild of the button list uses the current page. A click turns the button id back into a
 * list index, hands that file to the parent's importFromFile, and then returns to the parent. The
 * back button and Escape return to the parent without importing anything.
 */
package com.talvatra.mc17101.client.gui;

import cpw.mods.fml.relauncher.Side;
import cpw.mods.fml.relauncher.SideOnly;

import java.io.File;
import java.util.List;

import net.minecraft.client.gui.GuiButton;
import net.minecraft.client.gui.GuiScreen;
import net.minecraft.client.resources.I18n;

/**
 * Lists the book files found by {@link BookTextFiles} and imports the one picked into the parent
 * {@link ImprovedBookGui}'s buffer.
 */
@SideOnly(Side.CLIENT)
public final class BookFileListGui extends GuiScreen {

    /**
     * File buttons use ids 100 to 106 on every page, so the list index is page * 7 + (id - 100).
     */
    private static final int FILES_PER_PAGE = 7;

    private static final int BUTTON_ID_BACK = 0;
    private static final int BUTTON_ID_PREV = 1;
    private static final int BUTTON_ID_NEXT = 2;
    private static final int BUTTON_ID_FILE_BASE = 100;

    private final ImprovedBookGui parent;
    /**
     * The list is read only in the constructor, so files added later appear only after this screen
     * is opened again.
     */
    private final List<File> files;
    private int listPage = 0;
    private GuiButton buttonPrev;
    private GuiButton buttonNext;

    public BookFileListGui(ImprovedBookGui parent) {
        this.parent = parent;
        this.files = BookTextFiles.listBooks();
    }

    @Override
    public void func_73866_w_() {
        // The button list is cleared first, so rebuilding it after a page change replaces the
        // buttons instead of adding more.
        this.field_146292_n.clear();
        int start = this.listPage * FILES_PER_PAGE;
        int y = 40;
        // Stops at the page size or at the end of the list. With 10 files, page 1 starts at index
        // 7 and shows indexes 7, 8 and 9.
        for (int i = 0; i < FILES_PER_PAGE && start + i < this.files.size(); i++) {
            File f = this.files.get(start + i);
            // Long names are cut to 190 pixels so they fit inside the 200-pixel button.
            String label = this.field_146289_q.func_78269_a(f.getName(), 190);
            this.field_146292_n.add(
                new GuiButton(BUTTON_ID_FILE_BASE + i, this.field_146294_l / 2 - 100, y, 200, 20, label));
            y += 24;
        }

        // Previous, next and back share one row 4 pixels below the last file button: previous on
        // the left, next on the right, back centred between them.
        this.buttonPrev = new GuiButton(
            BUTTON_ID_PREV,
            this.field_146294_l / 2 - 100,
            y + 4,
            48,
            20,
            "<");
        this.buttonNext = new GuiButton(
            BUTTON_ID_NEXT,
            this.field_146294_l / 2 + 52,
            y + 4,
            48,
            20,
            ">");
        this.field_146292_n.add(this.buttonPrev);
        this.field_146292_n.add(this.buttonNext);
        this.field_146292_n.add(
            new GuiButton(BUTTON_ID_BACK, this.field_146294_l / 2 - 48, y + 4, 96, 20, I18n.func_135052_a("book.filelist.back")));

        // Rounds up, and an empty list still counts as one page. For example, 15 files gives (15 +
        // 6) / 7 = 3 pages.
        int pageCount = Math.max(1, (this.files.size() + FILES_PER_PAGE - 1) / FILES_PER_PAGE);
        // Previous and next show only when there is a page that way, which keeps listPage within 0
        // to pageCount - 1.
        this.buttonPrev.field_146125_m = this.listPage > 0;
        this.buttonNext.field_146125_m = this.listPage < pageCount - 1;
    }

    @Override
    protected void func_146284_a(GuiButton button) {
        // Clicks on disabled buttons are ignored.
        if (!button.field_146124_l) return;
        if (button.field_146127_k == BUTTON_ID_BACK) {
            this.field_146297_k.func_147108_a(this.parent);
        } else if (button.field_146127_k == BUTTON_ID_PREV) {
            this.listPage--;
            func_73866_w_();
        } else if (button.field_146127_k == BUTTON_ID_NEXT) {
            this.listPage++;
            func_73866_w_();
        } else if (button.field_146127_k >= BUTTON_ID_FILE_BASE) {
            int index = this.listPage * FILES_PER_PAGE + (button.field_146127_k - BUTTON_ID_FILE_BASE);
            // Guards a click whose id points past the end of a short last page.
            if (index < this.files.size()) {
                this.parent.importFromFile(this.files.get(index));
                this.field_146297_k.func_147108_a(this.parent);
            }
        }
    }

    @Override
    protected void func_73869_a(char typedChar, int keyCode) {
        // Key code 1 is Escape; every other key is ignored.
        if (keyCode == 1) // Escape
        {
            this.field_146297_k.func_147108_a(this.parent);
        }
    }

    @Override
    public void func_73863_a(int mouseX, int mouseY, float partialTicks) {
        this.func_146276_q_();
        this.func_73732_a(
            this.field_146289_q,
            I18n.func_135052_a("book.filelist.title"),
            this.field_146294_l / 2,
            16,
            0xFFFFFF);
        // When there are no files, a hint naming the books folder is drawn under the title.
        if (this.files.isEmpty()) {
            this.func_73732_a(
                this.field_146289_q,
                I18n.func_135052_a("book.filelist.empty", "mc17101/books"),
                this.field_146294_l / 2,
                60,
                0xAAAAAA);
        }
        super.func_73863_a(mouseX, mouseY, partialTicks);
    }

    @Override
    public boolean func_73868_f() {
        // Returning false keeps the game running while this screen is open.
        return false;
    }
}

package com.talvatra.mc17101.client.gui;

import cpw.mods.fml.relauncher.Side;
import cpw.mods.fml.relauncher.SideOnly;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.Minecraft;

/**
 * Book text files in {@code .minecraft/mc17101/books}: export writes the pages of a book as one
 * {@code .txt} file, with a line starting with {@code ===} between pages, which is where
 * {@link ImprovedBookGui} starts a new page on import.
 */
@SideOnly(Side.CLIENT)
public final class BookTextFiles {

    private BookTextFiles() {
    }

    private static File booksDir() {
        return new File(Minecraft.func_71410_x().field_71412_D, "mc17101/books");
    }

    /** The {@code .txt} files in the books folder, sorted by name; empty when there is no folder. */
    public static List<File> listBooks() {
        File[] found = booksDir().listFiles(
                (dir, name) -> name.toLowerCase(Locale.ROOT).endsWith(".txt"));
        if (found == null) return new ArrayList<File>();
        List<File> files = new ArrayList<File>(Arrays.asList(found));
        files.sort((a, b) -> a.getName().compareToIgnoreCase(b.getName()));
        return files;
    }

    /**
     * Writes the pages to a new file named after the title. Every character outside A-Z, a-z, 0-9,
     * _ and - becomes _, so "My Book!" is saved as My_Book_.txt; an existing file gets a numbered
     * suffix instead of being overwritten, and an empty title saves as book.txt.
     */
    public static File export(String title, List<String> pages) throws IOException {
        File dir = booksDir();
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("cannot create " + dir.getPath());
        }
        String base = title == null || title.trim().isEmpty()
                ? "book" : title.trim().replaceAll("[^A-Za-z0-9_-]", "_");
        File out = new File(dir, base + ".txt");
        for (int n = 2; out.exists(); n++) out = new File(dir, base + "_" + n + ".txt");
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < pages.size(); i++) {
            if (i > 0) text.append("\n=== ").append(i + 1).append(" ===\n");
            text.append(pages.get(i));
        }
        Files.write(out.toPath(), text.toString().getBytes(StandardCharsets.UTF_8));
        return out;
    }

    /** The whole file as text, read as UTF-8. */
    public static String read(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }
}

package com.talmevia.infohub.service;

import com.talmevia.infohub.book.PageBlock;

import java.util.ArrayList;
import java.util.List;

/**
 * Text to {@link PageBlock}s, and the paging arithmetic, kept free of any
 * Hytale class.
 *
 * <p>Blocks are built from the whole text first and only the blocks are sliced
 * into pages afterwards, so a line is never broken across two pages.
 */
public final class PageMarkup {

    /** Blocks per page for plain text pages. */
    public static final int TEXT_BLOCKS_PER_PAGE = 24;

    /** Items per page for the "entry" kind. */
    public static final int ENTRIES_PER_PAGE = 6;

    /** Items per page for the "qa" kind. */
    public static final int QA_PER_PAGE = 8;

    private PageMarkup() {
    }

    /**
     * Turns page text into presentation blocks. Consecutive bare lines fold into
     * one text block, joined by line breaks so the existing wrapping survives;
     * blank lines end a block; heading and bullet lines become their own block
     * types.
     */
    public static List<PageBlock> textBlocks(String content) {
        List<PageBlock> blocks = new ArrayList<>();
        if (content == null || content.isBlank()) {
            return blocks;
        }
        // Lone carriage returns are converted after CRLF pairs, so "a\r\nb" yields one line break
        // rather than two.
        String normalised = content.replace("\r\n", "\n").replace('\r', '\n');
        StringBuilder paragraph = new StringBuilder();
        for (String rawLine : normalised.split("\n", -1)) {
            String line = rawLine.strip();
            if (line.isEmpty()) {
                flushParagraph(blocks, paragraph);
            } else if (line.startsWith("## ") || line.startsWith("# ")) {
                flushParagraph(blocks, paragraph);
                // Skips the marker up to its first space, so "## Rules" gives "Rules". A stripped
                // line of just "#" does not match "# " and falls through to paragraph text.
                String text = line.substring(line.indexOf(' ') + 1).strip();
                blocks.add(new PageBlock("heading", text, null, line.startsWith("## ") ? "h2" : "h1", null));
            } else if (line.startsWith("- ") || line.startsWith("* ") || line.startsWith("• ")) {
                flushParagraph(blocks, paragraph);
                // Every bullet marker is one char plus a space, "•" included, so cutting two chars
                // removes exactly the marker.
                blocks.add(new PageBlock("bullet", line.substring(2).strip(), null, null, null));
            } else {
                if (paragraph.length() > 0) {
                    paragraph.append('\n');
                }
                paragraph.append(line);
            }
        }
        flushParagraph(blocks, paragraph);
        return blocks;
    }

    private static void flushParagraph(List<PageBlock> blocks, StringBuilder paragraph) {
        if (paragraph.length() > 0) {
            blocks.add(new PageBlock("text", paragraph.toString(), null, null, null));
            paragraph.setLength(0);
        }
    }

    public static int pageSize(String kind) {
        // A null kind throws here, since a String switch does not accept null.
        return switch (kind) {
            case "entry" -> ENTRIES_PER_PAGE;
            case "qa" -> QA_PER_PAGE;
            default -> TEXT_BLOCKS_PER_PAGE;
        };
    }

    /** At least one page exists even for empty content. */
    public static int pageCount(int total, int pageSize) {
        // Ceiling division: 25 blocks at 24 per page gives 2 pages, and 0 blocks gives 1. pageSize
        // must be positive.
        return Math.max(1, (total + pageSize - 1) / pageSize);
    }

    /** Clamps a page number into the valid range. */
    public static int clampPage(int page, int pageCount) {
        // Because pageCount is at least 1, the upper bound is never negative: page 5 of 2 gives 1,
        // and -3 gives 0.
        return Math.max(0, Math.min(page, pageCount - 1));
    }

    /** Which page holds the item at the given index; negative indices count as the first page. */
    public static int pageOf(int index, int pageSize) {
        return Math.max(0, index) / pageSize;
    }

    /** The blocks of one page, as a new list so a caller cannot modify the source. */
    public static List<PageBlock> slice(List<PageBlock> blocks, int page, int pageSize) {
        // A page past the end gives an empty list. A negative page makes a negative start index,
        // which subList rejects, so pass a clamped page.
        int from = Math.min(blocks.size(), page * pageSize);
        int to = Math.min(blocks.size(), from + pageSize);
        return new ArrayList<>(blocks.subList(from, to));
    }
}

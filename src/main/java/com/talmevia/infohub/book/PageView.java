/*
 * Holds one page's blocks plus the current page index and the page count.
 */
package com.talmevia.infohub.book;

import java.util.List;

public record PageView(String id, String title, String type, String command,
                       List<PageBlock> blocks, int page, int pageCount) {}

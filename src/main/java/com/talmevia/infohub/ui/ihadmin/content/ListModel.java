package com.talmevia.infohub.ui.ihadmin.content;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The list card's pure model: which chips ride a row's tail and the name's
 * measured width, the list search and the pagination.
 */
public final class ListModel {

  /** A group header's height; a data row's. */
  public static final int HEAD_HEIGHT = 30;
  /**
   * Pagination sums these heights, so they must match the rendered row documents.
   */
  public static final int ROW_HEIGHT = 34;
  /** The list card's full body height. */
  public static final int LIST_HEIGHT = 480;

  /** The row's width budget. */
  public static final int ROW_WIDTH = 314;
  /** The name's readable floor: below it a chip sheds. */
  public static final int NAME_MIN = 64;
  /** The gap each rendered chip claims. */
  private static final int CHIP_GAP = 4;

  /** Per-chip visibility plus the name's measured fill width. */
  public record RowFit(boolean chipA, boolean chipB, int nameWidth) {}

  private ListModel() {}

  /**
   * The row's name keeps a readable floor ({@link #NAME_MIN}) and chips
   * shed to honor it: chip A drops first, chip B after. {@code chip*}
   * widths are the content widths; each rendered chip also claims
   * {@link #CHIP_GAP}. {@code fixed} and {@code state} are the other
   * measured parts of the row.
   */
  public static RowFit fitRow(final int fixed, final int chipA, final int chipB, final int state) {
    // A zero or negative chip width means no chip and claims no gap.
    final int a = chipA > 0 ? chipA + CHIP_GAP : 0;
    final int b = chipB > 0 ? chipB + CHIP_GAP : 0;
    // For example, fixed 150, chips 40 and 30, state 30: 314 - 150 - 44 - 34 - 30 = 56, below 64,
    // so chip A sheds and room becomes 100.
    int room = ROW_WIDTH - fixed - a - b - state;
    boolean showA = chipA > 0;
    boolean showB = chipB > 0;
    if (room < NAME_MIN && showA) { showA = false; room += a; }
    // Chip B is shed only if the name is still short after chip A is gone.
    if (room < NAME_MIN && showB) { showB = false; room += b; }
    // If shedding both chips still leaves a negative room, the name width is 0.
    return new RowFit(showA, showB, Math.max(0, room));
  }

  /**
   * The list's search: a case-insensitive substring match of the query
   * against each row's name, sub line, search extra and selection id.
   * Group heads are kept when they match themselves (then with all their
   * rows) or when at least one of their rows matches. A blank query
   * returns a copy of the rows.
   */
  public static List<Row> search(final List<Row> rows, final String query) {
    // A blank query returns a new list, so the caller may change it without touching the input.
    if (query == null || query.isBlank()) {
      return new ArrayList<>(rows);
    }
    // Trimmed and lowercased with the root locale, so matching does not depend on the default
    // locale.
    final String q = query.trim().toLowerCase(Locale.ROOT);
    final List<Row> out = new ArrayList<>();
    for (int i = 0; i < rows.size(); i++) {
      final Row r = rows.get(i);
      // Data rows that precede any head are matched on their own.
      if (!r.head()) {
        if (matches(r, q)) {
          out.add(r);
        }
        continue;
      }
      // A head opens its group: collect the rows up to the next head.
      int end = i + 1;
      while (end < rows.size() && !rows.get(end).head()) {
        end++;
      }
      // A head match shows ALL of its group's rows.
      final boolean headHit = matches(r, q);
      final List<Row> hits = new ArrayList<>();
      for (int k = i + 1; k < end; k++) {
        if (headHit || matches(rows.get(k), q)) {
          hits.add(rows.get(k));
        }
      }
      if (headHit || !hits.isEmpty()) {
        out.add(r);
        out.addAll(hits);
      }
      // This skips the group just handled; the loop increment lands on the next head.
      i = end - 1;
    }
    return out;
  }

  /** Substring containment in any searchable field of the row. */
  static boolean matches(final Row r, final String q) {
    return contains(r.name(), q)
      || contains(r.sub(), q)
      || contains(r.search(), q)
      // The technical id is searchable too.
      || r.sel() != null && contains(r.sel().id(), q);
  }

  private static boolean contains(final String text, final String q) {
    return text != null && text.toLowerCase(Locale.ROOT).contains(q);
  }

  /** A row's height — heads 30, data rows 34. */
  public static int height(final Row r) {
    return r.head() ? HEAD_HEIGHT : ROW_HEIGHT;
  }

  /**
   * Splits the rows into pages that fit the height budget; a group head
   * never strands alone at a page's tail, it moves to the next page with
   * its first row.
   */
  public static List<List<Row>> pages(final List<Row> rows, final int budget) {
    final List<List<Row>> pages = new ArrayList<>();
    List<Row> page = new ArrayList<>();
    int used = 0;
    // A budget below one data row is raised to 34, so every data row fits on a page of its own.
    final int limit = Math.max(ROW_HEIGHT, budget);
    for (int i = 0; i < rows.size(); i++) {
      final Row r = rows.get(i);
      final int h = height(r);
      // A head whose next row would not fit starts a new page with that row.
      final boolean orphanHead = r.head()
        && i + 1 < rows.size()
        && !rows.get(i + 1).head()
        && used + h + height(rows.get(i + 1)) > limit;
      // An empty page always takes the row, so a row taller than the limit still lands somewhere.
      if (!page.isEmpty() && (used + h > limit || orphanHead)) {
        pages.add(page);
        page = new ArrayList<>();
        used = 0;
      }
      page.add(r);
      used += h;
    }
    // The last page is always added, so an empty list yields one empty page and the count is at
    // least 1.
    pages.add(page);
    return pages;
  }

  /** The page that shows {@code sel}, or {@code -1} when the row is not
   *  in the list. */
  public static int pageOf(final List<List<Row>> pages, final Sel sel) {
    if (sel == null) {
      return -1;
    }
    for (int p = 0; p < pages.size(); p++) {
      for (final Row r : pages.get(p)) {
        if (sel.equals(r.sel())) {
          return p;
        }
      }
    }
    return -1;
  }

  /** The page index clamped to the page count. */
  public static int clamp(final int page, final int count) {
    // For example, a count of 0 gives 0, page 7 of 3 gives 2, and a negative page gives 0.
    return Math.max(0, Math.min(page, Math.max(0, count - 1)));
  }

  /** The first selectable row's selection, or null when there is none. */
  public static Sel first(final List<Row> rows) {
    for (final Row r : rows) {
      if (r.sel() != null) {
        return r.sel();
      }
    }
    return null;
  }

  /** True when {@code sel} is in the list. */
  public static boolean contains(final List<Row> rows, final Sel sel) {
    if (sel == null) {
      return false;
    }
    for (final Row r : rows) {
      if (sel.equals(r.sel())) {
        return true;
      }
    }
    return false;
  }
}

package com.talmevia.infohub.ui.book;

import com.talmevia.infohub.service.BookTargets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Deque;
import java.util.List;
import java.util.Locale;
import java.util.function.IntUnaryOperator;
import java.util.function.ToIntFunction;

/**
 * The book client's view model and its pure formatting logic.
 *
 * <p>Tabs, menu targets, layout budgets and the sanitizing text helpers live
 * here.</p>
 */
public final class BookModel {
    // Menu and layout budgets shared by the screen and its tests.
    /** Custom-page slots in the nav column. */
    public static final int NAV_PAGE_SLOTS = 10;
    /** Parameter slots rendered per signature row. */
    public static final int PARAM_SLOTS = 5;
    /** Query length limit. */
    public static final int QUERY_MAX = 48;
    /** Most recent views kept for back navigation. */
    public static final int HISTORY_MAX = 20;

    /** Usable content width in the markup's pixels. */
    public static final int CONTENT_WIDTH = 936;
    /** Gap between packed pills. */
    public static final int PILL_GAP = 6;

    /** Top-level views. The string is the backend section key ({@code null} for page, search and tiles). */
    public enum Tab {
        /**
         * The section keys must match those that tabOf switches on and that sectionVisible
         * compares with. PAGE, SEARCH and TILES have none and are always visible.
         */
        START("start"), NEWS("news"), RULES("rules"), FAQ("faq"),
        COMMANDS("commands"), TEAM("team"), SERVER("server"),
        PAGE(null), SEARCH(null), TILES(null);

        /** Backend section key; {@code null} for {@link #PAGE}, {@link #SEARCH} and {@link #TILES}. */
        public final String section;

        Tab(String section) {
            this.section = section;
        }
    }

    /** A parsed menu target; {@link #raw()} gives its canonical string. */
    public record Target(Tab tab, String a, String b) {
        /** The start view. */
        public static final Target START = new Target(Tab.START, null, null);

        /**
         * Parses a menu target string; {@code null} for unusable input. Empty
         * input means START. Accepts both the canonical target grammar
         * ({@code rules:security}, {@code cmd:C:lp}) and a {@code section:}
         * prefixed form ({@code section:faq:networking}).
         */
        public static Target parse(String raw) {
            if (raw == null) return null;
            String t = raw.trim();
            // Blank input, whitespace included, opens the start view rather than failing.
            if (t.isEmpty()) return START;
            // Strip an optional "section:" prefix and map section names to
            // their canonical target, except for search targets.
            if (t.regionMatches(true, 0, "section:", 0, 8)) t = t.substring(8);
            // A non-null result replaces the text with that canonical target. A result starting
            // with "search" leaves the text as given.
            String section = BookTargets.sectionTarget(t);
            if (section != null && !section.startsWith("search")) t = section;
            // A bare "search", in any case, becomes the same empty search form that raw() writes
            // for a null query.
            if ("search".equalsIgnoreCase(t)) t = "search:";
            // A bare "cmd" opens the commands tab.
            if ("cmd".equalsIgnoreCase(t)) t = "commands";
            BookTargets.Parsed p = BookTargets.parse(t);
            if (p == null) return null;
            return switch (p.kind()) {
                case "tab" -> new Target(tabOf(p.a()), null, null);
                case "tiles" -> new Target(Tab.TILES, null, null);
                case "news" -> new Target(Tab.NEWS, p.a(), null);
                case "rules" -> new Target(Tab.RULES, p.a(), null);
                case "rule" -> new Target(Tab.RULES, p.a(), p.b());
                case "faq" -> new Target(Tab.FAQ, p.a(), null);
                case "cmd" -> new Target(Tab.COMMANDS, p.a(), p.b());
                case "page" -> new Target(Tab.PAGE, p.a(), p.b());
                case "search" -> new Target(Tab.SEARCH, p.a(), null);
                // Kinds not listed here make the whole target unusable.
                default -> null;
            };
        }

        /** The canonical target string for this target. */
        public String raw() {
            return switch (tab) {
                case START -> "start";
                case NEWS -> a != null ? "news:" + a : "news";
                case RULES -> b != null ? "rule:" + a + ":" + b
                        : (a != null ? "rules:" + a : "rules");
                case FAQ -> a != null ? "faq:" + a : "faq";
                // Without a command category, any sub part is dropped and the plain commands tab
                // is written.
                case COMMANDS -> a == null ? "commands"
                        : (b != null ? "cmd:" + a + ":" + b : "cmd:" + a);
                case TEAM -> "team";
                case SERVER -> "server";
                case PAGE -> b != null ? "page:" + a + ":" + b : "page:" + a;
                // A null query still ends in a colon, matching the "search:" form that parse()
                // builds from a bare "search".
                case SEARCH -> "search:" + (a == null ? "" : a);
                case TILES -> "tiles";
            };
        }

        /** Parsed page-grid index (0-based); 0 for non-page targets. */
        public int pageIndex() {
            if (tab != Tab.PAGE || b == null) return 0;
            try {
                // Negative indices clamp to 0, and non-numeric text falls through to 0 below.
                return Math.max(0, Integer.parseInt(b));
            } catch (NumberFormatException unused) {
                return 0;
            }
        }
    }

    // --- Navigation ---

    private BookModel() {
    }

    /** Maps a menu section token to its direct tab; unknown sections land on START. */
    static Tab tabOf(String section) {
        if (section == null) return Tab.START;
        // Exact, case-sensitive match on the Tab section keys.
        return switch (section) {
            case "news" -> Tab.NEWS;
            case "rules" -> Tab.RULES;
            case "faq" -> Tab.FAQ;
            case "commands" -> Tab.COMMANDS;
            case "team" -> Tab.TEAM;
            case "server" -> Tab.SERVER;
            default -> Tab.START;
        };
    }

    // --- Section visibility ---

    /**
     * Whether a menu entry for {@code tab} should render, given the enabled
     * sections. START and the tile/search/page views are always shown; a
     * section tab shows when one of the sections, canonicalized where
     * possible, matches its key.
     */
    public static boolean sectionVisible(Tab tab, Collection<String> sections) {
        // START has a section key, yet it must always show, so it is tested separately.
        if (tab.section == null || tab == Tab.START) return true;
        // With no section list, every tab that has a key is hidden.
        if (sections == null) return false;
        for (String s : sections) {
            if (s == null) continue;
            String canon = BookTargets.sectionTarget(s);
            // A string that canonicalizes is compared in its canonical form, anything else
            // verbatim.
            if (tab.section.equals(canon != null ? canon : s)) return true;
        }
        return false;
    }

    // --- Text measurement and packing ---

    // Rough advance-width estimates; the pill row packer only needs to be
    // right enough to never overflow.

    /** Estimated command-chip width for a label, padding included. */
    public static int chipWidth(String text) {
        int len = text == null ? 0 : text.length();
        // Labels of up to 3 characters hit the 40 px floor; 10 characters give 16 + 72 = 88.
        return Math.max(40, 16 + (int) Math.ceil(len * 7.2));
    }

    /** Estimated tile-menu pill width, padding included. */
    public static int pillWidth(String text) {
        int len = text == null ? 0 : text.length();
        // Labels of up to 3 characters get the 56 px floor, so "+9" and "+99" pills are equally
        // wide; 10 characters give 26 + 79 = 105.
        return Math.max(56, 26 + (int) Math.ceil(len * 7.9));
    }

    /**
     * Estimated rendered width of {@code text} at the given font size, padding
     * and borders excluded. Measures the string itself with per-character
     * advance ratios, so short labels—"Ok", "Zahlung"—come out narrow instead
     * of at a pessimistic per-character worst case.
     */
    public static int textWidth(String text, int fontSize) {
        if (text == null || text.isEmpty()) return 0;
        double w = 0;
        for (int i = 0; i < text.length(); i++) {
            // Counts UTF-16 units, so a character outside the BMP is measured twice at the default
            // ratio.
            char c = text.charAt(i);
            if (c == ' ') w += 0.27;
            else if (Character.isUpperCase(c)) w += 0.68;
            else if (Character.isDigit(c)) w += 0.60;
            else if (c == 'i' || c == 'l' || c == '.' || c == ',' || c == '/' || c == '|') w += 0.30;
            else w += 0.53;
        }
        // "Ok" at size 14: (0.68 + 0.53) × 14 = 16.94, rounded up to 17.
        return (int) Math.ceil(w * fontSize);
    }

    /**
     * Estimated rendered width of {@code text} at the given bold font size:
     * the plain estimate widened by 8%.
     */
    public static int boldWidth(String text, int fontSize) {
        // Rounds up twice: 17 becomes ceil(18.36) = 19.
        return (int) Math.ceil(textWidth(text, fontSize) * 1.08);
    }

    /**
     * Shortens {@code text} with a trailing ellipsis until {@code measure} fits
     * {@code maxPx} ("Wie regen..." style), trying the longest prefix first.
     * Never splits a surrogate pair; a lone ellipsis when only that fits,
     * empty when nothing can fit.
     */
    public static String fitWidth(String text, int maxPx, ToIntFunction<String> measure) {
        if (text == null) return "";
        // Text that fits comes back untouched, even untrimmed.
        if (measure.applyAsInt(text) <= maxPx) return text;
        // Costs one measure call per candidate prefix, longest first.
        for (int n = text.length() - 1; n > 0; n--) {
            // Skipping a low surrogate at n keeps the cut from ending in an unpaired high
            // surrogate.
            if (Character.isLowSurrogate(text.charAt(n))) continue;
            // Trailing whitespace is removed first so the ellipsis never follows a space. Because
            // n stays above 0, the bare ellipsis is tried only below.
            String s = text.substring(0, n).stripTrailing() + "\u2026";
            if (measure.applyAsInt(s) <= maxPx) return s;
        }
        return measure.applyAsInt("\u2026") <= maxPx ? "\u2026" : "";
    }

    /**
     * Packs items of the given pixel widths into rows of the given max widths:
     * greedy, in order, skipping rows that are full. Returns each item's row
     * index, or -1 when it fits into no row.
     */
    public static int[] packRows(int[] widths, int... rowWidths) {
        return packSlots(widths, Integer.MAX_VALUE, rowWidths);
    }

    /**
     * {@link #packRows} with a fixed slot capacity per row: at most
     * {@code perRow} items share a row.
     */
    public static int[] packSlots(int[] widths, int perRow, int... rowWidths) {
        int[] rows = new int[widths.length];
        int row = 0, used = 0, count = 0;
        for (int i = 0; i < widths.length; i++) {
            // An item wider than an empty row skips that row, so row indices can jump and leave a
            // row unused.
            while (row < rowWidths.length
                    && (used + widths[i] > rowWidths[row] || count >= perRow)) {
                row++;
                used = 0;
                count = 0;
            }
            // Once an item exceeds every remaining row, it and all later items get -1, even
            // smaller ones that would fit. No rows, or a perRow of 0, leave every item at -1.
            if (row >= rowWidths.length) {
                Arrays.fill(rows, i, rows.length, -1);
                break;
            }
            rows[i] = row;
            used += widths[i];
            count++;
        }
        return rows;
    }

    /** True when every item of a {@link #packRows} result found a row. */
    public static boolean allPlaced(int[] rows) {
        for (int r : rows) {
            if (r < 0) {
                return false;
            }
        }
        return true;
    }

    /** Number of rows a {@link #packRows} result occupies. */
    public static int rowsUsed(int[] rows) {
        int max = -1;
        for (int r : rows) {
            max = Math.max(max, r);
        }
        // Counts up to the highest row index, so a skipped empty row still counts. Empty or
        // all-unplaced input gives 0.
        return max + 1;
    }

    /**
     * Converts {@link #packRows} rows into grid slot indices: each row's
     * items start at the next multiple of {@code perRow}, matching the
     * markup's fixed slot grid. Unplaced items and items beyond a row's
     * {@code perRow} slots get -1.
     */
    public static int[] slots(int[] rows, int perRow) {
        int[] out = new int[rows.length];
        int row = -1, pos = 0;
        for (int i = 0; i < rows.length; i++) {
            if (rows[i] < 0) {
                out[i] = -1;
                continue;
            }
            // Assumes rows ascend, as packSlots returns them. The position restarts at each new
            // row, so rows {0, 0, 1} with perRow 5 give slots {0, 1, 5}.
            if (rows[i] != row) {
                row = rows[i];
                pos = 0;
            }
            // Running past perRow only happens with packRows results, which have no per-row limit.
            out[i] = pos < perRow ? row * perRow + pos : -1;
            pos++;
        }
        return out;
    }

    /** Slot min-widths for pill labels, gaps included, in packing order. */
    public static int[] pillSlotWidths(List<String> labels) {
        int[] out = new int[labels.size()];
        // Every pill carries the gap, the last one in a row too, so row widths must allow for one
        // trailing gap. "Regeln" gives max(56, 26 + 48) + 6 = 80.
        for (int i = 0; i < out.length; i++) out[i] = pillWidth(labels.get(i)) + PILL_GAP;
        return out;
    }

    /** The "all" pill plus category pills, each cut to a width, packed into rows. */
    public record PillRows(List<String> labels, int[] rows) {
    }

    /**
     * Packs the "all" pill and the category names into pill rows of the given
     * row widths, cutting labels to the FIRST width in {@code cuts} that
     * packs all of them into {@code perRow} slots per row. When no cut fits,
     * the last cut's result is returned and the caller decides between
     * {@link #categoryPages} and a fallback.
     */
    public static PillRows categoryPills(String all, List<String> names, int[] cuts, int perRow, int... rowWidths) {
        // With an empty cuts array this stays null and is returned as such.
        PillRows out = null;
        // Cuts are tried in array order, so listing them widest first keeps the longest labels
        // that still fit.
        for (int cut : cuts) {
            List<String> labels = new ArrayList<>();
            // The "all" pill always comes first and is never truncated.
            labels.add(all);
            for (String n : names) labels.add(BookModel.truncate(n, cut));
            out = new PillRows(labels, packSlots(pillSlotWidths(labels), perRow, rowWidths));
            // Without a break, out keeps the last cut's attempt, whose rows may still hold -1.
            if (allPlaced(out.rows())) break;
        }
        return out;
    }

    /** A paged category bar: pages of name chunks, each with an "+N" pill. */
    public record CategoryPages(String all, List<String> names, int[] starts, int perRow, int[] rowWidths) {
        public int pages() {
            return starts.length;
        }

        public int first(int page) {
            return starts[page];
        }

        public int count(int page) {
            // The last page runs to the end of names.
            return (page + 1 < starts.length ? starts[page + 1] : names.size()) - starts[page];
        }

        public int pageOf(int index) {
            int page = 0;
            while (page + 1 < starts.length && starts[page + 1] <= index) page++;
            return page;
        }

        public PillRows page(int page) {
            // The "+N" pill appears only when there is more than one page.
            List<String> labels = BookModel.pageLabels(all, names, starts[page], count(page), pages() > 1);
            return new PillRows(labels, BookModel.packSlots(BookModel.pillSlotWidths(labels), perRow, rowWidths));
        }
    }

    /**
     * Splits the category pills into pages of chunks that each pack into
     * {@code perRow} slots per row—every chunk reserves a trailing "+N" pill.
     * When everything already fits in one page, a single page holds all
     * names. Otherwise names are cut to the first width in {@code cuts}, and
     * a name that never fits still gets a page by itself.
     */
    public static CategoryPages categoryPages(String all, List<String> names, int[] cuts, int perRow, int... rowWidths) {
        PillRows one = categoryPills(all, names, cuts, perRow, rowWidths);
        if (allPlaced(one.rows())) {
            // Starting at index 1 drops the "all" pill; the names stay truncated to the cut that
            // fit.
            return new CategoryPages(all, one.labels().subList(1, one.labels().size()), new int[]{0}, perRow, rowWidths);
        }
        List<String> cut = new ArrayList<>(names.size());
        // Paging always uses the first cut, not the one categoryPills ended on.
        for (String n : names) cut.add(BookModel.truncate(n, cuts[0]));
        List<Integer> starts = new ArrayList<>();
        for (int start = 0; start < cut.size(); ) {
            // Each page takes its first name untested, so a name too wide to pack still gets a
            // page of its own and the loop always advances.
            starts.add(start);
            // Greedy: grow the chunk while it and its "+N" pill still pack.
            int count = 1;
            while (start + count < cut.size()) {
                // Tests count + 1 names together with "all" and the "+N" pill, the same labels
                // page() builds for that chunk.
                List<String> labels = BookModel.pageLabels(all, cut, start, count + 1, true);
                if (!allPlaced(packSlots(pillSlotWidths(labels), perRow, rowWidths))) break;
                count++;
            }
            start += count;
        }
        return new CategoryPages(all, cut, starts.stream().mapToInt(Integer::intValue).toArray(), perRow, rowWidths);
    }

    private static List<String> pageLabels(String all, List<String> names, int first, int count, boolean more) {
        List<String> labels = new ArrayList<>(count + 2);
        labels.add(all);
        labels.addAll(names.subList(first, first + count));
        // N counts every name not on this page, earlier pages included: 10 names with 4 shown give
        // "+6".
        if (more) labels.add("+" + (names.size() - count));
        return labels;
    }

    /**
     * The largest N such that {@code widths[0..N)} fit {@code budget} while
     * leaving room for an overflow indicator covering the remaining items,
     * or the full length when they all fit. The indicator is only reserved
     * when something remains; {@code moreWidth} gives its width for a count
     * of remaining items.
     */
    public static int fitWithMore(int[] widths, int budget, IntUnaryOperator moreWidth) {
        int used = 0;
        for (int i = 0; i < widths.length; i++) {
            int left = widths.length - i - 1;
            // The reserve covers the items after i, which is the count the indicator would show if
            // the row stopped after i. Widths {30, 30, 30}, budget 70 and an indicator width of 10
            // return 2: two items plus a "+1" indicator fill exactly 70.
            int reserve = left > 0 ? moreWidth.applyAsInt(left) : 0;
            // Returns 0 when the first item plus its indicator already overflows.
            if (used + widths[i] + reserve > budget) return i;
            used += widths[i];
        }
        return widths.length;
    }

    // --- Severity chips ---

    /** The severity chip palette: a light and a dark color per severity. */
    public static String[] severityColors(String severity) {
        return switch (severityKey(severity)) {
            case "low" -> new String[]{"#9aa3b5ff", "#2a3240ff"};
            case "high" -> new String[]{"#f18d6bff", "#7a3e24ff"};
            case "critical" -> new String[]{"#f18da0ff", "#9a3346ff"};
            default -> new String[]{"#e2b062ff", "#6a5428ff"};
        };
    }

    /**
     * Normalizes free-form severity input to one of the four known keys:
     * {@code low}, {@code medium}, {@code high} or {@code critical}.
     * Unknown or blank input falls back to {@code medium}.
     */
    public static String severityKey(String severity) {
        if (severity == null) return "medium";
        // Locale.ROOT keeps lowercasing independent of the default locale; a Turkish default would
        // turn "INFO" into text with a dotless i.
        return switch (severity.trim().toLowerCase(Locale.ROOT)) {
            case "low", "info", "hint", "minor" -> "low";
            case "high", "major", "severe" -> "high";
            case "critical", "ban", "extreme" -> "critical";
            default -> "medium";
        };
    }

    // --- News types ---

    /** The four known news types. */
    public static final List<String> NEWS_TYPES = List.of("update", "event", "maintenance", "info");

    /**
     * Normalizes free-form news-type input to one of {@link #NEWS_TYPES}:
     * known keys normalize case/whitespace, the German value
     * {@code wartung} maps to {@code maintenance}, and unknown or blank
     * input falls back to {@code info}.
     */
    public static String newsType(String type) {
        if (type == null) return "info";
        String t = type.trim().toLowerCase(Locale.ROOT);
        // Checked before the list lookup because the German key is not in NEWS_TYPES.
        if (t.equals("wartung")) return "maintenance";
        return NEWS_TYPES.contains(t) ? t : "info";
    }

    /**
     * News-type chip palette: a light and a dark color per type. maintenance
     * shares the critical severity hues.
     */
    public static String[] newsColors(String type) {
        return switch (newsType(type)) {
            case "update" -> new String[]{"#7fb8f0ff", "#1f4a73ff"};
            case "event" -> new String[]{"#c9a45cff", "#6a5428ff"};
            case "maintenance" -> new String[]{"#f18da0ff", "#9a3346ff"};
            default -> new String[]{"#938f86ff", "#2a3240ff"};
        };
    }

    // --- Search hits ---

    /** Search-hit type keys. */
    public static final List<String> HIT_TYPES = List.of("rule", "faq", "command", "news", "page", "team");

    /** Search type-chip palette: a light and a dark color per hit type. */
    public static String[] hitColors(String type) {
        // Case-sensitive. "page" has no entry and shares the gray fallback with unknown types.
        return switch (type == null ? "" : type) {
            case "rule" -> new String[]{"#e2b062ff", "#6a5428ff"};
            case "faq" -> new String[]{"#7fb8f0ff", "#1f4a73ff"};
            case "command" -> new String[]{"#e9d3a0ff", "#8a7444ff"};
            case "news" -> new String[]{"#c9a45cff", "#6a5428ff"};
            case "team" -> new String[]{"#43c98bff", "#24513cff"};
            default -> new String[]{"#938f86ff", "#2a3240ff"};
        };
    }

    // --- Color maps ---

    // Fixed dot palette that arbitrary colors are mapped onto.

    private static final String[][] DOTS = {
            {"Gold", "#d4af6a"}, {"Ok", "#43c98b"}, {"Warn", "#e2b062"},
            {"Info", "#7fb8f0"}, {"Danger", "#f18da0"}, {"Slate", "#5f6470"},
    };

    /** The dot names, in palette order. */
    public static final List<String> DOT_NAMES = List.of("Gold", "Ok", "Warn", "Info", "Danger", "Slate");

    /** The dot whose palette color is nearest to {@code color} ("Gold" for unparseable). */
    public static String nearestDot(String color) {
        int[] rgb = rgb(Spans.colorOf(color));
        if (rgb == null) return "Gold";
        String best = "Gold";
        long bestDist = Long.MAX_VALUE;
        for (String[] dot : DOTS) {
            int[] d = rgb(dot[1]);
            // Squared distance in plain RGB. The strict less-than lets the earlier palette entry
            // win a tie.
            long dist = sq(rgb[0] - d[0]) + sq(rgb[1] - d[1]) + sq(rgb[2] - d[2]);
            if (dist < bestDist) {
                bestDist = dist;
                best = dot[0];
            }
        }
        return best;
    }

    /**
     * Brightens {@code color} toward #ececec while keeping its hue: mixes in
     * escalating 25–95% steps and keeps the first step whose WCAG luminance
     * reaches 0.22, or the last step. The result always has full alpha;
     * unparseable input gives gray.
     */
    public static String liftColor(String color) {
        int[] rgb = rgb(Spans.colorOf(color));
        if (rgb == null) return "#938f86ff";
        double[] c = {rgb[0], rgb[1], rgb[2]};
        double mix = 0.25;
        // The mix runs 0.25, 0.35 … 0.95 over eight steps, toward 236 per channel. Black reaches
        // luminance ≈ 0.222 at 0.55, giving "#828282ff".
        for (int step = 0; step < 8; step++) {
            double[] m = new double[3];
            for (int i = 0; i < 3; i++) m[i] = c[i] + (236 - c[i]) * mix;
            if (luminance(m) >= 0.22 || step == 7) {
                // The input's alpha is dropped and always written as ff.
                return String.format(Locale.ROOT,
                        "#%02x%02x%02xff", (int) Math.round(m[0]),
                        (int) Math.round(m[1]), (int) Math.round(m[2]));
            }
            mix += 0.10;
        }
        return "#938f86ff"; // unreachable: step 7 always returns
    }

    /**
     * The color as-is when it reads on dark chrome, otherwise
     * {@link #liftColor lifted} until it does; gray for unparseable input.
     */
    public static String readable(String color) {
        String hex = Spans.colorOf(color);
        int[] rgb = rgb(hex);
        if (rgb == null) return "#938f86ff";
        // Uses the same 0.22 threshold as liftColor, so a color either passes here unchanged or is
        // lifted until it reaches it.
        if (luminance(new double[]{rgb[0], rgb[1], rgb[2]}) >= 0.22) return hex + "ff";
        return liftColor(hex);
    }

    static double luminance(double[] c) {
        double[] l = new double[3];
        for (int i = 0; i < 3; i++) {
            double v = c[i] / 255.0;
            // sRGB linearization with the 0.03928 cutoff used by WCAG; channels are expected in
            // 0–255.
            l[i] = v <= 0.03928 ? v / 12.92 : Math.pow((v + 0.055) / 1.055, 2.4);
        }
        // Relative-luminance weights for red, green and blue; white gives 1.0 and black 0.
        return 0.2126 * l[0] + 0.7152 * l[1] + 0.0722 * l[2];
    }

    static int[] rgb(String hex) {
        if (hex == null) return null;
        String h = hex.startsWith("#") ? hex.substring(1) : hex;
        // Only the first six digits are parsed; the alpha pair of an eight-digit value is accepted
        // without being read.
        if (h.length() != 6 && h.length() != 8) return null;
        try {
            return new int[]{
                    Integer.parseInt(h.substring(0, 2), 16),
                    Integer.parseInt(h.substring(2, 4), 16),
                    Integer.parseInt(h.substring(4, 6), 16),
            };
        } catch (NumberFormatException ignored) {
            return null;
        }
    }

    private static long sq(int v) {
        return (long) v * v;
    }

    // --- Row packing and text ---

    /** Splits a list into rows of at most {@code perRow} items. */
    public static <T> List<List<T>> rows(List<T> items, int perRow) {
        List<List<T>> out = new ArrayList<>();
        // Null items or a non-positive perRow give no rows; the last row may be shorter.
        if (items == null || perRow <= 0) return out;
        for (int i = 0; i < items.size(); i += perRow) {
            out.add(new ArrayList<>(items.subList(i, Math.min(items.size(), i + perRow))));
        }
        return out;
    }

    /** Uppercased first character; survives surrogate pairs. "?" for blank input. */
    public static String initial(String name) {
        if (name == null) return "?";
        String t = name.trim();
        if (t.isEmpty()) return "?";
        int cp = t.codePointAt(0);
        // Works on a whole code point. Characters without a single-code-point uppercase, such as
        // "ß", stay as they are.
        return new String(Character.toChars(Character.toUpperCase(cp)));
    }

    /** Cuts a string to {@code max} chars with a trailing ellipsis. */
    public static String truncate(String text, int max) {
        if (text == null) return "";
        String t = text.strip();
        if (t.length() <= max) return t;
        // The result is at most max chars: truncate("Networking", 6) gives "Netwo…". A max of 0 or
        // less still yields a lone ellipsis.
        return t.substring(0, Math.max(0, max - 1)).stripTrailing() + "\u2026";
    }

    /** Trims and collapses whitespace; caps the length at {@link #QUERY_MAX}. */
    public static String cleanQuery(String raw) {
        if (raw == null) return "";
        // Runs of whitespace become one space before the length cap applies, so the cap counts the
        // cleaned text.
        String q = raw.strip().replaceAll("\\s+", " ");
        return q.length() > QUERY_MAX ? q.substring(0, QUERY_MAX) : q;
    }

    // --- Command lines ---

    /**
     * Compound-command label: "/teleport kit" under base "/teleport" and sub
     * "kit". A sub that already starts with a slash is used as-is, and a sub
     * that already begins with the base name ("eco set" under "/eco") only
     * gets a leading slash. An empty sub gives the bare base.
     */
    public static String subLine(String parentName, String subName) {
        String sub = subName == null ? "" : subName.strip();
        // An absolute sub ignores the parent entirely.
        if (sub.startsWith("/")) return sub;
        String parent = slash(parentName);
        // substring(1) drops the slash that slash() added. The required trailing space keeps
        // "ecoset" under "/eco" from counting as prefixed.
        if (!parent.isEmpty()
                && sub.toLowerCase(Locale.ROOT)
                .startsWith(parent.substring(1).toLowerCase(Locale.ROOT) + " ")) {
            return "/" + sub;
        }
        return sub.isEmpty() ? parent : parent + " " + sub;
    }

    /**
     * Inserted command line: the slash-prefixed name followed by the non-blank
     * argument values, space separated.
     */
    public static String commandLine(String base, List<String> values) {
        StringBuilder sb = new StringBuilder(slash(base));
        if (values != null) {
            for (String v : values) {
                if (v == null) continue;
                String s = v.strip();
                // Blank values are skipped rather than kept as empty arguments, so later values
                // shift left: "tp" with {"Steve", " ", "5"} gives "/tp Steve 5".
                if (!s.isEmpty()) sb.append(' ').append(s);
            }
        }
        return sb.toString();
    }

    static String slash(String name) {
        String n = name == null ? "" : name.strip();
        // A blank name gives an empty string, never a lone slash.
        if (n.isEmpty()) return "";
        return n.startsWith("/") ? n : "/" + n;
    }

    // --- Parameters and history ---

    /** Names of the required parameters left blank in {@code values}. */
    public static List<String> missingRequired(List<String> names, List<Boolean> required, List<String> values) {
        List<String> out = new ArrayList<>();
        if (names == null) return out;
        for (int i = 0; i < names.size(); i++) {
            // A missing or null required flag counts as optional.
            boolean req = required != null && i < required.size() && Boolean.TRUE.equals(required.get(i));
            // When the value list is shorter than names, the remaining values count as blank.
            String v = values != null && i < values.size() ? values.get(i) : null;
            if (req && (v == null || v.isBlank())) out.add(names.get(i));
        }
        return out;
    }

    /** Records a visited target at the head of the history, capacity-bounded. */
    public static void push(Deque<String> history, String target) {
        if (target == null) return;
        // Only an immediate repeat is suppressed; the same target further back is pushed again.
        if (!history.isEmpty() && history.peekFirst().equals(target)) return;
        // The newest entry goes first, and the loop below drops the oldest from the tail beyond
        // HISTORY_MAX.
        history.addFirst(target);
        while (history.size() > HISTORY_MAX) history.removeLast();
    }
}

package com.talmevia.infohub.ui.ihadmin;

import com.hypixel.hytale.server.core.ui.builder.UICommandBuilder;
import com.hypixel.hytale.server.core.ui.builder.UIEventBuilder;
import com.talmevia.infohub.admin.Texts;
import com.talmevia.infohub.ui.book.BookModel;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.Function;

/**
 * The language chip bar that edits translatable fields. The base language is selected by the
 * empty language code; every other chip selects a content language as the edit target.
 *
 * <p>Holds the selected edit target per field key, resolves what the editor pane shows
 * ({@link #view}), writes typed text to the right place ({@link #apply}) and renders the bar.
 */
public final class LangChips {

    /** The base language, keyed by the empty code. */
    public static final String BASE = "";

    /** Most content-language chips the bar shows besides the base chip. */
    public static final int MAX = 9;

    /** The action argument the bar emits for the base language. */
    private static final String BASE_ARG = "-";

    /** A language's translation state for one field. */
    public enum Status {
        /** Translated and up to date. */
        TRANSLATED,
        /** No translation under this language. */
        MISSING,
        /** Base wording changed since this language was translated. */
        STALE
    }

    /**
     * The widths a chip bar renders with: each language chip and the stale-only drop control
     * (zero {@link #dropWidth()} means no room for it).
     */
    public record BarFit(int chipWidth, int dropWidth) {}

    /** Padding added to the drop label's measured text width. */
    static final int DROP_PAD = 12;

    /** Fixed pixels taken by the gaps between the bar's pieces. */
    private static final int BAR_GAPS = 37;

    /**
     * Fit the base chip, the language chips and an optional drop control into the bar. Language
     * chips shrink first, down to {@link #CHIP_MIN}; if that is still not enough, the drop control
     * is clamped to the room left over.
     *
     * @param baseWidth the base chip's already-computed width
     * @param langs     the number of language chips drawn
     * @param dropText  the drop label's measured text width, or {@code <= 0} for no drop control
     * @return the language chip width and the drop control's width ({@code 0} when not shown)
     */
    public static BarFit barFit(int baseWidth, int langs, int dropText) {
        // Example: baseWidth 44, 9 languages and dropText 150 give width 456, fixed 81 and drop
        // 162.
        final int width = BAR_WIDTH - SLACK; // bar width less the slack kept free
        int fixed = baseWidth + BAR_GAPS;
        int drop = dropText > 0 ? dropText + DROP_PAD : 0;
        int chip = CHIP;
        // Here over = 81 + 9 × 26 + 162 − 456 = 21, so each chip gives up ceilDiv(21, 9) = 3 px
        // and becomes 23 px.
        int over = fixed + langs * chip + drop - width;
        // The langs > 0 guard keeps ceilDiv from dividing by zero. Chips never go below CHIP_MIN,
        // even if that leaves the bar over budget.
        if (over > 0 && langs > 0) {
            chip = Math.max(CHIP_MIN, CHIP - Math.ceilDiv(over, langs));
        }
        // In the example this leaves 456 − 81 − 207 = 168 px, which holds the 162 px drop control.
        // With dropText 250, chips floor at 20 px, left is 195, and the drop control is clamped to
        // 195.
        int left = width - fixed - langs * chip;
        // left can be negative when the base chip, gaps and minimum chips already exceed the
        // width. The drop control then gets 0.
        return new BarFit(chip, drop > left ? Math.max(0, left) : drop);
    }

    /** Width budget for the whole language chip bar. */
    public static final int BAR_WIDTH = 460;

    /** Slack kept free after the chips. */
    public static final int SLACK = 4;

    /** Default language chip width in pixels. */
    static final int CHIP = 26;

    /** Smallest width a language chip shrinks to. */
    static final int CHIP_MIN = 20;

    // --- value types ---------------------------------------------------------------------------

    /**
     * Everything one field knows about translation: its key, the i18n field name, the current base
     * wording, and both i18n maps (live and saved). {@code savedPlain == null} means no save
     * baseline exists, so status reads by stored presence instead of staleness.
     */
    public record Field(
            String key,
            String field,
            String plain,
            Map<String, Map<String, String>> i18n,
            String savedPlain,
            Map<String, Map<String, String>> savedI18n) {}

    /**
     * What the editor pane shows: the active language ({@link #BASE} for the base), the text to
     * preload, the placeholder, and the language's status.
     */
    public record View(String lang, String value, String placeholder, Status status) {
        public boolean base() {
            return BASE.equals(lang);
        }
    }

    /**
     * What {@link #handle} did: the field key, the language now active, and whether the drop
     * control was pressed.
     */
    public record Act(String key, String lang, boolean drop) {}

    // --- state ---------------------------------------------------------------------------------

    private final Map<String, String> selected = new HashMap<>();

    /** The selected edit target for {@code key}: {@link #BASE} or a content language code. */
    public String selected(String key) {
        // A missing key means the base language. The map only ever holds non-base selections.
        return selected.getOrDefault(key, BASE);
    }

    /** Set the edit target for {@code key}; null or {@link #BASE} selects the base language. */
    public void select(String key, String lang) {
        // The base is stored as absence, so select(key, BASE) and clear() leave the same state for
        // that key.
        if (lang == null || BASE.equals(lang)) {
            selected.remove(key);
        } else {
            selected.put(key, lang);
        }
    }

    /** Clear every selection. */
    public void clear() {
        selected.clear();
    }

    /**
     * Route a bar action ({@code <tab>:} prefix already stripped):
     * {@code lang:<key>:<code|->} selects ({@link #BASE_ARG} is base) and {@code langdrop:<key>}
     * reports the drop control. Returns the action taken, or {@code null} for anything else.
     */
    public Act handle(String action) {
        if (action == null) {
            return null;
        }
        // The drop action leaves the selection untouched. It reports BASE as the language, and an
        // empty key yields null.
        if (action.startsWith("langdrop:")) {
            String key = action.substring("langdrop:".length());
            return key.isEmpty() ? null : new Act(key, BASE, true);
        }
        if (!action.startsWith("lang:")) {
            return null;
        }
        String rest = action.substring("lang:".length());
        // lastIndexOf lets field keys contain colons while codes cannot. "lang:news:title:de"
        // gives key "news:title" and code "de". A colon at index 0 or no colon means an empty or
        // missing key and is rejected.
        int colon = rest.lastIndexOf(':');
        if (colon <= 0) {
            return null;
        }
        String key = rest.substring(0, colon);
        String code = rest.substring(colon + 1);
        String lang = BASE_ARG.equals(code) ? BASE : code;
        // Any code is stored, even one that is not a content language. view() and renderBar() show
        // the base for such a selection.
        select(key, lang);
        return new Act(key, lang, false);
    }

    // --- pure core -----------------------------------------------------------------------------

    /** The translation for {@code field} under {@code lang}, or {@code null} when absent. */
    public static String translation(Map<String, Map<String, String>> i18n,
                                     String field, String lang) {
        return Texts.get(i18n, field, lang);
    }

    /**
     * The status of one translation. A field with no save baseline reads by stored presence;
     * otherwise the verdict comes from {@link Texts#status}.
     */
    public static Status status(Field f, String lang) {
        // Without a save baseline a field can only be TRANSLATED or MISSING, never STALE.
        if (f.savedPlain() == null) {
            return translation(f.i18n(), f.field(), lang) != null ? Status.TRANSLATED : Status.MISSING;
        }
        return switch (Texts.status(f.i18n(), f.field(), lang, f.plain(), f.savedI18n(), f.savedPlain())) {
            case TRANSLATED -> Status.TRANSLATED;
            case MISSING -> Status.MISSING;
            case STALE -> Status.STALE;
        };
    }

    /** True if any of {@code langs} are stale for this field. */
    public static boolean anyStale(Field f, List<String> langs) {
        for (String l : langs) {
            if (status(f, l) == Status.STALE) {
                return true;
            }
        }
        return false;
    }

    /** Does this field carry any non-blank translation in any language? */
    public static boolean anyTranslation(Field f) {
        // Blank and whitespace-only translations do not count.
        if (f.i18n() == null) {
            return false;
        }
        for (Map<String, String> m : f.i18n().values()) {
            if (m == null) {
                continue;
            }
            String v = m.get(f.field());
            if (v != null && !v.isBlank()) {
                return true;
            }
        }
        return false;
    }

    /** What is shown for a field in {@code lang}, resolved by {@link Texts#shown}. */
    public static String shown(Field f, String lang, String serverLang) {
        // A null base wording is passed on as "".
        return Texts.shown(f.i18n(), f.field(), nz(f.plain()), lang, serverLang);
    }

    // --- pure i18n mutators (delegate to the shared core) --------------------------------------

    /** The i18n map with one field's translation under {@code lang} set to {@code text}. */
    public static Map<String, Map<String, String>> withTranslation(
            Map<String, Map<String, String>> i18n, String lang, String field, String text) {
        // Texts.set takes the field before the language, while this method's parameters put the
        // language first.
        return Texts.set(i18n, field, lang, text);
    }

    /** The i18n map with one field's translation removed from every language. */
    public static Map<String, Map<String, String>> withoutField(
            Map<String, Map<String, String>> i18n, String field) {
        return Texts.removeField(i18n, field);
    }

    /** The chip label for a language: its part before the first dash, upper-cased. */
    public static String code(String lang) {
        if (lang == null || lang.isEmpty()) {
            return "";
        }
        // dash > 0 splits only on a dash after the first char, so "pt-BR" gives "PT" and "-x"
        // gives "-X". Locale.ROOT keeps the casing independent of the server locale.
        int dash = lang.indexOf('-');
        String p = dash > 0 ? lang.substring(0, dash) : lang;
        return p.toUpperCase(Locale.ROOT);
    }

    // --- shared UI pieces ----------------------------------------------------------------------

    /**
     * The edit-pane resolution: base shows {@code plain} with {@code basePlaceholder}; a known
     * content language shows its own translation (empty when untranslated) with what would be
     * shown without it as placeholder.
     */
    public View view(AdminCtx c, Field f, String basePlaceholder) {
        String lang = selected(f.key());
        if (!BASE.equals(lang) && c.contentLanguages().contains(lang)) {
            String tr = translation(f.i18n(), f.field(), lang);
            // A copy with this language's text passed as null, so the placeholder is computed as
            // if the translation were absent.
            Field without = new Field(f.key(), f.field(), f.plain(),
                    withTranslation(f.i18n(), lang, f.field(), null), f.savedPlain(), f.savedI18n());
            String fallback = shown(without, lang, c.serverLanguage());
            return new View(lang, tr != null ? tr : "", fallback, status(f, lang));
        }
        // The base view always reports TRANSLATED; hint() returns "" for it regardless.
        return new View(BASE, nz(f.plain()), nz(basePlaceholder), Status.TRANSLATED);
    }

    /** Base writes {@code typed} to the plain text, a content language stores it as its translation. */
    public void apply(Field f, String typed,
                      Consumer<String> setPlain, Consumer<Map<String, Map<String, String>>> setI18n) {
        String lang = selected(f.key());
        if (BASE.equals(lang)) {
            // Null typed text becomes "" for the base. For a content language it is passed to
            // Texts.set unchanged.
            setPlain.accept(typed == null ? "" : typed);
        } else {
            setI18n.accept(withTranslation(f.i18n(), lang, f.field(), typed));
        }
    }

    /**
     * Render the bar for one field: chips bound to {@code tabId + ":lang:" + key + ":" + code},
     * coloured by status, and the drop control when any language is stale.
     */
    public void render(UICommandBuilder ui, UIEventBuilder ev, AdminCtx c,
                       String bar, String tabId, Field f) {
        // Staleness is checked over every content language, including ones past MAX that get no
        // chip.
        boolean stale = anyStale(f, c.contentLanguages());
        renderBar(ui, ev, c, bar, tabId + ":lang:" + f.key() + ":",
                selected(f.key()), l -> status(f, l),
                stale ? tabId + ":langdrop:" + f.key() : null);
    }

    /**
     * Render a chip bar with every chip bound to {@code actionBase + <lang|BASE_ARG>}. A selection
     * that is null or not a content language falls back to the base chip.
     *
     * @param dropAction the drop control's action, or {@code null} to hide the control
     */
    public static void renderBar(UICommandBuilder ui, UIEventBuilder ev, AdminCtx c,
                                 String bar, String actionBase, String selected,
                                 Function<String, Status> status, String dropAction) {
        List<String> langs = c.contentLanguages();
        String sel = selected != null && (BASE.equals(selected) || langs.contains(selected)) ? selected : BASE;

        // Base chip is sized from its measured label, with a minimum width.
        String baseLabel = c.t("ihadmin.lang.base");
        // The base chip is never narrower than 44 px. "BASE" measures round(4 × 6.18) = 25, plus
        // 16 is 41, so it is raised to 44.
        int baseWidth = Math.max(7 * 6 + 2, IhUi.capsWidth(baseLabel, 7, 1f) + 16);
        String drop = dropAction != null ? c.t("ihadmin.lang.drop") : null;
        int dropText = drop != null ? IhUi.capsWidth(drop, 7, 1f) : 0;
        // Only the first MAX languages count towards the fit.
        BarFit fit = barFit(baseWidth, Math.min(MAX, langs.size()), dropText);
        // A null status gives the base chip the neutral colours when it is not active.
        chip(ui, bar + " #LB", baseLabel, BASE.equals(sel), null);
        IhUi.size(ui, bar + " #LB", baseWidth, 20);
        Bind.click(ev, bar + " #LB", actionBase + BASE_ARG);

        // All MAX slots are visited so slots past the language count are hidden. Languages beyond
        // MAX get no chip.
        for (int i = 0; i < MAX; i++) {
            String id = bar + " #L" + i;
            boolean show = i < langs.size();
            ui.set(id + ".Visible", show);
            if (show) {
                String lang = langs.get(i);
                chip(ui, id, code(lang), lang.equals(sel), status.apply(lang));
                IhUi.size(ui, id, fit.chipWidth(), 20);
                Bind.click(ev, id, actionBase + lang);
            }
        }
        ui.set(bar + " #LDrop.Visible", dropAction != null);
        if (dropAction != null) {
            // Use the full label when the fitted width holds it, otherwise shorten the text to fit.
            String label = fit.dropWidth() >= dropText + DROP_PAD
                    ? drop
                    : BookModel.fitWidth(drop, fit.dropWidth() - DROP_PAD, s -> IhUi.capsWidth(s, 7, 1f));
            ui.set(bar + " #LDropLabel.Text", label);
            IhUi.size(ui, bar + " #LDrop", fit.dropWidth(), 20);
            Bind.click(ev, bar + " #LDrop", dropAction);
        }
    }

    /** Bar argument to language code, mapping the base argument back to {@link #BASE}. */
    public static String langOf(String arg) {
        // A null argument maps to the base, like "-".
        return arg == null || BASE_ARG.equals(arg) ? BASE : arg;
    }

    /** The status line for the view's language; empty for the base language. */
    public static String hint(AdminCtx c, View v) {
        if (v.base()) {
            return "";
        }
        return switch (v.status()) {
            case TRANSLATED -> c.t("ihadmin.lang.translated_hint", c.languageName(v.lang()));
            case MISSING -> c.t("ihadmin.lang.missing_hint", c.languageName(v.lang()));
            case STALE -> c.t("ihadmin.lang.stale_hint", c.languageName(v.lang()));
        };
    }

    /**
     * One chip: label, text colour and line colour. The active chip is gold; otherwise the colour
     * follows the status, and {@code status == null} gives the neutral look.
     */
    private static void chip(UICommandBuilder ui, String id, String label, boolean on, Status status) {
        // The active chip is always gold, whatever its status. MISSING falls to the default branch
        // and renders faint.
        String line;
        String text;
        if (on) {
            line = IhUi.GOLD_LINE;
            text = IhUi.CHAMPAGNE;
        } else if (status == null) {
            line = IhUi.LINE;
            text = IhUi.SOFT;
        } else {
            switch (status) {
                case TRANSLATED -> {
                    line = IhUi.GREEN_LINE;
                    text = IhUi.GREEN;
                }
                case STALE -> {
                    line = IhUi.AMBER_LINE;
                    text = IhUi.AMBER;
                }
                default -> {
                    line = IhUi.LINE;
                    text = IhUi.FAINT;
                }
            }
        }
        ui.set(id + "Label.Text", label);
        ui.set(id + "Label.Style.TextColor", text);
        // The line colour goes on a child node named id + "Line", not on the chip itself as in
        // IhUi.chip().
        IhUi.color(ui, id + "Line", line);
    }

    private static String nz(String s) { return s == null ? "" : s; }
}

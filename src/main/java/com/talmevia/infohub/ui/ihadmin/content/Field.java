package com.talmevia.infohub.ui.ihadmin.content;

import com.talmevia.infohub.book.PageBlock;
import com.talmevia.infohub.ui.ihadmin.LangChips;
import com.talmevia.infohub.ui.ihadmin.Tone;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.Supplier;

/**
 * One row in a {@link Form}. The {@link #type} picks the layout; slots a type doesn't use stay at
 * their defaults.
 */
public final class Field {

    /** Layout family, each backed by its own {@code .ui} fragment. */
    public enum Type {
        /** Section header. */
        SECTION("IhFormSection.ui"),
        /** Text box; translatable when it carries a {@link Text}. */
        TEXT("IhFormText.ui"),
        /** Label/subtitle row with a switch. */
        TOGGLE("IhFormToggle.ui"),
        /** Row of choose-one pills. */
        PILLS("IhFormPills.ui"),
        /** A labelled cell that opens a picker. */
        PICK("IhFormPick.ui"),
        /** An explanation inside its tone band. */
        NOTE("IhFormNote.ui"),
        /** A row of removable chips. */
        CHIPS("IhFormChips.ui"),
        /** A read-only preview of page blocks. */
        PREVIEW("IhFormPreview.ui"),
        /** Two fields side by side. */
        PAIR("IhFormPair.ui"),
        /** A row of actions. */
        BUTTONS("IhFormButtons.ui"),
        /** Numbered link row: number, kind, label, target. */
        LINK("IhFormLink.ui");

        private final String file;

        Type(String file) {
            this.file = file;
        }

        /** The {@code .ui} fragment path. */
        public String document() {
            // The path is the fixed admin folder plus the fragment file, e.g. TEXT resolves to
            // Pages/InfoHub/Admin/IhFormText.ui.
            return "Pages/InfoHub/Admin/" + file;
        }
    }

    public record Msg(String text, Tone tone) {
    }

    public record Opt(String value, String label) {
    }

    /** One action in a {@link Type#BUTTONS} row. */
    public record Btn(String key, String label, Runnable run) {
    }

    /** The cue a translatable text box carries: the current plain and per-language values with
     * their setters, plus the saved values {@link #savedPlain}/{@link #savedI18n} for change
     * detection. */
    public record Text(String field,
                       Supplier<String> plain, Consumer<String> setPlain,
                       Supplier<Map<String, Map<String, String>>> i18n,
                       Consumer<Map<String, Map<String, String>>> setI18n,
                       String savedPlain, Map<String, Map<String, String>> savedI18n) {
        // Language chips cue for this field, built fresh from the current values.
        LangChips.Field chips(String key) {
            // Reads through the suppliers on every call, so the cue shows the values as they are
            // now. savedPlain and savedI18n stay as they were when the Text was built.
            return new LangChips.Field(key, field, plain.get(), i18n.get(), savedPlain, savedI18n);
        }
    }

    public final Type type;
    /** Stable id for this row. */
    public final String key;

    String label = "";
    String hint = "";
    String right = "";
    boolean visible = true;
    /** Row differs from the saved value. */
    boolean changed;
    /** Row is highlighted. */
    boolean focus;
    /** Row was just added. */
    boolean isNew;

    Msg msg;

    boolean locked;
    String lockText = "";
    /** Current buffer. */
    String value = "";
    /** Hint shown while {@link #value} is empty. */
    String placeholder = "";
    /** Character cap. */
    int max = 240;
    /** Multi-line area height in px; 0 for a single line. */
    int area;
    /** Translatable cue, or null for a plain box. */
    Text text;
    /** Receives buffer edits; null locks the box. */
    Consumer<String> onInput;

    /** Hex color of the swatch. */
    String swatch;
    String sideLabel;
    Runnable onSide;
    /** Toggle state. */
    boolean on;
    Runnable onToggle;

    /** Choose-one options. */
    final List<Opt> options = new ArrayList<>();
    /** Value of the chosen option. */
    String selected;
    /** Second chip. */
    String extra;
    Consumer<String> onPill;

    /** Line beneath the value. */
    String sub = "";
    /** Item icon drawn at the cell's start. */
    String icon;
    /** Filler letter. */
    String initial;
    /** Action prompt at the right. */
    String action = "";
    /** Supplies the picker, or null. */
    Supplier<PickSpec> picker;
    /** Receives the picked value; null locks the cell. */
    Consumer<String> onPicked;
    /** Clears the value; null hides the button. */
    Runnable onClear;

    /** Cell picks an item. */
    boolean itemPicker;

    Tone tone = Tone.WARN;
    /** Line cap, 1 to 3. */
    int lines = 1;
    /** Chip labels, in order. */
    final List<String> chips = new ArrayList<>();
    /** Removes the chip at the given index; null when none can be removed. */
    Consumer<Integer> onRemove;
    /** Adds a chip; null locks the row. */
    Consumer<String> onAdd;

    /** Page blocks to preview. */
    final List<PageBlock> blocks = new ArrayList<>();

    /** The right half of a {@link Type#PAIR}. */
    Field b;
    /** Actions of a {@link Type#BUTTONS} row. */
    final List<Btn> buttons = new ArrayList<>();
    /** Number of a {@link Type#LINK} row. */
    int number;

    /** Label of a {@link Type#LINK} row. */
    String labelValue = "";
    String labelPlaceholder = "";
    Consumer<String> onLabel;
    /** Key of the left half of a {@link Type#PAIR}. */
    String subKey;

    private Field(Type type, String key) {
        this.type = type;
        this.key = key;
    }

    // Leaf factories set the type's required parts

    public static Field section(String label) {
        // Every section gets the empty key, so Form.field("") finds only the first of them.
        return new Field(Type.SECTION, "").label(label);
    }

    /** A plain (non translatable) text box whose buffer is the given {@code value}. */
    public static Field input(String key, String label, String value, Consumer<String> onInput) {
        Field f = new Field(Type.TEXT, key).label(label);
        f.value = value == null ? "" : value;
        f.onInput = onInput;
        // A null callback is what locks a plain box. lock() can lock it later, but nothing here
        // unlocks it.
        f.locked = onInput == null;
        return f;
    }

    /** A translatable text box. */
    public static Field text(String key, String label, Text text) {
        Field f = new Field(Type.TEXT, key).label(label);
        // Unlike input(), this never sets locked and leaves onInput null. The Text carries its own
        // setters for the plain and per-language values.
        f.text = text;
        return f;
    }

    /** A toggle row; {@code sub} is shown as its hint. */
    public static Field toggle(String key, String title, String sub, boolean on,
                               Runnable onToggle) {
        Field f = new Field(Type.TOGGLE, key).label(title);
        f.hint = sub == null ? "" : sub;
        f.on = on;
        f.onToggle = onToggle;
        f.locked = onToggle == null;
        return f;
    }

    public static Field pills(String key, String label, List<Opt> options, String selected,
                              Consumer<String> onPill) {
        Field f = new Field(Type.PILLS, key).label(label);
        // options must be non-null, because ArrayList.addAll throws NullPointerException on a null
        // list. chips() and preview() check for null first.
        f.options.addAll(options);
        f.selected = selected;
        f.onPill = onPill;
        f.locked = onPill == null;
        return f;
    }

    /** A cell that opens a picker; {@code raw} is shown beneath the value. */
    public static Field pick(String key, String label, String valueLabel, String raw,
                             Supplier<PickSpec> picker, Consumer<String> onPicked,
                             Runnable onClear) {
        Field f = new Field(Type.PICK, key).label(label);
        f.value = valueLabel == null ? "" : valueLabel;
        f.sub = raw == null ? "" : raw;
        f.picker = picker;
        f.onPicked = onPicked;
        f.onClear = onClear;
        // The lock follows onPicked only, so a null picker still leaves the cell editable. item()
        // passes a null picker this way.
        f.locked = onPicked == null;
        return f;
    }

    /** A pick cell for an item, showing the item's icon. */
    public static Field item(String key, String label, String itemId, String valueLabel,
                             Consumer<String> onPicked, Runnable onClear) {
        // The item id is used both as the raw line beneath the value and as the icon.
        Field f = pick(key, label, valueLabel, itemId, null, onPicked, onClear);
        f.itemPicker = true;
        f.icon = itemId;
        return f;
    }

    /** A note inside the given tone band. */
    public static Field note(String key, Tone tone, String text) {
        Field f = new Field(Type.NOTE, key);
        f.tone = tone;
        f.value = text == null ? "" : text;
        return f;
    }

    /** A chips row: {@code onRemove} removes chip {@code i} (null = no chip removable),
     * {@code onAdd} adds a chip (null = no add chip). Blank values are skipped. */
    public static Field chips(String key, String label, List<String> values,
                              Consumer<Integer> onRemove, Consumer<String> onAdd) {
        Field f = new Field(Type.CHIPS, key).label(label);
        if (values != null) {
            for (String v : values) {
                // Chip indexes count only the kept values. For example, ["a", " ", "b"] keeps
                // ["a", "b"], and removing "b" passes index 1, not its input position 2.
                if (v != null && !v.isBlank()) {
                    f.chips.add(v);
                }
            }
        }
        f.onRemove = onRemove;
        f.onAdd = onAdd;
        // Only onAdd decides the lock. onRemove is kept even when the row is locked.
        f.locked = onAdd == null;
        return f;
    }

    /** A read-only preview of the given {@code blocks}. */
    public static Field preview(String label, List<PageBlock> blocks) {
        // Every preview shares the fixed key "preview", so Form.field finds only the first one.
        Field f = new Field(Type.PREVIEW, "preview").label(label);
        if (blocks != null) {
            f.blocks.addAll(blocks);
        }
        return f;
    }

    /** Two fields side by side. {@code a}'s flags drive the row; {@code b} rides along. */
    public static Field pair(Field a, Field b) {
        // The key joins both halves, e.g. halves "min" and "max" give "min+max". a's state is
        // copied at this point, so later builder calls on a don't reach the pair. b keeps its own
        // flags and is stored as given.
        Field f = new Field(Type.PAIR, a.key + "+" + b.key);
        f.b = b;
        f.label = a.label;
        f.hint = a.hint;
        f.value = a.value;
        f.placeholder = a.placeholder;
        f.max = a.max;
        f.onInput = a.onInput;
        f.locked = a.locked;
        f.lockText = a.lockText;
        f.msg = a.msg;
        f.changed = a.changed;
        f.focus = a.focus;
        f.isNew = a.isNew;
        // Lookups by the left half's key find the pair itself.
        f.subKey = a.key;
        return f;
    }

    /** A row of actions, in the order they're given. */
    public static Field buttons(String key, List<Btn> buttons) {
        Field f = new Field(Type.BUTTONS, key);
        if (buttons != null) {
            f.buttons.addAll(buttons);
        }
        return f;
    }

    /** A numbered link row: a kind pick, a label and a value, each with its own callback. */
    public static Field link(String key, int number, List<Opt> kinds, String kind,
                             Consumer<String> onKind, String label, Consumer<String> onLabel,
                             String value, Consumer<String> onValue) {
        Field f = new Field(Type.LINK, key);
        f.number = number;
        // kinds must be non-null. The kind choice reuses the pill slots options, selected and
        // onPill.
        f.options.addAll(kinds);
        f.selected = kind;
        f.onPill = onKind;
        f.labelValue = label == null ? "" : label;
        f.onLabel = onLabel;
        f.value = value == null ? "" : value;
        f.onInput = onValue;
        // Only onValue sets the lock. A null onKind or onLabel leaves the row editable.
        f.locked = onValue == null;
        return f;
    }

    // Builders

    public Field label(String label) {
        this.label = label == null ? "" : label;
        return this;
    }

    public Field hint(String hint) {
        this.hint = hint == null ? "" : hint;
        return this;
    }

    public Field right(String right) {
        this.right = right == null ? "" : right;
        return this;
    }

    public Field placeholder(String placeholder) {
        this.placeholder = placeholder == null ? "" : placeholder;
        return this;
    }

    public Field max(int max) {
        // Stored as given, with no range check.
        this.max = max;
        return this;
    }

    public Field area(int height) {
        // Heights below 60 are raised to 60. For example, area(0) and area(40) both give 60, so
        // this call can't switch a box back to a single line.
        this.area = Math.max(60, height);
        return this;
    }

    public Field msg(String text, Tone tone) {
        // Null or blank text clears any earlier message rather than storing an empty one.
        this.msg = text == null || text.isBlank() ? null : new Msg(text, tone);
        return this;
    }

    public Field msgIfNone(String text, Tone tone) {
        // Keeps whichever message was set first. Blank text here still leaves msg null.
        if (this.msg == null) {
            msg(text, tone);
        }
        return this;
    }

    public Field changed(boolean changed) {
        this.changed = changed;
        return this;
    }

    public Field markNew() {
        this.isNew = true;
        return this;
    }

    public Field hide() {
        this.visible = false;
        return this;
    }

    public Field visible(boolean visible) {
        this.visible = visible;
        return this;
    }

    /** Locks the row with {@code why} as the reason. */
    public Field lock(String why) {
        // Nothing resets locked, so the row stays locked. editable() reads only this flag.
        this.locked = true;
        this.lockText = why == null ? "" : why;
        return this;
    }

    /** A square swatch filled with {@code hex}. */
    public Field swatch(String hex) {
        this.swatch = hex;
        return this;
    }

    /** A button docked at the cell's right edge. */
    public Field side(String label, Runnable run) {
        this.sideLabel = label;
        this.onSide = run;
        return this;
    }

    /** The item icon at the cell's start. */
    public Field icon(String itemId) {
        this.icon = itemId;
        return this;
    }

    /** Filler letter. */
    public Field initial(String initial) {
        this.initial = initial;
        return this;
    }

    /** Action prompt at the right. */
    public Field action(String label) {
        this.action = label == null ? "" : label;
        return this;
    }

    /** Second chip. */
    public Field extra(String chip) {
        this.extra = chip;
        return this;
    }

    /** Line cap, clamped to {@code 1..3}. */
    public Field lines(int lines) {
        // For example, lines(0) gives 1 and lines(5) gives 3.
        this.lines = Math.max(1, Math.min(3, lines));
        return this;
    }

    /** Appends an action to the {@link #buttons} row. */
    public Field button(String key, String label, Runnable run) {
        this.buttons.add(new Btn(key, label, run));
        return this;
    }

    /** Placeholder of a link row's label. */
    public Field labelPlaceholder(String placeholder) {
        this.labelPlaceholder = placeholder == null ? "" : placeholder;
        return this;
    }

    /** Whether the row accepts edits. */
    boolean editable() {
        return !locked;
    }

    /** The key of the pair's right half, or null. */
    String pairKey() {
        // Null for every type but PAIR, which is the only type that sets b.
        return b != null ? b.key : null;
    }
}

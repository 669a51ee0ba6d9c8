package com.talmevia.infohub.ui.ihadmin.content;

import com.hypixel.hytale.server.core.ui.builder.UICommandBuilder;
import com.hypixel.hytale.server.core.ui.builder.UIEventBuilder;
import com.talmevia.infohub.book.PageBlock;
import com.talmevia.infohub.ui.book.BookModel;
import com.talmevia.infohub.ui.book.Ui;
import com.talmevia.infohub.ui.ihadmin.AdminCtx;
import com.talmevia.infohub.ui.ihadmin.Bind;
import com.talmevia.infohub.ui.ihadmin.IhUi;
import com.talmevia.infohub.ui.ihadmin.LangChips;
import com.talmevia.infohub.ui.ihadmin.Tone;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Renders a {@link Form} into the page's single {@code #FmBody} column and
 * binds every field's data events.
 *
 * <p>The body's documents follow the form signature: {@link #mount} clears
 * and reappends them only when the signature changed.</p>
 */
final class FormView {

  /**
   * Field i's document is reached as #FmBody[i], because mount appends exactly one document per
   * field, in field order.
   */
  static final String FORM_BODY = "#FmBody";

  /** The preview's block cap; the blocks past the cap show a "+N more"
   *  line. */
  static final int PREVIEW_MAX = 24;

  /** The form column's width. */
  static final int FORM_WIDTH = 574;

  /**
   * Slot counts for the pill, chip, button and link-kind rows; options, chips or buttons beyond
   * them get no slot.
   */
  private static final int PILLS = 6;
  private static final int CHIPS = 6;
  /**
   * The width budget, in the same units as the measured chip widths, that the shown chips and the
   * "more" line must share.
   */
  private static final int CHIP_ROW = 330;
  private static final int BUTTONS = 3;
  private static final int LINK_KINDS = 3;

  /** The width slack per form row. */
  static final int ROW_SLACK = 4;

  /** The signature of the currently mounted body documents. */
  private String mounted;

  /** Per preview field index, the block-kind signature of its appended
   *  lines, so unchanged lines are not rebuilt. */
  private final Map<Integer, String> previewSig = new HashMap<>();

  FormView() {}

  /** Forgets the rendered presentation: the next render rebuilds. */
  void reset() {
    // A null signature never equals a real one, so the next mount always clears and reappends.
    mounted = null;
    previewSig.clear();
  }

  /** Reconciles the body's presentation (the documents) with the form.
   *  Returns true when it REBUILT. */
  boolean mount(final UICommandBuilder ui, final Form form) {
    // A null form mounts as the empty signature, so a body is cleared once and repeated null
    // mounts do nothing.
    final String sig = form == null ? "" : form.signature();
    // Same signature keeps the existing documents, and with them any text the user is typing.
    if (sig.equals(mounted)) {
      return false;
    }
    ui.clear(FORM_BODY);
    if (form != null) {
      for (final Field f : form.fields) {
        ui.append(FORM_BODY, f.type.document());
      }
    }
    mounted = sig;
    // Fresh documents start with empty preview line lists, so cached preview signatures no longer
    // describe anything.
    previewSig.clear();
    return true;
  }

  /** Renders every field and binds its events. Input values are written
   *  only when {@code push} is set or the body was just mounted, so live
   *  editor state is kept otherwise. */
  void render(
    final UICommandBuilder ui, final UIEventBuilder ev,
    final AdminCtx c, final String tab, final LangChips langs,
    final Form form, final boolean push) {
    if (form == null) {
      return;
    }
    // Must run before any indexed selector below, since the indices refer to the documents it
    // appends.
    final boolean fresh = mount(ui, form);
    // Values are written on an explicit push or into freshly appended documents, which have none
    // yet.
    final boolean values = push || fresh;
    for (int i = 0; i < form.fields.size(); i++) {
      final Field f = form.fields.get(i);
      final String p = FORM_BODY + "[" + i + "]";
      // Set for every field on every render, so a field hidden earlier reappears when it becomes
      // visible.
      ui.set(p + ".Visible", f.visible);
      switch (f.type) {
        case SECTION -> section(ui, c, p, f);
        case TEXT -> text(ui, ev, c, tab, langs, p, f, values);
        case TOGGLE -> toggle(ui, ev, c, tab, p, f);
        case PILLS -> pills(ui, ev, c, tab, p, f);
        case PICK -> pick(ui, ev, c, tab, p, f);
        case NOTE -> note(ui, ev, tab, p, f);
        case CHIPS -> chips(ui, ev, c, tab, p, f, values);
        case PREVIEW -> preview(ui, c, p, f, i);
        case PAIR -> pair(ui, ev, c, tab, p, f, values);
        case BUTTONS -> buttons(ui, ev, tab, p, f);
        case LINK -> link(ui, ev, c, tab, p, f, values);
        default -> {
        }
      }
    }
  }

  /** The section heading, the +NEW chip and the right hint. */
  private static void section(
    final UICommandBuilder ui, final AdminCtx c, final String p, final Field f) {
    ui.set(p + " #SLabel.Text", f.label);
    ui.set(p + " #SNew.Visible", f.isNew);
    if (f.isNew) {
      ui.set(p + " #SNewLabel.Text", c.t("ihadmin.content.new"));
    }
    ui.set(p + " #SRight.Text", f.right);
  }

  /** The label row and a presentation variant: a single-line input, a
   *  multiline textarea, or a read-only text when locked. Optionally a
   *  palette swatch, a side button and the per-language chip row. */
  private static void text(
    final UICommandBuilder ui, final UIEventBuilder ev,
    final AdminCtx c, final String tab, final LangChips langs,
    final String p, final Field f, final boolean values) {
    // A translatable text field shows the value and placeholder of the
    // selected language, and its translation status as the message.
    String value = f.value;
    String placeholder = f.placeholder;
    Field.Msg msg = f.msg;
    LangChips.Field chips = null;
    if (f.text != null) {
      chips = f.text.chips(f.key);
      final LangChips.View v = langs.view(c, chips, f.placeholder);
      value = v.value();
      placeholder = v.placeholder();
      // An explicit message wins; the base language gets no translation hint.
      if (msg == null && !v.base()) {
        final String hint = LangChips.hint(c, v);
        final Tone tone =
          v.status() == LangChips.Status.STALE ? Tone.WARN
            : v.status() == LangChips.Status.MISSING ? Tone.INFO
            : Tone.MUTED;
        // An empty hint shows no message line rather than a blank one.
        msg = hint.isEmpty() ? null : new Field.Msg(hint, tone);
      }
    }
    // A locked field shows the lock reason as its message when it has none.
    if (f.locked && !f.lockText.isEmpty() && msg == null) {
      msg = new Field.Msg(f.lockText, Tone.MUTED);
    }
    ContentUi.labelRow(ui, c, p + " #FL", f.label, f.hint, f.isNew,
      f.changed, f.focus, f.right);
    final boolean area = f.area > 0;
    // Single-line rows are 32 high; a positive area value is itself the textarea height.
    IhUi.height(ui, p + " #FRow", area ? f.area : 32);
    final String input = area ? "#FArea" : "#FIn";
    // Exactly one of input, textarea and read-only text is visible.
    ui.set(p + " #FIn.Visible", !area && !f.locked);
    ui.set(p + " #FArea.Visible", area && !f.locked);
    ui.set(p + " #FRo.Visible", f.locked);
    if (f.locked) {
      // Read-only text is flattened to one line and cut at 90; an empty value shows the
      // placeholder instead.
      ui.set(p + " #FRoText.Text",
        value.isEmpty() ? placeholder
          : IhUi.ellipsis(value.replace('\n', ' '), 90));
    } else {
      if (values) {
        ui.set(p + " " + input + ".Value", value);
      }
      ui.set(p + " " + input + ".PlaceholderText", placeholder);
      Bind.input(ev, p + " " + input, tab + ":in:" + f.key);
    }

    final String sw = f.swatch != null ? Checks.swatch(f.swatch) : null;
    ui.set(p + " #FSwBox.Visible", sw != null);
    if (sw != null) {
      IhUi.color(ui, p + " #FSw", sw);
    }
    // The side button needs both a label and a handler, and never shows on a locked field.
    final boolean side = f.sideLabel != null && f.onSide != null && !f.locked;
    ui.set(p + " #FBtnBox.Visible", side);
    if (side) {
      ui.set(p + " #FBtnLabel.Text", f.sideLabel);
      Bind.click(ev, p + " #FBtn", tab + ":side:" + f.key);
    }
    // The multi-language strip, only when content languages are configured.
    final boolean showChips = chips != null && !f.locked
      && !c.contentLanguages().isEmpty();
    ui.set(p + " #FLangRow.Visible", showChips);
    if (showChips) {
      langs.render(ui, ev, c, p + " #FLang", tab, chips);
    }
    ContentUi.msg(ui, p + " #FM", msg);
  }

  /** An on/off toggle row with title, sub line, +NEW, changed and focus
   *  badges and the lock reason. */
  private static void toggle(
    final UICommandBuilder ui, final UIEventBuilder ev,
    final AdminCtx c, final String tab, final String p, final Field f) {
    ui.set(p + " #TOn.Visible", f.on);
    ui.set(p + " #TOff.Visible", !f.on);
    ui.set(p + " #TTitle.Text", f.label);
    ui.set(p + " #TTitle.Style.TextColor", f.locked ? "#938f86ff" : "#eef0f4ff");
    ui.set(p + " #TSub.Text", f.msg != null ? f.msg.text() : f.hint);
    ui.set(p + " #TSub.Style.TextColor",
      f.msg != null ? f.msg.tone().color() : "#5f6470ff");
    ui.set(p + " #TNew.Visible", f.isNew);
    if (f.isNew) {
      ui.set(p + " #TNewLabel.Text", c.t("ihadmin.content.new"));
    }
    ui.set(p + " #TChanged.Visible", f.changed);
    ui.set(p + " #TMark.Visible", f.focus);
    final boolean lock = f.locked && !f.lockText.isEmpty();
    ui.set(p + " #TLock.Visible", lock);
    if (lock) {
      ui.set(p + " #TLock.Text", f.lockText);
    }
    if (!f.locked) {
      Bind.click(ev, p + " #TBtn", tab + ":tg:" + f.key);
    }
  }

  /** A pill row: up to six pill buttons, an extra chip and the lock badge.
   *  The extra chip is truncated to the room the pills and the lock badge
   *  leave. */
  private static void pills(
    final UICommandBuilder ui, final UIEventBuilder ev,
    final AdminCtx c, final String tab, final String p, final Field f) {
    ContentUi.labelRow(ui, c, p + " #FL", f.label, f.hint, f.isNew, f.changed,
      f.focus, f.right);
    // Each shown pill adds its width plus a 4 gap; hidden slots add nothing.
    int used = 0; // measured width of the shown pill slots
    for (int i = 0; i < PILLS; i++) {
      final String slot = p + " #P" + i;
      if (i >= f.options.size()) {
        ui.set(slot + ".Visible", false);
        continue;
      }
      final Field.Opt o = f.options.get(i);
      final boolean on = Objects.equals(o.value(), f.selected);
      IhUi.slot(ui, slot, o.label(), on, 52);
      used += IhUi.pillWidth(o.label(), 52) + 4;
      if (!f.locked) {
        Bind.click(ev, slot + " #P", tab + ":pl:" + f.key + ":" + i);
      }
    }
    final boolean lock = f.locked && !f.lockText.isEmpty();
    // For example, two pills measured at 60 each give used 128; without a lock badge room is 570 -
    // 128 - 10 - 12 = 420.
    final int room = 570 - used - 10 - 12
      - (lock ? BookModel.textWidth(f.lockText, 11) + 8 : 0);
    // A null or empty extra passes through unchanged.
    final String extra = f.extra != null && !f.extra.isEmpty()
      ? BookModel.fitWidth(f.extra, room, s -> IhUi.capsWidth(s, 7, 1.0f))
      : f.extra;
    ContentUi.chip(ui, p + " #PExtra", extra, Tone.MUTED);
    ui.set(p + " #PLock.Visible", lock);
    if (lock) {
      ui.set(p + " #PLock.Text", f.lockText);
    }
    ContentUi.msg(ui, p + " #FM", f.msg);
  }

  /** A picker row: an icon, swatch or initial tile, the value or
   *  placeholder, a sub line, an action label and an optional clear
   *  button. */
  private static void pick(
    final UICommandBuilder ui, final UIEventBuilder ev,
    final AdminCtx c, final String tab, final String p, final Field f) {
    ContentUi.labelRow(ui, c, p + " #FL", f.label, f.hint, f.isNew, f.changed,
      f.focus, f.right);
    final String icon = Ui.validItem(f.icon);
    ui.set(p + " #KIconBox.Visible", icon != null);
    if (icon != null) {
      ui.set(p + " #KIcon.ItemId", icon);
    }
    // Priority is item tile → swatch → initial, so only one box shows; each
    // is explicitly driven so no stale box stays visible.
    final String sw =
      icon == null && f.swatch != null ? Checks.swatch(f.swatch) : null;
    ui.set(p + " #KSwBox.Visible", sw != null);
    if (sw != null) {
      IhUi.color(ui, p + " #KSw", sw);
    }
    // The initial only shows when neither an icon nor a swatch does.
    final boolean init =
      icon == null && sw == null && f.initial != null && !f.initial.isEmpty();
    ui.set(p + " #KInitBox.Visible", init);
    if (init) {
      ui.set(p + " #KInit.Text", f.initial);
    }
    // An empty value shows the placeholder in the muted color.
    final boolean has = !f.value.isEmpty();
    ui.set(p + " #KValue.Text", has ? f.value : f.placeholder);
    ui.set(p + " #KValue.Style.TextColor", has ? "#eef0f4ff" : "#5f6470ff");
    ui.set(p + " #KSub.Text", f.sub);
    ui.set(p + " #KAct.Text", f.locked ? f.lockText : f.action);
    ui.set(p + " #KAct.Style.TextColor", f.locked ? "#5f6470ff" : "#c9a45cff");
    // The clear button (a value is chosen) removes the assignment without
    // opening the picker.
    final boolean clear = has && f.onClear != null && !f.locked;
    ui.set(p + " #KClearBox.Visible", clear);
    // The picker button is bound whether or not a value is set; only a lock disables it.
    if (!f.locked) {
      Bind.click(ev, p + " #KBtn", tab + ":pk:" + f.key);
    }
    if (clear) {
      Bind.click(ev, p + " #KClear", tab + ":clr:" + f.key);
    }
    ContentUi.msg(ui, p + " #FM", f.msg);
  }

  /** A status note: a tone-colored block with an icon, the text and an
   *  optional button. */
  private static void note(
    final UICommandBuilder ui, final UIEventBuilder ev,
    final String tab, final String p, final Field f) {
    // A note without a tone renders as a warning.
    final Tone t = f.tone != null ? f.tone : Tone.WARN;
    IhUi.color(ui, p + " #NLine", ContentUi.line(t));
    IhUi.color(ui, p + " #NFill", ContentUi.fill(t));
    // Base height plus one line step per text line.
    IhUi.height(ui, p + " #NLine", 18 + 16 * f.lines);
    // GOLD shares the warning icon and MUTED the info icon.
    ui.set(p + " #NWarn.Visible", t == Tone.WARN || t == Tone.GOLD);
    ui.set(p + " #NErr.Visible", t == Tone.BAD);
    ui.set(p + " #NInfo.Visible", t == Tone.INFO || t == Tone.MUTED);
    ui.set(p + " #NOk.Visible", t == Tone.OK);
    ui.set(p + " #NText.Text", f.value);
    final boolean btn = !f.buttons.isEmpty();
    ui.set(p + " #NBtnBox.Visible", btn);
    if (btn) {
      // Only the first button is shown, and it always reports index 0.
      ui.set(p + " #NBtnLabel.Text", f.buttons.get(0).label());
      Bind.click(ev, p + " #NBtn", tab + ":btn:" + f.key + ":0");
    }
  }

  /** A token list: up to six chips (×-badged unless locked), a "more" line
   *  for the chips that do not fit, and the add input. Chip widths are
   *  measured so the shown chips fit the row. */
  private static void chips(
    final UICommandBuilder ui, final UIEventBuilder ev,
    final AdminCtx c, final String tab, final String p, final Field f,
    final boolean values) {
    ContentUi.labelRow(ui, c, p + " #FL", f.label, f.hint, f.isNew, f.changed,
      f.focus, f.right);
    final String[] labels = new String[f.chips.size()];
    final int[] widths = new int[labels.length];
    for (int i = 0; i < labels.length; i++) {
      // Chip text is cut at 22; the "  ×" suffix marks it removable and is left off when locked.
      labels[i] = IhUi.ellipsis(f.chips.get(i), 22) + (f.locked ? "" : "  ×");
      // Measured width is text plus 20 padding plus a 4 gap; the gap is taken off again when
      // sizing the chip.
      widths[i] = IhUi.textWidth(labels[i]) + 20 + 4;
    }
    // At most six chips show even when more would fit; the "more" line is measured from the same
    // translated text it will display.
    final int shown = Math.min(CHIPS, BookModel.fitWithMore(widths,
      CHIP_ROW,
      n -> BookModel.textWidth(c.t("ihadmin.content.chips.more", n), 11)
        + 6));
    for (int i = 0; i < CHIPS; i++) {
      final String chip = p + " #C" + i;
      final boolean show = i < shown;
      ui.set(chip + ".Visible", show);
      // Each chip's gap follows its chip, so hidden chips leave no spacing.
      ui.set(chip + "Gap.Visible", show);
      if (show) {
        Ui.sizeTop(ui, chip, widths[i] - 4, 22, 3);
        ui.set(chip + "Label.Text", labels[i]);
        if (!f.locked) {
          Bind.click(ev, chip, tab + ":chip:" + f.key + ":" + i);
        }
      }
    }
    // This counts chips cut for width and chips beyond the six slots alike.
    final int more = f.chips.size() - shown;
    ui.set(p + " #CMore.Visible", more > 0);
    ui.set(p + " #CMoreGap.Visible", more > 0);
    if (more > 0) {
      ui.set(p + " #CMore.Text",
        c.t("ihadmin.content.chips.more", more));
    }
    ui.set(p + " #CIn.Visible", !f.locked);
    if (!f.locked) {
      // Cleared only when values are pushed, so typing is not clobbered.
      if (values) {
        ui.set(p + " #CIn.Value", "");
      }
      ui.set(p + " #CIn.PlaceholderText", f.placeholder);
      Bind.enter(ev, p + " #CIn", tab + ":chipadd:" + f.key);
    }
    ContentUi.msg(ui, p + " #FM", f.msg);
  }

  /** A preview of up to {@link #PREVIEW_MAX} page blocks, one line per
   *  block, styled per kind; the rest is counted in a "more" line. */
  private void preview(
    final UICommandBuilder ui, final AdminCtx c,
    final String p, final Field f, final int index) {
    ContentUi.labelRow(ui, c, p + " #FL", f.label, f.hint, f.isNew,
      f.changed, f.focus, f.right);
    final List<PageBlock> blocks = f.blocks;
    final int n = Math.min(PREVIEW_MAX, blocks.size());
    final StringBuilder sig = new StringBuilder();
    // Only the kinds of the shown blocks form the signature; text and titles are set on every
    // render, so edits alone do not rebuild.
    for (int j = 0; j < n; j++) {
      sig.append(blocks.get(j).kind()).append('|');
    }
    final String key = sig.toString();
    // Line documents are rebuilt only when the kind sequence for this field index changes.
    if (!key.equals(previewSig.get(index))) {
      ui.clear(p + " #VLines");
      for (int j = 0; j < n; j++) {
        ui.append(p + " #VLines", "Pages/InfoHub/Admin/IhFormPrevLine.ui");
      }
      previewSig.put(index, key);
    }
    for (int j = 0; j < n; j++) {
      final PageBlock b = blocks.get(j);
      final String l = p + " #VLines[" + j + "]";
      // A block with no kind renders as plain text.
      final String kind = b.kind() == null ? "text" : b.kind();
      // A heading titled "h2" is a subheading; any other heading, including an untitled one, is a
      // main heading.
      final boolean h1 = "heading".equals(kind) && !"h2".equals(b.title());
      final boolean h2 = "heading".equals(kind) && "h2".equals(b.title());
      ui.set(l + " #VH1.Visible", h1);
      ui.set(l + " #VH2.Visible", h2);
      ui.set(l + " #VText.Visible", !h1 && !h2);
      final String text = b.text() == null ? "" : b.text();
      if (h1) {
        Ui.text(ui, l + " #VH1", text, "#e9d3a0ff");
      } else if (h2) {
        Ui.text(ui, l + " #VH2", text, "#c9a45cff");
      } else {
        Ui.text(ui, l + " #VText",
          "bullet".equals(kind) ? "• " + text : text, "#c8ccd4ff");
      }
    }
    ui.set(p + " #VEmpty.Visible", n == 0);
    if (n == 0) {
      ui.set(p + " #VEmpty.Text", c.t("ihadmin.pages.preview.empty"));
    }
    final int more = blocks.size() - n;
    ui.set(p + " #VMore.Visible", more > 0);
    if (more > 0) {
      ui.set(p + " #VMore.Text", c.t("ihadmin.pages.preview.more", more));
    }
  }

  /** A pair of one-line inputs: half A keyed by the field's sub key, half B
   *  by the paired field's key. */
  private static void pair(
    final UICommandBuilder ui, final UIEventBuilder ev,
    final AdminCtx c, final String tab, final String p, final Field f,
    final boolean values) {
    // Half A is keyed by the sub key, not the field's own key; half B uses the paired field's key,
    // values and lock.
    half(ui, ev, c, tab, p, "A", f.subKey, f, values);
    if (f.b != null) {
      half(ui, ev, c, tab, p, "B", f.b.key, f.b, values);
    }
  }

  private static void half(
    final UICommandBuilder ui, final UIEventBuilder ev,
    final AdminCtx c, final String tab, final String p,
    final String x, final String key, final Field f, final boolean values) {
    ContentUi.labelRow(ui, c, p + " #" + x + "L", f.label, f.hint, f.isNew,
      f.changed, f.focus, f.right);
    ui.set(p + " #" + x + "In.Visible", !f.locked);
    ui.set(p + " #" + x + "Ro.Visible", f.locked);
    if (f.locked) {
      ui.set(p + " #" + x + "RoText.Text",
        f.value.isEmpty() ? f.placeholder : f.value);
    } else {
      if (values) {
        ui.set(p + " #" + x + "In.Value", f.value);
      }
      ui.set(p + " #" + x + "In.PlaceholderText", f.placeholder);
      Bind.input(ev, p + " #" + x + "In", tab + ":in:" + key);
    }
    // The message line falls back to the lock reason when a locked half
    // carries no message of its own.
    Field.Msg msg = f.msg;
    if (f.locked && !f.lockText.isEmpty() && msg == null) {
      msg = new Field.Msg(f.lockText, Tone.MUTED);
    }
    ContentUi.msg(ui, p + " #" + x + "M", msg);
  }

  /** Up to three buttons sized to their labels, and a hint line. */
  private static void buttons(
    final UICommandBuilder ui, final UIEventBuilder ev, final String tab,
    final String p, final Field f) {
    for (int i = 0; i < BUTTONS; i++) {
      final String b = p + " #B" + i;
      final boolean show = i < f.buttons.size();
      ui.set(b + ".Visible", show);
      // Only the first two slots have a gap; it shows only when a further button follows.
      if (i + 1 < BUTTONS) {
        ui.set(b + "Gap.Visible", show && i + 1 < f.buttons.size());
      }
      if (show) {
        final Field.Btn btn = f.buttons.get(i);
        ui.set(b + "Label.Text", btn.label());
        IhUi.size(ui, b, IhUi.pillWidth(btn.label(), 120), 28);
        Bind.click(ev, b, tab + ":btn:" + f.key + ":" + i);
      }
    }
    ui.set(p + " #BHint.Text", f.hint);
  }

  /** A link row: its number, the kind pills, the label and value inputs,
   *  an optional picker button and the remove button. */
  private static void link(
    final UICommandBuilder ui, final UIEventBuilder ev,
    final AdminCtx c, final String tab, final String p, final Field f, final boolean values) {
    // For example, number 2 shows as "2.".
    ui.set(p + " #XNum.Text", f.number + ".");
    for (int i = 0; i < LINK_KINDS; i++) {
      final String slot = p + " #XK" + i;
      if (i >= f.options.size()) {
        ui.set(slot + ".Visible", false);
        continue;
      }
      final Field.Opt o = f.options.get(i);
      IhUi.slot(ui, slot, o.label(), Objects.equals(o.value(), f.selected), 52);
      if (!f.locked) {
        // Kind pills send the same ":pl:" event as a pill row, carrying the option index.
        Bind.click(ev, slot + " #P", tab + ":pl:" + f.key + ":" + i);
      }
    }
    // Both inputs follow the same push rule, so live typing in either is kept.
    if (values) {
      ui.set(p + " #XLabel.Value", f.labelValue);
      ui.set(p + " #XVal.Value", f.value);
    }
    ui.set(p + " #XLabel.PlaceholderText", f.labelPlaceholder);
    ui.set(p + " #XVal.PlaceholderText", f.placeholder);
    if (!f.locked) {
      // The label input reports under the field key plus ".l", keeping it apart from the value
      // input.
      Bind.input(ev, p + " #XLabel", tab + ":in:" + f.key + ".l");
      Bind.input(ev, p + " #XVal", tab + ":in:" + f.key);
    }
    final boolean pick = f.picker != null && !f.locked;
    ui.set(p + " #XPickBox.Visible", pick);
    if (pick) {
      ui.set(p + " #XPickLabel.Text", f.action);
      Bind.click(ev, p + " #XPick", tab + ":pk:" + f.key);
    }
    // The remove button is bound only when the field carries a button; it reports index 0.
    if (!f.locked && !f.buttons.isEmpty()) {
      Bind.click(ev, p + " #XRm", tab + ":btn:" + f.key + ":0");
    }
    ContentUi.msg(ui, p + " #XM", f.msg);
  }
}

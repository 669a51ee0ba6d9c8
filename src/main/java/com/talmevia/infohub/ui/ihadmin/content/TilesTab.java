/*
 * Builds the admin tab that edits quick-access tiles in the draft config: a navigation count, two
 * header buttons, a card with the two side toggles, four filters, a row list grouped by side and
 * category header, and edit forms for headers and tiles. Most views first run TileModel.layout
 * over the working quickAccess config and read each tile's slot, position and reason from it.
 * Edits go straight into the working config objects through setter lambdas, while the base and
 * saved copies are only read to flag changed values. Selections are colon-separated id strings,
 * and ids starting with "R" are treated as the right side.
 */
package com.talmevia.infohub.ui.ihadmin.content;

import com.talmevia.infohub.admin.Change;
import com.talmevia.infohub.admin.DraftItem;
import com.talmevia.infohub.admin.Ids;
import com.talmevia.infohub.admin.InfoDraft;
import com.talmevia.infohub.admin.Kind;
import com.talmevia.infohub.admin.TileConsole;
import com.talmevia.infohub.config.QuickAccessConfig;
import com.talmevia.infohub.service.BookTargets;
import com.talmevia.infohub.service.QuickAccessLookup;
import com.talmevia.infohub.service.QuickActionService;
import com.talmevia.infohub.service.TileLogic;
import com.talmevia.infohub.ui.ihadmin.AdminCtx;
import com.talmevia.infohub.ui.ihadmin.Tone;

import java.util.ArrayList;
import java.util.List;

/**
 * The quick-access tiles tab. Tiles are listed under their category header;
 * the two sides are two groups in one list. The side toggles sit on the card.
 */
public final class TilesTab extends ContentTab {

  static final String ID = "tiles";

  @Override
  public String id() {
    return ID;
  }

  @Override
  public String navCount(AdminCtx c) {
    // Counts only tiles the layout places as shown, taken from the working draft, so unsaved edits
    // already move the number.
    return String.valueOf(TileModel.layout(c.draft().working().quickAccess()).shown());
  }

  @Override
  protected String title(AdminCtx c) {
    return c.t("ihadmin.tiles.title");
  }

  @Override
  protected String sub(AdminCtx c) {
    TileModel.Layout l = TileModel.layout(c.draft().working().quickAccess());
    // Reads the shown count against the size of the layout's slot list, both from one layout
    // computed here.
    return c.t("ihadmin.tiles.sub", l.shown(), l.slots().size());
  }

  @Override
  protected List<BoardView.HeadBtn> buttons(AdminCtx c) {
    return List.of(
        new BoardView.HeadBtn("tile", c.t("ihadmin.tiles.add_tile")),
        new BoardView.HeadBtn("head", c.t("ihadmin.tiles.add_head")));
  }

  @Override
  protected Sel headButton(AdminCtx c, String verb) {
    // The verbs match the ids of the two HeadBtn entries built in buttons(); any other verb falls
    // through to the null return.
    if ("head".equals(verb)) {
      // A new header lands on the side of the current selection, else the left.
      String side = (sel != null && (sel.kind() == Kind.TILE || sel.kind() == Kind.TILE_HEAD)
          && sel.id().startsWith("R")) ? "R" : "L";
      // The side string is passed to create as the parent of the new header.
      return create(c, Kind.TILE_HEAD, side);
    }
    if (!"tile".equals(verb)) return null;
    // Null here means no side holds a header with a value, which is the only case the warning
    // below covers.
    String head = headOf(c);
    if (head == null) {
      // There is no category to hang a tile off: refuse with a status message.
      c.status(c.t("ihadmin.tiles.msg.need_head"), Tone.WARN);
      return null;
    }
    return create(c, Kind.TILE, head);
  }

  /** The header a new tile joins: the selected one or the selected tile's, else the first. */
  private String headOf(AdminCtx c) {
    // The find check makes a selection that points at a header no longer in the draft fall through
    // to the later cases.
    if (sel != null && sel.kind() == Kind.TILE_HEAD && c.draft().find(Kind.TILE_HEAD, sel.id()) != null) return sel.id();
    if (sel != null && sel.kind() == Kind.TILE) {
      // The parent of a tile id is its header id, which must also still exist in the draft to be
      // used.
      String h = Ids.parentOf(Kind.TILE, sel.id());
      if (h != null && c.draft().find(Kind.TILE_HEAD, h) != null) return h;
    }
    // Left is scanned before right, and the first header with a non-null value wins, so an empty
    // left side defers to the right.
    for (String side : List.of("L", "R")) {
      for (DraftItem h : c.draft().items(Kind.TILE_HEAD, side)) {
        if (h.value() != null) return h.id();
      }
    }
    return null;
  }

  // ---- Card: the side toggles and the overflow warning --------------------

  @Override
  protected Card card(AdminCtx c) {
    QuickAccessConfig q = c.draft().working().quickAccess();
    // The base config is the saved state; sideToggle compares each side against it to mark the
    // toggle as changed.
    QuickAccessConfig saved = c.draft().base().quickAccess();
    TileModel.Layout l = TileModel.layout(q);
    Card card = new Card()
        .toggle(sideToggle(c, q, saved, "L", c.t("ihadmin.tiles.card.left"), l.rowsLeft()))
        .toggle(sideToggle(c, q, saved, "R", c.t("ihadmin.tiles.card.right"), l.rowsRight()));
    // Any tile past the limit switches the note from the info message to a warning that names the
    // count and both layout limits.
    if (l.beyond() > 0) {
      // Tiles past the limit are not shown; name how many.
      card.note(c.t("ihadmin.tiles.card.beyond",
          l.beyond(), QuickAccessLookup.MAX_PHYSICAL_CATEGORIES, QuickAccessLookup.BUTTONS_PER_CATEGORY), Tone.WARN);
    } else {
      card.note(c.t("ihadmin.tiles.card.fits", l.shown()), Tone.INFO);
    }
    return card;
  }

  private static Card.Toggle sideToggle(AdminCtx c, QuickAccessConfig q, QuickAccessConfig saved,
      String side, String title, int rows) {
    // Either side config may be null; a missing side is read as switched off.
    QuickAccessConfig.QuickAccessSidebarConfig s = "L".equals(side) ? q.left : q.right;
    QuickAccessConfig.QuickAccessSidebarConfig sv = saved == null ? null
        : ("L".equals(side) ? saved.left : saved.right);
    boolean on = s != null && s.enabled;
    // A missing saved side also counts as off, so a side enabled in the working draft but absent
    // from the saved one shows as changed.
    boolean before = sv == null ? false : sv.enabled;
    return new Card.Toggle(title,
        c.t("ihadmin.tiles.card.rows", rows, QuickAccessLookup.MAX_PHYSICAL_CATEGORIES),
        on, on != before, false,
        () -> {
          // Reads the side again when clicked instead of using s, because s may be null and a
          // config created by an earlier click must be reused.
          QuickAccessConfig.QuickAccessSidebarConfig t = "L".equals(side) ? q.left : q.right;
          if (t == null) {
            t = new QuickAccessConfig.QuickAccessSidebarConfig();
            // The new config starts disabled and is flipped just below, so the first click on a
            // missing side turns it on.
            t.enabled = false;
            if ("L".equals(side)) q.left = t; else q.right = t;
          }
          t.enabled = !t.enabled;
        });
  }

  // ---- Filters ------------------------------------------------------------

  @Override
  protected List<BoardView.Filter> filters(AdminCtx c) {
    // These ids are the cases handled in rows(); "all" reaches the default branch there and keeps
    // every tile.
    return List.of(
        new BoardView.Filter("all", c.t("ihadmin.content.filter.all")),
        new BoardView.Filter("hidden", c.t("ihadmin.tiles.filter.hidden")),
        new BoardView.Filter("console", c.t("ihadmin.tiles.filter.console")),
        new BoardView.Filter("changed", c.t("ihadmin.content.filter.changed")));
  }

  @Override
  protected Sel resolve(AdminCtx c, String arg) {
    if (arg == null || arg.isBlank()) return null;
    // Three parts name a tile and two a header; Java's split drops trailing empty strings, so
    // "a:b:" also counts as two parts, and any other count yields no selection.
    String[] p = arg.split(":");
    if (p.length == 3) return new Sel(Kind.TILE, arg);
    if (p.length == 2) return new Sel(Kind.TILE_HEAD, arg);
    return null;
  }

  // ---- Rows ---------------------------------------------------------------

  @Override
  protected List<Row> rows(AdminCtx c, String filter) {
    InfoDraft d = c.draft();
    // One layout serves every row in this call, so slot lookups for all tiles agree with each
    // other.
    TileModel.Layout layout = TileModel.layout(d.working().quickAccess());
    List<Row> out = new ArrayList<>();
    for (String side : List.of("L", "R")) {
      String sideName = c.t("L".equals(side) ? "ihadmin.tiles.side.left" : "ihadmin.tiles.side.right");
      for (DraftItem h : d.items(Kind.TILE_HEAD, side)) {
        QuickAccessConfig.QuickAccessCategory cat = h.as(QuickAccessConfig.QuickAccessCategory.class);
        // Headers whose value is not a category are skipped along with all their tiles.
        if (cat == null) continue;
        List<DraftItem> tiles = d.items(Kind.TILE, h.id());
        List<Row> children = new ArrayList<>();
        for (DraftItem t : tiles) {
          QuickAccessConfig.QuickAccessButton b = t.as(QuickAccessConfig.QuickAccessButton.class);
          if (b == null) continue;
          // A tile without a slot counts as not shown, so the "hidden" filter keeps it.
          TileModel.Slot slot = layout.slot(t.id());
          boolean shown = slot != null && slot.reason() == TileModel.Reason.SHOWN;
          boolean keep = switch (filter) {
            case "hidden" -> !shown;
            case "console" -> b.runAsConsole;
            // Any non-null state counts as a change, whatever the operation.
            case "changed" -> t.state() != null;
            default -> true;
          };
          if (keep) children.add(tileRow(c, t, b, cat, slot));
        }
        // Removed tiles are listed only under "all" and "changed", after the live tiles of the
        // same header.
        if ("all".equals(filter) || "changed".equals(filter)) children.addAll(removedRows(c, Kind.TILE, h.id(), 1));
        // Under a narrowing filter a header with no matching tile is dropped unless the header
        // itself is changed; under "all" every header stays.
        if (!"all".equals(filter) && children.isEmpty() && h.state() == null) continue;
        // Without a title the header is named by its 1-based index, so index 0 shows as group 1.
        String name = sideName + "  \u00b7  " + or(cat.title, c.t("ihadmin.tiles.group_n", Ids.indexOf(Kind.TILE_HEAD, h.id()) + 1));
        // The count on the header uses all its tiles, not just the ones the filter kept.
        Row head = Row.head(new Sel(Kind.TILE_HEAD, h.id()), name, c.t("ihadmin.tiles.count", tiles.size()))
            .state(h.state())
            .add(new Sel(Kind.TILE, h.id()));
        QuickAccessConfig.QuickAccessSidebarConfig sb = "L".equals(side) ? d.working().quickAccess().left
            : d.working().quickAccess().right;
        // The side-off chip goes on every header of a side whose config is missing or disabled.
        if (sb == null || !sb.enabled) head = head.chipA(c.t("ihadmin.tiles.chip.side_off"), "#e0a23cff");
        out.add(head);
        out.addAll(children);
      }
      // Deleted headers follow the side's live headers, labelled by the draft, marked removed and
      // with no tile rows under them.
      for (DraftItem gone : d.deleted(Kind.TILE_HEAD, side)) {
        out.add(Row.head(new Sel(Kind.TILE_HEAD, gone.id()),
            sideName + "  \u00b7  " + d.label(Kind.TILE_HEAD, gone.id()), "").state(Change.Op.REMOVED));
      }
    }
    return out;
  }

  private static Row tileRow(AdminCtx c, DraftItem t, QuickAccessConfig.QuickAccessButton b,
      QuickAccessConfig.QuickAccessCategory cat, TileModel.Slot slot) {
    // The kind picks both the chip text key and its colour, with "jump" coloured apart from every
    // other kind.
    String kind = TileLogic.kind(b.command);
    // The label falls back to the command and then to the unnamed text.
    String label = or(b.label, or(b.command, c.t("ihadmin.tiles.unnamed")));
    Row r = Row.item(new Sel(Kind.TILE, t.id()), 1, label, or(b.command, c.t("ihadmin.tiles.no_command")))
        .chipA(c.t("ihadmin.tiles.kind." + kind), kind.equals("jump") ? "#e9d3a0ff" : "#938f86ff")
        .icon(or(b.icon, cat.icon))
        .state(t.state());
    // Only a tile with a slot position gets a number; a hidden one gets a chip below.
    if (slot != null && slot.position() > 0) r = r.number("#" + slot.position());
    // The console chip takes precedence, so a hidden console tile shows only the console chip
    // while still getting no number.
    if (b.runAsConsole) {
      r = r.chipB(c.t("ihadmin.tiles.chip.console"), "#f18da0ff");
    } else if (slot != null && slot.reason() != TileModel.Reason.SHOWN) {
      r = r.chipB(c.t("ihadmin.tiles.chip.hidden"), "#e0a23cff");
    }
    return r;
  }

  @Override
  protected String deleteText(AdminCtx c, Sel s) {
    if (s.kind() == Kind.TILE_HEAD) {
      // The header message also states how many tiles the draft holds under that header.
      return c.t("ihadmin.tiles.del.head", c.draft().label(s.kind(), s.id()),
          c.draft().items(Kind.TILE, s.id()).size());
    }
    return c.t("ihadmin.tiles.del.tile", c.draft().label(s.kind(), s.id()));
  }

  @Override
  protected Form form(AdminCtx c, Sel s) {
    return switch (s.kind()) {
      case TILE_HEAD -> head(c, s);
      case TILE -> tile(c, s);
      default -> null;
    };
  }

  // ---- Category card ------------------------------------------------------

  /** Whether any tile in the category runs as console, the reason to lock deletion. */
  private static boolean hasConsole(QuickAccessConfig.QuickAccessCategory cat) {
    // A null list or null entries count as no console tile.
    if (cat == null || cat.buttons == null) return false;
    for (QuickAccessConfig.QuickAccessButton b : cat.buttons) if (b != null && b.runAsConsole) return true;
    return false;
  }

  private Form head(AdminCtx c, Sel s) {
    InfoDraft d = c.draft();
    QuickAccessConfig.QuickAccessCategory cat = d.find(Kind.TILE_HEAD, s.id(), QuickAccessConfig.QuickAccessCategory.class);
    // A header missing from the working draft gets the removed form instead.
    if (cat == null) return removed(c, s);
    // Null when the header has no saved copy, as for one made in this draft; every changed check
    // below then gets null saved values.
    QuickAccessConfig.QuickAccessCategory sv = (QuickAccessConfig.QuickAccessCategory) d.saved(Kind.TILE_HEAD, s.id());
    // The side is the header's parent, and the header's position is counted among that side's
    // headers only.
    String side = Ids.parentOf(Kind.TILE_HEAD, s.id());
    List<DraftItem> heads = d.items(Kind.TILE_HEAD, side);
    // A category holding console tiles is locked for users without console rights.
    boolean locked = hasConsole(cat) && !c.mayConsole();
    // The 1-based index is used both in the fallback title and in the id line.
    int n = Ids.indexOf(Kind.TILE_HEAD, s.id()) + 1;
    Form f = new Form(c.t("ihadmin.tiles.kind.head"), or(cat.title, c.t("ihadmin.tiles.group_n", n)))
        .state(d.state(Kind.TILE_HEAD, s.id()))
        .id(c.t(("L".equals(side) ? "ihadmin.tiles.side.left" : "ihadmin.tiles.side.right"))
            + "  \u00b7  " + c.t("ihadmin.tiles.group_n", n))
        .right(c.t("ihadmin.tiles.count", cat.buttons != null ? cat.buttons.size() : 0))
        .position(position(heads, s.id()), heads.size())
        // A locked category cannot be duplicated either.
        .duplicate(!locked)
        .view("tiles");
    // A locked header shows the lock reason in place of a working delete action.
    if (locked) f.deleteLocked(c.t("ihadmin.tiles.lock.console")); else f.delete(true);

    // The note is always added and only its visibility follows the lock, so the field set is the
    // same either way.
    f.add(Field.note("lock", Tone.WARN, c.t("ihadmin.tiles.msg.head_console")).lines(2).visible(locked));

    f.add(Field.section(c.t("ihadmin.tiles.sec.head")));
    // The title is written straight into the working category on each edit.
    f.add(Field.input("title", c.t("ihadmin.tiles.f.head_title"), cat.title, plain(v -> cat.title = v))
        .max(60).placeholder(c.t("ihadmin.tiles.ph.head_title")).hint(c.t("ihadmin.tiles.f.head_title_hint"))
        .changed(changed(sv, cat.title, sv == null ? null : sv.title)));
    f.add(icon(c, "icon", c.t("ihadmin.tiles.f.head_icon"), cat.icon,
        changed(sv, cat.icon, sv == null ? null : sv.icon), v -> cat.icon = v)
        .hint(c.t("ihadmin.tiles.f.head_icon_hint")));
    return f;
  }

  // ---- Tile card ----------------------------------------------------------

  private Form tile(AdminCtx c, Sel s) {
    InfoDraft d = c.draft();
    QuickAccessConfig.QuickAccessButton b = d.find(Kind.TILE, s.id(), QuickAccessConfig.QuickAccessButton.class);
    if (b == null) return removed(c, s);
    QuickAccessConfig.QuickAccessButton sv = (QuickAccessConfig.QuickAccessButton) d.saved(Kind.TILE, s.id());
    String head = Ids.parentOf(Kind.TILE, s.id());
    // Looked up from the tile's parent id, the same way headOf and rows() relate tiles to headers.
    QuickAccessConfig.QuickAccessCategory cat = d.find(Kind.TILE_HEAD, head, QuickAccessConfig.QuickAccessCategory.class);
    List<DraftItem> siblings = d.items(Kind.TILE, head);
    // The layout is recomputed over the whole working config just to find this tile's slot.
    TileModel.Slot slot = TileModel.layout(d.working().quickAccess()).slot(s.id());

    String kind = TileLogic.kind(b.command);
    boolean mayConsole = c.mayConsole();
    // A console tile is locked only for users without console rights; a user with rights can edit
    // it freely.
    boolean consoleLocked = b.runAsConsole && !mayConsole;
    boolean placeholders = QuickActionService.hasPlaceholders(b.command);
    String lockWhy = c.t("ihadmin.tiles.lock.console");

    Form f = new Form(c.t("ihadmin.tiles.kind.tile"), or(b.label, or(b.command, c.t("ihadmin.tiles.unnamed"))))
        .state(d.state(Kind.TILE, s.id()))
        // The header shows the tile's place on the bar and its kind.
        .id(slot != null && slot.position() > 0
            ? c.t("ihadmin.tiles.place", slot.position())
            : c.t("ihadmin.tiles.place_none"))
        .right(c.t("ihadmin.tiles.kind." + kind))
        .position(position(siblings, s.id()), siblings.size())
        // A console-locked tile cannot be duplicated.
        .duplicate(!consoleLocked)
        .view("tiles");
    if (consoleLocked) f.deleteLocked(lockWhy); else f.delete(true);

    // The lock explains itself in a note.
    f.add(Field.note("lock", Tone.WARN, c.t("ihadmin.tiles.msg.console_locked")).lines(2).visible(consoleLocked));
    // This is not a validation: the tile is saved like any other. But a tile the
    // player cannot see says why.
    String reason = slot == null ? null : switch (slot.reason()) {
      case SIDE_OFF -> c.t("ihadmin.tiles.msg.side_off");
      case NO_COMMAND -> c.t("ihadmin.tiles.msg.no_command");
      case BEYOND_LIMIT -> c.t("ihadmin.tiles.msg.beyond", QuickAccessLookup.MAX_PHYSICAL_CATEGORIES);
      default -> null;
    };
    // The note always exists; with no reason it holds an empty text and stays hidden.
    f.add(Field.note("hidden", Tone.WARN, reason == null ? "" : reason).visible(reason != null));

    f.add(Field.section(c.t("ihadmin.tiles.sec.tile")));
    // Label and chat text share the same i18n map through their getter and setter pair.
    f.add(Field.text("label", c.t("ihadmin.tiles.f.label"),
        text("label", () -> b.label, v -> b.label = v, () -> b.i18n, m -> b.i18n = m,
            sv == null ? null : sv.label, sv == null ? null : sv.i18n))
        .max(40).placeholder(c.t("ihadmin.tiles.ph.label"))
        .changed(changed(sv, b.label, sv == null ? null : sv.label)));

    // The message under the command field depends on the command's kind.
    Field cmd = Field.input("command", c.t("ihadmin.tiles.f.command"), b.command,
            consoleLocked ? null : plain(v -> b.command = v))
        .max(240).placeholder(c.t("ihadmin.tiles.ph.command"))
        .hint(c.t("ihadmin.tiles.f.command_hint"))
        .changed(changed(sv, b.command, sv == null ? null : sv.command));
    if (consoleLocked) cmd.lock(lockWhy);
    // The message is chosen from the command as it stands when the form is built.
    commandMsg(c, cmd, b.command, kind);
    f.add(cmd);
    // Two pickers fill the command: a book target stored as a jump, or a command.
    // Their lists are built only when a picker is opened.
    Field pickTarget = Field.pick("command", "", "", null,
            () -> PickSources.bookTargets(c, c.t("ihadmin.tiles.pick.target"), null, PickSources.Targets.TILE)
                .storeAs(NewsModel::storeJump, b.command).clearable(false), null, null);
    Field pickCommand = Field.pick("command", "", "", null,
            () -> PickSources.commands(c, c.t("ihadmin.tiles.pick.command"), null)
                .storeAs(v -> "/" + v, b.command == null ? null : "/" + commandName(b.command)),
            null, null);
    f.add(Field.buttons("cmdpick", List.of(
        new Field.Btn("target", c.t("ihadmin.tiles.pick_target_btn"), () -> openPicker(c, pickTarget)),
        new Field.Btn("cmd", c.t("ihadmin.tiles.pick_command_btn"), () -> openPicker(c, pickCommand))))
        .hint(c.t("ihadmin.tiles.pick_hint"))
        .markNew()
        .visible(!consoleLocked));
    // The chat text is only shown for URL tiles.
    f.add(Field.text("text", c.t("ihadmin.tiles.f.chat_text"),
        text("text", () -> b.text, v -> b.text = v, () -> b.i18n, m -> b.i18n = m,
            sv == null ? null : sv.text, sv == null ? null : sv.i18n))
        .max(120).placeholder(c.t("ihadmin.tiles.ph.chat_text"))
        .visible("url".equals(kind))
        .changed(changed(sv, b.text, sv == null ? null : sv.text)));
    f.add(icon(c, "icon", c.t("ihadmin.content.f.icon"), b.icon,
        changed(sv, b.icon, sv == null ? null : sv.icon), v -> b.icon = v)
        .hint(c.t("ihadmin.tiles.f.icon_hint")));

    f.add(Field.section(c.t("ihadmin.tiles.sec.rights")));
    // Locked together with the command on a console tile the user may not edit.
    Field perm = Field.input("permission", c.t("ihadmin.content.f.permission"), b.permission,
            consoleLocked ? null : plain(v -> b.permission = v))
        .placeholder(c.t("ihadmin.content.ph.permission")).max(80)
        .hint(c.t("ihadmin.tiles.f.perm_hint"))
        .changed(changed(sv, b.permission, sv == null ? null : sv.permission));
    if (consoleLocked) perm.lock(lockWhy);
    f.add(perm);

    Field console = Field.toggle("runAsConsole", c.t("ihadmin.tiles.f.console"),
            c.t("ihadmin.tiles.f.console_sub"), b.runAsConsole, () -> {
          // Rights are checked again at click time, not only through the lock below.
          if (!c.mayConsole()) return;
          // Turning console on is refused while the command has placeholders, but turning it off
          // is always allowed to a user with rights.
          if (!b.runAsConsole && QuickActionService.hasPlaceholders(b.command)) return;
          b.runAsConsole = !b.runAsConsole;
        })
        // Shown for command tiles, or while console is still on.
        .visible("command".equals(kind) || b.runAsConsole)
        .changed(changed(sv, b.runAsConsole, sv != null && sv.runAsConsole));
    // Without rights the toggle is locked; with rights it is locked only when off and the command
    // has placeholders, so an already-on placeholder tile can still be switched off.
    if (!mayConsole) console.lock(lockWhy);
    else if (!b.runAsConsole && placeholders) console.lock(c.t("ihadmin.tiles.lock.placeholder"));
    // A tile TileConsole flags here gets an error-toned message under the toggle, whatever the
    // lock state.
    if (TileConsole.placeholderConsole(b)) {
      console.msg(c.t("ihadmin.tiles.msg.console_placeholder"), Tone.BAD);
    }
    f.add(console);
    // The note lists the command's placeholders joined by commas and shows only for the "params"
    // kind.
    f.add(Field.note("params", Tone.INFO,
            c.t("ihadmin.tiles.msg.params", String.join(", ", QuickActionService.placeholders(b.command))))
        .lines(2).visible("params".equals(kind)));
    return f;
  }

  /** The bare command name of a stored {@code /cmd args} value, for marking the menu. */
  private static String commandName(String command) {
    // A null result from Checks.commandName passes through as null, so the command picker then
    // marks nothing.
    String n = Checks.commandName(command);
    if (n == null) return null;
    int space = n.indexOf(' ');
    // Cuts at the first space, so "warp hub" becomes "warp"; a string starting with a space is
    // returned whole.
    return space > 0 ? n.substring(0, space) : n;
  }

  /** The message under the command field, matched to what it holds. */
  private static void commandMsg(AdminCtx c, Field f, String command, String kind) {
    // An empty or blank command gets the missing-command warning and returns, so the kind switch
    // never sees it.
    if (command == null || command.isBlank()) {
      f.msg(c.t("ihadmin.tiles.msg.no_command"), Tone.WARN);
      return;
    }
    switch (kind) {
      // A jump says whether its target still exists.
      case "jump" -> {
        // A jump shows OK only when its target parses and still exists; otherwise the raw command
        // is shown in a warning.
        String target = BookTargets.fromJump(command);
        if (target != null && PickSources.targetExists(c, target)) {
          f.msg(c.t("ihadmin.tiles.msg.jump", PickSources.targetName(c, target)), Tone.OK);
        } else {
          f.msg(c.t("ihadmin.tiles.msg.jump_bad", command), Tone.WARN);
        }
      }
      // The same URL check picks both the message key and the tone.
      case "url" -> f.msg(c.t(Checks.url(command) ? "ihadmin.tiles.msg.url" : "ihadmin.content.msg.url_bad"),
          Checks.url(command) ? Tone.OK : Tone.WARN);
      case "params" -> f.msg(c.t("ihadmin.tiles.msg.params_short"), Tone.INFO);
      // Any other kind, plain commands included, shows the command line with a leading slash in a
      // muted tone.
      default -> f.msg(c.t("ihadmin.tiles.msg.command", "/" + QuickActionService.commandLine(command)), Tone.MUTED);
    }
  }
}

/*
 * Holds the state of one confirmation modal that deletes or renames a draft object, and turns that
 * state into UI commands. One of openDelete or openRename must run first: each sets the mode and
 * target, resets pull to true and copies the target's references from the draft. While the modal
 * is open, typed stores the edited id, render writes every element and binds events named
 * "<tab>:rf:<arg>" (the id field uses "<tab>:in:rfid"), and handle acts on the "cancel", "pull"
 * and "ok" args. isOpen reports whether a mode is set.
 */
package com.talmevia.infohub.ui.ihadmin.content;

import com.hypixel.hytale.server.core.ui.builder.UICommandBuilder;
import com.hypixel.hytale.server.core.ui.builder.UIEventBuilder;
import com.talmevia.infohub.admin.Ids;
import com.talmevia.infohub.admin.Kind;
import com.talmevia.infohub.admin.Outcome;
import com.talmevia.infohub.admin.Reference;
import com.talmevia.infohub.ui.ihadmin.AdminCtx;
import com.talmevia.infohub.ui.ihadmin.Bind;
import com.talmevia.infohub.ui.ihadmin.IhUi;
import com.talmevia.infohub.ui.ihadmin.Tone;

import java.util.ArrayList;
import java.util.List;

/**
 * Confirms deleting or renaming an object. Both list the references standing at it and, on confirm,
 * pull those along by default.
 */
final class RefsModal {

  /**
   * Number of reference rows shown one by one; with 9 references, rows 0 to 5 show and #RfMore
   * reports the other 3.
   */
  static final int LINES = 6;

  enum Mode { DELETE, RENAME }

  private Mode mode;
  private Sel target;
  private String text = "";
  private String newId = "";
  private boolean pull = true;
  /**
   * A copy taken at open time, so later draft edits do not change this list until the modal is
   * opened again.
   */
  private List<Reference> found = new ArrayList<>();

  boolean isOpen() { return mode != null; }

  /**
   * text, newId and pull keep their values here; each open call sets the ones its mode reads.
   */
  void close() {
    mode = null;
    target = null;
    found = new ArrayList<>();
  }

  void openDelete(AdminCtx c, Sel s, String explanation) {
    mode = Mode.DELETE;
    target = s;
    text = explanation == null ? "" : explanation;
    pull = true;
    found = new ArrayList<>(c.draft().references(s.kind(), s.id()));
  }

  void openRename(AdminCtx c, Sel s) {
    mode = Mode.RENAME;
    target = s;
    // Prefilled with the current leaf, so idProblem reports "same" until a different id is typed.
    newId = Ids.leafOf(s.kind(), s.id());
    text = renameText(c, s.kind());
    pull = true;
    found = new ArrayList<>(c.draft().references(s.kind(), s.id()));
  }

  void typed(String value) {
    // Null becomes "", which idProblem reports as empty rather than as a pattern failure.
    newId = value == null ? "" : value.trim();
  }

  private static String renameText(AdminCtx c, Kind kind) {
    return switch (kind) {
      case RULE, RULE_CAT -> c.t("ihadmin.content.ren.text_rule");
      case PAGE -> c.t("ihadmin.content.ren.text_page");
      default -> c.t("ihadmin.content.ren.text");
    };
  }

  /** The message key for what is wrong with the new id, or null when it can be used. */
  static String idProblem(String oldLeaf, String id) {
    if (id == null || id.isBlank()) return "ihadmin.content.ren.empty";
    // Compared with the leaf, not the full id, because newId holds only the leaf part.
    if (id.equals(oldLeaf)) return "ihadmin.content.ren.same";
    return Ids.ID_PATTERN.matcher(id).matches() ? null : "ihadmin.content.ren.pattern";
  }

  /**
   * Needs an open modal, since target is read at once. The #RfId value is written only when push
   * is true; otherwise the field keeps its current text.
   */
  void render(UICommandBuilder ui, UIEventBuilder ev, AdminCtx c, String tab, boolean push) {
    String label = c.draft().label(target.kind(), target.id());
    boolean rename = mode == Mode.RENAME;
    ui.set("#RfTitle.Text", c.t(rename ? "ihadmin.content.ren.title" : "ihadmin.content.del.title", label));
    ui.set("#RfText.Text", text);
    ui.set("#RfIdBox.Visible", rename);

    String problem = null;
    if (rename) {
      ui.set("#RfIdLabel.Text", c.t("ihadmin.content.ren.new_id"));
      if (push) ui.set("#RfId.Value", newId);
      ui.set("#RfId.PlaceholderText", Ids.leafOf(target.kind(), target.id()));
      Bind.input(ev, "#RfId", tab + ":in:rfid");
      // Checked again on every render, so the message and the confirm button follow each keystroke
      // that reached typed.
      problem = idProblem(Ids.leafOf(target.kind(), target.id()), newId);
      ContentUi.msg(ui, "#RfIdMsg", new Field.Msg(
          problem != null ? c.t(problem) : c.t("ihadmin.content.ren.ok"),
          problem != null ? Tone.BAD : Tone.OK));
    }

    ui.set("#RfRefsHead.Text", c.t("ihadmin.content.refs.head", found.size()));
    for (int i = 0; i < LINES; i++) {
      boolean show = i < found.size();
      ui.set("#RfR" + i + ".Visible", show);
      if (show) {
        Reference r = found.get(i);
        ui.set("#RfR" + i + ".Text",
            IhUi.ellipsis(c.t(r.kind().nameKey()) + " " + r.label() + "  ·  " + r.value(), 80));
      }
    }
    // Negative or zero when all references fit, which hides #RfMore.
    int more = found.size() - LINES;
    ui.set("#RfMore.Visible", more > 0);
    if (more > 0) ui.set("#RfMore.Text", c.t("ihadmin.content.refs.more", more));
    ui.set("#RfNone.Visible", found.isEmpty());
    if (found.isEmpty()) ui.set("#RfNone.Text", c.t("ihadmin.content.refs.none"));

    // The pull toggle is hidden when nothing refers to the target.
    boolean pullRow = !found.isEmpty();
    ui.set("#RfPull.Visible", pullRow);
    if (pullRow) {
      ui.set("#RfPullOn.Visible", pull);
      ui.set("#RfPullOff.Visible", !pull);
      ui.set("#RfPullTitle.Text", c.t(rename ? "ihadmin.content.ren.pull" : "ihadmin.content.del.pull"));
      ui.set("#RfPullSub.Text", c.t(rename ? "ihadmin.content.ren.pull_sub" : "ihadmin.content.del.pull_sub"));
      Bind.click(ev, "#RfPull", tab + ":rf:pull");
    }

    ui.set("#RfCancel.Text", c.t("ihadmin.content.cancel"));
    Bind.click(ev, "#RfCancel", tab + ":rf:cancel");

    // A delete can be confirmed in any case, while a rename needs a valid id. Exactly one of the
    // three confirm buttons is visible, and only a visible enabled one gets the click binding.
    boolean ok = !rename || problem == null;
    String okLabel = c.t(rename ? "ihadmin.content.ren.ok_btn" : "ihadmin.content.del.ok_btn");
    ui.set("#RfOk.Visible", ok && rename);
    ui.set("#RfOkDanger.Visible", ok && !rename);
    ui.set("#RfOkOff.Visible", !ok);
    ui.set("#RfOk.Text", okLabel);
    ui.set("#RfOkDanger.Text", okLabel);
    ui.set("#RfOkOffLabel.Text", okLabel);
    if (ok) Bind.click(ev, rename ? "#RfOk" : "#RfOkDanger", tab + ":rf:ok");
  }

  boolean handle(String arg, AdminCtx c, ContentTab tab) {
    // An event that arrives with no modal state is consumed, and the modal is closed.
    if (mode == null || target == null) { c.closeModal(); return true; }
    switch (arg) {
      case "cancel" -> { close(); c.closeModal(); }
      case "pull" -> pull = !pull;
      case "ok" -> {
        Sel s = target;
        if (mode == Mode.RENAME) {
          // Validated again so that an unusable id never reaches draft().rename; the modal stays
          // open.
          String problem = idProblem(Ids.leafOf(s.kind(), s.id()), newId);
          if (problem != null) return true;
          Outcome o = c.draft().rename(s.kind(), s.id(), newId, pull);
          ContentTab.status(c, o);
          // A failed rename keeps the modal open with its status shown, but a delete closes the
          // modal whatever its outcome.
          if (!o.ok()) return true;
          close();
          c.closeModal();
          // The tab is pointed at the renamed object only when the outcome names one.
          if (o.objectId() != null) tab.afterRename(new Sel(s.kind(), o.objectId()));
        } else {
          Outcome o = c.draft().delete(s.kind(), s.id(), pull);
          ContentTab.status(c, o);
          close();
          c.closeModal();
          tab.afterDelete();
        }
      }
      // Unknown args return false so the caller can handle them elsewhere.
      default -> { return false; }
    }
    return true;
  }
}

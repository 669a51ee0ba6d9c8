/*
 * Draws the popup layer over the book according to the modal value in BookState: render sets the
 * layer and both windows visible or hidden, then fills only the window that is open. The
 * confirmation joins every rule category from the service into one list, previews its first
 * RULE_SLOTS rules, and binds the confirm button only while the checkbox state is set. The
 * parameter form lists the parameters of the tile named by paramsTile and clears its inputs once
 * when clearModalFields is set. It then binds Cancel, Run and each used input, and the Run and
 * input events carry a snapshot of every input value.
 */
package com.talmevia.infohub.ui.book;

import com.hypixel.hytale.protocol.packets.interface_.CustomUIEventBindingType;
import com.hypixel.hytale.server.core.ui.builder.UICommandBuilder;
import com.talmevia.infohub.book.ParamView;
import com.talmevia.infohub.book.RuleCategoryView;
import com.talmevia.infohub.book.RuleView;
import com.talmevia.infohub.book.RulesView;
import com.talmevia.infohub.book.TileView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The two popups drawn over the book: the rules/terms <b>confirmation</b>
 * and the command <b>parameter</b> form.
 */
public final class ModalPane {

    /** Preview rows shown in the confirmation. */
    private static final int RULE_SLOTS = 5;

    private final BookContext ctx;

    public ModalPane(final BookContext ctx) {
        this.ctx = ctx;
    }

    /** Renders (or hides) the modal layer according to the current state. */
    public void render(final UICommandBuilder ui, final Binds b) {
        final BookState st = this.ctx.state();
        final boolean open = st.modal != BookState.Modal.NONE;

        // All three visibility flags are written before the early return, so closing the modal
        // also hides both windows.
        ui.set("#ModalLayer.Visible", open);
        ui.set("#CfWin.Visible", st.modal == BookState.Modal.CONFIRM);
        ui.set("#PmWin.Visible", st.modal == BookState.Modal.PARAMS);
        if (!open) {
            return;
        }
        if (st.modal == BookState.Modal.CONFIRM) {
            this.confirm(ui, b);
        } else if (st.modal == BookState.Modal.PARAMS) {
            this.params(ui, b);
        }
    }

    // ---- confirmation ------------------------------------------------------

    private void confirm(final UICommandBuilder ui, final Binds b) {
        final BookState st = this.ctx.state();
        final RulesView rv = this.ctx.service().rules(this.ctx.playerRef());
        // Null category lists and null rule lists are skipped, and category order is kept. Two
        // categories with 2 and 4 rules give 6 rows, with the first category's rules first.
        final List<RuleView> rules = new ArrayList<>();
        if (rv.categories() != null) {
            for (final RuleCategoryView c : rv.categories()) {
                if (c.rules() != null) {
                    rules.addAll(c.rules());
                }
            }
        }
        String server = this.ctx.service().server(this.ctx.playerRef()).name();
        // A null or blank server name falls back to the hub title, so the heading always names
        // something.
        if (server == null || server.isBlank()) {
            server = this.ctx.service().hubTitle(this.ctx.playerRef());
        }

        ui.set("#CfTitle.Text", BookText.t("confirm.title", Spans.plain(server)));
        ui.set("#CfSub.Text", BookText.t("confirm.sub"));

        // The row count is fixed at RULE_SLOTS; a row is shown only when a rule exists at that
        // index, and hidden rows are not rewritten.
        for (int i = 0; i < RULE_SLOTS; i++) {
            final String s = "#CfR" + i;
            final boolean has = i < rules.size();
            ui.set(s + ".Visible", has);
            if (!has) {
                continue;
            }
            final RuleView r = rules.get(i);
            // Rule numbers of zero or below print no section marker.
            ui.set(s + "Num.Text", r.number() > 0 ? "§" + r.number() : "");
            ui.set(s + "Title.Text", Spans.plain(r.title() == null ? "" : r.title()));
            // The first two entries of the severity color array become the chip's two colors.
            final String[] sev = BookModel.severityColors(r.severity());
            Ui.chip(ui, s + "Sev", BookText.t("sev." + BookModel.severityKey(r.severity())),
                    sev[0], sev[1], 17, 10);
        }

        // With 8 rules, more is 3 and the footer reports 3 more. With 5 or fewer rules it is zero
        // or negative, and the footer is blank.
        final int more = rules.size() - RULE_SLOTS;
        ui.set("#CfMore.Text", more > 0 ? BookText.t("confirm.more", more) : "");
        ui.set("#CfEmpty.Visible", rules.isEmpty());
        if (rules.isEmpty()) {
            ui.set("#CfEmpty.Text", BookText.t("rules.none"));
        }

        // The checkbox and the confirm button each exist as an on/off pair, and confirmChecked
        // decides which half of each pair is visible.
        ui.set("#CfBoxOn.Visible", st.confirmChecked);
        ui.set("#CfBoxOff.Visible", !st.confirmChecked);
        ui.set("#CfCheckLabel.Text", BookText.t("confirm.check"));
        ui.set("#CfNote.Text", BookText.t("confirm.note"));
        ui.set("#CfReadAll.Text", BookText.t("confirm.read_all"));
        ui.set("#CfConfirm.Visible", st.confirmChecked);
        ui.set("#CfConfirmOff.Visible", !st.confirmChecked);
        ui.set("#CfConfirm.Text", BookText.t("confirm.confirm"));
        ui.set("#CfConfirmOffLabel.Text", BookText.t("confirm.confirm"));

        b.on("#CfCheck", "cf:check");
        b.on("#CfReadAll", "cf:read");
        // cf:ok is bound only while checked, so the disabled button sends no event.
        if (st.confirmChecked) {
            b.on("#CfConfirm", "cf:ok");
        }
    }

    // ---- parameter form ----------------------------------------------------

    private void params(final UICommandBuilder ui, final Binds b) {
        final BookState st = this.ctx.state();
        ParamView[] params = this.ctx.service().tileParams(this.ctx.playerRef(), st.paramsTile);
        // A null result is treated as no parameters, which hides every row.
        if (params == null) {
            params = new ParamView[0];
        }

        ui.set("#PmTitle.Text", BookText.t("params.title"));
        ui.set("#PmSub.Text", this.tileLabel(st.paramsTile));

        // The loop covers all PARAM_SLOTS rows rather than only the parameters, so rows left over
        // from a tile with more parameters are hidden.
        for (int i = 0; i < BookModel.PARAM_SLOTS; i++) {
            final String s = "#PmR" + i;
            final boolean has = i < params.length;
            ui.set(s + ".Visible", has);
            // Wipe the previous tile's values the first time the form is opened.
            if (st.clearModalFields) {
                ui.set("#PmIn" + i + ".Value", "");
            }
            if (has) {
                ui.set(s + "Name.Text", BookModel.truncate(params[i].name(), 22));
                ui.set(s + "Hint.Text", CommandsPane.hint(params[i]));
            }
        }
        // The flag is reset after the loop so later renders keep what the player has typed.
        st.clearModalFields = false;

        final boolean showErr = st.paramsError != null && !st.paramsError.isBlank();
        ui.set("#PmError.Visible", showErr);
        if (showErr) {
            ui.set("#PmError.Text", st.paramsError);
        }

        ui.set("#PmCancel.Text", BookText.t("params.cancel"));
        ui.set("#PmRun.Text", BookText.t("params.run"));

        // Snapshot every field on run -- so Run, and Enter pressed from any input,
        // ships whatever was typed. Plus a per-field submit for each used row.
        final Map<String, String> form = CommandsPane.fieldValues("#PmIn");
        b.on("#PmCancel", "pm:cancel");
        b.with(CustomUIEventBindingType.Activating, "#PmRun", "pm:run", form);
        // Only inputs of visible rows get the submit binding; the min guards against more
        // parameters than slots.
        for (int i = 0; i < Math.min(BookModel.PARAM_SLOTS, params.length); i++) {
            b.with(CustomUIEventBindingType.Validating, "#PmIn" + i, "pm:run", form);
        }
    }

    /** The display label of the tile whose parameters are being collected. */
    private String tileLabel(final String ref) {
        // Searches the player's tiles in order for a matching ref. It returns an empty string when
        // ref is null or no tile matches, and strips spans from the label.
        if (ref == null) {
            return "";
        }
        for (final TileView t : this.ctx.service().tiles(this.ctx.playerRef())) {
            if (ref.equals(t.ref())) {
                return Spans.plain(t.label() == null ? "" : t.label());
            }
        }
        return "";
    }
}

/*
 * Static helpers that fill one reusable admin settings widget per call: a section heading, an
 * on/off toggle, a text field, a number field, a link button or a chip. Each helper takes a
 * selector for the widget's root and writes text, visibility, colour or size to named children
 * under it. Where an action id is given, the helper also binds the widget's button or input to
 * that action. Text fields and number fields share `error`, so both show a validation message the
 * same way.
 */
package com.talmevia.infohub.ui.ihadmin;

import com.hypixel.hytale.server.core.ui.builder.UICommandBuilder;
import com.hypixel.hytale.server.core.ui.builder.UIEventBuilder;

public final class SetUi {

    private SetUi() {}

    public static void section(UICommandBuilder ui, String sel, String title, boolean focused, String newLabel) {
        ui.set(sel + " #T.Text", title);
        // The rule under the title gets one colour when the section is focused and another when it
        // is not.
        IhUi.color(ui, sel + " #Rule", focused ? "#c9a45cff" : "#18202cff");
        boolean neu = newLabel != null;
        ui.set(sel + " #New.Visible", neu);
        if (neu) {
            ui.set(sel + " #NewLabel.Text", newLabel);
            // The badge is as wide as the label's estimated caps width plus 12, with a floor of
            // 32. If `capsWidth` returns 10, the badge is 32 wide; if it returns 40, it is 52
            // wide. It always sits at 8,1 and is 14 high.
            IhUi.anchor(ui, sel + " #New", 8, 1, Math.max(32, IhUi.capsWidth(newLabel, 7, 1f) + 12), 14);
        }
    }

    public static void toggle(UICommandBuilder ui, UIEventBuilder ev, String sel, boolean on,
                       String title, String sub, boolean changed, String action) {
        ui.set(sel + " #On.Visible", on);
        ui.set(sel + " #Off.Visible", !on);
        ui.set(sel + " #Title.Text", title);
        // A null subtitle is written as an empty string, so text left from an earlier render is
        // cleared.
        ui.set(sel + " #Sub.Text", sub != null ? sub : "");
        ui.set(sel + " #Cd.Visible", changed);
        // With no action, no click handler is bound, and the toggle only displays state.
        if (action != null) Bind.click(ev, sel + " #B", action);
    }

    public static void field(UICommandBuilder ui, UIEventBuilder ev, String sel, String label, String note,
                      String value, String placeholder, boolean changed, String error,
                      boolean push, String action) {
        ui.set(sel + " #Lab.Text", label);
        ui.set(sel + " #Note.Text", note != null ? note : "");
        ui.set(sel + " #Cd.Visible", changed);
        // The input's value is written only when `push` is set; otherwise whatever the input
        // already holds is left alone.
        if (push) ui.set(sel + " #In.Value", value != null ? value : "");
        ui.set(sel + " #In.PlaceholderText", placeholder != null ? placeholder : "");
        error(ui, sel, error);
        if (action != null) Bind.input(ev, sel + " #In", action);
    }

    public static void num(UICommandBuilder ui, UIEventBuilder ev, String sel, String label, String value,
                    String unit, boolean changed, String error, boolean push, String action) {
        ui.set(sel + " #Lab.Text", label);
        ui.set(sel + " #Unit.Text", unit != null ? unit : "");
        ui.set(sel + " #Cd.Visible", changed);
        if (push) ui.set(sel + " #In.Value", value != null ? value : "");
        error(ui, sel, error);
        if (action != null) Bind.input(ev, sel + " #In", action);
    }

    public static void error(UICommandBuilder ui, String sel, String error) {
        // Both null and empty count as no error. The box then takes the non-error colour, and the
        // message is hidden.
        boolean bad = error != null && !error.isEmpty();
        IhUi.color(ui, sel + " #Box", bad ? "#9a3346ff" : "#00000000");
        ui.set(sel + " #Err.Visible", bad);
        // The message text is written only in the error case, so an old message stays in the
        // hidden label.
        if (bad) ui.set(sel + " #Err.Text", error);
    }

    public static void link(UICommandBuilder ui, UIEventBuilder ev, String sel, String label, String action) {
        boolean show = action != null;
        ui.set(sel + ".Visible", show);
        // A null action hides the whole link and skips both the label and the click binding.
        if (!show) return;
        ui.set(sel + " #BLabel.Text", label);
        Bind.click(ev, sel + " #B", action);
    }

    /** {@link #link} with the button sized to the given width and height. */
    public static void link(UICommandBuilder ui, UIEventBuilder ev, String sel, String label,
                     String action, int width, int height) {
        link(ui, ev, sel, label, action);
        // The size is applied only when the link is shown, which matches the early return in the
        // base overload.
        if (action != null) IhUi.size(ui, sel, width, height);
    }

    public static void chip(UICommandBuilder ui, String sel, String text, String textColor, String lineColor) {
        boolean show = text != null && !text.isEmpty();
        ui.set(sel + ".Visible", show);
        if (!show) return;
        ui.set(sel + " #CLabel.Text", text);
        ui.set(sel + " #CLabel.Style.TextColor", textColor);
        IhUi.color(ui, sel + " #C", lineColor);
        // The chip is as wide as the estimated caps width plus 14, with a floor of 40, and it is
        // 16 high. An empty or null text hides it before any of this runs.
        IhUi.size(ui, sel, Math.max(40, IhUi.capsWidth(text, 7, 1f) + 14), 16);
    }
}

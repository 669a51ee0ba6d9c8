/*
 * Renders the back button and the quick-access sidebars of a page into its UI command and event
 * builders, and runs the actions that sidebar buttons send back. buildSidebar lays each configured
 * category out in fixed slots of four buttons, at most ten slots per side. It binds every visible
 * button to a "QuickCmd" string made of an optional "CONSOLE:" prefix, the command or URL, and an
 * optional "|text" suffix. executeQuickAction parses that same format when a page's event handler
 * passes the string back, so the two must encode and decode it identically.
 */
package com.talmevia.infohub.ui;

import com.hypixel.hytale.protocol.packets.interface_.CustomUIEventBindingType;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.command.system.CommandManager;
import com.hypixel.hytale.server.core.console.ConsoleSender;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.ui.builder.EventData;
import com.hypixel.hytale.server.core.ui.builder.UICommandBuilder;
import com.hypixel.hytale.server.core.ui.builder.UIEventBuilder;
import com.talmevia.infohub.InfoHubPlugin;
import com.talmevia.infohub.config.QuickAccessConfig;
import com.talmevia.infohub.util.IconUtils;

import java.util.List;
import java.util.logging.Logger;

/**
 * Shared sidebar and back-button helpers for InfoHub navigation pages.
 * Handles quick-access sidebar rendering and action execution.
 */
public class SidebarHelper {

    // Physical category slots per sidebar. Categories with more buttons than
    // BUTTONS_PER_CATEGORY are expanded into multiple physical slots.
    static final int MAX_PHYSICAL_CATEGORIES = 10;
    /**
     * Each physical slot holds four buttons, numbered 0 to 3 in the element id. With ten slots,
     * one side can show at most 40 buttons.
     */
    static final int BUTTONS_PER_CATEGORY = 4;

    /**
     * Both a true flag and a non-null target are needed to show the button. The binding sends the
     * target under the "BackTo" key. Otherwise the container and spacer are hidden and no event is
     * bound.
     */
    public static void setupBackButton(InfoHubPlugin plugin, UICommandBuilder ui, UIEventBuilder events,
                                        boolean showBackButton, String backTarget) {
        if (showBackButton && backTarget != null) {
            ui.set("#BackButtonContainer.Visible", true);
            ui.set("#TitleSpacer.Visible", true);
            ui.set("#BackButton.Text", "< " + plugin.translate("nav.back"));
            events.addEventBinding(CustomUIEventBindingType.Activating, "#BackButton",
                EventData.of("BackTo", backTarget), false);
        } else {
            ui.set("#BackButtonContainer.Visible", false);
            ui.set("#TitleSpacer.Visible", false);
        }
    }

    /**
     * A missing quick-access config hides both sidebars and their spacers. Otherwise each side is
     * built on its own, and the "L" or "R" prefix selects that side's element ids.
     */
    public static void buildQuickAccessSidebars(InfoHubPlugin plugin, UICommandBuilder ui, UIEventBuilder events, Player player) {
        QuickAccessConfig config = plugin.getPluginConfig().getQuickAccessConfig();

        if (config == null) {
            ui.set("#LeftSidebar.Visible", false);
            ui.set("#LeftSpacer.Visible", false);
            ui.set("#RightSidebar.Visible", false);
            ui.set("#RightSpacer.Visible", false);
            return;
        }

        buildSidebar(plugin, ui, events, config.left, "#LeftSidebar", "#LeftSpacer", "L", player);
        buildSidebar(plugin, ui, events, config.right, "#RightSidebar", "#RightSpacer", "R", player);
    }

    /**
     * Execute a quick access action. Handles both commands (optionally prefixed with / or CONSOLE:)
     * and URLs (http:// or https://). URLs are sent as clickable chat messages.
     */
    public static void executeQuickAction(Player player, String action) {
        // A null or empty action does nothing.
        if (action == null || action.isEmpty()) return;

        // Check for CONSOLE: prefix
        boolean runAsConsole = false;
        String remaining = action;
        if (remaining.startsWith("CONSOLE:")) {
            runAsConsole = true;
            // Eight characters is the length of "CONSOLE:", so "CONSOLE:/spawn" leaves "/spawn".
            remaining = remaining.substring(8);
        }

        // Split custom text if present: URL|CustomText
        String command = remaining;
        String customText = null;
        int pipeIndex = remaining.indexOf('|');
        // The split is at the first pipe, so the custom text may itself contain pipes. A pipe at
        // index 0 is not treated as a separator, so "|abc" stays whole as the command.
        if (pipeIndex > 0) {
            command = remaining.substring(0, pipeIndex);
            customText = remaining.substring(pipeIndex + 1);
        }

        // URL branch
        if (command.startsWith("http://") || command.startsWith("https://")) {
            // Custom text wins when present. Otherwise the label is derived from the URL's host.
            String label = (customText != null && !customText.isEmpty()) ? customText : extractLabelFromUrl(command);
            Message linkMessage = Message.raw("")
                .insert(Message.raw(">>> ").color("#7a9cc6").bold(true))
                .insert(Message.raw(label + ": ").color("#ffffff").bold(true))
                .insert(Message.raw(command).link(command).color("#7a9cc6"));
            // A URL only produces a chat message for this player, with the URL itself as the
            // clickable part, and no command runs.
            player.getPlayerRef().sendMessage(linkMessage);
            return;
        }

        // Command branch
        String cmd = command.startsWith("/") ? command.substring(1) : command;
        // runAsConsole is reassigned above, so it is copied into a variable the lambda can
        // capture.
        boolean console = runAsConsole;
        // The command is handed to the player's world through execute. The console sender is used
        // when the prefix was present, and the player otherwise. Any exception is logged with the
        // command text only.
        player.getWorld().execute(() -> {
            try {
                if (console) {
                    CommandManager.get().handleCommand(ConsoleSender.INSTANCE, cmd);
                } else {
                    CommandManager.get().handleCommand(player.getPlayerRef(), cmd);
                }
            } catch (Exception e) {
                Logger.getLogger("InfoHub").warning("Failed to execute quick access command: " + cmd);
            }
        });
    }

    private static String extractLabelFromUrl(String url) {
        try {
            String withoutProtocol = url.replaceFirst("^https?://", "");
            int slashIndex = withoutProtocol.indexOf('/');
            // With no slash after the host, the whole remainder is used.
            String domain = slashIndex > 0 ? withoutProtocol.substring(0, slashIndex) : withoutProtocol;
            if (domain.startsWith("www.")) {
                domain = domain.substring(4);
            }
            if (domain.isEmpty()) return "Link";
            return Character.toUpperCase(domain.charAt(0)) + domain.substring(1);
        } catch (Exception e) {
            return "Link";
        }
    }

    /**
     * The prefix selects the element ids, for example "LSidebarTitle", "#LNav", "LH0" and "LB03".
     * The physCat counter tracks the next free physical slot across all categories.
     */
    static void buildSidebar(InfoHubPlugin plugin, UICommandBuilder ui, UIEventBuilder events,
                              QuickAccessConfig.QuickAccessSidebarConfig sidebarConfig,
                              String sidebarSelector, String spacerSelector, String prefix, Player player) {
        // A missing or disabled side hides both the sidebar and its spacer.
        if (sidebarConfig == null || !sidebarConfig.enabled) {
            ui.set(sidebarSelector + ".Visible", false);
            ui.set(spacerSelector + ".Visible", false);
            return;
        }

        ui.set(sidebarSelector + ".Visible", true);
        ui.set(spacerSelector + ".Visible", true);

        String titleId = prefix + "SidebarTitle";
        // The configured title overrides the translated default, and both are shown upper-cased.
        String title = sidebarConfig.title != null ? sidebarConfig.title : plugin.translate("quickaccess.title");
        ui.set(sidebarSelector + " #" + titleId + ".Text", title.toUpperCase());

        List<QuickAccessConfig.QuickAccessCategory> categories = sidebarConfig.categories;
        // With no categories, only the title is shown.
        if (categories == null) return;

        String navScope = "#" + prefix + "Nav";
        int physCat = 0;

        // Once ten slots are used, the remaining categories are dropped.
        for (int catIndex = 0; catIndex < categories.size() && physCat < MAX_PHYSICAL_CATEGORIES; catIndex++) {
            QuickAccessConfig.QuickAccessCategory category = categories.get(catIndex);

            List<QuickAccessConfig.QuickAccessButton> buttons = category.buttons;
            int totalButtons = buttons != null ? buttons.size() : 0;

            // Skip empty categories unless they have a title (e.g. separator-only categories)
            if (totalButtons == 0 && category.title == null) continue;

            // Split into chunks of BUTTONS_PER_CATEGORY
            int chunks = Math.max(1, (totalButtons + BUTTONS_PER_CATEGORY - 1) / BUTTONS_PER_CATEGORY);

            // Each chunk takes one slot. For example, 9 buttons give (9+3)/4 = 3 chunks, using
            // slots n, n+1 and n+2. A titled category with no buttons still gets one chunk, so its
            // header is shown.
            for (int chunk = 0; chunk < chunks && physCat < MAX_PHYSICAL_CATEGORIES; chunk++, physCat++) {
                // Only the first chunk of a titled category shows a header, in that chunk's slot.
                if (chunk == 0 && category.title != null) {
                    String hdrId = prefix + "H" + physCat;
                    ui.set(navScope + " #" + hdrId + "Sp.Visible", true);
                    ui.set(navScope + " #" + hdrId + ".Visible", true);
                    ui.set(navScope + " #" + hdrId + "Lbl.Text", category.title.toUpperCase());
                    if (category.icon != null && !category.icon.isEmpty()) {
                        ui.set(navScope + " #" + hdrId + "Ico.ItemId", IconUtils.normalize(category.icon));
                    }
                    if (category.color != null && !category.color.isEmpty()) {
                        ui.set(navScope + " #" + hdrId + ".Background.Color", category.color);
                    }
                }

                // Buttons for this chunk
                int btnStart = chunk * BUTTONS_PER_CATEGORY;
                // For the third chunk of 9 buttons, btnStart is 8 and btnEnd is 9, so it holds a
                // single button.
                int btnEnd = Math.min(btnStart + BUTTONS_PER_CATEGORY, totalButtons);

                for (int b = btnStart; b < btnEnd; b++) {
                    QuickAccessConfig.QuickAccessButton button = buttons.get(b);
                    int slot = b - btnStart;
                    // The id is the side prefix, "B", the slot number and the position. For
                    // example, side "L", slot 3, position 2 gives "LB32".
                    String btnId = prefix + "B" + physCat + slot;

                    // Permission check
                    if (button.permission != null && !button.permission.isEmpty()
                            && player != null
                            && !player.getPlayerRef().hasPermission(button.permission)) {
                        // A button the player lacks permission for is skipped and not made
                        // visible, so its position stays empty. A null player skips the check.
                        continue;
                    }

                    ui.set(navScope + " #" + btnId + ".Visible", true);

                    if (button.label != null) {
                        ui.set(navScope + " #" + btnId + "Lbl.Text", button.label);
                    }

                    // Color indicators
                    if (category.color != null && !category.color.isEmpty()) {
                        ui.set(navScope + " #" + btnId + "Ind.Background", category.color);
                        // The left sidebar colours the button's right indicator and the right
                        // sidebar its left one. Both sides also colour the "Ind" element.
                        if (prefix.equals("L")) {
                            ui.set(navScope + " #" + btnId + "IndR.Background", category.color);
                        } else {
                            ui.set(navScope + " #" + btnId + "IndL.Background", category.color);
                        }
                    }

                    // Command binding
                    if (button.command != null && !button.command.isEmpty()) {
                        // The result is, for example, "CONSOLE:/heal|Healed" for a console button
                        // with text. executeQuickAction parses this format, and
                        // CommandCategoriesPage.matchesSidebarAction rebuilds it to compare.
                        String actionData = button.runAsConsole ? "CONSOLE:" : "";
                        actionData += button.command;
                        if (button.text != null && !button.text.isEmpty()) {
                            actionData += "|" + button.text;
                        }
                        events.addEventBinding(CustomUIEventBindingType.Activating, "#" + btnId,
                            EventData.of("QuickCmd", actionData), false);
                    }
                }
            }
        }
    }
}

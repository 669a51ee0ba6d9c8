/*
 * Turns the command catalogue into views for the book and runs commands from it. Each entry point
 * first calls ensureLoaded on the discovery service and then walks the player's visible
 * categories. A set of lower-cased names makes a command that appears in several categories show
 * and count once, under the first category that yields it. view builds one CommandView
 * recursively, resolving descriptions and argument hints and nesting permitted sub-commands up to
 * two levels below the top. run resolves the command again through find and checks execution
 * rights. It then builds a command line from catalogue names and sanitized parameter values and
 * dispatches it.
 */
package com.talmevia.infohub.book;

import com.hypixel.hytale.server.core.entity.entities.Player;
import com.talmevia.infohub.service.CommandDiscoveryService;
import com.talmevia.infohub.service.CommandExecutionService;
import com.talmevia.infohub.service.QuickActionService;
import com.talmevia.infohub.service.VanillaText;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * The command helper: build the view, find a visible command by id, derive the short
 * description, and run it on behalf of the player.
 */
final class CommandViews {

    /** Maximum length of a short description, including the ellipsis. */
    private static final int SHORT_DESC_LENGTH = 80;

    private CommandViews() {}

    /**
     * Builds the command tab. The runnable flag comes from the execution check on the top-level
     * name and is passed unchanged to every sub-command view below it.
     */
    static CommandsView commands(BookCtx c) {
        CommandDiscoveryService discovery = c.plugin.getCommandDiscoveryService();
        discovery.ensureLoaded();
        CommandExecutionService exec = c.plugin.getCommandExecutionService();

        List<String> categories = new ArrayList<>();
        List<CommandView> commands = new ArrayList<>();
        // Lower-cased names already listed; a repeat in a later category is skipped there, so the
        // command keeps the first category's name.
        Set<String> seen = new HashSet<>();

        for (CommandDiscoveryService.CategoryInfo cat : discovery.getCategoriesForPlayer(c.ref)) {
            String name = c.loc(cat.i18n, "name", cat.name);
            List<CommandDiscoveryService.CommandInfo> list = discovery.getCommandsInCategory(cat.id, c.ref);
            boolean any = false;
            for (CommandDiscoveryService.CommandInfo info : list) {
                if (!seen.add(info.getName().toLowerCase(Locale.ROOT))) continue;
                boolean runnable = exec.canExecute(c.ref, info.getName()).allowed;
                // Depth 0 marks a top-level view: its id is lower-cased and its sub-commands may
                // nest two more levels.
                commands.add(view(c, info, name, null, runnable, 0));
                any = true;
            }
            // A category that adds no new command is left out, e.g. one whose only command was
            // already listed under an earlier category.
            if (any) categories.add(name);
        }
        return new CommandsView(categories, commands);
    }

    /** Number of visible commands, each name counted once. */
    static int count(BookCtx c) {
        CommandDiscoveryService discovery = c.plugin.getCommandDiscoveryService();
        discovery.ensureLoaded();
        int n = 0;
        Set<String> seen = new HashSet<>();
        for (CommandDiscoveryService.CategoryInfo cat : discovery.getCategoriesForPlayer(c.ref)) {
            for (CommandDiscoveryService.CommandInfo info : discovery.getCommandsInCategory(cat.id, c.ref)) {
                // Uses the same walk and de-duplication as commands(), so for the same catalogue
                // and player it equals the length of that command list.
                if (seen.add(info.getName().toLowerCase(Locale.ROOT))) n++;
            }
        }
        return n;
    }

    /** Resolve a command only if the player currently sees it (already permission-filtered). */
    static CommandDiscoveryService.CommandInfo find(BookCtx c, String id) {
        if (id == null) return null;
        CommandDiscoveryService discovery = c.plugin.getCommandDiscoveryService();
        discovery.ensureLoaded();
        // getCommand receives the id as given; run lower-cases its id before calling here.
        CommandDiscoveryService.CommandInfo info = discovery.getCommand(id);
        if (info == null || !info.hasPermission(c.ref)) return null;
        // Re-check the command is in the player's visible set so a hidden one cannot be opened by id.
        for (CommandDiscoveryService.CategoryInfo cat : discovery.getCategoriesForPlayer(c.ref)) {
            for (CommandDiscoveryService.CommandInfo visible : discovery.getCommandsInCategory(cat.id, c.ref)) {
                // Identity comparison: the visible list must hold the very object that getCommand
                // returned.
                if (visible == info) return info;
            }
        }
        return null;
    }

    /**
     * Matches case-insensitively against either the map key or the declared name and returns the
     * first hit in the map's iteration order. No permission is checked here; run checks it after
     * the lookup.
     */
    static CommandDiscoveryService.CommandInfo findSub(CommandDiscoveryService.CommandInfo parent, String subId) {
        if (parent == null || subId == null) return null;
        for (Map.Entry<String, CommandDiscoveryService.CommandInfo> e : parent.getSubCommands().entrySet()) {
            if (e.getKey().equalsIgnoreCase(subId) || e.getValue().getName().equalsIgnoreCase(subId)) {
                return e.getValue();
            }
        }
        return null;
    }

    /**
     * Builds one view and, below depth 2, its permitted sub-commands. path joins names from the
     * top with spaces, e.g. parent path "warp" and sub "set" give "warp set" and a usage that
     * starts with "/warp set".
     */
    private static CommandView view(BookCtx c, CommandDiscoveryService.CommandInfo info, String category,
                                    String parentPath, boolean runnable, int depth) {
        String path = parentPath == null ? info.getName() : parentPath + " " + info.getName();
        // Resolve a translation key to the player's language; a plain description passes through.
        // A key without a translation is flagged and not shortened.
        String rawDesc = info.getDescription();
        String resolved = VanillaText.resolve(c.lang, rawDesc);
        // True only when resolution gave nothing and the raw text looks like a key; the raw key is
        // then kept whole as both the description and the short description.
        boolean untranslated = resolved == null && VanillaText.looksLikeKey(rawDesc);
        String desc = resolved != null ? resolved : (rawDesc != null ? rawDesc : "");
        String shortDesc = untranslated ? desc : shortDesc(desc);

        // Required arguments come before optional ones, each group in the order the catalogue
        // returns it.
        List<ParamView> params = new ArrayList<>();
        for (CommandDiscoveryService.ArgumentInfo a : info.getRequiredArguments()) {
            params.add(new ParamView(a.name, true, hint(c, a)));
        }
        for (CommandDiscoveryService.ArgumentInfo a : info.getOptionalArguments()) {
            params.add(new ParamView(a.name, false, hint(c, a)));
        }

        List<CommandView> subs = new ArrayList<>();
        // Depths 0 and 1 add children, so a tree shows at most three levels: top, sub and sub-sub.
        if (depth < 2) {
            List<CommandDiscoveryService.CommandInfo> children =
                    new ArrayList<>(info.getSubCommands().values());
            // Sorting by name gives a fixed order whatever order the map iterates in.
            children.sort(Comparator.comparing(CommandDiscoveryService.CommandInfo::getName));
            for (CommandDiscoveryService.CommandInfo sub : children) {
                // A sub-command the player lacks permission for is dropped together with its whole
                // subtree.
                if (!sub.hasPermission(c.ref)) continue;
                subs.add(view(c, sub, category, path, runnable, depth + 1));
            }
        }

        // A null or blank declared usage leaves only the slash and the path.
        String usage = "/" + path + (info.getUsage() == null || info.getUsage().isBlank()
                ? "" : " " + info.getUsage());
        List<String> aliases = new ArrayList<>(info.getAliases());
        aliases.sort(String::compareTo);

        // Top-level ids are lower-cased; sub-command ids keep the name as declared.
        String id = depth == 0 ? info.getName().toLowerCase(Locale.ROOT) : info.getName();
        return new CommandView(id, info.getName(), category, shortDesc, desc, untranslated,
                usage, aliases, params, subs, runnable);
    }

    /**
     * Flags share one translated hint. Other arguments use their description, translated when
     * possible, else raw, else empty.
     */
    private static String hint(BookCtx c, CommandDiscoveryService.ArgumentInfo arg) {
        if (arg.flag) return c.tr("infohub.book.cmd.flag_hint");
        String h = VanillaText.resolve(c.lang, arg.description);
        return h != null ? h : (arg.description != null ? arg.description : "");
    }

    /**
     * The first line and first sentence, cut with an ellipsis if still too long.
     */
    static String shortDesc(String desc) {
        if (desc == null) return "";
        String line = desc.strip();
        int nl = line.indexOf('\n');
        // strip has removed leading whitespace, so only a newline after some text cuts the line.
        if (nl > 0) line = line.substring(0, nl);
        // Cuts after the first ". " only when it lies inside the limit and keeps the period, e.g.
        // "Teleports you. Needs a target." becomes "Teleports you.".
        int dot = line.indexOf(". ");
        if (dot > 0 && dot < SHORT_DESC_LENGTH) {
            line = line.substring(0, dot + 1);
        }
        // A line still over 80 keeps 77 characters, drops trailing space and gains "...", e.g. a
        // 100-character line with no early sentence break ends up at most 80 long.
        return line.length() > SHORT_DESC_LENGTH
                ? line.substring(0, SHORT_DESC_LENGTH - 3).strip() + "..." : line;
    }

    /**
     * Run a catalogued command. Visibility and execution rights are re-checked on every call,
     * and the line is assembled from catalogue names and the player's sanitized field values.
     */
    static ActionResult run(BookCtx c, Player player, String commandId, String subId,
                            Map<String, String> params) {
        // The id is lower-cased to match the ids that view() gives top-level commands.
        CommandDiscoveryService.CommandInfo top = find(c, commandId != null
                ? commandId.toLowerCase(Locale.ROOT) : null);
        if (top == null) return fail("infohub.book.cmd.unknown");

        // Execution rights are checked on the top-level name only; a sub-command also needs its
        // own permission further down.
        CommandExecutionService.ExecutionCheck check =
                c.plugin.getCommandExecutionService().canExecute(c.ref, top.getName());
        if (!check.allowed) {
            // Falls back to a generic blocked key when the check gives no reason.
            return fail(check.reasonKey != null ? check.reasonKey : "infohub.book.cmd.blocked");
        }

        CommandDiscoveryService.CommandInfo target = top;
        StringBuilder line = new StringBuilder(top.getName());
        // A null or blank subId runs the top-level command itself.
        if (subId != null && !subId.isBlank()) {
            target = findSub(top, subId);
            if (target == null || !target.hasPermission(c.ref)) {
                return fail("infohub.book.cmd.no_permission");
            }
            line.append(' ').append(target.getName());
        }

        // Values are looked up by argument name and appended positionally in catalogue order. The
        // first missing one stops the run before anything is dispatched.
        for (CommandDiscoveryService.ArgumentInfo a : target.getRequiredArguments()) {
            // A null or empty result from sanitizeValue counts as missing.
            String v = QuickActionService.sanitizeValue(params != null ? params.get(a.name) : null);
            if (v == null || v.isEmpty()) {
                return new ActionResult(false, "infohub.book.cmd.missing_param",
                        Map.of("name", a.name), null);
            }
            line.append(' ').append(v);
        }
        for (CommandDiscoveryService.ArgumentInfo a : target.getOptionalArguments()) {
            String v = QuickActionService.sanitizeValue(params != null ? params.get(a.name) : null);
            // Empty optional values are left out of the line.
            if (v == null || v.isEmpty()) continue;
            // A flag is only added as the bare switch, and only when its value reads as true.
            if (a.flag) {
                // e.g. a flag named silent with value "Yes" appends " --silent", while the value
                // "no" appends nothing.
                if (isTrue(v)) line.append(" --").append(a.name);
                continue;
            }
            // Optional values are passed as "--name=value".
            line.append(" --").append(a.name).append('=').append(v);
        }

        // The line carries no leading slash; the slash is added only in the message parameter.
        String commandLine = line.toString();
        QuickActionService.dispatch(player, c.ref, commandLine, false);
        // e.g. top "warp", sub "set" and required value "home" give "warp set home", reported as
        // "/warp set home".
        return new ActionResult(true, "infohub.book.cmd.ran", Map.of("command", "/" + commandLine), null);
    }

    /**
     * Case-insensitive match against true, yes, on, 1 and ja; anything else, such as "y", is
     * false.
     */
    private static boolean isTrue(String value) {
        String v = value.toLowerCase(Locale.ROOT);
        return v.equals("true") || v.equals("yes") || v.equals("on")
                || v.equals("1") || v.equals("ja");
    }

    /**
     * A failed result that carries only the message key, with no parameters.
     */
    static ActionResult fail(String key) {
        return new ActionResult(false, key, Map.of(), null);
    }
}

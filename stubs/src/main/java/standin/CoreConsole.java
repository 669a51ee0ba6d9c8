// Stand-in of KyuubiSoft Core for the console: the `core ...` lines drive Core's side as Core would.
package standin;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;
import com.kyuubisoft.core.api.CoreAPI;
import com.kyuubisoft.core.api.PageOpener;
import com.kyuubisoft.core.registry.ModMenuRegistry;
import com.kyuubisoft.core.webeditor.EditorImportRights;
import com.kyuubisoft.core.webeditor.ModConfigProvider;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.Map;

/** Console lines for KyuubiSoft Core (the stand-in in com.kyuubisoft.core). */
public final class CoreConsole {

    static final String HELP = """
            core menu NAME [MOD]                           NAME opens the mod's Core admin-menu entry (default infohub)
            core admin NAME                                NAME opens Core's admin menu
            core npc NAME ID                               NAME talks to an NPC running page opener ID
            core reload                                    /core reload: runs every reload handler
            core lang CODE                                 a language change reaches every listener
            core export [DIR] [MOD]                        the web editor exports the mod's files and texts (to DIR)
            core import FILE PATH [console] [actor=NAME]   the web editor imports FILE as PATH (localization/<lang>.json for texts)
            core status                                    what is registered with Core""";

    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private static final String MOD = "infohub";

    static {
        // The console ends with System.exit right after "stop": report what the plugin left behind.
        Runtime.getRuntime().addShutdownHook(new Thread(() ->
                System.out.println("[core] at exit: " + status())));
    }

    private CoreConsole() {
    }

    public static boolean handle(String line, Console console) {
        if (!line.startsWith("core")) {
            return false;
        }
        try {
            run(line, console);
        } catch (Exception e) {
            console.print("[core] " + e);
        }
        return true;
    }

    private static void run(String line, Console console) throws Exception {
        String[] w = line.strip().split("\\s+");
        String verb = w.length > 1 ? w[1] : "help";
        switch (verb) {
            case "menu" -> {
                ModMenuRegistry.ModMenuEntry e = ModMenuRegistry.entry(w.length > 3 ? w[3] : MOD);
                if (e == null) {
                    console.print("[core] no menu entry for " + (w.length > 3 ? w[3] : MOD));
                } else {
                    console.print("[core] " + w[2] + " opens menu entry '" + e.name() + "' v" + e.version());
                    open(console, w[2], e.opener());
                }
            }
            case "admin" -> console.world().execute(() -> ModMenuRegistry.openCoreAdmin(console.player(w[2]),
                    console.ref(w[2]), console.entity(w[2]), console.store()));
            case "npc" -> {
                PageOpener opener = CoreAPI.npcPageOpener(w[3]);
                if (opener == null) {
                    console.print("[core] no NPC page opener " + w[3]);
                } else {
                    console.print("[core] " + w[2] + " talks to NPC " + w[3]);
                    open(console, w[2], opener);
                }
            }
            case "reload" -> {
                for (ModMenuRegistry.ReloadHandler h : ModMenuRegistry.reloadHandlers()) {
                    console.print("[core] reload " + h.name() + ": " + h.handler().get());
                }
            }
            case "lang" -> {
                console.print("[core] language change to " + w[2] + " (" + ModMenuRegistry.languageListeners(MOD)
                        + " infohub listener(s))");
                ModMenuRegistry.notifyLanguageChange(w[2]);
            }
            case "export" -> export(console, w.length > 2 ? Paths.get(w[2]) : null, w.length > 3 ? w[3] : MOD);
            case "import" -> importFile(console, w);
            case "status" -> console.print("[core] " + status());
            default -> console.print(HELP);
        }
    }

    /** Runs a page opener on the world thread, as Core does from its menu or an NPC. */
    private static void open(Console console, String name, PageOpener opener) {
        console.world().execute(() -> opener.open(console.player(name), console.ref(name), console.entity(name),
                console.store()));
    }

    private static void export(Console console, Path dir, String mod) throws Exception {
        ModConfigProvider p = provider(console, mod);
        if (p == null) {
            return;
        }
        for (Map.Entry<String, JsonElement> e : p.exportConfigs().entrySet()) {
            String json = GSON.toJson(e.getValue());
            console.print("[core] export " + e.getKey() + " (" + json.length() + " chars)");
            write(dir, e.getKey(), json);
        }
        for (Map.Entry<String, Map<String, String>> e : p.exportLocalization().entrySet()) {
            console.print("[core] export localization " + e.getKey() + " (" + e.getValue().size() + " texts)");
            write(dir, "localization/" + e.getKey() + ".json", GSON.toJson(e.getValue()));
        }
        if (dir != null) {
            console.print("[core] exported to " + dir.toAbsolutePath());
        }
    }

    private static void write(Path dir, String name, String json) throws Exception {
        if (dir == null) {
            return;
        }
        Path f = dir.resolve(name);
        Files.createDirectories(f.getParent());
        Files.writeString(f, json);
    }

    /** core import FILE PATH [console] [actor=NAME] */
    private static void importFile(Console console, String[] w) throws Exception {
        ModConfigProvider p = provider(console, MOD);
        if (p == null) {
            return;
        }
        String path = w[3];
        JsonElement data = JsonParser.parseString(Files.readString(Paths.get(w[2])));
        boolean mayConsole = false;
        String actor = "web-editor";
        for (int i = 4; i < w.length; i++) {
            if (w[i].equals("console")) mayConsole = true;
            else if (w[i].startsWith("actor=")) actor = w[i].substring(6);
        }
        if (path.startsWith("localization/")) {
            String lang = path.substring("localization/".length()).replaceFirst("\\.json$", "");
            Map<String, String> texts = GSON.fromJson(data, new TypeToken<Map<String, String>>() {}.getType());
            p.importLocalization(lang, texts);
            console.print("[core] imported localization " + lang + " (" + texts.size() + " texts)");
            return;
        }
        List<String> notes = p.importConfig(path, data, new EditorImportRights(mayConsole, actor));
        console.print("[core] imported " + path + " as " + actor + (mayConsole ? " (console rights)" : "")
                + ": " + (notes.isEmpty() ? "no notes" : String.join(" | ", notes)));
    }

    private static ModConfigProvider provider(Console console, String mod) {
        ModConfigProvider p = ModMenuRegistry.configProvider(mod);
        if (p == null) {
            console.print("[core] no config provider for " + mod);
        }
        return p;
    }

    private static String status() {
        return "mods " + ModMenuRegistry.modIds() + ", menu entries " + ModMenuRegistry.entries().size()
                + ", reload handlers " + ModMenuRegistry.reloadHandlers().size()
                + ", NPC page openers " + CoreAPI.npcPageOpeners().keySet();
    }
}

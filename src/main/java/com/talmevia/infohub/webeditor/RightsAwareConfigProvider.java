package com.talmevia.infohub.webeditor;

import com.google.gson.JsonElement;
import com.talmevia.infohub.InfoHubPlugin;
import com.kyuubisoft.core.webeditor.EditorImportRights;

import java.util.List;

/**
 * The InfoHub provider against a kyuubi-core that knows about import rights.
 * Keeping this override in a subclass leaves the base class loadable on
 * cores without {@link EditorImportRights} in their signatures.
 */
public final class RightsAwareConfigProvider extends InfoHubConfigProvider {

    /** Class the selection probes for. */
    static final String RIGHTS_CLASS = "com.kyuubisoft.core.webeditor.EditorImportRights";

    public RightsAwareConfigProvider(InfoHubPlugin plugin) {
        super(plugin);
    }

    @Override
    public List<String> importConfig(String fileName, JsonElement data, EditorImportRights rights) {
        // Null rights count as no console right with "?" as the actor, so such imports are still
        // guarded.
        return importGuarded(fileName, data, rights != null && rights.mayConsole(),
                rights != null ? rights.actor() : "?");
    }

    /**
     * Picks the provider matching the loaded core: the rights-aware one when
     * {@link #RIGHTS_CLASS} is loadable, the plain one otherwise. The probe uses the
     * classloader of {@link CoreIntegrations}. A {@link LinkageError} counts as absent.
     */
    static InfoHubConfigProvider create(InfoHubPlugin plugin) {
        boolean present;
        try {
            // Passing false only checks that the class can be loaded, without running its static
            // initializer. LinkageError covers a class that is present but cannot be linked.
            Class.forName(RIGHTS_CLASS, false, CoreIntegrations.class.getClassLoader());
            present = true;
        } catch (ClassNotFoundException | LinkageError expected) {
            present = false;
        }
        return present ? new RightsAwareConfigProvider(plugin)
                       : new InfoHubConfigProvider(plugin);
    }
}

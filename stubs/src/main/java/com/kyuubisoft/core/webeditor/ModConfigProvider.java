// Stand-in of KyuubiSoft Core for the console: written from InfoHub's calls only, not the real Core.
package com.kyuubisoft.core.webeditor;

import com.google.gson.JsonElement;

import java.util.List;
import java.util.Map;

/** A mod's config source for Core's web editor. */
public interface ModConfigProvider {

    String getModId();

    /** File name (relative to the mod's data folder) to its JSON content. */
    Map<String, JsonElement> exportConfigs();

    /** Language code to its texts. */
    Map<String, Map<String, String>> exportLocalization();

    void importConfig(String fileName, JsonElement data);

    void importLocalization(String language, Map<String, String> translations);

    /** Reloads the mod; returns a status text. */
    String reload();

    /** Import with the editor user's rights; returns notes for the editor. */
    default List<String> importConfig(String fileName, JsonElement data, EditorImportRights rights) {
        importConfig(fileName, data);
        return List.of();
    }
}

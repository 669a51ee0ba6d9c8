// Stand-in of KyuubiSoft Core for the console: written from InfoHub's calls only, not the real Core.
package com.kyuubisoft.core.webeditor;

/**
 * What the web-editor user behind an import may do.
 *
 * @param mayConsole whether they may save console tiles
 * @param actor      who imports (for the logs)
 */
public record EditorImportRights(boolean mayConsole, String actor) {
}

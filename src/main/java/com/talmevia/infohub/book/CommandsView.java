/*
 * Category names and command views that together fill the command tab.
 */
package com.talmevia.infohub.book;

import java.util.List;

public record CommandsView(List<String> categories, List<CommandView> commands) {
}

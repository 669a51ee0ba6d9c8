/*
 * Display data for one command in the book: its names, description, usage, aliases, parameters,
 * nested sub-command views and whether it may run.
 */
package com.talmevia.infohub.book;

import java.util.List;

public record CommandView(String id, String name, String category, String shortDesc, String desc,
                          boolean descIsKey, String usage, List<String> aliases,
                          List<ParamView> params, List<CommandView> subs, boolean runnable) {
}

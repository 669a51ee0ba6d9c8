// Stand-in of the Hytale server API for the Info Hub console: written from this project's calls, not the real class.
package com.hypixel.hytale.server.core.ui.builder;

import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.ui.Anchor;
import com.hypixel.hytale.server.core.ui.DropdownEntryInfo;
import com.hypixel.hytale.server.core.ui.PatchStyle;

import java.util.ArrayList;
import java.util.List;

/** The UI commands of a page build or update, in order. */
public class UICommandBuilder {

    public enum Type { APPEND, SET, CLEAR }

    /** One command: append a document (into a selector, or at the root), set a property, or clear a list. */
    public record Command(Type type, String selector, Object value) {}

    private final List<Command> commands = new ArrayList<>();

    public void append(String documentPath) {
        commands.add(new Command(Type.APPEND, null, documentPath));
    }

    public void append(String selector, String documentPath) {
        commands.add(new Command(Type.APPEND, selector, documentPath));
    }

    public void clear(String selector) {
        commands.add(new Command(Type.CLEAR, selector, null));
    }

    public void set(String selector, String value) {
        commands.add(new Command(Type.SET, selector, value));
    }

    public void set(String selector, boolean value) {
        commands.add(new Command(Type.SET, selector, value));
    }

    public void set(String selector, Message value) {
        commands.add(new Command(Type.SET, selector, value));
    }

    public void set(String selector, List<DropdownEntryInfo> entries) {
        commands.add(new Command(Type.SET, selector, List.copyOf(entries)));
    }

    public void setObject(String selector, Anchor value) {
        commands.add(new Command(Type.SET, selector, value));
    }

    public void setObject(String selector, PatchStyle value) {
        commands.add(new Command(Type.SET, selector, value));
    }

    public List<Command> getCommands() {
        return commands;
    }
}

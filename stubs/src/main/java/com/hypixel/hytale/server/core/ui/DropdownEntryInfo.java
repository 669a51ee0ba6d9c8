// Stand-in of the Hytale server API for the Info Hub console: written from this project's calls, not the real class.
package com.hypixel.hytale.server.core.ui;

/** One entry of a dropdown: its label and the value it selects. */
public class DropdownEntryInfo {

    private final LocalizableString label;
    private final String value;

    public DropdownEntryInfo(LocalizableString label, String value) {
        this.label = label;
        this.value = value;
    }

    @Override
    public String toString() {
        return value + "=" + label;
    }
}

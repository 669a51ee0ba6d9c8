package com.talmevia.infohub.ui.ihadmin.content;

import java.util.ArrayList;
import java.util.List;
import java.util.function.UnaryOperator;

/**
 * A picker's whole request — the options it offers, how they group, which one is current and
 * whether the choice can be cleared. {@link PickerModal} renders it.
 */
public final class PickSpec {
    /**
     * Never null: the constructor turns null into "".
     */
    final String title;
    final String sub;

    /**
     * One choosable option.
     * @param value   what gets stored when this is picked
     * @param name    the row's primary line
     * @param sub     the row's secondary line
     * @param group   the group this option belongs to; empty falls into the implicit "all"
     * @param icon    optional item icon id
     * @param swatch  optional colour, drawn as a coloured square
     * @param initial optional initial letter, shown when there is neither icon nor swatch
     * @param chip    optional small label at the row's end
     */
    public record Opt(String value, String name, String sub, String group, String icon, String swatch,
                      String initial, String chip) {
        /**
         * A bare option has no icon, swatch, initial or chip. The methods below each return a new
         * Opt, so their result must be the one passed on.
         */
        public static Opt of(String value, String name, String sub, String group) {
            return new Opt(value, name, sub, group, null, null, null, null);
        }

        public Opt icon(String itemId) {
            return new Opt(value, name, sub, group, itemId, swatch, initial, chip);
        }

        public Opt swatch(String hex) {
            return new Opt(value, name, sub, group, icon, hex, initial, chip);
        }

        /** A row with neither icon nor swatch shows this letter. */
        public Opt initial(String letter) {
            return new Opt(value, name, sub, group, icon, swatch, letter, chip);
        }

        /** A small chip at the row's end — e.g. a category label. */
        public Opt chip(String text) {
            return new Opt(value, name, sub, group, icon, swatch, initial, text);
        }
    }

    /** A named filter the strip offers; the options carry its id in {@link Opt#group()}. */
    public record Group(String id, String label) {
    }

    final List<Opt> options = new ArrayList<>();
    final List<Group> groups = new ArrayList<>();
    String current;
    boolean clearable;
    /**
     * The modal shows this text only when the spec has no options at all.
     */
    String empty = "";

    public PickSpec(String title, String sub) {
        this.title = title == null ? "" : title;
        this.sub = sub == null ? "" : sub;
    }

    /**
     * A null option is dropped silently.
     */
    public PickSpec add(Opt o) {
        if (o != null) {
            options.add(o);
        }
        return this;
    }

    public PickSpec addAll(List<Opt> opts) {
        if (opts != null) {
            opts.forEach(this::add);
        }
        return this;
    }

    /**
     * Strip slot i shows the (i-1)th group, and slot 0 is "all". Only the first six groups get a
     * slot.
     */
    public PickSpec group(String id, String label) {
        groups.add(new Group(id, label));
        return this;
    }

    /**
     * Matched against Opt.value with equals. Null marks no row.
     */
    public PickSpec current(String value) {
        this.current = value;
        return this;
    }

    public PickSpec clearable(boolean clearable) {
        this.clearable = clearable;
        return this;
    }

    public PickSpec empty(String text) {
        this.empty = text == null ? "" : text;
        return this;
    }

    /** The options offered, in order. */
    public List<Opt> options() {
        // The live list, not a copy. Changes show in the next render, and PickerModal keeps
        // indexing into it.
        return options;
    }

    /**
     * Rewrites every {@code Opt}'s stored value through {@code store}; name, sub, group, icon, swatch,
     * initial and chip carry over unchanged. {@code current} is replaced by the given value.
     */
    public PickSpec storeAs(UnaryOperator<String> store, String current) {
        // The mapped options are built first, then swapped into the same list, so the options list
        // object itself is kept.
        List<Opt> mapped = new ArrayList<>(options.size());
        for (Opt o : options) {
            // store also receives null values.
            mapped.add(new Opt(store.apply(o.value()), o.name(), o.sub(), o.group(), o.icon(),
                    o.swatch(), o.initial(), o.chip()));
        }
        options.clear();
        options.addAll(mapped);
        // current is not passed through store. The caller must give it already in stored form, or
        // no row is marked.
        this.current = current;
        return this;
    }
}

/*
 * Decodes one admin UI event into an action string plus an optional field value and item-picker
 * search text. The codec writes each keyed entry into a private field, and the accessors read
 * those fields back.
 */
package com.talmevia.infohub.ui.ihadmin;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;

/**
 * Event payload sent by the admin UI: the action and optional field values.
 */
public class AdminEvent {

    public static final String KEY_ACTION = "Action";
    public static final String KEY_VALUE = "@Val";
    public static final String KEY_PICKER_QUERY = "@IpQuery";

    /**
     * Bind.click sends only KEY_ACTION, while Bind.input and Bind.enter also send KEY_VALUE, taken
     * from the bound field's Value.
     */
    public static final BuilderCodec<AdminEvent> CODEC = BuilderCodec.builder(AdminEvent.class, AdminEvent::new)
            .addField(new KeyedCodec<>(KEY_ACTION, Codec.STRING), (d, v) -> d.action = v, d -> d.action)
            .addField(new KeyedCodec<>(KEY_VALUE, Codec.STRING), (d, v) -> d.value = v, d -> d.value)
            // the item picker's search text
            .addField(new KeyedCodec<>(KEY_PICKER_QUERY, Codec.STRING),
                    (d, v) -> d.pickerQuery = v, d -> d.pickerQuery)
            .build();

    private String action;
    private String value;
    private String pickerQuery;

    public String action() {
        return action;
    }

    public String value() {
        return value;
    }

    public String pickerQuery() {
        return pickerQuery;
    }
}

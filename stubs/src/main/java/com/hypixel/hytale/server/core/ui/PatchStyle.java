// Stand-in of the Hytale server API for the Info Hub console: written from this project's calls, not the real class.
package com.hypixel.hytale.server.core.ui;

/** A background: a texture (with a border) or a colour. */
public class PatchStyle {

    private Value<String> texturePath;
    private Value<Integer> border;
    private Value<String> color;

    public PatchStyle() {
    }

    public PatchStyle(Value<String> texturePath, Value<Integer> border) {
        this.texturePath = texturePath;
        this.border = border;
    }

    public void setTexturePath(Value<String> texturePath) {
        this.texturePath = texturePath;
    }

    public PatchStyle setColor(Value<String> color) {
        this.color = color;
        return this;
    }

    @Override
    public String toString() {
        return "PatchStyle{" + (texturePath != null ? "texture=" + texturePath + (border != null ? ",border=" + border : "") : "")
                + (color != null ? "color=" + color : "") + "}";
    }
}

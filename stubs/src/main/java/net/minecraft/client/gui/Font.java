// Stand-in for Minecraft's Font (host not served): every character is WIDTH pixels wide; only what the mod calls.
package net.minecraft.client.gui;

public class Font {
    public static final int WIDTH = 6;

    public final int lineHeight = 9;

    public int width(String text) {
        return text.codePointCount(0, text.length()) * WIDTH;
    }

    /** The longest start of the text no wider than maxWidth, cut between characters, no ellipsis. */
    public String plainSubstrByWidth(String text, int maxWidth) {
        int fitting = Math.max(0, maxWidth / WIDTH);
        if (text.codePointCount(0, text.length()) <= fitting) {
            return text;
        }
        return text.substring(0, text.offsetByCodePoints(0, fitting));
    }
}

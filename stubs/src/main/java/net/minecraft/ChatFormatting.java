// Stand-in for Minecraft's ChatFormatting (host not served): the colours the mod names; nothing is coloured.
package net.minecraft;

public enum ChatFormatting {
    DARK_GRAY,
    GRAY,
    GREEN,
    AQUA,
    GOLD
}

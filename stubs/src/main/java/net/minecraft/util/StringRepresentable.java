// Stand-in for Minecraft's StringRepresentable (host not served): a value with a saved name.
package net.minecraft.util;

public interface StringRepresentable {
    String getSerializedName();
}

// Stand-in for Minecraft's DataFixTypes (host not served): saved data names one; no data fixing.
package net.minecraft.util.datafix;

public enum DataFixTypes {
    LEVEL,
    PLAYER,
    SAVED_DATA_COMMAND_STORAGE
}

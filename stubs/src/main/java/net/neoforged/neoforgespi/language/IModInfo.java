// Stand-in for NeoForge SPI's IModInfo (host not served): a loaded mod's id and version.
package net.neoforged.neoforgespi.language;

public interface IModInfo {
    String getModId();

    String getVersion();
}

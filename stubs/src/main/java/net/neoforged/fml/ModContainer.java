// Stand-in for FML's ModContainer (host not served): the loaded mod handed to its constructor.
package net.neoforged.fml;

import net.neoforged.neoforgespi.language.IModInfo;

public class ModContainer {
    private final IModInfo modInfo;

    public ModContainer(IModInfo modInfo) {
        this.modInfo = modInfo;
    }

    public String getModId() {
        return modInfo.getModId();
    }
}

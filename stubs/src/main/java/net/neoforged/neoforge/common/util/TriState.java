// Stand-in for NeoForge's TriState (host not served).
package net.neoforged.neoforge.common.util;

public enum TriState {
    TRUE,
    DEFAULT,
    FALSE
}

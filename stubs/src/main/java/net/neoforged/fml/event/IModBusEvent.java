// Stand-in for FML's IModBusEvent (host not served): marks events posted on a mod's own bus.
package net.neoforged.fml.event;

public interface IModBusEvent {
}

// Stand-in for NeoForge's net.neoforged.fml.event.IModBusEvent (host type): only what OmniControl calls.
package net.neoforged.fml.event;

/** Marker for events posted on a mod's own bus. */
public interface IModBusEvent {
}

// Stand-in for NeoForge's net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent (host type): only what OmniControl calls.
package net.neoforged.neoforge.network.event;

import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

/** Posted on the mod bus; payload types registered through the registrar go into NetworkRegistry. */
public class RegisterPayloadHandlersEvent extends Event implements IModBusEvent {
    public RegisterPayloadHandlersEvent() {}

    public PayloadRegistrar registrar(String version) { return new PayloadRegistrar(version); }
}

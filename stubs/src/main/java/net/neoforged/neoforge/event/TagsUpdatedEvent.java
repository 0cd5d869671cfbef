// Stand-in for NeoForge's net.neoforged.neoforge.event.TagsUpdatedEvent (host type): only what OmniControl calls.
package net.neoforged.neoforge.event;

import net.neoforged.bus.api.Event;

/** Posted on NeoForge.EVENT_BUS after the registries' tags were (re)bound. */
public class TagsUpdatedEvent extends Event {
    public TagsUpdatedEvent() {}
}

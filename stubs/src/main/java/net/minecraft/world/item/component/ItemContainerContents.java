// Stand-in for Minecraft's net.minecraft.world.item.component.ItemContainerContents (host type): only what OmniControl calls.
package net.minecraft.world.item.component;

/** The stacks a container item holds (copies). */
public final class ItemContainerContents {}

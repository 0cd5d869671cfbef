// Stand-in for Minecraft's net.minecraft.client.model.geom.EntityModelSet (host type): only what OmniControl calls.
package net.minecraft.client.model.geom;

/** Entity model layers; OmniControl only passes the set along, so it holds none. */
public class EntityModelSet {
}

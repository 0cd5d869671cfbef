// Stand-in for Minecraft's net.minecraft.util.datafix.DataFixTypes (host type): only what OmniControl calls.
package net.minecraft.util.datafix;

/** The kind of saved data a data fixer would upgrade; nothing is upgraded here. */
public enum DataFixTypes {
}

// Stand-in for NeoForge's net.neoforged.api.distmarker.Dist (host type): only what OmniControl calls.
package net.neoforged.api.distmarker;

public enum Dist {
    CLIENT, DEDICATED_SERVER;
}

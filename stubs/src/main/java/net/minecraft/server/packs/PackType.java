// Stand-in for Minecraft's net.minecraft.server.packs.PackType (host type): only what OmniControl calls.
package net.minecraft.server.packs;

public enum PackType {
    CLIENT_RESOURCES("assets"),
    SERVER_DATA("data");

    private final String directory;

    PackType(String directory) { this.directory = directory; }
}

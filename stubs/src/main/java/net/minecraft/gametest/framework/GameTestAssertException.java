// Stand-in for Minecraft's net.minecraft.gametest.framework.GameTestAssertException (host type): only what OmniControl calls.
package net.minecraft.gametest.framework;

public class GameTestAssertException extends RuntimeException {
    public GameTestAssertException(String message) { super(message); }
}

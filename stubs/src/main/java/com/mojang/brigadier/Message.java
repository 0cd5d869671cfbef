// Stand-in for Mojang's com.mojang.brigadier.Message (brigadier type): only what OmniControl and the stand-ins call.
package com.mojang.brigadier;

public interface Message {
    String getString();
}

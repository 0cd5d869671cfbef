// Stand-in for NeoForge's net.neoforged.fml.common.Mod (host type): only what OmniControl calls.
package net.neoforged.fml.common;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** Marks the mod's entry class; the launcher constructs it with the mod bus and the ModContainer. */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Mod {
    String value();
}

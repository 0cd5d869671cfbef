// Stand-in for NeoForge's net.neoforged.neoforge.gametest.GameTestHolder (host type): only what OmniControl calls.
package net.neoforged.neoforge.gametest;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** Marks a class whose @GameTest methods the launcher runs; value() is the mod id (template namespace). */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface GameTestHolder {
    String value() default "minecraft";
}

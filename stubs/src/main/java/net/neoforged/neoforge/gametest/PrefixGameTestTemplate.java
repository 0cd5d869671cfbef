// Stand-in for NeoForge's net.neoforged.neoforge.gametest.PrefixGameTestTemplate (host type): only what OmniControl calls.
package net.neoforged.neoforge.gametest;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** Whether template names get the class name as prefix. */
@Retention(RetentionPolicy.RUNTIME)
@Target({ ElementType.TYPE, ElementType.METHOD })
public @interface PrefixGameTestTemplate {
    boolean value() default true;
}

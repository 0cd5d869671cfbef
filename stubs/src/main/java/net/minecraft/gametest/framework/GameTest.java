// Stand-in for Minecraft's net.minecraft.gametest.framework.GameTest (host type): only what OmniControl calls.
package net.minecraft.gametest.framework;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface GameTest {
    String template() default "";

    int timeoutTicks() default 100;

    boolean required() default true;
}

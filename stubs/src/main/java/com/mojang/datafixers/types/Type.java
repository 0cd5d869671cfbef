// Stand-in for Mojang's com.mojang.datafixers.types.Type (DataFixerUpper type): only what OmniControl calls (BlockEntityType.Builder.build(null)).
package com.mojang.datafixers.types;

/** A data-fixer schema type; the mod only ever passes null. */
public abstract class Type<A> {
}

// Stand-in for Mojang DataFixerUpper: com.mojang.datafixers.types.Type (only what the mod uses).
package com.mojang.datafixers.types;

public abstract class Type<A> {
}

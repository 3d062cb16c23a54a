// Stand-in for Mojang DataFixerUpper: com.mojang.serialization.MapCodec (only what the mod uses).
package com.mojang.serialization;

import java.util.function.Supplier;

public abstract class MapCodec<A> {
    /** The value this codec decodes to (a unit codec always gives the same one). */
    public abstract A decodeValue();

    public static <A> MapCodec<A> unit(A defaultValue) {
        return unit(() -> defaultValue);
    }

    public static <A> MapCodec<A> unit(Supplier<A> defaultValue) {
        return new MapCodec<>() {
            @Override
            public A decodeValue() {
                return defaultValue.get();
            }

            @Override
            public String toString() {
                return "UnitCodec[" + defaultValue.get() + "]";
            }
        };
    }
}

// Stand-in for Mojang DataFixerUpper: com.mojang.serialization.DynamicOps (only what the mod uses): how values of
// one format (NBT, JSON...) are built and read.
package com.mojang.serialization;

import java.util.List;
import java.util.Map;

public interface DynamicOps<T> {
    T empty();

    T createNumeric(Number value);

    default T createInt(int value) {
        return this.createNumeric(value);
    }

    default T createLong(long value) {
        return this.createNumeric(value);
    }

    default T createFloat(float value) {
        return this.createNumeric(value);
    }

    default T createDouble(double value) {
        return this.createNumeric(value);
    }

    default T createBoolean(boolean value) {
        // Booleans become int numerics here, while DataFixerUpper's default builds them through
        // createByte.
        return this.createNumeric(value ? 1 : 0);
    }

    T createString(String value);

    T createList(List<T> values);

    T createMap(Map<String, T> values);

    DataResult<Number> getNumberValue(T input);

    DataResult<String> getStringValue(T input);

    DataResult<List<T>> getList(T input);

    DataResult<Map<String, T>> getMap(T input);

    default DataResult<Boolean> getBooleanValue(T input) {
        return this.getNumberValue(input).map(n -> n.byteValue() != 0);
    }
}

// Stand-in for Forge 1.18.2: net.minecraftforge.common.capabilities.CapabilityToken (subclassed anonymously
// so the capability's type can be read from the generic superclass).
package net.minecraftforge.common.capabilities;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

public abstract class CapabilityToken<T> {
    /**
     * Reads the type argument by reflection; Forge fills this method in with a class transformer
     * instead.
     */
    protected final String getType() {
        Type type = this.getClass().getGenericSuperclass();
        if (type instanceof ParameterizedType parameterized) {
            Type argument = parameterized.getActualTypeArguments()[0];
            if (argument instanceof ParameterizedType nested) {
                argument = nested.getRawType();
            }
            if (argument instanceof Class<?> c) {
                return c.getName();
            }
            return argument.getTypeName();
        }
        throw new IllegalStateException("CapabilityToken must be subclassed with a type argument: " + this.getClass());
    }

    @Override
    public String toString() {
        return "CapabilityToken[" + this.getType() + "]";
    }
}

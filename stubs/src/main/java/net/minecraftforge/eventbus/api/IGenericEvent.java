// Stand-in for Forge 1.18.2: net.minecraftforge.eventbus.api.IGenericEvent.
package net.minecraftforge.eventbus.api;

import java.lang.reflect.Type;

public interface IGenericEvent<T> {
    Type getGenericType();
}

// Part of the host example: the global properties Mixin keeps (in Forge, the launcher's blackboard).
package net.minecraftforge.host;

import org.spongepowered.asm.service.IGlobalPropertyService;
import org.spongepowered.asm.service.IPropertyKey;

import java.util.HashMap;
import java.util.Map;

public class MixinHostProperties implements IGlobalPropertyService {
    private final Map<String, Key> keys = new HashMap<>();
    private final Map<IPropertyKey, Object> values = new HashMap<>();

    private record Key(String name) implements IPropertyKey {
    }

    @Override
    public synchronized IPropertyKey resolveKey(String name) {
        return this.keys.computeIfAbsent(name, Key::new);
    }

    @Override
    @SuppressWarnings("unchecked")
    public synchronized <T> T getProperty(IPropertyKey key) {
        return (T) this.values.get(key);
    }

    @Override
    public synchronized void setProperty(IPropertyKey key, Object value) {
        this.values.put(key, value);
    }

    @Override
    @SuppressWarnings("unchecked")
    public synchronized <T> T getProperty(IPropertyKey key, T defaultValue) {
        // A key explicitly set to null gives null, not the default, because getOrDefault falls
        // back only when the key is absent.
        return (T) this.values.getOrDefault(key, defaultValue);
    }

    @Override
    public synchronized String getPropertyString(IPropertyKey key, String defaultValue) {
        Object value = this.values.get(key);
        return value != null ? value.toString() : defaultValue;
    }
}

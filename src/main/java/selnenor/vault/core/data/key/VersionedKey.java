package selnenor.vault.core.data.key;

import selnenor.vault.core.IVersion;
import selnenor.vault.core.data.key.registry.KeyRegistry;

import java.util.Map;
import java.util.TreeMap;

import net.minecraft.resources.ResourceLocation;

/**
 * A key with an id whose value depends on the data version: with(version, value) sets the value
 * from that version on, until a later with replaces it. A key has no value for versions older than
 * its first with.
 */
public class VersionedKey<K extends VersionedKey<K, T, V>, T, V extends Enum<V> & IVersion<V>> {

    private final ResourceLocation id;
    private final TreeMap<V, T> values = new TreeMap<>();

    public VersionedKey(ResourceLocation id) {
        this.id = id;
    }

    /**
     * Builds an id from a name: a name with a namespace is taken as is, a bare name goes into the
     * mod's namespace.
     */
    protected static ResourceLocation idOf(String name) {
        return name.indexOf(':') >= 0 ? new ResourceLocation(name) : new ResourceLocation("the_vault", name);
    }

    public ResourceLocation getId() {
        return this.id;
    }

    @SuppressWarnings("unchecked")
    protected K self() {
        return (K) this;
    }

    public K with(V version, T value) {
        this.values.put(version, value);
        return this.self();
    }

    /**
     * The value in effect at the version, or null when the key does not exist yet in it.
     */
    public T get(V version) {
        Map.Entry<V, T> entry = this.values.floorEntry(version);
        return entry == null ? null : entry.getValue();
    }

    public boolean supports(V version) {
        return this.values.floorKey(version) != null;
    }

    /**
     * The value of the newest version this key registers.
     */
    /** The value per version, oldest version first. */
    public java.util.NavigableMap<V, T> getMap() {
        return java.util.Collections.unmodifiableNavigableMap(this.values);
    }

    public T getLatest() {
        return this.values.isEmpty() ? null : this.values.lastEntry().getValue();
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    public K register(KeyRegistry<? super K, ?, V> registry) {
        ((KeyRegistry) registry).register(this);
        return this.self();
    }

    @Override
    public boolean equals(Object other) {
        return this == other || other instanceof VersionedKey<?, ?, ?> key && key.getClass() == this.getClass() && key.id.equals(this.id);
    }

    @Override
    public int hashCode() {
        return this.id.hashCode();
    }

    @Override
    public String toString() {
        return this.id.toString();
    }
}

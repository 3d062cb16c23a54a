// Stand-in for Minecraft 1.18.2: net.minecraft.tags.TagKey (only what the mod uses).
package net.minecraft.tags;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class TagKey<T> {
    /**
     * Every key ever created stays interned here for the life of the class, whereas the game's
     * TagKey uses a weak interner, so keys no longer referenced can be collected there.
     */
    private static final Map<TagKey<?>, TagKey<?>> VALUES = new ConcurrentHashMap<>();

    public final ResourceKey<? extends Registry<T>> f_203867_;
    public final ResourceLocation f_203868_;

    private TagKey(ResourceKey<? extends Registry<T>> registry, ResourceLocation location) {
        this.f_203867_ = registry;
        this.f_203868_ = location;
    }

    @SuppressWarnings("unchecked")
    public static <T> TagKey<T> m_203882_(ResourceKey<? extends Registry<T>> registry, ResourceLocation location) {
        TagKey<T> key = new TagKey<>(registry, location);
        return (TagKey<T>) VALUES.computeIfAbsent(key, k -> k);
    }

    public ResourceKey<? extends Registry<T>> registry() {
        return this.f_203867_;
    }

    public ResourceLocation f_203868_() {
        return this.f_203868_;
    }

    public ResourceLocation location() {
        return this.f_203868_;
    }

    @Override
    public boolean equals(Object o) {
        return this == o || (o instanceof TagKey<?> other && this.f_203867_.equals(other.f_203867_) && this.f_203868_.equals(other.f_203868_));
    }

    @Override
    public int hashCode() {
        return 31 * this.f_203867_.hashCode() + this.f_203868_.hashCode();
    }

    @Override
    public String toString() {
        return "TagKey[" + this.f_203867_.m_135782_() + " / " + this.f_203868_ + "]";
    }
}

// Stand-in for Mojang authlib: com.mojang.authlib.GameProfile (only what the mod uses).
package com.mojang.authlib;

import java.util.Objects;
import java.util.UUID;

/**
 * Matches authlib's checks and equality on id and name, but toString here prints only those two,
 * not the properties authlib adds.
 */
public class GameProfile {
    private final UUID id;
    private final String name;
    private final com.mojang.authlib.properties.PropertyMap properties = new com.mojang.authlib.properties.PropertyMap();

    public GameProfile(UUID id, String name) {
        if (id == null && (name == null || name.isBlank())) {
            throw new IllegalArgumentException("Name and ID cannot both be blank");
        }
        this.id = id;
        this.name = name;
    }

    public UUID getId() {
        return this.id;
    }

    public String getName() {
        return this.name;
    }

    public com.mojang.authlib.properties.PropertyMap getProperties() {
        return this.properties;
    }

    public boolean isComplete() {
        return this.id != null && this.name != null && !this.name.isBlank();
    }

    @Override
    public boolean equals(Object o) {
        return this == o || o instanceof GameProfile other && Objects.equals(this.id, other.id) && Objects.equals(this.name, other.name);
    }

    @Override
    public int hashCode() {
        return Objects.hash(this.id, this.name);
    }

    @Override
    public String toString() {
        return "GameProfile[id=" + this.id + ",name=" + this.name + "]";
    }
}

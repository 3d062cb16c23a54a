/*
 * Holds a player's UUID and a name captured at creation, stored in NBT under the keys Id and Name.
 * Equality and hashing use only the id, so references with different stored names still match the
 * same player in sets and maps.
 */
package selnenor.vault.util;

import java.util.Objects;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.player.Player;

/**
 * A player's id and the name they had when it was taken.
 */
public class PlayerReference {

    private final UUID id;
    private final String name;

    public PlayerReference(UUID id, String name) {
        this.id = id;
        this.name = name;
    }

    public PlayerReference(Player player) {
        this(player.m_142081_(), player.m_7755_().getString());
    }

    /**
     * These keys must stay the same as the ones serialize writes, or saved references will no
     * longer load.
     */
    public PlayerReference(CompoundTag tag) {
        this(tag.m_128342_("Id"), tag.m_128461_("Name"));
    }

    public UUID getId() {
        return this.id;
    }

    public String getName() {
        return this.name;
    }

    public CompoundTag serialize() {
        CompoundTag tag = new CompoundTag();
        tag.m_128362_("Id", this.id);
        tag.m_128359_("Name", this.name);
        return tag;
    }

    @Override
    public boolean equals(Object o) {
        return this == o || o instanceof PlayerReference other && Objects.equals(this.id, other.id);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(this.id);
    }
}

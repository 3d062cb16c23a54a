package selnenor.vault.entity.entity.elite;

import java.util.UUID;
import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Silverfish;
import net.minecraft.world.level.Level;

/**
 * A scarab flung out of the sand by an elite husk. It remembers the husk that made it (by UUID),
 * so the husk can count and, when it dies, kill its own scarabs.
 */
public class ScarabEntity extends Silverfish {

    private static final String OWNER_TAG = "Owner";

    @Nullable
    private UUID owner;

    public ScarabEntity(EntityType<? extends Silverfish> type, Level level) {
        super(type, level);
    }

    public void setOwner(@Nullable UUID owner) {
        this.owner = owner;
    }

    @Nullable
    public UUID getOwner() {
        return this.owner;
    }

    @Override
    public void m_7380_(CompoundTag tag) {
        super.m_7380_(tag);
        if (this.owner != null) {
            tag.m_128362_(OWNER_TAG, this.owner);
        }
    }

    @Override
    public void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        this.owner = tag.m_128403_(OWNER_TAG) ? tag.m_128342_(OWNER_TAG) : null;
    }
}

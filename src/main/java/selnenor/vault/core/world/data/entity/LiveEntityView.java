/*
 * Gives predicates one handle on a live entity, its type id, scoreboard tags and NBT save, so
 * repeated tests on the same entity reuse the id string and the save snapshot instead of
 * rebuilding them.
 */
package selnenor.vault.core.world.data.entity;

import java.util.Set;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;

/**
 * View of a live entity. The type id and the full save are computed on first use and cached;
 * the scoreboard tags are read straight from the entity.
 */
public final class LiveEntityView {

    private final Entity entity;

    /**
     * Both caches stay null until their first read and are never reset, so a later getFullSave
     * still returns the entity as it was at the first call, while tags always reflect the entity's
     * current set.
     */
    private String typeId;
    private PartialCompoundNbt fullSave;

    public LiveEntityView(Entity entity) {
        this.entity = entity;
    }

    public Entity getEntity() {
        return this.entity;
    }

    public String getTypeId() {
        if (this.typeId == null) {
            this.typeId = EntityType.m_20613_(this.entity.m_6095_()).toString();
        }

        return this.typeId;
    }

    public Set<String> getScoreboardTags() {
        return this.entity.m_19880_();
    }

    public PartialCompoundNbt getFullSave() {
        if (this.fullSave == null) {
            this.fullSave = PartialCompoundNbt.of(this.entity);
        }

        return this.fullSave;
    }
}

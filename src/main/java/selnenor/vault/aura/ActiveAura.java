package selnenor.vault.aura;

import java.util.UUID;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/**
 * An aura given off by an entity: it follows the entity and lasts as long as it keeps being
 * provided (see {@link AuraManager}).
 */
public class ActiveAura {

    private final UUID sourceId;
    private final AuraConfig aura;
    private ResourceKey<Level> dimension;
    private Vec3 position;
    private int ticksLeft;

    public ActiveAura(Entity source, AuraConfig aura, int durationTicks) {
        this.sourceId = source.m_142081_();
        this.aura = aura;
        this.update(source, durationTicks);
    }

    void update(Entity source, int durationTicks) {
        this.dimension = source.f_19853_.m_46472_();
        this.position = source.m_20182_();
        this.ticksLeft = durationTicks;
    }

    boolean tick() {
        return --this.ticksLeft > 0;
    }

    public UUID getSourceId() {
        return this.sourceId;
    }

    public AuraConfig getAura() {
        return this.aura;
    }

    public Vec3 getPosition() {
        return this.position;
    }

    /**
     * Whether the entity stands within the aura's radius in the aura's dimension.
     */
    public boolean isAffected(Entity entity) {
        return entity.f_19853_.m_46472_().equals(this.dimension)
                && entity.m_20182_().m_82557_(this.position) <= (double) this.aura.getRadius() * this.aura.getRadius();
    }
}

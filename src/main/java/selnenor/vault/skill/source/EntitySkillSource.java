/*
 * Wraps an entity as a skill source. Type checks, the mana pool and the random all look at the
 * wrapped entity before the fields inherited from SkillSource. The chained setters narrow their
 * return type, so callers keep an EntitySkillSource after setPos or setMana.
 */
package selnenor.vault.skill.source;

import selnenor.vault.mana.Mana;
import selnenor.vault.mana.ManaPlayer;

import java.util.Optional;
import java.util.Random;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

/**
 * A skill source backed by an entity. A player pays from their own mana unless another pool was
 * set; the entity's random drives rolls.
 */
public class EntitySkillSource extends SkillSource {

    private final Entity entity;

    public EntitySkillSource(Entity entity) {
        this.entity = entity;
    }

    public Entity getEntity() {
        return this.entity;
    }

    @Override
    public <T> Optional<T> as(Class<T> type) {
        // Returns the entity itself cast to the requested type. A source over a ServerPlayer
        // therefore yields that player for as(ServerPlayer.class), and any other type gives empty.
        return type.isInstance(this.entity) ? Optional.of(type.cast(this.entity)) : Optional.empty();
    }

    @Override
    public Optional<ManaPlayer> getMana() {
        // An explicitly set pool wins over anything the entity offers.
        if (this.mana != null) {
            return Optional.of(this.mana);
        }

        if (this.entity instanceof ManaPlayer manaPlayer) {
            return Optional.of(manaPlayer);
        }

        return this.entity instanceof Player player ? Optional.of(Mana.of(player)) : Optional.empty();
    }

    @Override
    public Random getRandom() {
        // Living entities supply their own random. Other entities fall back to the source's own
        // Random field.
        return this.entity instanceof LivingEntity living ? living.m_21187_() : this.random;
    }

    @Override
    public EntitySkillSource setPos(net.minecraft.world.phys.Vec3 pos) {
        super.setPos(pos);
        return this;
    }

    @Override
    public EntitySkillSource setMana(ManaPlayer mana) {
        super.setMana(mana);
        return this;
    }

    @Override
    public EntitySkillSource copy() {
        // The copy points at the same entity, position, mana pool and Random object, so rolls on
        // either draw from one sequence.
        EntitySkillSource copy = new EntitySkillSource(this.entity);
        copy.pos = this.pos;
        copy.mana = this.mana;
        copy.random = this.random;
        return copy;
    }
}

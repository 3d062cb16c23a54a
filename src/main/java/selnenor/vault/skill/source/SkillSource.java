package selnenor.vault.skill.source;

import selnenor.vault.mana.ManaPlayer;

import java.util.Optional;
import java.util.Random;

import javax.annotation.Nullable;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

/**
 * Who or what a skill acts for: an entity (usually the player), with an optional position the
 * effect is centred on and an optional mana pool that pays for it. An empty source (for previews
 * and dry runs) has none of these.
 */
public class SkillSource {

    @Nullable
    protected Vec3 pos;
    @Nullable
    protected ManaPlayer mana;
    protected Random random = new Random();

    public SkillSource() {
    }

    public static SkillSource empty() {
        return new SkillSource();
    }

    public static EntitySkillSource of(Entity entity) {
        return new EntitySkillSource(entity);
    }

    /**
     * The source as the given type, when it is one.
     */
    public <T> Optional<T> as(Class<T> type) {
        return Optional.empty();
    }

    public Optional<Vec3> getPos() {
        return Optional.ofNullable(this.pos);
    }

    public SkillSource setPos(@Nullable Vec3 pos) {
        this.pos = pos;
        return this;
    }

    public Optional<ManaPlayer> getMana() {
        return Optional.ofNullable(this.mana);
    }

    public SkillSource setMana(@Nullable ManaPlayer mana) {
        this.mana = mana;
        return this;
    }

    public Random getRandom() {
        return this.random;
    }

    public SkillSource copy() {
        SkillSource copy = new SkillSource();
        copy.pos = this.pos;
        copy.mana = this.mana;
        copy.random = this.random;
        return copy;
    }
}

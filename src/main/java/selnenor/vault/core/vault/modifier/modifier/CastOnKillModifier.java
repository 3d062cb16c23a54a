/*
 * When an entity's drops event has a server player as the source entity in this vault's world, it
 * may fire one of that player's own instant abilities at the dead entity's position, using a
 * full-mana source. The checks run in order: attacker type, level check, world, target immunity,
 * filter, random roll. The listener is registered under the context UUID at highest priority, and
 * releaseServer removes it.
 */
package selnenor.vault.core.vault.modifier.modifier;

import com.google.gson.annotations.Expose;

import selnenor.vault.core.event.CommonEvents;
import selnenor.vault.core.vault.Vault;
import selnenor.vault.core.vault.modifier.spi.ModifierContext;
import selnenor.vault.core.vault.modifier.spi.VaultModifier;
import selnenor.vault.core.vault.modifier.spi.predicate.IModifierImmunity;
import selnenor.vault.core.world.data.entity.EntityPredicate;
import selnenor.vault.core.world.storage.VirtualWorld;
import selnenor.vault.mana.FullManaPlayer;
import selnenor.vault.skill.ability.effect.spi.core.InstantAbility;
import selnenor.vault.skill.base.SkillContext;
import selnenor.vault.skill.base.SpecializedSkill;
import selnenor.vault.skill.base.TieredSkill;
import selnenor.vault.skill.source.SkillSource;
import selnenor.vault.skill.tree.AbilityTree;
import selnenor.vault.world.data.PlayerAbilitiesData;

import java.util.Optional;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.eventbus.api.EventPriority;

public class CastOnKillModifier extends VaultModifier<CastOnKillModifier.Properties> {

    public CastOnKillModifier(ResourceLocation name, Properties properties, Display display) {
        super(name, properties, display);
        // Shows the chance as a whole percent of probability times scale; for example, 0.25 with
        // scale 1 shows 25, and the absolute value keeps it non-negative.
        this.setDescriptionFormatter((text, props, scale) -> text.formatted((int) Math.abs(props.getProbability() * scale * 100.0F)));
    }

    @Override
    public void initServer(VirtualWorld world, Vault vault, ModifierContext context) {
        CommonEvents.ENTITY_DROPS.register(context.getUUID(), EventPriority.HIGHEST, event -> {
            if (!(event.getSource().m_7639_() instanceof ServerPlayer attacker))
                return;

            if (attacker.m_183503_().m_5776_())
                return;

            if (attacker.f_19853_ != world)
                return;

            if (IModifierImmunity.of(event.getEntity()).test(this))
                return;

            if (!this.properties.filter.test(event.getEntity()))
                return;

            // nextFloat lies in [0, 1), so probability 0.25 fires on about a quarter of kills, 0
            // or less never fires, and 1 or more always fires.
            if (attacker.m_183503_().m_5822_().nextFloat() >= this.properties.probability)
                return;

            // Uses the attacker's own ability tree, so nothing happens if that player has no skill
            // under the configured id.
            AbilityTree tree = PlayerAbilitiesData.get(((ServerLevel) attacker.f_19853_)).getAbilities(attacker);
            this.resolve(tree).ifPresent(ability -> ability.onAction(SkillContext.of(attacker, SkillSource.of(attacker).setPos(event.getEntity().m_20182_()).setMana(FullManaPlayer.INSTANCE))));
        });
    }

    /**
     * Unwraps a specialization first, then a tier's child; mapping to null turns a non-instant
     * final skill into an empty Optional, as does a missing id.
     */
    public Optional<InstantAbility> resolve(AbilityTree tree) {
        return tree.getForId(this.properties.ability).map(skill -> {
            skill = skill instanceof SpecializedSkill specialized ? specialized.getSpecialization() : skill;
            skill = skill instanceof TieredSkill tiered ? tiered.getChild() : skill;
            return skill instanceof InstantAbility instant ? instant : null;
        });
    }

    @Override
    public void releaseServer(ModifierContext context) {
        // Drops the listener registered under the same context UUID in initServer.
        CommonEvents.ENTITY_DROPS.release(context.getUUID());
    }

    public static class Properties {
        @Expose
        private EntityPredicate filter;
        @Expose
        private String ability;
        @Expose
        private float probability;

        public Properties(EntityPredicate filter, String ability, float probability) {
            this.filter = filter;
            this.ability = ability;
            this.probability = probability;
        }

        public EntityPredicate getFilter() {
            return this.filter;
        }

        public String getAbility() {
            return this.ability;
        }

        public float getProbability() {
            return this.probability;
        }
    }
}

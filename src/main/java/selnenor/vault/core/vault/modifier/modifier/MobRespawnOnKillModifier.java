/*
 * Gives players' kills a chance to bring the slain mob back after a delay. On a death in this
 * vault's world, the handler filters for mobs tagged soul_shards that RisenMobs allows to rise and
 * that a server player killed. It rolls once with a chance scaled by the killer's live stacks,
 * then schedules respawn. respawn later rebuilds a mob of the same type at the death position and
 * marks it as risen.
 */
package selnenor.vault.core.vault.modifier.modifier;

import com.google.gson.annotations.Expose;

import selnenor.vault.core.event.CommonEvents;
import selnenor.vault.core.vault.NaturalSpawner;
import selnenor.vault.core.vault.Vault;
import selnenor.vault.core.vault.modifier.spi.ModifierContext;
import selnenor.vault.core.vault.modifier.spi.VaultModifier;
import selnenor.vault.core.world.storage.VirtualWorld;
import selnenor.vault.entity.RisenMobs;
import selnenor.vault.util.ServerScheduler;
import selnenor.vault.world.data.ServerVaults;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;

public class MobRespawnOnKillModifier extends VaultModifier<MobRespawnOnKillModifier.Properties> {
    private static final int DEFAULT_DELAY_TICKS = 40;

    public MobRespawnOnKillModifier(ResourceLocation id, Properties props, Display display) {
        super(id, props, display);
        // The formatter displays chance × stacks as a whole percent; for example, 0.15 × 2 gives
        // 30.
        this.setDescriptionFormatter((txt, prop, stacks) -> txt.formatted((int) Math.abs(prop.getChance() * stacks * 100.0F)));
    }

    @Override
    public void initServer(VirtualWorld world, Vault vault, ModifierContext context) {
        CommonEvents.ENTITY_DEATH.register(context.getUUID(), event -> {
            if (event.isCanceled()) return;

            LivingEntity killed = event.getEntityLiving();
            if (killed.f_19853_ != world) return;
            if (!killed.m_19880_().contains("soul_shards")) return;
            if (!RisenMobs.canRise(killed)) return;

            Entity rawSource = event.getSource().m_7639_();
            if (!(rawSource instanceof ServerPlayer killer)) return;
            // Only the first live stack handles a kill, so the roll happens once with the combined
            // chance rather than once per stack.
            if (!this.isFirstLiveStackFor(vault, context, killer.m_142081_())) return;

            // With three live stacks at 0.1 the roll must land below 0.3; a total of 1 or more
            // always passes.
            float totalChance = this.getLiveStacksFor(vault, killer.m_142081_()).count() * this.properties.getChance();
            if (world.m_5822_().nextFloat() >= totalChance) return;

            // Type and position are copied now because the dead entity is not reused when the task
            // runs.
            EntityType<?> type = killed.m_6095_();
            BlockPos deathPos = killed.m_142538_();
            ServerScheduler.INSTANCE.schedule(
                    this.properties.getDelayTicks(),
                    () -> respawn(world, type, deathPos)
            );
        });
    }

    private static void respawn(VirtualWorld world, EntityType<?> type, BlockPos deathPos) {
        // By the time the delay ends the vault may be gone or the position may fail m_46749_;
        // either case drops the respawn silently.
        if (ServerVaults.get(world).isEmpty()) return;
        if (!world.m_46749_(deathPos)) return;

        Entity created = type.m_20615_(world);
        if (!(created instanceof LivingEntity mob)) return;

        // Marked before placement, so the mob carries the mark from the moment NaturalSpawner
        // handles it.
        RisenMobs.markRisen(mob);
        NaturalSpawner.placeMob(world, mob, deathPos.m_123341_(), deathPos.m_123342_(), deathPos.m_123343_(), world.m_5822_());
    }

    public static class Properties {
        @Expose private final float chance;
        @Expose private final int delayTicks;

        public Properties(float chance, int delayTicks) {
            this.chance = chance;
            this.delayTicks = delayTicks;
        }

        public float getChance() { return this.chance; }

        public int getDelayTicks() {
            // Zero or negative delays fall back to 40 ticks.
            return this.delayTicks > 0 ? this.delayTicks : DEFAULT_DELAY_TICKS;
        }
    }
}

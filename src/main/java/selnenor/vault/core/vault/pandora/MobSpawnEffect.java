/*
 * Spawns a configured number of mobs of one entity type at random points around the given
 * position. Before each mob is created, its point is moved upward by the loop below. If
 * targetPlayer is set, each result that is a Mob gets the triggering player through m_6710_.
 * Config stores the entity type by registry name, together with the count, radius and flag, and
 * round-trips them through JSON and NBT under type "spawn_mobs".
 */
package selnenor.vault.core.vault.pandora;

import com.google.gson.JsonObject;

import java.util.Random;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraftforge.registries.ForgeRegistries;

public class MobSpawnEffect extends PandoraEffect<MobSpawnEffect.Config> 
{
    public MobSpawnEffect(Config config) 
    {
        super(config);
    }

    @Override
    public void execute(Level level, BlockPos pos, Player player) 
    {
        // Nothing spawns when level.f_46443_ is true. Any level that passes this check but is not
        // a ServerLevel makes the cast below throw ClassCastException.
        if (level.f_46443_) 
        {
            return;
        }

        Random random = level.m_5822_();
        EntityType<?> entityType = config.entityType;

        for (int i = 0; i < config.count; i++) 
        {
            // Calculate a random spawn position
            double offsetX = (random.nextDouble() - 0.5) * config.spawnRadius * 2;
            double offsetZ = (random.nextDouble() - 0.5) * config.spawnRadius * 2;
            // Offsets truncate toward zero, and Y starts at pos's own height. With spawnRadius 3.0
            // and draws 0.1 and 0.6, offsetX is -0.4 * 6 = -2.4, which becomes -2, and offsetZ is
            // 0.6, which becomes 0.
            BlockPos spawnPos = pos.m_142082_((int) offsetX, 0, (int) offsetZ);

            // Move up until an air block or the build height is reached
            while (!level.m_8055_(spawnPos).m_60795_() && spawnPos.m_123342_() < level.m_151558_()) 
            {
                // Each step replaces spawnPos with spawnPos.m_7494_(). The Y bound in the
                // condition ends the loop even in a column that never qualifies, and the mob then
                // spawns at that top position.
                spawnPos = spawnPos.m_7494_();
            }

            // Create and spawn the mob
            Entity entity = entityType.m_20592_(
                (ServerLevel) level,
                null,
                null,
                spawnPos,
                MobSpawnType.TRIGGERED,
                true,
                false
            );

            // If the entity is a mob and targetPlayer is true, set its target to the player
            if (entity instanceof Mob mob && config.targetPlayer) 
            {
                // Entities that are not Mob instances are never targeted, even when targetPlayer
                // is true.
                mob.m_6710_(player);
            }
        }
    }

    public static class Config extends PandoraEffect.Config<MobSpawnEffect> 
    {
        /**
         * Must be set before execute or either write runs, because all of them dereference it.
         */
        private EntityType<?> entityType;
        private int count;
        private double spawnRadius;
        private boolean targetPlayer;

        @Override
        public MobSpawnEffect build() 
        {
            return new MobSpawnEffect(this);
        }

        @Override
        protected void write(JsonObject object) 
        {
            object.addProperty("type", "spawn_mobs");
            // Saved as its registry name string so that read can resolve it again through
            // ForgeRegistries.ENTITIES.
            object.addProperty("entityType", this.entityType.getRegistryName().toString());
            object.addProperty("count", this.count);
            object.addProperty("spawnRadius", this.spawnRadius);
            object.addProperty("targetPlayer", this.targetPlayer);
        }

        @Override
        protected void read(JsonObject object) 
        {
            this.entityType = ForgeRegistries.ENTITIES.getValue(new ResourceLocation(object.get("entityType").getAsString()));
            this.count = object.get("count").getAsInt();
            this.spawnRadius = object.get("spawnRadius").getAsDouble();
            this.targetPlayer = object.get("targetPlayer").getAsBoolean();
        }

        @Override
        protected void write(CompoundTag object) 
        {
            object.m_128359_("type", "spawn_mobs");
            object.m_128359_("entityType", this.entityType.getRegistryName().toString());
            object.m_128405_("count", this.count);
            object.m_128347_("spawnRadius", this.spawnRadius);
            object.m_128379_("targetPlayer", this.targetPlayer);
        }

        @Override
        protected void read(CompoundTag object) 
        {
            this.entityType = ForgeRegistries.ENTITIES.getValue(new ResourceLocation(object.m_128461_("entityType")));
            this.count = object.m_128451_("count");
            // spawnRadius stays a double in both formats, so fractional radii survive a round
            // trip.
            this.spawnRadius = object.m_128459_("spawnRadius");
            this.targetPlayer = object.m_128471_("targetPlayer");
        }
    }
}

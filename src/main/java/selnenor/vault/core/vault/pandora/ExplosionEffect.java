/*
 * Spawns a burst of primed TNT around the given block. Each TNT gets the configured fuse and a
 * random launch velocity scaled by spread. Config defaults to 8 TNT, 40 fuse ticks and a spread of
 * 1.0, and serialises these under type "explosion" to both JSON and NBT. Unlike the anvil and mob
 * effects, execute has no early return on level.f_46443_.
 */
package selnenor.vault.core.vault.pandora;

import com.google.gson.JsonObject;

import java.util.Random;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.item.PrimedTnt;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

public class ExplosionEffect extends PandoraEffect<ExplosionEffect.Config> 
{
    public ExplosionEffect(Config config) 
    {
        super(config);
    }

    @Override
    public void execute(Level level, BlockPos pos, Player breaker) 
    {
        // All TNT starts at the centre of spawnPos: 0.5 is added on each axis in the constructor
        // call below.
        BlockPos spawnPos = pos.m_7494_();
        Random rnd = level.f_46441_;

        for (int i = 0; i < config.amount; i++) 
        {
            // breaker is passed to PrimedTnt as the entity responsible for the explosion.
            PrimedTnt tnt = new PrimedTnt(level, spawnPos.m_123341_() + 0.5, spawnPos.m_123342_() + 0.5, spawnPos.m_123343_() + 0.5, breaker);
            tnt.m_20049_("spew_tnt");
            tnt.m_32085_(config.fuseTicks);

            // Horizontal components are uniform in [-spread, spread), and the vertical one is in
            // [0, spread), so no TNT is launched downward. With spread 1.0 and draws 0.75, 0.3 and
            // 0.1, the velocity is (0.5, 0.3, -0.8).
            double vx = (rnd.nextDouble() - 0.5) * 2 * config.spread;
            double vy = rnd.nextDouble() * config.spread;
            double vz = (rnd.nextDouble() - 0.5) * 2 * config.spread;
            tnt.m_20334_(vx, vy, vz);

            level.m_7967_(tnt);
        }
    }

    public static class Config extends PandoraEffect.Config<ExplosionEffect> 
    {
        /**
         * These defaults apply only to a Config built in code. Both read overloads overwrite all
         * three fields.
         */
        public int amount = 8;
        public int fuseTicks = 40;
        public float spread = 1.0F;

        @Override
        public ExplosionEffect build() 
        {
            return new ExplosionEffect(this);
        }

        @Override
        protected void write(JsonObject json) 
        {
            json.addProperty("type", "explosion");
            json.addProperty("amount", this.amount);
            json.addProperty("fuseTicks", this.fuseTicks);
            json.addProperty("spread", this.spread);
        }

        @Override
        protected void read(JsonObject json) 
        {
            this.amount = json.get("amount").getAsInt();
            this.fuseTicks = json.get("fuseTicks").getAsInt();
            // spread stays a float in both formats, matching the float write calls.
            this.spread = json.get("spread").getAsFloat();
        }

        @Override
        protected void write(CompoundTag nbt) 
        {
            nbt.m_128359_("type", "explosion");
            nbt.m_128405_("amount", this.amount);
            nbt.m_128405_("fuseTicks", this.fuseTicks);
            nbt.m_128350_("spread", this.spread);
        }

        @Override
        protected void read(CompoundTag nbt) 
        {
            this.amount = nbt.m_128451_("amount");
            this.fuseTicks = nbt.m_128451_("fuseTicks");
            this.spread = nbt.m_128457_("spread");
        }
    }
}

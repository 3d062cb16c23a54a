/*
 * Drops a configurable number of anvils as falling block entities around the player who triggered
 * the effect. Each anvil gets a random horizontal offset inside a square of half-width radius and
 * sits at a fixed height relative to the player's block position. The pos argument to execute is
 * not used. Config holds three integers and round-trips them through JSON and NBT under matching
 * keys. It tags both forms with type "anvil_rain" so that PandoraEffect.Serializer and
 * Config.fromNBT can pick its constructor.
 */
package selnenor.vault.core.vault.pandora;

import com.google.gson.JsonObject;

import java.util.Random;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.item.FallingBlockEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;

public class AnvilRainEffect extends PandoraEffect<AnvilRainEffect.Config> 
{
    public AnvilRainEffect(Config config) 
    {
        super(config);
    }

    @Override
    public void execute(Level level, BlockPos pos, Player player) 
    {
        // Returns without spawning anything when level.f_46443_ is true.
        if (level.f_46443_) 
        {
            return;
        }

        Random random = level.m_5822_();
        for (int i = 0; i < config.anvilCount; i++) 
        {
            // Each offset is uniform in [-radius, radius). With radius 4 and a draw of 0.9, the
            // offset is 0.4 * 8 = 3.2, and the int cast below truncates it to 3. Truncation toward
            // zero turns everything between -1 and 1 into 0, so the player's own column comes up
            // more often than the others.
            double offsetX = (random.nextDouble() - 0.5) * config.radius * 2;
            double offsetZ = (random.nextDouble() - 0.5) * config.radius * 2;
            // height is added to the player's Y, so the drop height is relative to the player and
            // not absolute.
            BlockPos anvilPos = player.m_142538_().m_142082_((int) offsetX, config.height, (int) offsetZ);

            // Each iteration creates and adds its own entity. An anvilCount of zero or less spawns
            // none.
            FallingBlockEntity anvil = FallingBlockEntity.m_201971_(level, anvilPos, Blocks.f_50322_.m_49966_());
            level.m_7967_(anvil);
        }
    }

    public static class Config extends PandoraEffect.Config<AnvilRainEffect> 
    {
        private int anvilCount;
        private int radius;
        private int height;

        @Override
        public AnvilRainEffect build() 
        {
            return new AnvilRainEffect(this);
        }

        @Override
        protected void write(JsonObject object) 
        {
            object.addProperty("type", "anvil_rain");
            object.addProperty("anvilCount", this.anvilCount);
            object.addProperty("radius", this.radius);
            object.addProperty("height", this.height);
        }

        @Override
        protected void read(JsonObject object) 
        {
            // All three keys are required: a missing key makes get return null, and getAsInt then
            // throws NullPointerException.
            this.anvilCount = object.get("anvilCount").getAsInt();
            this.radius = object.get("radius").getAsInt();
            this.height = object.get("height").getAsInt();
        }

        @Override
        protected void write(CompoundTag object) 
        {
            object.m_128359_("type", "anvil_rain");
            object.m_128405_("anvilCount", this.anvilCount);
            object.m_128405_("radius", this.radius);
            object.m_128405_("height", this.height);
        }

        @Override
        protected void read(CompoundTag object) 
        {
            this.anvilCount = object.m_128451_("anvilCount");
            this.radius = object.m_128451_("radius");
            this.height = object.m_128451_("height");
        }
    }
}

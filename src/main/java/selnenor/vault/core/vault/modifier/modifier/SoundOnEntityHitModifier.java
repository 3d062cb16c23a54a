/*
 * Plays a configured sound to a player each time they damage a mob, through the vault's sound
 * component. The damage listener lets the sound through only for a mob and a server player that
 * are both in this world. The player must also be a vault listener, match the context target if
 * there is one, and hit a mob not immune to this modifier. Properties looks up the sound event in
 * the Forge registry once and falls back to defaults for volume, pitch and sound source.
 * releaseServer removes the listener with the same context UUID that initServer registered it
 * under.
 */
package selnenor.vault.core.vault.modifier.modifier;

import com.google.gson.annotations.Expose;

import selnenor.vault.VaultMod;
import selnenor.vault.core.event.CommonEvents;
import selnenor.vault.core.vault.Vault;
import selnenor.vault.core.vault.modifier.spi.ModifierContext;
import selnenor.vault.core.vault.modifier.spi.VaultModifier;
import selnenor.vault.core.vault.modifier.spi.predicate.IModifierImmunity;
import selnenor.vault.core.world.storage.VirtualWorld;

import java.util.Locale;

import javax.annotation.Nullable;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraftforge.registries.ForgeRegistries;

public class SoundOnEntityHitModifier extends VaultModifier<SoundOnEntityHitModifier.Properties>
{
    public SoundOnEntityHitModifier(ResourceLocation id, Properties properties, Display display)
    {
        super(id, properties, display);
    }

    @Override
    public void initServer(VirtualWorld world, Vault vault, ModifierContext context)
    {
        CommonEvents.ENTITY_DAMAGE.register(context.getUUID(), event -> {
            // Damage that another handler has already canceled makes no sound.
            if (event.isCanceled())
            {
                return;
            }

            LivingEntity target = event.getEntityLiving();
            if (!(target instanceof Mob))
            {
                return;
            }

            // Both the mob and the attacker must be in this modifier's world, so hits in other
            // worlds are ignored.
            if (target.f_19853_ != world)
            {
                return;
            }

            // Only damage whose m_7639_ result is a ServerPlayer goes on. Other attackers, or
            // none, end here.
            Entity attacker = event.getSource().m_7639_();
            if (!(attacker instanceof ServerPlayer player))
            {
                return;
            }

            if (player.f_19853_ != world)
            {
                return;
            }

            if (!vault.get(Vault.LISTENERS).contains(player.m_142081_()))
            {
                return;
            }

            // When the context names a target, only that player triggers the sound.
            if (context.hasTarget() && !context.getTarget().equals(player.m_142081_()))
            {
                return;
            }

            if (IModifierImmunity.of(target).test(this))
            {
                return;
            }

            SoundEvent sound = this.properties.getSound();
            // An unresolved sound stays cached as null, so this warning repeats on every
            // qualifying hit without a new registry lookup.
            if (sound == null)
            {
                VaultMod.LOGGER.warn("SoundEntityHitModifier '{}' could not resolve sound '{}'", this.getId(), this.properties.getSoundId());
                return;
            }

            SoundSource source = this.properties.getSoundSource();
            // The sound is sent only to the attacking player, using the configured category,
            // volume and pitch.
            vault.get(Vault.SOUND).playForPlayer(
                world,
                player.m_142081_(),
                sound.m_11660_(),
                source,
                this.properties.getVolume(),
                this.properties.getPitch()
            );
        });
    }

    @Override
    public void releaseServer(ModifierContext context)
    {
        CommonEvents.ENTITY_DAMAGE.release(context.getUUID());
    }

    public static class Properties
    {
        @Expose
        private ResourceLocation sound;
        @Expose
        private float volume;
        @Expose
        private float pitch;
        @Expose
        private String soundSource;

        /**
         * Keeps "not looked up yet" separate from "looked up and not found", so a missing sound is
         * not searched again.
         */
        private transient boolean soundResolved;
        @Nullable private transient SoundEvent cachedSound;

        public Properties(ResourceLocation sound, float volume, float pitch, String soundSource)
        {
            this.sound = sound;
            this.volume = volume;
            this.pitch = pitch;
            this.soundSource = soundSource;
        }

        public ResourceLocation getSoundId()
        {
            return this.sound;
        }

        /**
         * Zero or negative values fall back to 1.0. For example, 0 gives 1.0 while 0.5 stays 0.5.
         * Pitch below uses the same rule.
         */
        public float getVolume()
        {
            return this.volume <= 0.0F ? 1.0F : this.volume;
        }

        public float getPitch()
        {
            return this.pitch <= 0.0F ? 1.0F : this.pitch;
        }

        /**
         * Matching ignores case because of toUpperCase(Locale.ROOT), so "players" gives PLAYERS. A
         * null, empty or unknown name gives HOSTILE, and an unknown name also logs a warning on
         * every call.
         */
        public SoundSource getSoundSource()
        {
            if (this.soundSource == null || this.soundSource.isEmpty())
            {
                return SoundSource.HOSTILE;
            }

            try
            {
                return SoundSource.valueOf(this.soundSource.toUpperCase(Locale.ROOT));
            }
            catch (IllegalArgumentException e)
            {
                VaultMod.LOGGER.warn("Unknown sound source '{}'", this.soundSource);
                return SoundSource.HOSTILE;
            }
        }

        @Nullable
        public SoundEvent getSound()
        {
            // The flag is set before the lookup, so a null result is cached too and the registry
            // is asked only once.
            if (!this.soundResolved)
            {
                this.soundResolved = true;
                if (this.sound != null)
                {
                    this.cachedSound = ForgeRegistries.SOUND_EVENTS.getValue(this.sound);
                }
                if (this.cachedSound == null && this.sound != null)
                {
                    VaultMod.LOGGER.warn("Unable to resolve sound event '{}'", this.sound);
                }
            }
            return this.cachedSound;
        }
    }
}

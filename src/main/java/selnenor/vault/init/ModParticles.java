/*
 * Declares the mod's particle types as deferred registry entries and, on the client, binds most of
 * them to the providers that build their particles. Every entry goes through PARTICLES. Plain
 * types go through simple, while IMPLODE and TOTEM_FOUNTAIN carry options and so are built as
 * ParticleType subclasses with their own deserializer and codec. No type exists until register has
 * hooked PARTICLES onto the mod bus and the registry event has fired; Factories reads the fields
 * with get() only inside its own event handler.
 */
package selnenor.vault.init;

import selnenor.vault.VaultMod;
import selnenor.vault.client.particles.AbsorbingParticle;
import selnenor.vault.client.particles.ArcaneParticle;
import selnenor.vault.client.particles.ColoredParticleOptions;
import selnenor.vault.client.particles.DragonBreathParticle;
import selnenor.vault.client.particles.FireballParticle;
import selnenor.vault.client.particles.FloatingAltarItemParticle;
import selnenor.vault.client.particles.GreedCoinParticle;
import selnenor.vault.client.particles.GreedFlameParticle;
import selnenor.vault.client.particles.GridGatewayParticle;
import selnenor.vault.client.particles.HealParticle;
import selnenor.vault.client.particles.HeartParticle;
import selnenor.vault.client.particles.LightningOrbParticle;
import selnenor.vault.client.particles.LuckyHitDrainParticle;
import selnenor.vault.client.particles.LuckyHitSweepingParticle;
import selnenor.vault.client.particles.ShockedParticle;
import selnenor.vault.client.particles.SphericalParticleOptions;
import selnenor.vault.client.particles.StormCloudParticle;
import selnenor.vault.client.particles.TotemFountainParticle;
import selnenor.vault.client.particles.WhitePixelSprite;

import com.mojang.serialization.Codec;

import net.minecraft.client.Minecraft;
import net.minecraft.client.particle.ParticleEngine;
import net.minecraft.core.particles.ParticleType;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ParticleFactoryRegisterEvent;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

/**
 * The mod's particle types, each under the id made of its field name in lower case. The types are
 * made when the particle type registry event fires on the mod bus PARTICLES was registered to
 * (see register). On the client, Factories gives each type that has a particle class its provider.
 */
public class ModParticles {
    /**
     * Declared before every entry because static fields initialise top to bottom and each simple
     * call below registers on this object. Moved lower, it would still be null when those calls
     * run.
     */
    public static final DeferredRegister<ParticleType<?>> PARTICLES = DeferredRegister.create(ForgeRegistries.PARTICLE_TYPES, VaultMod.MOD_ID);

    /**
     * Each field holds a handle whose value is made later by its supplier, so calling get() before
     * the registry event has filled it fails.
     */
    public static final RegistryObject<SimpleParticleType> ABSORBING = simple("absorbing");
    public static final RegistryObject<SimpleParticleType> ARCANE = simple("arcane");
    public static final RegistryObject<SimpleParticleType> ARCANE_BEAM = simple("arcane_beam");
    public static final RegistryObject<SimpleParticleType> ARCANE_RAIL = simple("arcane_rail");
    public static final RegistryObject<SimpleParticleType> BOSS_RUNE_CORE = simple("boss_rune_core");
    public static final RegistryObject<SimpleParticleType> BOSS_RUNE_CORE_CONSUME = simple("boss_rune_core_consume");
    public static final RegistryObject<SimpleParticleType> CHAINING = simple("chaining");
    public static final RegistryObject<SimpleParticleType> CHARGED_BOLT = simple("charged_bolt");
    public static final RegistryObject<SimpleParticleType> CLOUD_EFFECT = simple("cloud_effect");
    public static final RegistryObject<SimpleParticleType> DEPTH_FIREWORK = simple("depth_firework");
    public static final RegistryObject<SimpleParticleType> DRAGON_BREATH_CORE = simple("dragon_breath_core");
    public static final RegistryObject<SimpleParticleType> ENDER_ANCHOR = simple("ender_anchor");
    public static final RegistryObject<SimpleParticleType> FIREBALL_CLOUD = simple("fireball_cloud");
    public static final RegistryObject<SimpleParticleType> FLOATING_ALTAR_ITEM = simple("floating_altar_item");
    public static final RegistryObject<SimpleParticleType> GREED_COIN = simple("greed_coin");
    public static final RegistryObject<SimpleParticleType> GREED_FLAME = simple("greed_flame");
    public static final RegistryObject<SimpleParticleType> GRID_GATEWAY = simple("grid_gateway");
    public static final RegistryObject<SimpleParticleType> HEAL = simple("heal");
    public static final RegistryObject<SimpleParticleType> HEART = simple("heart");
    /**
     * A type with options cannot be a SimpleParticleType, so this anonymous subclass passes the
     * options' DESERIALIZER to the constructor and supplies a codec as well. The false flag is the
     * same one simple passes.
     */
    public static final RegistryObject<ParticleType<SphericalParticleOptions>> IMPLODE = PARTICLES.register("implode", () -> new ParticleType<SphericalParticleOptions>(false, SphericalParticleOptions.DESERIALIZER) {
        @Override
        public Codec<SphericalParticleOptions> m_7652_() {
            // The codec is built from this type instance, the one the registry will hold.
            return SphericalParticleOptions.codec(this);
        }
    });
    public static final RegistryObject<SimpleParticleType> LIGHTNING_ORB = simple("lightning_orb");
    public static final RegistryObject<SimpleParticleType> LUCKY_HIT_MANA = simple("lucky_hit_mana");
    public static final RegistryObject<SimpleParticleType> LUCKY_HIT_VORTEX = simple("lucky_hit_vortex");
    public static final RegistryObject<SimpleParticleType> NOVA = simple("nova");
    public static final RegistryObject<SimpleParticleType> NOVA_CLOUD = simple("nova_cloud");
    public static final RegistryObject<SimpleParticleType> NOVA_DOT = simple("nova_dot");
    public static final RegistryObject<SimpleParticleType> NOVA_SPEED = simple("nova_speed");
    public static final RegistryObject<SimpleParticleType> NOVA_WAVE = simple("nova_wave");
    public static final RegistryObject<SimpleParticleType> PORTAL_EMBER = simple("portal_ember");
    public static final RegistryObject<SimpleParticleType> ROYALE_PILLAR = simple("royale_pillar");
    public static final RegistryObject<SimpleParticleType> ROYALE_PILLAR_CONSUME = simple("royale_pillar_consume");
    public static final RegistryObject<SimpleParticleType> SHOCKED = simple("shocked");
    public static final RegistryObject<SimpleParticleType> STORM_CLOUD = simple("storm_cloud");
    public static final RegistryObject<ParticleType<ColoredParticleOptions>> TOTEM_FOUNTAIN = PARTICLES.register("totem_fountain", () -> new ParticleType<ColoredParticleOptions>(false, ColoredParticleOptions.DESERIALIZER) {
        @Override
        public Codec<ColoredParticleOptions> m_7652_() {
            return ColoredParticleOptions.codec(this);
        }
    });
    public static final RegistryObject<SimpleParticleType> WHITE_PIXEL = simple("white_pixel");
    public static final RegistryObject<SimpleParticleType> YELLOW_FLAME = simple("yellow_flame");

    /**
     * Registers a supplier rather than a type, so each SimpleParticleType is only constructed when
     * the registry event runs; the fields keep the returned handle.
     */
    private static RegistryObject<SimpleParticleType> simple(String name) {
        return PARTICLES.register(name, () -> new SimpleParticleType(false));
    }

    /** Hooks the particle types onto the mod event bus; VaultMod calls it while being built. */
    public static void register(IEventBus modBus) {
        // Must run before the mod bus fires its particle type registry event. If it never runs, no
        // entry is created and every field's get() fails.
        PARTICLES.register(modBus);
    }

    /**
     * Forge finds this class through its annotation and subscribes it to the mod bus on the client
     * only, so a server never runs this handler or needs the particle classes it names.
     */
    @Mod.EventBusSubscriber(modid = VaultMod.MOD_ID, bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
    public static class Factories {
        @SubscribeEvent
        public static void registerFactories(ParticleFactoryRegisterEvent event) {
            // Each call below ties one type to a function that receives the type's sprite set and
            // returns the provider the engine uses to create that type's particles. Types not
            // named below get no provider from this method.
            ParticleEngine engine = Minecraft.m_91087_().f_91061_;
            // The three arcane types share one factory class and differ only in the
            // ArcaneParticle.Look passed with the sprite set; for example, ARCANE_RAIL gets
            // Look.RAIL.
            engine.m_107381_(ARCANE.get(), sprites -> new ArcaneParticle.Factory(sprites, ArcaneParticle.Look.ARCANE_SPARK));
            engine.m_107381_(ARCANE_RAIL.get(), sprites -> new ArcaneParticle.Factory(sprites, ArcaneParticle.Look.RAIL));
            engine.m_107381_(ARCANE_BEAM.get(), sprites -> new ArcaneParticle.Factory(sprites, ArcaneParticle.Look.ARCANE_BEAM));
            engine.m_107381_(DRAGON_BREATH_CORE.get(), DragonBreathParticle.Provider::new);
            engine.m_107381_(GREED_COIN.get(), GreedCoinParticle.Factory::new);
            engine.m_107381_(GREED_FLAME.get(), GreedFlameParticle.Factory::new);
            engine.m_107381_(HEAL.get(), HealParticle.Provider::new);
            engine.m_107381_(HEART.get(), HeartParticle.Provider::new);
            engine.m_107381_(LIGHTNING_ORB.get(), LightningOrbParticle.Factory::new);
            // LUCKY_HIT_VORTEX is drawn by LuckyHitSweepingParticle, and LUCKY_HIT_MANA further
            // down by LuckyHitDrainParticle, so type names and particle class names do not match
            // one to one.
            engine.m_107381_(LUCKY_HIT_VORTEX.get(), LuckyHitSweepingParticle.Provider::new);
            // TOTEM_FOUNTAIN is typed on ColoredParticleOptions, so the provider built here has to
            // accept that options type for the call to compile.
            engine.m_107381_(TOTEM_FOUNTAIN.get(), TotemFountainParticle.Provider::new);
            engine.m_107381_(ABSORBING.get(), AbsorbingParticle.Provider::new);
            engine.m_107381_(FIREBALL_CLOUD.get(), FireballParticle.Provider::new);
            engine.m_107381_(FLOATING_ALTAR_ITEM.get(), FloatingAltarItemParticle.Provider::new);
            engine.m_107381_(GRID_GATEWAY.get(), GridGatewayParticle.Provider::new);
            engine.m_107381_(SHOCKED.get(), ShockedParticle.Provider::new);
            engine.m_107381_(LUCKY_HIT_MANA.get(), LuckyHitDrainParticle.Provider::new);
            engine.m_107381_(STORM_CLOUD.get(), StormCloudParticle.Provider::new);
            // WhitePixelSprite::capture has the same shape as the provider constructors: it takes
            // the sprite set and returns the provider for WHITE_PIXEL.
            engine.m_107381_(WHITE_PIXEL.get(), WhitePixelSprite::capture);
        }
    }
}

package selnenor.vault.gear.trinket;

import com.google.gson.JsonArray;
import com.google.gson.annotations.Expose;

import selnenor.vault.config.TrinketConfig;
import selnenor.vault.core.vault.challenge.curse.ChallengeCurseHelper;
import selnenor.vault.gear.attribute.VaultGearAttributeInstance;
import selnenor.vault.gear.attribute.VaultGearModifier;
import selnenor.vault.gear.attribute.config.ConfigurableAttributeGenerator;
import selnenor.vault.gear.attribute.type.VaultGearAttributeType;
import selnenor.vault.gear.reader.VaultGearModifierReader;
import selnenor.vault.init.ModConfigs;
import selnenor.vault.integration.curios.VaultCuriosSlots;
import selnenor.vault.item.gear.VaultUsesHelper;

import java.util.Random;

import javax.annotation.Nullable;

import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.TextComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

/**
 * What a trinket does while worn, known by its registry name (the key of its entry in the trinket
 * config and in TrinketEffectRegistry). The hooks get the worn trinket stack, or null when the
 * effect comes from a prestige power rather than an item.
 */
public abstract class TrinketEffect<C extends TrinketEffect.Config> {
    private final ResourceLocation name;
    @Nullable
    private C config;

    protected TrinketEffect(ResourceLocation name) {
        this.name = name;
    }

    public ResourceLocation getRegistryName() {
        return this.name;
    }

    public abstract Class<C> getConfigClass();

    public abstract C getDefaultConfig();

    /** The effect's settings: its default config, made once. */
    public C getConfig() {
        if (this.config == null) {
            this.config = this.getDefaultConfig();
        }
        return this.config;
    }

    /** Name, text, colour, weight and uses of this trinket in the trinket config, or null when it has no entry. */
    @Nullable
    public TrinketConfig.Trinket getTrinketConfig() {
        return ModConfigs.TRINKET == null || ModConfigs.TRINKET.TRINKETS == null ? null : ModConfigs.TRINKET.TRINKETS.get(this.getRegistryName());
    }

    /**
     * A trinket works while a challenge curse has not switched it off for the player and, when it
     * is an item, while the item has uses left.
     */
    public boolean isUsable(@Nullable ItemStack trinket, Player player) {
        if (ChallengeCurseHelper.isTrinketDisabled(player.m_142081_(), this.getRegistryName())) {
            return false;
        }
        return trinket == null || VaultUsesHelper.hasUsesLeft(trinket);
    }

    public void onEquip(LivingEntity entity, @Nullable ItemStack stack) {
    }

    public void onUnEquip(LivingEntity entity, @Nullable ItemStack stack) {
    }

    public void onWornTick(LivingEntity entity, @Nullable ItemStack stack) {
    }

    /** Stored on gear by registry name; an unknown name reads back as null. */
    public static VaultGearAttributeType<TrinketEffect<?>> type() {
        VaultGearAttributeType<ResourceLocation> ids = VaultGearAttributeType.identifierType();
        return VaultGearAttributeType.of((buf, effect) -> ids.writeValue(buf, effect.getRegistryName()),
                buf -> TrinketEffectRegistry.getEffect(ids.readValue(buf)),
                (buf, effect) -> ids.netWrite(buf, effect.getRegistryName()),
                buf -> TrinketEffectRegistry.getEffect(ids.netRead(buf)),
                effect -> ids.serialize(effect.getRegistryName()),
                tag -> TrinketEffectRegistry.getEffect(ids.nbtRead(tag)),
                effect -> ids.nbtWrite(effect.getRegistryName()));
    }

    public static Generator generator() {
        return new Generator();
    }

    public static Reader reader() {
        return new Reader();
    }

    /** Configured with the id of a registered effect, which is the value given. */
    public static class Generator extends ConfigurableAttributeGenerator<TrinketEffect<?>, ResourceLocation> {
        @Override
        public Class<ResourceLocation> getConfigurationObjectClass() {
            return ResourceLocation.class;
        }

        @Override
        public TrinketEffect<?> generateRandomValue(ResourceLocation object, Random random) {
            return TrinketEffectRegistry.getEffect(object);
        }
    }

    /** Shows the trinket's configured name in its configured colour. */
    public static class Reader extends VaultGearModifierReader<TrinketEffect<?>> {
        public Reader() {
            super("Trinket", 0xFFFFFF);
        }

        @Nullable
        @Override
        public MutableComponent getDisplay(VaultGearAttributeInstance<TrinketEffect<?>> instance, VaultGearModifier.AffixType type) {
            return this.getValueDisplay(instance.getValue());
        }

        @Nullable
        @Override
        public MutableComponent getValueDisplay(TrinketEffect<?> value) {
            if (value == null) {
                return null;
            }
            TrinketConfig.Trinket config = value.getTrinketConfig();
            if (config == null) {
                return new TextComponent(value.getRegistryName().toString());
            }
            MutableComponent name = new TextComponent(config.getName());
            return config.getComponentColor() == null ? name : name.m_130948_(net.minecraft.network.chat.Style.f_131099_.m_131148_(config.getComponentColor()));
        }

        @Override
        protected void serializeTextElements(JsonArray out, VaultGearAttributeInstance<TrinketEffect<?>> instance, VaultGearModifier.AffixType type) {
            MutableComponent display = this.getValueDisplay(instance.getValue());
            if (display != null) {
                out.add(display.getString());
            }
        }
    }

    /** Settings of an effect; every trinket names the curios slot it is worn in. */
    public static class Config {
        @Expose
        private String curiosSlot;

        public Config() {
        }

        public Config(String curiosSlot) {
            this.curiosSlot = curiosSlot;
        }

        @Nullable
        public String getCuriosSlot() {
            return this.curiosSlot;
        }
    }

    /** An effect with no settings beyond the common ones, worn in the blue trinket slot. */
    public static class Simple extends TrinketEffect<Config> {
        public Simple(ResourceLocation name) {
            super(name);
        }

        @Override
        public Class<Config> getConfigClass() {
            return Config.class;
        }

        @Override
        public Config getDefaultConfig() {
            return new Config(VaultCuriosSlots.BLUE_TRINKET);
        }
    }
}

package selnenor.vault.gear.trinket.effects;

import com.google.gson.annotations.Expose;

import selnenor.vault.gear.trinket.TrinketEffect;
import selnenor.vault.integration.curios.VaultCuriosSlots;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * A trinket that changes one of the wearer's vanilla attributes while it is worn and usable. The
 * modifier's id comes from the trinket's registry name, so a trinket adds it at most once and
 * takes it off again when unequipped or no longer usable.
 */
public class VanillaAttributeTrinket extends TrinketEffect<VanillaAttributeTrinket.Config> {
    private final Attribute attribute;
    private final Modifier modifier;

    public VanillaAttributeTrinket(ResourceLocation name, Attribute attribute, Modifier modifier) {
        super(name);
        this.attribute = attribute;
        this.modifier = modifier;
    }

    @Override
    public Class<Config> getConfigClass() {
        return Config.class;
    }

    @Override
    public Config getDefaultConfig() {
        return new Config(this.attribute, this.modifier);
    }

    private UUID getModifierId() {
        return UUID.nameUUIDFromBytes(this.getRegistryName().toString().getBytes(StandardCharsets.UTF_8));
    }

    @Override
    public void onWornTick(LivingEntity entity, @Nullable ItemStack stack) {
        super.onWornTick(entity, stack);
        AttributeInstance instance = this.getAttributeInstance(entity);
        if (instance == null) {
            return;
        }

        boolean usable = !(entity instanceof Player player) || this.isUsable(stack, player);
        UUID id = this.getModifierId();
        if (!usable) {
            instance.m_22120_(id);
        } else if (instance.m_22111_(id) == null) {
            Modifier modifier = this.getConfig().getModifier();
            instance.m_22118_(new AttributeModifier(id, modifier.name, modifier.amount, modifier.getOperation()));
        }
    }

    @Override
    public void onUnEquip(LivingEntity entity, @Nullable ItemStack stack) {
        super.onUnEquip(entity, stack);
        AttributeInstance instance = this.getAttributeInstance(entity);
        if (instance != null) {
            instance.m_22120_(this.getModifierId());
        }
    }

    @Nullable
    private AttributeInstance getAttributeInstance(LivingEntity entity) {
        Attribute attribute = this.getConfig().getAttribute();
        return attribute == null ? null : entity.m_21051_(attribute);
    }

    public static class Config extends TrinketEffect.Config {
        @Expose
        private ResourceLocation attribute;
        @Expose
        private Modifier modifier;

        public Config(Attribute attribute, Modifier modifier) {
            // Worn in the red trinket slot, as the golden burger and healing salve are.
            super(VaultCuriosSlots.RED_TRINKET);
            this.attribute = attribute.getRegistryName();
            this.modifier = modifier;
        }

        /** The configured attribute, or null when no attribute is registered under its id. */
        @Nullable
        public Attribute getAttribute() {
            return this.attribute == null ? null : ForgeRegistries.ATTRIBUTES.getValue(this.attribute);
        }

        public Modifier getModifier() {
            return this.modifier;
        }
    }

    /** The attribute modifier as written in the config. */
    public static class Modifier {
        @Expose
        public String name;
        @Expose
        public double amount;
        @Expose
        public AttributeModifier.Operation operation;

        public Modifier(String name, double amount, AttributeModifier.Operation operation) {
            this.name = name;
            this.amount = amount;
            this.operation = operation;
        }

        public AttributeModifier.Operation getOperation() {
            return this.operation;
        }
    }
}

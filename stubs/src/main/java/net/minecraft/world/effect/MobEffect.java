// Stand-in for Minecraft 1.18.2: net.minecraft.world.effect.MobEffect (only what the mod uses).
package net.minecraft.world.effect;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.TranslatableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeMap;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.registries.ForgeRegistryEntry;

public class MobEffect extends ForgeRegistryEntry<MobEffect> {
    private static final List<MobEffect> BY_ID = new ArrayList<>();

    private final Map<Attribute, AttributeModifier> attributeModifiers = new LinkedHashMap<>();
    private final MobEffectCategory category;
    private final int color;
    @Nullable
    private String descriptionId;

    protected MobEffect(MobEffectCategory category, int color) {
        this.category = category;
        this.color = color;
        BY_ID.add(this);
    }

    @Nullable
    public static MobEffect m_19453_(int id) {
        // Ids follow construction order from 1, unlike Minecraft, where they come from the effect
        // registry.
        return id >= 1 && id <= BY_ID.size() ? BY_ID.get(id - 1) : null;
    }

    public static int m_19459_(MobEffect effect) {
        return BY_ID.indexOf(effect) + 1;
    }

    /** Forge: the items that cure the effect when used (a milk bucket by default). */
    public List<net.minecraft.world.item.ItemStack> getCurativeItems() {
        List<net.minecraft.world.item.ItemStack> items = new ArrayList<>();
        items.add(new net.minecraft.world.item.ItemStack(net.minecraft.world.item.Items.f_42455_));
        return items;
    }

    /**
     * Saturation has no branch here, so it does nothing, unlike Minecraft, where it feeds a player
     * on the server.
     */
    public void m_6742_(LivingEntity entity, int amplifier) {
        if (this == MobEffects.f_19605_) {
            if (entity.m_21223_() < entity.m_21233_()) {
                entity.m_5634_(1.0F);
            }
        } else if (this == MobEffects.f_19614_) {
            if (entity.m_21223_() > 1.0F) {
                entity.m_6469_(DamageSource.f_19319_, 1.0F);
            }
        } else if (this == MobEffects.f_19615_) {
            entity.m_6469_(DamageSource.f_19320_, 1.0F);
        } else if (this == MobEffects.f_19612_ && entity instanceof Player player) {
            player.m_36399_(0.005F * (amplifier + 1));
        } else if (this == MobEffects.f_19601_ && !entity.m_21222_() || this == MobEffects.f_19602_ && entity.m_21222_()) {
            entity.m_5634_(Math.max(4 << amplifier, 0));
        } else if (this == MobEffects.f_19602_ && !entity.m_21222_() || this == MobEffects.f_19601_ && entity.m_21222_()) {
            entity.m_6469_(DamageSource.f_19319_, 6 << amplifier);
        }
    }

    public void m_19461_(@Nullable Entity source, @Nullable Entity indirect, LivingEntity entity, int amplifier, double health) {
        if (this == MobEffects.f_19601_ && !entity.m_21222_() || this == MobEffects.f_19602_ && entity.m_21222_()) {
            // Heals a fractional amount here, unlike Minecraft, which truncates to an int first:
            // amplifier 0 at health factor 0.75 gives 4 * 0.75 + 0.5 = 3.5 here against 3.
            entity.m_5634_((float) ((4 << amplifier) * health + 0.5D));
        } else if (this == MobEffects.f_19602_ && !entity.m_21222_() || this == MobEffects.f_19601_ && entity.m_21222_()) {
            int damage = (int) (health * (6 << amplifier) + 0.5D);
            entity.m_6469_(source == null ? DamageSource.f_19319_ : DamageSource.m_19367_(source, indirect), damage);
        } else {
            this.m_6742_(entity, amplifier);
        }
    }

    public boolean m_6584_(int duration, int amplifier) {
        if (this == MobEffects.f_19605_) {
            int k = 50 >> amplifier;
            return k <= 0 || duration % k == 0;
        } else if (this == MobEffects.f_19614_) {
            int j = 25 >> amplifier;
            return j <= 0 || duration % j == 0;
        } else if (this == MobEffects.f_19615_) {
            int i = 40 >> amplifier;
            return i <= 0 || duration % i == 0;
        }
        return this == MobEffects.f_19612_;
    }

    public boolean m_8093_() {
        return false;
    }

    protected String m_19480_() {
        if (this.descriptionId == null) {
            ResourceLocation id = this.getRegistryName();
            // Unregistered effects get effect.unregistered here, unlike Minecraft, which uses
            // effect.unregistered_sadface.
            this.descriptionId = id == null ? "effect.unregistered" : "effect." + id.m_135827_() + "." + id.m_135815_().replace('/', '.');
        }
        return this.descriptionId;
    }

    public String m_19481_() {
        return this.m_19480_();
    }

    public Component m_19482_() {
        return new TranslatableComponent(this.m_19481_());
    }

    public MobEffectCategory m_19483_() {
        return this.category;
    }

    public int m_19484_() {
        return this.color;
    }

    public MobEffect m_19472_(Attribute attribute, String uuid, double amount, AttributeModifier.Operation operation) {
        AttributeModifier modifier = new AttributeModifier(UUID.fromString(uuid), this::m_19481_, amount, operation);
        this.attributeModifiers.put(attribute, modifier);
        return this;
    }

    public Map<Attribute, AttributeModifier> m_19485_() {
        return this.attributeModifiers;
    }

    /** addAttributeModifiers */
    public void m_6385_(LivingEntity entity, AttributeMap attributes, int amplifier) {
        for (Map.Entry<Attribute, AttributeModifier> entry : this.attributeModifiers.entrySet()) {
            AttributeInstance instance = attributes.m_22146_(entry.getKey());
            if (instance != null) {
                AttributeModifier modifier = entry.getValue();
                instance.m_22130_(modifier);
                instance.m_22125_(new AttributeModifier(modifier.m_22209_(), this.m_19481_() + " " + amplifier, this.m_7048_(amplifier, modifier), modifier.m_22217_()));
            }
        }
    }

    /** removeAttributeModifiers */
    public void m_6386_(LivingEntity entity, AttributeMap attributes, int amplifier) {
        for (Map.Entry<Attribute, AttributeModifier> entry : this.attributeModifiers.entrySet()) {
            AttributeInstance instance = attributes.m_22146_(entry.getKey());
            if (instance != null) {
                instance.m_22130_(entry.getValue());
            }
        }
    }

    public double m_7048_(int amplifier, AttributeModifier modifier) {
        return modifier.m_22218_() * (amplifier + 1);
    }

    public boolean m_19486_() {
        return this.category == MobEffectCategory.BENEFICIAL;
    }
}

// Stand-in for Minecraft 1.18.2: net.minecraft.world.food.FoodData (only what the mod uses).
package net.minecraft.world.food;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

public class FoodData {
    private int foodLevel = 20;
    private float saturationLevel = 5.0F;
    private float exhaustionLevel;
    private int tickTimer;

    public void m_38707_(int food, float saturationModifier) {
        this.foodLevel = Math.min(food + this.foodLevel, 20);
        this.saturationLevel = Math.min(this.saturationLevel + food * saturationModifier * 2.0F, (float) this.foodLevel);
    }

    public void m_38712_(Item item, ItemStack stack) {
        FoodProperties food = item.m_41473_();
        if (food != null) {
            this.m_38707_(food.m_38744_(), food.m_38745_());
        }
    }

    /**
     * Unlike Minecraft, this tick ignores difficulty and the natural-regeneration game rule, and
     * it lacks the fast healing from saturation at full food, so only the 80-tick regeneration and
     * starvation timers run.
     */
    public void m_38710_(Player player) {
        if (this.exhaustionLevel > 4.0F) {
            this.exhaustionLevel -= 4.0F;
            if (this.saturationLevel > 0.0F) {
                this.saturationLevel = Math.max(this.saturationLevel - 1.0F, 0.0F);
            } else {
                this.foodLevel = Math.max(this.foodLevel - 1, 0);
            }
        }
        if (this.foodLevel >= 18 && player.m_21223_() < player.m_21233_()) {
            ++this.tickTimer;
            if (this.tickTimer >= 80) {
                player.m_5634_(1.0F);
                this.m_38703_(6.0F);
                this.tickTimer = 0;
            }
        } else if (this.foodLevel <= 0) {
            ++this.tickTimer;
            if (this.tickTimer >= 80) {
                // Starvation hurts only above 10 health here, as Minecraft does on easy; Minecraft
                // goes lower on harder settings.
                if (player.m_21223_() > 10.0F) {
                    player.m_6469_(DamageSource.f_19313_, 1.0F);
                }
                this.tickTimer = 0;
            }
        } else {
            this.tickTimer = 0;
        }
    }

    public void m_38715_(CompoundTag tag) {
        if (tag.m_128425_("foodLevel", 99)) {
            this.foodLevel = tag.m_128451_("foodLevel");
            this.tickTimer = tag.m_128451_("foodTickTimer");
            this.saturationLevel = tag.m_128457_("foodSaturationLevel");
            this.exhaustionLevel = tag.m_128457_("foodExhaustionLevel");
        }
    }

    public void m_38719_(CompoundTag tag) {
        tag.m_128405_("foodLevel", this.foodLevel);
        tag.m_128405_("foodTickTimer", this.tickTimer);
        tag.m_128350_("foodSaturationLevel", this.saturationLevel);
        tag.m_128350_("foodExhaustionLevel", this.exhaustionLevel);
    }

    public int m_38702_() {
        return this.foodLevel;
    }

    public boolean m_38721_() {
        return this.foodLevel < 20;
    }

    public void m_38703_(float exhaustion) {
        this.exhaustionLevel = Math.min(this.exhaustionLevel + exhaustion, 40.0F);
    }

    public float m_38722_() {
        return this.saturationLevel;
    }

    public void m_150378_(float exhaustion) {
        this.exhaustionLevel = exhaustion;
    }

    public void m_38705_(int foodLevel) {
        this.foodLevel = foodLevel;
    }

    public void m_38717_(float saturation) {
        this.saturationLevel = saturation;
    }
}

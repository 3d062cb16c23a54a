// Stand-in for Minecraft 1.18.2: net.minecraft.world.entity.ai.attributes.RangedAttribute (only what the mod uses).
package net.minecraft.world.entity.ai.attributes;

public class RangedAttribute extends Attribute {
    private final double minValue;
    private final double maxValue;

    /**
     * Unlike the game, which throws when the minimum exceeds the maximum or the default lies
     * outside them, this stub checks nothing.
     */
    public RangedAttribute(String descriptionId, double defaultValue, double minValue, double maxValue) {
        super(descriptionId, defaultValue);
        this.minValue = minValue;
        this.maxValue = maxValue;
    }

    public double m_147362_() {
        return this.minValue;
    }

    public double m_147363_() {
        return this.maxValue;
    }

    @Override
    public double m_6740_(double value) {
        return Double.isNaN(value) ? this.minValue : Math.max(this.minValue, Math.min(this.maxValue, value));
    }
}

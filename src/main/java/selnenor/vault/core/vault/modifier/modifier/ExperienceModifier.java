package selnenor.vault.core.vault.modifier.modifier;

import com.google.gson.annotations.Expose;

import selnenor.vault.core.vault.modifier.spi.VaultModifier;

import net.minecraft.resources.ResourceLocation;

/**
 * Changes the experience runners earn: the addend is added to their experience multiplier per
 * stack (an addend of -1 or less takes all experience away, see StatsCollector).
 */
public class ExperienceModifier extends VaultModifier<ExperienceModifier.Properties> {
    public ExperienceModifier(ResourceLocation id, Properties properties, Display display) {
        super(id, properties, display);
        this.setDescriptionFormatter((t, props, stacks) -> t.formatted((int) Math.abs(props.getAddend() * stacks * 100.0F)));
    }

    public static class Properties {
        @Expose
        private final float addend;

        public Properties(float addend) {
            this.addend = addend;
        }

        public float getAddend() {
            return this.addend;
        }
    }
}

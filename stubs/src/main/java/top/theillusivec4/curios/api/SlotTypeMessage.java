// Stand-in for the Curios API: top.theillusivec4.curios.api.SlotTypeMessage (the slot type sent to Curios with "register_type").
package top.theillusivec4.curios.api;

import net.minecraft.resources.ResourceLocation;

public final class SlotTypeMessage {
    private final String identifier;
    private final int priority;
    private final int size;
    private final ResourceLocation icon;

    private SlotTypeMessage(Builder builder) {
        this.identifier = builder.identifier;
        this.priority = builder.priority;
        this.size = builder.size;
        this.icon = builder.icon;
    }

    public String getIdentifier() {
        return this.identifier;
    }

    public int getPriority() {
        return this.priority;
    }

    public int getSize() {
        return this.size;
    }

    public ResourceLocation getIcon() {
        return this.icon;
    }

    public static class Builder {
        private final String identifier;
        private int priority;
        private int size = 1;
        private ResourceLocation icon;

        public Builder(String identifier) {
            this.identifier = identifier;
        }

        public Builder priority(int priority) {
            this.priority = priority;
            return this;
        }

        public Builder size(int size) {
            this.size = size;
            return this;
        }

        public Builder icon(ResourceLocation icon) {
            this.icon = icon;
            return this;
        }

        public SlotTypeMessage build() {
            return new SlotTypeMessage(this);
        }
    }
}

// Stand-in for Minecraft 1.18.2: net.minecraft.world.item.TooltipFlag (only what the mod uses).
package net.minecraft.world.item;

public interface TooltipFlag {
    boolean m_7050_();

    enum Default implements TooltipFlag {
        NORMAL(false),
        ADVANCED(true);

        private final boolean advanced;

        Default(boolean advanced) {
            this.advanced = advanced;
        }

        @Override
        public boolean m_7050_() {
            return this.advanced;
        }
    }
}

/*
 * Stands in for a pylon buff that has no effect, shown with a fixed grey colour, the name "Faded
 * Pylon" and a fixed description. retiredFrom loads only the shared part of a tag through
 * readSharedOnly. isDone is always true, and write saves only the "retired" type.
 */
package selnenor.vault.core.vault.pylon;

import net.minecraft.nbt.CompoundTag;

public class RetiredPylonBuff extends PylonBuff<RetiredPylonBuff.Config> {
    public RetiredPylonBuff(RetiredPylonBuff.Config config) {
        super(config);
    }

    @Override
    public boolean isDone() {
        return true;
    }

    public static class Config extends PylonBuff.Config<RetiredPylonBuff> {
        private static final int FADED_RGB = 0x8C8C96;

        /**
         * The factory is package-private, so only code in this package can create one from a tag.
         */
        static RetiredPylonBuff.Config retiredFrom(CompoundTag tag) {
            Config config = new Config();
            config.readSharedOnly(tag);
            return config;
        }

        @Override
        public int getColor() {
            // Keeps the original alpha, replaces the colour channels
            return (super.getColor() & 0xFF000000) | FADED_RGB;
        }

        @Override
        public int getRgb() {
            return FADED_RGB;
        }

        @Override
        public String getName() {
            return "Faded Pylon";
        }

        @Override
        public String getDescription() {
            return "Its power has faded";
        }

        @Override
        public RetiredPylonBuff build() {
            return new RetiredPylonBuff(this);
        }

        @Override
        protected void write(CompoundTag object) {
            // Only the type is saved, so a later read has nothing more to restore.
            object.m_128359_("type", "retired");
        }

        @Override
        protected void read(CompoundTag object) {

        }
    }
}

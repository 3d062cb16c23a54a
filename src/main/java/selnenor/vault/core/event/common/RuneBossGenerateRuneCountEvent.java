/*
 * Passes a rune count roll for a block entity in a vault to listeners. Listeners may replace the
 * IntRoll or set the result, and getResult falls back to the roll's minimum when no positive
 * result was set.
 */
package selnenor.vault.core.event.common;

import selnenor.vault.core.event.Event;
import selnenor.vault.core.vault.Vault;
import selnenor.vault.core.world.roll.IntRoll;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;

public class RuneBossGenerateRuneCountEvent extends Event<RuneBossGenerateRuneCountEvent, RuneBossGenerateRuneCountEvent.Data> {

    public RuneBossGenerateRuneCountEvent() {}
    protected RuneBossGenerateRuneCountEvent(RuneBossGenerateRuneCountEvent parent) { super(parent); }

    @Override
    public RuneBossGenerateRuneCountEvent createChild() { return new RuneBossGenerateRuneCountEvent(this); }

    public Data invoke(Vault vault, Level level, BlockEntity tile, BlockPos pos, IntRoll roll) {
        return this.invoke(new Data(vault, level, tile, pos, roll));
    }

    public static class Data {
        private final Vault vault;
        private final Level level;
        private final BlockEntity tile;
        private final BlockPos pos;
        private IntRoll roll;
        /**
         * Starts at 0, which getResult treats as unset.
         */
        private int result;

        public Data(Vault vault, Level level, BlockEntity tile, BlockPos pos, IntRoll roll) {
            this.vault = vault;
            this.level = level;
            this.tile = tile;
            this.pos = pos;
            this.roll = roll;
        }

        public Vault getVault() {
            return vault;
        }

        public Level getLevel() {
            return level;
        }

        public BlockEntity getTile() {
            return tile;
        }

        public BlockPos getPos() {
            return pos;
        }

        public int getResult() {
            // A result of 0 or below counts as unset. Example: with nothing set and a roll whose
            // minimum is 3, this returns 3 and stores it; setResult(-2) followed by getResult also
            // gives 3. With a null roll the raw value comes back, 0 by default.
            if (this.result <= 0 && this.roll != null) {
                this.result = this.roll.getMin();
            }
            return result;
        }

        public IntRoll getRoll() {
            return roll;
        }

        /**
         * Replacing the roll after getResult has stored a fallback leaves the stored result
         * unchanged.
         */
        public void setRoll(IntRoll roll) {
            this.roll = roll;
        }

        public void setResult(int result) {
            this.result = result;
        }
    }
}

package selnenor.vault.item.crystal.time;

import selnenor.vault.VaultMod;
import selnenor.vault.core.random.RandomSource;
import selnenor.vault.core.vault.Vault;

import java.util.Optional;

import net.minecraft.nbt.CompoundTag;

/**
 * No time of the crystal's own: the vault gets the default time pool's time, as the crystal's
 * tooltip estimate (CrystalVaultTime) shows it.
 */
public class NullCrystalTime extends CrystalTime {
    @Override
    public void configure(Vault vault, RandomSource random, String sigil) {
        new PoolCrystalTime(VaultMod.id("default")).configure(vault, random, sigil);
    }

    @Override
    public Optional<CompoundTag> writeNbt() {
        return Optional.of(new CompoundTag());
    }

    @Override
    public void readNbt(CompoundTag nbt) {
    }
}

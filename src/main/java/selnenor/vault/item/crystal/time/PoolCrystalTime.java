package selnenor.vault.item.crystal.time;

import selnenor.vault.core.random.RandomSource;
import selnenor.vault.core.vault.Vault;
import selnenor.vault.init.ModConfigs;
import selnenor.vault.init.ModGameRules;

import java.util.List;
import java.util.Optional;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraftforge.server.ServerLifecycleHooks;

/**
 * A reference to a configured crystal time pool: when the vault is made, one of the pool's time
 * choices for the vault's level and the global timer is drawn and applied.
 */
public class PoolCrystalTime extends CrystalTime {
    /** The global vault timer in minutes when no server is there to ask. */
    private static final int DEFAULT_TIMER_MINUTES = 25;

    @Nullable
    private ResourceLocation id;

    public PoolCrystalTime() {
    }

    public PoolCrystalTime(ResourceLocation id) {
        this.id = id;
    }

    @Nullable
    public ResourceLocation getId() {
        return this.id;
    }

    @Override
    public void configure(Vault vault, RandomSource random, String sigil) {
        if (this.id == null) {
            return;
        }
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        int timerMinutes = server == null ? DEFAULT_TIMER_MINUTES : server.m_129783_().m_46469_().m_46215_(ModGameRules.VAULT_TIMER);
        List<CrystalTime> choices = ModConfigs.VAULT_CRYSTAL.getTimeChoices(this.id, vault.get(Vault.LEVEL).get(), timerMinutes);
        if (!choices.isEmpty()) {
            choices.get(random.nextInt(choices.size())).configure(vault, random, sigil);
        }
    }

    @Override
    public Optional<CompoundTag> writeNbt() {
        CompoundTag nbt = new CompoundTag();
        if (this.id != null) {
            nbt.m_128359_("id", this.id.toString());
        }
        return Optional.of(nbt);
    }

    @Override
    public void readNbt(CompoundTag nbt) {
        this.id = nbt.m_128441_("id") ? new ResourceLocation(nbt.m_128461_("id")) : null;
    }
}

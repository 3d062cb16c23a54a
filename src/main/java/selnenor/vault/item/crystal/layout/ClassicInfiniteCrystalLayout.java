package selnenor.vault.item.crystal.layout;

import selnenor.vault.core.random.RandomSource;
import selnenor.vault.core.vault.Vault;
import selnenor.vault.core.vault.WorldManager;
import selnenor.vault.core.world.generator.GridGenerator;
import selnenor.vault.core.world.generator.layout.GridLayout;

import selnenor.vault.core.world.generator.layout.ClassicInfiniteLayout;
import selnenor.vault.core.world.generator.layout.VaultGridLayout;

import java.util.List;
import java.util.Optional;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraft.network.chat.TextComponent;
import net.minecraft.world.item.TooltipFlag;

/**
 * The classic endless grid of rooms joined by tunnels of the given span.
 */
public class ClassicInfiniteCrystalLayout extends CrystalLayout {
    /** The chance that a room also holds the piece of the vault's objective (objectives may change it). */
    public static final float OBJECTIVE_PROBABILITY = 0.2F;

    protected int tunnelSpan;

    public ClassicInfiniteCrystalLayout() {
    }

    public ClassicInfiniteCrystalLayout(int tunnelSpan) {
        this.tunnelSpan = tunnelSpan;
    }

    public int getTunnelSpan() {
        return this.tunnelSpan;
    }

    /**
     * Sets the layout on a grid generator; other generators and vaults without a world are left
     * as they are.
     */
    protected void setLayout(Vault vault, GridLayout layout) {
        vault.getOptional(Vault.WORLD)
                .map(world -> world.get(WorldManager.GENERATOR))
                .ifPresent(generator -> {
                    if (generator instanceof GridGenerator grid) {
                        grid.set(GridGenerator.LAYOUT, layout);
                    }
                });
    }

    @Override
    public void configure(Vault vault, RandomSource random, String sigil) {
        ClassicInfiniteLayout layout = new ClassicInfiniteLayout(this.tunnelSpan);
        layout.set(VaultGridLayout.OBJECTIVE_PROBABILITY, OBJECTIVE_PROBABILITY);
        this.setLayout(vault, layout);
    }

    @Override
    public void addText(List<Component> tooltip, int minIndex, TooltipFlag flag, float time, int level) {
        tooltip.add(new TextComponent("Layout: ").m_7220_(new TextComponent("Infinite").m_130948_(Style.f_131099_.m_178520_(0xD3D3D3))));
    }

    @Override
    public Optional<CompoundTag> writeNbt() {
        CompoundTag nbt = new CompoundTag();
        nbt.m_128405_("tunnel_span", this.tunnelSpan);
        return Optional.of(nbt);
    }

    @Override
    public void readNbt(CompoundTag nbt) {
        this.tunnelSpan = nbt.m_128451_("tunnel_span");
    }
}

/*
 * Sets a classic grid layout with tunnel span 0 on the vault's grid generator and shows "Rebirth"
 * in the tooltip. The class holds no state, so it writes an empty tag and reading ignores the tag.
 * INITIAL_ENTRY_POS is a public constant other code can read for the arrival point.
 */
package selnenor.vault.item.crystal.layout;

import selnenor.vault.core.random.RandomSource;
import selnenor.vault.core.vault.Vault;
import selnenor.vault.core.vault.WorldManager;
import selnenor.vault.core.world.generator.GridGenerator;

import selnenor.vault.core.world.generator.layout.ClassicInfiniteLayout;

import java.util.List;
import java.util.Optional;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraft.network.chat.TextComponent;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.phys.Vec3;

/**
 * The rebirth vault: a single start room, entered at a fixed point.
 */
public class RebirthCrystalLayout extends CrystalLayout {
    /**
     * Where players arrive in the rebirth vault: the middle of the start room, one block above its
     * floor.
     */
    public static final Vec3 INITIAL_ENTRY_POS = new Vec3(23.5D, 28.0D, 23.5D);

    @Override
    public void configure(Vault vault, RandomSource random, String sigil) {
        // This follows the same lookup as the classic setLayout: nothing happens if the vault has
        // no world or its generator is not a grid generator.
        vault.getOptional(Vault.WORLD)
                .map(world -> world.get(WorldManager.GENERATOR))
                .ifPresent(generator -> {
                    if (generator instanceof GridGenerator grid) {
                        // A new layout is made on each call with span 0; unlike the classic
                        // layout, no objective probability is set on it.
                        grid.set(GridGenerator.LAYOUT, new ClassicInfiniteLayout(0));
                    }
                });
    }

    @Override
    public void addText(List<Component> tooltip, int minIndex, TooltipFlag flag, float time, int level) {
        tooltip.add(new TextComponent("Layout: ").m_7220_(new TextComponent("Rebirth").m_130948_(Style.f_131099_.m_178520_(0xD3D3D3))));
    }

    @Override
    public Optional<CompoundTag> writeNbt() {
        // Always an empty tag, so the layout can be stored and rebuilt with nothing in it.
        return Optional.of(new CompoundTag());
    }

    @Override
    public void readNbt(CompoundTag nbt) {
    }
}

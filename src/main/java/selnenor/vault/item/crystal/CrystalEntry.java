package selnenor.vault.item.crystal;

import selnenor.vault.core.random.RandomSource;
import selnenor.vault.core.vault.Vault;

import java.util.Collection;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

/**
 * One part of a vault crystal (objective, theme, layout, time, properties, hazards…). Each part
 * sets up its share of the vault in configure, adds its tooltip lines, and hears of the crystal's
 * ticks and placing; by default it passes all of these on to the entries it holds (getChildren).
 */
public abstract class CrystalEntry {
    public Collection<CrystalEntry> getChildren() {
        return List.of();
    }

    public void configure(Vault vault, RandomSource random, String sigil) {
        for (CrystalEntry child : this.getChildren()) {
            child.configure(vault, random, sigil);
        }
    }

    public void addText(List<Component> tooltip, int minIndex, TooltipFlag flag, float time, int level) {
    }

    public void onInventoryTick(Level world, Entity entity, int slot, boolean selected) {
        for (CrystalEntry child : this.getChildren()) {
            child.onInventoryTick(world, entity, slot, selected);
        }
    }

    /**
     * The crystal is placed on a frame; false when this entry (or a child) refuses the placing.
     */
    public boolean onPlaced(UseOnContext context) {
        boolean handled = true;
        for (CrystalEntry child : this.getChildren()) {
            handled &= child.onPlaced(context);
        }
        return handled;
    }

    /**
     * A tick of the portal the crystal opened.
     */
    public void onPortalTick(Level level, BlockPos pos, BlockState state) {
        for (CrystalEntry child : this.getChildren()) {
            child.onPortalTick(level, pos, state);
        }
    }
}

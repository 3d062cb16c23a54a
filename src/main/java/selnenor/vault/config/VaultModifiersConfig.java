package selnenor.vault.config;

import com.google.gson.annotations.Expose;

import selnenor.vault.VaultMod;
import selnenor.vault.core.vault.modifier.modifier.DecoratorCascadeModifier;
import selnenor.vault.core.vault.modifier.modifier.EmptyModifier;
import selnenor.vault.core.vault.modifier.registry.VaultModifierRegistry;
import selnenor.vault.core.vault.modifier.spi.VaultModifier;
import selnenor.vault.core.world.data.tile.TilePredicate;
import selnenor.vault.init.ModBlocks;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.network.chat.TextColor;

/**
 * Every vault modifier the game knows, each with its properties and display. Loading the file
 * replaces the modifiers in VaultModifierRegistry, so a reload of this config changes what every
 * modifier id names.
 */
public class VaultModifiersConfig extends Config {

    static {
        VaultModifierRegistry.init();
    }

    @Expose
    public List<VaultModifier<?>> MODIFIERS;

    @Override
    public String getName() {
        return "vault_modifiers";
    }

    @Override
    protected void reset() {
        this.MODIFIERS = new ArrayList<>();
        // A modifier that the modifier pools and the catalyst config name, so adding a modifier
        // to a vault or a crystal finds one: one more wooden chest beside each wooden chest.
        this.MODIFIERS.add(new DecoratorCascadeModifier(VaultMod.id("wooden_cascade"),
                new DecoratorCascadeModifier.Properties(TilePredicate.of(ModBlocks.WOODEN_CHEST), 1.0F),
                new VaultModifier.Display("Wooden Cascade", TextColor.m_131266_(0xA0522D), "More wooden chests")));
        // The other chest cascades, which the companion temporal pool rolls among.
        this.MODIFIERS.add(new DecoratorCascadeModifier(VaultMod.id("gilded_cascade"),
                new DecoratorCascadeModifier.Properties(TilePredicate.of(ModBlocks.GILDED_CHEST), 1.0F),
                new VaultModifier.Display("Gilded Cascade", TextColor.m_131266_(0xFFD700), "More gilded chests")));
        this.MODIFIERS.add(new DecoratorCascadeModifier(VaultMod.id("living_cascade"),
                new DecoratorCascadeModifier.Properties(TilePredicate.of(ModBlocks.LIVING_CHEST), 1.0F),
                new VaultModifier.Display("Living Cascade", TextColor.m_131266_(0x55FF55), "More living chests")));
        this.MODIFIERS.add(new DecoratorCascadeModifier(VaultMod.id("ornate_cascade"),
                new DecoratorCascadeModifier.Properties(TilePredicate.of(ModBlocks.ORNATE_CHEST), 1.0F),
                new VaultModifier.Display("Ornate Cascade", TextColor.m_131266_(0xAA00AA), "More ornate chests")));
        // The plain marker (GreedVaults.GREED_TIER_MODIFIER_ID) whose live stacks GreedVaults counts as a vault's Greed Tier.
        this.MODIFIERS.add(new EmptyModifier(VaultMod.id("greed_tier"), new EmptyModifier.Properties(),
                new VaultModifier.Display("Greed Tier", TextColor.m_131266_(0x047435), "One Greed Tier")));
    }

    @Override
    protected boolean isValid() {
        return this.MODIFIERS != null;
    }

    @Override
    protected void onLoad(@Nullable Config oldConfigInstance) {
        super.onLoad(oldConfigInstance);
        VaultModifierRegistry.reload(this.MODIFIERS);
    }
}

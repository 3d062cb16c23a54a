/*
 * Builds the default vault modifiers, each pairing an id with a Properties object of its tuning
 * values and a Display of name, colour and description template. The static block runs
 * VaultModifierRegistry.init() once, when the class is initialized, so it comes before any
 * instance of this config fills or reads MODIFIERS. reset supplies the defaults, isValid rejects a
 * file without the list, and onLoad hands the loaded list to VaultModifierRegistry.reload after
 * the base load step.
 */
package selnenor.vault.config;

import com.google.gson.annotations.Expose;

import selnenor.vault.VaultMod;
import selnenor.vault.config.entry.LevelEntryList;
import selnenor.vault.core.vault.modifier.modifier.CastOnKillModifier;
import selnenor.vault.core.vault.modifier.modifier.ChanceChampionModifier;
import selnenor.vault.core.vault.modifier.modifier.ChestLootModifier;
import selnenor.vault.core.vault.modifier.modifier.DecoratorCascadeModifier;
import selnenor.vault.core.vault.modifier.modifier.EmptyModifier;
import selnenor.vault.core.vault.modifier.modifier.EntityEffectModifier;
import selnenor.vault.core.vault.modifier.modifier.HunterModifier;
import selnenor.vault.core.vault.modifier.modifier.JackpotChestsModifier;
import selnenor.vault.core.vault.modifier.modifier.MobAttributeModifier;
import selnenor.vault.core.vault.modifier.modifier.MobRespawnOnKillModifier;
import selnenor.vault.core.vault.modifier.modifier.SpawnerMobsModifier;
import selnenor.vault.core.vault.modifier.modifier.VaultTimeModifier;
import selnenor.vault.core.vault.modifier.registry.VaultModifierRegistry;
import selnenor.vault.core.vault.modifier.spi.VaultModifier;
import selnenor.vault.core.vault.stat.VaultChestType;
import selnenor.vault.core.world.data.entity.EntityPredicate;
import selnenor.vault.core.world.data.tile.TilePredicate;
import selnenor.vault.init.ModBlocks;
import selnenor.vault.item.crystal.modifiers.CrystalModifiers;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.network.chat.TextColor;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;

/**
 * Every vault modifier the game knows, each with its properties and display. Loading the file
 * replaces the modifiers in VaultModifierRegistry, so a reload of this config changes what every
 * modifier id names.
 */
public class VaultModifiersConfig extends Config {

    static {
        // A static initializer runs before the first instance is created, so the registry's init
        // call always precedes both reset and the reading of MODIFIERS from the file.
        VaultModifierRegistry.init();
    }

    /**
     * Read from and written to the file, so a file's list takes the place of these defaults. It
     * stays null when the file lacks the field, and isValid catches that case.
     */
    @Expose
    public List<VaultModifier<?>> MODIFIERS;

    /**
     * The name under which the base Config handles this config.
     */
    @Override
    public String getName() {
        return "vault_modifiers";
    }

    @Override
    protected void reset() {
        // A fresh list on each reset, so defaults never build on an earlier instance's list.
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
        // Every cascade differs only in the block its TilePredicate names and in its display; the
        // float stays 1.0F throughout.
        this.MODIFIERS.add(new DecoratorCascadeModifier(VaultMod.id("living_cascade"),
                new DecoratorCascadeModifier.Properties(TilePredicate.of(ModBlocks.LIVING_CHEST), 1.0F),
                new VaultModifier.Display("Living Cascade", TextColor.m_131266_(0x55FF55), "More living chests")));
        // Each description is a format template: %d takes a number and %% prints a literal percent
        // sign.
        this.MODIFIERS.add(new DecoratorCascadeModifier(VaultMod.id("ornate_cascade"),
                new DecoratorCascadeModifier.Properties(TilePredicate.of(ModBlocks.ORNATE_CHEST), 1.0F),
                new VaultModifier.Display("Ornate Cascade", TextColor.m_131266_(0xAA00AA), "More ornate chests")));
        // The greed trader's cascade catalysts (GreedTraderConfig's cascade_modifiers), which the companion relics name too.
        this.MODIFIERS.add(new DecoratorCascadeModifier(VaultMod.id("coin_cascade"),
                new DecoratorCascadeModifier.Properties(TilePredicate.of(ModBlocks.COIN_PILE), 1.0F),
                new VaultModifier.Display("Coin Cascade", TextColor.m_131266_(0xFFAA00), "More coin piles")));
        // Loot is limited to the WOODEN chest type, and the LevelEntryList holds one
        // LevelLootTable starting at level 0 that names chest/wooden.
        this.MODIFIERS.add(new ChestLootModifier(VaultMod.id("plentiful"), new ChestLootModifier.Properties(1.0F,
                LevelEntryList.of(new ChestLootModifier.LevelLootTable(0, VaultMod.id("chest/wooden"))), List.of(VaultChestType.WOODEN)),
                new VaultModifier.Display("Plentiful", TextColor.m_131266_(0x55FF55), "%d%% more loot in wooden chests")));
        // Unlike the float properties elsewhere, SpawnerMobsModifier takes its value as a double.
        this.MODIFIERS.add(new SpawnerMobsModifier(VaultMod.id("more_mobs_cata"), new SpawnerMobsModifier.Properties(0.5),
                new VaultModifier.Display("More Mobs", TextColor.m_131266_(0xAA0000), "%d%% more spawner attempts")));
        // The plain marker (GreedVaults.GREED_TIER_MODIFIER_ID) whose live stacks GreedVaults counts as a vault's Greed Tier.
        this.MODIFIERS.add(new EmptyModifier(VaultMod.id("greed_tier"), new EmptyModifier.Properties(),
                new VaultModifier.Display("Greed Tier", TextColor.m_131266_(0x047435), "One Greed Tier")));
        // The plain marker (VesselTrialResults.EFFIGY_MODIFIER) a vessel effigy puts on a crystal, so its Vessel rematch pays.
        this.MODIFIERS.add(new EmptyModifier(VaultMod.id("vessel_effigy"), new EmptyModifier.Properties(),
                new VaultModifier.Display("Vessel Effigy", TextColor.m_131266_(0xF2C94C), "The Vessel rematch pays out")));
        // The modifiers a temporal shard rolls among (TemporalShardConfig; overpower is its fallback).
        // An attribute modifier, as greed clusters (GreedClustersConfig's defaults) take it as one.
        this.MODIFIERS.add(new MobAttributeModifier(VaultMod.id("overpower"), new MobAttributeModifier.Properties(new ResourceLocation("generic.attack_damage"), 0.25, AttributeModifier.Operation.MULTIPLY_TOTAL),
                new VaultModifier.Display("Overpower", TextColor.m_131266_(0xAA0000), "Mobs are %d%% stronger")));
        // The second property is passed as null; the 0.2F is the only value given.
        this.MODIFIERS.add(new ChanceChampionModifier(VaultMod.id("champion_domain"), new ChanceChampionModifier.Properties(0.2F, null),
                new VaultModifier.Display("Champion Domain", TextColor.m_131266_(0xFFAA00), "%d%% of mobs spawn as champions")));
        // Only the WOODEN and GILDED chest types are listed; the four ints follow the type list.
        this.MODIFIERS.add(new JackpotChestsModifier(VaultMod.id("loot_goblin"), new JackpotChestsModifier.Properties(List.of(VaultChestType.WOODEN, VaultChestType.GILDED), 1, 2, 3, 4),
                new VaultModifier.Display("Loot Goblin", TextColor.m_131266_(0xFFFF55), "A looted chest throws out copies of itself (%d left)")));
        // The three hunters share the same double and the same 100, and differ in the colour int,
        // which matches their display colour, and in the ids they list. These ids are built with
        // VaultMod.id, whereas the cascades name block constants through TilePredicate.
        this.MODIFIERS.add(new HunterModifier(VaultMod.id("door_hunter"), new HunterModifier.Properties(32.0, 0xFFAA00, 100, List.of(VaultMod.id("treasure_door"), VaultMod.id("dungeon_door"))),
                new VaultModifier.Display("Door Hunter", TextColor.m_131266_(0xFFAA00), "Shows the doors around you")));
        this.MODIFIERS.add(new HunterModifier(VaultMod.id("chest_hunter"), new HunterModifier.Properties(32.0, 0xFFD700, 100, List.of(VaultMod.id("wooden_chest"), VaultMod.id("gilded_chest"), VaultMod.id("living_chest"), VaultMod.id("ornate_chest"))),
                new VaultModifier.Display("Chest Hunter", TextColor.m_131266_(0xFFD700), "Shows the chests around you")));
        this.MODIFIERS.add(new HunterModifier(VaultMod.id("pylon_hunter"), new HunterModifier.Properties(32.0, 0x55FFFF, 100, List.of(VaultMod.id("pylon"))),
                new VaultModifier.Display("Pylon Hunter", TextColor.m_131266_(0x55FFFF), "Shows the pylons around you")));
        // Its effect is named by id rather than by a registry object; speedy further down uses the
        // same form with 0 instead of 1.
        this.MODIFIERS.add(new EntityEffectModifier(VaultMod.id("ultimate_regeneration"), new EntityEffectModifier.Properties(VaultMod.id("regeneration"), 1),
                new VaultModifier.Display("Ultimate Regeneration", TextColor.m_131266_(0xFF55FF), "Regeneration %d")));
        // Every cast-on-kill entry passes EntityPredicate.TRUE, an ability name as a plain string,
        // and a float. bronze_nuke reuses Nova with 0.05F in place of 0.1F.
        this.MODIFIERS.add(new CastOnKillModifier(VaultMod.id("kill_nuke"), new CastOnKillModifier.Properties(EntityPredicate.TRUE, "Nova", 0.1F),
                new VaultModifier.Display("Kill Nuke", TextColor.m_131266_(0xFF5555), "%d%% chance to cast Nova on a kill")));
        this.MODIFIERS.add(new CastOnKillModifier(VaultMod.id("kill_charm"), new CastOnKillModifier.Properties(EntityPredicate.TRUE, "Decoy", 0.1F),
                new VaultModifier.Display("Kill Charm", TextColor.m_131266_(0xFF55FF), "%d%% chance to cast Decoy on a kill")));
        this.MODIFIERS.add(new CastOnKillModifier(VaultMod.id("kill_hunter"), new CastOnKillModifier.Properties(EntityPredicate.TRUE, "Hunter", 0.1F),
                new VaultModifier.Display("Kill Hunter", TextColor.m_131266_(0x55FF55), "%d%% chance to cast Hunter on a kill")));
        this.MODIFIERS.add(new CastOnKillModifier(VaultMod.id("kill_totem"), new CastOnKillModifier.Properties(EntityPredicate.TRUE, "Totem", 0.1F),
                new VaultModifier.Display("Kill Totem", TextColor.m_131266_(0x5555FF), "%d%% chance to cast Totem on a kill")));
        this.MODIFIERS.add(new CastOnKillModifier(VaultMod.id("bronze_nuke"), new CastOnKillModifier.Properties(EntityPredicate.TRUE, "Nova", 0.05F),
                new VaultModifier.Display("Bronze Nuke", TextColor.m_131266_(0xCD7F32), "%d%% chance to cast Nova on a kill")));
        // Under the game's MULTIPLY_TOTAL operation, an attribute's value is multiplied by 1 +
        // amount. Here -0.5 takes a speed of 0.3 down to 0.15, and overpower's 0.25 takes 8 attack
        // damage up to 10.
        this.MODIFIERS.add(new MobAttributeModifier(VaultMod.id("glued_mobs"), new MobAttributeModifier.Properties(new ResourceLocation("generic.movement_speed"), -0.5, AttributeModifier.Operation.MULTIPLY_TOTAL),
                new VaultModifier.Display("Glued Mobs", TextColor.m_131266_(0x55FF55), "Mobs are %d%% slower")));
        // ADDITION adds the amount to the attribute, so a knockback resistance of 0 becomes 1.0.
        this.MODIFIERS.add(new MobAttributeModifier(VaultMod.id("rock_solid"), new MobAttributeModifier.Properties(new ResourceLocation("generic.knockback_resistance"), 1.0, AttributeModifier.Operation.ADDITION),
                new VaultModifier.Display("Rock Solid", TextColor.m_131266_(0xAAAAAA), "Mobs resist %d%% of knockback")));
        // The float and the int 40 are the only values this modifier takes.
        this.MODIFIERS.add(new MobRespawnOnKillModifier(VaultMod.id("soul_fest"), new MobRespawnOnKillModifier.Properties(0.25F, 40),
                new VaultModifier.Display("Soul Fest", TextColor.m_131266_(0x00AAAA), "%d%% of slain soul mobs rise again")));
        // The modifier the skill scrolls config gives the vault modifier item.
        this.MODIFIERS.add(new EntityEffectModifier(VaultMod.id("speedy"), new EntityEffectModifier.Properties(VaultMod.id("speed"), 0),
                new VaultModifier.Display("Speedy", TextColor.m_131266_(0x55FFFF), "Speed %d")));
        // What the crystal workbench puts on a crystal for each entry past its capacity, and for an inscription's time.
        this.MODIFIERS.add(new VaultTimeModifier(CrystalModifiers.CURSE, new VaultTimeModifier.Properties(-3000),
                new VaultModifier.Display("Curse", TextColor.m_131266_(0x9C6E3B), "%d seconds less vault time")));
        // Both time modifiers get their ids from CrystalModifiers constants instead of
        // VaultMod.id, so they keep whatever ids those constants hold. Curse's value is negative
        // and Extended's is positive.
        this.MODIFIERS.add(new VaultTimeModifier(CrystalModifiers.EXTENDED, new VaultTimeModifier.Properties(20),
                new VaultModifier.Display("Extended", TextColor.m_131266_(0x55FF55), "%d seconds more vault time")));
    }

    /**
     * Only the list itself is checked. An empty list passes, and the entries inside it are not
     * looked at.
     */
    @Override
    protected boolean isValid() {
        return this.MODIFIERS != null;
    }

    /**
     * Runs once the config has been read or reset.
     */
    @Override
    protected void onLoad(@Nullable Config oldConfigInstance) {
        // The base load step comes first, so the registry is reloaded only after it has finished.
        super.onLoad(oldConfigInstance);
        // Takes the list as it stands after loading, whether it came from the file or from reset.
        VaultModifierRegistry.reload(this.MODIFIERS);
    }
}

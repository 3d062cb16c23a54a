/*
 * Holds the draft choices given to one player, namely skill presets, blue and red trinket lists
 * and loot bundles, all passed in by the caller, and acts on them. getSkillPreset resolves preset
 * names through the config, at the vault's level when the player's level has a vault.
 * selectTrinket accepts only trinkets from the chosen list and writes them into a Curios slot for
 * a server player. getLootOption hands out copies of one loot bundle, and tab state lives on the
 * controller tile at pos, looked up again on each call.
 */
package selnenor.vault.container;

import selnenor.vault.block.entity.RoyaleDrafterControllerTileEntity;
import selnenor.vault.config.RoyalePresetConfig;
import selnenor.vault.container.spi.AbstractElementContainer;
import selnenor.vault.core.vault.Vault;
import selnenor.vault.core.vault.VaultUtils;
import selnenor.vault.gear.trinket.TrinketEffectRegistry;
import selnenor.vault.init.ModConfigs;
import selnenor.vault.init.ModContainers;
import selnenor.vault.integration.IntegrationCurios;
import selnenor.vault.item.gear.TrinketItem;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

import lombok.Getter;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

@Getter
public class RoyaleDraftContainer extends AbstractElementContainer {
    private final int entityId;
    /**
     * Outer keys are preset names; each inner map is the generated data returned by
     * getGeneratedPresetData for that name.
     */
    private final Map<String, Map<String, Integer>> skillPreset;
    private final List<ResourceLocation> blueTrinkets;
    private final List<ResourceLocation> redTrinkets;
    private final List<List<ItemStack>> loot;
    private final BlockPos pos;

    public RoyaleDraftContainer(int id, Inventory inv, int entityId, Map<String, Map<String, Integer>> skillPreset, List<ResourceLocation> blueTrinkets, List<ResourceLocation> redTrinkets, List<List<ItemStack>> loot, BlockPos pos) {
        super(ModContainers.ROYALE_DRAFT_CONTAINER, id, inv.f_35978_);
        this.entityId = entityId;
        this.skillPreset = skillPreset;
        this.blueTrinkets = blueTrinkets;
        this.redTrinkets = redTrinkets;
        this.pos = pos;
        this.loot = loot;
    }

    public List<RoyalePresetConfig.SkillPreset> getSkillPreset(){
        // -1 stands for no vault at the player's level and selects the level-less config lookup.
        // Names the config does not resolve come back null and are filtered out, so the list can
        // be shorter than the map.
        int vaultLevel = VaultUtils.getVault(player.m_183503_()).map(vault -> vault.get(Vault.LEVEL).get()).orElse(-1);
        return this.skillPreset.keySet().stream()
                .map(name -> vaultLevel >= 0 ?
                        ModConfigs.PRESET_CONFIG.getSkillPreset(name, vaultLevel) :
                        ModConfigs.PRESET_CONFIG.getSkillPreset(name)).filter(Objects::nonNull).toList();
    }

    public Map<String, Integer> getGeneratedPresetData(String presetName){
        // Unknown names give an empty immutable map rather than null.
        return this.skillPreset.getOrDefault(presetName, Map.of());
    }

    public boolean selectTrinket(ResourceLocation trinket, boolean isBlue){
        List<ResourceLocation> targetList = isBlue ? this.blueTrinkets : this.redTrinkets;
        // Only trinkets offered in the chosen colour's list can be granted; anything else returns
        // false with no effect.
        if(!targetList.contains(trinket))return false;
        // Only a ServerPlayer receives the item; for any other player nothing happens and false is
        // returned.
        if(player instanceof ServerPlayer sPlayer) {
            ItemStack stack = TrinketItem.createBaseTrinket(TrinketEffectRegistry.getEffect(trinket));
            // When the stack has no slot identifier nothing is written, yet true is still
            // returned.
            TrinketItem.getSlotIdentifier(stack).ifPresent(identifier ->
                IntegrationCurios.setCurioItemStack(sPlayer, stack, identifier, 0)
            );
            return true;
        }
        return false;
    }

    public Optional<List<ItemStack>> getLootOption(int lootOptionIndex){
        // Out-of-range indices give empty; e.g. with 3 options, both -1 and 3 are rejected. Each
        // stack is copied, so callers can change the result without touching the stored loot.
        if(lootOptionIndex < 0 || lootOptionIndex >= loot.size())return Optional.empty();
        return Optional.of(loot.get(lootOptionIndex).stream().map(ItemStack::m_41777_).toList());
    }

    @Override
    public boolean m_6875_(Player player) {
        // No block or distance check, so the menu stays valid for as long as it is open.
        return true;
    }

    public RoyaleDrafterControllerTileEntity getControllerTile(){
        // A removed or replaced controller yields null, so getTab falls back to 0 and setTab does
        // nothing.
        if(player.m_183503_().m_7702_(this.pos) instanceof RoyaleDrafterControllerTileEntity tile) {
            return tile;
        }
        return null;
    }

    public int getTab(UUID playerId){
        RoyaleDrafterControllerTileEntity tile = this.getControllerTile();
        if(tile != null) {
            return tile.getTab(playerId);
        }
        return 0;
    }

    public void setTab(int tab, UUID playerId){
        RoyaleDrafterControllerTileEntity tile = this.getControllerTile();
        if(tile != null) {
            tile.setTab(tab, playerId);
        }
    }
}

/*
 * Keeps per-player drafter state for one block: stat presets and blue and red trinket lists rolled
 * from the vault level, a selected tab index, and generated loot, each in a map keyed by player
 * UUID. On each tick inside a vault, the static tick fills in missing data for every listener's
 * player. It then makes sure a TommyEntity tied to this block position exists and moves it to the
 * block's centre. That entity is tracked only by its numeric id in monitoredEntityId, where -1
 * means none yet. Presets, trinket lists, tab and that id round-trip through NBT in matching
 * layouts.
 */
package selnenor.vault.block.entity;

import selnenor.vault.core.vault.Vault;
import selnenor.vault.core.vault.VaultUtils;
import selnenor.vault.entity.entity.TommyEntity;
import selnenor.vault.init.ModBlocks;
import selnenor.vault.init.ModConfigs;
import selnenor.vault.init.ModEntities;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public class RoyaleDrafterControllerTileEntity extends BlockEntity {

    /**
     * Numeric id of the spawned TommyEntity, or -1 before one exists. createTommy always
     * overwrites it, while setMonitoredEntityId fills it only while it is still -1.
     */
    private int monitoredEntityId = -1;

    /**
     * Per player: a preset id mapped to named integer values.
     */
    private Map<UUID, Map<String, Map<String, Integer>>> presets = new HashMap<>();
    private Map<UUID, List<ResourceLocation>> blueTrinketPresets = new HashMap<>();
    private Map<UUID, List<ResourceLocation>> redTrinketPresets = new HashMap<>();

    /**
     * Selected tab index per player; players with no entry read as 0 through getTab.
     */
    private Map<UUID, Integer> tab = new HashMap<>();

    /**
     * Per player, the result of one ROYALE_LOOT generation, kept until this entity is discarded.
     */
    private Map<UUID, List<List<ItemStack>>> loot = new HashMap<>();

    public RoyaleDrafterControllerTileEntity(BlockPos pPos, BlockState pBlockState) {
        super(ModBlocks.TOMMY_CONTROLLER_TILE_ENTITY, pPos, pBlockState);
    }

    public static void tick(Level pLevel, BlockPos pPos, BlockState pState,
        RoyaleDrafterControllerTileEntity tile) {
        if (pLevel.m_5776_()) {
            return;
        }

        // Make sure every player in the vault has generated drafter data.
        if (VaultUtils.isVaultLevel(pLevel)) {
            VaultUtils.getVault(pLevel).ifPresent(vault ->
                vault.get(Vault.LISTENERS).getAll().forEach(listener -> listener.getPlayer().ifPresent(player -> {
                    tile.generatePlayerIfNotExists(player);
                    if (tile.getMonitoredEntityId() == -1) {
                        tile.setMonitoredEntityId(tile.createTommy().m_142049_());
                    }
                })));
        }

        Entity tommy;

        // A fresh entity is spawned when no id is held yet; the vault loop above may already have
        // set one during this same call.
        if(tile.monitoredEntityId == -1) {
            tommy = tile.createTommy();
        } else {
            // An id that no longer resolves to this block's entity, such as one read back from NBT,
            // yields null or another entity. A fresh entity is spawned in its place.
            tommy = pLevel.m_6815_(tile.monitoredEntityId);

            if(!(tommy instanceof TommyEntity found && found.getTommyPos().equals(pPos))) {
                tommy = tile.createTommy();
            }
        }

        // Centres the entity on x and z and keeps the block's y: a block at (10, 64, -3) puts it
        // at (10.5, 64, -2.5). Because this runs every tick, the entity is pulled back to that
        // spot each time.
        tommy.m_6034_(pPos.m_123341_() + 0.5, pPos.m_123342_(), pPos.m_123343_() + 0.5);
    }

    /**
     * Fills in only the maps that lack this player, so calling it every tick keeps earlier rolls
     * and the chosen tab. The vault level seeds the presets and both trinket lists. When the
     * player's level has no vault, nothing is added.
     */
    public void generatePlayerIfNotExists(Player player) {
        UUID playerId = player.m_142081_();
        Vault vault = VaultUtils.getVault(player.m_183503_()).orElse(null);
        if (vault == null) {
            return;
        }
        int vaultLevel = vault.get(Vault.LEVEL).get();

        if (!this.presets.containsKey(playerId)) {
            this.presets.put(playerId, ModConfigs.PRESET_CONFIG.generatePresets(vaultLevel));
        }
        if (!this.blueTrinketPresets.containsKey(playerId)) {
            this.blueTrinketPresets.put(playerId, ModConfigs.PRESET_CONFIG.getRandomBlueTrinketPresets(vaultLevel));
        }
        if (!this.redTrinketPresets.containsKey(playerId)) {
            this.redTrinketPresets.put(playerId, ModConfigs.PRESET_CONFIG.getRandomRedTrinketPresets(vaultLevel));
        }
        if (!this.tab.containsKey(playerId)) {
            this.tab.put(playerId, 0);
        }
        if (!this.loot.containsKey(playerId)) {
            this.loot.put(playerId, ModConfigs.ROYALE_LOOT.generate(player));
        }
    }

    /**
     * Casts the level to ServerLevel without a check. The block position is stored on the entity
     * so that tick can tell this block's entity from an unrelated one found under a stale id.
     */
    private Entity createTommy() {
        ServerLevel sWorld = (ServerLevel) this.m_58904_();
        TommyEntity tommy = ModEntities.TOMMY
            .m_20655_(sWorld, null, null, null, this.m_58899_(), MobSpawnType.STRUCTURE,
                false, false);
        tommy.setTommyPos(this.m_58899_());
        sWorld.m_7967_(tommy);

        // Recording the id here means any later setMonitoredEntityId call in the same pass leaves
        // it unchanged.
        this.monitoredEntityId = tommy.m_142049_();
        return tommy;
    }

    public int getMonitoredEntityId() {
        return monitoredEntityId;
    }

    public void setMonitoredEntityId(int id) {
        if(monitoredEntityId == -1)
            monitoredEntityId = id;
    }

    @Nullable
    public Map<String, Integer> getPresetValues(String id, UUID player) {
        // Looks up the player first, then the preset id; for a known player with no preset under
        // that id, the result is null.
        return this.presets.get(player).get(id);
    }

    /**
     * Clears presets and tab and rebuilds them. The two trinket maps are not cleared, so each
     * stored UUID key replaces only that player's list.
     */
    @Override
    public void m_142466_(CompoundTag nbt) {
        super.m_142466_(nbt);
        CompoundTag presets = nbt.m_128469_("presets");
        this.presets.clear();
        for (String key : presets.m_128431_()) {
            CompoundTag presetTag = presets.m_128469_(key);
            // The player comes from the stored playerId field, not from the compound key it sits
            // under.
            UUID playerId = presetTag.m_128342_("playerId");
            Map<String, Map<String, Integer>> playerPresets = new HashMap<>();
            ListTag valuesList = presetTag.m_128437_("values", Tag.TAG_COMPOUND);
            for (int i = 0; i < valuesList.size(); i++) {
                CompoundTag valueTag = valuesList.m_128728_(i);
                String presetId = valueTag.m_128461_("presetId");
                Map<String, Integer> values = new HashMap<>();
                ListTag valuesArray = valueTag.m_128437_("values", Tag.TAG_COMPOUND);
                for (int j = 0; j < valuesArray.size(); j++) {
                    CompoundTag vTag = valuesArray.m_128728_(j);
                    values.put(vTag.m_128461_("key"), vTag.m_128451_("value"));
                }
                playerPresets.put(presetId, values);
            }
            this.presets.put(playerId, playerPresets);
        }

        // A restored id may not match any live entity after reloading; tick detects that and
        // spawns a replacement.
        this.monitoredEntityId = nbt.m_128451_("monitoredEntityId");

        CompoundTag blueTrinketPresetsTag = nbt.m_128469_("blueTrinketPresets");

        for (String key : blueTrinketPresetsTag.m_128431_()) {
            ListTag presetList = blueTrinketPresetsTag.m_128437_(key, Tag.TAG_STRING);
            // Each string tag holds a resource location's text and is parsed back. Stream.toList
            // yields a list that cannot be modified.
            List<ResourceLocation> bluePresets = presetList.stream()
                .map(tag -> ResourceLocation.parse(tag.m_7916_()))
                .toList();
            this.blueTrinketPresets.put(UUID.fromString(key), bluePresets);
        }

        CompoundTag redTrinketPresetsTag = nbt.m_128469_("redTrinketPresets");

        for (String key : redTrinketPresetsTag.m_128431_()) {
            ListTag presetList = redTrinketPresetsTag.m_128437_(key, Tag.TAG_STRING);
            List<ResourceLocation> redPresets = presetList.stream()
                .map(tag -> ResourceLocation.parse(tag.m_7916_()))
                .toList();
            this.redTrinketPresets.put(UUID.fromString(key), redPresets);
        }

        this.tab.clear();
        CompoundTag tabTag = nbt.m_128469_("tab");
        for (String key : tabTag.m_128431_()) {
            // Tab keys are UUID strings, which UUID.fromString turns back into map keys.
            this.tab.put(UUID.fromString(key), tabTag.m_128451_(key));
        }
    }

    /**
     * Writes the layout that load reads: presets as a compound of per-player compounds holding
     * nested value lists, the entity id as an int, trinket lists as string lists keyed by UUID
     * text, and tabs as ints keyed by UUID text.
     */
    @Override
    protected void m_183515_(CompoundTag pTag) {
        super.m_183515_(pTag);

        CompoundTag presets = new CompoundTag();
        for (Map.Entry<UUID, Map<String, Map<String, Integer>>> entry : this.presets.entrySet()) {
            CompoundTag presetTag = new CompoundTag();
            // The UUID appears both here and as the compound key below; load reads only this
            // field.
            presetTag.m_128362_("playerId", entry.getKey());
            Map<String, Map<String, Integer>> playerPresets = entry.getValue();
            ListTag valuesList = new ListTag();
            for (Map.Entry<String, Map<String, Integer>> valueEntry : playerPresets.entrySet()) {
                CompoundTag valueTag = new CompoundTag();
                valueTag.m_128359_("presetId", valueEntry.getKey());
                Map<String, Integer> values = valueEntry.getValue();
                ListTag valuesArray = new ListTag();
                for (Map.Entry<String, Integer> vEntry : values.entrySet()) {
                    CompoundTag vTag = new CompoundTag();
                    vTag.m_128359_("key", vEntry.getKey());
                    vTag.m_128405_("value", vEntry.getValue());
                    valuesArray.add(vTag);
                }
                valueTag.m_128365_("values", valuesArray);
                valuesList.add(valueTag);
            }
            presetTag.m_128365_("values", valuesList);
            presets.m_128365_(entry.getKey().toString(), presetTag);
        }
        pTag.m_128365_("presets", presets);

        pTag.m_128405_("monitoredEntityId", monitoredEntityId);

        CompoundTag blueTrinketPresetsTag = new CompoundTag();
        for (Map.Entry<UUID, List<ResourceLocation>> entry : this.blueTrinketPresets.entrySet()) {
            ListTag presetList = new ListTag();
            for (ResourceLocation preset : entry.getValue()) {
                // Stored as the location's text form so that load can parse it back with
                // ResourceLocation.parse.
                presetList.add(StringTag.m_129297_(preset.toString()));
            }
            blueTrinketPresetsTag.m_128365_(entry.getKey().toString(), presetList);
        }
        pTag.m_128365_("blueTrinketPresets", blueTrinketPresetsTag);

        CompoundTag redTrinketPresetsTag = new CompoundTag();
        for (Map.Entry<UUID, List<ResourceLocation>> entry : this.redTrinketPresets.entrySet()) {
            ListTag presetList = new ListTag();
            for (ResourceLocation preset : entry.getValue()) {
                presetList.add(StringTag.m_129297_(preset.toString()));
            }
            redTrinketPresetsTag.m_128365_(entry.getKey().toString(), presetList);
        }
        pTag.m_128365_("redTrinketPresets", redTrinketPresetsTag);

        CompoundTag tabTag = new CompoundTag();
        for (Map.Entry<UUID, Integer> entry : this.tab.entrySet()) {
            tabTag.m_128405_(entry.getKey().toString(), entry.getValue());
        }
        pTag.m_128365_("tab", tabTag);
    }

    @Override
    public CompoundTag m_5995_() {
        // Hands back this entity's own tag data, so the preset, trinket and tab maps written by
        // save are included.
        return this.m_187480_();
    }

    @Nullable
    public ClientboundBlockEntityDataPacket getUpdatePacket() {
        // Builds the packet from this block entity itself; m_183216_ below delegates here.
        return ClientboundBlockEntityDataPacket.m_195640_(this);
    }

    public void sendUpdates() {
        // Passes the same block state as both the old and the new state, with the
        // UPDATE_ALL_IMMEDIATE flag, for this block's position.
        f_58857_.m_7260_(f_58858_, m_58900_(), m_58900_(), Block.UPDATE_ALL_IMMEDIATE);
        f_58857_.m_46672_(f_58858_, m_58900_().m_60734_());
        m_6596_();
    }

    public Map<String, Map<String, Integer>> getPresets(UUID player) {
        // Returns the stored map itself, or null for an unknown player, so edits by callers change
        // this entity's state.
        return presets.get(player);
    }

    public List<ResourceLocation> getBlueTrinketPresets(UUID player) {
        return blueTrinketPresets.get(player);
    }

    public List<ResourceLocation> getRedTrinketPresets(UUID player) {
        return redTrinketPresets.get(player);
    }

    public int getTab(UUID player) {
        return tab.getOrDefault(player, 0);
    }
    /**
     * The arguments are ordered tab then player. Every tab change goes through sendUpdates after
     * the map write.
     */
    public void setTab(int tab, UUID player) {
        this.tab.put(player, tab);
        this.sendUpdates();
    }

    public List<List<ItemStack>> getLoot(UUID uuid) {
        // Unknown players get an empty immutable list rather than null.
        return loot.getOrDefault(uuid, List.of());
    }

    @Nullable
    @Override
    public net.minecraft.network.protocol.Packet<net.minecraft.network.protocol.game.ClientGamePacketListener> m_183216_() {
        return this.getUpdatePacket();
    }
}

/*
 * Crystal layout that builds the vault from a player's stored personal preset. The player UUID is
 * captured while the crystal ticks in a server player's inventory and is persisted through NBT and
 * JSON. getPreset uses it to look up that player's preset, falling back to a single default start
 * room. configure and addText both go through getPreset, so each call repeats the lookup.
 */
package selnenor.vault.item.crystal.layout;

import com.google.gson.JsonObject;

import selnenor.vault.VaultMod;
import selnenor.vault.core.data.adapter.Adapters;
import selnenor.vault.core.random.RandomSource;
import selnenor.vault.core.util.RegionPos;
import selnenor.vault.core.vault.Vault;
import selnenor.vault.core.vault.WorldManager;
import selnenor.vault.core.world.generator.GridGenerator;
import selnenor.vault.core.world.generator.layout.ClassicPresetLayout;
import selnenor.vault.core.world.generator.layout.VaultLayout;
import selnenor.vault.core.world.template.data.DirectTemplateEntry;
import selnenor.vault.core.world.template.data.TemplatePool;
import selnenor.vault.item.crystal.layout.preset.PoolKeyTemplatePreset;
import selnenor.vault.item.crystal.layout.preset.PoolTemplatePreset;
import selnenor.vault.item.crystal.layout.preset.StructurePreset;
import selnenor.vault.world.data.PersonalVaultData;

import java.util.List;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraft.network.chat.TextComponent;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;

public class PersonalCrystalLayout extends ClassicInfiniteCrystalLayout {
    /**
     * Null until a server player holds the crystal or a read supplies a value. While it is null,
     * the default preset is used and the tooltip shows a question mark for the room count.
     */
    private UUID playerUuid;

    public PersonalCrystalLayout() {
        super(1);
    }

    public void setPlayerUuid(UUID id) {
        this.playerUuid = id;
    }

    private StructurePreset getPreset() {
        StructurePreset preset = null;
        // The lookup is skipped when there is no UUID. A stored entry whose preset is null also
        // reaches the fallback below.
        if (this.playerUuid != null)
            preset = PersonalVaultData.getEntry(playerUuid).preset;

        // Without a stored preset, fall back to the default personal start room
        if (preset == null) {
            // The fallback places one room piece at the origin, drawn from a pool holding a single
            // start template with weight 1.
            preset = new StructurePreset().put(
                    RegionPos.ORIGIN, new PoolTemplatePreset(VaultLayout.PieceType.ROOM, new TemplatePool()
                            .addLeaf(new DirectTemplateEntry(VaultMod.id("vault/starts/personal_vault_start1"), List.of()), 1)
                    ));
        }

        return preset;
    }

    @Override
    public void configure(Vault vault, RandomSource random, String sigil) {
        // Returns early when there is no world. Otherwise, if the world's generator is a grid, it
        // gets a preset layout using the inherited tunnel span and the looked-up preset.
        if (!vault.has(Vault.WORLD))
            return;

        vault.get(Vault.WORLD).ifPresent(WorldManager.GENERATOR, gen -> {
            if (gen instanceof GridGenerator grid) {
                grid.set(GridGenerator.LAYOUT, new ClassicPresetLayout(this.tunnelSpan, this.getPreset()));
            }
        });
    }

    @Override
    public void addText(List<Component> tooltip, int minIndex, TooltipFlag flag, float time, int level) {
        tooltip.add(new TextComponent("Layout: ")
                .m_7220_(new TextComponent("Personal Preset").m_130948_(Style.f_131099_.m_178520_(13882323))));

        // Only preset entries that are PoolKeyTemplatePreset with piece type ROOM are counted.
        // Entries of any other preset class are not.
        int count = (int) this.getPreset().getAll().entrySet().stream().filter(e -> {
            if (e.getValue() instanceof PoolKeyTemplatePreset preset)
                return preset.getPiece() == VaultLayout.PieceType.ROOM;
            return false;
        }).count();

        // The singular label is used only for exactly 1, so both 0 and 2 or more read "Rooms".
        String rooms = count == 1 ? "Room" : "Rooms";
        tooltip.add(new TextComponent(" • ").m_130940_(ChatFormatting.GRAY)
                .m_7220_(new TextComponent((this.playerUuid == null ? "?" : String.valueOf(count))).m_130940_(ChatFormatting.GRAY))
                .m_130946_(" ")
                .m_7220_(new TextComponent(rooms).m_130940_(ChatFormatting.GRAY))
                );
    }

    @Override
    public void onInventoryTick(Level world, Entity entity, int slot, boolean selected) {
        if (entity instanceof ServerPlayer player) {
            // The UUID is overwritten on every tick in a server player's inventory, so the crystal
            // follows whichever player last carried it.
            this.playerUuid = player.m_142081_();
        }
    }

    @Override
    public Optional<CompoundTag> writeNbt() {
        CompoundTag nbt = new CompoundTag();
        // Only the player UUID is written. When the adapter yields nothing, the tag has no
        // player_uuid key.
        Adapters.UUID.writeNbt(this.playerUuid).ifPresent(tag -> nbt.m_128365_("player_uuid", tag));
        return Optional.of(nbt);
    }

    @Override
    public void readNbt(CompoundTag nbt) {
        // When the adapter yields nothing, the UUID becomes null, which brings back the default
        // preset and the "?" room count.
        this.playerUuid = Adapters.UUID.readNbt(nbt.m_128423_("player_uuid")).orElse(null);
    }

    @Override
    public Optional<JsonObject> writeJson() {
        JsonObject json = new JsonObject();
        Adapters.UUID.writeJson(this.playerUuid).ifPresent(uuid -> json.add("player_uuid", uuid));
        return Optional.of(json);
    }

    @Override
    public void readJson(JsonObject json) {
        this.playerUuid = Adapters.UUID.readJson(json.get("player_uuid")).orElse(null);
    }
}

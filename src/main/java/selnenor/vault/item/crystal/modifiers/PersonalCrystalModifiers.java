/*
 * Supplies a crystal's modifier list computed live from the holder's personal vault data rather
 * than stored on the item. The player id is captured on server inventory ticks and is the only
 * state this class keeps or serializes. Each call to getList tallies modifiers from the entry's
 * infused catalysts and inscription slot items. Crafting additions and the random and clarity
 * switches are fixed off or ignored, while add defers to the parent and then flags the entry as
 * changed.
 */
package selnenor.vault.item.crystal.modifiers;

import com.google.gson.JsonObject;

import selnenor.vault.core.data.adapter.Adapters;
import selnenor.vault.core.vault.modifier.VaultModifierStack;
import selnenor.vault.core.vault.modifier.registry.VaultModifierRegistry;
import selnenor.vault.core.vault.modifier.spi.VaultModifier;
import selnenor.vault.init.ModConfigs;
import selnenor.vault.item.InfusedCatalystItem;
import selnenor.vault.item.crystal.CrystalData;
import selnenor.vault.item.data.InscriptionData;
import selnenor.vault.world.data.PersonalVaultData;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraft.network.chat.TextComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;

public class PersonalCrystalModifiers extends CrystalModifiers {
    // this value is set whenever the item ticks in a player's inventory
    // we need this reference since crystal data has no knowledge of the player owner that holds it
    private UUID playerUuid;

    public void setPlayerUuid(UUID uuid) {
        this.playerUuid = uuid;
    }

    @Override
    public List<VaultModifierStack> getList() {
        // LinkedHashMap keeps first-seen order, and the stable sort below preserves that order
        // among modifiers with equal counts.
        Map<VaultModifier<?>, Integer> modifiers = new LinkedHashMap<>();

        // Before any inventory tick or loaded player_uuid there is no owner to look up, so the
        // crystal reports no modifiers.
        if (playerUuid == null) {
            return List.of();
        }

        PersonalVaultData.Entry entry = PersonalVaultData.getEntry(this.playerUuid);

        for (ItemStack catalyst: entry.getInfusedCatalysts()) {
            if (catalyst.m_41619_()) {
                continue;
            }

            // Each id occurrence counts once, so the same modifier on two catalysts becomes a
            // stack of 2. Ids the registry does not know are skipped.
            for (ResourceLocation modifierId: InfusedCatalystItem.getModifiers(catalyst)) {
                VaultModifier<?> modifier = VaultModifierRegistry.get(modifierId);
                if (modifier == null) {
                    continue;
                }

                modifiers.merge(modifier, 1, Integer::sum);
            }
        }

        // Inscriptions feed the same map, so their counts add to the catalyst counts for a shared
        // modifier.
        for (ItemStack inscription: entry.getSlotItems().values()) {
            if (inscription.m_41619_()) {
                continue;
            }

            InscriptionData data = InscriptionData.from(inscription);
            for (ResourceLocation modifierId: data.getModifiers()) {
                VaultModifier<?> modifier = VaultModifierRegistry.get(modifierId);
                if (modifier == null) {
                    continue;
                }

                modifiers.merge(modifier, 1, Integer::sum);
            }
        }

        // Sorted by count, highest first. Example: catalyst ids [a, b] and an inscription id [a]
        // give a×2, then b×1. The list from toList cannot be modified.
        return modifiers.entrySet()
                .stream()
                .sorted((o1, o2) -> Integer.compare(o2.getValue(), o1.getValue()))
                .map(item -> VaultModifierStack.of(item.getKey(), item.getValue()))
                .toList();
    }

    @Override
    public boolean hasRandomModifiers() {
        // can never have random modifiers
        return false;
    }

    @Override
    public boolean hasClarity() {
        // modifiers are always shown
        return true;
    }

    @Override
    public void setRandomModifiers(boolean flag) {
        // can never have random modifiers
    }

    /**
     * Ignored; hasClarity always reports true.
     */
    @Override
    public void setClarity(boolean flag) {
    }

    @Override
    public boolean addByCrafting(CrystalData crystal, List<VaultModifierStack> modifiers, boolean simulate) {
        return false;
        // can never add modifiers
    }

    @Override
    public boolean addByCrafting(CrystalData crystal, VaultModifierStack modifier, boolean bypassLimit, boolean simulate) {
        return false;
        // can never add modifiers
    }

    @Override
    public void add(VaultModifierStack other) {
        super.add(other);

        // After the parent records the stack, the personal vault entry is flagged changed so its
        // data counts as modified.
        PersonalVaultData.Entry entry = PersonalVaultData.getEntry(this.playerUuid);
        entry.changed = true;
    }

    @Override
    public void addText(List<Component> text, int layoutLevel, TooltipFlag flag, float time, int color) {
        Style greenStyle = Style.f_131099_.m_131140_(ChatFormatting.GREEN);
        Style redStyle = Style.f_131099_.m_131140_(ChatFormatting.RED);
        Style otherStyle = Style.f_131099_.m_131140_(ChatFormatting.WHITE);

        // Builds three sections, each from a config predicate on the modifier id plus a coloured
        // heading: positive in green, negative in red, and unlisted ones in white through a
        // separate non-catalyst helper.
        this.addCatalystModifierInformation(
                modifier -> ModConfigs.VAULT_CRYSTAL_CATALYST.isGood(modifier.getModifierId()),
                new TextComponent("Positive").m_130948_(greenStyle), text
        );
        this.addCatalystModifierInformation(
                modifier -> ModConfigs.VAULT_CRYSTAL_CATALYST.isBad(modifier.getModifierId()),
                new TextComponent("Negative").m_130948_(redStyle), text
        );
        this.addNonCatalystModifierInformation(
                modifier -> ModConfigs.VAULT_CRYSTAL_CATALYST.isUnlisted(modifier.getModifierId()),
                new TextComponent("Other").m_130948_(otherStyle), text
        );
    }

    @Override
    public void onInventoryTick(Level world, Entity entity, int itemSlot, boolean isSelected) {
        // Entities that are not a ServerPlayer leave the stored id as it was.
        if (entity instanceof ServerPlayer player) {
            this.playerUuid = player.m_142081_();
        }
    }

    @Override
    public Optional<CompoundTag> writeNbt() {
        // Only the player id is written. The modifier list is rebuilt from personal vault data on
        // each getList call, so nothing else needs saving.
        CompoundTag nbt = new CompoundTag();
        Adapters.UUID.writeNbt(this.playerUuid).ifPresent(tag -> nbt.m_128365_("player_uuid", tag));
        return Optional.of(nbt);
    }

    @Override
    public void readNbt(CompoundTag nbt) {
        // An empty adapter result sets the id to null, which makes getList return an empty list.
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

/*
 * Holds a crystal's list of hazards and carries it three ways: configure copies the hazards into
 * the vault's hazard store, addText lists them in the item tooltip, and the read and write methods
 * round-trip the list through NBT and JSON. The list is the only state. addHazard grows it, and
 * both read methods replace it outright rather than merging into it.
 */
package selnenor.vault.item.crystal.hazard;

import com.google.gson.JsonObject;
import com.google.gson.annotations.Expose;

import selnenor.vault.core.data.adapter.Adapters;
import selnenor.vault.core.data.adapter.list.ListAdapter;
import selnenor.vault.core.data.serializable.ISerializable;
import selnenor.vault.core.random.RandomSource;
import selnenor.vault.core.vault.Vault;
import selnenor.vault.core.vault.VaultHazards;
import selnenor.vault.core.vault.hazard.Hazard;
import selnenor.vault.item.crystal.CrystalEntry;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import lombok.Getter;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraft.network.chat.TextComponent;
import net.minecraft.world.item.TooltipFlag;

import org.jetbrains.annotations.Nullable;

public class CrystalHazards extends CrystalEntry implements ISerializable<CompoundTag, JsonObject> {
    /**
     * Shared list adapter built from the per-hazard adapter. Only the JSON path uses it, while the
     * NBT path loops over Hazard.ADAPTER directly.
     */
    private static final ListAdapter<Hazard> HAZARD_LIST = Adapters.ofArrayList(Hazard.ADAPTER);
    @Expose
    @Getter
    private List<Hazard> hazards = new ArrayList<>();

    //region Logic
    public void addHazard(Hazard hazard) {
        this.hazards.add(hazard);
    }

    public boolean isEmpty() {
        return hazards.isEmpty();
    }

    @Override
    public void configure(Vault vault, RandomSource random, @Nullable String sigil) {
        // An empty list returns before touching the vault, so a crystal without hazards never
        // creates a VaultHazards entry.
        if (hazards.isEmpty()) return;

        VaultHazards vaultHazards = vault.get(Vault.HAZARDS);

        // The vault may not yet hold a hazard store. One is created and stored under Vault.HAZARDS
        // so that later additions go into the same object.
        if (vaultHazards == null) {
            vaultHazards = new VaultHazards();
            vault.set(Vault.HAZARDS, vaultHazards);
        }

        for (Hazard hazard : hazards) {
            vaultHazards.addHazard(hazard);
        }
    }

    @Override
    public void addText(List<Component> tooltip, int minIndex, TooltipFlag flag, float time, int level) {
        if (hazards.isEmpty()) return;
        tooltip.add(new TextComponent("Hazards:").m_130940_(ChatFormatting.RED));
        for (Hazard hazard : hazards) {
            TextComponent name = new TextComponent("  " + hazard.getName());
            // A hazard with its own text color is shown in that color; otherwise its name falls
            // back to dark red.
            if (hazard.getTextColor() != null) {
                name.m_6270_(Style.f_131099_.m_131148_(hazard.getTextColor()));
            } else {
                name.m_130940_(ChatFormatting.DARK_RED);
            }
            tooltip.add(name);
            // The description line, indented four spaces under its two-space name, appears only
            // when the Screen check holds and the description is non-null and non-empty.
            if (Screen.m_96638_() && hazard.getDescription() != null && !hazard.getDescription().isEmpty()) {
                tooltip.add(new TextComponent("    " + hazard.getDescription()).m_130940_(ChatFormatting.DARK_GRAY));
            }
        }
    }
    //endregion

    //region Serialization
    @Override
    public Optional<CompoundTag> writeNbt() {
        CompoundTag nbt = new CompoundTag();
        ListTag hazardList = new ListTag();
        for (Hazard hazard : hazards) {
            // A hazard whose adapter write yields an empty Optional is left out of the list
            // instead of being stored as a blank entry.
            Hazard.ADAPTER.writeNbt(hazard).ifPresent(hazardList::add);
        }
        nbt.m_128365_("hazards", hazardList);
        return Optional.of(nbt);
    }

    @Override
    public void readNbt(CompoundTag nbt) {
        // The list is reset first so a read never keeps earlier entries. If the key is absent or
        // is not a list, the result stays empty.
        this.hazards = new ArrayList<>();
        // 9 = list tag, 10 = compound tag
        if (nbt.m_128425_("hazards", 9)) {
            ListTag hazardList = nbt.m_128437_("hazards", 10);
            for (int i = 0; i < hazardList.size(); i++) {
                Hazard.ADAPTER.readNbt(hazardList.m_128728_(i)).ifPresent(this.hazards::add);
            }
        }
    }

    @Override
    public Optional<JsonObject> writeJson() {
        JsonObject json = new JsonObject();
        // If the list adapter yields nothing, the object is written without a hazards key.
        HAZARD_LIST.writeJson(this.hazards).ifPresent(e -> json.add("hazards", e));
        return Optional.of(json);
    }

    @Override
    public void readJson(JsonObject json) {
        // Whenever the adapter yields nothing, the list is set to a new empty list rather than
        // null.
        this.hazards = HAZARD_LIST.readJson(json.get("hazards")).orElse(new ArrayList<>());
    }
    //endregion
}

/*
 * Keeps per-player altar state in six maps keyed by owner id and persists them together as one
 * saved-data instance. Pending recipes follow a get, getOrCreate and remove pattern built on the
 * shared getOrCreate helper, with special rock recipes nested one level deeper by rock id.
 * rememberCrystalRecipe stores the last crafted crystal recipe in a separate map. Most mutators
 * call m_77762_ only when something changed, and m_7176_ and load mirror each other section by
 * section under fixed keys such as "Recipes" and "Altars".
 */
package selnenor.vault.world.data;

import selnenor.vault.altar.AltarExoticPreference;
import selnenor.vault.altar.AltarInfusionRecipe;
import selnenor.vault.init.ModNetwork;
import selnenor.vault.network.message.ClientboundAltarExoticPreferenceMessage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Supplier;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraftforge.server.ServerLifecycleHooks;

/**
 * Per-player vault altar state: the pending crystal, greed crystal and special rock recipes (the
 * latter per rock item id), the last crafted crystal recipe (which later recipes build on), the
 * positions of the player's altars and the player's exotic preference.
 */
public class PlayerVaultAltarData extends SavedData {
    protected static final String DATA_NAME = "the_vault_PlayerAltarRecipes";

    /**
     * Each recipe map holds at most one recipe per owner, or per owner and rock id for
     * specialRockRecipes. Entries leave only through the matching remove method;
     * lastCrystalRecipes has none, so its entries are only ever replaced.
     */
    private final Map<UUID, AltarInfusionRecipe> recipes = new HashMap<>();
    private final Map<UUID, AltarInfusionRecipe> greedCrystalRecipes = new HashMap<>();
    private final Map<UUID, Map<ResourceLocation, AltarInfusionRecipe>> specialRockRecipes = new HashMap<>();
    private final Map<UUID, AltarInfusionRecipe> lastCrystalRecipes = new HashMap<>();
    private final Map<UUID, List<BlockPos>> altars = new HashMap<>();
    private final Map<UUID, AltarExoticPreference> exoticPreferences = new HashMap<>();

    @Nullable
    public AltarInfusionRecipe getRecipe(UUID owner) {
        return this.recipes.get(owner);
    }

    public AltarInfusionRecipe getOrCreateRecipe(UUID owner, Supplier<AltarInfusionRecipe> factory) {
        return this.getOrCreate(this.recipes, owner, factory);
    }

    public void removeRecipe(UUID owner) {
        if (this.recipes.remove(owner) != null) {
            this.m_77762_();
        }
    }

    @Nullable
    public AltarInfusionRecipe getGreedCrystalRecipe(UUID owner) {
        return this.greedCrystalRecipes.get(owner);
    }

    public AltarInfusionRecipe getOrCreateGreedCrystalRecipe(UUID owner, Supplier<AltarInfusionRecipe> factory) {
        return this.getOrCreate(this.greedCrystalRecipes, owner, factory);
    }

    public void removeGreedCrystalRecipe(UUID owner) {
        if (this.greedCrystalRecipes.remove(owner) != null) {
            this.m_77762_();
        }
    }

    @Nullable
    public AltarInfusionRecipe getSpecialRockRecipe(UUID owner, ResourceLocation rockId) {
        Map<ResourceLocation, AltarInfusionRecipe> rocks = this.specialRockRecipes.get(owner);
        return rocks == null ? null : rocks.get(rockId);
    }

    public AltarInfusionRecipe getOrCreateSpecialRockRecipe(UUID owner, ResourceLocation rockId, Supplier<AltarInfusionRecipe> factory) {
        // The owner's inner map is created on demand, and the rock id is then resolved in it by
        // the same helper used for the other recipe kinds.
        return this.getOrCreate(this.specialRockRecipes.computeIfAbsent(owner, id -> new HashMap<>()), rockId, factory);
    }

    public void removeSpecialRockRecipe(UUID owner, ResourceLocation rockId) {
        Map<ResourceLocation, AltarInfusionRecipe> rocks = this.specialRockRecipes.get(owner);
        // An owner left with no rock recipes keeps an empty inner map, which m_7176_ still writes
        // as an empty compound.
        if (rocks != null && rocks.remove(rockId) != null) {
            this.m_77762_();
        }
    }

    @Nullable
    public AltarInfusionRecipe getLastCrystalRecipe(UUID owner) {
        return this.lastCrystalRecipes.get(owner);
    }

    public void rememberCrystalRecipe(UUID owner, AltarInfusionRecipe recipe) {
        // Unlike the pending recipes, this always overwrites and always calls m_77762_, even when
        // the same recipe is stored again.
        this.lastCrystalRecipes.put(owner, recipe);
        this.m_77762_();
    }

    /**
     * Shared by the three get-or-create methods. The factory is called only on a miss, its result
     * is stored under the key and m_77762_ is called. A hit returns the stored recipe untouched
     * and marks nothing.
     */
    private <K> AltarInfusionRecipe getOrCreate(Map<K, AltarInfusionRecipe> map, K key, Supplier<AltarInfusionRecipe> factory) {
        AltarInfusionRecipe recipe = map.get(key);
        if (recipe == null) {
            recipe = factory.get();
            map.put(key, recipe);
            this.m_77762_();
        }
        return recipe;
    }

    /** The live list of the player's altar positions. */
    public List<BlockPos> getAltars(UUID owner) {
        // An unknown owner gets an empty list stored without a call to m_77762_. The returned list
        // is the stored one, so callers that change it directly bypass m_77762_.
        return this.altars.computeIfAbsent(owner, id -> new ArrayList<>());
    }

    public void addAltar(UUID owner, BlockPos pos) {
        List<BlockPos> positions = this.getAltars(owner);
        // The contains check keeps each position listed once; the value stored is pos.m_7949_()
        // rather than the instance passed in.
        if (!positions.contains(pos)) {
            positions.add(pos.m_7949_());
            this.m_77762_();
        }
    }

    public void removeAltar(@Nullable UUID owner, BlockPos pos) {
        // A null owner is ignored. For an unknown owner, getAltars creates an empty list, remove
        // returns false and nothing is marked.
        if (owner != null && this.getAltars(owner).remove(pos)) {
            this.m_77762_();
        }
    }

    public AltarExoticPreference getExoticPreference(UUID owner) {
        return this.exoticPreferences.getOrDefault(owner, AltarExoticPreference.DEFAULT);
    }

    public void setExoticPreference(UUID owner, AltarExoticPreference preference) {
        // put returns the previous value, which is compared by reference. A first setting compares
        // against null and so always calls m_77762_, while setting the same value again marks
        // nothing.
        if (this.exoticPreferences.put(owner, preference) != preference) {
            this.m_77762_();
        }
    }

    /**
     * The client announces its stored choice at login. A first announcement is adopted; after
     * that the world's stored choice wins and is sent back to the client.
     */
    public void settleExoticPreferenceAtLogin(UUID owner, AltarExoticPreference announced) {
        // There are three cases. When nothing is stored, the announced value is adopted through
        // setExoticPreference. When the stored value equals the announced one, nothing happens.
        // When they differ, the stored value is kept and sent to the player in a
        // ClientboundAltarExoticPreferenceMessage.
        AltarExoticPreference stored = this.exoticPreferences.get(owner);
        if (stored == null) {
            this.setExoticPreference(owner, announced);
            return;
        }

        if (stored != announced) {
            MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
            // No message is sent when there is no running server or the owner is not online, so
            // the client keeps its differing choice until a later login.
            ServerPlayer player = server == null ? null : server.m_6846_().m_11259_(owner);
            if (player != null) {
                ModNetwork.sendTo(new ClientboundAltarExoticPreferenceMessage(stored), player);
            }
        }
    }

    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        tag.m_128365_("Recipes", writeRecipes(this.recipes));
        tag.m_128365_("GreedCrystalRecipes", writeRecipes(this.greedCrystalRecipes));
        tag.m_128365_("LastCrystalRecipes", writeRecipes(this.lastCrystalRecipes));
        // Special rock recipes nest three levels: the owner id string, then the rock id string,
        // then the recipe tag.
        CompoundTag rocks = new CompoundTag();
        this.specialRockRecipes.forEach((owner, byRock) -> {
            CompoundTag ownerTag = new CompoundTag();
            byRock.forEach((rockId, recipe) -> ownerTag.m_128365_(rockId.toString(), recipe.serializeNBT()));
            rocks.m_128365_(owner.toString(), ownerTag);
        });
        tag.m_128365_("SpecialRockRecipes", rocks);
        CompoundTag altarTag = new CompoundTag();
        this.altars.forEach((owner, positions) -> {
            ListTag list = new ListTag();
            // Positions go into one list per owner through NbtUtils, and load reads them back with
            // the matching NbtUtils call.
            positions.forEach(pos -> list.add(NbtUtils.m_129224_(pos)));
            altarTag.m_128365_(owner.toString(), list);
        });
        tag.m_128365_("Altars", altarTag);
        CompoundTag preferences = new CompoundTag();
        this.exoticPreferences.forEach((owner, preference) -> preferences.m_128359_(owner.toString(), preference.name()));
        tag.m_128365_("ExoticPreferences", preferences);
        return tag;
    }

    private static CompoundTag writeRecipes(Map<UUID, AltarInfusionRecipe> map) {
        CompoundTag tag = new CompoundTag();
        map.forEach((owner, recipe) -> tag.m_128365_(owner.toString(), recipe.serializeNBT()));
        return tag;
    }

    private static void readRecipes(CompoundTag tag, Map<UUID, AltarInfusionRecipe> map) {
        for (String key : tag.m_128431_()) {
            map.put(UUID.fromString(key), AltarInfusionRecipe.deserialize(tag.m_128469_(key)));
        }
    }

    private static PlayerVaultAltarData load(CompoundTag tag) {
        PlayerVaultAltarData data = new PlayerVaultAltarData();
        readRecipes(tag.m_128469_("Recipes"), data.recipes);
        readRecipes(tag.m_128469_("GreedCrystalRecipes"), data.greedCrystalRecipes);
        readRecipes(tag.m_128469_("LastCrystalRecipes"), data.lastCrystalRecipes);
        // Sections are read in the same shape that m_7176_ writes them; rock ids become
        // ResourceLocations again and owner keys become UUIDs.
        CompoundTag rocks = tag.m_128469_("SpecialRockRecipes");
        for (String owner : rocks.m_128431_()) {
            CompoundTag ownerTag = rocks.m_128469_(owner);
            Map<ResourceLocation, AltarInfusionRecipe> byRock = new HashMap<>();
            for (String rockId : ownerTag.m_128431_()) {
                byRock.put(new ResourceLocation(rockId), AltarInfusionRecipe.deserialize(ownerTag.m_128469_(rockId)));
            }
            data.specialRockRecipes.put(UUID.fromString(owner), byRock);
        }
        CompoundTag altarTag = tag.m_128469_("Altars");
        for (String owner : altarTag.m_128431_()) {
            ListTag list = altarTag.m_128437_(owner, 10);
            List<BlockPos> positions = new ArrayList<>();
            for (int i = 0; i < list.size(); i++) {
                positions.add(NbtUtils.m_129239_(list.m_128728_(i)));
            }
            data.altars.put(UUID.fromString(owner), positions);
        }
        CompoundTag preferences = tag.m_128469_("ExoticPreferences");
        for (String owner : preferences.m_128431_()) {
            // UUID.fromString and valueOf both throw IllegalArgumentException. An entry with a bad
            // owner key or an unknown preference name is therefore skipped, and that owner falls
            // back to DEFAULT in getExoticPreference.
            try {
                data.exoticPreferences.put(UUID.fromString(owner), AltarExoticPreference.valueOf(preferences.m_128461_(owner)));
            } catch (IllegalArgumentException ignored) {
            }
        }
        return data;
    }

    public static PlayerVaultAltarData get(ServerLevel level) {
        return get(level.m_142572_());
    }

    public static PlayerVaultAltarData get(MinecraftServer server) {
        // Shared instance under DATA_NAME through m_164861_; the ServerLevel overload goes through
        // its server to this same instance.
        return server.m_129783_().m_8895_().m_164861_(PlayerVaultAltarData::load, PlayerVaultAltarData::new, DATA_NAME);
    }
}

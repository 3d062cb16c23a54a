/*
 * Sends the recipe ids of each forge recipe type from server to client at login, and rebuilds the
 * client's recipe lists from them. onLogin gathers every recipe of every ForgeRecipeType into one
 * message. encode writes a type count, then for each type the type, its id count and its ids, and
 * readRecipes reads them back in the same nesting. On the client each id is looked up in that
 * type's configs, and ClientForgeRecipesData gets one list per received type.
 */
package selnenor.vault.network.message;

import selnenor.vault.client.data.ClientForgeRecipesData;
import selnenor.vault.config.recipe.ForgeRecipeType;
import selnenor.vault.gear.crafting.recipe.VaultForgeRecipe;
import selnenor.vault.init.ModNetwork;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.network.NetworkEvent;

/**
 * The forge recipes the player may craft, by recipe type and id. The client resolves each id
 * against its own recipe configs and keeps the ones it knows.
 */
@Mod.EventBusSubscriber(bus = Mod.EventBusSubscriber.Bus.FORGE)
public class ForgeRecipeSyncMessage {
    private final Map<ForgeRecipeType, List<ResourceLocation>> recipes;

    public ForgeRecipeSyncMessage(Map<ForgeRecipeType, List<ResourceLocation>> recipes) {
        this.recipes = recipes;
    }

    private static void writeRecipes(FriendlyByteBuf buffer, Map<ForgeRecipeType, List<ResourceLocation>> recipes) {
        // The outer count is the number of types in the map, not the total number of recipes; each
        // type carries its own inner count.
        buffer.m_130130_(recipes.size());
        recipes.forEach((type, ids) -> {
            buffer.m_130068_(type);
            buffer.m_130130_(ids.size());
            ids.forEach(buffer::m_130085_);
        });
    }

    private static Map<ForgeRecipeType, List<ResourceLocation>> readRecipes(FriendlyByteBuf buffer) {
        int typeCount = buffer.m_130242_();
        // With EnumMap keys, a type that appeared twice in the stream would keep only its last
        // list.
        Map<ForgeRecipeType, List<ResourceLocation>> recipes = new EnumMap<>(ForgeRecipeType.class);
        for (int i = 0; i < typeCount; i++) {
            ForgeRecipeType type = buffer.m_130066_(ForgeRecipeType.class);
            int count = buffer.m_130242_();
            // Sizing the list to the count avoids regrowth, and the ids stay in the order the
            // server listed them.
            List<ResourceLocation> ids = new ArrayList<>(count);
            for (int j = 0; j < count; j++) {
                ids.add(buffer.m_130281_());
            }
            recipes.put(type, ids);
        }
        return recipes;
    }

    public static void encode(ForgeRecipeSyncMessage message, FriendlyByteBuf buffer) {
        writeRecipes(buffer, message.recipes);
    }

    public static ForgeRecipeSyncMessage decode(FriendlyByteBuf buffer) {
        return new ForgeRecipeSyncMessage(readRecipes(buffer));
    }

    /**
     * A joining player gets every configured forge recipe, so the stations can list them.
     */
    @SubscribeEvent
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        if (event.getPlayer() instanceof ServerPlayer player) {
            Map<ForgeRecipeType, List<ResourceLocation>> recipes = new EnumMap<>(ForgeRecipeType.class);
            // Every type is included even when it has no recipes, so the client receives an empty
            // list for that type and its stored list is replaced by an empty one.
            for (ForgeRecipeType type : ForgeRecipeType.values()) {
                recipes.put(type, type.getRecipes().stream().map(VaultForgeRecipe::getId).toList());
            }
            ModNetwork.sendTo(new ForgeRecipeSyncMessage(recipes), player);
        }
    }

    public static void handle(ForgeRecipeSyncMessage message, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        context.enqueueWork(() -> handleClient(message));
        context.setPacketHandled(true);
    }

    @OnlyIn(Dist.CLIENT)
    private static void handleClient(ForgeRecipeSyncMessage message) {
        message.recipes.forEach((type, ids) -> {
            List<VaultForgeRecipe> resolved = new ArrayList<>(ids.size());
            for (ResourceLocation id : ids) {
                // A null lookup means the client's configs have no recipe with that id, and the id
                // is dropped; for ids [a, b, c] with only b unknown, the client stores [a, c].
                VaultForgeRecipe recipe = type.getRecipe(id);
                if (recipe != null) {
                    resolved.add(recipe);
                }
            }
            // Only types present in the message are set; a type missing from it leaves the
            // client's previous list untouched.
            ClientForgeRecipesData.setRecipes(type, resolved);
        });
    }
}

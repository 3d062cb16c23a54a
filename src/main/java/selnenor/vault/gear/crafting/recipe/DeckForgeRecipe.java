/*
 * Defines forge recipes that produce card decks or deck sockets, with their tooltips and unlock
 * rules. createOutput gives a deck a valid id and generated contents, or runs a socket through
 * vault loot initialization at the crafting level. canCraft requires vault level 50 and, for
 * recipes whose config entry has a discovery task, the deck research plus discovery, checked
 * against server data for a ServerPlayer and client data otherwise.
 */
package selnenor.vault.gear.crafting.recipe;

import selnenor.vault.client.data.ClientDeckRecipeTaskData;
import selnenor.vault.client.data.ClientDiscoveredEntriesData;
import selnenor.vault.client.util.ClientScheduler;
import selnenor.vault.config.recipe.ForgeRecipeType;
import selnenor.vault.container.oversized.OverSizedItemStack;
import selnenor.vault.core.card.modifier.deck.DeckModifier;
import selnenor.vault.core.random.JavaRandom;
import selnenor.vault.init.ModConfigs;
import selnenor.vault.init.ModItems;
import selnenor.vault.item.CardDeckItem;
import selnenor.vault.item.DeckSocketItem;
import selnenor.vault.research.StageManager;
import selnenor.vault.task.Task;
import selnenor.vault.task.renderer.NamedTaskRenderer;
import selnenor.vault.util.LootInitialization;
import selnenor.vault.util.StringUtils;
import selnenor.vault.world.data.DeckRecipeTaskData;
import selnenor.vault.world.data.PlayerResearchesData;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;

import net.minecraft.ChatFormatting;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.TextComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;

@Getter
public class DeckForgeRecipe extends VaultForgeRecipe {
    /**
     * Tab name sent over the network by writeAdditional and readAdditional; recipes built without
     * a tab use "decks".
     */
    private String tab = "decks";

    public DeckForgeRecipe(ResourceLocation id, ItemStack output) {
        super(ForgeRecipeType.DECK, id, output);
    }

    public DeckForgeRecipe(ResourceLocation id, ItemStack output, List<ItemStack> inputs) {
        super(ForgeRecipeType.DECK, id, output, inputs);
    }

    public DeckForgeRecipe(ResourceLocation id, ItemStack output, List<ItemStack> inputs, String tab) {
        this(id, output, inputs);
        this.tab = tab;
    }

    @Override
    protected void writeAdditional(FriendlyByteBuf buf) {
        buf.m_130070_(tab);
    }

    @Override
    protected void readAdditional(FriendlyByteBuf buf) {
        tab = buf.m_130277_();
    }

    @Override
    public ItemStack createOutput(List<OverSizedItemStack> consumed, ServerPlayer crafter, int vaultLevel) {
        ItemStack stack = super.createOutput(consumed, crafter, vaultLevel);

        if (stack.m_150930_(ModItems.CARD_DECK)) {
            var random = JavaRandom.ofNanoTime();
            var deckId = CardDeckItem.getId(stack);

            // An id is kept if the deck config knows it, or if the stack already holds a deck;
            // only a missing id, or an unknown id on a stack without a deck, falls back to the
            // config's first deck.
            if (deckId == null || (!ModConfigs.CARD_DECK.has(deckId) && !CardDeckItem.hasCardDeck(stack))) {
                CardDeckItem.setId(stack, ModConfigs.CARD_DECK.getFirst());
            }

            if (!CardDeckItem.hasCardDeck(stack)) {
                // The lambda needs an effectively final variable, and stack itself is reassigned
                // in the socket branch.
                ItemStack finalStack = stack;
                ModConfigs.CARD_DECK.generate(CardDeckItem.getId(stack), random).ifPresent(deck -> {
                    CardDeckItem.setVersion(finalStack, 8);
                    CardDeckItem.setCardDeck(finalStack, deck);
                });
            }
        }

        else if (stack.m_150930_(ModItems.DECK_SOCKET)) {
            // Sockets get their contents from the vault loot initializer at the crafting level
            // instead of deck generation.
            stack = LootInitialization.initializeVaultLoot(stack, vaultLevel);
        }

        return stack;
    }

    @Override
    public void addCraftingDisplayTooltip(ItemStack result, List<Component> out) {
        super.addCraftingDisplayTooltip(result, out);

        if (result.m_150930_(ModItems.CARD_DECK)) {
            out.add(TextComponent.f_131282_);
            var deckId = CardDeckItem.getId(result);

            // With no id on the previewed stack, the tooltip describes the first configured deck,
            // matching the id crafting would assign.
            if (deckId == null && !ModConfigs.CARD_DECK.getIds().isEmpty()) {
                deckId = ModConfigs.CARD_DECK.getFirst();
            }

            ModConfigs.CARD_DECK.getSocketRange(deckId).ifPresent(range -> {
                // Equal bounds print one number, for example "Socket Count: 4"; otherwise a range
                // such as "Socket Count: 3 - 5".
                if (range.getMin() == range.getMax()) {
                    out.add(new TextComponent("Socket Count: " + range.getMin()));
                } else {
                    out.add(new TextComponent("Socket Count: " + range.getMin() + " - " + range.getMax()));
                }
            });

            var config = ModConfigs.DECK_CRAFTING_RECIPES;

            if (config.getConfigRecipe(getId()).map(r -> r.getDiscoveryTask() != null).orElse(false)) {
                out.add(TextComponent.f_131282_);

                // Client task data shows live progress when present: current 3 of target 10 for a
                // task named X gives "Unlocked by: 3/10 X". Without client data the task name is
                // built from the config instead.
                ClientDeckRecipeTaskData.get(getId()).ifPresentOrElse(payload -> {
                    if (payload.progress() != null) {
                        out.add(new TextComponent("Unlocked by: ").m_7220_(new TextComponent(payload.progress().getCurrent().longValue() + "/" + payload.progress().getTarget().longValue() + " " + payload.name()).m_130940_(ChatFormatting.GRAY)));
                    } else {
                        out.add(new TextComponent("Unlocked by: ").m_7220_(new TextComponent(payload.name()).m_130940_(ChatFormatting.GRAY)));
                    }
                }, () -> addFallbackTaskDescription(out));
            }

            CardDeckItem.appendLayoutPreview(deckId, out, true);
        }

        else if (result.m_150930_(ModItems.DECK_SOCKET)) {
            DeckModifier<?> modifier = (DeckModifier<?>) DeckSocketItem.getDeckModifier(result).orElse(null);

            if (modifier != null) {
                // The modifier text is appended at the end of the tooltip, with the current client
                // tick passed in.
                modifier.addText(out, out.size(), TooltipFlag.Default.NORMAL, ClientScheduler.INSTANCE.getTick());
            }
        }
    }

    @Override
    public ItemStack getDisplayOutput(int vaultLevel) {
        if (output.m_150930_(ModItems.DECK_SOCKET)) {
            var stack = output.m_41777_();

            // A socket that already has a deck modifier is shown as configured; one without is
            // passed through the same loot initializer crafting uses.
            if (DeckSocketItem.getDeckModifier(stack).isEmpty()) {
                stack = LootInitialization.initializeVaultLoot(stack, vaultLevel);
            }

            return stack;
        }

        return super.getDisplayOutput(vaultLevel);
    }

    @Override
    public boolean canCraft(Player player, int level) {
        // Below vault level 50 no deck recipe can be crafted, whatever its unlock state, so level
        // 49 fails before the config is read.
        if (level < 50) {
            return false;
        }

        var config = ModConfigs.DECK_CRAFTING_RECIPES;

        // A recipe missing from the config, or one with no discovery task, needs no further
        // unlock.
        if (config.getConfigRecipe(getId()).map(recipe -> recipe.getDiscoveryTask() == null).orElse(true)) {
            return true;
        }

        if (player instanceof ServerPlayer serverPlayer) {
            // Without a server the research and task data cannot be looked up, so the recipe stays
            // locked.
            if (serverPlayer.m_20194_() == null) {
                return false;
            }

            var researched = PlayerResearchesData.get(serverPlayer.m_183503_()).getResearches(serverPlayer)
                .isResearched(config.getDeckResearchName());

            // The server requires both the deck research and the player's discovery of this
            // recipe.
            return researched && DeckRecipeTaskData.get(serverPlayer.m_20194_()).hasDiscovered(serverPlayer, getId());
        }

        return ClientDiscoveredEntriesData.DeckRecipes.hasDiscovered(getId());
    }

    @Override
    public List<Component> getDisabledText() {
        List<Component> out = new ArrayList<>();

        var deckId = CardDeckItem.getId(output);

        if (deckId == null && !ModConfigs.CARD_DECK.getIds().isEmpty()) {
            deckId = ModConfigs.CARD_DECK.getFirst();
        }

        var deckName = deckId == null ? getId().m_135815_() : ModConfigs.CARD_DECK.getName(deckId).orElse(deckId);

        // Only missing deck research produces text; once researched the list is returned empty,
        // even if the discovery task is still open.
        var hasResearch = StageManager.RESEARCH_TREE.isResearched(ModConfigs.DECK_CRAFTING_RECIPES.getDeckResearchName());

        if (!hasResearch) {
            out.add(
                new TextComponent("Requires: ")
                    .m_7220_(
                        new TextComponent(StringUtils.convertToTitleCase(
                            ModConfigs.DECK_CRAFTING_RECIPES.getDeckResearchName()
                        )).m_130940_(
                            ChatFormatting.GRAY
                        )
                    )
            );
        }

        return out;
    }

    /**
     * Builds the "Unlocked by" line from config when no client task data exists; a missing config
     * or recipe entry yields a gray "Requires: Progress unavailable" line instead.
     */
    private void addFallbackTaskDescription(List<Component> out) {
        var config = ModConfigs.DECK_CRAFTING_RECIPES;

        if (config == null) {
            out.add(new TextComponent("Requires: Progress unavailable").m_130940_(ChatFormatting.GRAY));

            return;
        }

        config.getConfigRecipe(getId()).ifPresentOrElse(recipe -> {
            var taskName = getTaskName(recipe.createDiscoveryTask());

            out.add(new TextComponent("Unlocked by: ").m_7220_(taskName.m_6881_().m_130940_(ChatFormatting.GRAY)));
        }, () -> out.add(new TextComponent("Requires: Progress unavailable").m_130940_(ChatFormatting.GRAY)));
    }

    /**
     * Picks a display name in order: the renderer's title if it is a NamedTaskRenderer with a
     * title, then the task id, then the class name; a null task gives "Progress unavailable".
     */
    private static Component getTaskName(Task task) {
        if (task == null) {
            return new TextComponent("Progress unavailable");
        }

        if (task.getRenderer() instanceof NamedTaskRenderer named && named.getTitle() != null) {
            return named.getTitle();
        }

        if (task.getId() != null) {
            return new TextComponent(task.getId());
        }

        // For example KillMobTask becomes "Kill Mob Task", then "Kill Mob " once Task is removed,
        // then "Kill Mob" after trimming; every occurrence of Task is removed, not only the
        // suffix.
        var simpleName = task.getClass().getSimpleName();

        // Split the class name into words and drop the "Task" suffix
        return new TextComponent(simpleName.replaceAll("(?<=.)([A-Z])", " $1").replace("Task", "").trim());
    }
}

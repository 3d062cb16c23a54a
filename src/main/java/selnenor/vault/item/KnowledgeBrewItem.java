/*
 * Turns one player's completed research into a drinkable stack that grants that research to
 * whoever else drinks it. The stack's tag holds an Owner UUID and a serialized ResearchTree.
 * m_7836_ stamps both on the server, and m_6883_ fills them in only when they are missing. m_7203_
 * stops use when the ALLOW_KNOWLEDGE_BREW game rule is off or the user is the owner, then hands
 * off to ItemUtils.m_150959_. m_5922_ then grants each stored research the drinker lacks and
 * broadcasts the models those researches discover.
 */
package selnenor.vault.item;

import selnenor.vault.VaultMod;
import selnenor.vault.dynamodel.DynamicModel;
import selnenor.vault.init.ModConfigs;
import selnenor.vault.init.ModDynamicModels;
import selnenor.vault.init.ModGameRules;
import selnenor.vault.research.ResearchTree;
import selnenor.vault.research.type.Research;
import selnenor.vault.util.PlayerReference;
import selnenor.vault.world.data.DiscoveredModelsData;
import selnenor.vault.world.data.PlayerResearchesData;
import selnenor.vault.world.data.TeamData;
import selnenor.vault.world.data.TeamSharing;

import java.util.Collection;
import java.util.List;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.advancements.CriteriaTriggers;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraft.network.chat.TextColor;
import net.minecraft.network.chat.TextComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.stats.Stats;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.ItemUtils;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.UseAnim;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.gameevent.GameEvent;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * All per-stack data lives in the stack's tag under the keys VaultExp, ResearchTree and Owner, so
 * the item object itself holds no state.
 */
public class KnowledgeBrewItem extends Item {

    public KnowledgeBrewItem(Properties properties) {
        super(properties);
        setRegistryName(VaultMod.id("knowledge_brew"));
    }

    @Override
    public int m_8105_(ItemStack stack) {
        return 40;
    }

    @Override
    public UseAnim m_6164_(ItemStack stack) {
        return UseAnim.DRINK;
    }

    @Override
    public void m_7836_(ItemStack stack, Level world, Player player) {
        super.m_7836_(stack, world, player);
        // Guarded to ServerLevel because PlayerResearchesData is fetched from a ServerLevel; on a
        // client world nothing is written here.
        if (world instanceof ServerLevel) {
            // Unconditional: whoever triggers m_7836_ becomes the owner, replacing any earlier
            // Owner, and the research snapshot below is replaced the same way.
            setOwner(stack, player);
            PlayerResearchesData data = PlayerResearchesData.get((ServerLevel) world);

            // The tree is serialized into the tag at this moment, so research the player completes
            // afterwards is not on this stack unless it is stamped again.
            setResearchTree(stack, data.getResearches(player));
        }
    }

    @Override
    public void m_6883_(ItemStack stack, Level world, Entity entity, int slot, boolean selected) {
        super.m_6883_(stack, world, entity, slot, selected);

        if (entity instanceof Player) {
            Player player = (Player) entity;
            if (world instanceof ServerLevel) {
                // Only fills missing values, so a stack already stamped by m_7836_ or by an
                // earlier holder keeps its owner and snapshot when someone else carries it.
                if (getOwner(stack) == null) {
                    setOwner(stack, player);
                }

                // getResearchTree decodes the whole tree just to test for it; it returns null only
                // when the ResearchTree key is absent.
                if (getResearchTree(stack) == null) {
                    PlayerResearchesData data = PlayerResearchesData.get((ServerLevel) world);

                    setResearchTree(stack, data.getResearches(player));
                }

            }
        }
    }

    public static void setExp(ItemStack stack, int exp) {
        CompoundTag tag = stack.m_41784_();
        // Overwrites any earlier VaultExp value on the stack's tag.
        tag.m_128405_("VaultExp", exp);
    }

    public static void setResearchTree(ItemStack stack, ResearchTree researchTree) {
        CompoundTag tag = stack.m_41784_();
        // Replaces any earlier snapshot; researchTree must be non-null because serializeNBT is
        // called on it.
        tag.m_128365_("ResearchTree", researchTree.serializeNBT());
    }

    @Nullable
    public static ResearchTree getResearchTree(ItemStack stack) {
        CompoundTag tag = stack.m_41784_();
        if (!tag.m_128441_("ResearchTree")) {
            return null;
        }
        // Each call builds a fresh tree from the tag, so edits to the returned tree are not stored
        // unless passed back to setResearchTree.
        ResearchTree researchTree = ResearchTree.empty();
        researchTree.deserializeNBT(tag.m_128469_("ResearchTree"));
        return researchTree;
    }

    public static void setOwner(ItemStack stack, Player player) {
        CompoundTag tag = stack.m_41784_();
        // Written with the UUID setter so getOwner can test for it with m_128403_ and read it back
        // with m_128342_.
        tag.m_128362_("Owner", player.m_142081_());
    }

    @Nullable
    public static UUID getOwner(ItemStack stack) {
        CompoundTag tag = stack.m_41784_();
        // Null for any stack not yet stamped by m_7836_ or m_6883_.
        return tag.m_128403_("Owner") ? stack.m_41784_().m_128342_("Owner") : null;
    }

    @Override
    @NotNull
    public ItemStack m_5922_(ItemStack stack, Level world, LivingEntity livingEntity) {
        // player stays null for entities that are not players, which skips the criteria trigger,
        // the stat and the stack shrink below.
        Player player = livingEntity instanceof Player ? (Player) livingEntity : null;
        if (player instanceof ServerPlayer) {
            CriteriaTriggers.f_10592_.m_23682_((ServerPlayer) player, stack);
        }
        // Research is applied only when f_46443_ is false, the same side on which m_7203_ treats
        // the world as a ServerLevel.
        if (!world.f_46443_) {
            ResearchTree researchTree = getResearchTree(stack);
            if (researchTree != null) {
                ServerPlayer serverPlayer = (ServerPlayer) player;
                // Each stored name is checked against the drinker's own tree, so only missing
                // research is granted: a brew holding A, B and C, drunk by a player who has B,
                // grants A and C.
                researchTree.getResearchesDone().forEach(research -> {
                    if (research == null) return;

                    PlayerResearchesData data = PlayerResearchesData.get((ServerLevel) world);
                    if (data.getResearches(serverPlayer).isResearched(research)) return;

                    // Names are resolved against the current config; a name that is no longer
                    // configured is logged and skipped without ending the loop.
                    Research researchType = ModConfigs.RESEARCHES.getByName(research);
                    if(researchType == null) {
                        VaultMod.LOGGER.error("Research " + research + " not found");
                        return;
                    }
                    data.research(serverPlayer,
                            researchType,
                            false);

                    // Discovery runs only for researches that list models; each id string becomes
                    // a ResourceLocation, and ids with no registered model are skipped by
                    // ifPresent.
                    if (researchType.getDiscoversModels() != null && !researchType.getDiscoversModels().isEmpty()) {
                        DiscoveredModelsData discoveredModelsData = DiscoveredModelsData.get((ServerLevel) world);
                        // Recipients are the drinker plus the teammates sharing RESEARCH, computed
                        // once per research and reused for every model id.
                        Collection<PlayerReference> discoveringPlayers = TeamData.get(serverPlayer.m_20194_()).getSelfAndTeammatesSharing(serverPlayer, TeamSharing.RESEARCH);
                        researchType.getDiscoversModels().stream()
                                .map(ResourceLocation::new)
                                .forEach(modelId -> {
                                    ModDynamicModels.REGISTRIES.getModelAndAssociatedItem(modelId)
                                            .ifPresent(pair -> {
                                                // Each recipient is credited separately with the
                                                // same model and associated item.
                                                for (PlayerReference discoveringPlayer : discoveringPlayers) {
                                                    DynamicModel<?> gearModel = pair.getFirst();
                                                    Item associatedItem = pair.getSecond();
                                                    discoveredModelsData.discoverModelForPlayerOnlyAndBroadcast(
                                                            associatedItem,
                                                            gearModel.getId(),
                                                            discoveringPlayer
                                                    );
                                                }
                                            });
                                });
                    }
                });
            }
        }

        if (player != null) {
            // Any player who finishes drinking gets the Stats.f_12982_ stat for this item,
            // whichever side runs this.
            player.m_36246_(Stats.f_12982_.m_12902_(this));
            // The stack shrinks by one unless the player's abilities flag f_35937_ is set.
            if (!player.m_150110_().f_35937_) {
                stack.m_41774_(1);
            }
        }

        // An emptied stack is replaced by ItemStack.f_41583_; with f_35937_ set, the stack is
        // returned even when empty.
        if ((player == null || !player.m_150110_().f_35937_) && stack.m_41619_()) {
            return ItemStack.f_41583_;
        }
        // Reached only when the stack is kept, so the GameEvent.f_157805_ event is emitted only
        // then.
        world.m_142346_(livingEntity, GameEvent.f_157805_, livingEntity.m_146901_());
        return stack;
    }

    /**
     * Both sound getters return the same SoundEvents.f_11911_.
     */
    public SoundEvent m_6023_() {
        return SoundEvents.f_11911_;
    }

    public SoundEvent m_6061_() {
        return SoundEvents.f_11911_;
    }

    @Override
    public InteractionResultHolder<ItemStack> m_7203_(Level world, Player player, InteractionHand hand) {
        // The client skips every check below and answers with m_19098_.
        ItemStack itemStack = player.m_21120_(hand);
        if (!world.f_46443_) {
            // The game rule is read on every use, so changing it applies to the next attempt; when
            // it is off, use ends here with m_19100_.
            if (!((ServerLevel) world).m_142572_().m_129900_().m_46207_(ModGameRules.ALLOW_KNOWLEDGE_BREW)) {
                return InteractionResultHolder.m_19100_(itemStack);
            }

            ResearchTree researchTree = getResearchTree(player.m_21120_(hand));

            // the owner of a brew cannot drink it
            if (getOwner(player.m_21120_(hand)) != null) {
                // getOwner decodes the tag again here after the null check.
                UUID owner = getOwner(player.m_21120_(hand));
                UUID playerUUID = player.m_142081_();
                if (owner.equals(playerUUID)) {
                    return InteractionResultHolder.m_19100_(player.m_21120_(hand));
                }
            }

            if (researchTree != null) {
                if (world instanceof ServerLevel) {
                }
            }
            // Research is not granted here; that happens in m_5922_.
            return ItemUtils.m_150959_(world, player, hand);
        }
        return InteractionResultHolder.m_19098_(itemStack);
    }

    @Override
    public void m_7373_(ItemStack stack, @Nullable Level worldIn, List<Component> tooltip, TooltipFlag flagIn) {
        super.m_7373_(stack, worldIn, tooltip, flagIn);
        // The Owner line appears only when a world is present; playerName stays empty when the
        // owner is not a player found in worldIn, which gives "Owner: " with a blank name.
        if (getOwner(stack) != null) {
            UUID ownerUUID = getOwner(stack);
            assert ownerUUID != null;
            String playerName = "";
            if (worldIn != null) {
                Player player = worldIn.m_46003_(ownerUUID);
                if (player != null) {
                    playerName = player.m_7755_().getString();
                }
                tooltip.add(new TextComponent("Owner: ")
                        .m_130940_(ChatFormatting.GRAY).m_7220_(new TextComponent(playerName)
                                .m_130948_(Style.f_131099_.m_131148_(TextColor.m_131268_("#FFE637")))));
            }
        }

        ResearchTree researchTree = getResearchTree(stack);
        if (researchTree != null) {
            // At most five research names are listed; seven stored researches show five lines plus
            // a trailing "..." entry.
            researchTree.getResearchesDone().stream().limit(5).forEach(research -> {
                tooltip.add(new TextComponent(" - ")
                        .m_130940_(ChatFormatting.GRAY).m_7220_(new TextComponent(research)
                                .m_130948_(Style.f_131099_.m_131148_(TextColor.m_131268_("#FFE637")))));
            });
            if (researchTree.getResearchesDone().size() > 5) {
                tooltip.add(new TextComponent(" - ")
                        .m_130940_(ChatFormatting.GRAY).m_7220_(new TextComponent("...")
                                .m_130948_(Style.f_131099_.m_131148_(TextColor.m_131268_("#FFE637")))));
            }
        } else {
            // Only a missing tag shows "Research Tree: None"; a stored but empty tree adds no
            // lines at all.
            tooltip.add(new TextComponent("Research Tree: ")
                    .m_130940_(ChatFormatting.GRAY).m_7220_(new TextComponent("None")
                            .m_130948_(Style.f_131099_.m_131148_(TextColor.m_131268_("#FFE637")))));
        }
    }
}

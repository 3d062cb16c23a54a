/*
 * Scroll item that stores one talent id in its stack tag under the "Talent" key. Every other
 * method reads that same key. initialize assigns a random id from the skill-scroll config only
 * when none is present. On server-side use, the id is looked up in the player's talent tree, and
 * if learning is allowed and the talent isn't gated, it is learned, skill points are saved, the
 * tree is synced and one scroll is consumed. Tooltip and display name resolve the id through the
 * talents config, and loadModels registers a back model plus one model per GUI style icon.
 */
package selnenor.vault.item;

import selnenor.vault.client.data.ClientTalentData;
import selnenor.vault.client.render.TalentScrollItemRenderer;
import selnenor.vault.config.TalentsGUIConfig;
import selnenor.vault.core.random.RandomSource;
import selnenor.vault.init.ModConfigs;
import selnenor.vault.init.ModItems;
import selnenor.vault.item.core.DataInitializationItem;
import selnenor.vault.item.render.core.IManualModelLoading;
import selnenor.vault.skill.base.GroupedSkill;
import selnenor.vault.skill.base.LearnableSkill;
import selnenor.vault.skill.base.Skill;
import selnenor.vault.skill.base.SkillContext;
import selnenor.vault.skill.base.TieredSkill;
import selnenor.vault.skill.tree.TalentTree;
import selnenor.vault.world.data.PlayerTalentsData;
import selnenor.vault.world.data.PlayerVaultStatsData;

import java.util.List;
import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.minecraft.client.resources.model.ModelResourceLocation;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.TextComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;
import net.minecraftforge.client.IItemRenderProperties;

import org.jetbrains.annotations.Nullable;

public class TalentScrollItem extends Item implements DataInitializationItem, IManualModelLoading {

    /**
     * Single tag key shared by initialize, use, tooltip and name lookup, so changing it orphans
     * the ids on existing scrolls.
     */
    private static final String TALENT = "Talent";

    public TalentScrollItem(ResourceLocation id) {
        super(new Properties().m_41491_(ModItems.VAULT_MOD_GROUP).m_41497_(Rarity.EPIC));
        setRegistryName(id);
    }

    /**
     * Empty when the stack has no tag or no key; a present id can still resolve to empty if the
     * talents config doesn't know it.
     */
    public static java.util.Optional<Skill> getTalentFromStack(ItemStack stack) {
        if(stack.m_41782_() && stack.m_41783_().m_128441_(TALENT)) {
            String abilityId = stack.m_41783_().m_128461_(TALENT);
            return ModConfigs.TALENTS.getTalentById(abilityId);
        }
        return java.util.Optional.empty();
    }

    @Override
    public void initialize(ItemStack stack, RandomSource rand) {
        // An existing id is kept, so initializing an already tagged scroll never rerolls its
        // talent.
        if (stack.m_41782_() && stack.m_41783_().m_128441_(TALENT)) {
            return;
        }

        String id = ModConfigs.SKILL_SCROLLS.getRandomTalent(rand);
        // With no talent from the config the stack stays untagged, and the name and tooltip fall
        // back to the plain item.
        if (id == null) {
            return;
        }
        stack.m_41784_().m_128359_(TALENT, id);
    }

    @Override
    public InteractionResultHolder<ItemStack> m_7203_(Level world, Player player, InteractionHand hand) {
        ItemStack held = player.m_21120_(hand);

        // Only the server changes player data; the client path returns the unchanged stack.
        if (!world.f_46443_ && player instanceof ServerPlayer) {
            ServerPlayer sPlayer = (ServerPlayer) player;
            CompoundTag tag = held.m_41783_();
            if (tag == null) {
                return InteractionResultHolder.m_19092_(held, world.m_5776_());
            }
            if (tag.m_128441_(TALENT)) {
                String talentId = tag.m_128461_(TALENT);
                TalentTree talentTree = PlayerTalentsData.get(sPlayer.m_183503_()).getTalents(sPlayer);
                talentTree.getForId(talentId).ifPresent(skill -> {
                    if (skill instanceof LearnableSkill) {
                        LearnableSkill learnableSkill = (LearnableSkill) skill;
                        Skill parent = skill.getParent();
                        // For a talent inside a group, that member is selected and the group
                        // itself becomes the skill whose canLearn and learn run. The gate check
                        // below still uses the original talentId.
                        if (parent instanceof GroupedSkill) {
                            GroupedSkill groupedSkill = (GroupedSkill) parent;
                            groupedSkill.select(skill.getId());
                            skill = groupedSkill;
                            learnableSkill = (LearnableSkill) skill;
                        }

                        SkillContext context = SkillContext.of(sPlayer);
                        if (learnableSkill.canLearn(context) && !ModConfigs.SKILL_GATES.getGates().isLocked(talentId, talentTree)) {
                            world.m_6263_(null, sPlayer.m_20185_(), sPlayer.m_20186_(), sPlayer.m_20189_(), SoundEvents.f_12275_, sPlayer.m_5720_(), 0.6F, 1.0F);
                            learnableSkill.learn(context);
                            // The point total carried by the context after learn is what gets
                            // stored for the player, so this must run after learn.
                            PlayerVaultStatsData.get(sPlayer.m_183503_()).setSkillPoints(sPlayer, context.getLearnPoints());
                            talentTree.sync(context);
                            // Exactly one scroll is consumed, and only on a successful learn; a
                            // refused learn leaves the stack intact.
                            held.m_41774_(1);
                        }
                    }
                });
            }
        }

        return InteractionResultHolder.m_19092_(held, world.m_5776_());
    }

    @Override
    public void m_7373_(ItemStack stack, @Nullable Level worldIn, List<Component> tooltip, TooltipFlag flagIn) {
        super.m_7373_(stack, worldIn, tooltip, flagIn);

        if(stack.m_41782_() && stack.m_41783_().m_128441_(TALENT)) {
            String talentId = stack.m_41783_().m_128461_(TALENT);
            java.util.Optional<Skill> abilityTree = ModConfigs.TALENTS.getTalentById(talentId);
            abilityTree.ifPresent(skill -> {
                tooltip.add(TextComponent.f_131282_);
                tooltip.add(new TextComponent("Talent: ").m_130940_(ChatFormatting.GRAY ).m_7220_(new TextComponent(skill.getName()).m_130940_(ChatFormatting.WHITE)));
                tooltip.add(new TextComponent("Consume to learn or level up this talent.").m_130940_(ChatFormatting.YELLOW));
                tooltip.add(TextComponent.f_131282_);
                // Client-side status comes from the client's copy of the tree, so it reflects the
                // last sync rather than live server state.
                SkillContext context = SkillContext.ofClient();
                TalentTree learnt = ClientTalentData.getTree();
                if(learnt.getForId(talentId).isPresent()) {
                    Skill talent = learnt.getForId(talentId).get();
                    // Only TieredSkill entries get a can/cannot-learn line; other skills, or ids
                    // missing from the tree, show just the header lines.
                    if(talent instanceof TieredSkill) {
                        TieredSkill tieredSkill = (TieredSkill) talent;
                        if(tieredSkill.canLearn(context) && !ModConfigs.SKILL_GATES.getGates().isLocked(talentId, learnt)) {
                            tooltip.add(new TextComponent("You can learn this talent!").m_130940_(ChatFormatting.GREEN));
                        } else {
                            tooltip.add(new TextComponent("You cannot learn this talent.").m_130940_(ChatFormatting.RED));
                        }
                    }
                }
            });

        }
    }

    @Override
    public Component m_7626_(ItemStack stack) {
        // Gold talent name when the id resolves, otherwise the default item name; the orElse
        // argument is built even when a talent is found.
        return getTalentFromStack(stack)
                        .map(skill -> {
                            String abilityName = skill.getName();
                            return new TextComponent(abilityName).m_130940_(ChatFormatting.GOLD);
                        })
                        .orElse(super.m_7626_(stack).m_6881_());
    }

    @Override
    public void initializeClient(Consumer<IItemRenderProperties> consumer) {
        consumer.accept(new IItemRenderProperties() {
            @Override
            public BlockEntityWithoutLevelRenderer getItemStackRenderer() {
                return TalentScrollItemRenderer.INSTANCE;
            }
        });
    }

    @Override
    public void loadModels(Consumer<ModelResourceLocation> consumer) {
        consumer.accept(new ModelResourceLocation("the_vault:talent_scroll_back#inventory"));
        // A fresh GUI config is read only to collect its style icons, then removed from
        // ModConfigs.CONFIGS.
        TalentsGUIConfig config = new TalentsGUIConfig().readConfig();
        ModConfigs.CONFIGS.remove(config);
        config.getStyles().values().stream()
                .map(style -> style.icon)
                .forEach(icon -> {
                    if(icon == null) return;
                    // Only the last path segment of each icon is used, e.g. an icon
                    // "the_vault:gui/skills/foo" splits to "foo" and registers
                    // "the_vault:skills/foo#inventory".
                    String[] split = icon.toString().split("/");
                    String last = split[split.length - 1];
                    consumer.accept(new ModelResourceLocation("the_vault:skills/" + last + "#inventory"));
                });
    }
}

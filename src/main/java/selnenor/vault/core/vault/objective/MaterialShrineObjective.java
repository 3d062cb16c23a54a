/*
 * Tracks the material shrines of one vault and pays out the active shrine's reward when a runner
 * leaves. On the server, initServer hooks block use on shrine blocks and calls activateShrine.
 * That method rolls a shrine's reward lazily through findOrRollShrine, moves ACTIVE_SHRINE, flips
 * FILLED on both block halves of the old and new shrine, plays sounds and broadcasts a chat line.
 * A portal-collision hook checks that the touched portal carries one of TAGS, then calls
 * claimReward and removes the runner. SHRINES and ACTIVE_SHRINE carry client flags, and render
 * draws the HUD from them, timing the swap hint through two static fields.
 */
package selnenor.vault.core.vault.objective;

import com.mojang.blaze3d.platform.Window;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.Tesselator;

import selnenor.vault.VaultMod;
import selnenor.vault.block.MaterialShrineBlock;
import selnenor.vault.block.ObeliskBlock;
import selnenor.vault.block.VaultCrateBlock;
import selnenor.vault.client.gui.helper.FontHelper;
import selnenor.vault.client.gui.helper.LightmapHelper;
import selnenor.vault.client.render.hud.InventoryHudHelper;
import selnenor.vault.container.oversized.OverSizedItemStack;
import selnenor.vault.core.Version;
import selnenor.vault.core.data.adapter.Adapters;
import selnenor.vault.core.data.adapter.vault.CompoundAdapter;
import selnenor.vault.core.data.compound.IdentifierList;
import selnenor.vault.core.data.key.FieldKey;
import selnenor.vault.core.data.key.SupplierKey;
import selnenor.vault.core.data.key.registry.FieldRegistry;
import selnenor.vault.core.event.CommonEvents;
import selnenor.vault.core.event.common.BlockUseEvent;
import selnenor.vault.core.random.JavaRandom;
import selnenor.vault.core.vault.Vault;
import selnenor.vault.core.vault.WorldManager;
import selnenor.vault.core.vault.objective.shrine.MaterialShrine;
import selnenor.vault.core.vault.player.Completion;
import selnenor.vault.core.vault.player.Listener;
import selnenor.vault.core.vault.player.Runner;
import selnenor.vault.core.vault.stat.StatCollector;
import selnenor.vault.core.world.storage.IZonedWorld;
import selnenor.vault.core.world.storage.VirtualWorld;
import selnenor.vault.init.ModBlocks;
import selnenor.vault.init.ModConfigs;

import java.util.Arrays;
import java.util.Optional;

import net.minecraft.ChatFormatting;
import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.core.BlockPos;
import net.minecraft.core.NonNullList;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.TextComponent;
import net.minecraft.network.chat.TranslatableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

// Runners activate one material shrine at a time; a runner leaving through a tagged exit portal
// while a shrine is active receives that shrine's reward in a crate.
public class MaterialShrineObjective extends Objective {

    /**
     * Binds the id "material_shrine" to this constructor from Version.v1_70 on.
     */
    public static final SupplierKey<Objective> KEY = SupplierKey.of("material_shrine", Objective.class)
        .with(Version.v1_70, MaterialShrineObjective::new);
    /**
     * Merges the base Objective fields with a fresh registry, so the keys registered below sit
     * beside the inherited ones; getFields returns this merged registry.
     */
    public static final FieldRegistry FIELDS = Objective.FIELDS.merge(new FieldRegistry());

    /**
     * Flagged for disk only, while the two shrine fields below are also flagged for the client.
     */
    public static final FieldKey<IdentifierList> TAGS = FieldKey.of("tags", IdentifierList.class)
        .with(Version.v1_70, CompoundAdapter.of(IdentifierList::create), DISK.all())
        .register(FIELDS);

    public static final FieldKey<MaterialShrine.ShrineList> SHRINES = FieldKey.of("shrines", MaterialShrine.ShrineList.class)
        .with(Version.v1_70, CompoundAdapter.of(MaterialShrine.ShrineList::new), DISK.all().or(CLIENT.all()))
        .register(FIELDS);

    // The currently activated shrine, if there is any.
    public static final FieldKey<BlockPos> ACTIVE_SHRINE = FieldKey.of("active_shrine", BlockPos.class)
        .with(Version.v1_70, Adapters.BLOCK_POS, DISK.all().or(CLIENT.all()))
        .register(FIELDS);

    /**
     * Sound tuning: activation pitch, chime pitch, and the volume of the sound played at a shrine
     * being switched off.
     */
    private static final float ACTIVATE_SOUND_PITCH = 1.2F;
    private static final float CHIME_SOUND_PITCH = 0.8F;
    private static final float DEACTIVATE_SOUND_VOLUME = 0.5F;
    private static final float FULL_EXPERIENCE_MULTIPLIER = 1F;

    // HUD layout
    private static final int HUD_TITLE_Y = 9;
    /**
     * The reward row's icon and text share this y; the text is shifted down by
     * HUD_REWARD_TEXT_OFFSET_Y.
     */
    private static final int HUD_REWARD_ROW_Y = 20;
    private static final int HUD_REWARD_TEXT_OFFSET_Y = 4; // centers the text on the item
    private static final int HUD_SWAP_HINT_Y = 39;         // clear of the reward text above
    private static final float HUD_HINT_SCALE = 0.75F;
    /**
     * HUD_ITEM_SIZE plus HUD_ITEM_TEXT_GAP is the x offset from the row's left edge to the start
     * of the reward text.
     */
    private static final int HUD_ITEM_SIZE = 16;
    private static final int HUD_ITEM_TEXT_GAP = 3;
    private static final int HUD_OPAQUE_TEXT_COLOR = 0xFFFFFFFF; // opaque white
    /**
     * The hint stays at full alpha for 4000 ms after the active shrine changes, then fades
     * linearly over 1000 ms. It is at half alpha at 4500 ms and gone at 5000 ms.
     */
    private static final long HUD_SWAP_HINT_VISIBLE_MS = 4000L;
    private static final long HUD_SWAP_HINT_FADE_MS = 1000L;

    /**
     * Static client-side state shared by every instance: the shrine position the hint timer was
     * started for and when it started.
     */
    private static BlockPos clientSwapHintShrinePos;
    private static long clientSwapHintShownAtMs;

    /**
     * TAGS and SHRINES start empty, and ACTIVE_SHRINE is left unset. The has(ACTIVE_SHRINE) checks
     * throughout read an unset field as "no shrine active".
     */
    public MaterialShrineObjective() {
        this.set(TAGS, IdentifierList.create());
        this.set(SHRINES, new MaterialShrine.ShrineList());
    }

    /**
     * Each given tag is added to TAGS; an exit portal must carry at least one of them for a reward
     * claim.
     */
    public static MaterialShrineObjective create(ResourceLocation... exitPortalTags) {
        MaterialShrineObjective objective = new MaterialShrineObjective();
        objective.get(TAGS).addAll(Arrays.asList(exitPortalTags));
        return objective;
    }

    @Override
    public SupplierKey<Objective> getKey() {
        return KEY;
    }

    @Override
    public FieldRegistry getFields() {
        return FIELDS;
    }

    /**
     * Empty when the vault has no OBJECTIVES field; otherwise the first objective of this class,
     * if any.
     */
    public static Optional<MaterialShrineObjective> findInVault(Vault vault) {
        if (!vault.has(Vault.OBJECTIVES))
            return Optional.empty();

        return vault.get(Vault.OBJECTIVES).findFirst(MaterialShrineObjective.class);
    }

    /**
     * Empty when the vault has no such objective, or when that objective has not recorded a shrine
     * at exactly this position.
     */
    public static Optional<MaterialShrine> findShrineAt(Vault vault, BlockPos shrinePos) {
        return findInVault(vault)
            .flatMap(objective -> objective.findShrine(shrinePos));
    }

    /**
     * Also empty if ACTIVE_SHRINE is set but SHRINES holds no entry at that position.
     */
    public Optional<MaterialShrine> getActiveShrine() {
        return this.has(ACTIVE_SHRINE) ? this.findShrine(this.get(ACTIVE_SHRINE)) : Optional.empty();
    }

    /**
     * Linear scan by exact position equality, so callers must pass the lower-half position that
     * activation stores.
     */
    private Optional<MaterialShrine> findShrine(BlockPos shrinePos) {
        return this.get(SHRINES).stream()
            .filter(shrine -> shrine.getPos().equals(shrinePos))
            .findFirst();
    }

    // Returns the reward of the shrine at the given position, rolling one first if it has
    // never been activated. Every runner sees the same reward for the same shrine.
    public Optional<MaterialShrine> findOrRollShrine(Vault vault, BlockPos shrinePos) {
        // An already rolled shrine is returned as is, so its reward is never re-rolled.
        Optional<MaterialShrine> existingShrine = this.findShrine(shrinePos);
        if (existingShrine.isPresent())
            return existingShrine;

        int vaultLevel = vault.get(Vault.LEVEL).get();
        // Seeds from the vault seed XORed with shrinePos.m_121878_(). The roll depends only on the
        // vault and the position, not on who clicks or when.
        JavaRandom random = JavaRandom.ofInternal(vault.get(Vault.SEED) ^ shrinePos.m_121878_());

        Optional<MaterialShrine> rolled = ModConfigs.MATERIAL_SHRINE.rollReward(vaultLevel, random)
            .map(reward -> MaterialShrine.create(shrinePos, reward));

        // Nothing is stored on failure, so a later click on the same shrine tries the roll again.
        if (rolled.isEmpty()) {
            VaultMod.LOGGER.warn("material_shrine.json has no reward for vault level {}, the shrine at {} stays empty",
                vaultLevel, shrinePos);
            return Optional.empty();
        }

        // Stored before returning so the next lookup for this position finds it.
        this.get(SHRINES).add(rolled.get());
        return rolled;
    }

    @Override
    public void initServer(VirtualWorld world, Vault vault) {
        CommonEvents.BLOCK_USE.in(world)
            .at(BlockUseEvent.Phase.HEAD)
            .of(ModBlocks.MATERIAL_SHRINE)
            .register(this, data -> {
                // Set before any check, so every use of a shrine block reports SUCCESS, including
                // the cases below that return early.
                data.setResult(InteractionResult.SUCCESS);

                // Only the main-hand event is handled, so one click does not run activation twice.
                if (data.getHand() != InteractionHand.MAIN_HAND)
                    return;

                // The listeners are keyed by the uuid, not by the player object itself.
                if (!(data.getPlayer() instanceof ServerPlayer player))
                    return;
                // Only players registered as Runner listeners may switch shrines.
                if (!(vault.get(Vault.LISTENERS).get(player.m_142081_()) instanceof Runner))
                    return;

                // Resolve to the lower half even if the top part was hit.
                this.activateShrine(world, vault, player, MaterialShrineBlock.getLowerHalfPos(data.getState(), data.getPos()));
            });

        CommonEvents.VAULT_PORTAL_COLLIDE.in(world)
            .register(this, data -> {
                // Collisions by non-runners are ignored.
                if (!(vault.get(Vault.LISTENERS).get(data.getPlayer().m_142081_()) instanceof Runner runner))
                    return;

                if (data.getPlayer().m_20092_())
                    return;
                // Portal logic lives on the vault's WORLD field; without it no portal can be
                // matched.
                if (!vault.has(Vault.WORLD))
                    return;

                // Without an active shrine there is no reward to claim.
                MaterialShrine activeShrine = this.getActiveShrine().orElse(null);
                if (activeShrine == null)
                    return;

                // When the world has no PORTAL_LOGIC, nothing is claimed and the runner stays.
                vault.get(Vault.WORLD)
                    .ifPresent(WorldManager.PORTAL_LOGIC, portalLogic -> {
                        portalLogic.getPortals()
                            .filter(portal -> portal.contains(data.getPos()))
                            .filter(portal -> portal.hasAnyTag(this.get(TAGS)))
                            .findAny()
                            .ifPresent(portal -> {
                                // The reward is written into the runner's stats before the
                                // listener is removed.
                                this.claimReward(vault, runner, activeShrine);
                                vault.get(Vault.LISTENERS).remove(world, vault, runner);
                            });
                    });
            });

        // Objective template registration runs before the base class's own server setup.
        this.registerObjectiveTemplate(world, vault);
        super.initServer(world, vault);
    }

    private void activateShrine(VirtualWorld world, Vault vault, ServerPlayer player, BlockPos shrinePos) {
        // Re-clicking the active shrine only sends a gray status message: no roll, no sound, no
        // broadcast.
        if (this.has(ACTIVE_SHRINE) && this.get(ACTIVE_SHRINE).equals(shrinePos)) {
            player.m_5661_(new TextComponent("This Material Shrine is already active.")
                .m_130940_(ChatFormatting.GRAY), true);
            return;
        }

        // Rolled before the previous shrine is touched. If no reward can be rolled, the old shrine
        // stays active and lit.
        MaterialShrine shrine = this.findOrRollShrine(vault, shrinePos).orElse(null);
        if (shrine == null)
            return;

        // The previously active shrine is unlit and plays the quieter deactivation sound at its
        // own position.
        if (this.has(ACTIVE_SHRINE)) {
            BlockPos previousShrinePos = this.get(ACTIVE_SHRINE);
            setShrineLit(world, previousShrinePos, false);
            world.m_5594_(null, previousShrinePos, SoundEvents.f_11738_, SoundSource.BLOCKS, DEACTIVATE_SOUND_VOLUME, 1.0F);
        }

        this.set(ACTIVE_SHRINE, shrinePos);
        setShrineLit(world, shrinePos, true);

        world.m_5594_(null, shrinePos, SoundEvents.f_11736_, SoundSource.BLOCKS, 1.0F, ACTIVATE_SOUND_PITCH);
        world.m_5594_(null, shrinePos, SoundEvents.f_144243_, SoundSource.BLOCKS, 1.0F, CHIME_SOUND_PITCH);

        // Announced only after the state change has been applied.
        announceActivation(vault, player, shrine);
    }

    // Syncs the lit state of the shrine at the given position with whether it is the active one.
    public void updateLitState(Level level, BlockPos lowerHalfPos) {
        // Pass the lower half. An upper-half position never equals ACTIVE_SHRINE, so it would
        // always be set unlit.
        boolean shouldBeLit = this.has(ACTIVE_SHRINE) && this.get(ACTIVE_SHRINE).equals(lowerHalfPos);
        setShrineLit(level, lowerHalfPos, shouldBeLit);
    }

    private static void setShrineLit(Level level, BlockPos lowerHalfPos, boolean isLit) {
        // Visits both lowerHalfPos and lowerHalfPos.m_7494_().
        for (BlockPos halfPos : new BlockPos[]{lowerHalfPos, lowerHalfPos.m_7494_()}) {
            // A position is skipped when level.m_46749_ rejects it, when it no longer holds a
            // MATERIAL_SHRINE, or when FILLED already matches. Repeat calls therefore write
            // nothing.
            if (!level.m_46749_(halfPos))
                continue;

            BlockState state = level.m_8055_(halfPos);
            if (!state.m_60713_(ModBlocks.MATERIAL_SHRINE))
                continue;
            if (state.m_61143_(ObeliskBlock.FILLED) == isLit)
                continue;

            // The write runs inside IZonedWorld.runWithBypass with true, using flag value 3.
            IZonedWorld.runWithBypass(level, true, () ->
                level.m_7731_(halfPos, state.m_61124_(ObeliskBlock.FILLED, isLit), 3)
            );
        }
    }

    private static void announceActivation(Vault vault, ServerPlayer activator, MaterialShrine shrine) {
        // The empty gray root makes the appended parts gray, except the player's name, which is
        // restyled white.
        Component message = new TextComponent("").m_130940_(ChatFormatting.GRAY)
            .m_7220_(activator.m_5446_().m_6881_().m_130940_(ChatFormatting.WHITE))
            .m_7220_(new TextComponent(" activated a Material Shrine: "))
            .m_7220_(shrine.getRewardName());

        // Sent to every listener whose player is present, not only to runners.
        vault.get(Vault.LISTENERS).getAll().forEach(listener -> {
            listener.getPlayer().ifPresent(player -> {
                player.m_6352_(message, Util.f_137441_);
            });
        });
    }

    private void claimReward(Vault vault, Runner runner, MaterialShrine shrine) {
        // Without stats for this runner nothing is granted, though the caller still removes the
        // runner afterwards.
        StatCollector stats = vault.get(Vault.STATS).get(runner);
        if (stats == null)
            return;

        // The crate holds exactly one oversized stack: the shrine's crate reward.
        NonNullList<OverSizedItemStack> crateItems = NonNullList.m_122779_();
        crateItems.add(shrine.createCrateReward());
        stats.get(StatCollector.REWARD).add(VaultCrateBlock.getCrateWithLootOversized(VaultCrateBlock.Type.MATERIAL_SHRINE, crateItems));

        // Leaving with a shrine reward counts as completing the vault.
        stats.set(StatCollector.COMPLETION, Completion.COMPLETED);

        // Starts from OBJECTIVE_EXP_MULTIPLIER if set, else from BONUS_EXP_MULTIPLIER, and raises
        // it to at least 1. For example, 0.5 becomes 1 and 1.3 stays 1.3.
        float objectiveExpMultiplier = stats.getOr(StatCollector.OBJECTIVE_EXP_MULTIPLIER, stats.get(StatCollector.BONUS_EXP_MULTIPLIER));
        stats.set(StatCollector.OBJECTIVE_EXP_MULTIPLIER, Math.max(FULL_EXPERIENCE_MULTIPLIER, objectiveExpMultiplier));
    }

    @Override
    public void tickListener(VirtualWorld world, Vault vault, Listener listener) {
        // Each tick, a runner not yet tracking this objective gets it added. isActive matches only
        // this same instance.
        if (listener instanceof Runner && !listener.isActive(world, vault, this))
            listener.addObjective(vault, this);

        super.tickListener(world, vault, listener);
    }

    @Override
    @OnlyIn(Dist.CLIENT)
    public boolean render(Vault vault, PoseStack poseStack, Window window, float partialTicks, Player player) {
        Font font = Minecraft.m_91087_().f_91062_;
        MultiBufferSource.BufferSource buffer = MultiBufferSource.m_109898_(Tesselator.m_85913_().m_85915_());

        // Reads the synced ACTIVE_SHRINE and SHRINES; with no active shrine, only the activation
        // prompt is drawn.
        MaterialShrine activeShrine = this.getActiveShrine().orElse(null);
        if (activeShrine == null) {
            // Nothing activated yet, prompt to activate a shrine.
            clientSwapHintShrinePos = null;

            // Clearing clientSwapHintShrinePos above means the next active shrine, even at the
            // same position, restarts the hint timer.
            drawCenteredHudLine(font, poseStack, buffer, new TranslatableComponent("message.the_vault.material_shrine.activate")
                .m_130940_(ChatFormatting.AQUA), HUD_TITLE_Y, 1F, HUD_OPAQUE_TEXT_COLOR);
            buffer.m_109911_();
            return true;
        }

        Component rewardName = activeShrine.getRewardName();
        // Centers icon, gap and text around x 0. For text 60 wide, the width is 16 + 3 + 60 = 79.
        // The left edge is -79 / 2 = -39 (integer division), so the text starts at -20.
        int rewardRowWidth = HUD_ITEM_SIZE + HUD_ITEM_TEXT_GAP + font.m_92852_(rewardName);
        int rewardRowLeft = -rewardRowWidth / 2;

        drawCenteredHudLine(font, poseStack, buffer, new TranslatableComponent("message.the_vault.material_shrine.reward_on_exit")
            .m_130940_(ChatFormatting.GOLD), HUD_TITLE_Y, 1F, HUD_OPAQUE_TEXT_COLOR);

        font.m_92733_(rewardName.m_7532_(), rewardRowLeft + HUD_ITEM_SIZE + HUD_ITEM_TEXT_GAP,
            HUD_REWARD_ROW_Y + HUD_REWARD_TEXT_OFFSET_Y, HUD_OPAQUE_TEXT_COLOR, true, poseStack.m_85850_().m_85861_(),
            buffer, false, 0, LightmapHelper.getPackedFullbrightCoords());

        // Also starts the hint timer when the active shrine differs from the one last seen.
        float swapHintAlpha = getSwapHintAlpha(activeShrine.getPos());
        if (swapHintAlpha > 0F) {
            drawCenteredHudLine(font, poseStack, buffer, new TranslatableComponent("message.the_vault.material_shrine.swap_hint")
                .m_130940_(ChatFormatting.GRAY), HUD_SWAP_HINT_Y, HUD_HINT_SCALE, FontHelper.fadedTextColor(swapHintAlpha));
        }

        // buffer.m_109911_() runs after all text draws and before the item icon is rendered.
        buffer.m_109911_();

        // The icon is drawn at the row's left edge, to the left of the reward text.
        InventoryHudHelper.renderScaledGuiItem(poseStack, activeShrine.getItem(), rewardRowLeft, HUD_REWARD_ROW_Y, false);
        return true;
    }

    // The swap hint stays visible for a while after the active shrine changes, then fades out.
    @OnlyIn(Dist.CLIENT)
    private static float getSwapHintAlpha(BlockPos activeShrinePos) {
        // Wall-clock time is used, so the fade does not depend on ticks or partialTicks.
        long now = System.currentTimeMillis();
        // A null stored position never equals the active one, so the timer always restarts after
        // the prompt state.
        if (!activeShrinePos.equals(clientSwapHintShrinePos)) {
            clientSwapHintShrinePos = activeShrinePos;
            clientSwapHintShownAtMs = now;
        }

        // Example: 4500 ms after the change, fadingForMs is 500. That gives 500 / 1000 = 0.5 and
        // alpha 0.5. Before 4000 ms the value is negative and clamps to 0, so alpha is 1; after
        // 5000 ms it clamps to 1, so alpha is 0.
        long fadingForMs = now - clientSwapHintShownAtMs - HUD_SWAP_HINT_VISIBLE_MS;
        return 1F - Mth.m_14036_(fadingForMs / (float) HUD_SWAP_HINT_FADE_MS, 0F, 1F);
    }

    @OnlyIn(Dist.CLIENT)
    private static void drawCenteredHudLine(Font font, PoseStack poseStack, MultiBufferSource buffer,
                                            Component line, float y, float scale, int color) {
        // The translate comes before the scale, so y stays in unscaled HUD units while the text
        // shrinks. The x offset of minus half the text width keeps the scaled line centered on x
        // 0.
        poseStack.m_85836_();
        poseStack.m_85837_(0, y, 0);
        poseStack.m_85841_(scale, scale, 1F);
        font.m_92733_(line.m_7532_(), -font.m_92852_(line) / 2F, 0, color, true, poseStack.m_85850_().m_85861_(),
            buffer, false, 0, LightmapHelper.getPackedFullbrightCoords());
        // Popping restores the pose so the translate and scale do not leak into later draws.
        poseStack.m_85849_();
    }

    @Override
    public boolean isActive(VirtualWorld world, Vault vault, Objective objective) {
        // Matches only this exact instance, not other objectives of the same class.
        return objective == this;
    }
}

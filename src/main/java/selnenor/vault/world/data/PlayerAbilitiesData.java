/*
 * Extends PlayerSkillTreeData with the ability parts: the tree prototype comes from the abilities
 * config, the context comes from SkillContext.of, and points left after learning go back to the
 * player's vault stats as skill points. Selection, specialization and scrolling work on the tree
 * from restoreLive, flag the store when something changed, and then sync the tree to the player.
 * At the start of each server player tick the player's tree ticks, and an AbilityActivityMessage
 * is sent for each learned family's ability whose cooldown or active state changed since the last
 * message.
 */
package selnenor.vault.world.data;

import selnenor.vault.init.ModConfigs;
import selnenor.vault.init.ModNetwork;
import selnenor.vault.network.message.AbilityActivityMessage;
import selnenor.vault.skill.ability.effect.spi.core.Cooldown;
import selnenor.vault.skill.base.SpecializedSkill;
import selnenor.vault.skill.ability.effect.spi.core.Ability;
import selnenor.vault.skill.base.SkillContext;
import selnenor.vault.skill.tree.AbilityTree;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Each player's ability tree: learned abilities, their specializations and the selected family.
 * Learning spends skill points. The server drives the key presses sent by the client, and ticks
 * every online player's tree.
 */
@Mod.EventBusSubscriber(bus = Mod.EventBusSubscriber.Bus.FORGE)
public class PlayerAbilitiesData extends PlayerSkillTreeData<AbilityTree> {
    protected static final String DATA_NAME = "the_vault_PlayerAbilities";

    public PlayerAbilitiesData() {
    }

    @Override
    protected AbilityTree newTree() {
        // Before the abilities config is loaded, copyOf is handed an empty Optional instead of a
        // config.
        return copyOf(ModConfigs.ABILITIES == null ? java.util.Optional.empty() : ModConfigs.ABILITIES.get(), AbilityTree::new);
    }

    @Override
    protected SkillContext contextOf(ServerPlayer player) {
        return SkillContext.of(player);
    }

    @Override
    protected void storePoints(ServerPlayer player, SkillContext context) {
        PlayerVaultStatsData statsData = PlayerVaultStatsData.get(player.m_183503_());
        // The context's learn points become the player's skill points, which are then synced to
        // the client and flagged with m_77762_ on the stats store.
        statsData.getVaultStats(player).setSkillPoints(context.getLearnPoints());
        statsData.getVaultStats(player).sync(player.m_20194_());
        statsData.m_77762_();
    }

    public AbilityTree getAbilities(Player player) {
        return this.getTree(player);
    }

    public AbilityTree getAbilities(UUID uuid) {
        return this.getTree(uuid);
    }

    public void setAbilities(ServerPlayer player, AbilityTree tree) {
        this.setTree(player, tree);
    }

    public void upgradeAbility(ServerPlayer player, String name) {
        this.upgrade(player, name);
    }

    public void downgradeAbility(ServerPlayer player, String name) {
        this.downgrade(player, name);
    }

    public void selectAbility(ServerPlayer player, String abilityId) {
        AbilityTree tree = this.restoreLive(player);
        // Only a successful select flags the store, but the tree is synced either way, so a
        // rejected pick still brings the client back in line.
        if (tree.select(abilityId)) {
            this.m_77762_();
        }

        tree.sync(SkillContext.of(player));
    }

    /** The quick-select wheel picks a family directly; the same rules as selectAbility apply. */
    public void quickselectAbility(ServerPlayer player, String abilityId) {
        this.selectAbility(player, abilityId);
    }

    public void selectSpecialization(ServerPlayer player, String ability, String specialization) {
        AbilityTree tree = this.restoreLive(player);
        SkillContext context = SkillContext.of(player);
        // The family chooses among its own specializations, while nothing of it is learned.
        if (tree.getForId(ability).map(skill -> skill instanceof SpecializedSkill family && family.specialize(specialization, context)).orElse(false)) {
            this.m_77762_();
        }

        tree.sync(context);
    }

    public void onKeyDown(ServerPlayer player) {
        this.restoreLive(player).onKeyDown(SkillContext.of(player));
    }

    public void onKeyUp(ServerPlayer player) {
        this.restoreLive(player).onKeyUp(SkillContext.of(player));
    }

    public void cancelKeyDown(ServerPlayer player) {
        this.restoreLive(player).onCancelKeyDown(SkillContext.of(player));
    }

    public void scrollSelection(ServerPlayer player, int step) {
        AbilityTree tree = this.restoreLive(player);
        // The step is passed on unchanged, and the store is flagged and synced even when the
        // selection did not move.
        tree.scrollSelection(step);
        this.m_77762_();
        tree.sync(SkillContext.of(player));
    }

    /** Ends every active ability of the player (spectating, or a no-abilities modifier). */
    public static void deactivateAllAbilities(ServerPlayer player) {
        AbilityTree tree = get(player.m_183503_()).restoreLive(player);
        SkillContext context = SkillContext.of(player);
        // Each active ability first gets the cancel-key callback and is then forced inactive; the
        // store is not flagged here, only synced.
        for (Ability ability : tree.getAll(Ability.class, Ability::isActive)) {
            ability.onCancelKeyDown(context);
            ability.setActive(false);
        }

        tree.sync(context);
    }

    /** Cooldown left and active state of each learned family's ability as the client last heard them. */
    private final Map<UUID, Map<String, Integer>> sentActivity = new HashMap<>();

    /** After the tick (casts from key presses included), the client hears each ability whose state changed. */
    @Override
    protected void tick(ServerPlayer player) {
        super.tick(player);
        // sentActivity is not saved, so after a restart an ability whose state is not 0 differs
        // from the default and is sent again on the first tick.
        Map<String, Integer> sent = this.sentActivity.computeIfAbsent(player.m_142081_(), uuid -> new HashMap<>());
        for (SpecializedSkill family : this.getTree(player).getLearnedFamilies()) {
            Ability ability = AbilityTree.getAbility(family);
            if (ability == null) {
                continue;
            }
            int remaining = ability.getCooldown().map(Cooldown::getRemainingTicks).orElse(0);
            // Packs both values into one int as remaining * 2 plus 1 when active. For example, 40
            // ticks left while active gives 81, and inactive gives 80. With no cooldown and not
            // active the result is 0, the getOrDefault value, so an idle ability is never
            // announced.
            int state = remaining * 2 + (ability.isActive() ? 1 : 0);
            if (sent.getOrDefault(family.getId(), 0) != state) {
                sent.put(family.getId(), state);
                int max = ability.getCooldown().map(Cooldown::getMaxTicks).orElse(0);
                // The maximum is read only when a message goes out, and it is 0 when the ability
                // has no cooldown.
                ModNetwork.sendTo(new AbilityActivityMessage(family.getId(), remaining, max, ability.isActive()), player);
            }
        }
    }

    @SubscribeEvent
    public static void onTick(TickEvent.PlayerTickEvent event) {
        // Filtering on START and on ServerPlayer makes each tree tick once per player tick, and
        // only on the server.
        if (event.phase == TickEvent.Phase.START && event.player instanceof ServerPlayer player) {
            get(player.m_183503_()).tick(player);
        }
    }

    /** The client starts each session with the player's tree (the HUD, tooltips and shop prices read it). */
    @SubscribeEvent
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        if (event.getPlayer() instanceof ServerPlayer player) {
            get(player.f_8924_).syncTo(player);
        }
    }

    /**
     * Fills a fresh instance from saved NBT through the inherited load.
     */
    private static PlayerAbilitiesData create(CompoundTag tag) {
        PlayerAbilitiesData data = new PlayerAbilitiesData();
        data.load(tag);
        return data;
    }

    public static PlayerAbilitiesData get(ServerLevel world) {
        return get(world.m_142572_());
    }

    public static PlayerAbilitiesData get(MinecraftServer server) {
        // Loads or creates the store under DATA_NAME through the server's saved-data storage; the
        // level overload only forwards the level's server.
        return server.m_129783_().m_8895_().m_164861_(PlayerAbilitiesData::create, PlayerAbilitiesData::new, DATA_NAME);
    }
}

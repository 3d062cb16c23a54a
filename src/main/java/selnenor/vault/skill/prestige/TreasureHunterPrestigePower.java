/*
 * Tracks a per-player streak of generated chest loot and turns it into item quantity and item
 * rarity bonuses. Each post chest-loot event for a player with an unlocked power adds one stack,
 * up to a cap. Any damage taken or dealt by a server player clears the streak. Stacks live in one
 * static map keyed by player UUID and shared by every instance, while the per-stack bonus is the
 * sum over the unlocked powers in the player's prestige tree. A stat query or a streak change
 * refreshes a treasure effect whose amplifier follows the stack count.
 */
package selnenor.vault.skill.prestige;

import com.google.gson.JsonObject;

import selnenor.vault.core.data.adapter.Adapters;
import selnenor.vault.core.event.CommonEvents;
import selnenor.vault.core.net.BitBuffer;
import selnenor.vault.init.ModEffects;
import selnenor.vault.skill.base.Skill;
import selnenor.vault.skill.prestige.core.PrestigePower;
import selnenor.vault.skill.prestige.helper.PrestigeHelper;
import selnenor.vault.skill.tree.PrestigeTree;
import selnenor.vault.util.calc.PlayerStat;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;

public class TreasureHunterPrestigePower extends PrestigePower {
    /**
     * Stat fraction added per stack; the values of all unlocked powers of this type are summed
     * before being multiplied by the stack count.
     */
    private float bonusPerStack = 0.05f;
    /**
     * Streak cap; the chest listener uses the highest cap among the player's unlocked powers.
     */
    private int maxStacks = 20;

    public TreasureHunterPrestigePower() {}

    public TreasureHunterPrestigePower(float bonusPerStack, int maxStacks) {
        this.bonusPerStack = bonusPerStack;
        this.maxStacks = maxStacks;
    }

    public float getBonusPerStack() {
        return bonusPerStack;
    }

    public int getMaxStacks() {
        return maxStacks;
    }

    /**
     * Sums bonusPerStack over the unlocked powers of this type in the player's prestige tree, so
     * 0.05 and 0.03 give 0.08. It returns 0 when the first player check yields null, when powers
     * are disabled, or when none are unlocked, which lets the stat listeners skip.
     */
    private static float getBonus(ServerPlayer player) {
        if (player.m_20194_() == null) return 0.0f;

        // Ignore prestige powers check
        if (PrestigeHelper.arePrestigePowersDisabled(player)) {
            return 0.0f;
        }

        // Get ability
        PrestigeTree prestigeSkills = PrestigeHelper.getPrestige(player);
        float skillBonus = (float) prestigeSkills.getAll(TreasureHunterPrestigePower.class, Skill::isUnlocked).stream().mapToDouble(TreasureHunterPrestigePower::getBonusPerStack).sum();

        return skillBonus;
    }

    /**
     * Holds the streak counts; its static map is the only state the event listeners share, and a
     * player with no entry counts as zero stacks.
     */
    public class TreasureHunterStackStore {
        private static final Map<UUID, Integer> STACKS = new WeakHashMap<>();

        public static int getStacks(UUID playerId) {
            return STACKS.getOrDefault(playerId, 0);
        }

        /**
         * Adds one stack while below max and pushes the new count to the indicator; at or above
         * max the count stays and only the indicator is refreshed. With max 20, 19 becomes 20 and
         * 20 stays 20; with max 0 the count never rises.
         */
        public static void increment(ServerPlayer player, int max) {
            UUID playerId = player.m_142081_();
            int val = getStacks(playerId);

            if (val < max) {
                STACKS.put(playerId, val + 1);
                updateIndicatorEffect(player, val + 1);
            } else {
                // Still refresh the effect at the cap
                updateIndicatorEffect(player, val);
            }
        }

        /**
         * Removing the entry puts the player back to zero stacks, and passing 0 strips the
         * indicator effect.
         */
        public static void reset(ServerPlayer player) {
            UUID playerId = player.m_142081_();
            STACKS.remove(playerId);
            updateIndicatorEffect(player, 0);
        }
    }

    private static void resetStacks(ServerPlayer player) {
        TreasureHunterStackStore.reset(player);
    }

    /**
     * Keeps the treasure effect in step with the stack count; zero stacks or disabled powers
     * remove it.
     */
    private static void updateIndicatorEffect(ServerPlayer player, int stacks) {
        if (player.m_20194_() == null) return;

        if (stacks > 0 && !PrestigeHelper.arePrestigePowersDisabled(player)) {
            // Amplifier: stacks 1 => 0, 2 => 1, ...
            int amplifier = Math.max(stacks - 1, 0);

            // The present instance is checked against the wanted amplifier and a 40 threshold, so
            // a matching effect that passes both checks is left alone; the 200-tick instance is
            // issued only when either check fails.
            MobEffectInstance current = player.m_21124_(ModEffects.TREASURE);
            // Avoid re-applying every tick
            if (current != null && current.m_19564_() == amplifier && current.m_19557_() > 40) {
                return;
            }

            // Set an effect with a short duration
            player.m_7292_(new MobEffectInstance(ModEffects.TREASURE, 200, amplifier, false, false, true));
        } else {
            player.m_21195_(ModEffects.TREASURE);
        }
    }

    static {
        // Item quantity listener: it refreshes the indicator first, so that step runs even without
        // a bonus, then adds stacks times the summed bonus. For example, 5 stacks at 0.05 add 0.25
        // to the value.
        CommonEvents.PLAYER_STAT
                .of(PlayerStat.ITEM_QUANTITY)
                .register(TreasureHunterPrestigePower.class, (data) -> {
                    if(data.getEntity() instanceof ServerPlayer player) {
                        int stacks = TreasureHunterStackStore.getStacks(player.m_142081_());
                        updateIndicatorEffect(player, stacks);

                        float bonus = getBonus(player);
                        // A zero bonus means no unlocked power or disabled powers, so the stat is
                        // left untouched.
                        if(bonus == 0.0f) {
                            return;
                        }
                        data.setValue(data.getValue() + stacks * bonus);
                    }
                });

        // Same computation as the quantity listener, applied to item rarity.
        CommonEvents.PLAYER_STAT
                .of(PlayerStat.ITEM_RARITY)
                .register(TreasureHunterPrestigePower.class, (data) -> {
                    if(data.getEntity() instanceof ServerPlayer player) {
                        int stacks = TreasureHunterStackStore.getStacks(player.m_142081_());
                        updateIndicatorEffect(player, stacks);

                        float bonus = getBonus(player);
                        if(bonus == 0.0f) {
                            return;
                        }
                        data.setValue(data.getValue() + stacks * bonus);
                    }
                });

        // Runs after chest loot is generated and grows the streak by one for players who hold an
        // unlocked power.
        CommonEvents.CHEST_LOOT_GENERATION
                .post()
                .register(TreasureHunterPrestigePower.class, (event) -> {
                    ServerPlayer player = event.getPlayer();

                    // Ignore prestige powers check
                    if (PrestigeHelper.arePrestigePowersDisabled(player)) {
                        return;
                    }

                    // Get ability
                    PrestigeTree prestigeSkills = PrestigeHelper.getPrestige(player);
                    List<TreasureHunterPrestigePower> prestigePowers = prestigeSkills.getAll(TreasureHunterPrestigePower.class, Skill::isUnlocked);
                    // Without an unlocked power the streak is never started.
                    if (prestigePowers.isEmpty()) {
                        return;
                    }

                    // The largest cap wins: unlocked caps of 20 and 30 allow 30 stacks. The orElse
                    // fallback cannot be reached after the empty check.
                    int max = prestigePowers.stream().mapToInt(TreasureHunterPrestigePower::getMaxStacks).max().orElse(0);
                    TreasureHunterStackStore.increment(player, max);
                });

        // Either side of a hit ends the streak; a player who damages themself is reset twice,
        // which leaves the same zero state.
        CommonEvents.ENTITY_DAMAGE
                .register(TreasureHunterPrestigePower.class, (event) -> {
                    // Reset streak when a player takes damage
                    if(event.getEntity() instanceof ServerPlayer player) {
                        resetStacks(player);
                    }

                    // Reset streak when a player deals damage
                    if(event.getSource().m_7639_() instanceof ServerPlayer player) {
                        resetStacks(player);
                    }
                });
    }

    /**
     * Writes both tunables under fixed keys; readNbt falls back to 0.05 and 20, the field
     * defaults, when a key is absent.
     */
    @Override
    public Optional<CompoundTag> writeNbt() {
        return super.writeNbt().map(nbt -> {
            Adapters.FLOAT.writeNbt(this.bonusPerStack).ifPresent(tag -> nbt.m_128365_("bonusPerStack", tag));
            Adapters.INT.writeNbt(this.maxStacks).ifPresent(tag -> nbt.m_128365_("maxStacks", tag));
            return nbt;
        });
    }

    @Override
    public void readNbt(CompoundTag nbt) {
        super.readNbt(nbt);
        this.bonusPerStack = Adapters.FLOAT.readNbt(nbt.m_128423_("bonusPerStack")).orElse(0.05f);
        this.maxStacks = Adapters.INT.readNbt(nbt.m_128423_("maxStacks")).orElse(20);
    }

    @Override
    public Optional<JsonObject> writeJson() {
        return super.writeJson().map(json -> {
            Adapters.FLOAT.writeJson(this.bonusPerStack).ifPresent(e -> json.add("bonusPerStack", e));
            Adapters.INT.writeJson(this.maxStacks).ifPresent(e -> json.add("maxStacks", e));
            return json;
        });
    }

    @Override
    public void readJson(JsonObject json) {
        super.readJson(json);
        this.bonusPerStack = Adapters.FLOAT.readJson(json.get("bonusPerStack")).orElse(0.05f);
        this.maxStacks = Adapters.INT.readJson(json.get("maxStacks")).orElse(20);
    }

    /**
     * Bit order must match readBits: parent fields first, then bonusPerStack, then maxStacks.
     */
    @Override
    public void writeBits(BitBuffer buffer) {
        super.writeBits(buffer);
        Adapters.FLOAT.writeBits(this.bonusPerStack, buffer);
        Adapters.INT.writeBits(this.maxStacks, buffer);
    }

    @Override
    public void readBits(BitBuffer buffer) {
        super.readBits(buffer);
        this.bonusPerStack = Adapters.FLOAT.readBits(buffer).orElse(0.05f);
        this.maxStacks = Adapters.INT.readBits(buffer).orElse(20);
    }
}

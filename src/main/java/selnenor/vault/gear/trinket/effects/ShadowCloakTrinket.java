package selnenor.vault.gear.trinket.effects;

import com.google.gson.annotations.Expose;

import selnenor.vault.core.event.CommonEvents;
import selnenor.vault.core.world.data.entity.EntityPredicate;
import selnenor.vault.entity.Targeting;
import selnenor.vault.gear.trinket.TrinketEffect;
import selnenor.vault.gear.trinket.TrinketHelper;
import selnenor.vault.init.ModEffects;
import selnenor.vault.integration.curios.VaultCuriosSlots;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber
public class ShadowCloakTrinket extends TrinketEffect<ShadowCloakTrinket.Config> {
    /**
     * Cooldown ticks per player UUID. The presence of a key, not its value, disables the cloak. A
     * stored N keeps the key for N + 1 worn ticks. The map is static, so entries survive
     * unequipping.
     */
    private static final Map<UUID, Integer>   cloakCooldowns = new ConcurrentHashMap<>();

    static {
        // A mob ignores a target only if the target has the effect, passes the cloak check with no
        // damage source, and matches none of the worn trinkets' dontShadowMobs predicates.
        Targeting.addIgnoredTargetOverride((attacker, target) -> {
            return target instanceof LivingEntity living
                    && (living.m_21023_(ModEffects.SHADOW_CLOAK) && isInvisible(living, null) && shouldTarget(attacker, living));
        });

        // Casting an ability breaks the cloak
        CommonEvents.ABILITY_CAST.register(ShadowCloakTrinket.class, data -> {
            // A player already cooling down also matches here, so casting again restarts the
            // cooldown at the full configured length.
            if (data.getEntity() instanceof ServerPlayer caster && (ShadowCloakTrinket.hasCloakEffectOrCooldown(caster))) {
                ShadowCloakTrinket.breakInvisibility(caster);
            }
        });
    }

    private final int disableLength;
    private final List<EntityPredicate> dontShadowMobs;

    public ShadowCloakTrinket(ResourceLocation id, int disableLength, List<EntityPredicate> dontShadowMobs) {
        super(id);
        this.disableLength = disableLength;
        this.dontShadowMobs = dontShadowMobs;
    }

    @Override
    public Class<Config> getConfigClass() {
        return Config.class;
    }

    @Override
    public Config getDefaultConfig() {
        return new Config(disableLength, dontShadowMobs);
    }

    @Override
    public void onWornTick(LivingEntity entity, ItemStack stack) {
        super.onWornTick(entity, stack);

        // Cooldowns count down only in this worn tick, so a removed trinket freezes its wearer's
        // countdown.
        if (entity instanceof ServerPlayer player) {
            UUID playerId = player.m_142081_();
            // onEquip adds the effect regardless of cooldown, so it is stripped here on every tick
            // while a cooldown entry exists.
            if (cloakCooldowns.containsKey(playerId)) {
                MobEffectInstance instance = player.m_21124_(ModEffects.SHADOW_CLOAK);
                if (instance != null)
                    player.m_21195_(instance.m_19544_());

                // Example: a disableLength of 100 gives 100 decrements, then removal on the 101st
                // tick. The effect returns on the following worn tick.
                int remainingTicks = cloakCooldowns.get(playerId);
                if (remainingTicks > 0) {
                    cloakCooldowns.put(playerId, remainingTicks - 1);
                } else {
                    cloakCooldowns.remove(playerId);
                }
            } else {
                // Apply cloak effect if not on cooldown
                MobEffectInstance instance = player.m_21124_(ModEffects.SHADOW_CLOAK);
                // Added only when missing, so an existing instance is not replaced every tick.
                if (instance == null) {
                    MobEffectInstance newEffect = new MobEffectInstance(
                            ModEffects.SHADOW_CLOAK,
                            Integer.MAX_VALUE,
                            0,
                            false,
                            false,
                            true
                    );
                    player.m_7292_(newEffect);
                }
            }
        }
    }

    @Override
    public void onEquip(LivingEntity entity, ItemStack stack) {
        // The effect is added even during a cooldown. The next worn tick removes it again.
        super.onEquip(entity, stack);

        // Add cloak effect on equip
        MobEffectInstance instance = new MobEffectInstance(
                ModEffects.SHADOW_CLOAK,
                Integer.MAX_VALUE,
                0,
                false,
                false,
                true
        );
        entity.m_7292_(instance);
    }

    @Override
    public void onUnEquip(LivingEntity entity, ItemStack stack) {
        // Only Players lose the effect here, and cooldown entries are left untouched.
        super.onUnEquip(entity, stack);

        // Remove cloak effect on unequip
        if (entity instanceof Player player) {
            MobEffectInstance instance = player.m_21124_(ModEffects.SHADOW_CLOAK);
            if (instance != null)
                player.m_21195_(instance.m_19544_());
        }
    }

    /**
     * Unlike the overload below, this accepts any Player and takes no damage source into account.
     */
    public static boolean isInvisible(Player player) {
        if (player == null) {
            return false;
        }

        // Check if player has trinket and isn't in cooldown
        return TrinketHelper.getTrinkets(player, ShadowCloakTrinket.class)
                .stream()
                .anyMatch(trinket -> trinket.isUsable(player) &&
                        !cloakCooldowns.containsKey(player.m_142081_()));
    }

    /**
     * Nothing counts this entry down while the trinket is not worn. A later breakInvisibility call
     * overwrites it with the configured length.
     */
    public static void forceDisableCloak(Player player) {
        if (player == null) {
            return;
        }

        // Add to cooldown with Integer.MAX_VALUE to ensure it stays disabled
        cloakCooldowns.put(player.m_142081_(), Integer.MAX_VALUE);

        // Remove the cloak effect if it exists
        MobEffectInstance instance = player.m_21124_(ModEffects.SHADOW_CLOAK);
        if (instance != null) {
            player.m_21195_(instance.m_19544_());
        }
    }


    /**
     * Checks if a player has the cloak effect or is in a cooldown period.
     * This is used to determine if the player's invisibility should be broken
     * when casting abilities.
     */
    private static boolean hasCloakEffectOrCooldown(ServerPlayer player) {
        return player.m_21023_(ModEffects.SHADOW_CLOAK) ||
                cloakCooldowns.containsKey(player.m_142081_());
    }

    /**
     * Breaks the player's invisibility and puts the cloak on cooldown.
     * This method:
     * 1. Adds the player to the cloak cooldown map
     * 2. Removes the shadow cloak effect
     */
    private static void breakInvisibility(Player player) {
        // Without a usable trinket nothing is recorded and the effect is left as it is.
        if (player == null)
            return;

        UUID playerId = player.m_142081_();

        TrinketHelper.getTrinkets(player, ShadowCloakTrinket.class)
                .stream()
                .filter(trinket -> trinket.isUsable(player))
                .findFirst()
                .ifPresent(trinket -> {
                    // Only the first usable trinket's length is used. Other equipped cloaks are
                    // ignored.
                    int lengthInTicks = trinket.trinket().getConfig().getDisableLength();
                    cloakCooldowns.put(playerId, lengthInTicks);

                    MobEffectInstance instance = player.m_21124_(ModEffects.SHADOW_CLOAK);
                    if (instance != null) {
                        player.m_21195_(instance.m_19544_());
                    }
                });
    }

    /**
     * Main method to check if a player is truly invisible to an attacker.
     * A player is considered truly invisible if:
     * 1. They are a server player
     * 2. They are not in cooldown
     * 3. They have the shadow cloak trinket equipped
     * 4. The damage source, if present, does not bypass it
     */
    public static boolean isInvisible(@Nullable LivingEntity entity, @Nullable DamageSource source) {
        if (!(entity instanceof ServerPlayer player)) {
            return false;
        }

        if (cloakCooldowns.containsKey(player.m_142081_())) {
            return false;
        }

        boolean hasCloak = TrinketHelper.getTrinkets(player, ShadowCloakTrinket.class)
                .stream()
                .anyMatch(trinket -> trinket.isUsable(player));

        if (!hasCloak) {
            return false;
        }

        // A null source never bypasses the cloak. A source for which m_19378_ holds always does.
        return source == null || !source.m_19378_();
    }

    /**
     * Determines if an attacker should be able to target a player.
     * This method is used by the ignored-target override registered with Targeting.
     * 
     * A player with the shadow cloak can be found and targeted if:
     * 1. The target is not a player (always find them)
     * 2. The target is in cooldown
     * 3. They don't have the shadow cloak trinket
     * 4. The attacker is one of the special mobs that can still target them
     */
    public static boolean shouldTarget(@Nullable LivingEntity attacker, @Nullable LivingEntity target) {
        // A missing attacker or target defaults to targetable.
        if (attacker == null || target == null) {
            return true;
        }

        if (!(target instanceof ServerPlayer player)) {
            return true;
        }

        if (cloakCooldowns.containsKey(player.m_142081_())) {
            return true;
        }

        boolean hasCloak = TrinketHelper.getTrinkets(player, ShadowCloakTrinket.class)
                .stream()
                .anyMatch(trinket -> trinket.isUsable(player));

        if (!hasCloak) {
            return true;
        }

        // Check if attacker matches any special mob predicates
        boolean canSeeThroughCloak =
                TrinketHelper.getTrinkets(player, ShadowCloakTrinket.class)
                        .stream()
                        .anyMatch(trinket ->
                                trinket.trinket().getConfig()
                                        .getDontShadowMobs()
                                        .stream()
                                        .anyMatch(predicate -> predicate.test(attacker))
                        );

        // True means no predicate matched, so the attacker cannot see through the cloak.
        return !canSeeThroughCloak;
    }

    @SubscribeEvent
    public static void onBlockInteract(PlayerInteractEvent.RightClickBlock event) {
        breakInvisibility(event.getPlayer());
    }

    @SubscribeEvent
    public static void onBlockInteract(PlayerInteractEvent.LeftClickBlock event) {
        breakInvisibility(event.getPlayer());
    }

    @SubscribeEvent
    public static void onHurtEvent(LivingHurtEvent event) {
        // Both the hurt player and an attacking player lose the cloak. A player hurting themselves
        // is handled twice, which just resets the same cooldown.
        if (event.getEntityLiving() instanceof Player player) {
            breakInvisibility(player);
        }

        if (event.getSource().m_7639_() instanceof Player player) {
            breakInvisibility(player);
        }
    }

    @SubscribeEvent
    public static void onEntityInteract(PlayerInteractEvent.EntityInteract event) {
        breakInvisibility(event.getPlayer());
    }

    /**
     * An empty dontShadowMobs list means no attacker sees through the cloak.
     */
    public static final class Config extends TrinketEffect.Config {
        @Expose private int disableLength;
        @Expose private List<EntityPredicate> dontShadowMobs;

        public Config(int disableLength, List<EntityPredicate> dontShadowMobs) {
            // Worn in the blue trinket slot, as the simple trinkets are.
            super(VaultCuriosSlots.BLUE_TRINKET);
            this.disableLength = disableLength;
            this.dontShadowMobs = dontShadowMobs;
        }

        public int getDisableLength() {
            return disableLength;
        }

        public List<EntityPredicate> getDontShadowMobs() {
            return dontShadowMobs;
        }
    }
}

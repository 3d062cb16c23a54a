package selnenor.vault.item.bottle;

import selnenor.vault.config.AlchemyTableConfig;
import selnenor.vault.config.PotionConfig;
import selnenor.vault.core.vault.Vault;
import selnenor.vault.core.vault.VaultUtils;
import selnenor.vault.effect.PurifyingAuraEffect;
import selnenor.vault.greed.tree.GreedTreeMechanics;
import selnenor.vault.init.ModConfigs;
import selnenor.vault.init.ModNetwork;
import selnenor.vault.mana.Mana;
import selnenor.vault.mana.ManaAction;
import selnenor.vault.network.message.ClientboundTeamFeedMessage;
import selnenor.vault.skill.base.Skill;
import selnenor.vault.skill.talent.type.PrudentTalent;
import selnenor.vault.util.PlayerRecoveryHelper;
import selnenor.vault.world.data.DownedPlayerManager;
import selnenor.vault.world.data.PlayerTalentsData;
import selnenor.vault.world.data.ServerVaults;
import selnenor.vault.world.data.VaultPartyData;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.advancements.CriteriaTriggers;
import net.minecraft.network.chat.TranslatableComponent;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.item.ItemCooldowns;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Drinking the active potion, by key, by hand or automatically, along with refilling, bonus
 * charges and infusion. The potion is looked up through {@link ActivePotion} and every change goes
 * through the bottle's setters.
 */
@Mod.EventBusSubscriber
public final class PotionDrinking {

    private static final int TICKS_PER_SECOND = 20;
    private static final float PERCENT = 100F;

    /** Where in the draught's roll range an infusion lands. */
    private static final float INFUSED_ROLL_SHARE = 0.5F;

    private static final float DRINK_SOUND_VOLUME = 0.8F;
    private static final float DRINK_SOUND_PITCH = 1.0F;

    private PotionDrinking() {
    }

    /** Drinks if possible; failures are quiet for auto-drink and spoken otherwise. */
    public static boolean tryDrink(ServerPlayer player, DrinkSource source) {
        ItemStack potion = ActivePotion.of(player);

        // With no potion the key and hand callers are told so, and auto-drink stays quiet.
        if (potion.m_41619_()) {
            refuse(player, source, "message.the_vault.potion.no_potion");

            return false;
        }

        // Dead and downed players do not drink; checked quietly for every caller alike.
        if (!player.m_6084_() || player.m_5833_() || DownedPlayerManager.isPlayerDowned(player)) {
            return false;
        }

        ItemCooldowns cooldowns = player.m_36335_();

        if (cooldowns.m_41519_(potion.m_41720_())) {
            refuse(player, source, "message.the_vault.potion.not_ready");

            return false;
        }

        int charges = BottleItem.getCharges(player, potion);

        if (charges <= 0) {
            refuse(player, source, "message.the_vault.potion.empty");

            return false;
        }

        Vault vault = ServerVaults.get(player.f_19853_).orElse(null);

        // Effects apply first, then the charge count read above is spent, then the cooldown
        // starts.
        applyDrink(player, vault, potion);
        consumeCharge(player, potion, charges);
        // The cooldown is tied to the item, not the stack, so every stack of this item waits
        // together.
        cooldowns.m_41524_(potion.m_41720_(), ModConfigs.POTION.getDrinkCooldownTicks());

        player.f_19853_.m_6263_(null, player.m_20185_(), player.m_20186_(), player.m_20189_(),
            SoundEvents.f_11911_, SoundSource.PLAYERS, DRINK_SOUND_VOLUME, DRINK_SOUND_PITCH);
        CriteriaTriggers.f_10592_.m_23682_(player, potion);

        return true;
    }

    /**
     * Right-click drinking. Only the active potion is drunk; any other held potion shows a notice
     * instead.
     */
    public static boolean drinkFromHand(ServerPlayer player, ItemStack held) {
        if (!ActivePotion.isActive(player, held)) {
            player.m_5661_(new TranslatableComponent(spareMessageKey(player)), true);

            return false;
        }

        return tryDrink(player, DrinkSource.HAND);
    }

    /** Which notice a potion that is not the active one earns, inside or outside a vault. */
    private static String spareMessageKey(ServerPlayer player) {
        // Out in the world there is no run to spare a potion for.
        if (!VaultUtils.isVaultLevel(player.f_19853_)) {
            return "message.the_vault.potion.spare";
        }

        // Inside a vault, the notice depends on whether any potion is active for this run.
        return ActivePotion.of(player).m_41619_() ? "message.the_vault.potion.none_this_run" : "message.the_vault.potion.not_this_run";
    }

    /** Refills to the player's current max charges and resets the fill. */
    public static boolean refill(ServerPlayer player) {
        ItemStack potion = ActivePotion.of(player);

        if (potion.m_41619_()) {
            return false;
        }

        // Refilling also clears the fill progress.
        BottleItem.setCharges(potion, BottleItem.getMaxCharges(player, potion));
        BottleItem.setFill(potion, 0F);

        return true;
    }

    /** Adds bonus charges, keeping the current charges at or below max. */
    public static boolean addBonusCharge(ServerPlayer player, int amount) {
        ItemStack potion = ActivePotion.of(player);

        if (potion.m_41619_() || amount <= 0) {
            return false;
        }

        int charges = BottleItem.getCharges(player, potion);

        BottleItem.setBonusCharges(potion, BottleItem.getBonusCharges(potion) + amount);
        // Charges are capped at the max, which is read after the bonus is stored. For example, 2
        // charges, max 5 and amount 4 give 5.
        BottleItem.setCharges(potion, Math.min(BottleItem.getMaxCharges(player, potion), charges + amount));

        return true;
    }

    /**
     * Infuses a random configured draught at the middle of its roll range. Refuses when no draught
     * is configured.
     */
    public static boolean infuse(ServerPlayer player) {
        ItemStack potion=ActivePotion.of(player);
        if(potion.m_41619_())return false;

        List<AlchemyTableConfig.EffectEntry> draughts=new ArrayList<>();
        for(AlchemyTableConfig.EffectEntry entry:ModConfigs.VAULT_ALCHEMY_TABLE.getEffects()){
            if(entry.getEffect().isDraught())draughts.add(entry);
        }
        if(draughts.isEmpty())return false;

        AlchemyTableConfig.EffectEntry picked=draughts.get(player.m_21187_().nextInt(draughts.size()));
        // With rolls from 10 to 20 this gives 15. With rolls from 10 to 13 it gives 11.5, which
        // rounds to 12.
        int roll=Math.round(picked.getRollMin()+(picked.getRollMax()-picked.getRollMin())*INFUSED_ROLL_SHARE);

        // This replaces any earlier infusion.
        BottleItem.setInfused(potion,new BottleItem.Infusion(picked.getEffect(),roll));

        return true;
    }

    /**
     * The active slot effects at their rolled values, plus an infusion whose effect is enabled,
     * keeping the higher value where both carry the same effect.
     */
    public static Map<PotionEffect, Integer> activeEffectValues(ServerPlayer player, ItemStack potion) {
        // An EnumMap iterates in PotionEffect declaration order, so effects always apply in that
        // order.
        Map<PotionEffect, Integer> values = new EnumMap<>(PotionEffect.class);

        for (PotionEffect effect : BottleItem.getActiveSlotEffects(player, potion)) {
            values.put(effect, PotionRolls.valueOf(player, effect));
        }

        BottleItem.getInfused(potion)
            .filter(infusion -> ModConfigs.VAULT_ALCHEMY_TABLE.isEnabled(infusion.effect()))
            .ifPresent(infusion -> values.merge(infusion.effect(), infusion.roll(), Math::max));

        return values;
    }

    /** Heals the drinker, splashes the party, then applies every effect. */
    private static void applyDrink(ServerPlayer player, @Nullable Vault vault, ItemStack potion) {
        PotionConfig.Tier tier = PotionTiers.tierOf(player);
        Map<PotionEffect, Integer> effects = activeEffectValues(player, potion);

        float heal = tier.getHeal();
        // Raised by the drinker's healing effectiveness, as the potion tooltip shows it.
        heal *= 1F + PlayerRecoveryHelper.getHealingEfficiency(player);

        // For example, a share of 0.3 at 20 max health boosts the heal below 6 health.
        if (player.m_21223_() < player.m_21233_() * ModConfigs.POTION.getLowHealthShare()) {
            heal *= ModConfigs.POTION.getLowHealthHealMultiplier();
        }

        player.m_5634_(heal);

        // Splash shares a percentage of the drinker's heal with the party.
        Integer splash = effects.get(PotionEffect.SPLASH);

        if (splash != null && vault != null) {
            // Splash shares the already-boosted heal: a heal of 8 with splash 50 gives each
            // teammate 4. Outside a vault there is no splash.
            splash(player, vault, heal * splash / PERCENT);
        }

        // SPLASH was handled above, so its case in applyEffect does nothing.
        effects.forEach((effect, roll) -> applyEffect(player, vault, effect, roll));
    }

    private static void applyEffect(ServerPlayer player, @Nullable Vault vault, PotionEffect effect, int roll) {
        switch (effect) {
            // Mana surge restores a percentage of max mana: a roll of 20 at 200 max gives 40.
            case MANA_SURGE -> Mana.increase(player, ManaAction.PLAYER_ACTION, Mana.getMax(player) * roll / PERCENT);
            // Quickening's roll is in seconds and is only shown as a display effect: 5 seconds
            // become 100 ticks at amplifier 0.
            case QUICKENING -> PotionDraughts.showDisplayEffect(player, PotionEffect.QUICKENING, 1, roll * TICKS_PER_SECOND);
            case CLEANSE -> PurifyingAuraEffect.cleanseAndWard(player, roll * TICKS_PER_SECOND);
            // SPELLBREW is a draught but is applied here with its roll as a fraction, not through
            // a pylon buff.
            case SPELLBREW -> GreedTreeMechanics.primeFromPotion(player, roll / PERCENT);
            case SPLASH -> {
            }
            default -> PotionDraughts.apply(player, vault, effect, roll);
        }
    }

    /** Heals the rest of the party in the vault; self-heal happens regardless of party membership. */
    private static void splash(ServerPlayer drinker, Vault vault, float heal) {
        if (heal <= 0F) {
            return;
        }

        VaultPartyData.get(drinker.f_8924_).getParty(drinker.m_142081_()).ifPresent(party -> {
            for (UUID member : party.getMembers()) {
                // A teammate only counts if they are a listener of this vault, online, alive and
                // in the drinker's level.
                if (member.equals(drinker.m_142081_()) || !vault.get(Vault.LISTENERS).contains(member)) {
                    continue;
                }

                ServerPlayer teammate = drinker.f_8924_.m_6846_().m_11259_(member);

                if (teammate == null || !teammate.m_6084_() || teammate.f_19853_ != drinker.f_19853_) {
                    continue;
                }

                teammate.m_5634_(heal);
                ModNetwork.sendTo(ClientboundTeamFeedMessage.healed(drinker.m_7755_().getString()), teammate);
            }
        });
    }

    /** Spends one charge unless the summed Prudent talent chance keeps it. */
    private static void consumeCharge(ServerPlayer player, ItemStack potion, int charges) {
        float keepChance = 0F;
        Collection<PrudentTalent> talents = PlayerTalentsData.get(player.m_183503_())
            .getTalents(player).getAll(PrudentTalent.class, Skill::isUnlocked);

        for (PrudentTalent talent : talents) {
            keepChance += talent.getProbability();
        }

        // nextFloat is in [0, 1), so a summed chance of 0 always spends a charge and 1 or more
        // never does. The count used is the one read before drinking.
        if (player.m_21187_().nextFloat() >= keepChance) {
            BottleItem.setCharges(potion, charges - 1);
        }
    }

    /** Key and hand drinking speak; auto-drink stays quiet. */
    private static void refuse(ServerPlayer player, DrinkSource source, String message) {
        if (source != DrinkSource.AUTO) {
            player.m_5661_(new TranslatableComponent(message), true);
        }
    }

    /** Auto-drinks at the end of a player tick once health falls below the mode's threshold. */
    @SubscribeEvent
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        // This runs only once per tick, at the END phase, and only on the server.
        if (event.phase != TickEvent.Phase.END || !(event.player instanceof ServerPlayer player) || !player.m_6084_()) {
            return;
        }

        float health = player.m_21223_();
        float maxHealth = player.m_21233_();

        // At full health nothing happens, whatever the mode.
        if (health >= maxHealth) {
            return;
        }

        ItemStack potion = ActivePotion.of(player);

        if (potion.m_41619_()) {
            return;
        }

        // Key-only modes have no threshold and never auto-drink.
        java.util.OptionalDouble threshold = BottleItem.getDrinkMode(potion).getAutoDrinkHealthShare();
        // For BELOW_25 at 20 max health this drinks only below 5 health.
        if (threshold.isEmpty() || health >= maxHealth * threshold.getAsDouble()) {
            return;
        }

        // Skip silently while cooling down or out of charges.
        if (player.m_36335_().m_41519_(potion.m_41720_()) || BottleItem.getCharges(player, potion) <= 0) {
            return;
        }

        tryDrink(player, DrinkSource.AUTO);
    }
}

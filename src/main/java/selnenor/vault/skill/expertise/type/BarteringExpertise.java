/*
 * Lowers shop pedestal prices for players who have learned bartering expertises. costReductionFor
 * adds the worn card deck's bartering perk to the reduction of each unlocked BarteringExpertise in
 * the player's expertise tree and clamps the total to 0 through 1. applyCostReduction then scales
 * the stack count by one minus that total and rounds up. The nested Events class runs both steps
 * for server players on each ShopPedestalPriceEvent. The reduction is carried through bit, NBT and
 * JSON serialization and defaults to 0 when absent.
 */
package selnenor.vault.skill.expertise.type;

import com.google.gson.JsonObject;

import selnenor.vault.core.card.deck.DeckPerk;
import selnenor.vault.core.data.adapter.Adapters;
import selnenor.vault.core.net.BitBuffer;
import selnenor.vault.event.event.ShopPedestalPriceEvent;
import selnenor.vault.item.CardDeckItem;
import selnenor.vault.skill.base.LearnableSkill;
import selnenor.vault.skill.base.Skill;
import selnenor.vault.skill.tree.ExpertiseTree;
import selnenor.vault.world.data.PlayerExpertisesData;

import java.util.Optional;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Shop pedestal prices are lower by the summed cost reduction of the player's learned copies (a
 * price never drops below one).
 */
public class BarteringExpertise extends LearnableSkill {

    /**
     * Fraction taken off the price, for example 0.1 for ten percent. It is added to that of every
     * other learned copy.
     */
    private float costReduction;

    public BarteringExpertise(int unlockLevel, int learnPointCost, int regretPointCost, float costReduction) {
        super(unlockLevel, learnPointCost, regretPointCost);
        this.costReduction = costReduction;
    }

    public BarteringExpertise() {
    }

    public float getCostReduction() {
        return this.costReduction;
    }

    /**
     * The summed reduction of the learned copies in the tree and the worn deck's bartering perk (1 is free).
     */
    public static float costReductionFor(Player player, ExpertiseTree expertises) {
        // The deck perk is the starting value of the sum.
        float reduction = CardDeckItem.wornPerk(player, DeckPerk.Kind.BARTERING, null);

        // Copies that are not unlocked add nothing.
        for (BarteringExpertise expertise : expertises.getAll(BarteringExpertise.class, Skill::isUnlocked)) {
            reduction += expertise.getCostReduction();
        }

        // A perk of 0.25 plus two copies at 0.5 gives 1.25, which is clamped to 1. A negative
        // total is clamped to 0.
        return Math.max(0.0F, Math.min(1.0F, reduction));
    }

    /**
     * Lowers the price by the reduction, rounding up and never below one item.
     */
    public static void applyCostReduction(ShopPedestalPriceEvent event, float reduction) {
        ItemStack cost = event.getCost();

        // Empty stacks, one-item prices and reductions of zero or below keep the original price.
        if (reduction <= 0.0F || cost.m_41619_() || cost.m_41613_() <= 1) {
            return;
        }

        // The new count is set on a separate stack, which then replaces the event's cost.
        ItemStack reduced = cost.m_41777_();
        // A price of 10 with a reduction of 0.25 gives ceil(7.5) = 8. With a reduction of 1 the
        // product is 0, and Math.max raises it to 1.
        reduced.m_41764_(Math.max(1, (int) Math.ceil(cost.m_41613_() * (1.0F - reduction))));
        event.setCost(reduced);
    }

    /**
     * The server side of the reduction; the client works out the same price from its copy.
     */
    @Mod.EventBusSubscriber(modid = "the_vault", bus = Mod.EventBusSubscriber.Bus.FORGE)
    public static class Events {
        @SubscribeEvent
        public static void adjustPrice(ShopPedestalPriceEvent event) {
            // Only server players are handled, so events for other players leave the price alone.
            if (event.getPlayer() instanceof ServerPlayer player) {
                // Looks up the player's expertise tree in world data each time the event fires.
                applyCostReduction(event, costReductionFor(player, PlayerExpertisesData.get(player.m_183503_()).getExpertises(player)));
            }
        }
    }

    @Override
    public void writeBits(BitBuffer buffer) {
        super.writeBits(buffer);
        // Written after the parent's fields, in the same order readBits reads them.
        Adapters.FLOAT.writeBits(this.costReduction, buffer);
    }

    @Override
    public void readBits(BitBuffer buffer) {
        super.readBits(buffer);
        // A missing value reads as 0, which means no reduction.
        this.costReduction = Adapters.FLOAT.readBits(buffer).orElse(0F);
    }

    @Override
    public Optional<CompoundTag> writeNbt() {
        return super.writeNbt().map(nbt -> {
            // Stored under the key costReduction, which readNbt reads back.
            Adapters.FLOAT.writeNbt(this.costReduction).ifPresent(tag -> nbt.m_128365_("costReduction", tag));
            return nbt;
        });
    }

    @Override
    public void readNbt(CompoundTag nbt) {
        super.readNbt(nbt);
        this.costReduction = Adapters.FLOAT.readNbt(nbt.m_128423_("costReduction")).orElse(0F);
    }

    @Override
    public Optional<JsonObject> writeJson() {
        return super.writeJson().map(json -> {
            Adapters.FLOAT.writeJson(this.costReduction).ifPresent(element -> json.add("costReduction", element));
            return json;
        });
    }

    @Override
    public void readJson(JsonObject json) {
        super.readJson(json);
        // A missing or unreadable field falls back to 0, which means no reduction.
        this.costReduction = Adapters.FLOAT.readJson(json.get("costReduction")).orElse(0F);
    }
}

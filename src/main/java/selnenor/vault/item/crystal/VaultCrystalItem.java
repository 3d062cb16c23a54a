/*
 * Handles the vault crystal item, whose data is a CrystalData kept in the stack's tag. Every hook
 * reads that data fresh, lets it act, and writes changes back: each inventory tick while m_5776_
 * is false, and on use when placing succeeds. create and createChallenge build new crystals
 * through a consumer that fills empty data before it is written. The tooltip picks the challenge
 * layout, the modern lines, or the data's own text.
 */
package selnenor.vault.item.crystal;

import selnenor.vault.config.ChallengeCrystalConfig;
import selnenor.vault.init.ModItems;
import selnenor.vault.item.BasicItem;

import java.util.List;
import java.util.function.Consumer;

import javax.annotation.Nullable;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;

/**
 * The vault crystal: carries a CrystalData that opens a vault. Its entries hear of the crystal's
 * inventory ticks and of it being placed, and write back what they changed.
 */
public class VaultCrystalItem extends BasicItem {
    public VaultCrystalItem(ResourceLocation id) {
        super(id, new Item.Properties().m_41491_(ModItems.VAULT_MOD_GROUP).m_41487_(1));
    }

    /**
     * A new crystal whose data the consumer fills.
     */
    public static ItemStack create(Consumer<CrystalData> consumer) {
        // The consumer changes a blank CrystalData, and only what it leaves there is written to
        // the new stack.
        ItemStack stack = new ItemStack(ModItems.VAULT_CRYSTAL);
        CrystalData data = CrystalData.empty();
        consumer.accept(data);
        data.write(stack);
        return stack;
    }

    /**
     * A crystal of a configured challenge, at the given level and with the given embers.
     */
    public static ItemStack createChallenge(String challengeId, ChallengeCrystalConfig.Entry entry, int embers, int level) {
        // The level is set after applyTo, so the given level overrides any level the challenge
        // entry sets.
        return create(data -> {
            entry.applyTo(data, challengeId, embers);
            data.getProperties().setLevel(level);
        });
    }

    @Override
    public void m_6883_(ItemStack stack, Level level, Entity entity, int slot, boolean selected) {
        super.m_6883_(stack, level, entity, slot, selected);
        if (level.m_5776_()) {
            return;
        }
        // Read, tick and write happen on every tick on that side, so any change a part makes
        // during its tick is saved on the stack.
        CrystalData data = CrystalData.read(stack);
        data.onInventoryTick(level, entity, slot, selected);
        data.write(stack);
    }

    @Override
    public InteractionResult m_6225_(UseOnContext context) {
        ItemStack stack = context.m_43722_();
        CrystalData data = CrystalData.read(stack);
        // Only a successful placing writes the data back. A refusal leaves the stack as it was and
        // falls through to the base item's use.
        if (data.onPlaced(context)) {
            data.write(stack);
            return InteractionResult.SUCCESS;
        }
        return super.m_6225_(context);
    }

    @Override
    public void m_7373_(ItemStack stack, @Nullable Level level, List<Component> tooltip, TooltipFlag flag) {
        CrystalData data = CrystalData.read(stack);
        if (data.getProperties().isChallenge()) {
            // Time is always 0.0F here, and the level falls back to 0 when the properties hold
            // none.
            ChallengeCrystalTooltip.addLines(tooltip, data, flag, 0.0F, data.getProperties().getLevel().orElse(0));
        } else if (CrystalTooltipLines.useModernLook()) {
            CrystalTooltipLines.addModernLines(tooltip, data, flag, 0.0F, data.getProperties().getLevel().orElse(0));
        } else {
            // The current tooltip size is passed as minIndex, so parts can tell which lines were
            // added before the crystal's own.
            data.addText(tooltip, tooltip.size(), flag, 0.0F, data.getProperties().getLevel().orElse(0));
        }
    }
}

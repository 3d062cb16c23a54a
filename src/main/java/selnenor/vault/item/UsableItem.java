/*
 * Abstract base for single-use items. Using one plays the subclass's success sound, runs the
 * subclass's doUse on the server, counts the use and consumes one item. Subclasses supply
 * getSuccessSound and doUse, and may override getNameColor to tint the display name.
 */
package selnenor.vault.item;

import selnenor.vault.init.ModItems;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;
import net.minecraft.network.chat.TextColor;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.stats.Stats;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public abstract class UsableItem extends Item {
    public UsableItem(ResourceLocation id) {
        super(new Item.Properties().m_41491_(ModItems.VAULT_MOD_GROUP).m_41487_(64));
        this.setRegistryName(id);
    }

    protected abstract SoundEvent getSuccessSound();
    /**
     * Called only when the f_46443_ flag is false, with the level and player cast to their server
     * types.
     */
    protected abstract void doUse(ServerLevel sWorld, ServerPlayer player, ItemStack useStack);

    @Override
    @Nonnull
    public InteractionResultHolder<ItemStack> m_7203_(Level world, Player player, @Nonnull InteractionHand hand) {
        ItemStack heldItemStack = player.m_21120_(hand);

        // Pitch is 0.4 / (r * 0.4 + 0.8), with r from nextFloat in [0, 1). It is 0.5 at r = 0 and
        // falls toward 0.4 / 1.2, about 0.333, as r nears 1.
        world.m_6263_(null, player.m_20185_(), player.m_20186_(), player.m_20189_(), this.getSuccessSound(),
            SoundSource.PLAYERS, 0.5F, 0.4F / (world.f_46441_.nextFloat() * 0.4F + 0.8F));

        if (!world.f_46443_) {
            doUse((ServerLevel) world, (ServerPlayer) player, heldItemStack);
        }

        // The stat and the shrink run on both sides, not only where doUse runs; the shrink is
        // skipped when the f_35937_ ability flag is set.
        player.m_36246_(Stats.f_12982_.m_12902_(this));
        if (!player.m_150110_().f_35937_) {
            heldItemStack.m_41774_(1);
        }

        return InteractionResultHolder.m_19092_(heldItemStack, world.m_5776_());
    }

    @Override
    @Nonnull
    public Component m_7626_(@Nonnull ItemStack stack) {
        return ((MutableComponent) super.m_7626_(stack)).m_6270_(Style.f_131099_.m_131148_(this.getNameColor()));
    }

    /**
     * Null by default, which leaves the name style with no colour.
     */
    @Nullable
    protected TextColor getNameColor() {
        return null;
    }
}

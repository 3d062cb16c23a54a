package selnenor.vault.item;

import selnenor.vault.init.ModItems;
import selnenor.vault.integration.IntegrationCurios;
import selnenor.vault.integration.curios.VaultCuriosSlots;

import net.minecraft.core.NonNullList;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.TextComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.ContainerHelper;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

import java.util.Objects;

/**
 * A book the player keeps antique stamps in, worn in the pouch slot or carried. Opened, it shows
 * its pages as a three-row chest whose contents live in the book's own tag.
 */
public class AntiqueStampCollectorBook extends BasicItem {
    public static final int SLOTS = 27;
    private static final String PAGES = "pages";

    public AntiqueStampCollectorBook(ResourceLocation id) {
        super(id, new Item.Properties().m_41491_(ModItems.VAULT_MOD_GROUP).m_41487_(1));
    }

    /** The book worn in the pouch slot, or an empty stack. */
    public static ItemStack findWornBook(ServerPlayer player) {
        ItemStack worn = IntegrationCurios.getCurioItemStack(player, VaultCuriosSlots.POUCH, 0);
        return worn.m_41720_() instanceof AntiqueStampCollectorBook ? worn : ItemStack.f_41583_;
    }

    /**
     * Opens the book's pages for the player; every change is written back into the book at once.
     * The slot is the inventory slot the book is in, -1 for the worn book.
     */
    public static void openBook(ServerPlayer player, int slot, ItemStack book) {
        NonNullList<ItemStack> pages = NonNullList.m_122780_(SLOTS, ItemStack.f_41583_);
        CompoundTag tag = book.m_41783_();
        if (tag != null && tag.m_128425_(PAGES, 10)) {
            ContainerHelper.m_18980_(tag.m_128469_(PAGES), pages);
        }

        SimpleContainer container = new SimpleContainer(SLOTS) {
            @Override
            public boolean m_6542_(Player user) {
                ItemStack current = slot < 0 ? findWornBook(player) : player.m_150109_().m_8020_(slot);
                return current == book && !book.m_41619_();
            }
        };
        for (int i = 0; i < SLOTS; i++) {
            container.m_6836_(i, pages.get(i));
        }
        container.m_19164_(changed -> {
            ItemStack target = book;
            boolean handBack = false;
            if (!changed.m_6542_(player)) {
                target = ItemStack.f_41583_;
                for (int i = 0; i < SLOTS; i++) {
                    ItemStack stack = changed.m_8020_(i);
                    if (stack.m_41720_() instanceof AntiqueStampCollectorBook && Objects.equals(stack.m_41783_(), book.m_41783_())) {
                        target = stack;
                        handBack = true;
                        changed.m_6836_(i, ItemStack.f_41583_);
                    }
                }
                if (!handBack) {
                    return;
                }
            }
            NonNullList<ItemStack> saved = NonNullList.m_122780_(SLOTS, ItemStack.f_41583_);
            for (int i = 0; i < SLOTS; i++) {
                saved.set(i, changed.m_8020_(i));
            }
            target.m_41784_().m_128365_(PAGES, ContainerHelper.m_18973_(new CompoundTag(), saved));
            if (handBack) {
                player.m_150109_().m_150079_(target);
            }
        });

        player.m_5893_(new SimpleMenuProvider((id, inventory, p) -> ChestMenu.m_39237_(id, inventory, container),
            new TextComponent("Antique Stamp Collector Book")));
    }
}

package selnenor.vault.item;

import selnenor.vault.init.ModItems;
import selnenor.vault.world.data.PlayerParticleTrailData;

import java.util.List;
import java.util.Random;

import javax.annotation.Nullable;

import lombok.Generated;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.TextComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/**
 * A consumable item that gives a player a cosmetic particle trail.
 *
 * <ul>
 *   <li>Right-click to activate (consumes 1 item, sets trail colour + type in {@link PlayerParticleTrailData})</li>
 *   <li>The colour and trail type are stored in the stack's NBT</li>
 * </ul>
 */
public class PlayerParticleTrailItem extends Item {

    private static final String COLOUR_TAG = "colour";
    private static final String TYPE_TAG   = "type";

    private static final Random RANDOM = new Random();

    // -------------------------------------------------------------------------
    // TrailType enum
    // -------------------------------------------------------------------------

    /**
     * The particle style used for the player trail.
     */
    public enum TrailType {
        DUST("Dust"),
        SCRAPE("Star"),
        GRID_GATEWAY("Vault"),
        HEART("Heart"),
        FLAME("Flame"),
        SOUL("Soul");

        private final String displayName;

        TrailType(String displayName) {
            this.displayName = displayName;
        }

        public static TrailType random(Random rand) {
            TrailType[] values = values();
            return values[rand.nextInt(values.length)];
        }

        public static TrailType fromOrdinal(int ordinal) {
            if (ordinal < 0 || ordinal >= values().length) return DUST;
            return values()[ordinal];
        }

        @Generated
        public String getDisplayName() {
            return displayName;
        }
    }

    // -------------------------------------------------------------------------
    // Constructor
    // -------------------------------------------------------------------------

    public PlayerParticleTrailItem(ResourceLocation id) {
        super(new Item.Properties()
                .m_41491_(ModItems.VAULT_MOD_GROUP)
                .m_41487_(1));
        setRegistryName(id);
    }

    // -------------------------------------------------------------------------
    // Interaction
    // -------------------------------------------------------------------------

    @Override
    public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.m_21120_(hand);

        if (!level.f_46443_ && player instanceof ServerPlayer serverPlayer) {
            int colour     = getColour(stack);
            TrailType type = getType(stack);

            PlayerParticleTrailData data = PlayerParticleTrailData.get(serverPlayer.m_183503_());
            data.setTrail(serverPlayer.m_142081_(), colour, type.name().toLowerCase(java.util.Locale.ROOT));

            level.m_6263_(null, player.m_20185_(), player.m_20186_(), player.m_20189_(),
                    SoundEvents.f_11871_, SoundSource.PLAYERS, 0.5F, 1.0F);

            player.m_5661_(new TextComponent("Particle trail applied!").m_130940_(ChatFormatting.GREEN), true);

            stack.m_41774_(1);
            return InteractionResultHolder.m_19096_(stack);
        }

        return InteractionResultHolder.m_19092_(stack, level.f_46443_);
    }

    // -------------------------------------------------------------------------
    // NBT helpers
    // -------------------------------------------------------------------------

    public static int getColour(ItemStack stack) {
        return stack.m_41782_() && stack.m_41784_().m_128441_(COLOUR_TAG)
                ? stack.m_41784_().m_128451_(COLOUR_TAG) : 0xFFFFFF;
    }

    public static void setColour(ItemStack stack, int rgb) {
        stack.m_41784_().m_128405_(COLOUR_TAG, rgb);
    }

    public static TrailType getType(ItemStack stack) {
        if (!stack.m_41782_()) return TrailType.DUST;
        int ord = stack.m_41784_().m_128451_(TYPE_TAG);
        return TrailType.fromOrdinal(ord);
    }

    public static void setType(ItemStack stack, TrailType type) {
        stack.m_41784_().m_128405_(TYPE_TAG, type.ordinal());
    }

    // -------------------------------------------------------------------------
    // Utility
    // -------------------------------------------------------------------------

    public static Vec3 rgbVec(int hex) {
        double r = ((hex >> 16) & 0xFF) / 255.0;
        double g = ((hex >>  8) & 0xFF) / 255.0;
        double b = ( hex        & 0xFF) / 255.0;
        return new Vec3(r, g, b);
    }

    public static int dyeColourToRgb(DyeColor dyeColour) {
        return switch (dyeColour) {
            case WHITE      -> 0xFFFFFF;
            case ORANGE     -> 0xF9801D;
            case MAGENTA    -> 0xC74EBD;
            case LIGHT_BLUE -> 0x3AB3DA;
            case YELLOW     -> 0xFED83D;
            case LIME       -> 0x80C71F;
            case PINK       -> 0xF38BAA;
            case GRAY       -> 0x474F52;
            case LIGHT_GRAY -> 0x9D9D97;
            case CYAN       -> 0x169C9C;
            case PURPLE     -> 0x8932B8;
            case BLUE       -> 0x3C44AA;
            case BROWN      -> 0x835432;
            case GREEN      -> 0x5E7C16;
            case RED        -> 0xB02E26;
            case BLACK      -> 0x1D1D21;
        };
    }

    // -------------------------------------------------------------------------
    // Item display
    // -------------------------------------------------------------------------

    @Override
    public Component m_7626_(ItemStack stack) {
        int rgb = getColour(stack);
        TrailType type = getType(stack);
        return new TextComponent(type.getDisplayName() + " Player Trail")
                .m_130938_(style -> style.m_178520_(rgb));
    }

    @Override
    public void m_7373_(ItemStack stack, @Nullable Level level, List<Component> tooltip, TooltipFlag flag) {
        tooltip.add(new TextComponent(""));
        tooltip.add(new TextComponent("Right-click to apply this trail.")
                .m_130940_(ChatFormatting.GRAY));
        tooltip.add(new TextComponent("Combine with a dye in an anvil to change the colour.")
                .m_130940_(ChatFormatting.DARK_GRAY));
    }
}

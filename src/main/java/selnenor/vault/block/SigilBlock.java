/*
 * Defines a sigil block whose look is set by two state properties, a colour from SigilColor and an
 * icon number. It also offers a lookup from a serialized colour name back to the enum.
 */
package selnenor.vault.block;

import java.util.Locale;
import java.util.Optional;

import net.minecraft.util.StringRepresentable;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.level.material.Material;

/**
 * A memory-room sigil: a coloured block showing one of 15 icons, or none (icon 0) while hidden.
 */
public class SigilBlock extends Block {
    public static final EnumProperty<SigilColor> COLOUR = EnumProperty.m_61587_("colour", SigilColor.class);
    /**
     * Values 0 to 15 give sixteen states: 0 for no icon and 1 to 15 for the icons.
     */
    public static final IntegerProperty ICON = IntegerProperty.m_61631_("icon", 0, 15);

    public SigilBlock() {
        super(BlockBehaviour.Properties.m_60939_(Material.f_76278_).m_60913_(-1.0F, 3600000.0F).m_60918_(SoundType.f_56742_));
        // A new sigil starts aqua with icon 0, that is, hidden.
        this.m_49959_(this.f_49792_.m_61090_().m_61124_(COLOUR, SigilColor.AQUA).m_61124_(ICON, 0));
    }

    @Override
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
        builder.m_61104_(COLOUR, ICON);
    }

    /** The colour with that serialized name. */
    public static Optional<SigilColor> byName(String name) {
        // A linear scan over the four colours compares serialized names exactly, so "orange" gives
        // ORANGE but "Orange" gives empty.
        for (SigilColor color : SigilColor.values()) {
            if (color.m_7912_().equals(name)) {
                return Optional.of(color);
            }
        }
        return Optional.empty();
    }

    public enum SigilColor implements StringRepresentable {
        AQUA,
        BLUE,
        ORANGE,
        YELLOW;

        @Override
        public String m_7912_() {
            // Lower-casing with Locale.ROOT keeps names such as "aqua" the same under every
            // default locale. The state property and byName both rely on these names.
            return this.name().toLowerCase(Locale.ROOT);
        }
    }
}

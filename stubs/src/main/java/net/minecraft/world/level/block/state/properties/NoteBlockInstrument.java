// Stand-in for Minecraft 1.18.2: net.minecraft.world.level.block.state.properties.NoteBlockInstrument (only what the mod uses).
package net.minecraft.world.level.block.state.properties;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.util.StringRepresentable;

public enum NoteBlockInstrument implements StringRepresentable {
    HARP("harp"),
    BASEDRUM("basedrum"),
    SNARE("snare"),
    HAT("hat"),
    BASS("bass"),
    FLUTE("flute"),
    BELL("bell"),
    GUITAR("guitar"),
    CHIME("chime"),
    XYLOPHONE("xylophone"),
    IRON_XYLOPHONE("iron_xylophone"),
    COW_BELL("cow_bell"),
    DIDGERIDOO("didgeridoo"),
    BIT("bit"),
    BANJO("banjo"),
    PLING("pling");

    private final String name;
    private final SoundEvent soundEvent;

    NoteBlockInstrument(String name) {
        this.name = name;
        // Each instrument builds its own SoundEvent here, unlike Minecraft, whose instruments hold
        // the shared SoundEvents constants.
        this.soundEvent = new SoundEvent(new ResourceLocation("minecraft", "block.note_block." + name));
    }

    @Override
    public String m_7912_() {
        return this.name;
    }

    public SoundEvent m_61668_() {
        return this.soundEvent;
    }
}

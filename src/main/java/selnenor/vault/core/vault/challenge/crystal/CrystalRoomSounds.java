/*
 * Loads the room's sound cues from a tag and plays them at a position. readNbt checks each key
 * against the jackpot key, the stage-tick keys and the lowercased grade names, and turns each
 * entry into a Cue with default volume and pitch. The play methods map a grade, stage or jackpot
 * to its key and play the cue if one was given, so missing cues are simply silent.
 */
package selnenor.vault.core.vault.challenge.crystal;

import selnenor.vault.block.entity.CrystalCoreTileEntity;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * The sounds a crystal room plays for grades, ticking stages and the jackpot. Only cues listed play: a key without
 * a cue stays silent, and an unknown key fails the load.
 */
public final class CrystalRoomSounds {

    /**
     * Names the config in the load errors.
     */
    private static final String WHAT = "crystal caves sounds";

    /** Key of the jackpot cue, which isn't a grade. */
    private static final String JACKPOT = "jackpot";

    /** Stages that play a tick cue, keyed {@code stage_<look>}. */
    private static final Set<CrystalCoreTileEntity.Look> TICKING_STAGES =
            Set.of(
                    CrystalCoreTileEntity.Look.YELLOW,
                    CrystalCoreTileEntity.Look.ORANGE,
                    CrystalCoreTileEntity.Look.RED);

    /** Defaults when a cue gives no volume or pitch. */
    private static final float DEFAULT_VOLUME = 1.0F;
    private static final float DEFAULT_PITCH = 1.0F;

    /** One cue: the sound plus the volume and pitch it plays at. */
    public record Cue(SoundEvent sound, float volume, float pitch) {
    }

    /** Keyed by lowercased grade name, stage key or {@code jackpot}. */
    private final Map<String, Cue> cues;

    private CrystalRoomSounds(Map<String, Cue> cues) {
        // An unmodifiable copy, so the map used while loading can't change the cues later.
        this.cues = Map.copyOf(cues);
    }

    static CrystalRoomSounds readNbt(CompoundTag nbt) {
        Map<String, Cue> cues = new HashMap<>();

        // Every key must be known. A misspelt key fails the load instead of being silently
        // ignored.
        for (String key : nbt.m_128431_()) {
            if (!isKnownKey(key))
                throw new IllegalStateException(WHAT + " has a sound for " + key + ", which is no grade, stage tick or jackpot: " + nbt);

            // Each entry must be a compound with a string sound id. Volume and pitch are optional,
            // and any numeric tag is accepted for them.
            if (nbt.m_128423_(key) instanceof CompoundTag cue && cue.m_128425_("sound", Tag.TAG_STRING)) {
                cues.put(key, new Cue(
                        requireSound(cue.m_128461_("sound")),
                        cue.m_128425_("volume", Tag.TAG_ANY_NUMERIC) ? cue.m_128457_("volume") : DEFAULT_VOLUME,
                        cue.m_128425_("pitch", Tag.TAG_ANY_NUMERIC) ? cue.m_128457_("pitch") : DEFAULT_PITCH
                ));
            } else {
                throw new IllegalStateException(WHAT + " needs a sound id for " + key + ": " + nbt);
            }
        }

        return new CrystalRoomSounds(cues);
    }

    void playGrade(ServerLevel world, BlockPos pos, CrystalGrade grade) {
        // The key is the grade's name in lower case, for example SO_CLOSE becomes so_close.
        play(world, pos, keyOf(grade));
    }

    /** Plays the jackpot cue. */
    void playJackpot(ServerLevel world, BlockPos pos) {
        play(world, pos, JACKPOT);
    }

    /** Only the {@link #TICKING_STAGES} carry a cue. */
    void playStage(ServerLevel world, BlockPos pos, CrystalCoreTileEntity.Look stage) {
        // For example, RED plays the cue under stage_red. Other looks are ignored without a
        // lookup.
        if (TICKING_STAGES.contains(stage))
            play(world, pos, stageKey(stage));
    }

    /** Ticking stages play under a key of their own, so grade sounds and ticks cue independently. */
    private static String stageKey(CrystalCoreTileEntity.Look stage) {
        return "stage_" + stage.name().toLowerCase(Locale.ROOT);
    }

    private void play(ServerLevel world, BlockPos pos, String key) {
        // A key with no cue plays nothing. Cues play in the block sound category at the given
        // position.
        Optional.ofNullable(this.cues.get(key)).ifPresent(cue ->
                world.m_5594_(null, pos, cue.sound(), SoundSource.BLOCKS, cue.volume(), cue.pitch())
        );
    }

    private static String keyOf(CrystalGrade grade) {
        return grade.name().toLowerCase(Locale.ROOT);
    }

    /** The jackpot cue, the stage ticks and every grade - all the keys a config may name. */
    private static boolean isKnownKey(String key) {
        // Goes through the same key builders that play uses, so every key accepted here can be
        // cued.
        if (JACKPOT.equals(key))
            return true;

        for (CrystalCoreTileEntity.Look stage : TICKING_STAGES) {
            if (stageKey(stage).equals(key))
                return true;
        }

        for (CrystalGrade grade : CrystalGrade.values()) {
            if (keyOf(grade).equals(key))
                return true;
        }

        return false;
    }

    private static SoundEvent requireSound(String text) {
        // An unparsable id yields null here and is reported as a missing sound.
        ResourceLocation id = ResourceLocation.m_135820_(text);
        SoundEvent sound = id == null ? null : ForgeRegistries.SOUND_EVENTS.getValue(id);

        // The registry entry must carry the very id asked for, so a lookup that returns some other
        // entry is also rejected.
        if (sound == null || !id.equals(sound.getRegistryName()))
            throw new IllegalStateException(WHAT + " names a sound that doesn't exist: " + text);

        return sound;
    }
}

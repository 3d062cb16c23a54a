/*
 * Builds the sounds tab of the options menu. It reads every static SoundEvent field of ModSounds
 * by reflection, sorts the sounds into groups with regex patterns and draws rows for them. An
 * "all" row and one row per group each have a slider that sets the volume of every member; open
 * groups also list one row per sound, and search lists matching sounds as flat rows. Volumes are
 * stored in the VaultSoundOptions singleton. The page itself only keeps which groups are open, the
 * sound lists (built on first use) and at most one playing preview.
 */
package selnenor.vault.client.gui.screen.options.page;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Vector3f;

import selnenor.vault.VaultMod;
import selnenor.vault.client.VaultSoundOptions;
import selnenor.vault.client.gui.screen.options.OptionsMenu;
import selnenor.vault.client.gui.screen.options.OptionsMenuTab;
import selnenor.vault.client.gui.screen.options.preview.SoundPreview;
import selnenor.vault.client.gui.screen.options.row.CustomRow;
import selnenor.vault.client.gui.screen.options.row.EntryRow;
import selnenor.vault.client.gui.screen.options.row.HintRow;
import selnenor.vault.client.gui.screen.options.row.OptionsRow;
import selnenor.vault.client.gui.screen.options.ui.OptionsCanvas;
import selnenor.vault.client.gui.screen.options.ui.OptionsInput;
import selnenor.vault.client.gui.screen.options.ui.OptionsWidgets;
import selnenor.vault.init.ModSounds;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.TextComponent;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.util.Mth;

public final class SoundsPage implements SearchablePage, ResettablePage {
    /**
     * One nudge step equals 1/STEPS_PER_WHOLE, so nudged and dragged volumes land on the same grid
     * of twentieths.
     */
    private static final float VOLUME_STEP = 0.05F;
    private static final int STEPS_PER_WHOLE = 20;
    /**
     * Tolerance for float comparisons: a volume within 0.001 of another counts as equal, and a
     * volume at or below it shows as OFF.
     */
    private static final float SAME_VOLUME = 1.0E-3F;
    private static final int SOUND_ROW_INDENT = 10;
    /**
     * matches() needs the whole name to fit, so only names like BOSS_FIGHT_ followed by exactly
     * one digit are left out of the list.
     */
    private static final Pattern BOSS_FIGHT_MUSIC = Pattern.compile("^BOSS_FIGHT_\\d$");

    /**
     * Declaration order matters, because of() takes the first group whose pattern is found in the
     * field name. VAULT's negative lookahead sends VAULT_BOSS names on to BOSSES. AMBIENCE and
     * MOBS are partly unanchored, so they match anywhere in a name, but only after every earlier
     * group has failed. FUN's "." matches any non-empty name, so it is the catch-all.
     */
    public enum SoundGroup {
        VAULT("Vault and Timer", "^(VAULT_(?!BOSS)|TIMER_|GATE_|RAID_|DUNGEON_|PUZZLE_|CRATE_|ARTIFACT_COMPLETE|DESTROY_MONOLITH|MOB_TRAP|DISARM_TRAP|SPARK_EXPUNGE|CANNON|OBJECTIVE_)"),
        ABILITIES("Abilities", "^(DASH|MEGA_JUMP|CLEANSE|GHOST_WALK|INVISIBILITY|NIGHT_VISION|RAMPAGE|EMPOWER|SHELL|EXECUTION|NOVA_SPEED|POISON_NOVA|HEAL$|MANA_SHIELD|TAUNT|HUNTER_SFX|TOTEM|SMITE|SHOCKWAVE|ICE_BOLT|ABILITY_|BONK|LIGHTING_BOLT|LIFE_TAP|COOLDOWN_RESET|SHIELD_BASH|VAMPIRE|MOB_CRIT|SPRINGBOARD|EARTHQUAKE|TOXIC_VIAL|RAIL_|FIRESHOT|JAVELIN|FROST_NOVA|NOVA_BURST|ARCHON|METEOR|STORM_ARROW|DECOY|GLACIAL_|ICE_SHARD|FIREBALL|FIRE_VOLLEY|STICKY_CUBE|CHAOS_CUBE|NECROMANCY|ARCANE_|PRISM_|LIGHTNING_STRIKE|CHARGED_BOLTS|WARP_|SINGULARITY|TREMOR|SHARD_BLIZZARD|STONEFALL|HEROS_LANDING)"),
        GEAR("Talents and Gear", "^(LUCKY_HIT|UNLUCKY_|STATIC_BLOOM|SHOCKING_HIT|CHAOS_MINE|BONE_STORM|BULLY_|GLASS_CANNON|ISKALLIUM|PLAGUE_BEARER|SKYDIVE|DECK_|PORTABLE_CAT|THORNS|BELL_SHIELD|ROKKIT|BROKEN_GEAR|ETERNAL_)"),
        MOVEMENT("Movement", "^(AIR_JUMP|SLIME_BOUNCE|WALL_GRIP|TAILWIND_)"),
        BOSSES("Bosses", "^(BOSS_|ARTIFACT_BOSS|VAULT_BOSS)"),
        GREED("Greed", "^GREED_"),
        LOOT("Loot and Crafting", "^(COIN_|BOOSTER_PACK|JEWEL_CUT|IDENTIFICATION|IDENTIFY_|VENDING|ARTISAN|MAGNET_|POUCH_|GEAR_SEAL|IMBUEMENT|CARDBOARD|OMEGA_PRESENT|SKILL_TREE|FAVOUR|CAULDRON|JAR_TAP|COMPANION_EGG|CRAB)"),
        AMBIENCE("Ambience and Music", "(AMBIENT|MUSIC|^HEARTBEAT|^LOOKING_FOR_YOU|^NEVER_|^THE_VOID|^VOICES|^GLOOM)"),
        MOBS("Mobs", "(GOBLIN|ROBOT|BOOGIE|WINTERWALKER|OVERGROWN|SHIVER|BLOODHORDE|SKELETON|DOOD|WITCHSKALL|DWELLER|FUNGI|LEVISHROOM|STONEWARDEN|JACK_|CRAFTENSTEIN|GHOST_|YETI|GRINCH|PLASTIC)"),
        FUN("Events and Fun", ".");

        private final String displayName;
        private final Pattern fieldPattern;

        SoundGroup(String displayName, String fieldPattern) {
            this.displayName = displayName;
            this.fieldPattern = Pattern.compile(fieldPattern);
        }

        /**
         * find() is used, so anchored alternatives without "$" act as prefix tests. ABILITIES'
         * "HEAL$" matches only a field named exactly HEAL. An empty name matches nothing and falls
         * through to orElse(FUN).
         */
        private static SoundGroup of(String fieldName) {
            return Arrays.stream(values()).filter(group -> group.fieldPattern.matcher(fieldName).find()).findFirst().orElse(FUN);
        }
    }

    /**
     * Keyed by field name; a sound with no entry gets an empty description, and soundTooltip then
     * leaves that line out.
     */
    private static final Map<String, String> DESCRIPTIONS = Map.of(
            "AIR_JUMP", "Air jumps from Prismatic Feather, Cloudy and Dance of the Prismatic Feather",
            "SLIME_BOUNCE", "Bounces from the Slimey trinket",
            "WALL_GRIP", "Grabbing a wall with the Sticky trinket",
            "TAILWIND_WHOOSH", "Reaching top speed with the Tailwind trinket",
            "TAILWIND_WIND", "Wind while running with the Tailwind trinket",
            "POUCH_PICKUP", "Items going straight into your Vault Pouch, Treasure Keyring or Antique Stamp Collector Book");

    private static final Map<String, String> DISPLAY_NAME_OVERRIDES = Map.of("HEROS_LANDING", "Hero's Landing");

    /**
     * matches lowercases only the display name and description. A needle with uppercase letters
     * therefore never matches, so callers must pass it lowercased.
     */
    public record VaultSound(String displayName, String description, SoundEvent event, SoundGroup group) {
        private boolean matches(String needle) {
            return displayName.toLowerCase(Locale.ROOT).contains(needle)
                    || description.toLowerCase(Locale.ROOT).contains(needle);
        }
    }

    /**
     * Kept across calls to rows(), so a group stays open until its header is clicked again.
     */
    private final Set<SoundGroup> openGroups = EnumSet.noneOf(SoundGroup.class);
    /**
     * Both lists stay null until sounds() first runs; read soundsByGroup only after calling
     * sounds().
     */
    private List<VaultSound> sounds;
    private Map<SoundGroup, List<VaultSound>> soundsByGroup;
    /**
     * Only one preview exists at a time; togglePreview stops the old one before it starts another.
     */
    @Nullable
    private SoundPreview playingPreview;

    @Override
    public OptionsMenuTab tab() {
        return OptionsMenuTab.SOUNDS;
    }

    @Override
    public String title() {
        return OptionsMenuTab.SOUNDS.displayName();
    }

    @Override
    public String scrollKey() {
        return "tab:" + OptionsMenuTab.SOUNDS.name();
    }

    /**
     * Fills both fields together, once. rows() calls this before reading soundsByGroup, which
     * would otherwise still be null.
     */
    private List<VaultSound> sounds() {
        if (this.sounds == null) {
            this.sounds = collectSounds();
            this.soundsByGroup = this.sounds.stream()
                    .collect(Collectors.groupingBy(VaultSound::group, () -> new EnumMap<>(SoundGroup.class), Collectors.toList()));
        }
        return this.sounds;
    }

    /**
     * Skips non-static fields, fields not of SoundEvent type, boss fight music, and fields still
     * holding null. If a field can't be read, the error is logged and the other sounds still load.
     * Sorting by display name gives a fixed order whatever order getDeclaredFields returns.
     */
    private static List<VaultSound> collectSounds() {
        List<VaultSound> sounds = new ArrayList<>();
        for (Field field : ModSounds.class.getDeclaredFields()) {
            if (!Modifier.isStatic(field.getModifiers())
                    || !SoundEvent.class.isAssignableFrom(field.getType())
                    || BOSS_FIGHT_MUSIC.matcher(field.getName()).matches()) {
                continue;
            }

            try {
                SoundEvent event = (SoundEvent) field.get(null);
                if (event != null) {
                    sounds.add(new VaultSound(displayName(field.getName()),
                            DESCRIPTIONS.getOrDefault(field.getName(), ""),
                            event,
                            SoundGroup.of(field.getName())));
                }
            } catch (IllegalAccessException exception) {
                VaultMod.LOGGER.error("Could not read sound field {} for the options menu", field.getName(), exception);
            }
        }
        sounds.sort(Comparator.comparing(VaultSound::displayName));
        return sounds;
    }

    /**
     * Splits the field name on underscores, drops empty words and "sfx", and capitalises each
     * word. For example "HUNTER_SFX_HIT" gives "Hunter Hit", and "A__B" gives "A B" because the
     * empty middle word is filtered out.
     */
    private static String displayName(String fieldName) {
        String overriddenName = DISPLAY_NAME_OVERRIDES.get(fieldName);
        if (overriddenName != null) {
            return overriddenName;
        }

        return Arrays.stream(fieldName.toLowerCase(Locale.ROOT).split("_"))
                .filter(word -> !word.isEmpty() && !word.equals("sfx"))
                .map(word -> Character.toUpperCase(word.charAt(0)) + word.substring(1))
                .collect(Collectors.joining(" "));
    }

    /**
     * Read from the singleton on every call rather than cached, so rows, labels and hasChanges
     * always show the stored value.
     */
    private static float volume(VaultSound sound) {
        return VaultSoundOptions.getInstance().getVolume(sound.event);
    }

    private void setVolume(VaultSound sound, float volume) {
        VaultSoundOptions.getInstance().setVolume(sound.event, volume);
    }

    /**
     * The flag must be read before stopPreview, which clears the field. Clicking the sound that is
     * playing only stops it. Clicking another sound, or one whose preview has finished, starts a
     * new preview.
     */
    private void togglePreview(VaultSound sound) {
        boolean clickedThePlayingSound = this.playingPreview != null
                && this.playingPreview.plays(sound.event)
                && this.playingPreview.isPlaying();
        stopPreview();
        if (!clickedThePlayingSound) {
            this.playingPreview = SoundPreview.start(sound.event);
        }
    }

    /**
     * Called when a group closes, so a preview from one of its now-hidden rows does not keep
     * playing.
     */
    private void stopPreviewOfAny(List<VaultSound> members) {
        SoundPreview preview = this.playingPreview;
        if (preview != null && members.stream().anyMatch(sound -> preview.plays(sound.event))) {
            stopPreview();
        }
    }

    /**
     * Calling this again when nothing is playing does nothing.
     */
    public void stopPreview() {
        if (this.playingPreview != null) {
            this.playingPreview.stop();
            this.playingPreview = null;
        }
    }

    /**
     * Order: the "all" row, the hint, then each non-empty group in enum order, followed by its
     * sound rows if it is open.
     */
    @Override
    public List<OptionsRow> rows(OptionsMenu menu) {
        List<VaultSound> all = sounds();
        List<OptionsRow> rows = new ArrayList<>();

        // Passing a null group makes this row non-collapsible; its slider covers every sound.
        rows.add(new CustomRow((menu1, x, y, width, height) ->
                drawGroupRow(menu1, "all", "All VH Sounds", all, null, x, y, width)));
        rows.add(new HintRow("A group slider sets every sound in its group. Open a group to set one sound. Search finds single sounds too."));

        for (SoundGroup group : SoundGroup.values()) {
            List<VaultSound> members = this.soundsByGroup.getOrDefault(group, List.of());
            if (members.isEmpty()) {
                continue;
            }

            rows.add(new CustomRow((menu1, x, y, width, height) ->
                    drawGroupRow(menu1, group.name(), group.displayName, members, group, x, y, width)));
            if (this.openGroups.contains(group)) {
                for (VaultSound sound : members) {
                    rows.add(new CustomRow((menu1, x, y, width, height) ->
                            drawSoundRow(menu1, sound, SOUND_ROW_INDENT, x, y, width)));
                }
            }
        }
        return rows;
    }

    /**
     * Search ignores openGroups and lists every match without indent, in the sorted order of
     * sounds().
     */
    @Override
    public List<OptionsRow> searchRows(OptionsMenu menu, String needle) {
        List<OptionsRow> rows = new ArrayList<>();
        for (VaultSound sound : sounds()) {
            if (sound.matches(needle)) {
                rows.add(new CustomRow((menu1, x, y, width, height) ->
                        drawSoundRow(menu1, sound, 0, x, y, width)));
            }
        }
        return rows;
    }

    /**
     * The page counts as changed when any sound differs from 1.0 by more than SAME_VOLUME.
     */
    @Override
    public boolean hasChanges() {
        return sounds().stream().anyMatch(sound -> Math.abs(volume(sound) - 1.0F) > SAME_VOLUME);
    }

    /**
     * Only changed sounds are reset, and their old volumes are recorded. For example, a sound at
     * 0.4 is saved as 0.4 and set to 1.0, and running the returned Runnable sets it back to 0.4.
     */
    @Override
    public Runnable resetAll() {
        Map<VaultSound, Float> before = new HashMap<>();
        for (VaultSound sound : sounds()) {
            float volume = volume(sound);
            if (Math.abs(volume - 1.0F) > SAME_VOLUME) {
                before.put(sound, volume);
                setVolume(sound, 1.0F);
            }
        }
        return () -> before.forEach(this::setVolume);
    }

    private void drawGroupRow(OptionsMenu menu, String key, String name, List<VaultSound> members, SoundGroup group,
                              float x, float y, float width) {
        OptionsCanvas canvas = menu.canvas();
        OptionsInput input = menu.input();
        String id = "soundgroup:" + key;
        String rowId = "row:" + id;
        String controlId = "ctl:" + id;

        // An empty list averages to 1.0. With members at 0.5 and 1.0 the average is 0.75, both
        // differ from it, so mixed is true and the slider reads "~75%".
        float average = (float) members.stream().mapToDouble(SoundsPage::volume).average().orElse(1.0D);
        boolean mixed = members.stream().anyMatch(sound -> Math.abs(volume(sound) - average) > SAME_VOLUME);
        boolean changed = members.stream().anyMatch(sound -> Math.abs(volume(sound) - 1.0F) > SAME_VOLUME);
        boolean rowHovered = input.isHovered(rowId) || input.isHovered(controlId);
        EntryRow.drawHover(menu, id, rowHovered, x, y, width);

        // Only real groups open and close; the "all" row has no arrow and no click action.
        boolean collapsible = group != null;
        boolean open = collapsible && this.openGroups.contains(group);
        float labelX = collapsible ? x + 14.0F : x + 5.0F;
        if (collapsible) {
            // Arrow turns from pointing right to pointing down as the group opens
            float turn = input.spring("soundOpen:" + key, open ? 1.0F : 0.0F, 22.0F);
            PoseStack pose = canvas.pose();
            pose.m_85836_();
            pose.m_85837_(x + 7.0F, y + 11.0F, 0.0D);
            pose.m_85845_(Vector3f.f_122227_.m_122240_(turn * 90.0F));
            canvas.text(">", -2.0F, -4.0F, 0xFFFFA0, true);
            pose.m_85849_();
        }

        int controlWidth = menu.controlWidth(width);
        // Space for the slider plus 24 pixels is kept free for the label, which is trimmed to fit
        // what is left.
        String label = canvas.fitText(name + " (" + members.size() + ")", Math.round(width) - controlWidth - 24);
        canvas.text(label, labelX, y + 7.0F, changed ? 0xFFFF55 : 0xFFFFFF, true);

        input.hit(canvas, rowId, x, y, width, 21.0F)
                .onClick(collapsible ? () -> {
                    OptionsWidgets.playClick();
                    // remove() returns true only if the group was open, so one call both tests and
                    // closes it; closing also stops any preview from its members.
                    if (this.openGroups.remove(group)) {
                        stopPreviewOfAny(members);
                    } else {
                        this.openGroups.add(group);
                    }
                } : null)
                .onRightClick(() -> {
                    // Right-click sets every member back to 1.0, not to the group average.
                    members.forEach(sound -> setVolume(sound, 1.0F));
                    input.pulse(OptionsWidgets.valueKey(controlId));
                })
                .tooltip(() -> groupTooltip(name, collapsible, open, changed));

        String valueText = (mixed ? "~" : "") + Math.round(average * 100.0F) + "%";
        menu.widgets().slider(controlId, average, valueText,
                        x + width - 4.0F - controlWidth, y + 1, controlWidth)
                .rowHovered(rowHovered)
                .onDrag(fraction -> {
                    // Drag positions snap to twentieths: fraction 0.437 gives 8.74, which rounds
                    // to 9, so 0.45.
                    float volume = Math.round(fraction * (double) STEPS_PER_WHOLE) / (float) STEPS_PER_WHOLE;
                    members.forEach(sound -> setVolume(sound, volume));
                })
                .onNudge(direction -> {
                    // The nudge starts from the group average, so a mixed group at 0.75 nudged up
                    // sets every member to 0.8. Near the top, 0.98 + 0.05 gives 20.6, which rounds
                    // to 21, so 1.05; that value is passed to Mth.m_14036_ with bounds 0 and 1.
                    float volume = Mth.m_14036_(Math.round((average + direction * VOLUME_STEP) * STEPS_PER_WHOLE)
                            / (float) STEPS_PER_WHOLE, 0.0F, 1.0F);
                    members.forEach(sound -> setVolume(sound, volume));
                    input.pulse(OptionsWidgets.valueKey(controlId));
                })
                .draw();
    }

    private static List<Component> groupTooltip(String name, boolean collapsible, boolean open, boolean changed) {
        List<Component> lines = new ArrayList<>();
        lines.add(new TextComponent(name));
        // The hint depends on the row type and on whether the group is open; the reset line
        // appears only when some member differs from 1.0.
        String hint = !collapsible ? "Sets every VH sound at once."
                : (open ? "Click to close the group." : "Click to set single sounds.");
        lines.add(new TextComponent(hint).m_130940_(ChatFormatting.GRAY));
        if (changed) {
            lines.add(new TextComponent("Right-click to reset the group").m_130940_(ChatFormatting.YELLOW));
        }
        return lines;
    }

    private static List<Component> soundTooltip(VaultSound sound) {
        List<Component> lines = new ArrayList<>();
        lines.add(new TextComponent(sound.displayName));
        if (!sound.description.isEmpty()) {
            lines.add(new TextComponent(sound.description).m_130940_(ChatFormatting.GRAY));
        }
        lines.add(new TextComponent(sound.group.displayName).m_130940_(ChatFormatting.GRAY));
        return lines;
    }

    private void drawSoundRow(OptionsMenu menu, VaultSound sound, int indent, float x, float y, float width) {
        OptionsCanvas canvas = menu.canvas();
        OptionsInput input = menu.input();
        // Hover, slider and pulse keys are built from the event's m_11660_ value.
        String id = "sound:" + sound.event.m_11660_();
        String rowId = "row:" + id;
        String controlId = "ctl:" + id;
        float volume = volume(sound);
        boolean rowHovered = input.isHovered(rowId) || input.isHovered(controlId);
        EntryRow.drawHover(menu, id, rowHovered, x, y, width);

        int controlWidth = menu.controlWidth(width);
        // The indent is taken off the label width as well, so indented rows are trimmed earlier.
        String label = canvas.fitText(sound.displayName, Math.round(width) - controlWidth - indent - 14);
        canvas.text(label, x + 5.0F + indent, y + 7.0F,
                Math.abs(volume - 1.0F) > SAME_VOLUME ? 0xFFFF55 : 0xFFFFFF, true);

        // The click area stops before the slider, so using the slider never starts or stops a
        // preview.
        input.hit(canvas, rowId, x, y, width - controlWidth - 4.0F, 21.0F)
                .onClick(() -> togglePreview(sound))
                .onRightClick(() -> {
                    setVolume(sound, 1.0F);
                    input.pulse(OptionsWidgets.valueKey(controlId));
                })
                .tooltip(() -> soundTooltip(sound));

        menu.widgets().slider(controlId, volume, volume <= SAME_VOLUME ? "OFF" : Math.round(volume * 100.0F) + "%",
                        x + width - 4.0F - controlWidth, y + 1, controlWidth)
                .rowHovered(rowHovered)
                .onDrag(fraction -> setVolume(sound, Math.round(fraction * (double) STEPS_PER_WHOLE) / (float) STEPS_PER_WHOLE))
                .onNudge(direction -> {
                    // The nudge starts from the volume read when this row was drawn, rounds it to
                    // a twentieth, and passes it to Mth.m_14036_ with bounds 0 and 1.
                    setVolume(sound, Mth.m_14036_(Math.round((volume + direction * VOLUME_STEP) * STEPS_PER_WHOLE)
                            / (float) STEPS_PER_WHOLE, 0.0F, 1.0F));
                    input.pulse(OptionsWidgets.valueKey(controlId));
                })
                .onRightClick(() -> setVolume(sound, 1.0F))
                .draw();
    }
}

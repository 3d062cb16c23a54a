/*
 * Keeps a player's ability families as the top-level skills of a SkillTree and remembers the
 * selected one by id only. getSelected re-resolves that id against the current skills on every
 * call, so the selection lapses once the family is no longer unlocked. getAbility walks from a
 * family to its specialization and, if that is an unlocked TieredSkill, on to its child; key
 * events go to the ability found this way. select refuses to switch away from an active ability.
 * The id is saved in bit buffers and NBT and reaches the client through sync.
 */
package selnenor.vault.skill.tree;

import selnenor.vault.core.data.adapter.Adapters;
import selnenor.vault.core.net.BitBuffer;
import selnenor.vault.init.ModNetwork;
import selnenor.vault.network.message.AbilityKnownOnesMessage;
import selnenor.vault.skill.ability.effect.spi.core.Ability;
import selnenor.vault.skill.base.Skill;
import selnenor.vault.skill.base.SkillContext;
import selnenor.vault.skill.base.SkillProgress;
import selnenor.vault.skill.base.SpecializedSkill;
import selnenor.vault.skill.base.TieredSkill;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.PacketDistributor;

/**
 * A player's abilities: each top-level skill is an ability family (a specialized skill whose forms
 * are tiered skills of abilities). One learned family is selected; the ability key acts on the
 * ability in effect in that family.
 */
public class AbilityTree extends SkillTree {

    /**
     * Can name a family that is gone or locked; getSelected then returns null instead of that
     * family.
     */
    @Nullable
    private String selectedId;

    public AbilityTree() {
    }

    /**
     * The selected family, if it is still learned.
     */
    @Nullable
    public SpecializedSkill getSelected() {
        if (this.selectedId == null) {
            return null;
        }

        // Only top-level SpecializedSkills that are unlocked match; the first one with the id
        // wins.
        for (Skill skill : this.skills) {
            if (skill instanceof SpecializedSkill specialized && this.selectedId.equals(specialized.getId()) && specialized.isUnlocked()) {
                return specialized;
            }
        }

        return null;
    }

    /**
     * The ability in effect for the selected family: its chosen form's current tier.
     */
    public Optional<Ability> getSelectedAbility() {
        return Optional.ofNullable(getAbility(this.getSelected()));
    }

    @Nullable
    public static Ability getAbility(@Nullable Skill skill) {
        // Narrows step by step: family to chosen specialization, then tier group to its current
        // child. A locked TieredSkill yields null, and a skill that already is an Ability passes
        // through unchanged.
        if (skill instanceof SpecializedSkill specialized) {
            skill = specialized.getSpecialization();
        }

        if (skill instanceof TieredSkill tiered) {
            skill = tiered.isUnlocked() ? tiered.getChild() : null;
        }

        return skill instanceof Ability ability ? ability : null;
    }

    /**
     * The learned families, in tree order.
     */
    public List<SpecializedSkill> getLearnedFamilies() {
        List<SpecializedSkill> learned = new ArrayList<>();

        for (Skill skill : this.skills) {
            if (skill instanceof SpecializedSkill specialized && specialized.isUnlocked()) {
                learned.add(specialized);
            }
        }

        return learned;
    }

    /**
     * Selects the family with the id (or the family of the ability with the id); only learned
     * families can be selected.
     */
    public boolean select(@Nullable String id) {
        Optional<Skill> found = this.getForId(id);

        if (found.isEmpty()) {
            return false;
        }

        Skill skill = found.get();

        // Climbs parents until it reaches a SpecializedSkill directly under this tree, so the id
        // of a tier or ability resolves to its family. Without such an ancestor the loop ends at
        // null and selection fails.
        while (skill != null && !(skill instanceof SpecializedSkill && skill.getParent() == this)) {
            skill = skill.getParent();
        }

        if (skill == null || !skill.isUnlocked()) {
            return false;
        }

        SpecializedSkill previous = this.getSelected();

        // Refuses to switch while the current family's ability is active, so that ability keeps
        // getting its key events. Reselecting the same family skips this check.
        if (previous != null && previous != skill) {
            Ability ability = getAbility(previous);

            if (ability != null && ability.isActive()) {
                return false;
            }
        }

        this.selectedId = skill.getId();
        return true;
    }

    /**
     * Takes the selection the server reports, as it is.
     */
    public void selectFromServer(@Nullable String id) {
        // No unlock check here, unlike select; getSelected still filters out a stale id.
        this.selectedId = id;
    }

    /**
     * Moves the selection by the step through the learned families, wrapping around.
     */
    public void scrollSelection(int step) {
        List<SpecializedSkill> learned = this.getLearnedFamilies();

        if (learned.isEmpty()) {
            this.selectedId = null;
            return;
        }

        SpecializedSkill selected = this.getSelected();
        // With no valid selection the index starts at -1, so step 1 lands on the first family.
        // With three families, index 2 and step 1, floorMod(3, 3) = 0 wraps to the first. The move
        // goes through select, so it is refused while the current ability is active.
        int index = selected == null ? -1 : learned.indexOf(selected);
        int next = Math.floorMod(index + step, learned.size());
        this.select(learned.get(next).getId());
    }

    /**
     * Chooses the specialization with the id within its family.
     */
    public boolean specialize(@Nullable String id, SkillContext context) {
        Optional<Skill> found = this.getForId(id);

        // Only skills whose direct parent is a SpecializedSkill can be chosen; the outcome is
        // decided by that family's specialize.
        if (found.isPresent() && found.get().getParent() instanceof SpecializedSkill specialized) {
            return specialized.specialize(id, context);
        }

        return false;
    }

    public void onKeyDown(SkillContext context) {
        // Only key-down fills in a missing selection, so the first press after learning picks the
        // first learned family. Key-up and cancel do nothing without a selection.
        this.ensureSelection(context);
        this.getSelectedAbility().ifPresent(ability -> ability.onKeyDown(context));
    }

    public void onKeyUp(SkillContext context) {
        this.getSelectedAbility().ifPresent(ability -> ability.onKeyUp(context));
    }

    public void onCancelKeyDown(SkillContext context) {
        this.getSelectedAbility().ifPresent(ability -> ability.onCancelKeyDown(context));
    }

    private void ensureSelection(SkillContext context) {
        if (this.getSelected() == null) {
            List<SpecializedSkill> learned = this.getLearnedFamilies();
            this.selectedId = learned.isEmpty() ? null : learned.get(0).getId();
            // Syncs even when no family is learned, so the client also gets the cleared selection.
            this.sync(context);
        }
    }

    @Override
    public void sync(SkillContext context) {
        // Sends only when the context's source is a ServerPlayer; otherwise nothing is sent.
        context.getSource().as(ServerPlayer.class).ifPresent(player ->
                ModNetwork.CHANNEL.send(PacketDistributor.PLAYER.with(() -> player), new AbilityKnownOnesMessage(this)));
    }

    /**
     * Restores saved progress into the config copy, then the selection.
     */
    public static Skill restoreAbilityTree(SkillProgress progress, @Nullable Skill current, SkillContext context) {
        // Restores the children first, then takes the saved selection as stored. A current that is
        // not an AbilityTree is returned untouched.
        if (current instanceof AbilityTree tree) {
            restoreChildren(progress, tree.skills, context);
            tree.selectedId = progress.selectedId();
        }

        return current;
    }

    @Override
    public void writeBits(BitBuffer buffer) {
        super.writeBits(buffer);
        // Uses a nullable string so an absent selection round-trips as null. It must stay right
        // after the base tree data that readBits reads first.
        Adapters.UTF_8.asNullable().writeBits(this.selectedId, buffer);
    }

    @Override
    public void readBits(BitBuffer buffer) {
        super.readBits(buffer);
        this.selectedId = Adapters.UTF_8.asNullable().readBits(buffer).orElse(null);
    }

    @Override
    public Optional<CompoundTag> writeNbt() {
        return super.writeNbt().map(nbt -> {
            // An absent selection writes no key; readNbt gives null when its m_128441_ check for
            // the key fails.
            if (this.selectedId != null) {
                nbt.m_128359_("selected", this.selectedId);
            }

            return nbt;
        });
    }

    @Override
    public void readNbt(CompoundTag nbt) {
        super.readNbt(nbt);
        this.selectedId = nbt.m_128441_("selected") ? nbt.m_128461_("selected") : null;
    }

}

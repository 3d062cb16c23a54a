package selnenor.vault.config;

import com.google.gson.annotations.Expose;

import selnenor.vault.skill.SkillGates;

/**
 * The gates between skills: which skills need others first, which lock each other out, and how
 * many talent points must be spent before a talent can be learned.
 */
public class SkillGatesConfig extends Config {

    @Expose
    private SkillGates gates;

    @Override
    public String getName() {
        return "skill_gates";
    }

    @Override
    protected void reset() {
        this.gates = new SkillGates();
    }

    @Override
    protected boolean isValid() {
        return this.gates != null;
    }

    public SkillGates getGates() {
        return this.gates;
    }
}

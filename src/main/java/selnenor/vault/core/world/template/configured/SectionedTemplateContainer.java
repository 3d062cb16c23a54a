/*
 * Marks a type that can supply a non-null SectionedTemplate for section-by-section placement.
 */
package selnenor.vault.core.world.template.configured;

import org.jetbrains.annotations.NotNull;

public interface SectionedTemplateContainer {
    @NotNull
    SectionedTemplate getSectionedTemplate();
}

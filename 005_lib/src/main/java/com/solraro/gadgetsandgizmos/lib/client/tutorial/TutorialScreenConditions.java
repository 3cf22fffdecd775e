/*
 * Decides and describes the requirement types that guided steps use to check the client screen.
 * test evaluates one requirement against the open screen, its host and the targets recorded for
 * the current frame. choices lists candidate targets for an editor, and help gives the explanation
 * text. The strings in TYPES match the cases handled in each switch.
 */
package com.solraro.gadgetsandgizmos.lib.client.tutorial;

import com.solraro.gadgetsandgizmos.lib.tutorial.GuidedTutorial;

import java.util.List;
import java.util.Map;

import net.minecraft.client.gui.screens.Screen;

/** Client predicates for guided requirements. */
public final class TutorialScreenConditions {
    public static final List<String> TYPES = List.of("screen_open", "target_visible", "target_hidden", "state_equals");

    private TutorialScreenConditions() {}

    public static boolean test(Screen screen, TutorialHost host,
            Map<String, TutorialRegion> targets, GuidedTutorial.Requirement action) {
        String target = action.target();
        // A blank target fails for every type, including unknown ones.
        if (target.isBlank()) return false;
        return switch (action.type()) {
            case "state_equals" -> TutorialScreenProperties.matches(screen, target, action.value());
            // These two checks are exact complements: a target counts as hidden when it is absent
            // or its region is empty.
            case "target_visible" -> targets.containsKey(target) && !targets.get(target).empty();
            case "target_hidden" -> !targets.containsKey(target) || targets.get(target).empty();
            // A screen_open requirement passes if the target equals the host's screen id, the
            // generic id for the screen, or the fully qualified class name.
            case "screen_open" -> target.equals(host.tutorialScreenId().toString())
                    || target.equals(GuidedTutorials.genericScreenId(screen).toString())
                    || target.equals(screen.getClass().getName());
            default -> false;
        };
    }

    public static List<TutorialChoice> choices(Screen screen, TutorialHost host,
            Map<String, TutorialRegion> targets, String type) {
        if (type.equals("state_equals"))
            return TutorialScreenProperties.inspect(screen).values().stream()
                    .map(property -> new TutorialChoice(property.path(),
                            property.path() + " (now " + property.value() + ")"))
                    .toList();
        // Only the host's id is offered, labelled with the screen title and simple class name.
        if (type.equals("screen_open")) return List.of(new TutorialChoice(host.tutorialScreenId().toString(),
                screen.getTitle().getString() + " (" + screen.getClass().getSimpleName() + ")"));
        if (type.equals("target_visible") || type.equals("target_hidden"))
            return targets.keySet().stream().filter(TutorialRenderTargets::preferred).map(TutorialChoice::of).toList();
        // Unknown types yield no choices.
        return List.of();
    }

    public static String help(String type) {
        return switch (type) {
            case "screen_open" -> "Passes while the shown screen matches the target screen ID or full Java class name. "
                    + "For an in-screen panel or tab, use a named target or a screen-specific action.";
            case "target_visible" -> "Passes while the named target is visible on the shown screen.";
            case "target_hidden" -> "Passes while the named target is absent. Enter or pick its ID before closing the panel.";
            case "state_equals" -> "Target: a named GUI state field, including nested panels. "
                    + "Value: its required boolean, tab enum, number or text. "
                    + "Require a panel's open flag as well as its tab to distinguish an open tab from a closed panel's retained selection.";
            default -> "";
        };
    }
}

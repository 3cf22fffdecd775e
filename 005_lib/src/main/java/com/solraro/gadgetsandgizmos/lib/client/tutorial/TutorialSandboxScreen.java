/*
 * Runs a guided tutorial over the current screen. It asks the host for a separate sandbox copy of
 * that screen, or runs "live" over the original when none is given. It keeps a stack of nested
 * sandbox screens and draws the top one under a tutorial layer raised in depth. Player input
 * reaches the sandbox only when the layer neither consumes it nor blocks its area. Every call into
 * sandbox or host code goes through isolate, which publishes this instance in the static
 * dispatching field so that redirect can route screen changes into the stack. dispatch turns any
 * runtime failure into fail, which restores the original screen. A step is prepared by restoring
 * state, applying demo data and queueing setup actions, which advanceSetup replays after renders;
 * test then checks the step's requirements against recorded targets, clicks, text, slots, counters
 * and key presses. open must run while the original is Minecraft's current screen, and finish or
 * removed ends the session exactly once.
 */
package com.solraro.gadgetsandgizmos.lib.client.tutorial;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.logging.LogUtils;
import com.solraro.gadgetsandgizmos.lib.client.tutorial.TutorialLayer.Reason;
import com.solraro.gadgetsandgizmos.lib.client.tutorial.TutorialSchematicProviders.Provider;
import com.solraro.gadgetsandgizmos.lib.client.tutorial.TutorialScreenProperties.Property;
import com.solraro.gadgetsandgizmos.lib.tutorial.GuidedTutorial.Requirement;
import com.solraro.gadgetsandgizmos.lib.tutorial.GuidedTutorial.Setup;
import com.solraro.gadgetsandgizmos.lib.tutorial.GuidedTutorial.Step;
import com.solraro.gadgetsandgizmos.lib.tutorial.TutorialData;
import com.solraro.gadgetsandgizmos.lib.tutorial.TutorialIsolation;
import com.solraro.gadgetsandgizmos.lib.tutorial.TutorialSchematic;
import com.solraro.gadgetsandgizmos.lib.tutorial.TutorialSetupQueue;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Supplier;
import java.util.function.UnaryOperator;
import java.util.stream.Stream;

import net.minecraft.Util;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.MultiLineEditBox;
import net.minecraft.client.gui.components.toasts.SystemToast;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.inventory.AbstractContainerMenu;

public class TutorialSandboxScreen extends Screen {

   /**
    * Requirement types that test answers itself before falling back to the host; actionTypes
    * appends host types after these and skips duplicates.
    */
   public static final List<String> GENERIC_ACTIONS = Stream.concat(List.of("clicked", "text_equals", "text_contains", "slot_contains", "count", "keys_pressed").stream(), com.solraro.gadgetsandgizmos.lib.client.tutorial.TutorialScreenConditions.TYPES.stream()).toList();

   /**
    * Setup types applySetup handles itself; the internal "_restore_state" type is not listed, so
    * it is never offered as a choice.
    */
   public static final List<String> GENERIC_SETUP = List.of("click", "type", "scroll", "key", "schematic");

   private static final float LAYER_DEPTH = 3e3F;

   /**
    * The sandbox whose isolate call is running, or null outside one. It is static so that redirect
    * can find the sandbox without a reference, and isolate restores the previous value afterwards
    * so nested calls unwind.
    */
   private static TutorialSandboxScreen dispatching;

   private final Screen original;

   private final TutorialHost host;

   /**
    * Screen drawn by the last successful render. targets trusts renderedTargets only while this is
    * still the current sandbox screen; build and resize clear both.
    */
   private Screen renderedScreen;

   private TutorialRenderTargets.Recording renderedTargets = TutorialRenderTargets.Recording.EMPTY;

   /**
    * Sandbox screens, oldest first; the host-created copy sits at the bottom. The stack is empty
    * while live or after disposal, and sandbox() then falls back to the original.
    */
   private final List<Screen> stack = new ArrayList();

   /**
    * Target ids whose region contained a forwarded player click, kept in insertion order; only
    * build clears them.
    */
   private final Set<String> clicked = new LinkedHashSet();

   private final TutorialKeys.Tracker keyPresses = new TutorialKeys.Tracker();

   private final TutorialNavigation navigation = new TutorialNavigation();

   private final TutorialSetupQueue setupQueue = new TutorialSetupQueue();

   /**
    * Kept true from the moment state, demo data or a setup action changes the sandbox until the
    * next successful render, so preparing() and test wait for targets captured from the changed
    * screen.
    */
   private boolean setupRenderPending;

   /**
    * Failures counted by prepare; preparationFailures() adds the setup queue's own failures on
    * top.
    */
   private int preparationFailures;

   private TutorialLayer layer;

   private JsonObject settings;

   /**
    * True when the host supplied no separate sandbox screen. Input is then not forwarded, setup
    * and state are not applied, and interactive() reports false.
    */
   private boolean live;

   private boolean closed;

   /**
    * Set only when the last press was forwarded to the sandbox, so that drags and the release
    * reach the same screen only after a forwarded press.
    */
   private boolean pointerForwarded;

   /**
    * Builds nothing yet; open triggers the build through init. The settings are deep-copied so the
    * caller's object can change later without effect, and null becomes an empty object.
    */
   public TutorialSandboxScreen(Screen original, TutorialHost host, JsonObject settings, TutorialLayer layer) {
      super(original.getTitle());
      this.original = original;
      this.host = host;
      this.layer = layer;
      this.settings = settings == null ? new JsonObject() : settings.deepCopy();
   }

   /**
    * The sandbox is built through init before the host is suspended and before mc.screen changes,
    * so a failing build leaves the original current and returns false. mc.screen is assigned
    * directly, bypassing setScreen, so the original is not removed while covered; removed()
    * releases it later. Held game keys are released before the sandbox takes input.
    */
   public boolean open() {
      Minecraft mc = Minecraft.getInstance();
      if (mc.screen != this.original) {
         throw new IllegalStateException("A tutorial sandbox requires the current screen");
      } else {
         try {
            this.init(mc, mc.getWindow().getGuiScaledWidth(), mc.getWindow().getGuiScaledHeight());
            this.host.tutorialSuspended();
            KeyMapping.releaseAll();
            mc.screen = this;
            this.layer.attached(this);
            return true;
         } catch (RuntimeException err) {
            this.fail(err);
            return false;
         }
      }
   }

   public Screen original() {
      return this.original;
   }

   public TutorialHost host() {
      return this.host;
   }

   /**
    * Host of whichever screen is on top of the stack, which can differ from the host that created
    * the sandbox once the player has navigated.
    */
   public TutorialHost sandboxHost() {
      return GuidedTutorials.host(this.sandbox());
   }

   /**
    * Returns a deep copy so callers cannot change the settings that reset and build read.
    */
   public JsonObject settings() {
      return this.settings.deepCopy();
   }

   public TutorialLayer layer() {
      return this.layer;
   }

   public boolean closed() {
      return this.closed;
   }

   public boolean interactive() {
      return !this.live;
   }

   /**
    * Top of the stack, or the original when the stack is empty (live or disposed).
    */
   public Screen sandbox() {
      return this.stack.isEmpty() ? this.original : this.stack.getLast();
   }

   /**
    * Pending setup and its failure count are dropped before the new layer attaches; the old layer
    * gets no closed callback here.
    */
   public void layer(TutorialLayer next) {
      this.cancelPreparation();
      this.layer = next;
      next.attached(this);
   }

   /**
    * Releases every sandbox screen, then rebuilds from a copy of next; build also clears the
    * navigation record, clicks and key presses.
    */
   public void reset(JsonObject next) {
      this.disposeSandbox();
      this.settings = next == null ? new JsonObject() : next.deepCopy();
      this.build();
   }

   /**
    * Merges target regions from several sources in order, with later puts overriding earlier ones.
    * The recorded render comes first, then widget, slot and host regions, and finally the recorded
    * non-"draw/" regions again so they win over same-named entries. A recorded "button/ok"
    * therefore beats a widget "button/ok", while a host "draw/x" replaces a recorded "draw/x". The
    * recording is ignored unless it was taken from the current sandbox screen, and empty regions
    * are removed.
    */
   public Map<String, TutorialRegion> targets() {
      TutorialRenderTargets.Recording captured = this.renderedScreen == this.sandbox() ? this.renderedTargets : TutorialRenderTargets.Recording.EMPTY;
      LinkedHashMap<String, TutorialRegion> res = new LinkedHashMap(captured.regions());
      res.putAll(this.renderedScreen == this.sandbox() ? TutorialTargets.widgetRegions(this.sandbox(), captured.widgets()) : TutorialTargets.widgetRegions(this.sandbox()));
      res.putAll(TutorialMenus.slotTargets(this.sandbox()));
      res.putAll(this.isolate(this.sandboxHost()::tutorialTargets));
      captured.regions().forEach((id, region) -> {
         if (!id.startsWith("draw/")) {
            res.put(id, region);
         }

      });
      res.values().removeIf(TutorialRegion::empty);
      return res;
   }

   /**
    * Built-in types first, then host types not already present, returned unmodifiable.
    */
   public List<String> actionTypes() {
      ArrayList<String> res = new ArrayList(GENERIC_ACTIONS);
      this.isolate(this.sandboxHost()::tutorialActionTypes).forEach(type -> {
         if (!res.contains(type)) {
            res.add(type);
         }

      });
      return List.copyOf(res);
   }

   /**
    * Always false while preparing, so a requirement cannot pass on setup replay or state that has
    * not been drawn yet. Branches are tried in order: key presses, screen conditions, text,
    * clicks, slots, counters, then the host. A "clicked" target not yet clicked and a text type
    * whose field has no text fall through to the remaining branches and finally to the host.
    */
   public boolean test(Requirement action) {
      if (this.preparing()) {
         return false;
      } else if (action.type().equals("keys_pressed")) {
         return this.keyPresses.matches(action.target(), action.value());
      } else if (com.solraro.gadgetsandgizmos.lib.client.tutorial.TutorialScreenConditions.TYPES.contains(action.type())) {
         // "screen_open" gets an empty target map, so targets() is not built for it.
         return com.solraro.gadgetsandgizmos.lib.client.tutorial.TutorialScreenConditions.test(this.sandbox(), this.sandboxHost(), action.type().equals("screen_open") ? Map.of() : this.targets(), action);
      } else {
         // text_equals needs an exact match, and every other text_ type tests containment but
         // fails on an empty value; "abc" with value "" fails text_contains, although every string
         // contains "".
         String text = action.type().startsWith("text_") ? this.textOf(action.target()) : null;
         if (text != null) {
            return action.type().equals("text_equals") ? text.equals(action.value()) : !action.value().isEmpty() && text.contains(action.value());
         } else if (action.type().equals("clicked") && this.clicked.contains(action.target())) {
            return true;
         } else if (action.type().equals("slot_contains") && TutorialMenus.menu(this.sandbox()) != null) {
            return TutorialDemo.matches(TutorialDemo.slotItem(this.sandbox(), action.target()), action.value());
         } else if (action.type().equals("count")) {
            int value = this.count(action.target());
            // A count of -1 means no host supplies counters, so the requirement fails whatever the
            // rule.
            return value >= 0 && compare(value, action.value());
         } else {
            return this.isolate(() -> this.sandboxHost().testTutorialAction(action));
         }
      }
   }

   /**
    * Two built-in item counters are offered only when the current sandbox screen has a container
    * menu; the counters of that screen's host follow.
    */
   public List<TutorialChoice> counters() {
      ArrayList<TutorialChoice> res = new ArrayList();
      Screen shown = this.sandbox();
      if (TutorialMenus.menu(shown) != null) {
         res.add(new TutorialChoice("items/container", "Items in the screen's own slots"));
         res.add(new TutorialChoice("items/player", "Items in the player slots"));
      }

      TutorialHost host = GuidedTutorials.host(shown);
      if (host != null) {
         res.addAll(this.isolate(host::tutorialCounters));
      }

      return List.copyOf(res);
   }

   /**
    * A null or blank counter id becomes "" and is asked of the host. The two "items/" ids count
    * menu items directly, and -1 is returned when neither source applies.
    */
   public int count(String counter) {
      String id = counter == null ? "" : counter.strip();
      Screen shown = this.sandbox();
      if (!id.equals("items/container") && !id.equals("items/player")) {
         TutorialHost host = GuidedTutorials.host(shown);
         return host == null ? -1 : this.isolate(() -> host.tutorialCount(id));
      } else {
         return TutorialMenus.itemCount(shown, id.equals("items/player"));
      }
   }

   /**
    * Parses rules such as ">=3", "< 5" or "=0". Spaces are removed, and two-character operators
    * are tried before their one-character prefixes, so ">=3" is not read as ">" with "=3". No
    * operator means ">=" and no number means 1: "" means count >= 1, "5" means count >= 5, "<=1"
    * passes for 0 and 1. An unparsable number such as ">x" makes the rule fail.
    */
   public static boolean compare(int count, String rule) {
      String text = rule == null ? "" : rule.replace(" ", "");
      String op = ">=";

      for(String candidate : List.of(">=", "<=", "==", ">", "<", "=")) {
         if (text.startsWith(candidate)) {
            op = candidate;
            text = text.substring(candidate.length());
            break;
         }
      }

      int target;
      try {
         target = text.isEmpty() ? 1 : Integer.parseInt(text);
      } catch (NumberFormatException err) {
         return false;
      }

      return switch (op) {
         case ">" -> {
            yield count > target;
         }
         case "<" -> {
            yield count < target;
         }
         case "<=" -> {
            yield count <= target;
         }
         case "=", "==" -> {
            yield count == target;
         }
         default -> {
            yield count >= target;
         }
      };
   }

   /**
    * Immutable snapshot of the clicked ids.
    */
   public Set<String> clickedTargets() {
      return Set.copyOf(this.clicked);
   }

   /**
    * Moves the key tracker to a new step, so presses already counted or held from the previous
    * step do not satisfy keys_pressed.
    */
   public void clearKeyPresses() {
      this.keyPresses.nextStep();
   }

   /**
    * Returns null while live. Host state is preferred; without it, the recorded navigation route
    * is stored instead, and null is returned when no route can be produced. Widget state is added
    * in either case, and an object with no sections becomes null.
    */
   public JsonObject captureState() {
      if (this.live) {
         return null;
      } else {
         Screen shown = this.sandbox();
         JsonObject res = new JsonObject();
         JsonObject state = this.isolate(GuidedTutorials.host(shown)::captureTutorialState);
         if (state != null && !state.isEmpty()) {
            res.add("host", state.deepCopy());
         } else {
            JsonArray route = this.navigation.snapshot();
            if (route == null) {
               return null;
            }

            // Version 1 is the only one appendNavigation accepts; restoreState uses this key to
            // choose between replay and direct restoration.
            res.addProperty("navigation_version", 1);
            res.add("navigation", route);
         }

         JsonObject widgets = this.isolate(() -> TutorialScreenState.capture(shown));
         if (!widgets.isEmpty()) {
            res.add("widgets", widgets);
         }

         return res.isEmpty() ? null : res;
      }
   }

   /**
    * Objects without "navigation_version" are restored at once through restoreSections. Versioned
    * snapshots rebuild the sandbox and replay their route through the setup queue, and
    * setupRenderPending keeps preparing() true until the result has been drawn.
    */
   public boolean restoreState(JsonObject state) {
      if (!this.live && state != null) {
         if (!state.has("navigation_version")) {
            return this.restoreSections(state);
         } else {
            ArrayList<Setup> actions = new ArrayList();

            try {
               this.appendNavigation(state, actions);
            } catch (RuntimeException err) {
               LogUtils.getLogger().warn("Could not restore tutorial navigation", err);
               return false;
            }

            // appendNavigation resets the sandbox, and a failure during that rebuild can close it,
            // so both flags are checked again before queueing.
            if (!this.live && !this.closed) {
               this.setupQueue.begin(actions);
               this.setupRenderPending = true;
               return !this.closed;
            } else {
               return false;
            }
         }
      } else {
         return false;
      }
   }

   /**
    * The route is parsed before reset, so a malformed snapshot throws while the current sandbox is
    * still intact. The sandbox is then rebuilt with the current settings and the navigation record
    * cleared, so the replayed actions re-record the route from scratch. Any keys left over, such
    * as "widgets", are queued as one trailing "_restore_state" action, so they apply only after
    * navigation has replayed.
    */
   private void appendNavigation(JsonObject state, List<Setup> actions) {
      if (state.get("navigation_version").getAsInt() != 1) {
         throw new IllegalArgumentException("Unsupported navigation snapshot version");
      } else {
         List<Setup> route = TutorialNavigation.read(state.getAsJsonArray("navigation"));
         JsonObject remainder = state.deepCopy();
         remainder.remove("navigation");
         remainder.remove("navigation_version");
         this.reset(this.settings());
         this.navigation.clear();
         actions.addAll(route);
         if (!remainder.isEmpty()) {
            actions.add(new Setup("_restore_state", "", remainder.toString()));
         }

      }
   }

   /**
    * Accepts two layouts. A sectioned object has "host" and/or "widgets" sections; any other
    * object is passed whole to the host, so {"page":2} becomes host state. The host section is
    * restored first, and widgets are then restored on whatever screen is on top afterwards.
    * Returns false if either call failed and closed the sandbox.
    */
   private boolean restoreSections(JsonObject state) {
      Screen shown = this.sandbox();
      boolean sections = state.has("host") || state.has("widgets");
      JsonObject host = sections ? (state.has("host") ? state.getAsJsonObject("host").deepCopy() : null) : state.deepCopy();
      if (host != null) {
         this.dispatch(() -> GuidedTutorials.host(shown).restoreTutorialState(host));
      }

      if (!this.closed && sections && state.has("widgets")) {
         JsonObject widgets = state.getAsJsonObject("widgets").deepCopy();
         // Read again because restoring host state can redirect the sandbox to another screen.
         Screen current = this.sandbox();
         this.dispatch(() -> TutorialScreenState.restore(current, widgets));
      }

      return !this.closed;
   }

   /**
    * Host setup types are asked for only when a separate sandbox exists.
    */
   public List<String> setupTypes() {
      ArrayList<String> res = new ArrayList(GENERIC_SETUP);
      if (!this.live) {
         this.isolate(this.sandboxHost()::tutorialSetupTypes).forEach(type -> {
            if (!res.contains(type)) {
               res.add(type);
            }

         });
      }

      return List.copyOf(res);
   }

   /**
    * Returns false when nothing was applied or when dispatching closed the sandbox through fail.
    * Pointer, text and key actions are recorded in the navigation route before they are
    * dispatched, so a captured route can replay them.
    */
   public boolean applySetup(Setup setup) {
      if (!this.live && !this.closed) {
         switch (setup.type()) {
            case "click":
            case "scroll": {
               // Resolves the action to a point from its target region and the screen size; null,
               // for example when the target is not present, makes the action fail.
               TutorialNavigation.Point point = TutorialNavigation.resolve(setup, this.targets(), this.width, this.height);
               if (point == null) {
                  return false;
               }

               Screen shown = this.sandbox();
               if (setup.type().equals("click")) {
                  // The argument maps "right" to button 1 and "middle" to button 2; anything else,
                  // including blank, means left (0).
                  int button = point.argument().equals("right") ? 1 : (point.argument().equals("middle") ? 2 : 0);
                  this.navigation.record(TutorialNavigation.point("click", this.targets(), point.x(), point.y(), point.argument(), this.width, this.height));
                  this.dispatch(() -> {
                     shown.mouseClicked(point.x(), point.y(), button);
                     shown.mouseReleased(point.x(), point.y(), button);
                  });
               } else {
                  double amount;
                  try {
                     // A blank value scrolls one notch down (-1). parseDouble accepts "NaN" and
                     // "Infinity", which the finiteness check below rejects.
                     amount = point.argument().isBlank() ? -1.0 : Double.parseDouble(point.argument().strip());
                  } catch (NumberFormatException err) {
                     return false;
                  }

                  if (!Double.isFinite(amount)) {
                     return false;
                  }

                  this.navigation.record(TutorialNavigation.point("scroll", this.targets(), point.x(), point.y(), String.valueOf(amount), this.width, this.height));
                  this.dispatch(() -> {
                     shown.mouseMoved(point.x(), point.y());
                     shown.mouseScrolled(point.x(), point.y(), 0.0, amount);
                  });
               }

               return !this.closed;
            }
            case "type": {
               Screen shown = this.sandbox();
               this.navigation.record(setup);
               // Each character of the value is sent to the screen's charTyped with no modifiers,
               // in order.
               this.dispatch(() -> setup.value().chars().forEach(ch -> shown.charTyped((char)ch, 0)));
               return !this.closed;
            }
            // The target holds the key code. The value is either "scan:modifiers" or just a
            // modifier mask, and blank means 0 for both: "0:2" gives scan 0 with modifiers 2,
            // while "2" gives scan 0 with modifiers 2. Any non-numeric part fails the action.
            case "key": {
               int scan = 0;
               int modifiers = 0;

               int key;
               try {
                  key = Integer.parseInt(setup.target());
                  if (!setup.value().isBlank()) {
                     String[] parts = setup.value().split(":", -1);
                     if (parts.length == 2) {
                        scan = Integer.parseInt(parts[0]);
                        modifiers = Integer.parseInt(parts[1]);
                     } else {
                        modifiers = Integer.parseInt(setup.value());
                     }
                  }
               } catch (NumberFormatException err) {
                  return false;
               }

               // Negative key codes and modifier masks outside 0 to 63 are rejected without
               // dispatching anything.
               if (key >= 0 && modifiers >= 0 && modifiers <= 63) {
                  Screen shown = this.sandbox();
                  int code = scan;
                  int flags = modifiers;
                  this.navigation.record(setup);
                  this.dispatch(() -> {
                     TutorialKeys.withModifiers(flags, () -> shown.keyPressed(key, code, flags));
                     // The release is sent with the modifier set that TutorialKeys.Chord derives
                     // for the key, which can differ from the press flags.
                     int released = (new TutorialKeys.Chord(key, flags)).modifiers();
                     TutorialKeys.withModifiers(released, () -> shown.keyReleased(key, code, released));
                  });
                  return !this.closed;
               }

               return false;
            }
            // Created only by appendNavigation; the value is JSON text. A parse error throws, and
            // advanceSetup catches it and counts the action as failed.
            case "_restore_state":
               return this.restoreSections(JsonParser.parseString(setup.value()).getAsJsonObject());
            case "schematic": {
               // schematicId is used only to build the warning path; a null id is shown as
               // placeholders.
               ResourceLocation schematicId = ResourceLocation.tryParse(setup.target().strip());
               TutorialSchematic schematic = TutorialData.clientSchematic(ResourceLocation.tryParse(setup.target().strip()));
               if (schematic == null) {
                  LogUtils.getLogger().warn("Tutorial schematic {} is not loaded; a datapack provides it as data/{}/{}/{}.nbt",
                     setup.target(),
                     schematicId == null ? "<namespace>" : schematicId.getNamespace(),
                     "guided_tutorial_schematics",
                     schematicId == null ? "<path>" : schematicId.getPath());
                  return false;
               }

               Screen shown = this.sandbox();
               String renderer = setup.value().strip();
               // The screen's host is tried first, then each provider in order, and the first
               // source offering the renderer applies the schematic. A blank renderer is taken by
               // the first source that offers any renderer at all.
               return this.isolate(() -> {
                  TutorialHost host = GuidedTutorials.host(shown);
                  if (host != null && offers(host.tutorialSchematicRenderers(), renderer)) {
                     return host.applyTutorialSchematic(schematic, renderer);
                  } else {
                     for(Provider provider : TutorialSchematicProviders.providers(shown)) {
                        if (offers(provider.renderers(shown), renderer)) {
                           return provider.apply(shown, schematic, renderer);
                        }
                     }

                     return false;
                  }
               }) && !this.closed;
            }
            default:
               return this.isolate(() -> this.sandboxHost().applyTutorialSetup(setup));
         }
      } else {
         return false;
      }
   }

   /**
    * Host renderers first, then those of each provider; duplicates are kept here and removed by
    * choices.
    */
   public List<TutorialChoice> schematicRenderers() {
      if (!this.live && !this.closed) {
         Screen shown = this.sandbox();
         return this.isolate(() -> {
            ArrayList<TutorialChoice> res = new ArrayList();
            TutorialHost host = GuidedTutorials.host(shown);
            if (host != null) {
               res.addAll(host.tutorialSchematicRenderers());
            }

            for(Provider provider : TutorialSchematicProviders.providers(shown)) {
               res.addAll(provider.renderers(shown));
            }

            return List.copyOf(res);
         });
      } else {
         return List.of();
      }
   }

   /**
    * A blank renderer matches any non-empty list; otherwise a choice value must equal it exactly.
    */
   private static boolean offers(List<TutorialChoice> renderers, String renderer) {
      return renderer.isEmpty() ? !renderers.isEmpty() : renderers.stream().anyMatch(choice -> choice.value().equals(renderer));
   }

   /**
    * Returns TutorialDemo.apply's result, which prepare adds to its failure count; 0 when nothing
    * is applied.
    */
   public int applyDemo(JsonObject demo) {
      if (!this.closed && !this.live && demo != null) {
         Screen shown = this.sandbox();
         JsonObject copy = demo.deepCopy();
         return this.isolate(() -> TutorialDemo.apply(shown, copy));
      } else {
         return 0;
      }
   }

   public JsonObject captureDemo(boolean includePlayer) {
      return TutorialDemo.capture(this.sandbox(), includePlayer);
   }

   public List<String> demoKeys() {
      return this.isolate(() -> TutorialDemo.keys(this.sandbox()));
   }

   public List<TutorialChoice> choices(String field, String type) {
      return this.choices(field, type, "");
   }

   /**
    * Collects built-in choices for the field and type, then, for every field except "demo", the
    * host's own choices. Duplicates are removed by value with the first kept, so a built-in label
    * wins over a host choice with the same value; for count, "" stays "At least 1".
    */
   public List<TutorialChoice> choices(String field, String type, String target) {
      ArrayList<TutorialChoice> res = new ArrayList();
      Screen shown = this.sandbox();
      switch (field) {
         case "target":
            // Only target ids accepted by TutorialRenderTargets.preferred are offered.
            this.targets().keySet().stream().filter(TutorialRenderTargets::preferred).forEach(id -> res.add(TutorialChoice.of(id)));
            break;
         case "slot":
            res.addAll(TutorialDemo.slotChoices(shown));
            break;
         case "item":
            res.addAll(TutorialDemo.itemChoices());
            break;
         case "text_widget":
            this.textWidgets(res);
            break;
         case "setup_target":
            if (type.equals("key")) {
               res.add(new TutorialChoice("258", "Tab"));
               res.add(new TutorialChoice("257", "Enter"));
               res.add(new TutorialChoice("256", "Escape"));
               res.add(new TutorialChoice("259", "Backspace"));
               res.add(new TutorialChoice("261", "Delete"));
            }

            if (type.equals("click") || type.equals("scroll")) {
               this.targets().keySet().stream().filter(TutorialRenderTargets::preferred).forEach(id -> res.add(TutorialChoice.of(id)));
            }

            if (type.equals("schematic")) {
               TutorialData.clientSchematics().forEach((id, schematic) -> res.add(new TutorialChoice(id.toString(), id + " (" + schematic.describe() + ")")));
            }
            break;
         case "setup_value":
            if (type.equals("click")) {
               res.add(new TutorialChoice("", "Left button"));
               res.add(new TutorialChoice("right", "Right button"));
            }

            if (type.equals("scroll")) {
               for(int amount : new int[]{-1, -3, -5, -10, 1, 3, 5, 10}) {
                  res.add(new TutorialChoice(String.valueOf(amount), (amount < 0 ? "Down " : "Up ") + Math.abs(amount) + (Math.abs(amount) == 1 ? " notch" : " notches")));
               }
            }

            if (type.equals("schematic")) {
               res.addAll(this.schematicRenderers());
            }

            if (type.equals("key")) {
               res.add(new TutorialChoice("", "No modifiers"));
            }
            break;
         case "action_target":
            if (type.equals("keys_pressed")) {
               res.addAll(TutorialKeys.modifierChoices());
            }

            if (com.solraro.gadgetsandgizmos.lib.client.tutorial.TutorialScreenConditions.TYPES.contains(type)) {
               res.addAll(com.solraro.gadgetsandgizmos.lib.client.tutorial.TutorialScreenConditions.choices(shown, this.sandboxHost(), this.targets(), type));
            } else if (type.equals("clicked")) {
               this.targets().keySet().stream().filter(TutorialRenderTargets::preferred).forEach(id -> res.add(TutorialChoice.of(id)));
            } else if (type.startsWith("text_")) {
               this.textWidgets(res);
            } else if (type.equals("slot_contains")) {
               // Slot choices are re-keyed with a "slot/" prefix for slot_contains targets.
               TutorialDemo.slotChoices(shown).forEach(choice -> res.add(new TutorialChoice("slot/" + choice.value(), choice.label(), choice.icon())));
            } else if (type.equals("count")) {
               this.counters().forEach(choice -> {
                  // Each counter's label shows its current value; no "(now …)" suffix is added
                  // when the count is -1.
                  int now = this.count(choice.value());
                  res.add(new TutorialChoice(choice.value(), choice.label() + (now >= 0 ? " (now " + now + ")" : ""), choice.icon()));
               });
            }
            break;
         case "action_value":
            if (type.equals("keys_pressed")) {
               res.addAll(TutorialKeys.keyChoices());
            }

            if (type.equals("state_equals")) {
               // For state_equals, target names the screen property whose options are offered.
               Property property = com.solraro.gadgetsandgizmos.lib.client.tutorial.TutorialScreenProperties.inspect(shown).get(target);
               if (property != null) {
                  property.options().forEach(value -> res.add(TutorialChoice.of(value)));
               }
            }

            if (type.equals("slot_contains")) {
               res.add(new TutorialChoice("", "Any item"));
               res.addAll(TutorialDemo.itemChoices());
            }

            if (type.equals("count")) {
               res.add(new TutorialChoice("", "At least 1"));

               for(int amount : new int[]{2, 3, 5, 10}) {
                  res.add(new TutorialChoice(String.valueOf(amount), "At least " + amount));
               }

               res.add(new TutorialChoice("=0", "Exactly 0 (empty)"));
               res.add(new TutorialChoice("<=1", "At most 1"));
            }
            break;
         case "demo":
            res.addAll(this.isolate(() -> TutorialDemo.choices(shown, type)));
      }

      String context = target == null ? "" : target.strip();
      if (!field.equals("demo")) {
         res.addAll(this.isolate(() -> GuidedTutorials.host(shown).tutorialChoices(field, type, context)));
      }

      LinkedHashSet<String> seen = new LinkedHashSet();
      return res.stream().filter(choice -> seen.add(choice.value())).toList();
   }

   /**
    * Built-in help text is keyed by "field:type". For "schematic" the host's help is appended
    * after the built-in text; for other types the host is asked only when no built-in text exists.
    */
   public String help(String field, String type) {
      String generic = switch (field + ":" + type) {
         case "action:keys_pressed" -> "Modifiers: None, Ctrl, Shift, Alt, Super or a combination. Key: a keyboard key or mouse button, such as Left click or Right click. Mouse presses count inside the allowed interaction area. Completes on a player press during this step; setup replay and keys already held from an earlier step do not count. Extra modifiers must match the selection.";
         case "action:clicked" -> "Passes once the player clicks the target.";
         case "action:text_equals" -> "Target: a text field. Value: the exact text it must contain.";
         case "action:text_contains" -> "Target: a text field. Value: text that must appear in it.";
         case "action:slot_contains" -> "Target: a slot. Value: an item, a #tag or blank for any item; add *4 for a minimum count.";
         case "action:count" -> "Target: a counter the screen offers, such as groups or assigned blocks. Value: a minimum (blank = 1), or =N, >N, <N, <=N.";
         case "setup:click" -> "Clicks the centre of the target. Value: blank for left click, right for right click.";
         case "setup:type" -> "Types the value into whichever field has focus.";
         case "setup:key" -> "Target: a GLFW key code. Value: a modifier mask, or blank for none. Captured navigation also retains handled key presses.";
         case "setup:scroll" -> "Scrolls over the target. Value: wheel notches, negative scrolls down.";
         case "setup:schematic" -> "Target: a schematic from data/<namespace>/guided_tutorial_schematics/<name>.nbt. Value: the GUI that renders it, or blank for the first.";
         default -> field.equals("action") ? com.solraro.gadgetsandgizmos.lib.client.tutorial.TutorialScreenConditions.help(type) : "";
      };
      if (type.equals("schematic")) {
         String extra = this.isolate(() -> this.sandboxHost().tutorialHelp(field, type));
         return extra.isEmpty() ? generic : generic + " " + extra;
      } else {
         return !generic.isEmpty() ? generic : this.isolate(() -> this.sandboxHost().tutorialHelp(field, type));
      }
   }

   /**
    * Offers edit-box widgets of the current sandbox screen, then the host's text field ids;
    * choices removes repeats.
    */
   private void textWidgets(List<TutorialChoice> res) {
      TutorialTargets.widgets(this.sandbox()).forEach((id, widget) -> {
         if (widget instanceof EditBox || widget instanceof MultiLineEditBox) {
            res.add(TutorialChoice.of(id));
         }

      });
      Screen shown = this.sandbox();
      TutorialHost host = GuidedTutorials.host(shown);
      if (host != null) {
         this.isolate(host::tutorialTextFields).keySet().forEach(id -> res.add(TutorialChoice.of(id)));
      }

   }

   /**
    * Widget text takes priority over host text fields. Null when neither has the target, which
    * lets test fall through to its later branches.
    */
   public String textOf(String target) {
      String text = TutorialTargets.text(this.sandbox(), target);
      if (text != null) {
         return text;
      } else {
         Screen shown = this.sandbox();
         TutorialHost host = GuidedTutorials.host(shown);
         return host == null ? null : this.isolate(() -> host.tutorialTextFields().get(target));
      }
   }

   /**
    * Resets key tracking and any earlier preparation, then restores the step state. A navigation
    * snapshot is queued for replay; other state is applied at once. Demo data and the step's own
    * setup follow, with setup actions queued after the navigation route. While live, every action
    * is counted as a failure instead. The return value covers only failures known now;
    * preparationFailures() later adds those from the queue. A bad snapshot returns early, without
    * applying demo data or setup.
    */
   public int prepare(Step step) {
      this.clearKeyPresses();
      this.cancelPreparation();
      ArrayList<Setup> actions = new ArrayList();
      if (step.state() != null && !this.live) {
         try {
            if (step.state().has("navigation_version")) {
               this.appendNavigation(step.state(), actions);
            } else if (!this.restoreSections(step.state())) {
               ++this.preparationFailures;
            }
         } catch (RuntimeException err) {
            LogUtils.getLogger().warn("Could not prepare tutorial navigation", err);
            ++this.preparationFailures;
            return this.preparationFailures;
         }
      }

      this.preparationFailures += this.applyDemo(step.demo());
      actions.addAll(step.setup());
      if (!this.live) {
         this.setupQueue.begin(actions);
      } else {
         this.preparationFailures += actions.size();
      }

      // Only state and demo data change the sandbox directly here; queued actions raise the flag
      // themselves when advanceSetup applies them.
      this.setupRenderPending = !this.live && (step.state() != null || step.demo() != null);
      return this.preparationFailures;
   }

   /**
    * True while setup actions remain queued or an applied change has not yet been rendered.
    */
   public boolean preparing() {
      return this.setupQueue.pending() || this.setupRenderPending;
   }

   public int preparationFailures() {
      return this.preparationFailures + this.setupQueue.failed();
   }

   /**
    * Drops queued setup and the pending-render flag, and resets the failure count.
    */
   public void cancelPreparation() {
      this.setupQueue.clear();
      this.setupRenderPending = false;
      this.preparationFailures = 0;
   }

   /**
    * Advances the queued setup actions after a render. Click and scroll actions are
    * only ready once their target resolves against the current target regions.
    */
   private void advanceSetup() {
      // Captured before advancing so the warning names the action at which the queue stopped.
      Setup setup = this.setupQueue.current();
      if (setup != null) {
         // The first callback decides readiness and the second applies the action. The
         // pending-render flag is raised before each action so that the next test waits for a
         // render of its result. Exceptions count as a failed action instead of closing the
         // tutorial.
         this.setupQueue.advance(Util.getMillis(), action -> {
            if (!action.type().equals("click") && !action.type().equals("scroll")) {
               return true;
            } else {
               return TutorialNavigation.resolve(action, this.targets(), this.width, this.height) != null;
            }
         }, action -> {
            this.setupRenderPending = true;

            try {
               return this.applySetup(action);
            } catch (RuntimeException err) {
               LogUtils.getLogger().warn("Tutorial setup {} failed", action, err);
               return false;
            }
         });
         if (this.setupQueue.failed() > 0) {
            LogUtils.getLogger().warn("Tutorial setup stopped at {}: target unavailable or action failed", setup);
         }

      }
   }

   /**
    * Ends the tutorial and, if this is still the current screen, puts the original back and
    * resumes the host.
    */
   public void close() {
      this.finish(Reason.RESTORED);
   }

   /**
    * The screen the player actually sees: an open sandbox's top screen, otherwise the first
    * registered resolver result that is non-null and differs from the input, otherwise the input
    * itself.
    */
   public static Screen visible(Screen screen) {
      if (screen instanceof TutorialSandboxScreen sandbox && !sandbox.closed) {
         return sandbox.sandbox();
      }

      for(UnaryOperator<Screen> resolver : VISIBLE_RESOLVERS) {
         Screen shown = resolver.apply(screen);
         if (shown != null && shown != screen) {
            return shown;
         }
      }

      return screen;
   }

   /**
    * Copy-on-write, so resolvers can be registered while visible is iterating.
    */
   private static final List<UnaryOperator<Screen>> VISIBLE_RESOLVERS = new CopyOnWriteArrayList();

   public static void addVisibleResolver(UnaryOperator<Screen> resolver) {
      VISIBLE_RESOLVERS.add(resolver);
   }

   /**
    * Used while an isolate call of an open sandbox is running; the new screen is then pushed onto
    * or popped from its stack and true is returned. Outside such a call it returns false and
    * changes nothing.
    */
   public static boolean redirect(Screen next) {
      TutorialSandboxScreen screen = dispatching;
      if (screen != null && !screen.closed) {
         screen.navigate(next);
         return true;
      } else {
         return false;
      }
   }

   /**
    * Reached from open and from super.resize. build runs only while the stack is empty and the
    * tutorial is not live, so an existing stack keeps its screens and resize re-sizes them instead.
    */
   protected void init() {
      if (this.stack.isEmpty() && !this.live) {
         this.build();
      }

   }

   /**
    * The recorded targets are discarded because they were captured at the old size. The stack is
    * copied so that a screen navigating during its resize does not disturb the loop, and the layer
    * is told last.
    */
   public void resize(Minecraft minecraft, int width, int height) {
      this.renderedScreen = null;
      this.renderedTargets = TutorialRenderTargets.Recording.EMPTY;
      super.resize(minecraft, width, height);
      if (!this.live) {
         for(Screen screen : List.copyOf(this.stack)) {
            this.isolate(() -> screen.resize(minecraft, width, height));
         }
      }

      this.layer.resized();
   }

   /**
    * A pointer the layer does not accept is passed to the sandbox as (-10000, -10000), so the
    * sandbox shows no hover. The sandbox is rendered inside isolate while its targets are
    * recorded. The layer is then drawn 3000 units higher in depth so it covers the sandbox. Setup
    * advances only after a full render, against the targets just captured.
    */
   public void render(GuiGraphics graphics, int mouseX, int mouseY, float delta) {
      boolean hover = this.layer.accepts(mouseX, mouseY);
      int sx = hover ? mouseX : -10000;
      int sy = hover ? mouseY : -10000;

      try {
         Screen shown = this.sandbox();
         this.renderedTargets = TutorialRenderTargets.capture(graphics, this.width, this.height, () -> this.isolate(() -> shown.renderWithTooltip(graphics, sx, sy, delta)));
         this.renderedScreen = shown;
         // The recording now reflects every applied change, so waiting for a render is over.
         this.setupRenderPending = false;
      } catch (RuntimeException err) {
         this.fail(err);
         return;
      }

      graphics.flush();
      graphics.pose().pushPose();
      graphics.pose().translate(0.0F, 0.0F, LAYER_DEPTH);

      try {
         this.layer.render(graphics, mouseX, mouseY, delta);
      } catch (RuntimeException err) {
         // The pose is popped before fail so the pose stack stays balanced when layer rendering
         // throws.
         graphics.pose().popPose();
         this.fail(err);
         return;
      }

      graphics.flush();
      graphics.pose().popPose();

      try {
         this.advanceSetup();
      } catch (RuntimeException err) {
         this.fail(err);
      }

   }

   public void renderBackground(GuiGraphics graphics, int mouseX, int mouseY, float delta) {
   }

   /**
    * The layer sees the click first. The click goes to the sandbox only if the layer did not
    * consume it, a separate sandbox exists, no preparation is running and the point lies in the
    * accepted area. The key tracker records every mouse press with that accepted flag, except
    * while TutorialIsolation is active. Every mouse click is reported as handled.
    */
   public boolean mouseClicked(double x, double y, int button) {
      this.pointerForwarded = false;
      boolean consumed = this.layer.mouseClicked(x, y, button);
      boolean accepted = !consumed && !this.live && !this.preparing() && this.layer.accepts(x, y);
      if (!TutorialIsolation.active()) {
         this.keyPresses.press(TutorialKeys.mouseButtonCode(button), TutorialKeys.currentModifiers(), accepted);
      }

      if (!accepted) {
         return true;
      } else {
         Screen shown = this.sandbox();
         Map<String, TutorialRegion> targets = this.targets();
         // Every target whose region contains the point counts as clicked, so overlapping regions
         // are all marked.
         targets.forEach((id, region) -> {
            if (region.contains(x, y)) {
               this.clicked.add(id);
            }

         });
         this.pointerForwarded = true;
         // The inverse of applySetup's button mapping, so replaying the recorded click presses the
         // same button.
         this.navigation.record(TutorialNavigation.point("click", targets, x, y, button == 1 ? "right" : (button == 2 ? "middle" : ""), this.width, this.height));
         this.dispatch(() -> shown.mouseClicked(x, y, button));
         return true;
      }
   }

   /**
    * The release reaches the sandbox only when the matching press was forwarded and the layer did
    * not take the release; the flag is reset either way.
    */
   public boolean mouseReleased(double x, double y, int button) {
      if (!TutorialIsolation.active()) {
         this.keyPresses.release(TutorialKeys.mouseButtonCode(button));
      }

      if (this.layer.mouseReleased(x, y, button)) {
         this.pointerForwarded = false;
         return true;
      } else {
         if (this.pointerForwarded && !this.live) {
            Screen shown = this.sandbox();
            this.dispatch(() -> shown.mouseReleased(x, y, button));
         }

         this.pointerForwarded = false;
         return true;
      }
   }

   /**
    * Drags follow the same rule as releases: forwarded only after a forwarded press.
    */
   public boolean mouseDragged(double x, double y, int button, double dx, double dy) {
      if (this.layer.mouseDragged(x, y, button, dx, dy)) {
         return true;
      } else {
         if (this.pointerForwarded && !this.live) {
            Screen shown = this.sandbox();
            this.dispatch(() -> shown.mouseDragged(x, y, button, dx, dy));
         }

         return true;
      }
   }

   /**
    * Only the vertical amount dy is recorded; replay through applySetup always scrolls with zero
    * horizontal movement.
    */
   public boolean mouseScrolled(double x, double y, double dx, double dy) {
      if (!this.layer.mouseScrolled(x, y, dx, dy) && !this.live && !this.preparing() && this.layer.accepts(x, y)) {
         Screen shown = this.sandbox();
         this.navigation.record(TutorialNavigation.point("scroll", this.targets(), x, y, String.valueOf(dy), this.width, this.height));
         this.dispatch(() -> shown.mouseScrolled(x, y, dx, dy));
         return true;
      } else {
         return true;
      }
   }

   /**
    * Pointer movement is forwarded under the same conditions as clicks, without recording.
    */
   public void mouseMoved(double x, double y) {
      if (!this.live && !this.preparing() && this.layer.accepts(x, y)) {
         Screen shown = this.sandbox();
         this.dispatch(() -> shown.mouseMoved(x, y));
      }
   }

   /**
    * Presses made while preparing are tracked but do not count toward keys_pressed. A key is
    * recorded for navigation only when the sandbox handled it and the code is not negative; the
    * "scan:modifiers" value uses the format applySetup parses.
    */
   public boolean keyPressed(int key, int scan, int modifiers) {
      if (!TutorialIsolation.active()) {
         this.keyPresses.press(key, modifiers, !this.preparing());
      }

      if (!this.layer.keyPressed(key, scan, modifiers) && !this.live && !this.preparing() && this.layer.acceptsKeys()) {
         Screen shown = this.sandbox();
         this.dispatch(() -> {
            if (shown.keyPressed(key, scan, modifiers) && key >= 0) {
               this.navigation.record(new Setup("key", String.valueOf(key), scan + ":" + modifiers));
            }
         });
         return true;
      } else {
         return true;
      }
   }

   public boolean keyReleased(int key, int scan, int modifiers) {
      if (!TutorialIsolation.active()) {
         this.keyPresses.release(key);
      }

      if (!this.layer.keyReleased(key, scan, modifiers) && !this.live && !this.preparing() && this.layer.acceptsKeys()) {
         Screen shown = this.sandbox();
         this.dispatch(() -> shown.keyReleased(key, scan, modifiers));
         return true;
      } else {
         return true;
      }
   }

   /**
    * Only characters the sandbox accepted are recorded as "type" setups, one setup per character.
    */
   public boolean charTyped(char ch, int modifiers) {
      if (!this.layer.charTyped(ch, modifiers) && !this.live && !this.preparing() && this.layer.acceptsKeys()) {
         Screen shown = this.sandbox();
         this.dispatch(() -> {
            if (shown.charTyped(ch, modifiers)) {
               this.navigation.record(new Setup("type", "", String.valueOf(ch)));
            }
         });
         return true;
      } else {
         return true;
      }
   }

   /**
    * Only a separate sandbox screen is ticked. The layer is skipped if that tick failed and closed
    * the tutorial.
    */
   public void tick() {
      if (!this.live) {
         Screen shown = this.sandbox();
         this.dispatch(shown::tick);
      }

      if (!this.closed) {
         this.layer.tick();
      }
   }

   public boolean isPauseScreen() {
      return this.original.isPauseScreen();
   }

   /**
    * Escape is not used to close this screen; it reaches keyPressed and goes to the layer or the
    * sandbox like any other key.
    */
   public boolean shouldCloseOnEsc() {
      return false;
   }

   /**
    * Runs when another screen replaces this one. The nested finally blocks make sure the layer is
    * notified and the original is finally released even if an earlier step throws. Unlike finish,
    * the host is not resumed here.
    */
   public void removed() {
      if (!this.closed) {
         this.closed = true;

         try {
            this.disposeSandbox();
         } finally {
            try {
               this.layer.closed(Reason.REPLACED);
            } finally {
               this.original.removed();
            }
         }

      }
   }

   /**
    * Clears per-session tracking and asks the host for a sandbox screen built from a copy of the
    * settings. A null result, or the original itself, puts the tutorial in live mode. Any
    * container menu of the sandbox is registered and activated, and demo data from the settings is
    * applied last.
    */
   private void build() {
      this.clearKeyPresses();
      this.navigation.clear();
      this.renderedScreen = null;
      this.renderedTargets = TutorialRenderTargets.Recording.EMPTY;
      this.clicked.clear();
      Screen created = this.isolate(() -> this.host.createTutorialSandbox(this.settings()));
      if (created != null && created != this.original) {
         this.live = false;
         this.stack.add(created);
         this.isolate(() -> created.init(this.minecraft, this.width, this.height));
      } else {
         this.live = true;
      }

      if (!this.live) {
         AbstractContainerMenu menu = TutorialMenus.menu(this.sandbox());
         if (menu != null) {
            TutorialMenus.instance(menu);
            TutorialMenus.activate(menu);
         }
      }

      if (this.settings.has("demo") && this.settings.get("demo").isJsonObject()) {
         this.applyDemo(this.settings.getAsJsonObject("demo"));
      }

   }

   /**
    * Works only with a separate sandbox. Redirecting to the top screen just re-initialises it.
    * Otherwise the top is removed and the target index is found. Null pops one screen, and is
    * ignored when only one remains; a screen already in the stack trims everything above it; an
    * unknown screen is pushed. With [A, B, C], navigate(A) leaves [A], navigate(null) leaves [A,
    * B], and navigate(D) gives [A, B, C, D]; the new top is then initialised.
    */
   private void navigate(Screen next) {
      if (!this.live && !this.stack.isEmpty()) {
         Screen top = this.stack.getLast();
         if (next == top) {
            this.isolate(() -> next.init(this.minecraft, this.width, this.height));
            return;
         }

         if (next != null || this.stack.size() != 1) {
            this.isolate(top::removed);
            int idx = next == null ? this.stack.size() - 2 : this.stack.indexOf(next);
            if (idx >= 0) {
               while(this.stack.size() > idx + 1) {
                  this.stack.removeLast();
               }
            } else {
               this.stack.add(next);
            }

            Screen shown = this.stack.getLast();
            this.isolate(() -> shown.init(this.minecraft, this.width, this.height));
            return;
         }
      }

   }

   /**
    * Only the top screen is released, since covered screens were released when covered; a failure
    * is logged.
    * Afterwards the stack is empty, live is false and menus are deactivated.
    */
   private void disposeSandbox() {
      this.cancelPreparation();
      if (!this.live && !this.stack.isEmpty()) {
         try {
            this.isolate(this.stack.getLast()::removed);
         } catch (RuntimeException err) {
            LogUtils.getLogger().error("Could not release tutorial sandbox screen", err);
         }
      }

      this.stack.clear();
      this.live = false;
      TutorialMenus.deactivate();
   }

   /**
    * Runs once. The nested finally blocks make sure the sandbox is disposed, the layer is told why
    * and the original is restored even if one step throws. The original is put back, resized if
    * the window size changed, and the host resumed only when this is still the current screen.
    */
   private void finish(Reason reason) {
      if (!this.closed) {
         this.closed = true;

         try {
            this.disposeSandbox();
         } finally {
            try {
               this.layer.closed(reason);
            } finally {
               Minecraft mc = Minecraft.getInstance();
               if (mc.screen == this) {
                  mc.screen = this.original;
                  if (this.original.width != this.width || this.original.height != this.height) {
                     this.original.resize(mc, this.width, this.height);
                  }

                  this.host.tutorialResumed();
               }

            }

         }

      }
   }

   /**
    * Any runtime exception from the action ends the tutorial through fail instead of reaching the
    * caller.
    */
   private void dispatch(Runnable action) {
      try {
         this.isolate(() -> {
            action.run();
            return null;
         });
      } catch (RuntimeException err) {
         this.fail(err);
      }

   }

   private void isolate(Runnable action) {
      this.isolate(() -> {
         action.run();
         return null;
      });
   }

   /**
    * The previous dispatching value is saved and restored in finally, so redirect always targets
    * the innermost running sandbox and an exception cannot leave it stale.
    */
   private <T> T isolate(Supplier<T> action) {
      TutorialSandboxScreen prev = dispatching;
      dispatching = this;

      T result;
      try {
         result = TutorialIsolation.call(action);
      } finally {
         dispatching = prev;
      }

      return result;
   }

   /**
    * The toast is shown even if finishing throws.
    */
   private void fail(RuntimeException err) {
      LogUtils.getLogger().error("Guided tutorial failed; restoring the original screen", err);

      try {
         this.finish(Reason.FAILED);
      } finally {
         SystemToast.add(Minecraft.getInstance().getToasts(), new SystemToast.SystemToastId(5000L), Component.literal("Tutorial could not continue"), Component.literal("Your original screen has been restored."));
      }

   }
}

package calvobex.mixin.railways;

import java.util.List;
import java.util.Set;

import org.objectweb.asm.tree.ClassNode;
import org.spongepowered.asm.mixin.extensibility.IMixinConfigPlugin;
import org.spongepowered.asm.mixin.extensibility.IMixinInfo;

/**
 * The config plugin of the railways mixin config: its mixins target Steam 'n' Rails, a soft
 * dependency, so the whole config is switched off when that mod is not present.
 */
public class RailwaysMixinPlugin implements IMixinConfigPlugin {

    /** The class every mixin of the config targets (or is nested in); read as a resource, never loaded. */
    static final String CONDUCTOR = "com/railwayteam/railways/content/conductor/ConductorEntity.class";

    private boolean present;

    @Override
    public void onLoad(String mixinPackage) {
        present = RailwaysMixinPlugin.class.getClassLoader().getResource(CONDUCTOR) != null;
    }

    @Override
    public String getRefMapperConfig() {
        return null;
    }

    @Override
    public boolean shouldApplyMixin(String targetClassName, String mixinClassName) {
        return present;
    }

    @Override
    public void acceptTargets(Set<String> myTargets, Set<String> otherTargets) {
    }

    @Override
    public List<String> getMixins() {
        return null;
    }

    @Override
    public void preApply(String targetClassName, ClassNode targetClass, String mixinClassName, IMixinInfo mixinInfo) {
    }

    @Override
    public void postApply(String targetClassName, ClassNode targetClass, String mixinClassName, IMixinInfo mixinInfo) {
    }
}

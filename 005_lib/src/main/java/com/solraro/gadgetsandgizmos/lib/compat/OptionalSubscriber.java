/*
 * Class-level annotation, kept in class files but not visible at runtime, describing an optional
 * event subscriber: its mod id, dists, bus, and the mods it requires.
 */
package com.solraro.gadgetsandgizmos.lib.compat;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.common.EventBusSubscriber;

@Retention(RetentionPolicy.CLASS)
@Target(ElementType.TYPE)
public @interface OptionalSubscriber {
	String modid();

	Dist[] value() default {Dist.CLIENT, Dist.DEDICATED_SERVER};

	EventBusSubscriber.Bus bus() default EventBusSubscriber.Bus.GAME;

	boolean inferDependencies() default true;

	String[] requiredMods() default {};
}

/*
 * Wraps a component name as a config record that CODEC stores as a plain string. Decoding goes
 * through the constructor, so decoded names are normalized the same way as built ones.
 */
package com.solraro.gadgetsandgizmos.lib.compat.synaxis;

import com.mojang.serialization.Codec;
import com.verr1.synaxis.foundation.cimulink.core.component.ComponentConfig;

public record SynaxisNamedEventConfig(String name) implements ComponentConfig {

    public static final Codec<SynaxisNamedEventConfig> CODEC = Codec.STRING
            .xmap(SynaxisNamedEventConfig::new, SynaxisNamedEventConfig::name);

    public SynaxisNamedEventConfig {
        // Null becomes empty, whitespace is stripped, and then anything past 128 characters is
        // cut, so "  pump  " becomes "pump".
        name = name == null ? "" : name.strip();
        if (name.length() > 128) name = name.substring(0, 128);
    }

}

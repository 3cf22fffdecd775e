// Stand-in for Synaxis: the settings record of a circuit component, stored with the component, written from this project's calls; not the real API.
package com.verr1.synaxis.foundation.cimulink.core.component;

public interface ComponentConfig {
}

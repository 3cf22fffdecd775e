// Stand-in for EMI: a mod's plugin, written from this project's calls; not the real API.
package dev.emi.emi.api;

public interface EmiPlugin {
    void register(EmiRegistry registry);
}

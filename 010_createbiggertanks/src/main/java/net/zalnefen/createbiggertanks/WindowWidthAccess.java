/*
 * Exposes one method that reports whether an attempt to cycle window width succeeded.
 */
package net.zalnefen.createbiggertanks;

public interface WindowWidthAccess {
    boolean createbiggertanks$tryCycleWindowWidth();
}

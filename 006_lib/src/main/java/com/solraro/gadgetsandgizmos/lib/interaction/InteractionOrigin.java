package com.solraro.gadgetsandgizmos.lib.interaction;

/**
 * Where an interaction came from (a player's click, a controller output, a script): what dispatch
 * sites scope with InteractionContext and what handlers read back. The library only carries it;
 * its callers define the kinds of origin.
 */
public interface InteractionOrigin {
}

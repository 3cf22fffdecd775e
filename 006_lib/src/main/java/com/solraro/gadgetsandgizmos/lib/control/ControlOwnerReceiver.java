package com.solraro.gadgetsandgizmos.lib.control;

/** Receives which owner currently holds a controller. */
public interface ControlOwnerReceiver {
    /**
     * Calls carry a controller id, so one receiver can track owners of several controllers.
     */
    void setControllerOwner(String controllerId, String playerName);

    void releaseControllerOwner(String controllerId);
}

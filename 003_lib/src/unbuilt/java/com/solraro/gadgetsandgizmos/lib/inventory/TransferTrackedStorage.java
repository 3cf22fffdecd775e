/*
 * Exposes the average input and output rates a storage has measured.
 */
package com.solraro.gadgetsandgizmos.lib.inventory;

public interface TransferTrackedStorage {
    TransferMeter.Rates transferRates();
}

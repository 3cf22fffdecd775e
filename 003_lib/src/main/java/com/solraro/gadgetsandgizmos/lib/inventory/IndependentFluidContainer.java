/*
 * Declares no methods; implementing it only tags a type.
 */
package com.solraro.gadgetsandgizmos.lib.inventory;

public interface IndependentFluidContainer {}

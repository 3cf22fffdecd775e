/*
 * Operations for listing peripherals on a network and for querying or calling remote peripherals
 * by name.
 */
package com.solraro.gadgetsandgizmos.lib.script;

import java.util.List;
import java.util.Map;

public interface ScriptPeripheralNetwork {
    Map<String, String> getPeripherals();

    String peripheral(String name);

    List<String> getNamesRemote();

    boolean isPresentRemote(String name);

    Object[] getTypeRemote(String name);

    Boolean hasTypeRemote(String name, String type);

    List<String> getMethodsRemote(String name);

    Object[] callRemote(ScriptArguments args);
}

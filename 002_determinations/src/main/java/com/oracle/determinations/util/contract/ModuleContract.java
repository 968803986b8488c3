/*
 * Parses a contract document with a "version" string and an "interfaces" array into
 * ModuleContractInterface objects keyed by name. All schemas are built eagerly in the constructor,
 * so a malformed definition fails when the contract is created. getInterfaces returns them in
 * document order.
 */
package com.oracle.determinations.util.contract;

import com.oracle.determinations.util.json.JSONArray;
import com.oracle.determinations.util.json.JSONObject;

import java.io.InputStream;
import java.util.LinkedHashMap;

public final class ModuleContract {
  private final JSONObject config;
  private final String version;
  private final LinkedHashMap<String, ModuleContractInterface> interfaces;

  public ModuleContract(InputStream contractJSON) {
    this(new JSONObject(contractJSON));
  }

  public ModuleContract(JSONObject config) {
    this.config = config;
    this.version = config.getString("version");

    JSONArray jsonIfaces = config.getJSONArray("interfaces");
    // A LinkedHashMap keeps document order, and a repeated interface name replaces the earlier
    // value but keeps its first position.
    interfaces = new LinkedHashMap<>(jsonIfaces.length());
    for (int i = 0; i < jsonIfaces.length(); i++) {
      ModuleContractInterface iface = new ModuleContractInterface(jsonIfaces.getJSONObject(i));
      interfaces.put(iface.getName(), iface);
    }
  }

  public JSONObject getConfig() {
    return config;
  }

  public String getVersion() {
    return version;
  }

  public ModuleContractInterface getInterface(String name) {
    return interfaces.get(name);
  }

  public boolean hasInterface(String name) {
    return interfaces.containsKey(name);
  }

  /**
   * Builds a new array on each call, in insertion order, so changing it leaves the contract
   * unchanged.
   */
  public ModuleContractInterface[] getInterfaces() {
    ModuleContractInterface ifaces[] = new ModuleContractInterface[interfaces.size()];

    int idx = 0;
    for (ModuleContractInterface i: interfaces.values()){
      ifaces[idx++] = i;
    }

    return ifaces;
  }
}

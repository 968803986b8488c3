/*
 * Holds a map from alias to key-store string, reads and writes it as a JSON array of objects with
 * "alias" and "key" entries, and turns each entry into a KeyStore.Builder through EncoderFactory.
 * fromJSONArray and toJSONArray round-trip the map, and getKeyStoreBuilders decodes the stored
 * values.
 */
package com.oracle.determinations.util.configuration;

import com.oracle.determinations.hub.encoding.EncoderFactory;
import com.oracle.determinations.hub.encoding.HubEncodingException;
import com.oracle.determinations.util.json.JSONArray;
import com.oracle.determinations.util.json.JSONObject;

import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class RuntimeKeyStores {
  private static final Logger log = LogManager.getLogger(RuntimeKeyStores.class);

  private Map<String, String> keyStoreEntries;

  public RuntimeKeyStores(Map<String, String> keyStoreEntries) {
    this.keyStoreEntries = keyStoreEntries;
  }

  public Map<String, String> getKeyStoreEntries() {
    return this.keyStoreEntries;
  }

  /**
   * An entry whose value fails with HubEncodingException is logged and left out, so the returned
   * map can hold fewer aliases than getKeyStoreEntries.
   */
  public Map<String, KeyStore.Builder> getKeyStoreBuilders() {
    Map<String, KeyStore.Builder> builders = new HashMap<>(this.keyStoreEntries.size());
    for (Map.Entry<String, String> entry : this.keyStoreEntries.entrySet()) {
      try {
        builders.put(
                entry.getKey(),
                EncoderFactory.builderFromPrivateKeyStore(entry.getValue()));
      }
      catch (HubEncodingException e) {
        log.error("Encoding error trying to generate builder for alias '" + entry.getKey() + "'", e);
      }
    }
    return builders;
  }

  public static RuntimeKeyStores fromJSONArray(JSONArray items) {
    Map<String, String> keyStoreEntries = new HashMap<>(items.length());
    for (int idx = 0; idx < items.length(); idx++) {
      JSONObject pk = items.getJSONObject(idx);
      // A repeated alias overwrites the earlier entry, so the last key given for an alias wins.
      keyStoreEntries.put(pk.getString("alias"), pk.getString("key"));
    }
    return new RuntimeKeyStores(keyStoreEntries);
  }

  public static JSONArray toJSONArray(RuntimeKeyStores ks) {
    JSONArray arr = new JSONArray();
    // A null map, possible only through the constructor, writes an empty array.
    if (ks.keyStoreEntries != null) {
      for (Map.Entry<String, String> entry : ks.keyStoreEntries.entrySet()) {
        JSONObject k = new JSONObject()
                .put("alias", entry.getKey())
                .put("key", entry.getValue());
        arr.put(k);
      }
    }
    return arr;
  }
}

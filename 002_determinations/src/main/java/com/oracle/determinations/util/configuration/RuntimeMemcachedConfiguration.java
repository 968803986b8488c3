/*
 * Holds a memcached key prefix and server list, set through a builder whose setters ignore null,
 * so a field keeps its last non-null value or stays null if never set.
 */
package com.oracle.determinations.util.configuration;

public class RuntimeMemcachedConfiguration {
  String key_prefix;
  String server_list;
  
  public static RuntimeMemcachedConfigurationBuilder builder() {
    return new RuntimeMemcachedConfigurationBuilder();
  }
  
  public String getKeyPrefix() {
    return key_prefix;
  }
  
  public String getServerList() {
    return server_list;
  }
  
  public static class RuntimeMemcachedConfigurationBuilder {
    RuntimeMemcachedConfiguration result = new RuntimeMemcachedConfiguration();
    
    public RuntimeMemcachedConfigurationBuilder setKeyPrefix(String key_prefix) {
      if (key_prefix != null) {
        result.key_prefix = key_prefix;
      }
      return this;
    }
    
    public RuntimeMemcachedConfigurationBuilder setServerList(String server_list) {
      if (server_list != null) {
        result.server_list = server_list;
      }
      return this;
    }

    /**
     * Returns the same instance the builder keeps changing, so later setter calls on this builder
     * alter an already built configuration.
     */
    public RuntimeMemcachedConfiguration build() {
      return result;
    }
  }

}

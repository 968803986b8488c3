package oracle.adfmf.java.beans;

/**
 * Stand-in for the mobile framework's listener to changes of a bean's data providers (collections
 * shown on a page). No provider change is ever sent here, so it has no member.
 */
public interface ProviderChangeListener {
}

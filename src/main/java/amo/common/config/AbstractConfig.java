package amo.common.config;

/**
 * Settings handed to a plug-in by the program that loads it.
 */
public abstract class AbstractConfig {

    /**
     * Returns the value held under the key, or null when the key is not held.
     */
    public abstract String getValue(String key);
}

/*
 * Holds a current JSON config and an optional pending config for one settings key, and notifies
 * registered listeners when an update changes either one. updateConfigs checks that a pending
 * config is given exactly when the settings support one, then stores the pair only if it differs
 * from what is held. The getters throw until a config has been stored. Every public instance
 * method except getSettings is synchronized on the instance. Exception messages are built by
 * decodeString from a static byte table that is filled when the class loads.
 */
package com.facebook.ads.redexgen.util;

import android.support.annotation.Nullable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class AdConfigManager implements ConfigSource {
  /**
   * Filled by the static initializer before any method can run; decodeString reads slices of it.
   */
  public static byte[] encodedStrings;

  public final List<ConfigListener> listeners;
  public final ConfigSourceKey settings;

  @Nullable
  public JSONObject currentConfig;
  @Nullable
  public JSONObject pendingConfig;
  /**
   * Set to true on the first accepted change; nothing here ever sets it back to false.
   */
  public boolean configChanged;

  static {
    initTable();
  }

  public AdConfigManager(ConfigSourceKey settings) {
    this.settings = settings;
    this.listeners = new ArrayList<>();
    configChanged = false;
  }

  /**
   * Copies bytes [offset, offset + length) and subtracts key + 37 from each, wrapping in byte
   * arithmetic; for example, a stored 100 with key 0 becomes 63. A range past the end of the table
   * throws.
   */
  public static String decodeString(int offset, int length, int key) {
    byte[] b = Arrays.copyOfRange(encodedStrings, offset, offset + length);
    for (int i = 0; i < b.length; i++) {
      b[i] = (byte) (b[i] - key - 37);
    }
    return new String(b);
  }

  public static void initTable() {
    encodedStrings = new byte[]{103, -102, -109, -119, -111, -118, 69, -115, -122, -104, 69, -109, -108, 69, -117, -114, -109,
        -116, -118, -105, -107, -105, -114, -109, -103, -33, -30, -25, -32, -34, -21, -23, -21, -30, -25, -19,
        -103, -102, -74, -103, -25, -18, -27, -27, -98, -91, -100, -100, -46, -43, -38, -45, -47, -34, -36, -34,
        -43, -38, -32, -116, -87, -87, -116, -38, -31, -40, -40, -67, -16, -23, -33, -25, -32, -101, -28, -18,
        -101, -23, -22, -17, -101, -19, -32, -36, -33, -12, -34, -37, -18, -37, -102, -73, -73, -102, -24, -17,
        -26, -26, -58, -7, -14, -24, -16, -23, -92, -87, -9, -92, -24, -27, -8, -27, -92, -7, -12, -24, -27, -8,
        -23, -66, -114, -82, -82, -92, -24, -27, -8, -27, -92, -82, -82, -114, -87, -9, -114, -82, -82, -92,
        -22, -19, -14, -21, -23, -10, -12, -10, -19, -14, -8, -92, -82, -82, -114, -87, -9};
  }

  /**
   * Null-aware comparison: two nulls count as equal and one null as different; otherwise
   * JsonUtil.jsonEquals decides.
   */
  private boolean configsDiffer(
      @Nullable JSONObject config1,
      @Nullable JSONObject config2) {
    if (config1 == null) {
      return config2 != null;
    } else if (config2 == null) {
      return true;
    }
    return !JsonUtil.jsonEquals(config1, config2);
  }

  public final synchronized boolean updateConfigs(
      JSONObject currentConfig,
      @Nullable JSONObject pendingConfig) {
    // Validation runs before any state changes, so a rejected call leaves both configs and the
    // flag untouched.
    if (currentConfig == null) {
      throw new IllegalArgumentException(decodeString(86, 12, 85));
    } else if (pendingConfig == null && settings.supportsPendingConfig()) {
      throw new IllegalArgumentException(decodeString(48, 19, 71));
    } else if (pendingConfig != null && !settings.supportsPendingConfig()) {
      throw new IllegalArgumentException(decodeString(25, 19, 84));
    }
    // An update equal to the stored pair returns false without notifying anyone, so repeated
    // identical updates are cheap and silent.
    if (configsDiffer(this.currentConfig, currentConfig) ||
        configsDiffer(this.pendingConfig, pendingConfig)) {
      this.currentConfig = currentConfig;
      this.pendingConfig = pendingConfig;
      configChanged = true;
      // Listeners run while this lock is held, so a listener that calls the getters on the same
      // thread sees the new values. Another thread waits until every listener has returned.
      for (final ConfigListener listener : listeners) {
        listener.onConfigChanged();
      }
      try {
        // The formatted summary is built but not used.
        String.format(
            Locale.US,
            decodeString(98, 57, 95),
            settings,
            this.currentConfig == null
                ? decodeString(44, 4, 11)
                : this.currentConfig.toString(2),
            this.pendingConfig == null
                ? decodeString(44, 4, 11)
                : this.pendingConfig.toString(2));
      } catch (JSONException e) {
      }
      return true;
    }
    return false;
  }

  @Override
  public final synchronized void addListener(ConfigListener configListener) {
    // Duplicates are not filtered, so a listener added twice is notified twice per change.
    listeners.add(configListener);
  }

  @Override
  public final synchronized JSONObject getCurrentConfig() {
    // Throws until the first successful updateConfigs.
    if (currentConfig == null) {
      throw new IllegalStateException(decodeString(67, 19, 86));
    }
    return currentConfig;
  }

  @Override
  public final synchronized JSONObject getPendingConfig() {
    // The support check comes first, so unsupported settings always get this message even when
    // pendingConfig is null.
    if (!settings.supportsPendingConfig()) {
      throw new IllegalStateException(decodeString(0, 25, 0));
    } else if (pendingConfig == null) {
      throw new IllegalStateException(decodeString(67, 19, 86));
    }
    return pendingConfig;
  }

  @Override
  public final ConfigSourceKey getSettings() {
    return settings;
  }

  @Override
  public final synchronized boolean isConfigChanged() {
    return configChanged;
  }
}

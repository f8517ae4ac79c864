/*
 * Keeps the process-wide AdSession in an AtomicReference and gates each entry point on feature
 * flag A from AdConfig. initializeSession builds an AdSessionConfig from AdConfig values, may
 * register lifecycle callbacks, creates the session, feeds it an initial response and only then
 * publishes it. logEvent either starts a session asynchronously through LogTask, when none exists
 * and the text maps to a valid state, or hands the text to the existing session on
 * ExecutorHolder's executor through SessionTask. Touch events reach the session only after it has
 * been published.
 */
package com.facebook.ads.redexgen.util;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.view.MotionEvent;

import java.util.Arrays;
import java.util.concurrent.atomic.AtomicReference;

import javax.annotation.Nullable;
import javax.annotation.concurrent.ThreadSafe;

/**
 * Creates the shared ad session and forwards events to it.
 */
@ThreadSafe
public final class AdSessionLauncher {
  /**
   * initializeSession sets this only after the new session has processed its initial response, so
   * readers of this reference get a session that is fully set up.
   */
  public static final AtomicReference<AdSession> currentSession =
      new AtomicReference<>();

  /**
   * Forwards a touch event to the current session.
   *
   * @param activity the activity that received the event, may be null
   * @param event    The user's input of type {@link MotionEvent}.
   */
  @SuppressLint("CatchGeneralException") public static void dispatchTouchEvent(
      @Nullable Activity activity,
      MotionEvent event) {
    try {
      int i = 1;
      // With flag A off the event is ignored; any failure, including one from the flag lookup, is
      // logged without a context instead of being thrown.
      if (!AdConfig.isFeatureAEnabled(activity)) {
        i = 0;
      }
      if (i != 1) {
        return;
      }

      final AdSession session = currentSession.get();
      if (session != null) {
        session.onTouchEvent(event);
      }
    } catch (Throwable e) {
      AdLogger3.logWithoutContext(
          decode(20, 7, 53),
          LogLevel.ERROR,
          new AdLogError(e));
    }
  }

  public static void registerLifecycleCallback(Context context) {
    // Only an Application context leads to registration; any other Context returns without effect.
    if (!(context instanceof Application)) {
      return;
    }
    ActivityTracker.addLifecycleListener(new LifecycleCallback());
  }

  public static void logAsync(
      AdContext2 adContext,
      @Nullable String encodeString) {
    // Runs on the shared executor, so the caller returns before LogTask does any work.
    ExecutorHolder.EXECUTOR.execute(
        new LogTask(adContext, encodeString));
  }

  @SuppressLint("CatchGeneralException") public static void logEvent(
      AdContext2 adContext,
      String eventName) {
    // Flag A off returns at once. With no session, text that AdUtils.toSessionState maps to a
    // valid state goes to logAsync and the method returns; otherwise the text goes to the current
    // session on the executor, and if there is still no session it is dropped.
    int state = 1;
    AdSession session = null;
    while (true) {
      switch (state) {
        case 1:
          int i = 1;
          if (!AdConfig.isFeatureAEnabled(adContext)) {
            i = 0;
          }
          if (i == 1) {
            state = 2;
            break;
          } else {
            return;
          }
        case 2:
          if (currentSession.get() == null) {
            state = 3;
            break;
          } else {
            state = 4;
            break;
          }
        case 3:
          // Without a session, a valid state string starts one asynchronously
          if (AdUtils.isValid(AdUtils.toSessionState((String) eventName))) {
            logAsync(adContext, (String) eventName);
            return;
          }
          state = 4;
          break;
        case 4:
          session = currentSession.get();
          if (session != null) {
            ExecutorHolder.EXECUTOR.execute(
                new SessionTask(session, (String) eventName));
          }
          return;
        default:
          break;
      }
    }
  }

  public static void initialize(
      AdContext2 adContext,
      String encodeString) {
    initializeSession(adContext, encodeString);
  }

  @SuppressLint("CatchGeneralException")
  public static synchronized void initializeSession(
      AdContext2 adContext,
      @Nullable String encodeString) {
    try {
      // The class lock and the null check allow at most one session to be created here; once one
      // is published, later calls do nothing, even when they carry a new response string.
      if (currentSession.get() == null &&
          AdConfig.isFeatureAEnabled(adContext)) {
        EventSink eventLogger = new AdEventLogger(adContext);
        SignalCollector signalCollector = new SignalCollector(adContext);
        // Values are read from AdConfig at call time, so later setting changes do not reach this
        // session's config; debug is always enabled and the SDK version string is decoded.
        AdSessionConfig adSessionConfig =
            new AdConfigBuilder()
                .setDebugEnabled(true)
                .setBatchSize(AdConfig.getIntConfigC(adContext))
                .setFlushInterval(AdConfig.getIntConfigA(adContext))
                .setMaxRetries(AdConfig.getIntConfigB(adContext))
                .setTimeoutMs(AdConfig.getIntConfigE(adContext))
                .setIntConfigs(AdConfig.newIntMap())
                .setEventLogger(eventLogger)
                .setSignals(signalCollector.collect())
                .setRatio(AdConfig.getDoubleConfigB(adContext))
                .setAdType(AdType.DEFAULT)
                .setStringConfig(AdConfig.getStringConfigA(adContext))
                .setStringConfigs(AdConfig.getStringConfigMap(adContext))
                .setLimit(AdConfig.getIntConfigD(adContext))
                .setBuildClass(Build.class)
                .setScale(AdConfig.getFloatConfig(adContext))
                .setDeadlineMs(AdConfig.getLongConfigB(adContext))
                .setRetryCount(AdConfig.getLongConfigA(adContext))
                .setSignalCollector(signalCollector)
                .setSdkVersion(decode(0, 20, 123))
                .build();
        // Lifecycle callbacks are registered only when flag B is on as well.
        if (AdConfig.isFeatureBEnabled(adContext)) {
          registerLifecycleCallback(adContext.getApplicationContext());
        }
        AdSession session =
            new AdSession(
                adContext,
                adSessionConfig,
                AdConfig.getSessionState(adContext));
        if (encodeString != null) {
          // The initial response is processed before publication, so its state and events apply
          // before any touch or logEvent call can reach the session.
          session.handleResponse(encodeString);
        }
        currentSession.set(session);
      }
    } catch (Throwable e) {
      // Any throwable during setup is logged at ERROR against adContext and swallowed; because
      // currentSession is set last, it stays null and a later call can try again.
      AdLogger3.log(
          adContext,
          decode(20, 7, 53),
          LogLevel.ERROR,
          new AdLogError(e));
    }
  }

  public static byte[] encodedStrings;
  static {
    initEncodedStrings();
  }

  public static String decode(int offset, int length, int key) {
    final byte[] bytes = Arrays.copyOfRange(encodedStrings, offset, offset + length);
    for (int index = 0; index < bytes.length; index++) {
      // Each byte is shifted down by the key plus 61 and cast back to a byte.
      bytes[index] = (byte) ((bytes[index] - key) - 61);
    }
    return new String(bytes);
  }

  public static void initEncodedStrings() {
    encodedStrings = new byte[]{25, 45, 28, 33, 29, 38, 27, 29, 23, 38, 29, 44, 47, 39,
        42, 35, -26, 28, 29, 48, -39, -41, -32, -41, -28, -37, -43};
  }
}

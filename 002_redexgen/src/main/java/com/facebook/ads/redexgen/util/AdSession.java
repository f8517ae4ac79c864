/*
 * Holds one ad session. The constructor builds an event sender and, for a valid initial state,
 * startSession creates the touch recorder, the impression tracker and the viewability monitor
 * once. Touch events go to the monitor after it exists. handleResponse parses a JSON response,
 * lets updateState apply a new session state, and passes each named event through dispatchEvent to
 * the event sender. currentState is static and shared by every instance, and the monitor reference
 * serves as the started flag.
 */
package com.facebook.ads.redexgen.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.MotionEvent;

import java.util.Arrays;
import java.util.concurrent.atomic.AtomicReference;

import javax.annotation.concurrent.ThreadSafe;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("StaticFieldLeak")
@ThreadSafe
public final class AdSession {
  public final Context appContext;
  public final AdSessionConfig config;
  /**
   * Static, and written by both startSession and updateState, so the most recent write from any
   * session replaces the shared state.
   */
  public static SessionState currentState;
  public ImpressionTracker impressionTracker;

  /**
   * Null until startSession finishes; a non-null value means the session has started, which
   * startSession, onTouchEvent and dispatchEvent all check.
   */
  public final AtomicReference<ViewabilityMonitor>
      viewabilityMonitor = new AtomicReference<>();
  public final AtomicReference<TouchRecorder>
      touchRecorder = new AtomicReference<>();

  public SessionEventSender eventSender;
  public static final AtomicReference<AdSession>
      instance = new AtomicReference<>();

  /**
   * Creates the session and starts it when the given state is valid.
   *
   * @param context the context the session runs in
   */
  public AdSession(
      Context context,
      AdSessionConfig config,
      SessionState sessionState) {
    this.appContext = context;
    this.config = config;
    this.eventSender = new SessionEventSender(appContext, config);
    // The unlocked check here is repeated inside the synchronized startSession, so a second start
    // attempt returns without rebuilding anything.
    if (viewabilityMonitor.get() == null
        && AdUtils.isValid(sessionState)) {
      startSession(sessionState);
    }
  }

  private synchronized void startSession(SessionState sessionState) {
    ViewabilityMonitor vrms =
        viewabilityMonitor.get();
    if (vrms != null) {
      return;
    }
    // The config's handler is installed globally before anything is created, so later
    // AdLogger.logError calls go to it.
    AdLogger.setLogger(config.getErrorHandler());
    TouchRecorder recorder =
        new TouchRecorder(config, eventSender);
    touchRecorder.set(recorder);
    impressionTracker = new ImpressionTracker();
    impressionTracker.setTouchRecorder(recorder);
    // The recorder gets the state only when the sender is enabled and the state is valid;
    // currentState and the tracker receive it either way.
    int shouldSetSessionState = 0;
    if (eventSender.isEnabled() &&
        AdUtils.isValid(sessionState)) {
      shouldSetSessionState = 1;
    }
    if (shouldSetSessionState == 1) {
      recorder.setSessionState(sessionState);
    }
    currentState = sessionState;
    impressionTracker.updateState(sessionState);
    // Set last, so the started flag turns on only after the recorder and the tracker exist.
    viewabilityMonitor.set(
        ViewabilityMonitor.create(appContext, config));
  }

  /**
   * Called to log touch events to later on include with interactions.
   *
   * @param motionEvent The dispatched action event.
   */
  @SuppressLint("CatchGeneralException")
  public final void onTouchEvent(MotionEvent motionEvent) {
    try {
      // Before start there is no monitor and the event is dropped; any throwable from the monitor
      // goes to AdLogger instead of the caller.
      if (viewabilityMonitor.get() != null) {
        viewabilityMonitor.get().onTouchEvent(
            motionEvent);
        return;
      }
      return;
    } catch (Throwable e) {
      AdLogger.logError(e);
    }
  }

  private boolean updateState(SessionState sessionState) {
    // A valid state first calls startSession, which does nothing once started; then an equal
    // currentState returns false, while a different one is stored, passed to the tracker if
    // present, and returns true. With currentState A, an incoming B returns true and an incoming A
    // returns false.
    boolean hasChangedState = false;
    int state = 1;
    while (true) {
      switch (state) {
        case 1:
          boolean validState = AdUtils.isValid(sessionState);
          if (validState) {
            state = 2;
            break;
          }
          state = 3;
          break;
        case 2:
          startSession(sessionState);
          state = 3;
          break;
        case 3:
          if (sessionState.equals(currentState)) {
            state = 4;
            break;
          }
          state = 6;
          break;
        case 4:
          return hasChangedState;
        case 5:
          return hasChangedState;
        case 6:
          currentState = sessionState;
          if (impressionTracker != null) {
            state = 7;
            break;
          } else {
            state = 8;
            break;
          }
        case 7:
          impressionTracker.updateState(sessionState);
          state = 8;
          break;
        case 8:
          hasChangedState = true;
          state = 5;
          break;
      }
    }
  }

  private boolean dispatchEvent(
      String encodeString,
      EventPriority priority) {
    // Returns false when currentState is invalid or the session has not started; otherwise it
    // sends the event to INTERNAL with currentState and returns true, even when eventSender is
    // null.
    int state = 1;
    boolean isDispatched = false;
    while (true) {
      switch (state) {
        case 1:
          boolean validState = AdUtils.isValid(currentState);
          if (validState) {
            state = 2;
            break;
          }
          state = 3;
          break;
        case 2:
          state = viewabilityMonitor.get() == null ? 3 : 5;
          break;
        case 3:
          isDispatched = false;
          state = 4;
          break;
        case 4:
          return isDispatched;
        case 5:
          if (eventSender != null) {
            state = 6;
            break;
          }
          state = 7;
          break;
        case 6:
          eventSender.sendEvent(
              EventDestination.INTERNAL,
              currentState,
              encodeString,
              priority);
          state = 7;
          break;
        case 7:
          isDispatched = true;
          state = 4;
          break;
      }
    }
  }

  /**
   * Handles a response that may carry a new session state and events to
   * dispatch.
   *
   * @param encodeString The JSON response string.
   * @return whether the state changed or any event was dispatched
   */
  @SuppressLint("CatchGeneralException")
  public final synchronized boolean handleResponse(
      String encodeString) {
    boolean isDispatched = false;
    // Null or empty input returns false without parsing.
    if (encodeString == null
        || encodeString.isEmpty()) {
      return false;
    }
    try {
      final JSONObject root = new JSONObject(encodeString);
      JSONObject responseObject =
          root.getJSONObject(decode(7, 2, 3));
      if (responseObject == null) {
        return false;
      }

      // The state field is optional; when present, whether it changed the state is OR-ed into the
      // result.
      if (responseObject.has(decode(0, 2, 71))) {
        isDispatched |=
            updateState(
                SessionState.fromInt(
                    responseObject.getInt(decode(0, 2, 71))));
      }
      final JSONArray jsonEvents =
          responseObject.getJSONArray(decode(2, 2, 70));
      EventPriority priority;
      // Priority is optional and defaults to NORMAL; one priority applies to every event in the
      // array.
      if (responseObject.has(decode(4, 3, 42))) {
        priority =
            EventPriority.fromInt(
                responseObject.getInt(decode(4, 3, 42)));
      } else {
        priority = EventPriority.NORMAL;
      }
      // Elements without the name key or with an empty name are skipped; each named event is
      // recorded through AdUtils.recordEvent before dispatch, so it is recorded even when dispatch
      // returns false, and a parse error on one element stops the loop but keeps earlier results.
      for (int i = 0; i < jsonEvents.length(); i++) {
        final JSONObject jsonEvent = jsonEvents.getJSONObject(i);
        if (jsonEvent.has(decode(9, 2, 61))) {
          String eventName = jsonEvent.getString(decode(9, 2, 61));
          if (eventName != null && !eventName.isEmpty()) {
            AdUtils.recordEvent(
                config,
                AnalyticsConstants.EVENT_SOURCE.getValue(),
                eventName);
            isDispatched |= dispatchEvent(eventName, priority);
          }
        }
      }

    } catch (JSONException ignored) {
      // Squelch exceptions
    } catch (Throwable e) {
      AdLogger.logError(e);
    }
    return isDispatched;
  }

  public static byte[] encodedStrings;
  static {
    initEncodedStrings();
  }

  public static String decode(int offset, int length, int key) {
    final byte[] bytes = Arrays.copyOfRange(encodedStrings, offset, offset + length);
    for (int index = 0; index < bytes.length; index++) {
      // Each byte is XORed with the key and then with 110.
      bytes[index] = (byte) ((bytes[index] ^ key) ^ 110);
    }
    return new String(bytes);
  }

  public static void initEncodedStrings() {
    encodedStrings = new byte[]{91, 93, 75, 64, 55, 40, 52, 15, 9, 58, 55};
  }
}

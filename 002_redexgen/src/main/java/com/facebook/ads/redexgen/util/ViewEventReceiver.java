/*
 * Broadcast receiver that links local broadcasts to one ad container. register subscribes to three
 * actions, each a decoded prefix followed by the container's unique id. onReceive splits the
 * action at a separator, ignores other ids, and turns each event into listener callbacks, progress
 * updates or closing the container. The playing flag is set by play events and cleared by pause
 * events, and it decides whether progress events show full progress or the reported value. Events
 * arrive only between register and unregister.
 */
package com.facebook.ads.redexgen.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import java.io.Serializable;
import java.util.Arrays;

public final class ViewEventReceiver extends BroadcastReceiver {
    public static byte[] encodedStrings;
    /**
     * True after a PlayEvent and false after a PauseEvent; a StopEvent leaves it unchanged.
     */
    public boolean playing = false;
    public AdContainer adContainer;
    public Context context;

    public ViewEventReceiver(AdContainer adContainer, Context context) {
        this.adContainer = adContainer;
        this.context = context;
    }

    // Decodes a string from the encoded byte table.
    public static String decode(int offset, int length, int key) {
        byte[] bytes = Arrays.copyOfRange(encodedStrings, offset, length + offset);
        for (int i = 0; i < bytes.length; i++) {
            // Each byte is lowered by key plus 48 and narrowed back to a byte.
            bytes[i] = (byte) ((bytes[i] - key) - 48);
        }
        return new String(bytes);
    }

    public static void initStrings() {
        encodedStrings = new byte[]{-25, -13, -15, -78, -22, -27, -25, -23, -26, -13, -13, -17, -78, -27, -24, -9, -78, -19, -14, -8, -23, -10, -9, -8, -19, -8, -19, -27, -16, -78, -24, -19, -9, -12, -16, -27, -3, -23, -24, -59, -72, -77, -76, -66, -104, -67, -61, -76, -63, -62, -61, -72, -61, -80, -69, -108, -59, -76, -67, -61, 30, 17, 12, 13, 23, -15, 22, 28, 13, 26, 27, 28, 17, 28, 9, 20, -19, 30, 13, 22, 28, -30, -20, -31, -18, -30, -21, -18, -23, -65, -16, -35, -65, -24, -27, -33, -25, -74, -93, -81, -83, 110, -90, -95, -93, -91, -94, -81, -81, -85, 110, -95, -92, -77, 110, -87, -82, -76, -91, -78, -77, -76, -87, -76, -87, -95, -84, 110, -92, -87, -77, -80, -84, -95, -71, -91, -92, 122, -119, 17, 6, 19, 7, 16, 19, 14, -28, 21, 2, -28, 13, 10, 4, 12, -82, -65, -82, -73, -67};
    }

    static {
        // Runs once when the class loads, so the table exists before register or onReceive call
        // decode.
        initStrings();
    }

    public final void register() {
        IntentFilter intentFilter = new IntentFilter();
        // Appending the unique id ties each action to this container, so broadcasts meant for
        // other containers do not match the filter.
        intentFilter.addAction(decode(98, 40, 16) + this.adContainer.getUniqueId());
        intentFilter.addAction(decode(60, 22, 120) + this.adContainer.getUniqueId());
        intentFilter.addAction(decode(82, 16, 76) + this.adContainer.getUniqueId());
        LocalBroadcaster.getInstance(this.context).registerReceiver(this, intentFilter);
    }

    public final void unregister() {
        try {
            // Any exception from unregistering is swallowed, so callers need not track whether
            // registration happened.
            LocalBroadcaster.getInstance(this.context).unregisterReceiver(this);
        } catch (Exception e) {
        }
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        // The action carries the container's unique id after a separator.
        String[] split = intent.getAction().split(decode(138, 1, 31));
        // Handling stops unless the split gives exactly two parts and the second equals this
        // container's id; an action with no separator gives one part.
        if (split.length != 2 || !split[1].equals(this.adContainer.getUniqueId())) {
            return;
        }
        if (split[0].equals(decode(0, 39, 84))) {
            // Each listener call is skipped when no listener is set; the container itself is not
            // changed on this path.
            if (this.adContainer.getListener() != null) {
                this.adContainer.getListener().onStarted();
                this.adContainer.getListener().onStateChanged();
            }
        } else if (split[0].equals(decode(39, 21, 31))) {
            // The event object travels as a serializable extra, and its class picks the branch; a
            // null extra or an unmatched type changes nothing.
            Serializable serializableExtra = intent.getSerializableExtra(decode(154, 5, 25));
            if (serializableExtra instanceof ProgressEvent) {
                if (this.adContainer.getListener() != null) {
                    this.adContainer.getListener().onProgress();
                    this.adContainer.getListener().onStateChanged();
                }
                // While playing, progress is fixed at 1 instead of the reported value; both paths
                // then show the container in VISIBLE mode.
                if (this.playing) {
                    this.adContainer.setProgress(1);
                    this.adContainer.setVisibility(0);
                    this.adContainer.setViewMode(ViewMode.VISIBLE);
                    return;
                }
                this.adContainer.setProgress(((ProgressEvent) serializableExtra).getProgress());
                this.adContainer.setVisibility(0);
                this.adContainer.setViewMode(ViewMode.VISIBLE);
            } else if (serializableExtra instanceof ImpressionEvent) {
                if (this.adContainer.getListener() != null) {
                    this.adContainer.getListener().onImpression();
                }
            } else if (serializableExtra instanceof ErrorEvent) {
                if (this.adContainer.getListener() != null) {
                    this.adContainer.getListener().onError();
                }
            } else if (serializableExtra instanceof PlayEvent) {
                if (this.adContainer.getListener() != null) {
                    this.adContainer.getListener().onPlay();
                }
                // Set after the callback, so later progress events take the fixed-progress path
                // until a PauseEvent.
                this.playing = true;
            } else if (serializableExtra instanceof PauseEvent) {
                if (this.adContainer.getListener() != null) {
                    this.adContainer.getListener().onPauseEvent();
                }
                this.playing = false;
            } else if ((serializableExtra instanceof StopEvent) && this.adContainer.getListener() != null) {
                this.adContainer.getListener().onPause();
            }
        } else if (split[0].equals(decode(139, 15, 113))) {
            // The close action closes the container whether or not a listener is set.
            this.adContainer.close();
        }
    }
}

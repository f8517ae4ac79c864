/*
 * Turns the URL items offered by a UrlSource into queued events on a UrlEventQueue. The
 * constructor subscribes an observer to the source, builds the queue from the tracking context and
 * dispatches the current items once. refreshUrls lets other code run the pass again. Each pass
 * walks the items with a small state machine and routes request, tracking and signal items to
 * their own enqueue paths. It ends by registering a callback on the queue.
 */
package com.facebook.ads.redexgen.util;

import java.util.Arrays;
import java.util.Iterator;
import java.util.Locale;

public final class UrlActionDispatcher implements UrlActionCallback {
    public static final String TAG;
    public final UrlSource urlSource;
    public final UrlEventQueue dispatcher;

    public UrlActionDispatcher(final UrlSource urlSource, final AdContext2 tracking) {
        final UrlActionDispatcher This = this;
        this.urlSource = urlSource;
        This.urlSource.addListener(new UrlSourceObserver(this));
        this.dispatcher = new UrlEventQueue(tracking);
        dispatchUrls();
    }

    private void dispatchUrls() {
        final UrlActionDispatcher This = this;
        String.format(Locale.US, decodeString(63, 20, 125), This.urlSource.getUrls().size());
        final Iterator iterator = This.urlSource.getUrls().iterator();
        // States: 2 tests for another item, 3 takes it and branches on its type, 4, 5 and 6
        // enqueue tracking, signal and request items, and 7 registers the callback and leaves;
        // every enqueue state returns to 2.
        int state = 2;
        UrlItem url = null;
        while (true) {
            switch (state) {
                case 2: {
                    state = (iterator.hasNext() ? 3 : 7);
                    continue;
                }
                case 3: {
                    url = (UrlItem) iterator.next();
                    switch (url.getType()) {
                        case REQUEST: {
                            state = 6;
                            continue;
                        }
                        case TRACKING: {
                            state = 4;
                            continue;
                        }
                        case SIGNAL: {
                            state = 5;
                            continue;
                        }
                        // Types without a case are skipped and nothing is enqueued for them.
                        default: {
                            state = 2;
                            continue;
                        }
                    }
                }
                case 4: {
                    This.queueTrackingUrl(url.getUrl());
                    state = 2;
                    continue;
                }
                case 5: {
                    This.queueSignalUrl(url.getUrl());
                    state = 2;
                    continue;
                }
                case 6: {
                    This.queueRequestUrl(url.getUrl());
                    state = 2;
                    continue;
                }
                case 7: {
                    // Runs once at the end of every pass, including a pass over an empty source,
                    // with the same two decoded parameters that each event carries.
                    This.dispatcher.registerCallback(new UrlEventCallback(This), new UrlEventParams(decodeString(7, 36, 78), decodeString(0, 7, 125)));
                    return;
                }
            }
        }
    }

    private void queueRequestUrl(final String url) {
        final UrlActionDispatcher This = this;
        String.format(Locale.US, decodeString(91, 20, 82), url);
        // Both numeric fields are -1; request items are the only ones that become AdEventData
        // rather than UrlTrackingEvent.
        final AdEventData adEventData = new AdEventData(url, -1, -1, decodeString(7, 36, 78), decodeString(0, 7, 125));
        adEventData.sourceName = decodeString(83, 8, 67);
        This.dispatcher.enqueueAdEvent(adEventData);
    }

    private void queueSignalUrl(final String url) {
        final UrlActionDispatcher This = this;
        String.format(Locale.US, decodeString(43, 20, 0), url);
        final UrlTrackingEvent trackingEvent = new UrlTrackingEvent(url, decodeString(7, 36, 78), decodeString(0, 7, 125));
        // Signal events are marked non-persistent and go through the no-retry enqueue path, unlike
        // tracking events.
        trackingEvent.persistent = false;
        trackingEvent.sourceName = decodeString(83, 8, 67);
        This.dispatcher.enqueueUrlEventNoRetry(trackingEvent);
    }

    private void queueTrackingUrl(final String url) {
        final UrlActionDispatcher This = this;
        String.format(Locale.US, decodeString(111, 21, 80), url);
        final UrlTrackingEvent trackingEvent = new UrlTrackingEvent(url, decodeString(7, 36, 78), decodeString(0, 7, 125));
        // Tracking events are marked persistent and use the ordinary enqueue path.
        trackingEvent.persistent = true;
        trackingEvent.sourceName = decodeString(83, 8, 67);
        This.dispatcher.enqueueUrlEvent(trackingEvent);
    }

    static {
        initEncodedBytes();
        TAG = UrlActionDispatcher.class.getSimpleName();
    }

    public static byte[] encodedBytes;

    public static void initEncodedBytes() {
        encodedBytes = new byte[] {10, 3, 0, 3, 4, 12, 3, -54, -103, -52, -52, -100, -99, -102, -102, -109, -56, -98, -103, -104,
                -109, -105, -105, -53, -97, -109, -57, -104, -57, -103, -109, -104, -57, -104, -57, -53, -104, -54, -56,
                -55, -55, -53, -102, 104, -118, 125, -124, -121, 121, 124, -127, -122, 127, 56, -114, -127, 124, 125,
                -121, 82, 56, 61, -117, -27, 7, -6, 1, 4, -10, -7, -2, 3, -4, -75, -70, -7, -75, -10, 8, 8, -6, 9, 8,
                -53, -51, -64, -63, -64, -49, -66, -61, -70, -36, -49, -42, -39, -53, -50, -45, -40, -47, -118, -45,
                -41, -53, -47, -49, -92, -118, -113, -35, -72, -38, -51, -44, -41, -55, -52, -47, -42, -49, -120, -43,
                -55, -38, -45, -35, -40, -94, -120, -115, -37};
    }

    public static String decodeString(final int start, final int len, final int key) {
        byte[] decodedText = Arrays.copyOfRange(UrlActionDispatcher.encodedBytes, start, start + len);
        // Subtracts key + 24 from every byte, wrapping within the signed byte range.
        for (int idx = 0; idx < decodedText.length; ++idx) decodedText[idx] -= key + 24;
        return new String(decodedText);
    }

    /**
     * Static entry point for code outside the class, since dispatchUrls is private; each call
     * enqueues every current item again and registers another callback.
     */
    public static void refreshUrls(final UrlActionDispatcher dispatcher) {
        dispatcher.dispatchUrls();
    }
}

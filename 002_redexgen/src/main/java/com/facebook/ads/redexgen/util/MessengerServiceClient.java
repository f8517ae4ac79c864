/*
 * Makes one request to a separate Android service over a Messenger binding. bind() sends an
 * explicit Intent with a MessengerServiceConnection that holds this client. When the service
 * connects, that connection reads and writes this object's state through the static accessors and
 * sends a bundle built from primaryData and secondaryData. Once the class is loaded, the byte
 * table supplies the component name, the bundle keys and the log tag.
 */
package com.facebook.ads.redexgen.util;

import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Messenger;

import java.util.Arrays;

public final class MessengerServiceClient {
    public static byte[] encodedBytes;
    /**
     * Set when the service connects and cleared when it disconnects, so it is null before bind()
     * completes.
     */
    public Messenger messenger;
    /**
     * Changed only through setBound by the connection callbacks. This class never reads it.
     */
    public boolean bound = false;
    public final ServiceConnection serviceConnection;
    public final AdContext context;
    public final String primaryData;
    public final String secondaryData;

    // Decodes a string stored as a slice of the byte table.
    public static String decode(int i, int i2, int i3) {
        byte[] copyOfRange = Arrays.copyOfRange(encodedBytes, i, i + i2);
        for (int i4 = 0; i4 < copyOfRange.length; i4++) {
            copyOfRange[i4] = (byte) (copyOfRange[i4] ^ i3 ^ 111);
        }
        return new String(copyOfRange);
    }

    public static void initEncodedBytes() {
        encodedBytes = new byte[]{28, 13, 30, 13, 1, 19, 30, 9, 29, 25, 9, 31, 24, 19, 5, 8, 93, 76, 95, 76, 64, 82, 76, 67, 82, 88, 88, 68, 73, 5, 7, 12, 7, 16, 11, 1, 14, 31, 12, 31, 19, 1, 14, 12, 17, 10, 17, 29, 17, 18, 1, 8, 27, 12, 13, 23, 17, 16, 69, 73, 75, 8, 64, 71, 69, 67, 68, 73, 73, 77, 8, 71, 83, 66, 79, 67, 72, 69, 67, 72, 67, 82, 81, 73, 84, 77, 8, 103, 83, 66, 79, 67, 72, 69, 67, 104, 67, 82, 81, 73, 84, 77, 117, 67, 84, 80, 79, 69, 67, 34, 46, 44, 111, 39, 32, 34, 36, 35, 46, 46, 42, 111, 42, 32, 53, 32, 47, 32};
    }

    public MessengerServiceClient(AdContext adContext, String primaryData, String secondaryData) {
        // The connection keeps a reference back to this client, so each client has its own
        // connection object.
        this.serviceConnection = new MessengerServiceConnection(this);
        this.context = adContext;
        this.primaryData = primaryData;
        this.secondaryData = secondaryData;
    }

    /**
     * The bundle holds a fixed integer 1 and the two strings given to the constructor, each under
     * its own key.
     */
    private Bundle buildRequestBundle() {
        Bundle bundle = new Bundle();
        bundle.putInt(decode(36, 22, 49), 1);
        bundle.putString(decode(16, 13, 98), this.secondaryData);
        bundle.putString(decode(0, 16, 35), this.primaryData);
        return bundle;
    }

    /**
     * This static accessor and the others below it let MessengerServiceConnection reach private
     * state and the private bundle builder.
     */
    public static Bundle getRequestBundle(MessengerServiceClient messengerServiceClient) {
        return messengerServiceClient.buildRequestBundle();
    }

    public static Messenger getMessenger(MessengerServiceClient messengerServiceClient) {
        return messengerServiceClient.messenger;
    }

    /**
     * Returns the value it stored so a caller can assign and use it in one expression.
     */
    public static Messenger setMessenger(MessengerServiceClient messengerServiceClient, Messenger messenger) {
        messengerServiceClient.messenger = messenger;
        return messenger;
    }

    public static AdContext getAdContext(MessengerServiceClient messengerServiceClient) {
        return messengerServiceClient.context;
    }

    public static boolean setBound(MessengerServiceClient messengerServiceClient, boolean z) {
        messengerServiceClient.bound = z;
        return z;
    }

    public final void bind() {
        Intent intent = new Intent();
        // An explicit package and class name, so only that one component is bound.
        intent.setClassName(decode(109, 19, 46), decode(58, 51, 73));
        try {
            // Flag 1 is Context.BIND_AUTO_CREATE, which starts the service if it is not running. A
            // false result still registers the connection, so it is unbound at once.
            if (!this.context.bindService(intent, this.serviceConnection, 1)) {
                this.context.unbindService(this.serviceConnection);
            }
        } catch (Exception e) {
            // Bind failures such as a SecurityException are reported and not rethrown, so callers
            // never see them.
            AdLogger3.report(this.context, decode(29, 7, 13), LogLevel.SERVICE_BIND_ERROR, new AdLogError(e));
        }
    }

    static {
        // Static initializers run before any instance exists, so the table is ready before bind()
        // or the bundle builder calls decode.
        initEncodedBytes();
    }
}

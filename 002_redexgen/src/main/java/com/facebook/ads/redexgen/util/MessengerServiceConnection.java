/*
 * Handles the binding callbacks for MessengerServiceClient. On connect it marks the client bound,
 * stores a Messenger and sends exactly one message carrying the client's request bundle. It then
 * unbinds at once, so each bind() call leads to a single send. On disconnect it unbinds again if
 * it can and resets the client's state.
 */
package com.facebook.ads.redexgen.util;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import java.util.Arrays;

public final class MessengerServiceConnection implements ServiceConnection {
    public static byte[] encodedBytes;
    public final MessengerServiceClient client;

    // Decodes a string stored as a slice of the byte table.
    public static String decode(int i, int i2, int i3) {
        byte[] copyOfRange = Arrays.copyOfRange(encodedBytes, i, i + i2);
        for (int i4 = 0; i4 < copyOfRange.length; i4++) {
            // The key is subtracted rather than XORed. The result is narrowed back to a byte, so
            // values wrap around.
            copyOfRange[i4] = (byte) ((copyOfRange[i4] - i3) - 95);
        }
        return new String(copyOfRange);
    }

    public static void initEncodedBytes() {
        encodedBytes = new byte[]{7, 5, 14, 5, 18, 9, 3};
    }

    public MessengerServiceConnection(MessengerServiceClient messengerServiceClient) {
        this.client = messengerServiceClient;
    }

    // Sends a single request message, then unbinds.
    @Override // android.content.ServiceConnection
    public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
        MessengerServiceClient.setBound(this.client, true);
        MessengerServiceClient.setMessenger(this.client, new Messenger(iBinder));
        // The message has what = 1 and no target Handler. The receiving service tells requests
        // apart by that code.
        Message obtain = Message.obtain(null, 1);
        obtain.setData(MessengerServiceClient.getRequestBundle(this.client));
        try {
            MessengerServiceClient.getMessenger(this.client).send(obtain);
        } catch (RemoteException e) {
            // A failed send is only logged. The code still goes on to unbind, so the binding is
            // never left open.
            AdLogger3.report(MessengerServiceClient.getAdContext(this.client), decode(0, 7, 65), LogLevel.MESSENGER_SEND_ERROR, new AdLogError(e));
        }
        // Unbinding here makes the connection one-shot, and a later bind() needs a new request.
        MessengerServiceClient.getAdContext(this.client).unbindService(this);
    }

    @Override // android.content.ServiceConnection
    public final void onServiceDisconnected(ComponentName componentName) {
        // The connection may already have been unbound in onServiceConnected, and unbinding twice
        // throws IllegalArgumentException, which is ignored.
        try {
            MessengerServiceClient.getAdContext(this.client).unbindService(this);
        } catch (IllegalArgumentException unused) {
        }
        // Clearing the messenger stops a stale binder from being reused after the service goes
        // away.
        MessengerServiceClient.setMessenger(this.client, null);
        MessengerServiceClient.setBound(this.client, false);
    }

    static {
        initEncodedBytes();
    }
}

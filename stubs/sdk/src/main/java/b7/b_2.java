// Stand-in for FingerprintJS Android (com.fingerprintjs.android.fingerprint, not served by any registry),
// under the obfuscated names the app calls: DeviceIdResult.
package b7;

public final class b_2 {

    private final String deviceId;

    b_2(String deviceId) {
        this.deviceId = deviceId;
    }

    /** getDeviceId(). */
    public String a() {
        return deviceId;
    }
}

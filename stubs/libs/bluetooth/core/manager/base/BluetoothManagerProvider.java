// Stand-in for the ZK-style BLE door-controller SDK's manager factory (not served anywhere): it makes
// the BLE manager once, as the app's vendored BluetoothManagerBLE, and hands that same one out again.
package bluetooth.core.manager.base;

import android.content.Context;

import com.ixririx.pruksa.doorAccessBt.BluetoothManagerBLE;

public final class BluetoothManagerProvider {
    /** The manager type of Bluetooth Low Energy door controllers. */
    public static final int TYPE_BLE = 40;

    private static BluetoothManagerBLE bleManager;

    private BluetoothManagerProvider() {
    }

    public static synchronized Object getManager(Context context, int type) {
        if (type != TYPE_BLE) {
            throw new IllegalArgumentException("unsupported Bluetooth manager type " + type);
        }
        if (bleManager == null) {
            bleManager = new BluetoothManagerBLE(context.getApplicationContext());
        }
        return bleManager;
    }

    /** The BLE manager made by getManager, or null before that. */
    public static synchronized BluetoothManagerBLE getBleManager() {
        return bleManager;
    }
}

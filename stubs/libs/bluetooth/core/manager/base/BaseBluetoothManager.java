// Stand-in for the ZK-style BLE door-controller SDK's base manager (not served anywhere): the BLE and
// SPP managers the app vendored extend it. It holds the context; a manager with no connected device
// has no address.
package bluetooth.core.manager.base;

import android.content.Context;

public abstract class BaseBluetoothManager {
    protected final Context context;

    protected BaseBluetoothManager(Context context) {
        this.context = context;
    }

    public String getAddress() {
        return null;
    }
}

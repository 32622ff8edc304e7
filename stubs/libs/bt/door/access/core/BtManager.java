// Stand-in for the ZK-style BLE door-controller SDK's access manager (not served anywhere). The app
// never sets one up (getInstance stays null, so its devices count as not accessible); once one
// exists, it grants no access, as it holds no access rights.
package bt.door.access.core;

import com.ixririx.pruksa.doorAccessBt.ZKBluetoothDevice;

public final class BtManager {
    private static BtManager instance;

    private BtManager() {
    }

    public static BtManager getInstance() {
        return instance;
    }

    public boolean isAccessible(ZKBluetoothDevice device) {
        return false;
    }
}

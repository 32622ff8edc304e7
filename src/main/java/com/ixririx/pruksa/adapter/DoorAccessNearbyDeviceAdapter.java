/*
 * Keeps the Bluetooth devices found nearby for a list view, with each address at most once and the
 * strongest signal first. addDevice drops entries whose address is not 17 characters after
 * trimming. It records each new address in a lookup map, re-sorts the list and refreshes the view,
 * while clear empties both collections together. getView recycles rows through a holder and shows
 * each device's display name beside a fixed icon.
 */
package com.ixririx.pruksa.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixririx.pruksa.R;
import com.ixririx.pruksa.doorAccessBt.ZKBluetoothDevice;
import com.ixririx.pruksa.doorAccessBt.ZKLog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

public class DoorAccessNearbyDeviceAdapter extends BaseAdapter {
    private List<ZKBluetoothDevice> devices;
    /**
     * Used only as a set of addresses already listed, and every value is 1. It must be cleared
     * together with devices, as clear does, or devices found again would be refused.
     */
    private HashMap<String, Integer> devicesByAddress;
    private LayoutInflater inflater;
    private int selectedPosition;
    private Context context;

    public DoorAccessNearbyDeviceAdapter(Context context) {
        Context context2 = context;
        if (this.devices == null) {
            this.devices = new ArrayList();
        }
        this.devicesByAddress = new HashMap();
        this.inflater = LayoutInflater.from(context2);
        this.selectedPosition = -1;
        this.context = context2;
    }

    private void sortDevices() {
        // Sorts by RSSI, highest first: for lhs -70 and rhs -40 the result is 30, so the -40
        // device comes first.
        Collections.sort(this.devices, new Comparator<ZKBluetoothDevice>() {
            public int compare(ZKBluetoothDevice lhs, ZKBluetoothDevice rhs) {
                return rhs.getRssi() - lhs.getRssi();
            }
        });
    }

    public void clear() {
        this.devices.clear();
        this.devicesByAddress.clear();
        notifyDataSetChanged();
    }

    public void addDevice(ZKBluetoothDevice device) {
        ZKLog.logVerbose("DoorAccessNearbyDeviceAdapter ", "add Device   "+device.getAddress());
        // only accept addresses in the 17-character MAC form
        if (device == null || device.getAddress() == null || device.getAddress().trim().length() != 17) {
            return;
        }
        // A repeated address is ignored, so a device keeps the RSSI and place it had when first
        // reported.
        if (!this.devicesByAddress.containsKey(device.getAddress())) {
            this.devices.add(device);
            this.devicesByAddress.put(device.getAddress(), Integer.valueOf(1));
            sortDevices();
            notifyDataSetChanged();
        }
    }

    public List<ZKBluetoothDevice> getDevices() {
        List<ZKBluetoothDevice> list = this.devices;
        if (list != null) {
            return list;
        }
        return null;
    }

    public int getCount() {
        return this.devices.size();
    }

    public Object getItem(int i) {
        // A position past the end gives null instead of throwing.
        if (this.devices.size() > i) {
            return this.devices.get(i);
        }
        return null;
    }

    public long getItemId(int i) {
        // The id is just the position, so after a re-sort it follows the row, not the device.
        return (long) i;
    }

    public View getView(int i, View view, ViewGroup viewGroup) {
        ViewHolder viewHolder;

        // A new row is inflated once and its holder is stored in the tag, so recycled rows skip
        // the view lookups.
        if (view == null) {
            view = this.inflater.inflate(R.layout.list_single_item_bt_device, viewGroup, false);
            viewHolder = new ViewHolder(view);
            view.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) view.getTag();
        }
        ZKBluetoothDevice zKBluetoothDevice = this.devices.get(i);
        if (zKBluetoothDevice.getDisplayName() != null) {
            viewHolder.name.setText(zKBluetoothDevice.getDisplayName());
        }
        viewHolder.icon.setImageResource(R.drawable.icn_unlock_green);
        return view;
    }

    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
    }

    static class ViewHolder {
        ImageView icon;
        TextView name;


        public ViewHolder(View view) {
            this.icon = (ImageView) view.findViewById(R.id.iv_device_icon);
            this.name = (TextView) view.findViewById(R.id.tv_device_name);
        }
    }
}

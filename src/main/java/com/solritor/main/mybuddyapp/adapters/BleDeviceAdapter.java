/*
 * Shows each MinttiDevice in a list as a row with its name, MAC address and RSSI. Tapping a row
 * stores that device's MAC in the BuddyApp under "tempMinttiMac", then sends observers
 * "connectToMinttiDevice;" followed by the MAC. The list is kept by reference, so later changes to
 * it show once the adapter is notified.
 */
package com.solritor.main.mybuddyapp.adapters;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.solritor.main.mybuddyapp.R;
import com.solritor.main.mybuddyapp.application.BuddyApp;
import com.solritor.main.mybuddyapp.models.MinttiDevice;

import java.util.List;

/**
 *  BleDeviceAdapter
 *
 *  Object which will permit to display the informations (name, MAC address, RSSI) of the Mintti devices
 */
public class BleDeviceAdapter extends RecyclerView.Adapter<BleDeviceAdapter.ViewHolder> {

        private List<MinttiDevice> minttiDeviceList;
        BuddyApp app;

        public BleDeviceAdapter(Context context, List<MinttiDevice> misMidis) {
            // The context passed in must be the BuddyApp instance itself, because any other
            // context makes this cast throw ClassCastException.
            app= (BuddyApp) context;
            minttiDeviceList = misMidis;
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_mintti, parent, false);
            return new ViewHolder(v);
        }


        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            // RecyclerView passes a position from 0 to getItemCount() - 1, so this lookup stays
            // within the shared list.
            MinttiDevice miNuevoMintti = minttiDeviceList.get(position);


            TextView tv_name = holder.tvDeviceName;
            TextView tv_mac = holder.tvDeviceMacAddress;
            TextView tv_rssi = holder.tvDeviceRssi;

            tv_name.setText(miNuevoMintti.getName());
            tv_mac.setText(miNuevoMintti.getMac());
            tv_rssi.setText(miNuevoMintti.getRssi());

        }


        @Override
        public int getItemCount() {
            return minttiDeviceList.size();
        }

        public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
            TextView tvDeviceName;
            TextView tvDeviceMacAddress;
            TextView tvDeviceRssi;
            public ViewHolder(View itemView) {
                super(itemView);
                tvDeviceName = itemView.findViewById(R.id.im_tv_name);
                tvDeviceMacAddress = itemView.findViewById(R.id.im_tv_mac);
                tvDeviceRssi = itemView.findViewById(R.id.im_tv_rssi);
                // The whole row handles the tap, not just one of its text views.
                itemView.setOnClickListener(this);
            }

            @Override
            public void onClick(View v) {
                // A removed item or a pending layout yields NO_POSITION, and the check below then
                // ignores the tap.
                int position = getAdapterPosition();
                if (position != RecyclerView.NO_POSITION) {
                    MinttiDevice device = minttiDeviceList.get(position);
                    Log.d("MINTTI", "BleDeviceAdapter | onClick: " + device.getMac());
                    // The MAC is stored before observers are notified, so it is already in place
                    // when they react to the message.
                    app.storeparam("tempMinttiMac", device.getMac());
                    app.notifyObservers("connectToMinttiDevice;" + device.getMac());
                }
            }
        }
    }

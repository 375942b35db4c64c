/*
 * Shows devices in an Android list, one row per device, and narrows the rows by a search text.
 * getView inflates a row layout or reuses a recycled row through its ViewHolder tag. It then sets
 * the name, the ID, the response time and three icons from the device's status text and response
 * time. filter() rebuilds mLeDevices from allDevices and calls notifyDataSetChanged, so getCount,
 * getItem and getView all read the filtered list afterwards.
 */
package com.solritor.main.mybuddyapp.controlers;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import androidx.core.content.ContextCompat;

import com.solritor.main.mybuddyapp.R;
import com.solritor.main.mybuddyapp.models.Device;
import com.solritor.main.mybuddyapp.utils.AutoResizeTextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Backs the device list. mLeDevices is what the list shows. allDevices is the full set that
 * filter() searches.
 */
public class RobotListAdapter extends BaseAdapter {

    private Context context = null;
    private List<Device> mLeDevices=new ArrayList<>();
    /**
     * A copy taken in the constructor. filter() only reads it, so its contents stay those of the
     * list passed at construction.
     */
    List<Device> allDevices ;
    public RobotListAdapter(Context context, List<Device> devices) {
        this.context = context;
        // mLeDevices becomes the caller's own list object, not a copy, so filter() clearing and
        // refilling it also changes that list.
        mLeDevices=devices;
        allDevices = new ArrayList<Device>();
        allDevices.addAll(mLeDevices);

    }

    @Override
    public int getCount() {
        return mLeDevices.size();
    }

    @Override
    public Object getItem(int position) {
        return mLeDevices.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The ID is the row position in the current filtered list, so the same device can get
        // another ID after filter().
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent){
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        ViewHolder holder;
        // A recycled row already holds its ViewHolder in its tag, so findViewById runs only when a
        // new row is inflated.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.listitem_device, null);
            holder = new ViewHolder();
            holder.deviceId=convertView.findViewById(R.id.robotid);
            holder.deviceName=convertView.findViewById(R.id.robotname);
            holder.state = convertView.findViewById(R.id.state_cnx);
            holder.status=convertView.findViewById(R.id.status_cnx);
            holder.vitesse = convertView.findViewById(R.id.vitesse_cnx);
            holder.qualite_connexion = convertView.findViewById(R.id.qualite_connexion);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // position indexes the filtered list, the same list whose size getCount returns.
        Device device = mLeDevices.get(position);
        holder.deviceName.setText(device.getName());
        holder.deviceId.setText("ID: " + device.getUid());


        // Each known status sets all three icons itself, because a recycled row still shows the
        // icons of the device it last displayed. NOT_CONNECTED also hides the time text, and the
        // other three branches make it visible again.
        if(device.getStatusPastille().equals("NOT_CONNECTED")){
            holder.vitesse.setVisibility(View.GONE);
            holder.status.setImageDrawable(ContextCompat.getDrawable(context, R.mipmap.redconnection));
            holder.state.setImageDrawable(ContextCompat.getDrawable(context, R.mipmap.buddyredcircle));
            holder.qualite_connexion.setImageDrawable(ContextCompat.getDrawable(context, R.mipmap.ic_nsignal));
        }else if(device.getStatusPastille().equals("DISPO")){

            // DISPO shows the time and signal icon like AVAILABLE, but keeps the red icons used
            // for NOT_CONNECTED.
            holder.vitesse.setVisibility(View.VISIBLE);

            // For example, a time of 120 shows as "120ms".
            holder.vitesse.setText(device.getTempsConnexion() +"ms");
            holder.qualite_connexion.setImageDrawable(ContextCompat.getDrawable(context, R.mipmap.ic_signal3));
            setQualiteIcon(device,holder.qualite_connexion);
            holder.status.setImageDrawable(ContextCompat.getDrawable(context, R.mipmap.redconnection));
            holder.state.setImageDrawable(ContextCompat.getDrawable(context, R.mipmap.buddyredcircle));
        }else if(device.getStatusPastille().equals("AVAILABLE")){
            holder.vitesse.setVisibility(View.VISIBLE);
            holder.vitesse.setText(device.getTempsConnexion() +"ms");
            // This is the fallback icon for times that setQualiteIcon does not cover (150, 230,
            // 300, or 350 and up). The DISPO and BUSY branches set it too.
            holder.qualite_connexion.setImageDrawable(ContextCompat.getDrawable(context, R.mipmap.ic_signal3));
            setQualiteIcon(device,holder.qualite_connexion);
            holder.status.setImageDrawable(ContextCompat.getDrawable(context, R.mipmap.blueconnection));
            holder.state.setImageDrawable(ContextCompat.getDrawable(context, R.mipmap.buddybluecircle));

        }else if(device.getStatusPastille().equals("BUSY")){
            holder.vitesse.setVisibility(View.VISIBLE);
            holder.vitesse.setText(device.getTempsConnexion() +"ms");
            holder.qualite_connexion.setImageDrawable(ContextCompat.getDrawable(context, R.mipmap.ic_signal3));
            setQualiteIcon(device,holder.qualite_connexion);
            // BUSY differs from AVAILABLE only by its orange icons.
            holder.status.setImageDrawable(ContextCompat.getDrawable(context, R.mipmap.orangeconnection));
            holder.state.setImageDrawable(ContextCompat.getDrawable(context, R.mipmap.buddyorangecircle));
        }

        return convertView;
    }

    /**
     * Holds the row's views, found once at inflation and stored as the row's tag.
     */
    static class ViewHolder {
        AutoResizeTextView  deviceName;
        AutoResizeTextView  deviceId;
        ImageView state;
        ImageView status ;
        ImageView qualite_connexion ;
        AutoResizeTextView  vitesse;

    }
    public void filter(String charText) {
        // The search ignores case: the query and each name and UID are lowercased with the default
        // locale.
        charText = charText.toLowerCase(Locale.getDefault());
        mLeDevices.clear();
        // An empty query restores every device. The list is cleared first in both cases, so
        // repeated calls never pile up duplicates.
        if (charText.length() == 0) {
            mLeDevices.addAll(allDevices);
        }
        else
        {
            for (Device wp : allDevices)
            {
                // A device matches if the query is a substring of its name or its UID. For
                // example, the query "bu" matches a device named "Buddy 2".
                if (wp.getName().toLowerCase(Locale.getDefault()).contains(charText) || wp.getUid().toLowerCase(Locale.getDefault()).contains(charText))
                    mLeDevices.add(wp);
            }
        }
        // Tells the list view to redraw from the updated mLeDevices.
        notifyDataSetChanged();
    }
    /**
     * Picks the signal icon from the response time. The ranges don't overlap, so at most one
     * branch applies. For example, 260 falls in 231 to 299 and gives ic_signal2, while 90 gives
     * ic_signal_full, and so does any negative value.
     */
    public void setQualiteIcon(Device device, ImageView imageView){

        if (device.getTempsConnexion()>300 && device.getTempsConnexion()<350){
            imageView.setImageDrawable(ContextCompat.getDrawable(context, R.mipmap.ic_signal3));
        }
        if (device.getTempsConnexion()>230 && device.getTempsConnexion()<300) {
            imageView.setImageDrawable(ContextCompat.getDrawable(context, R.mipmap.ic_signal2));

        }
        if (device.getTempsConnexion()>150 && device.getTempsConnexion()<230) {
            imageView.setImageDrawable(ContextCompat.getDrawable(context, R.mipmap.ic_signal1));

        }if (device.getTempsConnexion()<150){
            imageView.setImageDrawable(ContextCompat.getDrawable(context, R.mipmap.ic_signal_full));
        }

    }


}

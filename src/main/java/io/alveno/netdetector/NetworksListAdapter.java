/*
 * Fills one row view of R.layout.rowlist for each INetworkInfo in the supplied list, for display
 * in a list widget. The constructor hands the list to ArrayAdapter and also keeps it in a field.
 * getCount reports ArrayAdapter's count, while getView reads each row's data from the field. Each
 * row shows the interface name, IP address, internet status with a colored label and icon,
 * connection status, network name and extra details.
 */
package io.alveno.netdetector;

import android.content.Context;
import android.graphics.Color;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

public class NetworksListAdapter extends ArrayAdapter<INetworkInfo> {

    ArrayList<INetworkInfo> oNetworkInfoList = new ArrayList<INetworkInfo>();

    public NetworksListAdapter(Context context, int iViewResourceID, ArrayList<INetworkInfo> objects) {
        super(context, iViewResourceID,objects);

        // Get the network list to be displayed
        oNetworkInfoList = objects;
    }

    @Override
    public int getCount() {
        return super.getCount();
    }

    @NonNull
    @Override
    public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {

        // Only a position inside the list with a non-null entry gets a row. For example, position
        // 5 in a five-entry list, or a null entry, returns null instead of a view.
        if (position < oNetworkInfoList.size() && oNetworkInfoList.get(position) != null) {
            View myView = convertView;

            // Reuses the recycled row when one is passed in, so every field below is overwritten
            // each time rather than assumed to be empty.
            if (myView == null)
                myView = ((LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.rowlist, null);

            TextView txtInterfaceName = (TextView) myView.findViewById(R.id.txtInterfaceName);
            txtInterfaceName.setText(oNetworkInfoList.get(position).getInterfaceName());

            TextView txtIpAddress = (TextView) myView.findViewById(R.id.txtIPAddr);
            txtIpAddress.setText(oNetworkInfoList.get(position).getIpAddr());

            ImageView imgIcon = (ImageView) myView.findViewById(R.id.list_image);

            TextView txtIsInternetAvailable = (TextView) myView.findViewById(R.id.txtIsInternetAvailable);
            // Online gives green text and the checkmark icon; any other value gives red text and
            // the cross icon.
            if (oNetworkInfoList.get(position).isInternetAvailable() == true) {
                txtIsInternetAvailable.setTextColor(Color.GREEN);
                txtIsInternetAvailable.setText("Internet - Online");

                imgIcon.setImageResource(R.mipmap.ic_net_on_checkmark);
            } else {
                txtIsInternetAvailable.setTextColor(Color.RED);
                txtIsInternetAvailable.setText("Internet - Offline");

                imgIcon.setImageResource(R.mipmap.ic_net_off_cross);
            }

            TextView txtIsConnected = (TextView) myView.findViewById(R.id.txtIsConnected);
            txtIsConnected.setText((oNetworkInfoList.get(position).isConnected() == true) ? "Connected" : "Disconnected");

            // Show the name of the network, if it is connected
            TextView txtNetworkName = (TextView) myView.findViewById(R.id.txtConnectedNetworkName);
            // Clearing the name when disconnected stops a recycled row from still showing the
            // previous network's name.
            if (oNetworkInfoList.get(position).isConnected() == true) {
                txtNetworkName.setText(oNetworkInfoList.get(position).getConnectedNetName());
            } else
                txtNetworkName.setText("");

            TextView txtExtraDetails = (TextView) myView.findViewById(R.id.txtExtraDetails);
            txtExtraDetails.setText(oNetworkInfoList.get(position).getExtraDetails());

            return myView;
        } else
            return null;
    }
}

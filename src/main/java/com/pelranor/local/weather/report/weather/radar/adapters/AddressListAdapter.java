/*
 * Shows a list of addresses, one row per entry with its formatted address text, and passes row
 * taps to the listener with the row position. Rows are reused through a holder kept in the view
 * tag, so inflation and view lookups happen only when no recycled view is offered.
 */
package com.pelranor.local.weather.report.weather.radar.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelranor.local.weather.report.weather.radar.R;
import com.pelranor.local.weather.report.weather.radar.models.location.Address;
import com.pelranor.local.weather.report.weather.radar.weather.AddressItemListener;

import java.util.ArrayList;

public class AddressListAdapter extends BaseAdapter {

    private Context context;
    /**
     * Held by reference, so changes the caller makes to this list show once the list view redraws.
     */
    private ArrayList<Address> addresses;
    private AddressItemListener clickListener;

    public AddressListAdapter(Context context, ArrayList<Address> addresses,
                              AddressItemListener listener) {
        this.context = context;
        this.addresses = addresses;
        this.clickListener = listener;
    }

    @Override
    public int getCount() {
        return addresses.size();
    }

    @Override
    public Object getItem(int position) {
        return addresses.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final AddressViewHolder viewHolder;
        View view = convertView;

        if (view == null) {
            viewHolder = new AddressViewHolder();

            final LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Inflated without a parent view, so the root layout params of the item layout are not
            // resolved against the list.
            view = inflater.inflate(R.layout.item_search_location, null);

            viewHolder.addressText = view.findViewById(R.id.tv_info_location_search);
            viewHolder.container = view.findViewById(R.id.ll_item_search);

            // The tag carries the holder so a recycled view can skip the findViewById lookups in
            // the else branch.
            view.setTag(viewHolder);
        } else {
            viewHolder = (AddressViewHolder) view.getTag();
        }

        Address result = addresses.get(position);

        viewHolder.addressText.setText(result.getFormatted_address());
        // A new listener is set on every bind because the view may have been recycled from another
        // row; it captures this call's position and always passes false as the third argument.
        viewHolder.container.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                clickListener.onItemClicked(v, position, false);
            }
        });

        return view;
    }

    public class AddressViewHolder {

        LinearLayout container;
        TextView addressText;
    }
}

/*
 * Shows saved locations in two modes. In normal mode each row has a delete button and row taps go
 * to the item listener. In selection mode the delete button is hidden and row taps toggle the
 * row's formatted address in a selection list, which highlights the row. Deleting goes through a
 * confirmation dialog, removes entries through Preference and then calls the data-changed
 * listener. Selection is keyed by formatted address text, so rows with the same text are selected
 * together.
 */
package com.pelranor.local.weather.report.weather.radar.adapters;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelranor.local.weather.report.weather.radar.R;
import com.pelranor.local.weather.report.weather.radar.database.Preference;
import com.pelranor.local.weather.report.weather.radar.models.location.Address;
import com.pelranor.local.weather.report.weather.radar.weather.AddressItemListener;

import java.util.ArrayList;
import java.util.List;

public class LocationAdapter extends RecyclerView.Adapter<LocationAdapter.LocationViewHolder> {

    private ArrayList<Address> addresses = new ArrayList<>();
    private Context context;
    private boolean selectionMode = false;
    private AddressItemListener itemClickListener;
    private DataChangedListener dataChangedListener;
    /**
     * Holds formatted address strings, not positions; the getter returns this same list, so
     * callers see later toggles.
     */
    private List<String> selectedAddresses = new ArrayList<>();

    public LocationAdapter(Context context, ArrayList<Address> addresses,
                           boolean selectionMode, AddressItemListener itemClickListener,
                           DataChangedListener dataChangedListener) {
        this.context = context;
        this.addresses = addresses;
        this.selectionMode = selectionMode;
        this.itemClickListener = itemClickListener;
        this.dataChangedListener = dataChangedListener;
    }

    public List<String> getSelectedAddresses() {
        return selectedAddresses;
    }

    public void setSelectedAddresses(List<String> selectedAddresses) {
        // Replaces the list reference, so later toggles and the clear in setSelectionMode act on
        // the list passed in.
        this.selectedAddresses = selectedAddresses;
    }

    /**
     * Switching mode in either direction clears the selection and redraws every row.
     */
    public void setSelectionMode(boolean selectionMode) {
        this.selectionMode = selectionMode;
        selectedAddresses.clear();
        notifyDataSetChanged();
    }

    public boolean hasNoSelection() {
        return selectedAddresses.isEmpty();
    }

    @Override
    public LocationViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_location, parent, false);
        return new LocationViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final LocationViewHolder holder, final int position) {
        // The background is reset first because a recycled holder may still carry the highlight
        // from another row.
        holder.container.setBackgroundColor(Color.parseColor("#00000000"));

        if (selectionMode) {
            holder.deleteButton.setVisibility(View.GONE);

            if (selectedAddresses.contains(addresses.get(position).getFormatted_address())) {
                holder.container.setBackgroundColor(Color.parseColor("#81BEF7"));
            }

        } else {
            holder.deleteButton.setVisibility(View.VISIBLE);
        }

        holder.addressText.setText(addresses.get(position).getFormatted_address());

        /* for delete address */
        holder.deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The position is captured at bind time; after a delete, notifyItemRangeChanged
                // rebinds the later rows so this value stays current.
                showDeleteDialog(position);
            }
        });


        holder.container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                // The mode is read when the row is tapped, not when it is bound.
                if (selectionMode) {
                    toggleSelection(addresses.get(position).getFormatted_address());
                } else {
                    itemClickListener.onItemClicked(view, position, false);
                }
            }
        });
    }


    /**
     * Matching uses string equality, so duplicate formatted addresses toggle together; the full
     * redraw updates every row's highlight.
     */
    private void toggleSelection(String address) {
        if (selectedAddresses.contains(address)) {
            selectedAddresses.remove(address);
        } else {
            selectedAddresses.add(address);
        }
        notifyDataSetChanged();
    }

    //Show Dialog confirm Delete
    public void showDeleteDialog(final int position) {
        AlertDialog.Builder dialogDeleteBuilder = new AlertDialog.Builder(context);
        dialogDeleteBuilder.setTitle(R.string.dialog_delete_address);
        dialogDeleteBuilder.setMessage(R.string.dialog_msg_delete_address);

        dialogDeleteBuilder.setPositiveButton(R.string.dialog_button_delete, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // The mode at confirm time decides the action: selection mode deletes every
                // selected address, and normal mode deletes only the row at position.
                if (selectionMode) {
                    deleteSelected();
                } else {
                    deleteAddress(position);
                }
            }
        });
        // Cancel does nothing beyond letting the dialog close.
        dialogDeleteBuilder.setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        });

        dialogDeleteBuilder.show();
    }

    private void deleteSelected() {
        // Each selected address is removed from storage by its text; the adapter's own list is not
        // changed here before the listener is called.
        for (int i = 0; i < selectedAddresses.size(); i++) {
            //delete on DB
            Preference.removeAddressInDB(context, selectedAddresses.get(i));
        }
        selectedAddresses.clear();
        dataChangedListener.onDataChanged();
    }

    /**
     * The adapter list and the stored data are both removed by the same index, so the two must
     * keep the same order.
     */
    private void deleteAddress(int position) {
        //delete on adapter
        addresses.remove(position);

        //delete on DB
        Preference.removeDataBase(context, position);

        //rebind UI list view
        notifyItemRemoved(position);
        // Rebinds the rows from position onward so their click listeners capture the shifted
        // positions.
        notifyItemRangeChanged(position, addresses.size());

        dataChangedListener.onDataChanged();
    }

    @Override
    public int getItemCount() {
        return addresses.size();
    }


    /**
     * Called once after each confirmed delete, in either mode.
     */
    public interface DataChangedListener {

        void onDataChanged();
    }

    public static class LocationViewHolder extends RecyclerView.ViewHolder {
        private TextView addressText;
        private ImageView deleteButton;
        private LinearLayout container;

        public LocationViewHolder(View view) {
            super(view);
            addressText = view.findViewById(R.id.tvInfoLocation);
            deleteButton = view.findViewById(R.id.ivDelete);
            container = view.findViewById(R.id.ll_my_location);
        }
    }
}

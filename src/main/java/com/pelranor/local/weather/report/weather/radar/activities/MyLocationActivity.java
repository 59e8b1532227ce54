/*
 * Lists the saved addresses read from Preference in a RecyclerView through LocationAdapter, with a
 * toggle that stores under KEY_CURRENT_LOCATION whether the current location is auto-detected.
 * Tapping the add row opens SearchLocationActivity with request code 115, and a successful result
 * reloads the list and rebuilds the adapter while keeping its selection. The fields addresses,
 * editMode and addressListChanged are shared by the listeners and callbacks. Each toggle, add or
 * adapter change sets addressListChanged, so the result Intent carries
 * KEY_ADDRESS_LIST_BE_CHANGED, and also refreshes widgets and restarts the notification service
 * when its ongoing preference is on. Back, the toolbar arrow and finishSafely all go through
 * finishWithResult, which refuses to close when no address is stored and auto-detection is off.
 */
package com.pelranor.local.weather.report.weather.radar.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.common.ui.ActivitySetup;
import com.pelranor.local.weather.report.weather.radar.R;
import com.pelranor.local.weather.report.weather.radar.RadarFlags;
import com.pelranor.local.weather.report.weather.radar.adapters.LocationAdapter;
import com.pelranor.local.weather.report.weather.radar.database.Preference;
import com.pelranor.local.weather.report.weather.radar.database.PreferenceHelper;
import com.pelranor.local.weather.report.weather.radar.models.location.Address;
import com.pelranor.local.weather.report.weather.radar.service.NotificationService;
import com.pelranor.local.weather.report.weather.radar.util.AdManager;
import com.pelranor.local.weather.report.weather.radar.util.ScreenUtils;
import com.pelranor.local.weather.report.weather.radar.util.WeatherUtils;
import com.pelranor.local.weather.report.weather.radar.weather.AddressItemListener;
import com.pelranor.local.weather.report.weather.radar.weather.AdViewHolder;
import com.utility.UtilsLib;

import java.util.ArrayList;
import java.util.List;

public class MyLocationActivity extends BaseActivity implements
        LocationAdapter.DataChangedListener, AddressItemListener {
    Toolbar toolbar;
    private ImageView editButton;
    private ImageView deleteButton;
    private LinearLayout addLocationLayout;
    private RecyclerView locationList;
    private ToggleButton currentLocationToggle;
    private LinearLayout bannerEditLayout;

    private LocationAdapter locationAdapter;
    private Address selectedAddress;
    /**
     * Backing list handed to each LocationAdapter built here; it is replaced whenever addresses
     * are reloaded, and a fresh empty list is used instead of null.
     */
    private ArrayList<Address> addresses = new ArrayList<>();
    private Context context;

    /**
     * Passed into each new adapter; once set by enterEditMode it is cleared only by the delete
     * button when nothing is selected.
     */
    private boolean editMode = false;
    private boolean currentLocationEnabled = false;
    /**
     * Set by any toggle, add or adapter change and never cleared; it decides whether the returned
     * Intent gets the list-changed extra.
     */
    private boolean addressListChanged = false;
    private PreferenceHelper preferenceHelper = new PreferenceHelper();


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActivitySetup.apply(this);
        context = this;
        setContentView(R.layout.activity_history_location);

        // Size the overlay view to match the status bar height
        LinearLayout statusBarOverlay = findViewById(R.id.status_bar_overlay);
        // The cast requires the overlay's params to be LinearLayout params; their height is
        // replaced by the measured status bar height.
        LinearLayout.LayoutParams statusBarParams = (LinearLayout.LayoutParams) statusBarOverlay.getLayoutParams();
        statusBarParams.height = ScreenUtils.getStatusBarHeight(this);
        statusBarOverlay.setLayoutParams(statusBarParams);

        initViews();

        // The banner is shown only when ads are enabled and the network is connected at creation
        // time; onResume does not try again.
        if (RadarFlags.enableAds){
            if (UtilsLib.isNetworkConnect(getContextSelf())) {
                showBanner();
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Places the shared banner ad held by AdViewHolder into the banner container.
     */
    private void showBanner() {
        AdManager.showAdInContainer(bannerEditLayout, AdViewHolder.bannerAd);
    }


    private void initViews() {
        addresses = Preference.getAddressList(this);
        // A null or empty stored list is normalised to a fresh empty list, so the code below can
        // call size() without a null check.
        if (addresses == null || (addresses != null && addresses.size() == 0)) {
            addresses = new ArrayList<>();
        }
        // With an empty list selectedAddress stays null.
        if (addresses.size() > 0) {
            selectedAddress = addresses.get(0);
        }
        toolbar = findViewById(R.id.toolbar_edit);
        bannerEditLayout = findViewById(R.id.ll_banner_edit);
        addLocationLayout = findViewById(R.id.ll_add_location);
        currentLocationToggle = findViewById(R.id.tg_current_location);
        editButton = findViewById(R.id.iv_edit_location);
        deleteButton = findViewById(R.id.iv_delete_location);
        locationList = findViewById(R.id.rv_my_location);

        // The adapter gets this activity both as its data-changed listener and as its item click
        // listener.
        locationAdapter = new LocationAdapter(this, addresses, editMode, this, this);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getContextSelf(), LinearLayoutManager.VERTICAL, false);
        locationList.setLayoutManager(linearLayoutManager);
        locationList.setItemAnimator(new DefaultItemAnimator());
        locationList.setAdapter(locationAdapter);
        locationAdapter.notifyDataSetChanged();


        deleteButton.setVisibility(View.GONE);

        toolbar.setNavigationIcon(R.drawable.ic_back);

        // The stored flag is read and applied with setChecked before the change listener is
        // attached, so restoring the state does not count as a user change or mark the list
        // changed.
        currentLocationEnabled = preferenceHelper.getBooleanSPR("KEY_CURRENT_LOCATION", getContextSelf());

        currentLocationToggle.setChecked(currentLocationEnabled);
        final TextView autoDetectionText = findViewById(R.id.auto_detection_text);

        if (currentLocationEnabled) {
            autoDetectionText.setTextColor(Color.WHITE);
        } else {
            autoDetectionText.setTextColor(Color.BLACK);
        }
        // Each flip persists the new flag, recolours the label (white when on, black when off),
        // marks the list changed, then refreshes widgets and restarts the notification.
        currentLocationToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                addressListChanged = true;
                if (isChecked) {
                    preferenceHelper.saveBooleanSPR("KEY_CURRENT_LOCATION", true, getContextSelf());
                    currentLocationEnabled = true;
                    autoDetectionText.setTextColor(Color.WHITE);
                } else {
                    preferenceHelper.saveBooleanSPR("KEY_CURRENT_LOCATION", false, getContextSelf());
                    currentLocationEnabled = false;
                    autoDetectionText.setTextColor(Color.BLACK);
                }
                PreferenceHelper.saveKeyWeatherDataCurAllChange(context, 3);

                WeatherUtils.refreshWidgetsPeriodically(getContextSelf());
                restartNotificationService();
            }
        });

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finishWithResult();
            }
        });

        editButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                enterEditMode();
            }
        });

        // With nothing selected in the adapter, a tap leaves edit mode and hides the delete
        // button; otherwise the adapter's delete dialog is shown.
        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (locationAdapter != null) {
                    if (locationAdapter.hasNoSelection()) {
                        editMode = false;
                        deleteButton.setVisibility(View.GONE);
                        locationAdapter.setSelectionMode(false);
                    } else {
                        locationAdapter.showDeleteDialog(0);
                    }
                }
            }
        });

        addLocationLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(MyLocationActivity.this, SearchLocationActivity.class);
                // 115 is the request code that onActivityResult matches before reloading the list.
                startActivityForResult(intent, 115);
            }
        });

        editButton.setVisibility(View.GONE);
    }

    /**
     * Finishing through this override applies the same empty-list check as Back.
     */
    @Override
    public synchronized void finishSafely() {
        finishWithResult();
    }

    private void finishWithResult() {
        boolean isCurrentLocationOn = preferenceHelper.getBooleanSPR("KEY_CURRENT_LOCATION", getContextSelf());
        // Closing is refused with a toast when there is no stored list or the in-memory list is
        // empty, unless current-location detection is on; for example, zero addresses with the
        // toggle off keeps the user on this screen.
        if (((Preference.getAddressList(getContextSelf()) == null) || ((addresses != null && addresses.size() == 0))) && (!isCurrentLocationOn)) {
            Toast.makeText(getContextSelf(), getString(R.string.txt_detele_back), Toast.LENGTH_LONG).show();
            return;
        }
        Intent result = new Intent();
        setResult(Activity.RESULT_OK, result);
        // The extra is added only when something changed, and its value is the key itself.
        if (addressListChanged) {
            result.putExtra("KEY_ADDRESS_LIST_BE_CHANGED", "KEY_ADDRESS_LIST_BE_CHANGED");
        }
        finish();
        overridePendingTransition(R.anim.left_to_right_anim, R.anim.right_to_left_anim);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful return from the search screen is handled; a cancelled search leaves
        // the list as it was.
        if (resultCode == Activity.RESULT_OK && requestCode == 115) {
            addressListChanged = true;
            addresses = Preference.getAddressList(this);
            if (addresses == null || (addresses != null && addresses.size() == 0)) {
                addresses = new ArrayList<>();
            }
            // Selections from the old adapter are carried over to the rebuilt one, so a row picked
            // for deletion stays picked after a location is added.
            List<String> selectedAddresses = new ArrayList<>();
            if (locationAdapter != null) {
                selectedAddresses = locationAdapter.getSelectedAddresses();
            }
            locationAdapter = new LocationAdapter(this, addresses, editMode, this, this);
            locationAdapter.setSelectedAddresses(selectedAddresses);
            locationList.setAdapter(locationAdapter);
            locationAdapter.notifyDataSetChanged();

            // After the normalisation above the list is never null, so only the empty case hides
            // the edit and delete buttons.
            if (addresses == null || addresses.size() == 0) {
                editButton.setVisibility(View.GONE);
                deleteButton.setVisibility(View.GONE);
            }
            WeatherUtils.refreshWidgetsPeriodically(getContextSelf());
            restartNotificationService();
        }
    }

    private void restartNotificationService() {
        // The service is started only when the ongoing-notification preference is on.
        if (preferenceHelper.getBooleanSPR("KEY_NOTIFICATION_ONGOING", this)) {
            startService(new Intent(this, NotificationService.class));
        }
    }

    private void enterEditMode() {
        // Guarded by editMode, so a second tap while already editing neither repeats the toast nor
        // touches the adapter.
        if (!editMode) {
            editMode = true;
            editButton.setVisibility(View.GONE);
            UtilsLib.showToast(this, getString(R.string.lbl_select_addresses_to_delete));
            if (locationAdapter == null) {
                locationAdapter = new LocationAdapter(this, addresses, editMode, this, this);
                locationList.setAdapter(locationAdapter);
            } else {
                locationAdapter.setSelectionMode(editMode);
            }
            locationAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onItemClicked(View view, int position, boolean selected) {
        // Only taps on the row's main layout pick a location; that row's formatted address is
        // returned directly, without the empty-list check or the slide transition used by
        // finishWithResult.
        if (view.getId() == R.id.ll_my_location) {
            Intent result = new Intent();
            if (addressListChanged) {
                result.putExtra("KEY_ADDRESS_LIST_BE_CHANGED", "KEY_ADDRESS_LIST_BE_CHANGED");
            }
            result.putExtra("KEY_FORMATTED_ADDRESS", addresses.get(position).getFormatted_address());
            setResult(Activity.RESULT_OK, result);
            finish();
        }
    }

    @Override
    public void onBackPressed() {
        finishWithResult();
    }

    @Override
    public void onDataChanged() {
        // In edit mode a new adapter is built over the field list, which is first reset to empty
        // when the stored list is null or empty; outside edit mode the existing adapter is kept.
        if (editMode) {
            List<Address> addresses = Preference.getAddressList(getContextSelf());
            if(addresses == null || (addresses != null && addresses.size() == 0)){
                this.addresses = new ArrayList<>();
            }
            locationAdapter = new LocationAdapter(this, this.addresses, editMode, this, this);
            locationList.setAdapter(locationAdapter);
        }
        addressListChanged = true;
        // Here addresses is the field again, because the stored list above is local to the
        // edit-mode block; an empty field hides both buttons.
        if (addresses.size() == 0) {
            editButton.setVisibility(View.GONE);
            deleteButton.setVisibility(View.GONE);
        }
        WeatherUtils.refreshWidgetsPeriodically(getContextSelf());
        restartNotificationService();
    }
    
}

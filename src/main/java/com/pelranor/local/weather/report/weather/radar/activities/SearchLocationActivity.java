/*
 * Address search screen. Each text change goes through a PublishSubject debounced by 400 ms to
 * searchLocal, which queries stored results through ApplicationModules. When that finds nothing
 * for the current text, it falls back to a geocode request via VolleyRequester, tagged with the
 * query. The response arrives in onSuccess, is parsed into ResultSearch and saved by
 * saveSearchResults under the accent-stripped query, and then the local search runs again to fill
 * the list; if no answer comes within 10 s, a timeout runs the local search instead. The fields
 * currentQuery, pendingQuery and searchPending are shared by these paths so stale results are
 * dropped. Tapping a result stores it, unless a saved address has the same formatted address, and
 * returns it in the result intent.
 */
package com.pelranor.local.weather.report.weather.radar.activities;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import io.reactivex.functions.Consumer;
import io.reactivex.subjects.PublishSubject;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.pelranor.local.weather.report.weather.radar.R;
import com.pelranor.local.weather.report.weather.radar.adapters.AddressListAdapter;
import com.pelranor.local.weather.report.weather.radar.util.PlaceCityStore;
import com.pelranor.local.weather.report.weather.radar.util.WeatherUtils;
import com.pelranor.local.weather.report.weather.radar.database.ApplicationModules;
import com.pelranor.local.weather.report.weather.radar.database.Preference;
import com.pelranor.local.weather.report.weather.radar.models.FamousCity;
import com.pelranor.local.weather.report.weather.radar.models.location.Address;
import com.pelranor.local.weather.report.weather.radar.models.location.ResultSearch;
import com.pelranor.local.weather.report.weather.radar.models.search.SearchAddress;
import com.pelranor.local.weather.report.weather.radar.models.search.SearchAddressEntity;
import com.pelranor.local.weather.report.weather.radar.network.RequestType;
import com.pelranor.local.weather.report.weather.radar.network.VolleyRequester;
import com.pelranor.local.weather.report.weather.radar.network.UrlBuilder;
import com.pelranor.local.weather.report.weather.radar.weather.AddressItemListener;
import com.utility.DebugLog;
import com.utility.UtilsLib;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class SearchLocationActivity extends BaseActivity implements AddressItemListener {

    /**
     * Backing list for the adapter. Each accepted search clears and refills it in place.
     */
    private ArrayList<Address> addresses = new ArrayList<>();
    private TextView recentAddressLabel;
    private ListView resultsList;
    private AddressListAdapter addressAdapter;
    private EditText searchInput;
    private ImageView clearButton;
    private View searchContainer;
    private String currentQuery = "";
    private View progressBar;
    /**
     * The query sent to the server and still awaited; empty when none is in flight.
     */
    private String pendingQuery = "";
    private PublishSubject<String> searchSubject;
    /**
     * Written by the layout listener and read by the clear button.
     */
    private boolean keyboardVisible = false;
    private Handler timeoutHandler;
    /**
     * True from searchOnServer until onSuccess takes the response or the timeout fires. Whichever
     * comes first turns it off, so the other then does nothing.
     */
    private boolean searchPending = false;
    Runnable searchTimeoutTask = new Runnable() {
        @Override
        public void run() {
            // Runs only if the server hasn't answered in time. The local retry below can reach
            // searchOnServer again when it finds nothing, which starts another 10 s round.
            if (searchPending) {
                searchPending = false;
                DebugLog.loge("Time out search address");
                progressBar.setVisibility(View.GONE);
                pendingQuery = "";
                searchLocal(searchInput.getText().toString().trim());
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(null);
        // Famous cities are seeded on a separate thread while the views are set up. Any exception
        // is printed and dropped.
        new Thread() {
            @Override
            public void run() {
                try {
                    loadFamousCities();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }.start();
        setContentView(R.layout.activity_search_location);
        setupViews();
    }

    private void setupViews() {
        searchContainer = findViewById(R.id.container_search);
        progressBar = findViewById(R.id.progressBar);
        clearButton = findViewById(R.id.iv_close);
        recentAddressLabel = findViewById(R.id.tv_recent_address_searched);
        searchInput = findViewById(R.id.et_search_location);
        resultsList = findViewById(R.id.lv_search_location);
        recentAddressLabel.setVisibility(View.GONE);

        setupSearchSubject();
        setupKeyboardListener();

        // With text, the button clears it, which reaches onTextChanged and empties the list. With
        // no text, it hides an open keyboard, and otherwise goes back.
        clearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (searchInput.getText().toString().isEmpty()) {
                    if (keyboardVisible) {
                        UtilsLib.hideKeyboard(getContextSelf(), searchInput);
                    } else {
                        onBackPressed();
                    }
                } else {
                    searchInput.setText("");
                }
            }
        });
        // The label acts as a manual server search for the current text, even when local results
        // are shown.
        recentAddressLabel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                recentAddressLabel.setVisibility(View.GONE);
                UtilsLib.hideKeyboard(getContextSelf(), searchInput);
                searchOnServer(searchInput.getText().toString().trim());
            }
        });

        searchInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                // currentQuery is trimmed like every search sent. Local results are kept only
                // when their searchText equals it exactly.
                currentQuery = searchInput.getText().toString().trim();
                // Emptiness is tested on the untrimmed text. A field holding only spaces therefore
                // sends an empty string into the subject, which the subscriber ignores, and the
                // old results stay.
                if (searchInput.getText().toString().isEmpty()) {
                    recentAddressLabel.setVisibility(View.GONE);
                    addresses.clear();
                    refreshAddressList();
                } else {
                    searchSubject.onNext(searchInput.getText().toString().trim());
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        });

        searchInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                // Only the search action is consumed; other editor actions fall through to default
                // handling.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    recentAddressLabel.setVisibility(View.GONE);
                    UtilsLib.hideKeyboard(getContextSelf(), searchInput);
                    searchOnServer(searchInput.getText().toString().trim());
                    return true;
                }
                return false;
            }
        });
    }

    private void setupSearchSubject() {
        searchSubject = PublishSubject.create();
        // Debounce emits a value only after 400 ms with no newer one, so typing "par" and then
        // "paris" within that time searches only "paris". Results are observed on the main thread
        // because searchLocal's callback updates views.
        searchSubject
                .debounce(400L, TimeUnit.MILLISECONDS)
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(new Consumer<String>() {
                    @Override
                    public void accept(String s) {
                        if (s != null && !s.isEmpty()) {
                            searchLocal(s);
                        }
                    }
                });
    }

    private void setupKeyboardListener() {
        searchContainer.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // The gap between the root and container heights is taken as the keyboard size. A
                // 1920 px root with a 1100 px container gives 820, which is above the 200
                // threshold, so the keyboard counts as open.
                int heightDiff = searchContainer.getRootView().getHeight() - searchContainer.getHeight();
                if (heightDiff > 200) {
                    keyboardVisible = true;
                } else {
                    keyboardVisible = false;
                }
            }
        });
    }

    public void refreshAddressList() {
        // Each call makes a new adapter over the same list.
        addressAdapter = new AddressListAdapter(this, addresses, this);
        resultsList.setAdapter(addressAdapter);
        addressAdapter.notifyDataSetChanged();
        resultsList.setVisibility(View.VISIBLE);
    }

    private void searchLocal(final String query) {
        // This skips a local search for the query already in flight on the server. The timeout
        // clears pendingQuery before its retry.
        if (pendingQuery.equals(query)) {
            return;
        }
        DebugLog.loge("searchLocal");
        // The listener compares its searchText with currentQuery, so results for text the user has
        // since changed are dropped.
        ApplicationModules.getInstants().searchLocal(this, query, new ApplicationModules.SearchLocalListener() {
            @Override
            public void onSuccess(String searchText, List<Address> list) {
                if (currentQuery.equals(searchText)) {
                    try {
                        addresses.clear();
                        // At most 50 entries are kept. For 80 matches, the first 50 are copied out
                        // of the subList view.
                        if (list.size() >= 50) {
                            addresses.addAll(new ArrayList(list.subList(0,
                                    50)));
                        } else {
                            addresses.addAll(list);
                        }
                        refreshAddressList();
                        // An empty local result triggers the server search for this query. A
                        // non-empty one shows the label that offers that search manually.
                        if (addresses.isEmpty()) {
                            recentAddressLabel.setVisibility(View.GONE);
                            searchOnServer(query);
                        } else {
                            recentAddressLabel.setVisibility(View.VISIBLE);
                        }
                    } catch (Exception ex) {
                        DebugLog.loge(ex);
                    }
                }
            }
        });
    }

    private void searchOnServer(String query) {
        if (WeatherUtils.isNetworkAvailable(this)) {
            // Cache mising, search via server
            pendingQuery = query;
            progressBar.setVisibility(View.VISIBLE);
            searchPending = true;
            DebugLog.loge("searchOnServer");
            // The query is the request tag, so onSuccess gets it back to check the response
            // against currentQuery and to key the saved results.
            new VolleyRequester().requestGetWithTag(UrlBuilder.buildGeocodeAddressUrl(query),
                    "SEARCH_ADDRESS", true, this,
                    RequestType.LOCATION_REQUEST, query);
            startSearchTimeout();
        } else {
            // Offline, only a toast is shown; no request, progress or timeout state changes.
            Toast.makeText(getContextSelf(), getString(R.string.network_not_found),
                    Toast.LENGTH_LONG).show();
        }
    }

    public void startSearchTimeout() {
        // The handler is created on the first server search. Since this runs on the main thread,
        // the timeout task runs there too.
        if (timeoutHandler == null) {
            timeoutHandler = new Handler();
        }
        // Search timeout 10s
        timeoutHandler.removeCallbacks(searchTimeoutTask);
        timeoutHandler.postDelayed(searchTimeoutTask, 10000L);
    }

    private void saveSearchResults(String searchText, ResultSearch resultSearch) {
        // Nothing is saved for an empty query or for a response without a result list.
        if (searchText == null || searchText.isEmpty() || resultSearch == null
                || resultSearch.getResults() == null) {
            return;
        }
        SearchAddress searchAddress = new SearchAddress();
        // The key is the query with its accents removed.
        searchAddress.key = WeatherUtils.removeAccents(searchText);
        List<SearchAddressEntity> results = new ArrayList<>();
        for (int i = 0; i < resultSearch.getResults().size(); i++) {
            // Each result is converted on its own; one that throws is skipped and the rest are
            // still saved.
            try {
                Address address = resultSearch.getResults().get(i);
                SearchAddressEntity addressEntity = new SearchAddressEntity();
                addressEntity.address_name = address.getFormatted_address();
                addressEntity.country_name = "";
                addressEntity.latitude = address.getGeometry().getLocation().getLat();
                addressEntity.longitude = address.getGeometry().getLocation().getLng();
                results.add(addressEntity);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        searchAddress.results = results;
        ApplicationModules.getInstants().saveAddressSearched(this, searchAddress);
    }

    @Override
    public synchronized void finishSafely() {
        closeScreen();
    }

    private void closeScreen() {
        finish();
    }

    @Override
    public void onSuccess(RequestType requestType, String url, String tag) {
        super.onSuccess(requestType, url, tag);
        DebugLog.logd("searchText: " + tag);
        if (requestType.equals(RequestType.LOCATION_REQUEST)) {
            // The second parameter holds the response body, which is parsed as JSON here.
            ResultSearch resultSearch = parseSearchResult(url);
            if (resultSearch != null) {
                // Results are saved before the staleness check, so a late answer for older text
                // still fills the store.
                saveSearchResults(tag, resultSearch);
                // Stops when the user has changed the text since the request or when the timeout
                // has already handled it.
                if (!tag.equals(currentQuery) || !searchPending) {
                    return;
                }
                searchPending = false;
                // The list is filled by a fresh local search over the just-saved data, not from
                // the response directly.
                ApplicationModules.getInstants().searchLocal(this, currentQuery,
                        new ApplicationModules.SearchLocalListener() {
                            @Override
                            public void onSuccess(String searchText, List<Address> addresses) {
                                // Progress and pendingQuery are reset whether or not the text
                                // still matches.
                                progressBar.setVisibility(View.GONE);
                                recentAddressLabel.setVisibility(View.GONE);
                                pendingQuery = "";
                                // This compares against the live field text, trimmed, not the
                                // query that was sent.
                                if (searchInput.getText().toString().trim().equals(searchText)) {
                                    try {
                                        SearchLocationActivity.this.addresses.clear();
                                        SearchLocationActivity.this.addresses.addAll(addresses);
                                        refreshAddressList();
                                    } catch (Exception ex) {
                                        DebugLog.loge(ex);
                                    }
                                    // A toast tells the user when even the server gave nothing
                                    // usable.
                                    if (SearchLocationActivity.this.addresses.isEmpty()) {
                                        UtilsLib.showToast(getContextSelf(),
                                                getString(R.string.lbl_no_result_found));
                                    }
                                }
                            }
                        });
            }
        }
    }

    /**
     * Returns null on malformed JSON, which makes onSuccess ignore the response.
     */
    private ResultSearch parseSearchResult(String responseString) {
        try {
            Gson gson = new Gson();
            JsonObject jsonObject = gson.fromJson(responseString, JsonObject.class);
            Type type = new TypeToken<ResultSearch>() {
            }.getType();
            return gson.fromJson(jsonObject, type);
        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
    }

    @Override
    public void onItemClicked(View v, int pos, boolean isSelected) {
        // Only the item row id is handled; clicks from other views do nothing.
        switch (v.getId()) {
            case R.id.ll_item_search:
                boolean isExists = false;
                List<Address> savedAddresses = Preference.getAddressList(getContextSelf());
                if (savedAddresses != null) {
                    for (int i = 0; i < savedAddresses.size(); i++) {
                        // A saved address matches when its formatted address is non-null and
                        // equals the picked one, ignoring case. The loop stops at the first match.
                        isExists = (addresses.get(pos).getFormatted_address().equalsIgnoreCase
                                (savedAddresses.get(i).getFormatted_address()))
                                & (savedAddresses.get(i).getFormatted_address() != null);
                        if (isExists) {
                            break;
                        }
                    }
                }
                // An address that is already saved is not added again and no result is set, so the
                // caller sees the default RESULT_CANCELED.
                if (!isExists) {
                    Preference.addDataBase(this, addresses.get(pos));
                    Intent data = new Intent();
                    setResult(RESULT_OK, data);
                    // The picked Address, already stored with Preference.addDataBase, is returned
                    // under KEY_ADD_ADDRESS_SEARCH.
                    data.putExtra("KEY_ADD_ADDRESS_SEARCH", addresses.get(pos));
                }
                finish();
                break;
        }
    }

    public void loadFamousCities() {
        // Check exist then bypass
        List<FamousCity> list = ApplicationModules.getInstants().getFamousCities(this);
        if (list == null || list.isEmpty()) {
            // Only a missing or empty famous-city list triggers reading the Famous_Cities file and
            // inserting it. This runs on the thread started in onCreate.
            String json = WeatherUtils.readCityFile(this, "Famous_Cities");
            PlaceCityStore.insertFamousCities(this, json);
        }
    }
}

/*
 * Tests the saved-places screen (MyLocationActivity), the search screen (SearchLocationActivity)
 * and the lookups in ApplicationModules and PlaceCityStore, with network requests answered by the
 * weather service rule. Activities are built directly. A result passes from one activity to
 * another only when a test hands it over with shadowOf(...).receiveResult. The rows helpers build
 * each row from the adapter rather than reading what is laid out. waitFor is WeatherServiceRule's,
 * which idles the main looper without moving its clock.
 */
package com.pelranor.local.weather.report.weather.radar.activities;

import static com.pelranor.local.weather.report.weather.radar.WeatherServiceRule.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.pelranor.local.weather.report.weather.radar.MainActivity;
import com.pelranor.local.weather.report.weather.radar.R;
import com.pelranor.local.weather.report.weather.radar.WeatherServiceRule;
import com.pelranor.local.weather.report.weather.radar.database.ApplicationModules;
import com.pelranor.local.weather.report.weather.radar.database.Preference;
import com.pelranor.local.weather.report.weather.radar.database.PreferenceHelper;
import com.pelranor.local.weather.report.weather.radar.models.location.Address;
import com.pelranor.local.weather.report.weather.radar.util.PlaceCityStore;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MyLocationActivityTest {
    /**
     * A fresh service per test, its IP-location answer set to Hanoi.
     */
    @Rule
    public WeatherServiceRule service = new WeatherServiceRule("Hanoi");
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void searchedPlacesAreAddedAndListed() {
        MyLocationActivity locations = Robolectric.buildActivity(MyLocationActivity.class).setup().get();
        locations.findViewById(R.id.ll_add_location).performClick();
        // The add button starts the search screen for a result under request code 115.
        IntentForResult next = shadowOf(locations).getNextStartedActivityForResult();
        assertEquals(115, next.requestCode);
        // Built from that very intent, so the result can go back under it.
        SearchLocationActivity search = Robolectric.buildActivity(SearchLocationActivity.class, next.intent).setup().get();
        // Famous cities load in the background; waiting for them makes local matches for typed
        // text possible.
        waitFor(() -> !ApplicationModules.getInstants().getFamousCities(context).isEmpty());
        EditText input = search.findViewById(R.id.et_search_location);
        ListView results = search.findViewById(R.id.lv_search_location);

        // "Par" matches Paris in the local lists while typing, with no search key.
        input.setText("Par");
        waitFor(() -> rows(results).contains("Paris, France"));
        assertTrue(rows(results).contains("Paris, France"));

        // Not a famous city: the local miss asks the geocoding service.
        input.setText("Moscow");
        waitFor(() -> rows(results).contains("Moscow, Moscow, Russia"));
        // Only the service's answer is listed, with no local rows.
        assertEquals(List.of("Moscow, Moscow, Russia"), rows(results));
        // Tapping the row sets the search result and finishes the screen.
        results.getAdapter().getView(0, null, results).performClick();
        assertTrue(search.isFinishing());

        // Hands the search's result code and intent to the places screen as Android would on
        // return.
        shadowOf(locations).receiveResult(next.intent, shadowOf(search).getResultCode(), shadowOf(search).getResultIntent());
        // This test saves no places beforehand, so the chosen one is the only row.
        assertEquals(List.of("Moscow, Moscow, Russia"), rows((RecyclerView) locations.findViewById(R.id.rv_my_location)));
    }

    @Test
    public void selectingAPlaceShowsItsPage() {
        Preference.saveDataBase(context, List.of(place("Paris, France", 48.8566, 2.3522), place("Tokyo, Japan", 35.6762, 139.6503)));
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Starts MyLocationActivity for a result from MainActivity.
        main.openMyLocation();
        IntentForResult next = shadowOf(main).getNextStartedActivityForResult();
        MyLocationActivity locations = Robolectric.buildActivity(MyLocationActivity.class, next.intent).setup().get();
        RecyclerView list = locations.findViewById(R.id.rv_my_location);
        // Row 1 is Tokyo; the freshly bound holder carries the adapter's click handling.
        holder(list, 1).itemView.performClick();

        // The chosen place comes back by its formatted address.
        assertEquals("Tokyo, Japan", shadowOf(locations).getResultIntent().getStringExtra("KEY_FORMATTED_ADDRESS"));
        shadowOf(main).receiveResult(next.intent, shadowOf(locations).getResultCode(), shadowOf(locations).getResultIntent());
        // The address list may put the current location first, so Tokyo's index is looked up
        // rather than assumed; a missing Tokyo ends the loop with an index error.
        List<Address> pages = ApplicationModules.getAddressList(context);
        int page = 0;
        while (!pages.get(page).getFormatted_address().equals("Tokyo, Japan")) page++;
        // The pager page is the list index plus one, page 0 being a wrap-around copy.
        assertEquals(page + 1, main.getViewPager().getCurrentItem());
    }

    @Test
    public void deletingThePlacesAndLeavingWithNoneIsRefused() {
        // Current location off, so the list holds just the two saved places, Paris first.
        new PreferenceHelper().saveBooleanSPR("KEY_CURRENT_LOCATION", false, context);
        Preference.saveDataBase(context, new ArrayList<>(List.of(place("Paris, France", 48.8566, 2.3522), place("Tokyo, Japan", 35.6762, 139.6503))));
        MyLocationActivity locations = Robolectric.buildActivity(MyLocationActivity.class).setup().get();
        RecyclerView list = locations.findViewById(R.id.rv_my_location);

        // Each pass deletes row 0 and confirms with the dialog's positive button; idling runs the
        // posted work, and after the first pass only Tokyo is left.
        for (int i = 0; i < 2; i++) {
            holder(list, 0).itemView.findViewById(R.id.ivDelete).performClick();
            ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            if (i == 0) assertEquals(List.of("Tokyo, Japan"), rows(list));
        }
        // Stored places may end as null or as an empty list; either passes.
        assertTrue(Preference.getAddressList(context) == null || Preference.getAddressList(context).isEmpty());
        assertEquals(0, list.getAdapter().getItemCount());

        // Back with no places left: the screen stays open and shows the txt_detele_back toast.
        locations.onBackPressed();
        assertFalse(locations.isFinishing());
        assertEquals(context.getString(R.string.txt_detele_back), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void currentLocationWithoutAFixKeepsItsSlotAndPlacesAreFoundByName() {
        // Current location on with no fix stored.
        new PreferenceHelper().saveBooleanSPR("KEY_CURRENT_LOCATION", true, context);
        Preference.saveDataBase(context, List.of(place("Paris, France", 48.8566, 2.3522), place("Tokyo, Japan", 35.6762, 139.6503)));
        List<Address> pages = ApplicationModules.getAddressList(context);
        // Three pages: the current-location slot at index 0, then the two saved places.
        assertEquals(3, pages.size());
        assertTrue(pages.get(0).isCurrentAddress);
        assertEquals("Tokyo, Japan", ApplicationModules.getAddressByName(context, "Tokyo, Japan").getFormatted_address());
    }

    @Test
    public void aShortCityRecordIsSkippedAlone() {
        // Records are split on "[dev]"; the middle one has only an index and a country, so it is
        // dropped and the two full ones stay.
        PlaceCityStore.insertLocalCities(context, "0;\"France\";\"Paris\";48.8566;2.3522[dev]1;\"France\"[dev]2;\"France\";\"Lyon\";45.7640;4.8357");
        // An empty record between two separators is skipped the same way, leaving two famous
        // cities.
        PlaceCityStore.insertFamousCities(context, "0;\"Japan\";\"Tokyo\";35.6762;139.6503[dev][dev]1;\"Germany\";\"Berlin\";52.5200;13.4050");
        assertEquals(2, ApplicationModules.getInstants().getLocalCities(context).size());
        assertEquals(2, ApplicationModules.getInstants().getFamousCities(context).size());
    }

    @Test
    public void searchWithoutNetworkToasts() {
        SearchLocationActivity search = Robolectric.buildActivity(SearchLocationActivity.class).setup().get();
        // The network goes away after the screen is built, so only the search meets it.
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        EditText input = search.findViewById(R.id.et_search_location);
        input.setText("Moscow");
        input.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        // Checked with no waiting, so the toast is shown within the editor action itself.
        assertEquals(context.getString(R.string.network_not_found), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void searchKeyAfterTrailingSpaceShowsServerResults() {
        SearchLocationActivity search = Robolectric.buildActivity(SearchLocationActivity.class).setup().get();
        waitFor(() -> !ApplicationModules.getInstants().getFamousCities(context).isEmpty());
        EditText input = search.findViewById(R.id.et_search_location);
        ListView results = search.findViewById(R.id.lv_search_location);
        // A trailing space still leaves Paris among the local matches.
        input.setText("Par ");
        waitFor(() -> rows(results).contains("Paris, France"));

        // The search key asks the service, whose form of the name differs from the local one.
        input.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        waitFor(() -> rows(results).contains("Paris, Ile-de-France, France"));
        assertTrue(rows(results).contains("Paris, Ile-de-France, France"));
        // The progress bar is hidden once the answer is in.
        assertEquals(View.GONE, search.findViewById(R.id.progressBar).getVisibility());
    }

    @Test
    public void unansweredServerSearchFallsBackToLocalResults() {
        SearchLocationActivity search = Robolectric.buildActivity(SearchLocationActivity.class).setup().get();
        waitFor(() -> !ApplicationModules.getInstants().getFamousCities(context).isEmpty());
        // Set after the screen is built, so only requests made from here on go to the unreachable
        // address.
        System.setProperty("weather.service.url", "http://127.0.0.1:1"); // the service does not answer
        EditText input = search.findViewById(R.id.et_search_location);
        ListView results = search.findViewById(R.id.lv_search_location);
        input.setText("Par");
        input.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        long typed = System.currentTimeMillis();
        waitFor(() -> System.currentTimeMillis() - typed > 1000); // the typed text's own local search is skipped
        // Within that first second neither local nor server rows have appeared.
        assertTrue(rows(results).isEmpty());

        // Moves the looper clock 10 s, so delayed work posted for the unanswered request runs; the
        // local matches are shown after that.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        waitFor(() -> rows(results).contains("Paris, France"));
        assertTrue(rows(results).contains("Paris, France"));
        // The progress bar is hidden after the fallback too.
        assertEquals(View.GONE, search.findViewById(R.id.progressBar).getVisibility());
    }

    private static Address place(String name, double lat, double lng) {
        Address address = new Address();
        address.setFormatted_address(name);
        address.setGeometry(new com.pelranor.local.weather.report.weather.radar.models.location.Geometry(
                new com.pelranor.local.weather.report.weather.radar.models.location.Location(lat, lng)));
        return address;
    }

    /**
     * Each row view is built anew with no view to reuse; a null adapter gives an empty list.
     */
    private static List<String> rows(ListView list) {
        List<String> rows = new ArrayList<>();
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; adapter != null && i < adapter.getCount(); i++)
            rows.add(((TextView) adapter.getView(i, null, list).findViewById(R.id.tv_info_location_search)).getText().toString());
        return rows;
    }

    /**
     * Creates and binds a new holder on each call, not the one on screen; clicks on it run the
     * listeners that binding set.
     */
    private static RecyclerView.ViewHolder holder(RecyclerView list, int position) {
        RecyclerView.Adapter adapter = list.getAdapter();
        RecyclerView.ViewHolder holder = adapter.createViewHolder(list, adapter.getItemViewType(position));
        adapter.bindViewHolder(holder, position);
        return holder;
    }

    /**
     * Reads the tvInfoLocation text of every position through a freshly bound holder.
     */
    private static List<String> rows(RecyclerView list) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++)
            rows.add(((TextView) holder(list, i).itemView.findViewById(R.id.tvInfoLocation)).getText().toString());
        return rows;
    }
}

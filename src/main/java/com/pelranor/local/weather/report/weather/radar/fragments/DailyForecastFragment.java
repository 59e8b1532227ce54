/*
 * Shows a multi-day forecast screen. It reads a list of days, a time offset, a timezone and an
 * address from the fragment arguments, and shows each day in a ListView. Above the list sits a
 * header with a horizontal RecyclerView of days and a line chart of daily highs and lows.
 * dailyData is the one list handed to both the list adapter and the header, and setupViews fills
 * it after the root view is inflated. The chart plots temperatures shifted so the highest daily
 * minimum sits at zero, and its value formatters map shifted values back to real temperatures for
 * the labels.
 */
package com.pelranor.local.weather.report.weather.radar.fragments;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.formatter.IValueFormatter;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.github.mikephil.charting.utils.ColorTemplate;
import com.github.mikephil.charting.utils.ViewPortHandler;
import com.pelranor.local.weather.report.weather.radar.MainActivity;
import com.pelranor.local.weather.report.weather.radar.R;
import com.pelranor.local.weather.report.weather.radar.adapters.DailyAdapter;
import com.pelranor.local.weather.report.weather.radar.adapters.DayDetailsAdapter;
import com.pelranor.local.weather.report.weather.radar.util.AdManager;
import com.pelranor.local.weather.report.weather.radar.util.WeatherUtils;
import com.pelranor.local.weather.report.weather.radar.database.PreferenceHelper;
import com.pelranor.local.weather.report.weather.radar.models.weather.DataDay;
import com.pelranor.local.weather.report.weather.radar.weather.AdViewHolder;
import com.utility.UtilsLib;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Unit and time-format flags are captured when DayDetailsAdapter is built, so each unit-change
 * callback builds a fresh adapter over the same dailyData.
 */
public class DailyForecastFragment extends BaseWeatherFragment {
    /**
     * Read in onCreateView only, for the "key_auto_change_bg" flag, which defaults to true when
     * unset.
     */
    private PreferenceHelper preferences = new PreferenceHelper();

    /**
     * Shared by the list adapter and the header adapter; refreshDailyData refills it in place so
     * both keep pointing at the same object.
     */
    private ArrayList<DataDay> dailyData = new ArrayList<>();
    /**
     * Replaced wholesale by the list read from the arguments under "KEY_DAY"; dailyData is the
     * copy the views read.
     */
    private ArrayList<DataDay> days = new ArrayList<>();
    /**
     * Stays 0 when "KEY_OFFSET" is absent, since Bundle.getInt returns 0 for a missing key.
     */
    private int timeOffset = 0;
    private String timeZone;
    private String addressName;
    private DailyAdapter dailyAdapter;

    private RelativeLayout mainView;
    private View rootView;
    private Toolbar toolbar;
    private TextView addressText;
    private ListView dayList;
    private LinearLayout bannerLayout;
    private DayDetailsAdapter adapter;


    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.fragment_list_day, container, false);

        mainView = rootView.findViewById(R.id.main_view);
        // The cached background is applied only when the fragment is attached, the preference is
        // on and the cached resource id is non-zero; the cast assumes the host is MainActivity.
        if (getActivity() != null && preferences.getBooleanSPR("key_auto_change_bg", getActivity(), true) && ((MainActivity) getActivity()).getCachedBackgroundRes() != 0) {
            mainView.setBackgroundResource(((MainActivity) getActivity()).getCachedBackgroundRes());
        }

        // Static counter shared across instances, bumped once per view creation.
        AdViewHolder.counter++;

        // Must run after rootView is assigned, because every view lookup in setupViews goes
        // through rootView.
        setupViews();

        return rootView;
    }

    /**
     * Clear-then-addAll keeps the dailyData reference stable, so adapters built on it see the new
     * contents without being recreated.
     */
    private void refreshDailyData() {
        dailyData.clear();
        dailyData.addAll(days);
    }

    private void setupViews() {
        toolbar = rootView.findViewById(R.id.toolbar_daily);
        addressText = rootView.findViewById(R.id.tv_address_name);
        dayList = rootView.findViewById(R.id.lvDay);
        // bannerLayout has to be looked up before loadBanner runs a few lines below, which places
        // the ad into it.
        bannerLayout = rootView.findViewById(R.id.ll_banner_bottom);

        // set up toolbar
        ((AppCompatActivity) getContext()).setSupportActionBar(toolbar);
        ((AppCompatActivity) getContext()).getSupportActionBar().setDisplayShowTitleEnabled(true);
        ((AppCompatActivity) getContext()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // show Ad
        loadBanner();

        // load arguments
        Bundle bundle = getArguments();
        // Arguments must be set before the view is created; the serialized list is cast unchecked
        // to ArrayList<DataDay>.
        days = (ArrayList<DataDay>) bundle.getSerializable("KEY_DAY");
        timeOffset = bundle.getInt("KEY_OFFSET");
        timeZone = bundle.getString("KEY_TIMEZONE");
        addressName = bundle.getString("KEY_ADDRESS_NAME");
        addressText.setText(addressName);
        // Copies days into dailyData before any adapter is built, so the list and the chart start
        // from the same entries.
        refreshDailyData();

        // Unit and time format flags are read once here, so a later preference change needs a new
        // adapter (see onTemperatureUnitChanged).
        adapter = new DayDetailsAdapter(getActivity(), dailyData, timeZone, timeOffset, isFahrenheit(), isKmDistance(), isTwelveHourFormat());

        // chart header
        View headerView = LayoutInflater.from(getActivity()).inflate(R.layout.layout_line_chart_hourly, null, false);
        // The header is added before setAdapter on a later line, an order that older ListView
        // versions require.
        dayList.addHeaderView(headerView);
        RecyclerView rvLiveForecast = headerView.findViewById(R.id.rvHour);
        LineChart chartLiveForecast = headerView.findViewById(R.id.chart_hour);
        LinearLayout hourChartWrapper = headerView.findViewById(R.id.chart_hour_wrapper);

        // The chart and the horizontal day strip are built once here with the Fahrenheit flag read
        // at this moment.
        setupDailyChart(getActivity(), chartLiveForecast, hourChartWrapper, rvLiveForecast, dailyData, isFahrenheit());
        dayList.setAdapter(adapter);

        // With no days the list is hidden and the host background switches to the search-location
        // drawable.
        if (dailyData.size() == 0) {
            dayList.setVisibility(View.GONE);
            mainActivity.setBackgroundRes(R.drawable.bg_search_location);
        } else {
            dayList.setVisibility(View.VISIBLE);
        }
        adapter.notifyDataSetChanged();
    }

    /**
     * Puts the shared static AdViewHolder.adView into this fragment's banner container.
     */
    public void loadBanner() {
        AdManager.showAdInContainer(bannerLayout, AdViewHolder.adView);
    }

    @Override
    public void onTemperatureUnitChanged() {
        super.onTemperatureUnitChanged();
        // setAdapter on the ListView keeps the header view added in setupViews, so only the rows
        // are rebuilt with the new flags.
        adapter = new DayDetailsAdapter(getActivity(), dailyData, timeZone, timeOffset, isFahrenheit(), isKmDistance(), isTwelveHourFormat());
        dayList.setAdapter(adapter);
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onDistanceUnitChanged() {
        super.onDistanceUnitChanged();
        // Same rebuild as for temperature units, because the distance flag is also fixed when the
        // adapter is built.
        adapter = new DayDetailsAdapter(getActivity(), dailyData, timeZone, timeOffset, isFahrenheit(), isKmDistance(), isTwelveHourFormat());
        dayList.setAdapter(adapter);
        adapter.notifyDataSetChanged();
    }

    /**
     * Fills the horizontal day strip first, then the chart, both from the same list, so item i in
     * the strip and point i on the chart refer to the same day.
     */
    private void setupDailyChart(Activity activity, LineChart hourChart, LinearLayout hourChartWrapper, RecyclerView rvDailyForecast, ArrayList<DataDay> days, boolean isFahrenheit) {
        setupDailyList(activity, rvDailyForecast, days);
        prepareTemperatureData(activity, hourChart, hourChartWrapper, rvDailyForecast, days, isFahrenheit);
    }

    private void setupDailyList(Activity activity, RecyclerView rvDailyForecast, ArrayList<DataDay> days) {
        // The strip scrolls horizontally, one item per day, formatted with the arguments'
        // timezone.
        dailyAdapter = new DailyAdapter(activity, days, timeZone, null);
        rvDailyForecast.setLayoutManager(new LinearLayoutManager(activity, LinearLayoutManager.HORIZONTAL, false));
        rvDailyForecast.setItemAnimator(new DefaultItemAnimator());
        rvDailyForecast.setAdapter(dailyAdapter);
        dailyAdapter.notifyDataSetChanged();
    }

    // Temperature chart
    private void prepareTemperatureData(Activity activity, LineChart hourChart, LinearLayout hourChartWrapper, RecyclerView rvDaily, ArrayList<DataDay> days, boolean isFahrenheit) {
        // Both arrays are indexed by day; each value is rounded to a whole degree, for example a
        // stored high of 71.6 in Fahrenheit mode becomes 72.
        float[] maxTemp = new float[days.size()];
        float[] minTemp = new float[days.size()];
        if (isFahrenheit) {
            for (int i = 0; i < days.size(); i++) {
                maxTemp[i] = Math.round(days.get(i).getTemperatureMax());
                minTemp[i] = Math.round(days.get(i).getTemperatureMin());
            }
        } else {
            for (int i = 0; i < days.size(); i++) {
                // Outside Fahrenheit mode each stored value goes through
                // WeatherUtils.fahrenheitToCelsius before rounding.
                maxTemp[i] = Math.round(WeatherUtils.fahrenheitToCelsius(days.get(i).getTemperatureMax()));
                minTemp[i] = Math.round(WeatherUtils.fahrenheitToCelsius(days.get(i).getTemperatureMin()));
            }
        }

        styleChart(activity, hourChart, hourChartWrapper, rvDaily, maxTemp, minTemp);
        hourChart.setVisibility(View.VISIBLE);
    }

    /**
     * Configures interaction, hides the legend and both Y axes, sizes the chart to the strip below
     * it, then attaches the data.
     */
    private void styleChart(Activity activity, LineChart hourChart, LinearLayout hourChartWrapper, RecyclerView rvDailyForecast, float[] MaxTemp, float[] MinTemp) {
        hourChart.getDescription().setEnabled(false);

        hourChart.setTouchEnabled(true);
        hourChart.setDragDecelerationFrictionCoef(0.9f);
        hourChart.setDragEnabled(true);
        hourChart.setScaleEnabled(true);
        hourChart.setDrawGridBackground(false);
        hourChart.setHighlightPerDragEnabled(true);
        hourChart.setPinchZoom(true);

        // legend
        Legend l = hourChart.getLegend();
        l.setForm(Legend.LegendForm.CIRCLE);
        l.setTextSize(11f);
        l.setTextColor(Color.WHITE);
        l.setVerticalAlignment(Legend.LegendVerticalAlignment.BOTTOM);
        l.setHorizontalAlignment(Legend.LegendHorizontalAlignment.LEFT);
        l.setOrientation(Legend.LegendOrientation.HORIZONTAL);
        l.setDrawInside(false);
        // Disabling the legend after styling means none of the legend settings above are drawn.
        l.setEnabled(false);

        XAxis xAxis = hourChart.getXAxis();
        xAxis.setTextSize(11f);
        xAxis.setTextColor(Color.WHITE);
        xAxis.setDrawGridLines(true);
        xAxis.setDrawAxisLine(true);
        xAxis.setEnabled(false);

        // values are plotted shifted by the highest minimum temperature
        YAxis leftAxis = hourChart.getAxisLeft();
        leftAxis.setTextColor(ColorTemplate.getHoloBlue());
        // Axis bounds leave one unit of margin around the shifted data: with highs 20,25,22 and
        // lows 10,14,12 the shift is 14, so highs become 6,11,8 and lows -4,0,-2, giving a
        // left-axis range of -5 to 12.
        leftAxis.setAxisMaximum(maxOf(subtractFromAll(MaxTemp, maxOf(MinTemp))) + 1);
        leftAxis.setAxisMinimum(minOf(subtractFromAll(MinTemp, maxOf(MinTemp))) - 1);
        leftAxis.setDrawGridLines(false);
        leftAxis.setGranularityEnabled(true);
        leftAxis.setEnabled(false);

        YAxis rightAxis = hourChart.getAxisRight();
        rightAxis.setTextColor(Color.RED);
        // Both data sets depend on the left axis, so this fixed -10 to 50 range does not scale the
        // plotted lines.
        rightAxis.setAxisMaximum(50f);
        rightAxis.setAxisMinimum(-10f);
        rightAxis.setDrawGridLines(false);
        rightAxis.setDrawZeroLine(false);
        rightAxis.setGranularityEnabled(false);
        rightAxis.setEnabled(false);

        View rvViewItem = inflateView(activity, R.layout.item_daily);
        // The wrapper is inset by half a day item on each side, and the chart's minimum width is
        // the strip width less one item: with a 60px item and a 420px strip, padding is 30px each
        // side and the minimum width is 360px.
        hourChartWrapper.setPadding(measureWidth(rvViewItem) / 2, 0, measureWidth(rvViewItem) / 2, 0);
        hourChart.setMinimumWidth(measureWidth(rvDailyForecast) - measureWidth(rvViewItem));
        // getDimension throws if the resource cannot be resolved; the exception is printed and the
        // chart keeps its previous minimum height.
        try {
            hourChart.setMinimumHeight((int) activity.getResources().getDimension(R.dimen._80sdp));
        } catch (Exception e) {
            e.printStackTrace();
        }

        // These calls override the earlier setup: pinch zoom, double-tap zoom and scaling on both
        // axes end up off, while dragging stays enabled.
        hourChart.setDrawBorders(false);
        hourChart.setPinchZoom(false);
        hourChart.setDoubleTapToZoomEnabled(false);
        hourChart.setScaleEnabled(true);
        hourChart.setScaleYEnabled(false);
        hourChart.setScaleXEnabled(false);
        hourChart.invalidate();

        // Data is attached last, after axis bounds are set from the same arrays.
        setChartData(activity, hourChart, MaxTemp, MinTemp);
    }

    /**
     * Returns 0 for an empty array, so the shift and axis bounds still get a number when there are
     * no days; for 10,14,12 it returns 14.
     */
    private float maxOf(float[] array) {
        if (array.length == 0) {
            return 0;
        }
        float result = array[0];
        for (int i = 0; i < array.length; i++) {
            if (array[i] >= result) {
                result = array[i];
            }
        }
        return result;
    }

    /**
     * Mirror of maxOf with the same empty-array result of 0; for -4,0,-2 it returns -4.
     */
    private float minOf(float[] array) {
        if (array.length == 0) {
            return 0;
        }
        float result = array[0];
        for (int i = 0; i < array.length; i++) {
            if (array[i] <= result) {
                result = array[i];
            }
        }
        return result;
    }

    /**
     * Builds a new array and leaves the input untouched, so the callers still hold the unshifted
     * temperatures for the label maps.
     */
    private float[] subtractFromAll(float[] array, float value) {
        float[] result = new float[array.length];
        for (int i = 0; i < array.length; i++) {
            result[i] = array[i] - value;
        }
        return result;
    }

    /**
     * Builds or updates the two sets, then turns highlighting off for the whole chart data and
     * gives every set smooth cubic lines with a fill.
     */
    private void setChartData(Activity activity, LineChart hourChart, float[] maxTemp, float[] minTemp) {
        buildChartDataSets(activity, hourChart, maxTemp, minTemp);
        // getData is non-null here, because buildChartDataSets either finds existing data or sets
        // new data.
        hourChart.getData().setHighlightEnabled(false);

        for (ILineDataSet set : hourChart.getData().getDataSets()) {

            // The cast holds because buildChartDataSets only ever adds LineDataSet instances.
            LineDataSet lineDataSet = (LineDataSet) set;
            lineDataSet.setMode(LineDataSet.Mode.CUBIC_BEZIER);
            lineDataSet.setDrawFilled(true);
        }


    }

    private void buildChartDataSets(Activity activity, final LineChart hourChart, float[] maxTemp, float[] minTemp) {

        final ArrayList<Entry> dataYMin = new ArrayList<Entry>();
        // Both series are shifted by the same amount, the highest low, so their spacing is kept:
        // lows 10,14,12 become -4,0,-2 and highs 20,25,22 become 6,11,8.
        final float[] newMinTemp = subtractFromAll(minTemp, maxOf(minTemp));
        final float[] newMaxTemp = subtractFromAll(maxTemp, maxOf(minTemp));

        // map shifted values back to the real temperatures for labels
        final Map<Float, Float> hashMinTemp = new HashMap<Float, Float>();
        // Keys are shifted values and values are real temperatures; equal keys come from equal
        // temperatures, so an overwrite stores the same real value.
        final Map<Float, Float> hashMaxTemp = new HashMap<Float, Float>();
        for (int k = 0; k < newMinTemp.length; k++) {
            hashMinTemp.put(newMinTemp[k], minTemp[k]);
            // The entry's x is the day index, matching the position of that day in the strip
            // above.
            dataYMin.add(new Entry(k, newMinTemp[k]));
        }

        final ArrayList<Entry> dataYMax = new ArrayList<Entry>();
        for (int k = 0; k < newMaxTemp.length; k++) {
            hashMaxTemp.put(newMaxTemp[k], maxTemp[k]);
            dataYMax.add(new Entry(k, newMaxTemp[k]));
        }

        // On reuse, index 0 is taken as the low series and index 1 as the high series, matching
        // the order passed to LineData below.
        if (hourChart.getData() != null && hourChart.getData().getDataSetCount() > 0) {
            LineDataSet minSet = (LineDataSet) hourChart.getData().getDataSetByIndex(0);
            LineDataSet maxSet = (LineDataSet) hourChart.getData().getDataSetByIndex(1);

            minSet.setValues(dataYMin);
            maxSet.setValues(dataYMax);

            hourChart.getData().notifyDataChanged();
            hourChart.notifyDataSetChanged();
        } else {
            // The first set holds the lows, plotted against the left axis with values drawn at
            // each point.
            LineDataSet set1 = new LineDataSet(dataYMin, "DataSet 1");
            set1.setAxisDependency(YAxis.AxisDependency.LEFT);
            set1.setColor(ColorTemplate.getHoloBlue());
            set1.setCircleColor(Color.WHITE);
            set1.setLineWidth(1f);
            set1.setCircleRadius(3f);
            set1.setFillAlpha(65);
            set1.setFillColor(ColorTemplate.getHoloBlue());
            set1.setHighLightColor(Color.rgb(244, 117, 117));
            set1.setDrawCircleHole(false);
            set1.setDrawCircles(true);
            set1.setDrawValues(true);

            // Maps a shifted value back through hashMinTemp, for example -4 to 10 giving "10°"; a
            // value with no key yields null, the exception is caught and the label is empty.
            IValueFormatter valueFormatter1 = new IValueFormatter() {

                @Override
                public String getFormattedValue(float value, Entry entry, int dataSetIndex, ViewPortHandler viewPortHandler) {
                    try {
                        return hashMinTemp.get(value).intValue() + "°";
                    } catch (Exception e) {
                        e.printStackTrace();
                        return "";
                    }
                }
            };
            set1.setValueFormatter(valueFormatter1);
            set1.setHighlightEnabled(true);
            // Applies this set's own value from isDrawValuesEnabled() again; no new value is introduced.
            set1.setDrawValues(set1.isDrawValuesEnabled());

            // The second set holds the highs; it does not set drawValues itself and leaves that to
            // the library setting.
            LineDataSet set2 = new LineDataSet(dataYMax, "DataSet 2");
            set2.setAxisDependency(YAxis.AxisDependency.LEFT);
            set2.setColor(Color.YELLOW);
            set2.setCircleColor(Color.WHITE);
            set2.setLineWidth(0.5f);
            set2.setCircleRadius(3f);
            set2.setFillAlpha(65);
            set2.setFillColor(ColorTemplate.getHoloBlue());
            set2.setDrawCircleHole(false);
            set2.setHighLightColor(Color.rgb(244, 117, 117));

            IValueFormatter valueFormatter2 = new IValueFormatter() {

                @Override
                public String getFormattedValue(float value, Entry entry, int dataSetIndex, ViewPortHandler viewPortHandler) {
                    try {
                        // Same lookup as the low formatter, against hashMaxTemp, for example 11
                        // mapping back to 25 giving "25°".
                        return hashMaxTemp.get(value).intValue() + "°";
                    } catch (Exception e) {
                        e.printStackTrace();
                        return "";
                    }
                }
            };
            set2.setValueFormatter(valueFormatter2);

            // The argument order fixes the dataset indices that the update branch above reads
            // back.
            LineData lineData = new LineData(set1, set2);
            lineData.setValueTextColor(Color.WHITE);
            lineData.setValueTextSize(UtilsLib.convertDPtoPixel(activity, 6));

            // After this call getData is non-null, so the next build of this chart takes the
            // update branch instead.
            hourChart.setData(lineData);
        }
    }

    private View inflateView(Context ctx, int id) {
        // Inflating with a null parent means the layout's root layout_ attributes are not applied;
        // the view is only used for measuring.
        return ((LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                .inflate(id, null);
    }

    private int measureWidth(View v) {
        // Passing the UNSPECIFIED constant as a spec measures with no size limit, so the result is
        // the width the view asks for on its own.
        v.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        return v.getMeasuredWidth();
    }
}

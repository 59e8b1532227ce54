/*
 * Shows an hourly forecast for one place as a list of hours topped by a header that holds a
 * horizontal strip of hour items and a temperature line chart sized to line up with them. Place,
 * time zone, coordinates and time come from the arguments that newInstance sets and onCreate
 * reads. onCreateView inflates the layout, initViews finds the views, then loadHourlyWeather
 * either takes a cached WeatherEntity or asks WeatherDataLoader, whose onSuccess callback parses,
 * shows and caches the result. showWeather fills the list and calls setupViews, which builds the
 * strip and a chart of temperatures shifted so the coldest hour sits at zero.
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
import com.pelranor.local.weather.report.weather.radar.adapters.HourViewAdapter;
import com.pelranor.local.weather.report.weather.radar.adapters.HourlyWeatherAdapter;
import com.pelranor.local.weather.report.weather.radar.database.ApplicationModules;
import com.pelranor.local.weather.report.weather.radar.database.PreferenceHelper;
import com.pelranor.local.weather.report.weather.radar.models.weather.DataHour;
import com.pelranor.local.weather.report.weather.radar.models.weather.WeatherEntity;
import com.pelranor.local.weather.report.weather.radar.network.RequestType;
import com.pelranor.local.weather.report.weather.radar.network.WeatherDataLoader;
import com.pelranor.local.weather.report.weather.radar.util.AdManager;
import com.pelranor.local.weather.report.weather.radar.util.DateUtils;
import com.pelranor.local.weather.report.weather.radar.util.WeatherUtils;
import com.pelranor.local.weather.report.weather.radar.weather.AdViewHolder;
import com.utility.DebugLog;
import com.utility.UtilsLib;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class HourlyWeatherFragment extends BaseWeatherFragment  {
    private String addressName;
    private Toolbar toolbar;
    private ListView hourList;
    private HourlyWeatherAdapter hourListAdapter;
    private HourViewAdapter hourChartAdapter;
    private TextView addressText;
    private TextView hourlyTimeText;
    private View rootView;
    private RelativeLayout hourlyLayout;
    private View progressBar;
    /**
     * Copy of the latest hourly list that both adapters receive; setHourlyData refills it in
     * place.
     */
    private ArrayList<DataHour> hourlyData = new ArrayList<>();
    /**
     * Assigned directly from the entity's getHourly().getData() result, with no copy made here.
     */
    private ArrayList<DataHour> allHourlyData = new ArrayList<>();
    private String timeZone;
    private double latitude;
    private double longitude;
    private long time;
    /**
     * UTC offset of the place in milliseconds, parsed in showWeather; it stays 0 until a parsable
     * offset arrives.
     */
    private int offsetMillis = 0;
    private PreferenceHelper preferenceHelper = new PreferenceHelper();
    private WeatherDataLoader weatherRequester;
    /**
     * Becomes true after the first showWeather call, so the header date is written only once per
     * fragment instance.
     */
    private boolean timeInitialized = false;
    private LinearLayout bannerBottom;
    /**
     * The arguments go into a Bundle so they survive fragment recreation; onCreate reads them back
     * only when "address_name" is present.
     */
    public static HourlyWeatherFragment newInstance(
            String addressName, String timeZone, double latitude, double longitude, long time) {
        Bundle args = new Bundle();
        DebugLog.loge("address_name: " + addressName);
        args.putString("address_name", addressName);
        args.putString("timeZone", timeZone);
        args.putDouble("latitude", latitude);
        args.putDouble("longitude", longitude);
        args.putLong("time", time);
        HourlyWeatherFragment fragment = new HourlyWeatherFragment();
        fragment.setArguments(args);
        return fragment;
    }

    public HourlyWeatherFragment() {
        super();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        // Without the address key no field is set, weatherRequester included, and onCreateView
        // then skips all view setup and loading.
        if (args != null && args.containsKey("address_name")) {
            addressName = args.getString("address_name");
            timeZone = args.getString("timeZone");
            latitude = args.getDouble("latitude");
            longitude = args.getDouble("longitude");
            time = args.getLong("time");

            // The loader gets this fragment as its listener, so results come back through
            // onSuccess and onError.
            weatherRequester = new WeatherDataLoader(this);
            DebugLog.loge("address_name: " + addressName);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A non-null addressName shows that arguments were supplied; otherwise the base Fragment
        // view is returned and nothing is loaded.
        if (addressName != null) {
            rootView = inflater.inflate(R.layout.fragment_list_hourly, container, false);
            hourlyLayout = rootView.findViewById(R.id.relHourly);
            if (getActivity() != null) {
                // The background cached by MainActivity is applied only when the auto-change
                // preference (default true) is on and a resource id other than 0 was cached.
                if (preferenceHelper.getBooleanSPR("key_auto_change_bg", getActivity(), true)) {
                    if (((MainActivity) getActivity()).getCachedBackgroundRes() != 0) {
                        hourlyLayout.setBackgroundResource(((MainActivity) getActivity()).getCachedBackgroundRes());
                    }
                }
            }
            // initViews has to run first, because loadHourlyWeather and showWeather use the
            // progressBar, hourlyTimeText and hourList views that it looks up.
            initViews();
            loadHourlyWeather();
        } else {
            return super.onCreateView(inflater, container, savedInstanceState);
        }


        return rootView;
    }

    private void initViews() {
        progressBar = rootView.findViewById(R.id.progressBar);
        toolbar = rootView.findViewById(R.id.toolbar_hourly);
        addressText = rootView.findViewById(R.id.tv_address_name);
        hourlyTimeText = rootView.findViewById(R.id.tv_hourly_time);
        hourList = rootView.findViewById(R.id.lvHour);
        bannerBottom = rootView.findViewById(R.id.ll_banner_bottom);

        // The spinner shown next stays visible until loadHourlyWeather or a network callback hides
        // it.
        loadBanner();

        progressBar.setVisibility(View.VISIBLE);
        addressText.setText(addressName);
        // This title is replaced by the formatted date the first time showWeather runs. The
        // toolbar casts that follow require getContext to return an AppCompatActivity.
        hourlyTimeText.setText(getContext().getString(R.string.title_hourly_weather));

        ((AppCompatActivity) getContext()).setSupportActionBar(toolbar);
        ((AppCompatActivity) getContext()).getSupportActionBar().setDisplayShowTitleEnabled(true);
        ((AppCompatActivity) getContext()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    /**
     * Example cache key: latitude 40.7, longitude -74.0 and time 1500000000 give
     * "40.7,-74.0,1500000000".
     */
    public void loadHourlyWeather() {
        // The cache is checked first and is keyed by place and time; the network is used only when
        // nothing is cached.
        WeatherEntity weatherEntity = ApplicationModules.getInstants().getHourlyWeatherData(getContext(), latitude + "," + longitude + "," + time);
        if (weatherEntity != null) {
            progressBar.setVisibility(View.GONE);
            showWeather(weatherEntity);
        } else {
            // Without a connection only a toast is shown and the spinner is hidden; no request is
            // queued for later.
            if (!UtilsLib.isNetworkConnect(getContext())) {
                UtilsLib.showToast(getContext(), getContext().getString(R.string.network_not_found));
                progressBar.setVisibility(View.GONE);
            } else {
                // The spinner stays visible until onSuccess or onError hides it.
                weatherRequester.fetchWeatherHourly(latitude, longitude, time);
            }
        }
    }

    public void loadBanner() {
        // AdViewHolder.adView is a shared ad view placed into this fragment's bottom container.
        AdManager.showAdInContainer(bannerBottom, AdViewHolder.adView);
    }

    private void setHourlyData(List<DataHour> dataList) {
        // A null list leaves the previous contents as they were instead of clearing them.
        if (dataList != null) {
            hourlyData.clear();
            hourlyData.addAll(dataList);
        }
    }

    public void showWeather(WeatherEntity weatherEntity) {
        if (weatherEntity != null) {

            try {
                // The offset is in hours and may be fractional: "-5" gives -18,000,000 ms and
                // "5.5" gives 19,800,000 ms. A non-numeric value keeps the previous offsetMillis.
                offsetMillis = (int) (Float.parseFloat(weatherEntity.getOffset()) * 60 * 60 * 1000);
            } catch (NumberFormatException ignored) { }

            if (!timeInitialized) {
                // time is in seconds, so it is scaled to milliseconds before being formatted with
                // the place's offset.
                hourlyTimeText.setText(DateUtils.formatLongDate(time * 1000, offsetMillis, getContext()));
                timeInitialized = true;
            }
            // Each call builds a new adapter, using the unit and clock preferences as they stand
            // at that moment.
            allHourlyData = weatherEntity.getHourly().getData();
            setHourlyData(weatherEntity.getHourly().getData());
            timeZone = weatherEntity.getTimezone();
            hourListAdapter = new HourlyWeatherAdapter(getActivity(), hourlyData, weatherEntity.getTimezone(), offsetMillis, isFahrenheit(), isKmDistance(), isTwelveHourFormat());
            hourList.setAdapter(hourListAdapter);
            // The header holds the hour strip, the chart and the chart's wrapper, which are looked
            // up below and passed to setupViews.
            View headerView = LayoutInflater.from(getActivity()).inflate(R.layout.layout_line_chart_hourly,null,false);
            hourList.addHeaderView(headerView);
            RecyclerView recyclerview = headerView.findViewById(R.id.rvHour);
            LineChart chart = headerView.findViewById(R.id.chart_hour);
            LinearLayout wrapper = headerView.findViewById(R.id.chart_hour_wrapper);
            ArrayList<DataHour> dataHours = new ArrayList<>();
            // This copy takes at most hours 0 to 23, so a shorter day (e.g. 23 hours) is copied
            // whole; the chart itself uses the full hourlyData list.
            for (int i = 0; i < 24 && i < hourlyData.size();i++) {
                dataHours.add(hourlyData.get(i));
            }
            // The chart needs at least one hour; with none only the empty-list handling below runs.
            if (hourlyData.size() > 0) {
                setupViews(getActivity(), chart, wrapper, recyclerview, hourlyData, offsetMillis, isFahrenheit(), isTwelveHourFormat());
            }
            hourListAdapter.notifyDataSetChanged();
            // With no hours the list is hidden and MainActivity switches to the search-location
            // background.
            if (hourlyData.size() == 0) {
                hourList.setVisibility(View.GONE);
                mainActivity.setBackgroundRes(R.drawable.bg_search_location);
            } else {
                hourList.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void onSuccess(RequestType type, String data, String address_name) {
        super.onSuccess(type, data, address_name);

        // The spinner is hidden for every response type, including ones this fragment does not
        // otherwise handle.
        progressBar.setVisibility(View.GONE);

        // Only the hourly request type is handled, and the loader's loading flag is cleared before
        // the data is parsed.
        if (type.equals(RequestType.WEATHER_REQUEST_HOURLY)) {
            weatherRequester.setLoading(false);
            WeatherEntity weatherEntity = WeatherUtils.parseWeather(data);
            if (weatherEntity != null) {
                try {
                    // A result without a currently block is neither shown nor cached. The cache
                    // key joins latitude, longitude and the address name from the callback, e.g.
                    // "40.7,-74.0,Home"; any exception from showing or saving is logged.
                    if (weatherEntity.getCurrently() != null) {
                        showWeather(weatherEntity);
                        ApplicationModules.getInstants().saveHourlyWeatherData(getContext(), latitude + "," + longitude + "," + address_name, weatherEntity);
                    }
                } catch (Exception ex) {
                    DebugLog.loge(ex);
                }
            }
        }
    }

    @Override
    public void onError(RequestType type, int code, String error) {
        super.onError(type, code, error);
        // Only the spinner is cleared; no message is shown and the list keeps whatever it showed
        // before.
        progressBar.setVisibility(View.GONE);
    }



    /**
     * The hour strip is set up before the chart, which takes its minimum width from the strip's
     * measured width.
     */
    private void setupViews(Activity activity, LineChart chart, LinearLayout wrapper, RecyclerView recyclerView, ArrayList<DataHour> hourData, final int offsetMillis, final boolean isFahrenheit, boolean is12Hour) {
        setupHourlyList(activity, recyclerView, hourData, offsetMillis, isFahrenheit, is12Hour);
        setupChart(activity, chart, recyclerView, wrapper, hourData, isFahrenheit);
    }

    private void setupHourlyList(Context context, RecyclerView hourlyList, ArrayList<DataHour> hourData, int offsetMillis, boolean isF, boolean is12H) {
        // The layout is horizontal, so hour item i sits at position i, the same x index the chart
        // gives hour i.
        hourChartAdapter = new HourViewAdapter(context, hourData, offsetMillis, isF, is12H, null, null, true);
        hourlyList.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false));
        hourlyList.setItemAnimator(new DefaultItemAnimator());
        hourlyList.setAdapter(hourChartAdapter);
        hourChartAdapter.notifyDataSetChanged();
    }

    private void setupChart(Activity activity, LineChart chart, RecyclerView hourlyList, LinearLayout wrapper, ArrayList<DataHour> hourData, boolean isF) {
        // Model temperatures are treated as Fahrenheit: they are used as they are when isF is set
        // and converted otherwise. Each value is rounded, so 71.6 plots as 72 °F or as 22 °C.
        float[] values = new float[hourData.size()];
        float[] smallValues = new float[hourData.size()];

        if (isF) {
            for (int i = 0; i < hourData.size(); i++) {
                values[i] = Math.round(hourData.get(i).getTemperature());
            }
            // Every smallValues element is the same value, the lowest rounded temperature: 60, 64,
            // 58 give 58, 58, 58. hourData must not be empty, because minValue reads element 0.
            for (int i = 0; i < values.length; i++) {
                smallValues[i] = minValue(values);
            }
        } else {
            for (int i = 0; i < hourData.size(); i++) {
                values[i] = Math.round(WeatherUtils.fahrenheitToCelsius(hourData.get(i).getTemperature()));
            }
            for (int i = 0; i < values.length; i++) {
                smallValues[i] = minValue(values);
            }
        }

        styleChart(activity, chart, hourlyList, wrapper, values, smallValues);
        chart.setVisibility(View.VISIBLE);
    }

    private void styleChart(Activity activity, LineChart chart, RecyclerView hourlyList, LinearLayout wrapper, float[] values, float[] smallValues) {
        // The legend and all axes are configured but then disabled, so only the two lines and
        // their fills are drawn.
        chart.getDescription().setEnabled(false);
        chart.setTouchEnabled(true);
        chart.setDragDecelerationFrictionCoef(0.9f);
        chart.setDragEnabled(true);
        chart.setScaleEnabled(true);
        chart.setDrawGridBackground(false);
        chart.setHighlightPerDragEnabled(true);
        chart.setPinchZoom(true);

        Legend l = chart.getLegend();
        l.setForm(Legend.LegendForm.CIRCLE);
        l.setTextSize(11f);
        l.setTextColor(Color.WHITE);
        l.setVerticalAlignment(Legend.LegendVerticalAlignment.BOTTOM);
        l.setHorizontalAlignment(Legend.LegendHorizontalAlignment.LEFT);
        l.setOrientation(Legend.LegendOrientation.HORIZONTAL);
        l.setDrawInside(false);
        l.setEnabled(false);

        XAxis xAxis = chart.getXAxis();
        xAxis.setTextSize(11f);
        xAxis.setTextColor(Color.WHITE);
        xAxis.setDrawGridLines(true);
        xAxis.setDrawAxisLine(true);
        xAxis.setEnabled(false);

        YAxis leftAxis = chart.getAxisLeft();
        leftAxis.setTextColor(ColorTemplate.getHoloBlue());
        // After the shift by the lowest temperature, the range reaches one unit past the data.
        // With 60, 64, 58 the shifted values are 2, 6, 0, so the axis runs from -1 to 7.
        leftAxis.setAxisMaximum(maxValue(subtract(values, maxValue(smallValues))) + 1f);
        leftAxis.setAxisMinimum(minValue(subtract(smallValues, maxValue(smallValues))) - 1f);
        leftAxis.setDrawGridLines(false);
        leftAxis.setGranularityEnabled(true);
        leftAxis.setEnabled(false);

        YAxis rightAxis = chart.getAxisRight();
        rightAxis.setTextColor(Color.RED);
        // The right axis is fixed at -10 to 50 but disabled, and both data sets depend on the left
        // axis.
        rightAxis.setAxisMaximum(50f);
        rightAxis.setAxisMinimum(-10f);
        rightAxis.setDrawGridLines(false);
        rightAxis.setDrawZeroLine(false);
        rightAxis.setGranularityEnabled(false);
        rightAxis.setEnabled(false);

        // A detached hour item is inflated only so that one item's width can be measured.
        final View hourItemView = inflateView(activity, R.layout.item_hour_view);
        int chartPadding;
        try {
            // If the padding dimension cannot be resolved, the padding falls back to 0.
            chartPadding = (int) activity.getResources().getDimension(R.dimen._13sdp);
        } catch (Exception e) {
            e.printStackTrace();
            chartPadding = 0;
        }

        // Half an item of padding on each side lines the first and last points up with the centres
        // of the end items, with chartPadding taken off the left. An item width of 120 px and
        // padding of 26 px give 34 px on the left and 60 px on the right.
        wrapper.setPadding(measureWidth(hourItemView) / 2 - chartPadding, 0, measureWidth(hourItemView) / 2, 0);
        // The minimum width is the strip width minus one item plus both paddings: a 2880 px strip
        // gives 2880 - 120 + 52 = 2812 px.
        chart.setMinimumWidth(measureWidth(hourlyList) - measureWidth(hourItemView) + 2 * chartPadding);
        try {
            // If the height dimension fails to resolve, the chart keeps its current minimum
            // height.
            chart.setMinimumHeight((int) activity.getResources().getDimension(R.dimen._60sdp));
        } catch (Exception e) {
            e.printStackTrace();
        }
        chart.setDrawBorders(false);
        // These calls override the earlier zoom settings: pinch zoom, double-tap zoom and scaling
        // on both axes are all turned off, while dragging stays enabled.
        chart.setPinchZoom(false);
        chart.setDoubleTapToZoomEnabled(false);
        chart.setScaleEnabled(true);
        chart.setScaleYEnabled(false);
        chart.setScaleXEnabled(false);

        chart.invalidate();
        // Data is applied after styling, and setChartData relies on updateChartData leaving data
        // on the chart.
        setChartData(activity, chart, values, smallValues);
    }

    private float maxValue(float[] values) {
        // Element 0 is read first, so an empty array throws ArrayIndexOutOfBoundsException;
        // showWeather calls setupViews only when hourlyData.size() > 0.
        float maxValue = values[0];
        for (int i = 0; i < values.length; i++) {
            if (values[i] >= maxValue) {
                maxValue = values[i];
            }
        }
        return maxValue;
    }

    /**
     * This is the same scan as maxValue with the comparison reversed, and it needs a non-empty
     * array too.
     */
    private float minValue(float[] values) {
        float minValue = values[0];
        for (int i = 0; i < values.length; i++) {
            if (values[i] <= minValue) {
                minValue = values[i];
            }
        }
        return minValue;
    }

    private float[] subtract(float[] values, float subtract) {
        // Returns a new array and leaves the input unchanged.
        float[] result = new float[values.length];
        for (int i = 0; i < values.length; i++) {
            result[i] = values[i] - subtract;
        }
        return result;
    }

    private void setChartData(Context context, LineChart chart, float[] values, float[] smallValues) {
        updateChartData(context, chart, values, smallValues);

        LineData data = chart.getData();

        // Highlighting is switched off for the whole data object, and both sets are drawn as
        // straight segments with area fill.
        data.setHighlightEnabled(false);
        for (ILineDataSet set : data.getDataSets()) {
            ((LineDataSet) set).setMode(LineDataSet.Mode.LINEAR);
            ((LineDataSet) set).setDrawFilled(true);
        }
    }

    private void updateChartData(Context context, LineChart chart, float[] values, float[] smallValues) {
        ArrayList<Entry> yVals1 = new ArrayList<Entry>();
        // Both arrays are shifted by the lowest temperature, so the baseline line is all zeros and
        // the temperature line reaches zero at its coldest hour.
        float[] newValues = subtract(smallValues, maxValue(smallValues));
        float[] newBigValues = subtract(values, maxValue(smallValues));

        // Each map links a plotted, shifted y value back to the real temperature, e.g. 6 maps to
        // 64. Equal temperatures share one key and so get the same label.
        final Map<Float, Float> baselineLabels = new HashMap<Float, Float>();
        final Map<Float, Float> temperatureLabels = new HashMap<Float, Float>();

        for (int i = 0; i < newValues.length; i++) {
            baselineLabels.put(newValues[i], smallValues[i]);
            // x is the hour index, so point i lines up with item i of the hour strip.
            yVals1.add(new Entry(i, newValues[i]));
        }

        ArrayList<Entry> yVals2 = new ArrayList<Entry>();
        for (int i = 0; i < newBigValues.length; i++) {
            temperatureLabels.put(newBigValues[i], values[i]);
            yVals2.add(new Entry(i, newBigValues[i]));
        }

        // When the chart already has data, only the values of data sets 0 and 1 are replaced;
        // their styling and formatters are kept as they were.
        if (chart.getData() != null &&
                chart.getData().getDataSetCount() > 0) {
            LineDataSet set1 = (LineDataSet) chart.getData().getDataSetByIndex(0);
            LineDataSet set2 = (LineDataSet) chart.getData().getDataSetByIndex(1);
            set1.setValues(yVals1);
            set2.setValues(yVals2);
            chart.getData().notifyDataChanged();
            chart.notifyDataSetChanged();
        } else {
            // create a dataset and give it a type
            LineDataSet set1 = new LineDataSet(yVals1, "DataSet 1");
            set1.setAxisDependency(YAxis.AxisDependency.LEFT);
            set1.setColor(ColorTemplate.getHoloBlue());
            set1.setCircleColor(Color.WHITE);
            set1.setLineWidth(1f);
            set1.setCircleRadius(3f);
            set1.setFillAlpha(65);
            set1.setFillColor(ColorTemplate.getHoloBlue());
            set1.setHighLightColor(Color.rgb(244, 117, 117));
            set1.setDrawCircleHole(false);
            // The baseline set draws no circles, values or highlight, so it appears only as a flat
            // line with fill at zero.
            set1.setDrawCircles(false);
            set1.setDrawValues(false);
            set1.setHighlightEnabled(false);
            set1.setValueFormatter(new IValueFormatter() {
                @Override
                public String getFormattedValue(float value, Entry entry, int dataSetIndex, ViewPortHandler viewPortHandler) {
                    String displayValue = "";
                    try {
                        // A value missing from the map makes the unboxing throw; the exception is
                        // caught and the label stays empty.
                        displayValue = baselineLabels.get(value).intValue() + "°";
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    return displayValue;
                }
            });

            //Second
            LineDataSet set2 = new LineDataSet(yVals2, "DataSet 2");
            // The temperature set keeps value drawing on, so each point shows its real temperature
            // from the formatter below with a degree sign, e.g. 64°.
            set2.setAxisDependency(YAxis.AxisDependency.LEFT);
            set2.setColor(Color.YELLOW);
            set2.setCircleColor(Color.WHITE);
            set2.setLineWidth(0.5f);
            set2.setCircleRadius(3f);
            set2.setFillAlpha(65);
            set2.setFillColor(ColorTemplate.getHoloBlue());
            set2.setDrawCircleHole(false);
            set2.setHighLightColor(Color.rgb(244, 117, 117));
            set2.setValueFormatter(new IValueFormatter() {
                @Override
                public String getFormattedValue(float value, Entry entry, int dataSetIndex, ViewPortHandler viewPortHandler) {
                    String displayValue = "";
                    try {
                        displayValue = temperatureLabels.get(value).intValue() + "°";
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    return displayValue;
                }
            });

            LineData data = new LineData(set1, set2);
            data.setValueTextColor(Color.WHITE);
            // The value text size is 6 dp converted to pixels for the current screen.
            data.setValueTextSize(UtilsLib.convertDPtoPixel(context, 6));
            // set data
            chart.setData(data);
        }
    }

    private View inflateView(Context context, int resourceID) {
        // The view is inflated with no parent, so it gets no layout params from a container.
        LayoutInflater inflater = (LayoutInflater)
                context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        return inflater.inflate(resourceID, null);
    }

    private int measureWidth(final View view) {
        // Measuring with UNSPECIFIED lets the view report its natural width, in pixels, without a
        // size limit.
        view.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        return view.getMeasuredWidth();
    }
}

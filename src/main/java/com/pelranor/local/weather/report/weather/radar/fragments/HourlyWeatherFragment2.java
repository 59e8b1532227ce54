/*
 * Shows an hourly forecast screen: a toolbar with the place name, a bottom ad container, and a
 * list of hours whose header holds a horizontal strip of hour cells above a filled line chart of
 * temperatures. onCreateView inflates the layout and calls initViews, which reads the hour list,
 * timezone, offset and address from the fragment arguments, copies the hours into displayedHours
 * and gives them to the list adapter. The first 25 hours go through setupHourlyViews, which fills
 * the hour strip and then builds the chart through setupChart, styleChart, applyChartData and
 * buildChartData in that order. The unit and time-format callbacks rebuild only the list adapter
 * from the same displayedHours.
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
import com.pelranor.local.weather.report.weather.radar.util.AdManager;
import com.pelranor.local.weather.report.weather.radar.util.WeatherUtils;
import com.pelranor.local.weather.report.weather.radar.weather.AdViewHolder;
import com.pelranor.local.weather.report.weather.radar.database.PreferenceHelper;
import com.pelranor.local.weather.report.weather.radar.models.weather.DataHour;
import com.utility.UtilsLib;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * The unit flags (isFahrenheit, isKmDistance, isTwelveHourFormat) and mainActivity are used here
 * without being declared, so they come from BaseWeatherFragment.
 */
public class HourlyWeatherFragment2 extends BaseWeatherFragment{

    private ListView listView;
    private RelativeLayout hourlyLayout;
    /**
     * Replaced by the list read from the "KEY_HOURLY" argument, which is null when that argument
     * is missing; copyHourlyData checks for this.
     */
    private ArrayList<DataHour> hourlyData = new ArrayList<DataHour>();
    /**
     * The list the row adapter reads; it is refilled from hourlyData rather than pointing at it,
     * so the adapter never holds the argument's list itself.
     */
    private ArrayList<DataHour> displayedHours = new ArrayList<DataHour>();

    /**
     * Read from "KEY_OFFSET" and passed to both adapters; Bundle.getInt yields 0 when the key is
     * absent.
     */
    private int offset = 0;
    private String timezone;
    private Toolbar toolbar;
    private TextView addressText;
    private TextView timeText;

    private PreferenceHelper preferences = new PreferenceHelper();
    private View rootView;
    private String addressName;


    private HourViewAdapter chartAdapter;
    private LinearLayout bannerLayout;
    private HourlyWeatherAdapter adapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_list_hourly, container, false);
        hourlyLayout = rootView.findViewById(R.id.relHourly);

        if (getActivity() != null) {
            // The cached background is applied only when the "key_auto_change_bg" preference is on
            // (true when unset) and a resource is cached, 0 meaning none.
            if (preferences.getBooleanSPR("key_auto_change_bg", getActivity(), true) && ((MainActivity) getActivity()).getCachedBackgroundRes() != 0) {
                hourlyLayout.setBackgroundResource(((MainActivity) getActivity()).getCachedBackgroundRes());
            }
        }
        // The shared counter in AdViewHolder goes up once for each view this fragment creates.
        AdViewHolder.viewCount++;
        initViews();
        return rootView;
    }

    private void copyHourlyData(){
        // A null hourlyData leaves displayedHours unchanged, which is empty on first use, so
        // initViews then takes its empty-state branch.
        if (hourlyData == null)
            return;
        // Clearing first keeps a repeated call from doubling the entries.
        displayedHours.clear();
        displayedHours.addAll(hourlyData);
    }

    private void initViews() {
        toolbar = rootView.findViewById(R.id.toolbar_hourly);
        addressText = rootView.findViewById(R.id.tv_address_name);
        timeText = rootView.findViewById(R.id.tv_hourly_time);
        listView = rootView.findViewById(R.id.lvHour);
        bannerLayout = rootView.findViewById(R.id.ll_banner_bottom);
        ((AppCompatActivity) getContext()).setSupportActionBar(toolbar);
        ((AppCompatActivity) getContext()).getSupportActionBar().setDisplayShowTitleEnabled(true);
        ((AppCompatActivity) getContext()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Runs after bannerLayout has been looked up, since the ad is placed in that container.
        loadBanner();
        Bundle bundle = getArguments();
        // The fragment must be created with arguments; without them bundle is null and this line
        // throws.
        hourlyData = (ArrayList<DataHour>) bundle.getSerializable("KEY_HOURLY");
        copyHourlyData();
        timezone = bundle.getString("KEY_TIMEZONE");
        offset = bundle.getInt("KEY_OFFSET");
        addressName = bundle.getString("KEY_ADDRESS_NAME");

        addressText.setText(addressName);
        timeText.setText(getContext().getString(R.string.title_hourly_weather));

        // Built after the bundle fields are read, because the adapter takes timezone and offset
        // when it is constructed.
        adapter = new HourlyWeatherAdapter(getActivity(), displayedHours, timezone, offset, isFahrenheit(), isKmDistance(), isTwelveHourFormat());

        View chartHourly = LayoutInflater.from(getActivity()).inflate(R.layout.layout_line_chart_hourly, null, false);
        // The header is added before setAdapter below, which ListView requires on older Android
        // versions.
        listView.addHeaderView(chartHourly);

        RecyclerView rvHour = chartHourly.findViewById(R.id.rvHour);
        LineChart chartHour = chartHourly.findViewById(R.id.chart_hour);
        LinearLayout llLineChart = chartHourly.findViewById(R.id.chart_hour_wrapper);

        // the chart header shows at most the first 25 hours
        ArrayList<DataHour> dataHours = new ArrayList<DataHour>();
        // With 10 hours all 10 are copied; with 48 only indexes 0 to 24 are.
        for (int i = 0; i < 25 && i < displayedHours.size(); i++){
            dataHours.add(displayedHours.get(i));
        }
        // An empty slice skips the chart, because findMax and findMin read element 0 and would
        // throw on an empty array.
        if (!dataHours.isEmpty()) {
            setupHourlyViews(getActivity(), chartHour, llLineChart, rvHour, dataHours, offset, isFahrenheit(), isTwelveHourFormat());
        }
        listView.setAdapter(adapter);
        adapter.notifyDataSetChanged();

        // With no hours the whole list, header included, is hidden and the activity switches to
        // the search background.
        if (displayedHours.size() == 0) {
            listView.setVisibility(View.GONE);
            mainActivity.setBackgroundRes(R.drawable.bg_search_location);
        } else {
            listView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Places the shared AdViewHolder.adView in bannerLayout, so it needs initViews to have found
     * that layout first.
     */
    public void loadBanner() {
        AdManager.showAdInContainer(bannerLayout, AdViewHolder.adView);
    }

    @Override
    public void onTemperatureUnitChanged() {
        // Only the list adapter is replaced with the current unit flags; the header chart and hour
        // strip keep the values they were built with in initViews.
        super.onTemperatureUnitChanged();
        adapter = new HourlyWeatherAdapter(getActivity(), displayedHours, timezone, offset, isFahrenheit(), isKmDistance(), isTwelveHourFormat());
        listView.setAdapter(adapter);
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onDistanceUnitChanged() {
        // The same adapter rebuild as for a temperature unit change, here picking up the distance
        // unit.
        super.onDistanceUnitChanged();
        adapter = new HourlyWeatherAdapter(getActivity(), displayedHours, timezone, offset, isFahrenheit(), isKmDistance(), isTwelveHourFormat());
        listView.setAdapter(adapter);
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onTimeFormatChanged() {
        // The same adapter rebuild, here picking up the 12- or 24-hour setting.
        super.onTimeFormatChanged();
        adapter = new HourlyWeatherAdapter(getActivity(), displayedHours, timezone, offset, isFahrenheit(), isKmDistance(), isTwelveHourFormat());
        listView.setAdapter(adapter);
        adapter.notifyDataSetChanged();
    }

    private void setupHourlyViews(Activity mContext, LineChart chart, LinearLayout llLineChart, RecyclerView rvHourly,
                                  ArrayList<DataHour> hourlyData, int offset, boolean isFahrenheit, boolean is12HourFormat) {

        // The strip gets its layout manager and adapter before setupChart, which measures rvHourly
        // to size the chart.
        setupHourlyList(mContext, rvHourly, hourlyData, offset, isFahrenheit, is12HourFormat);
        setupChart(mContext, chart, rvHourly, llLineChart, hourlyData, isFahrenheit);
    }

    private void setupHourlyList(Context context, RecyclerView rvHourly, ArrayList<DataHour> hourlyData, int offset, boolean isFahrenheit, boolean is12HourFormat) {
        // Each call stores a new HourViewAdapter in chartAdapter, replacing any earlier one.
        chartAdapter = new HourViewAdapter(context, hourlyData, offset, isFahrenheit, is12HourFormat, null, null, true);
        // Horizontal and not reversed, so hour 0 is the leftmost cell.
        rvHourly.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false));
        rvHourly.setItemAnimator(new DefaultItemAnimator());
        rvHourly.setAdapter(chartAdapter);
        chartAdapter.notifyDataSetChanged();
    }

    private void setupChart(Activity mContext, LineChart chart, RecyclerView rvHourly, LinearLayout llLineChart, ArrayList<DataHour> hourlyData, boolean isFahrenheit) {

        // Both arrays get one slot per hour; despite the names they hold hourly values.
        float[] dataDailyMax = new float[hourlyData.size()];
        float[] dataDailyMin = new float[hourlyData.size()];

        if (isFahrenheit) {
            for (int i = 0; i < hourlyData.size(); i++) {
                // Temperatures are used as stored in Fahrenheit mode and passed through
                // WeatherUtils.fahrenheitToCelsius otherwise, so stored temperatures are taken as
                // Fahrenheit; both branches round to whole degrees.
                dataDailyMax[i] = Math.round(hourlyData.get(i).getTemperature());
            }
            // Every slot gets the same value, the lowest rounded temperature, forming a flat
            // baseline: temperatures 70, 72, 68 give max [70, 72, 68] and min [68, 68, 68].
            for (int i = 0; i < dataDailyMax.length; i++) {
                dataDailyMin[i] = findMin(dataDailyMax);
            }
        } else {
            for (int i = 0; i < hourlyData.size(); i++) {
                dataDailyMax[i] = Math.round(WeatherUtils.fahrenheitToCelsius(hourlyData.get(i).getTemperature()));
            }
            for (int i = 0; i < dataDailyMax.length; i++) {
                dataDailyMin[i] = findMin(dataDailyMax);
            }
        }

        // styleChart sizes and styles the chart and then calls applyChartData itself, so the data
        // is attached inside that call.
        styleChart(mContext, chart, rvHourly, llLineChart, dataDailyMax, dataDailyMin);
        chart.setVisibility(View.VISIBLE);
    }

    private void styleChart(Activity mContext, LineChart chart, RecyclerView rvHourly, LinearLayout llLineChart, float[] dataDailyMax, float[] dataDailyMin) {
        chart.getDescription().setEnabled(false);

        // enable touch gestures
        chart.setTouchEnabled(true);

        chart.setDragDecelerationFrictionCoef(0.9f);

        // enable scaling and dragging
        chart.setDragEnabled(true);
        chart.setScaleEnabled(true);
        chart.setDrawGridBackground(false);
        chart.setHighlightPerDragEnabled(true);

        // enable pinch zoom
        chart.setPinchZoom(true);

        // get the legend
        Legend l = chart.getLegend();

        // modify the legend ...
        l.setForm(Legend.LegendForm.CIRCLE);
        l.setTextSize(11f);
        l.setTextColor(Color.WHITE);
        l.setVerticalAlignment(Legend.LegendVerticalAlignment.BOTTOM);
        l.setHorizontalAlignment(Legend.LegendHorizontalAlignment.LEFT);
        l.setOrientation(Legend.LegendOrientation.HORIZONTAL);
        l.setDrawInside(false);
        // The legend and all axes are disabled here and below, so their colors and text sizes do
        // not show; the axis ranges still bound the plotted values.
        l.setEnabled(false);

        XAxis xAxis = chart.getXAxis();
        xAxis.setTextSize(11f);
        xAxis.setTextColor(Color.WHITE);
        xAxis.setDrawGridLines(true);
        xAxis.setDrawAxisLine(true);
        xAxis.setEnabled(false);

        YAxis leftAxis = chart.getAxisLeft();
        leftAxis.setTextColor(ColorTemplate.getHoloBlue());
        // Worked example: with max [70, 72, 68] and baseline 68 the shifted temperatures are [2,
        // 4, 0], so the top is 4 + 1 = 5; the shifted baseline is all 0, so the bottom is 0 - 1 =
        // -1, one degree of margin on each side.
        leftAxis.setAxisMaximum(findMax(subtractValue(dataDailyMax, findMax(dataDailyMin))) + 1);
        leftAxis.setAxisMinimum(findMin(subtractValue(dataDailyMin, findMax(dataDailyMin))) - 1);
        leftAxis.setDrawGridLines(false);
        leftAxis.setGranularityEnabled(true);
        leftAxis.setEnabled(false);


        YAxis rightAxis = chart.getAxisRight();
        rightAxis.setTextColor(Color.RED);
        // This fixed -10 to 50 range bounds nothing plotted, since both data sets depend on the
        // left axis.
        rightAxis.setAxisMaximum(50f);
        rightAxis.setAxisMinimum(-10f);
        rightAxis.setDrawGridLines(false);
        rightAxis.setDrawZeroLine(false);
        rightAxis.setGranularityEnabled(false);
        rightAxis.setEnabled(false);

        // A spare hour cell is inflated only so its natural width can be measured.
        View view = inflateView(mContext, R.layout.item_hour_view);
        int leftOffset = 0;
        // If the _13sdp dimension lookup throws, leftOffset stays 0 and the padding becomes plain
        // half-cell values.
        try {
            leftOffset = (int) mContext.getResources().getDimension(R.dimen._13sdp);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Left padding is half a cell minus leftOffset and right padding half a cell, placing the
        // first and last points near the middles of the end cells; a 120 px cell with a 26 px
        // offset gives 34 px left and 60 px right.
        llLineChart.setPadding((measureWidth(view) / 2 - leftOffset), 0, measureWidth(view) / 2, 0);
        // The chart is at least the strip's measured width less one cell plus twice leftOffset: a
        // 3000 px strip gives 3000 - 120 + 52 = 2932 px.
        chart.setMinimumWidth(measureWidth(rvHourly) - measureWidth(view) + 2 * leftOffset);
        try {
            chart.setMinimumHeight((int) mContext.getResources().getDimension(R.dimen._60sdp));

        } catch(Exception e) {
            e.printStackTrace();
        }
        chart.setDrawBorders(false);

        // These calls override the earlier gesture settings: pinch and double-tap zoom end up off
        // and scaling is disabled on both axes, while dragging stays on.
        chart.setPinchZoom(false);

        chart.setDoubleTapToZoomEnabled(false);
        chart.setScaleEnabled(true);
        chart.setScaleYEnabled(false);
        chart.setScaleXEnabled(false);

        chart.invalidate();
        // Data is attached only after styling, so the left-axis range set above is already in
        // place when the sets are built.
        applyChartData(mContext, chart, dataDailyMax, dataDailyMin);
    }

    private float findMax(float[] values) {
        // Seeding with element 0 means an empty array throws; initViews calls the chart code only
        // with at least one hour.
        float max = values[0];
        for (int i = 0; i < values.length; i++) {
            if (values[i] >= max) {
                max = values[i];
            }
        }
        return max;
    }

    private float findMin(float[] values) {
        float min = values[0];
        for (int i = 0; i < values.length; i++) {
            if (values[i] <= min) {
                min = values[i];
            }
        }
        return min;
    }

    private float[] subtractValue(float[] values, float value) {
        // Returns a new array and leaves the input untouched, so dataMax and dataMin keep the real
        // degrees for the label maps.
        float[] result = new float[values.length];
        for (int i = 0; i < values.length; i++) {
            result[i] = values[i] - value;
        }
        return result;
    }

    private void applyChartData(Context context, LineChart chart, float[] dataMax, float[] dataMin) {
        buildChartData(context, chart, dataMax, dataMin);

        // Highlighting is switched off for the whole LineData after it is built, covering set2
        // too, which does not turn it off itself.
        chart.getData().setHighlightEnabled(false);

        // The cast holds because buildChartData puts only LineDataSet objects into the chart data.
        for (ILineDataSet set : chart.getData().getDataSets()) {
            LineDataSet setLine = ((LineDataSet) set);
            // Straight segments join the hours, and filling turns on the shaded area under each
            // line.
            setLine.setMode(LineDataSet.Mode.LINEAR);
            setLine.setDrawFilled(true);
        }
    }

    private void buildChartData(Context context, LineChart chart, float[] dataMax, float[] dataMin) {
        ArrayList<Entry> minEntries = new ArrayList<>();
        // values are shifted by the highest minimum; the maps give the original degrees back for the labels
        float[] minArea = subtractValue(dataMin, findMax(dataMin));
        float[] maxArea = subtractValue(dataMax, findMax(dataMin));
        Map<Float, Float> minLabels = new HashMap<>();
        Map<Float, Float> maxLabels = new HashMap<>();
        for (int i = 0; i < minArea.length; i++) {
            // Keys collide only when shifted values are equal, and since every value is shifted by
            // the same amount, equal keys always map to the same original degree, so overwriting
            // loses nothing.
            minLabels.put(minArea[i], dataMin[i]);
            // The list named minEntries holds the shifted baseline, and the list named maxEntries
            // below holds the shifted temperatures; set1 and set2 are built from them in that order.
            minEntries.add(new Entry(i, minArea[i]));
        }
        ArrayList<Entry> maxEntries = new ArrayList<>();
        for (int i = 0; i < maxArea.length; i++) {
            maxLabels.put(maxArea[i], dataMax[i]);
            maxEntries.add(new Entry(i, maxArea[i]));
        }
        // A chart that already has data gets the values of sets 0 and 1 replaced in place and
        // refreshed; the chart freshly inflated in initViews has none and takes the else branch.
        if ((chart.getData() != null) && (chart.getData().getDataSetCount() > 0)) {
            LineDataSet set1 = (LineDataSet) chart.getData().getDataSetByIndex(0);
            LineDataSet set2 = (LineDataSet) chart.getData().getDataSetByIndex(1);

            set1.setValues(minEntries);
            set2.setValues(maxEntries);
            chart.getData().notifyDataChanged();
            chart.notifyDataSetChanged();
        } else {
            LineDataSet set1 = new LineDataSet(minEntries, "DataSet 1");
            set1.setAxisDependency(YAxis.AxisDependency.LEFT);
            set1.setColor(ColorTemplate.getHoloBlue());
            set1.setCircleColor(Color.WHITE);
            set1.setLineWidth(1f);
            set1.setCircleRadius(3f);
            set1.setFillAlpha(65);
            set1.setFillColor(ColorTemplate.getHoloBlue());
            set1.setHighLightColor(Color.rgb(244, 117, 117));
            set1.setDrawCircleHole(false);
            set1.setDrawCircles(false);
            // The baseline draws neither circles nor value labels, so its formatter has no effect
            // unless values are turned on.
            set1.setDrawValues(false);
            set1.setHighlightEnabled(false);

            set1.setValueFormatter(new IValueFormatter() {
                @Override
                public String getFormattedValue(float v, Entry entry, int i, ViewPortHandler viewPortHandler) {
                    try {
                        // The shifted value is mapped back through minLabels; a value missing from
                        // the map makes get return null, unboxing it throws, and the label becomes
                        // empty.
                        return minLabels.get(v).intValue() + "°";
                    } catch (Exception e1) {
                        e1.printStackTrace();
                    }
                    return "";
                }
            });

            // The temperature set keeps value labels on, so each hour shows its original degree,
            // for example shifted 4 prints as "72°".
            LineDataSet set2 = new LineDataSet(maxEntries, "DataSet 2");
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
                public String getFormattedValue(float v, Entry entry, int i, ViewPortHandler viewPortHandler) {
                    try {
                        return maxLabels.get(v).intValue() + "°";
                    } catch (Exception e1) {
                        e1.printStackTrace();
                    }
                    return "";
                }
            });

            // set1 ends up at index 0 and set2 at index 1, the order the update branch above reads
            // them in.
            LineData data = new LineData(set1, set2);
            data.setValueTextColor(Color.WHITE);

            // The label size is 6 dp passed through UtilsLib.convertDPtoPixel.
            data.setValueTextSize(UtilsLib.convertDPtoPixel(context, 6));

            // set data
            chart.setData(data);
        }
    }

    private View inflateView(Context context, int resourceLayout) {
        // Inflating with a null parent gives a detached view that is only measured and never
        // shown.
        return ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(resourceLayout, null);
    }

    private int measureWidth(View view) {
        // A view measured this way reports the width it wants, with no limit from a parent.
        view.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        return view.getMeasuredWidth();
    }
}

/*
 * Draws a daily temperature bar chart as a list: each row shows an item's min and max values and
 * sizes a bar image in proportion to its progress. Bar height is scaled against a 165dp maximum
 * converted to pixels for the current screen.
 */
package com.pelranor.local.weather.report.weather.radar.adapters;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelranor.local.weather.report.weather.radar.R;
import com.pelranor.local.weather.report.weather.radar.models.BarChartItem;
import com.utility.DebugLog;
import com.utility.UtilsLib;

import java.util.List;

public class BarChartAdapter extends RecyclerView.Adapter<BarChartAdapter.BarChartViewHolder> {

    private List<BarChartItem> items;
    private Context context;

    public BarChartAdapter(Context context, List<BarChartItem> items) {
        this.context = context;
        this.items = items;
    }

    @Override
    public BarChartViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new BarChartViewHolder(LayoutInflater.from(context).inflate(R.layout.item_chart_daily, parent, false));
    }

    @Override
    public void onBindViewHolder(BarChartViewHolder holder, int position) {
        StringBuilder minTemperature = new StringBuilder();
        // A leading space is added here and trimmed away below, so the text is the value plus, on
        // newer systems, the suffix character.
        minTemperature.append(" ").append(items.get(position).min);

        StringBuilder maxTemperature = new StringBuilder();
        maxTemperature.append(" ").append(items.get(position).max);

        // The suffix character is appended only on API 21 and later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            minTemperature.append("\u1D52");
            maxTemperature.append("\u1D52");
        }

        holder.minTempText.setText(minTemperature.toString().trim());
        holder.maxTempText.setText(maxTemperature.toString().trim());

        setBarHeight(holder.chartImage, items.get(position));
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    private void setBarHeight(View view, BarChartItem item) {
        try {
            //need to convert 165dp to pixel
            int maxHeight = UtilsLib.convertDPtoPixel(context, 165);
            // The cast needs the bar image's parent to be a LinearLayout; any other parent throws,
            // and the catch below logs the exception.
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) view.getLayoutParams();
            // Integer division runs first: with a 495 px maximum, progressMax 10 and progress 4,
            // 495 / 10 is 49, and 49 times 4 gives 196 px. A progressMax of 0 throws, which is
            // logged, and the bar keeps its previous height.
            params.height = maxHeight / item.progressMax * item.progress;
            view.setLayoutParams(params);
        } catch (Exception e) {
            DebugLog.loge(e);
        }
    }

    public class BarChartViewHolder extends RecyclerView.ViewHolder {
        public TextView maxTempText, minTempText;
        public ImageView chartImage;

        public BarChartViewHolder(View view) {
            super(view);
            maxTempText = view.findViewById(R.id.tv_temp_max);
            minTempText = view.findViewById(R.id.tv_temp_min);
            chartImage = view.findViewById(R.id.iv_chart_item_daily);
        }
    }
}

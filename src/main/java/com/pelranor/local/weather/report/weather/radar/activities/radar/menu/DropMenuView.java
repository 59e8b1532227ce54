/*
 * Builds a vertical list of rows once, at construction, from RadarTypeProvider, and compares each
 * layer's type with the one PreferenceHelper holds to pick its icon. A tap writes the tapped type
 * back through PreferenceHelper before calling the listener, so the listener finds the new choice
 * already stored.
 */
package com.pelranor.local.weather.report.weather.radar.activities.radar.menu;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelranor.local.weather.report.weather.radar.R;
import com.pelranor.local.weather.report.weather.radar.activities.radar.RadarTypeListener;
import com.pelranor.local.weather.report.weather.radar.database.PreferenceHelper;
import com.pelranor.local.weather.report.weather.radar.models.radar.RadarType;
import com.pelranor.local.weather.report.weather.radar.units.RadarTypeProvider;

/**
 * The radar layer menu: one row per layer, the stored layer shown with its active icon. A tap
 * stores the layer and hands it to the listener.
 */
public class DropMenuView extends LinearLayout {

    public DropMenuView(Context context, final RadarTypeListener listener) {
        super(context);
        setOrientation(VERTICAL);
        // Read only once, so the row icons are not redrawn after a tap; the highlighted row
        // changes only when the menu is built again.
        String current = PreferenceHelper.getRadarType(context);
        for (final RadarType radarType : RadarTypeProvider.getRadarTypes(context)) {
            // Inflated with attachToRoot false so the row keeps the layout params from its item
            // layout and is added by addView below.
            View row = LayoutInflater.from(context).inflate(R.layout.item_radar_type, this, false);
            // Case is ignored, so a stored "rain" matches a type "Rain".
            boolean active = radarType.type.equalsIgnoreCase(current);
            ((ImageView) row.findViewById(R.id.iv_radar_type)).setImageResource(active ? radarType.iconActive : radarType.icon);
            ((TextView) row.findViewById(R.id.tv_radar_type)).setText(radarType.title);
            row.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    PreferenceHelper.setRadarType(getContext(), radarType.type);
                    listener.onRadarTypeSelected(radarType);
                }
            });
            addView(row);
        }
    }
}

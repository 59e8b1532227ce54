// Stand-in for MPAndroidChart 3.0's Legend: its form, place and orientation.
package com.github.mikephil.charting.components;

/**
 * Settings are only stored; each enum has one constant, unlike the library's fuller enums.
 */
public class Legend extends ComponentBase {

    public enum LegendForm {CIRCLE}

    public enum LegendVerticalAlignment {BOTTOM}

    public enum LegendHorizontalAlignment {LEFT}

    public enum LegendOrientation {HORIZONTAL}

    private LegendForm form;
    private LegendVerticalAlignment verticalAlignment;
    private LegendHorizontalAlignment horizontalAlignment;
    private LegendOrientation orientation;
    private boolean drawInside;

    public void setForm(LegendForm form) {
        this.form = form;
    }

    public void setVerticalAlignment(LegendVerticalAlignment alignment) {
        this.verticalAlignment = alignment;
    }

    public void setHorizontalAlignment(LegendHorizontalAlignment alignment) {
        this.horizontalAlignment = alignment;
    }

    public void setOrientation(LegendOrientation orientation) {
        this.orientation = orientation;
    }

    public void setDrawInside(boolean drawInside) {
        this.drawInside = drawInside;
    }
}

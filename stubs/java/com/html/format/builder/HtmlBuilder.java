// Stand-in for an HTML text builder library (HtmlBuilder): writes tags and text into an HTML string
// for Html.fromHtml. Tags opened with bold() stay open unless closed by the caller's markup.
package com.html.format.builder;

import android.text.TextUtils;

public class HtmlBuilder {
    private final StringBuilder html = new StringBuilder();

    public HtmlBuilder append(String text) {
        html.append(TextUtils.htmlEncode(text));
        return this;
    }

    public HtmlBuilder bold() {
        html.append("<b>");
        return this;
    }

    public Font font() {
        return new Font();
    }

    @Override
    public String toString() {
        return html.toString();
    }

    /** A font tag: its attributes are set first, then its text; close() ends it. */
    public class Font {
        private String color;
        private boolean opened;

        public Font color(int color) {
            this.color = String.format("#%06X", 0xFFFFFF & color);
            return this;
        }

        public Font text(String text) {
            open();
            html.append(TextUtils.htmlEncode(text));
            return this;
        }

        public HtmlBuilder close() {
            open();
            html.append("</font>");
            return HtmlBuilder.this;
        }

        private void open() {
            if (!opened) {
                opened = true;
                html.append(color == null ? "<font>" : "<font color=\"" + color + "\">");
            }
        }
    }
}

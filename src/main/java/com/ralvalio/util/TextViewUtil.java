/*
 * Rebuilds a TextView's current text as a SpannableString with one span over a chosen substring,
 * then sets it back. Any spans the text had are lost, because the text is first turned into a
 * plain string.
 */
package com.ralvalio.util;

import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.UnderlineSpan;
import android.widget.TextView;

public class TextViewUtil {
    public static void underLineText(TextView txtView, String underLineText) {
        String outTxt = txtView.getText().toString();
        SpannableString msg = new SpannableString(outTxt);
        UnderlineSpan sSpan = new UnderlineSpan();

        // A null or empty underLineText underlines the whole text.
        if (TextUtils.isEmpty(underLineText)) {
            msg.setSpan(sSpan, 0, outTxt.length(), 0);
        }
        else {
            // Only the first occurrence is underlined, and underLineText must appear in the text.
            msg.setSpan(sSpan, outTxt.indexOf(underLineText),
                        outTxt.indexOf(underLineText) + underLineText.length(), 0);
        }

        txtView.setText(msg);
    }

    public static void setTextColor(TextView txtView, String colorText, int color) {
        String outTxt = txtView.getText().toString();
        SpannableString msg = new SpannableString(outTxt);
        ForegroundColorSpan sSpan = new ForegroundColorSpan(color);

        // Colors only the first occurrence; colorText must be non-null and present in the text.
        msg.setSpan(sSpan, outTxt.indexOf(colorText), outTxt.indexOf(colorText) + colorText.length(), 0);

        txtView.setText(msg);
    }
}

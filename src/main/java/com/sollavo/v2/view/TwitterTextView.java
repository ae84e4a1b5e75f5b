package com.sollavo.v2.view;

import android.content.Context;
import android.content.res.ColorStateList;
import android.support.v7.widget.AppCompatTextView;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Text view that shows tweet-style text: web links, @mentions and #hashtags are drawn in the link
 * colour. They are only coloured, not made clickable, so a tap still reaches the row or tile that
 * holds the text. setSuppressFormatting(true) shows the text plain.
 */
public class TwitterTextView extends AppCompatTextView {

    private static final Pattern ENTITIES = Pattern.compile(
            "(https?://|www\\.)\\S+|(?<![\\w@])@\\w{1,15}|(?<![\\w#&])#\\w*[^\\W\\d_]\\w*",
            Pattern.CASE_INSENSITIVE);

    private boolean suppressFormatting;
    private CharSequence rawText;

    public TwitterTextView(Context context) {
        super(context);
    }

    public TwitterTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TwitterTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setSuppressFormatting(boolean suppressFormatting) {
        if (this.suppressFormatting != suppressFormatting) {
            this.suppressFormatting = suppressFormatting;
            if (rawText != null) {
                setText(rawText);
            }
        }
    }

    @Override
    public void setText(CharSequence text, BufferType type) {
        // Runs from the super constructor too, before this class's fields are set up; the defaults
        // (formatting on) apply then.
        rawText = text;
        if (suppressFormatting || TextUtils.isEmpty(text)) {
            super.setText(text, type);
            return;
        }
        SpannableString formatted = new SpannableString(text);
        Matcher matcher = ENTITIES.matcher(formatted);
        while (matcher.find()) {
            formatted.setSpan(new ForegroundColorSpan(linkColor()), matcher.start(), matcher.end(),
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        super.setText(formatted, BufferType.SPANNABLE);
    }

    private int linkColor() {
        ColorStateList colors = getLinkTextColors();
        return colors != null ? colors.getDefaultColor() : getCurrentTextColor();
    }
}

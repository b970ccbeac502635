/*
 * Breaks the view's text into lines by inserting newlines wherever the measured width of the
 * characters would pass the content width. On the first draw it builds the split text, caches it
 * and sets it as the text, so the redraw that setText causes shows the wrapped text. Once the
 * cache holds a nonempty string, every later draw goes straight to the superclass without
 * splitting again.
 */
package com.lanlefen.nlib.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.TextView;

public class AutoSplitTextView extends TextView {
    public AutoSplitTextView(Context context) {
        super(context);
    }

    public AutoSplitTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AutoSplitTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    private String autoSplitText = "";

    @Override
    protected void onDraw(Canvas canvas) {
        if (TextUtils.isEmpty(autoSplitText)) {
            autoSplitText = autoSplitText();
            if (TextUtils.isEmpty(autoSplitText)) {
                super.onDraw(canvas);
            } else {
                // Nothing is drawn on this pass; the redraw after setText finds the cache filled
                // and takes the else branch.
                setText(autoSplitText);
            }
        } else {
            super.onDraw(canvas);
        }
    }

    /**
     * @return 分割换行后的文本
     */
    private String autoSplitText() {
        final String rawText = getText().toString();
        final Paint tvPaint = getPaint();
        // Measured at draw time, so the view already has its laid-out width.
        final float tvWidth = getWidth() - getPaddingLeft() - getPaddingRight();

        // Carriage returns are removed so that "\r\n" counts as a single break.
        String[] rawTextLines = rawText.replaceAll("\r", "").split("\n");

        StringBuilder sbNewText = new StringBuilder();
        for (String rawTextLine : rawTextLines) {
            if (tvPaint.measureText(rawTextLine) <= tvWidth) {
                sbNewText.append(rawTextLine);
            } else {
                float lineWidth = 0;
                // When adding a character would overflow, a newline is added, the width is reset
                // and i is decremented so the same character is tried again on the new line. The
                // lineWidth == chWidth test lets a character wider than the view sit alone on a
                // line instead of being retried forever. Example: width 30, each char 10 wide,
                // "abcd" becomes "abc\nd".
                for (int i = 0; i != rawTextLine.length(); ++i) {
                    char ch = rawTextLine.charAt(i);
                    float chWidth = tvPaint.measureText(String.valueOf(ch));
                    lineWidth += chWidth;
                    if (lineWidth <= tvWidth || lineWidth == chWidth) {
                        sbNewText.append(ch);
                    } else {
                        sbNewText.append("\n");
                        lineWidth = 0;
                        --i;
                    }
                }
            }
            sbNewText.append("\n");
        }

        // Every line got a trailing "\n"; the last one is kept only when the raw text itself ended
        // with a newline.
        if (!rawText.endsWith("\n"))
            sbNewText.deleteCharAt(sbNewText.length() - 1);

        return sbNewText.toString();
    }

}

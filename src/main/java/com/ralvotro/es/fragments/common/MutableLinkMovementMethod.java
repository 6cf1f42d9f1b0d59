/*
 * Handles taps on links in a TextView. A touch down selects the link under the finger; a touch up
 * on a URLSpan passes its URL as a Uri to the registered listener, and any other clickable span,
 * or any URL when no listener is set, runs the span's own onClick. Touches outside a link, and
 * other actions, go to LinkMovementMethod.
 */
package com.ralvotro.es.fragments.common;

import android.net.Uri;
import android.text.Layout;
import android.text.Selection;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.view.MotionEvent;
import android.widget.TextView;

public class MutableLinkMovementMethod extends LinkMovementMethod {

    public interface OnUrlClickListener {
        void onUrlClick(TextView view, Uri uri);
    }

    /**
     * While null, URL links keep their default onClick behavior.
     */
    OnUrlClickListener listener = null;

    public void setOnUrlClickListener(OnUrlClickListener l) {
        this.listener = l;
    }

    @Override
    public boolean onTouchEvent(TextView widget, Spannable buffer, MotionEvent event) {
        int action = event.getAction();

        if (action == MotionEvent.ACTION_UP ||
                action == MotionEvent.ACTION_DOWN) {
            int x = (int) event.getX();
            int y = (int) event.getY();

            // Padding is subtracted and scroll added to map view coordinates to layout
            // coordinates; a tap at y=50 with top padding 10 and scrollY 200 gives layout y=240.
            x -= widget.getTotalPaddingLeft();
            y -= widget.getTotalPaddingTop();

            x += widget.getScrollX();
            y += widget.getScrollY();

            Layout layout = widget.getLayout();
            int line = layout.getLineForVertical(y);
            int off = layout.getOffsetForHorizontal(line, x);

            // The zero-length range returns every clickable span covering that offset; only the
            // first is used.
            ClickableSpan[] link = buffer.getSpans(off, off, ClickableSpan.class);

            if (link.length != 0) {
                if (action == MotionEvent.ACTION_UP) {
                    ClickableSpan span = link[0];
                    if (span instanceof URLSpan && listener != null) {
                        String url = ((URLSpan) span).getURL();
                        Uri u = Uri.parse(url);
                        listener.onUrlClick(widget, u);
                    }
                    else {
                        span.onClick(widget);
                    }
                }
                else if (action == MotionEvent.ACTION_DOWN) {
                    Selection.setSelection(buffer,
                            buffer.getSpanStart(link[0]),
                            buffer.getSpanEnd(link[0]));
                }
                // Consuming the event keeps the superclass from handling the same link.
                return true;
            }
            else {
                // A touch off any link clears a selection left by an earlier touch down, then
                // still reaches the superclass.
                Selection.removeSelection(buffer);
            }
        }

        return super.onTouchEvent(widget, buffer, event);
    }
}

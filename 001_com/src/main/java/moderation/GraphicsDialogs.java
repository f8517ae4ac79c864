/*
 * Counts a user's posts per UTC day over a 14-day window and shows the total in a dialog with a
 * bar chart. The public entry starts at offset 0 with a fresh array. The overload then calls
 * itself from each network callback, passing the same array and an offset advanced by the page
 * just read, so counts add up across pages. Once paging stops, BarChart draws the finished array,
 * scaled to its largest value.
 */
package moderation;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

import com.calnovia.gigiprikol.AppUtils;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.koushikdutta.ion.Ion;

import org.json.JSONArray;

/**
 * Debug dialogs with charts for moderators.
 */
public class GraphicsDialogs {
    /**
     * Slot DAYS - 1 is today and slot 0 is thirteen days back.
     */
    static final int DAYS = 14;

    /**
     * Shows a bar chart of the user's posts per day over the last 14 days (newest on the right),
     * from the user's latest created posts.
     */
    public static void PostGraphicsDialog(final Context ctx, int userId) {
        PostGraphicsDialog(ctx, userId, 0, new int[DAYS]);
    }

    /**
     * Counts one page of the user's posts of every content type (filter 3), newest first, into
     * counts, and asks for the next page until a page is empty or reaches past the 14 days.
     */
    static void PostGraphicsDialog(final Context ctx, int userId, int offset, final int[] counts) {
        // The offset counts posts already read, so each request returns the page after the
        // previous one.
        String url = AppUtils.baseUrl + "/user_created.php?uid=" + userId + "&filter=3&cnt=" + AppUtils.pageSize + "&offset=" + offset + "&dt=0";
        Ion.with(ctx)
                .load(url)
                .noCache()
                .asString()
                .setCallback((e, result) -> {
                    // A failed request ends the chain with a network error and no dialog; counts
                    // from earlier pages are dropped.
                    if (result == null) {
                        AppUtils.showNetworkError(ctx);
                        return;
                    }
                    int read;
                    boolean more;
                    try {
                        JSONArray posts = new JSONArray(result);
                        // Whole days since the epoch in UTC; post_date is treated as seconds and
                        // divided the same way, so both sides are whole day numbers.
                        long today = System.currentTimeMillis() / 1000 / 86400;
                        read = posts.length();
                        // An empty page ends paging.
                        more = read > 0;
                        for (int i = 0; i < read; i++) {
                            long day = posts.getJSONObject(i).getLong("post_date") / 86400;
                            // Example: today = 20000 and a post on day 19995 gives idx = 13 - 5 =
                            // 8; a post from today gives 13, and one 14 days old gives -1.
                            int idx = (int) (DAYS - 1 - (today - day));
                            if (idx >= 0 && idx < DAYS) {
                                counts[idx]++;
                            } else if (idx < 0) {
                                // An out-of-window post ends paging after this page, which relies
                                // on newest-first order; a date after today (idx > 13) is neither
                                // counted nor stops paging.
                                more = false;
                            }
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        AppUtils.showUnknownError(ctx);
                        return;
                    }
                    if (more) {
                        // The offset grows by the page's real length, not by pageSize.
                        PostGraphicsDialog(ctx, userId, offset + read, counts);
                        return;
                    }
                    int total = 0;
                    for (int c : counts) total += c;
                    new MaterialAlertDialogBuilder(ctx)
                            .setTitle("Posts: " + total)
                            .setView(new BarChart(ctx, counts))
                            .setPositiveButton(android.R.string.ok, null)
                            .show();
                });
    }

    static class BarChart extends View {
        final int[] values;
        final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        BarChart(Context ctx, int[] values) {
            super(ctx);
            this.values = values;
            setMinimumHeight((int) AppUtils.dpToPx(ctx, 160));
            paint.setColor(Color.rgb(0x42, 0x85, 0xF4));
        }

        @Override
        protected void onDraw(Canvas canvas) {
            // Starting at 1 keeps an all-zero array from dividing by zero; every bar is then flat.
            int max = 1;
            for (int v : values) max = Math.max(max, v);
            float pad = AppUtils.dpToPx(getContext(), 16);
            // Each bar is inset 15% of its slot on both sides, so it fills the middle 70%.
            float w = (getWidth() - 2 * pad) / values.length;
            float h = getHeight() - 2 * pad;
            for (int i = 0; i < values.length; i++) {
                // Example: h = 100, value 3, max 6 gives top = pad + 50, a half-height bar.
                float top = pad + h - h * values[i] / max;
                canvas.drawRect(pad + i * w + w * 0.15f, top, pad + (i + 1) * w - w * 0.15f, pad + h, paint);
            }
        }
    }
}

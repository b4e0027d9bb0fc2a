/*
 * Custom view that draws an array of integer samples as a bar chart of vertical lines over a light
 * grid. setData stores the array and calls invalidate, so the next onDraw scales each value into
 * the view's height against a fixed full scale of 300 and maps samples to pixel columns. Nothing,
 * not even the grid, is drawn until a non-empty array has been set.
 */
package net.velvatec.lotus;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import javax.annotation.Nullable;

public class LotusCurveView extends View {
    private static final String TAG = "LotusMyCurveView";
    public int[] dataBuf;

    public LotusCurveView(Context context) {
        super(context);
    }

    public LotusCurveView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LotusCurveView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setData(int[] dataBuf) {
        this.dataBuf = dataBuf;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // yMax is the value that fills the full height; with six horizontal divisions each step is
        // 50 units, which the labels below mark from 0 to 200.
        final int yMax = 300;
        final int hLines = 6;
        final int vLines = 24;

        Rect targetRect = new Rect();
        getDrawingRect(targetRect);
        int viewWidth = targetRect.width();
        int viewHeight = targetRect.height();

        // 数据有可能为空，这很正常，此时什么也别干，直接退出。
        if (dataBuf == null || dataBuf.length == 0) return;

        Paint myPaint = new Paint();
        myPaint.setColor(Color.rgb(128, 128, 128));
        myPaint.setStrokeWidth(3);

        Paint myPaint2 = new Paint();
        myPaint2.setColor(Color.rgb(192, 192, 192));
        myPaint2.setStrokeWidth(3);

        for (int i = 0; i <= hLines; i++) {
            // hLines / 4 is 1 in integer division, so the second line from the top, the 250 level,
            // is left out.
            if (i == hLines / 4) continue;
            int j = i * viewHeight / hLines;
            canvas.drawLine(targetRect.left, j, targetRect.right, j, myPaint2);
        }
        // Stepping by 2 over 24 divisions draws 12 vertical lines, none at the right edge.
        for (int i = 0; i < vLines; i = i + 2) {
            int j = i * viewWidth / vLines;
            canvas.drawLine(targetRect.left + j, 0, targetRect.left + j, viewHeight,
                    myPaint2);
        }

        int dataLen = dataBuf.length;
        // With more samples than pixels, each sample gets a line and several may share a column;
        // otherwise each column picks sample i * dataLen / viewWidth, e.g. 100 samples over 400
        // pixels give column 250 sample 62.
        if (dataLen > viewWidth) {
            for (int i = 0; i < dataLen; i++) {
                int x = i * viewWidth / dataLen;
                // Only the low 16 bits are used, then values above 300 are clamped. Example:
                // viewHeight 600 and value 150 give y = 300, a bar from row 300 down to 600.
                int y = dataBuf[i] & 0xffff;
                if (y < 0) {
                    y = 0;
                } else if (y > yMax) {
                    y = yMax;
                }
                y = y * viewHeight / yMax;
                canvas.drawLine(targetRect.left + x, viewHeight - y, targetRect.left + x,
                        viewHeight, myPaint);
            }
        } else {
            for (int i = 0; i < viewWidth; i++) {
                int y = dataBuf[i * dataLen / viewWidth] & 0xffff;
                if (y < 0) {
                    y = 0;
                } else if (y > yMax) {
                    y = yMax;
                }
                y = y * viewHeight / yMax;
                canvas.drawLine(targetRect.left + i, viewHeight - y, targetRect.left + i,
                        viewHeight, myPaint);
            }
        }

        // myPaint is reused for the labels, each placed just right of centre and just above its
        // grid line.
        myPaint.setTextSize(24);
        myPaint.setColor(Color.rgb(0, 0, 168));
        int text_offset = 3;
        canvas.drawText("0", viewWidth / 2 + text_offset,
                6 * viewHeight / hLines - text_offset, myPaint);
        canvas.drawText("50", viewWidth / 2 + text_offset,
                5 * viewHeight / hLines - text_offset, myPaint);
        canvas.drawText("100", viewWidth / 2 + text_offset,
                4 * viewHeight / hLines - text_offset, myPaint);
        canvas.drawText("150", viewWidth / 2 + text_offset,
                3 * viewHeight / hLines - text_offset, myPaint);
        canvas.drawText("200", viewWidth / 2 + text_offset,
                2 * viewHeight / hLines - text_offset, myPaint);
    }
}

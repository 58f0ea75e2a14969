/*
 * Plots a table of (x, y) rows in a custom view: axes with range labels, a V marker at each row, a
 * translucent red curve through the rows, and a red marker for one extra point. Callers pass the
 * table to SetTab, pick a highlighted row with SetPoint and set the extra point with SetNewPoint.
 * onDraw scales x between the first and last row's x, and y between 0 and the last row's y. The
 * curve is getSplineMkm sampled every 25 x units. onMeasure sets the plot box size before drawing.
 */
package com.teldalin.alt1;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;

public class tabView extends View {
    private static final int bw = 1   ;
    private static final int mx = 15  ;
    private static final int my = 20  ;
    private static final int arr_w = 5;
    
    /**
     * Reference layout size; with bx and by it fixes the margins that onMeasure subtracts from the
     * real size.
     */
    private static int width   = 320;
    private static int height  = 238;
    private static int sc_cnt  = 5  ;
    

    private static final int MAX_THICK = 2000;
    private static final int MAX_F = 4000;
    private static final int MAX_L = 2000;

    private boolean sensor_ready = false;
    private int my_thick = 1000;
    private int per_thick = 100;

    private int D_HIGH = 195;
    private int D_WIDTH = 280;
    int tabcnt=0;
    double [][] tab;
    /**
     * Row index drawn with the larger marker; -1 matches no row, so nothing is highlighted.
     */
    int pp = -1;
    double newf = 3000;
    int newl = 350;

    private int bx = 280;
    private int by = 195;

    private int tt = 0;

    public tabView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
        init(context);

    }
    public tabView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }
    public tabView(Context context) {
        super(context);
        init(context);
    }

    private void init(Context context) {
    }


    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int wB = MeasureSpec.getSize(widthMeasureSpec);
        int hB = MeasureSpec.getSize(heightMeasureSpec);
        // The plot box keeps the reference margins: a 400x300 view gives D_WIDTH 400-40=360 and
        // D_HIGH 300-43=257.
        D_WIDTH = wB - (width - bx);
        D_HIGH = hB - (height - by);

        setMeasuredDimension(wB, hB);
    }


    @Override
    protected void onDraw(Canvas canvas) {
        Paint p = new Paint();
        Typeface tf = Typeface.create("Helvetica", Typeface.NORMAL);

        p.setTypeface(tf);


        // All drawing below is relative to this offset, so (0, D_HIGH) is the lower-left corner of
        // the plot.
        canvas.translate(mx,my);

        p.setColor(Color.GRAY);
        p.setStyle(Paint.Style.STROKE);
        p.setStrokeWidth(1);


        // Ось У
        canvas.drawLine(0, 0, 0, D_HIGH, p);
        canvas.drawLine(0, 0, -3, 0+2*arr_w, p);
        canvas.drawLine(0, 0, 3, 0+2*arr_w, p);

        p.setTextSize(20);
        canvas.drawText(getContext().getString(R.string.tabView_l_text), 5, 0, p);
        // The last row's y is both the top label and the divisor for every y, so rows are expected
        // in ascending order.
        canvas.drawText(String.format("%.0f",(tab[tabcnt-1][1])), 5, my, p);
        canvas.drawText("0", 10, D_HIGH-10, p);

        //Ось Х
        canvas.drawLine(0, D_HIGH, D_WIDTH, D_HIGH, p);
        canvas.drawLine(D_WIDTH, D_HIGH, D_WIDTH - arr_w * 2, D_HIGH - 3, p);
        canvas.drawLine(D_WIDTH, D_HIGH, D_WIDTH - arr_w * 2, D_HIGH + 3, p);
        canvas.drawText(String.format("%.0f",(tab[0][0])), 0, D_HIGH+my, p);
        canvas.drawText(String.format("%.0f",(tab[tabcnt-1][0]))+getContext().getString(R.string.tabView_f_text), D_WIDTH - 50, D_HIGH + my, p);
        int x,y;

        p.setColor(Color.BLACK);
        p.setStrokeWidth(2f);
        for (int i = 0; i < tabcnt; i++) {
            x = (int)(D_WIDTH*(float)(tab[i][0]-tab[0][0])/(float)(tab[tabcnt-1][0]- tab[0][0]));
            // Screen y grows downward, hence D_HIGH minus the scaled value: with D_HIGH 257 and a
            // top value of 400, y=200 lands at 257-128.5, truncated to 128.
            y = (int)(D_HIGH-((float)D_HIGH*(float)(tab[i][1])/(float)(tab[tabcnt-1][1])));
            // The chosen row gets 7-pixel, 2-wide arms; the others get 5-pixel, 1-wide arms.
            if (i == pp) {
                p.setColor(Color.BLACK);
                p.setStrokeWidth(2);

                canvas.drawLine(x,y,x-7,y-7, p);
                canvas.drawLine(x,y,x+7,y-7, p);
            }
            else {
                p.setColor(Color.BLACK);
                p.setStrokeWidth(1);
                canvas.drawLine(x,y,x-5,y-5, p);
                canvas.drawLine(x,y,x+5,y-5, p);
            }
        }

        p.setColor(Color.argb(64, 255, 0, 0));
        p.setStrokeWidth(2);
        int f;
        int Fx1, Fy1, Fx2,Fy2, L1, L2;
        f = (int) tab[0][0];
        L1 = getSplineMkm(f);
        // spline curve drawn in steps of 25 along the frequency axis
        while (f<tab[tabcnt-1][0]) {
            Fx1 = (int)(D_WIDTH*(float)(f-tab[0][0])/(float)(tab[tabcnt-1][0]- tab[0][0]));
            Fy1 = (int)(D_HIGH-((float)D_HIGH*(float)(L1)/(float)(tab[tabcnt-1][1])));
            // The last step may pass the last x by up to 24; getSplineMkm extends the last segment
            // there, so the curve ends slightly past the final row.
            f = f + 25;
            L2 = getSplineMkm(f);

            Fx2 = (int)(D_WIDTH*(float)(f-tab[0][0])/(float)(tab[tabcnt-1][0]- tab[0][0]));
            Fy2 = (int)(D_HIGH-((float)D_HIGH*(float)(L2)/(float)(tab[tabcnt-1][1])));
            canvas.drawLine(Fx1,Fy1, Fx2,Fy2, p);
            L1 = L2;
        }

        // A negative x or y hides the extra marker.
        if ((newf >= 0) && (newl >= 0)) {
            Fx1 = (int)(D_WIDTH*(float)(newf-tab[0][0])/(float)(tab[tabcnt-1][0]- tab[0][0]));
            Fy1 = (int)(D_HIGH-((float)D_HIGH*(float)(newl)/(float)(tab[tabcnt-1][1])));
            p.setColor(Color.RED);
            p.setStrokeWidth(2);
            canvas.drawLine(Fx1,Fy1,Fx1-7,Fy1-7, p);
            canvas.drawLine(Fx1,Fy1,Fx1+7,Fy1-7, p);


        }
    }
    /**
     * Redraws only on a change. When ready, per_thick is thickness as a percent of MAX_THICK, by
     * integer division: t=500 gives 25; when not ready it is 100.
     */
    public void setThick(int t, boolean ready) {
        if ((t != my_thick) || (ready != sensor_ready)) {

            my_thick = t;

            sensor_ready = ready;
            if (!ready) {
                per_thick = 100;
            }
            else {
                per_thick = (t * 100) / MAX_THICK;
            }

            invalidate();
        }
    }
    /**
     * Neither this nor the two setters below call invalidate, so changes appear on the next
     * redraw.
     */
    public void SetTab (int c, double[][] t) {
        tabcnt = c;
        tab = t;
    }
    public void SetPoint (int k) {
        pp = k;
    }
    public void SetNewPoint (double f, int l) {
        newf = f;
        newl = l;
    }

    // Cubic Hermite interpolation over the table, slopes averaged from neighbouring segments
    public int getSplineMkm(double f) {
        int min_step = 0;
        double start, end, x_k;
        double V1, V2, a0, a1, a2,a3;

        // Finds the first row whose x is not below f; the break keeps min_step at tabcnt when f is
        // past the last row.
        while (f > tab[min_step][0]) {
            min_step++;
            if (min_step == tabcnt) break;
        }
        // At or before the first x the first y is returned unchanged, with no extrapolation.
        if (min_step == 0) return (int)tab[min_step][1];
        if (min_step == tabcnt) {
            V2 = (tab[min_step - 1][1] - tab[min_step - 2][1]) /
                    (tab[min_step - 1][0] - tab[min_step-2][0]);
        }
        else {
            V2 = (tab[min_step][1] - tab[min_step - 1][1]) /
                    (tab[min_step][0] - tab[min_step - 1][0]);
        }
        // Each tangent is the mean of the slopes on both sides of its end; a missing neighbour
        // reuses the current slope.
        if (min_step >= (tabcnt-1)) {
            V1 = V2;
        }
        else {
            V1 = (tab[min_step + 1][1] - tab[min_step][1]) /
                    (tab[min_step + 1][0] - tab[min_step][0]);
        }
        if (min_step >= 2) {
            a1 = (tab[min_step - 1][1] - tab[min_step - 2][1]) /
                    (tab[min_step - 1][0] - tab[min_step - 2][0]);
        }
        else {
            a1 = V2;
        }
        a1 = ((a1 + V2) / 2);
        a2 = ((V2 + V1) / 2);
        // Past the last x the last segment goes on: both tangents are its slope, so it is a line.
        if (min_step == tabcnt) min_step--;
        start = (tab[min_step - 1][0]);
        end = (tab[min_step][0]);
        x_k = f - start;
        end = end - start;
        a0 = (tab[min_step - 1][1]);
        // From here a3 and V1 become the x² and x³ coefficients of the cubic Hermite segment.
        // Example: rows (0,0),(10,10),(20,40) and f=5 give tangents 1 and 2, coefficients -0.1 and
        // 0.01, so 5-2.5+1.25=3.75.
        a3 = 3 * (tab[min_step][1] - tab[min_step - 1][1]);
        V2 = 2 * (tab[min_step - 1][1] - tab[min_step][1]);
        V1 = (V2 / (end * (end * end))) + (a1 / (end * end)) + (a2 / (end * end));
        a3 = (a3 / (end * end)) - (2 * a1 / end) - (a2 / end);
        // The result is truncated toward zero, so the example above returns 3.
        return (int)(a0 + a1 * x_k + a3 * x_k * x_k + V1 * x_k * x_k * x_k);
    }
}

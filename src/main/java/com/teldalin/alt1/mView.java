/*
 * Draws a vertical thickness gauge scaled to 0–2000 units, with a filled bar, a pointer and status
 * text, and keeps a ring-buffer history of fixed readings for each element. The owner feeds
 * readings through setThick, which stores them, converts them to bar fractions and requests a
 * redraw only when an input changed. onDraw renders the scale and, on the first pass after a new
 * fix, appends that fix to the current element's history and to element 0, which collects every
 * element's fixes. The clear methods and GetArchi edit or export that shared history; GetArchi
 * needs SetOwner to have been called first.
 */
package com.teldalin.alt1;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;

public class mView extends View {
    /**
     * Design-time bar height (by) and width (bx) on a reference screen 475 pixels high; onMeasure
     * scales D_HIGH and D_WIDTH from these ratios.
     */
    private static final int by = 350;
    private static final int bx = 10;
    private static final int bw=0;
    private static int D_WIDTH = bx;
    private static int D_HIGH = by;
    /**
     * These layout values are static, so every mView instance shares whatever the most recent
     * onMeasure computed.
     */
    private static int mx=100, my=60, width=322-6, height=475;
    private boolean setting_mode = false;
    private boolean sensor_ready = false;
    private boolean have_audio_permission = false;
    private double freq=0;
    private int my_thick=1000;
    private int my_fix_thick=-1;
    private boolean new_fix_thick=false;
    private boolean fix_archived=false;//новый замер уже в архиве
    private float per_min_fix=-1, per_max_fix=-1;
    private int min_fix=-1, max_fix=-1;
    private boolean fix_mode=false;
    /**
     * Fractions of MAX_THICK used to place the bar top and the fix marker; setThick caps them at
     * 1.1, and the background rectangle reaches D_HIGH/10 above the scale top so a 110% bar still
     * fits.
     */
    private float per_thick=1,per_fix_thick=1;
    private static float kx=1;
    private static float ky=1;
    private static int sc_cnt = 10;
    private int sts = 16;
    private int mts = 20;//Медиум
    private int bts = 30;//big
    private int nbts = 42;//New big

    private int base_sts = 16;
    private int base_mts = 20;//Медиум
    private int base_bts = 30;//big
    private int base_nbts = 42;//New big

    private static int arr_w = 5;
    private static int arr_w2 = D_HIGH;

    private static final int MAX_THICK=2000;

    FullscreenActivity m_owner;

    int new_width;
    int new_height;

    /**
     * Indexed [element][slot]; -1 marks an empty slot. archiv_tolschin holds thickness values and
     * archiv_hdiag holds their y pixel positions, which onDraw recomputes.
     */
    int[][] archiv_hdiag;
    int[][] archiv_tolschin;

    int ARCHIV_ZAMERS_CNT = 50;
    int ARCHIV_ELEMENTS_CNT = 100;


    /**
     * Next slot to write for each element, wrapping at ARCHIV_ZAMERS_CNT, so the 51st fix
     * overwrites that element's oldest one.
     */
    private int[] arch_pos;
    private int el_num=0;
    private int tt=0;

    public mView(Context c){
        super(c);
        init(c);
    }
    public mView(Context c, AttributeSet attr, int s){
        super(c, attr, s);
        init(c);
    }

    public mView(Context c, AttributeSet attr){
        this(c, attr, 0);
        init(c);
    }
    /**
     * Marks every slot of every element empty and rewinds every write position to 0.
     */
    private void init(Context c){

        archiv_hdiag     = new int[ARCHIV_ELEMENTS_CNT][ARCHIV_ZAMERS_CNT];
        archiv_tolschin     = new int[ARCHIV_ELEMENTS_CNT][ARCHIV_ZAMERS_CNT];

        arch_pos = new int[ARCHIV_ELEMENTS_CNT];

        for(int i=0; i<ARCHIV_ELEMENTS_CNT; i++) {
            arch_pos[i] = 0;
            for(int j=0; j<ARCHIV_ZAMERS_CNT; j++) {
                archiv_hdiag[i][j] = -1;
                archiv_tolschin[i][j] = -1;
            }
        }
    }
    /**
     * Scales the gauge and text sizes to the given height. Example: a height of 950 gives D_HIGH =
     * 950*350/475 = 700, D_WIDTH = 700*10/350 = 20 and sts = 950/(475/16) = 32.
     */
    @Override
    protected void onMeasure(int wSpec, int hSpec) {

        new_width = View.MeasureSpec.getSize(wSpec);
        new_height = View.MeasureSpec.getSize(hSpec);

        D_HIGH= (int)((float)new_height*((float)by/(float)height));
        D_WIDTH =  (int)((float)D_HIGH*((float)bx/(float)by));

        mx = new_width/3;
        my = new_height/7;

        sts = (int)((float)new_height / ((float)height / (float)base_sts));
        mts = (int)((float)new_height / ((float)height / (float)base_mts));
        bts = (int)((float)new_height / ((float)height / (float)base_bts));
        nbts = (int)((float)new_height / ((float)height / (float)base_nbts));

        setMeasuredDimension(new_width, new_height);
    }
    @Override
    protected void onDraw(Canvas canvas){
       Paint p = new Paint();

        Typeface tf = Typeface.create("Helvetica", Typeface.BOLD);
        p.setTypeface(tf);

        // After this translate, every coordinate below is relative to the gauge's top-left corner,
        // so -my is the view's top edge.
        canvas.translate(mx, my);

        if(sensor_ready) {
            p.setColor(Color.WHITE);
        }else{
            p.setColor(Color.GRAY);
        }


        // Background column, gray until a sensor is ready; it begins D_HIGH/10 above the 2000
        // mark.
        canvas.drawRect(bw, bw-D_HIGH/10, D_WIDTH+bw, D_HIGH+bw, p);

        p.setStrokeWidth(2);
        p.setTextSize(sts);
        int dd_mm = D_HIGH/sc_cnt;
        // Draws sc_cnt+1 major ticks from 2000 at the top (i=0, e=0) down to 0 at the bottom
        // (i=10, e=D_HIGH), each 200 units apart. Ticks extend left of the bar.
        for(int i=0; i<=sc_cnt; i++){
            tt = MAX_THICK-(MAX_THICK/sc_cnt)*i;//mm_cnt
            int e = D_HIGH-(int)((float)D_HIGH*(float)tt/(float)MAX_THICK);//pixel_cnt
            canvas.drawLine(bw,e,-D_WIDTH,e, p);
            if(i>0) {
                // Half-length tick midway between the previous and current major ticks. For i=1 it
                // sits at 2000-0-100 = 1900.
                int e2 = D_HIGH - (int) ((float)D_HIGH * (float)(MAX_THICK - (MAX_THICK / sc_cnt) * (i-1) - (MAX_THICK / sc_cnt) / 2) / (float)MAX_THICK);
                canvas.drawLine(bw, e2, -D_WIDTH/2, e2, p);
            }
            // The top label also carries the unit text above it. Shorter numbers are shifted right
            // by multiples of the text size so the labels roughly line up on their right edge.
            if(i==0) {
                canvas.drawText("" + tt, -D_HIGH/6, e+(sts/3), p);
                canvas.drawText(getContext().getString(R.string.mView_mkm_text), -D_HIGH/6, e-25-sts, p);
            }
          else if(tt>=1000) {
                 canvas.drawText("" + tt, -D_HIGH/6, e+(sts/3), p);
            }else if(tt>=100){
                 canvas.drawText("" + tt, -D_HIGH/6 + (int)((float)sts*0.6), e+(sts/3), p);//0.6
            }else
                 canvas.drawText("" + tt, -D_HIGH/6 + (int)((float)sts*1.8), e+(sts/3), p);


        }

        p.setColor(Color.argb(100, 80, 80, 80));
        // The frequency is printed translucent near the top right, one decimal place.
        canvas.drawText(String.format("%.1f",freq), new_width-mx-new_width/5, -my+D_WIDTH*2, p);

        if(sensor_ready) {
            p.setColor(Color.WHITE);
        }else{
            p.setColor(Color.GRAY);
        }
        // This assignment replaces the colour set just above; the bar is orange while a sensor is
        // ready.
        if(sensor_ready) {
            p.setColor(Color.parseColor("#FFFF660A"));
        }else {
            p.setColor(Color.GRAY);
        }
        int th = (D_HIGH-(int)((float)D_HIGH*per_thick));
        int fix_th = (D_HIGH-(int)((float)D_HIGH*per_fix_thick));
        if(new_fix_thick && !fix_archived){
            // Only the first onDraw after setThick has brought a new fix appends its record;
            // later redraws of the same fix do not.
            fix_archived=true;
            archiv_tolschin[el_num][arch_pos[el_num]] = my_fix_thick;
            arch_pos[el_num] = ++arch_pos[el_num]%ARCHIV_ZAMERS_CNT;

            // element 0 also collects the measurements of all other elements
            if(el_num!=0){
                archiv_tolschin[0][arch_pos[0]] = my_fix_thick;
                arch_pos[0] = ++arch_pos[0]%ARCHIV_ZAMERS_CNT;
            }
        }
        // The filled bar runs from the thickness level down to the scale bottom. When no sensor is
        // ready, per_thick is 1.1, so the bar fills the whole column in gray.
        canvas.drawRect(bw, D_HIGH-(int)((float)D_HIGH*per_thick),D_WIDTH+bw, D_HIGH, p);

        p.setStrokeWidth(4);
        // The pointer is a chevron whose tip sits at x = D_WIDTH + arr_w on the bar level, with
        // arms D_WIDTH long going up-right and down-right.
        arr_w = D_WIDTH / 3;
        int sposY=D_HIGH-(int)((float)D_HIGH*per_thick);
        int dir=D_WIDTH;
        if(!fix_mode) {
            p.setColor(Color.WHITE);
            canvas.drawLine(bw+dir+arr_w, sposY, bw+dir+arr_w+dir, sposY-dir, p);
            canvas.drawLine(bw+dir+arr_w, sposY, bw+dir+arr_w+dir, sposY+dir, p);
        }
        p.setTextSize(bts);
        // Message lines are stacked at 1, 3 and 5 bar widths below the bar level. Missing audio
        // permission takes priority over sensor state.
        if(!have_audio_permission){
            p.setTextSize(mts);
            p.setColor(Color.WHITE);
            canvas.drawText(getContext().getString(R.string.mView_audiopermission_text1),
                    bw+dir + arr_w+(bts/2), dir*1+sposY, p);

            canvas.drawText(getContext().getString(R.string.mView_audiopermission_text2),
                    bw+dir + arr_w+(bts/2), dir*3+sposY, p);

            canvas.drawText(getContext().getString(R.string.mView_audiopermission_text3),
                    bw+dir + arr_w+(bts/2), dir*5+sposY, p);
        } else if (sensor_ready) {
            if (!setting_mode) {
                if (!fix_mode) {
                    p.setColor(Color.WHITE);
                    canvas.drawText("" + my_thick,
                            bw + dir + arr_w + (bts / 2), dir * 1 + sposY, p);
                } else{
                    if(my_fix_thick>=0){
                        // In fix mode, a line runs from the history column to a chevron at
                        // D_HIGH/7 that marks the fixed value. The value is drawn in the larger
                        // nbts size while it is still new.
                        arr_w2 = D_HIGH/7;
                        p.setColor(Color.WHITE);
                        canvas.drawLine(bw + dir + arr_w*3, fix_th, bw + dir + arr_w2, fix_th, p);//Линия до замера
                        canvas.drawLine(bw + dir + arr_w2, fix_th, bw + dir + arr_w2 + dir, fix_th-dir, p);//Скос
                        canvas.drawLine(bw + dir + arr_w2, fix_th, bw + dir + arr_w2 + dir, fix_th+dir, p);//Скос

                        if(new_fix_thick)
                            p.setTextSize(nbts);
                        canvas.drawText("" + my_fix_thick,
                                bw + dir + bw + arr_w2 + (bts / 2), dir * 1 + fix_th, p);

                        p.setTextSize(bts);
                    }

                    p.setColor(Color.GRAY);
                    // Because a larger y means a thinner reading, the entry with the largest y
                    // (max_t_y) gives the smallest thickness t, and the smallest y (min_t_y) gives
                    // the largest thickness t2.
                    int max_t_y=0, min_t_y=1000000, t=1000000, t2=0;
                    for(int i=0; i<ARCHIV_ZAMERS_CNT; i++) {

                            if (archiv_tolschin[el_num][i] != -1) {
                                // y follows the same mapping as the scale. Example: with D_HIGH
                                // 700, a value of 1000 maps to y = 350.
                                archiv_hdiag[el_num][i] = D_HIGH - (int) ((float) D_HIGH * (float) archiv_tolschin[el_num][i] / (float) MAX_THICK);

                                if(max_t_y<archiv_hdiag[el_num][i]){
                                    max_t_y = archiv_hdiag[el_num][i];
                                    t = archiv_tolschin[el_num][i];
                                }
                                if(min_t_y>archiv_hdiag[el_num][i]){
                                    min_t_y = archiv_hdiag[el_num][i];
                                    t2 = archiv_tolschin[el_num][i];
                                }

                            }


                        if (archiv_hdiag[el_num][i] != -1) {
                            canvas.drawLine(bw + dir + arr_w + arr_w * 2 * 0, archiv_hdiag[el_num][i], bw + dir + arr_w + arr_w, archiv_hdiag[el_num][i], p);
                        }
                    }
                    // A vertical line joins the extreme entries, labelled with the largest value
                    // above it and the smallest below it. t keeps its sentinel only if no entry
                    // lies below y = 0, and then the labels are skipped.
                    if(min_t_y!=1000000){
                        canvas.drawLine(bw + dir + arr_w + arr_w * 2 * 0, min_t_y, bw + dir + arr_w + arr_w * 2 * 0, max_t_y , p);

                        p.setTextSize(sts);
                        if(t==1000000) {
                        }else{
                            canvas.drawText("" + t2, bw + dir + 0 + arr_w, bw + dir + min_t_y-sts, p);
                            canvas.drawText("" + t, bw + dir + 0 + arr_w, bw + dir + max_t_y+sts/2, p);
                        }
                        p.setTextSize(bts);
                    }
                }
            }else{
                p.setTextSize(mts);
                p.setColor(Color.WHITE);
                canvas.drawText(getContext().getString(R.string.mView_init_text1),
                        bw + dir + arr_w + (bts / 2), dir * 1 + sposY, p);
                canvas.drawText(getContext().getString(R.string.mView_init_text2),
                        bw+dir + arr_w+(bts/2), dir*3+sposY, p);
            }
        }
        else{
            p.setTextSize(mts);
            p.setColor(Color.WHITE);
            canvas.drawText(getContext().getString(R.string.mView_plugsensor_text1),
                   bw+dir + arr_w+(bts/2), dir*1+sposY, p);
            canvas.drawText(getContext().getString(R.string.mView_plugsensor_text2),
                   bw+dir + arr_w+(bts/2), dir*3+sposY, p);
        }

    }
    /**
     * Takes a full snapshot of the owner's state. Any change among the eight inputs stores them
     * all, converts thicknesses to fractions and calls invalidate(); identical calls do nothing.
     */
    public void setThick(int thick, int fix_thick, boolean sensor_ready, double freq, boolean setting_mode, boolean fix_mode, boolean new_fix_thick, int num_el) {
        // invalidate() must be called on the UI thread.
        if((thick!=my_thick) || (fix_thick!=my_fix_thick) || (sensor_ready!=this.sensor_ready) || (this.setting_mode!=setting_mode) || (this.freq!=freq) || (this.fix_mode!=fix_mode) || (this.new_fix_thick!=new_fix_thick) || (el_num!=num_el)) {
            this.setting_mode = setting_mode;
            this.freq = freq;
            this.my_thick = thick;
            this.sensor_ready = sensor_ready;
            this.my_fix_thick = fix_thick;
            this.new_fix_thick=new_fix_thick;
            // Any change re-arms archiving, so the next onDraw appends my_fix_thick again whenever
            // new_fix_thick is still true.
            this.fix_archived=false;
            this.el_num = num_el;

            if(!sensor_ready){
                per_thick=1.1f;
            }else {
                // Example: thick 1500 gives 0.75; thick 2400 gives 1.2, which is capped to 1.1.
                per_thick = (float) thick / (float) MAX_THICK;
                if (per_thick > 1.1) per_thick = 1.1f;

                if(fix_thick>=0) {
                    per_fix_thick = (float) fix_thick / (float) MAX_THICK;
                    if (per_fix_thick > 1.1) per_fix_thick = 1.1f;

                    // Running minimum and maximum of the fixed values. The -1 start values make
                    // the first non-negative fix become both, since max_fix starts below it and
                    // min_fix < 0 forces the min branch.
                    if (fix_thick > max_fix) {
                        per_max_fix = per_fix_thick;
                        if (per_max_fix > 1.1) per_max_fix = 1.1f;

                        max_fix = my_fix_thick;
                    }
                    if ((fix_thick < min_fix) || (min_fix < 0)) {
                        per_min_fix = per_fix_thick;
                        if (per_min_fix > 1.1) per_min_fix = 1.1f;

                        min_fix = my_fix_thick;
                    }
                }else{
                    // A negative fix_thick means no fix, so the running extremes are reset.
                    per_min_fix=-1;
                    per_max_fix=-1;
                    min_fix=-1;
                    max_fix=-1;
                }
            }

            this.fix_mode=fix_mode;
            invalidate();
        }
    }
    /**
     * postInvalidate is used here, so this may be called from a non-UI thread.
     */
    public void SetAudioPermission(boolean permission){
        if(have_audio_permission!=permission) {
            have_audio_permission = permission;
            postInvalidate();//Перерисовка
        }
    }
    /**
     * Element 0 holds copies of every element's fixes, so clearing it wipes all elements. Clearing
     * any other element also removes each of its values from element 0, one matching entry per
     * slot. Element 0's write position is left unchanged.
     */
    public void ClearElementArchiv(int el) {
        if(el==0) {
            for (int i = 0; i < ARCHIV_ELEMENTS_CNT; i++) {
                arch_pos[i] = 0;
                for (int j = 0; j < ARCHIV_ZAMERS_CNT; j++) {
                    archiv_hdiag[i][j] = -1;
                    archiv_tolschin[i][j] = -1;
                }
            }
        }else {
            arch_pos[el] = 0;
            for (int j = 0; j < ARCHIV_ZAMERS_CNT; j++) {
                archiv_hdiag[el][j] = -1;
                ClearPointFromAll(archiv_tolschin[el][j]);
                archiv_tolschin[el][j]=-1;
            }
        }
    }
    /**
     * Removes the newest non-empty entry of an element and rewinds its write position to that
     * slot, so the next fix reuses it.
     */
    public void ClearLastPoint(int el){
        for(int i=1; i<=ARCHIV_ZAMERS_CNT; i++){

            // Walks backwards starting just before the write position. Example: with arch_pos 0,
            // i=1 checks slot 49, then slot 48.
            int j = (ARCHIV_ZAMERS_CNT-i+arch_pos[el])%ARCHIV_ZAMERS_CNT;

            // Occupancy is judged by the record itself. If nothing is found, arch_pos stays as it
            // was and that slot is cleared.
            if(archiv_tolschin[el][j]!=-1){
                arch_pos[el]=j;
                break;
            }
        }

        archiv_hdiag[el][arch_pos[el]] = -1;
        // For element 0 the copy in the original element is kept; for other elements the matching
        // copy in element 0 is removed.
        if(el!=0)
        ClearPointFromAll(archiv_tolschin[el][arch_pos[el]]);

        archiv_tolschin[el][arch_pos[el]]=-1;
    }
    /**
     * Matches by value, not by origin: it clears only the most recent entry in element 0 equal to
     * tolshina. Negative values stand for empty slots and are ignored.
     */
    public void ClearPointFromAll(int tolshina){
        if(tolshina<0) return;
        // k runs from st-1 (the newest write, since st+49 mod 50) back to st (the oldest).
        int st = arch_pos[0];
        for(int i=ARCHIV_ZAMERS_CNT-1; i>=0; i--){
            int k = (st+i)%ARCHIV_ZAMERS_CNT;
            if(archiv_tolschin[0][k] == tolshina){
                    archiv_hdiag[0][k] = -1;
                    archiv_tolschin[0][k] = -1;
                break;
            }
        }
    }
    /**
     * Builds a text report of every element listed by the owner, where the list index is the
     * archive element index, so the list must not exceed ARCHIV_ELEMENTS_CNT entries.
     */
    public String GetArchi() {
        String str = "";
        for(int j=0; j<m_owner.list_elements.size(); j++) {
            String mkm_list = "";
            int min_mkm = 1000000;
            int max_mkm = -1;
            int cnt=0;
            for (int i = 0; i < ARCHIV_ZAMERS_CNT; i++) {
                // Reading from arch_pos forward lists values from oldest to newest.
                int k = (arch_pos[j] + i) % ARCHIV_ZAMERS_CNT;
                if (archiv_tolschin[j][k] != -1) {
                    if(cnt!=0){
                        mkm_list = mkm_list + ", ";
                    }
                    cnt++;
                 mkm_list = mkm_list + archiv_tolschin[j][k];

                    if (archiv_tolschin[j][k] > max_mkm)
                        max_mkm = archiv_tolschin[j][k];

                    if (archiv_tolschin[j][k] < min_mkm)
                        min_mkm = archiv_tolschin[j][k];
                }
            }
            // Elements with no stored values keep max_mkm at -1 and are left out. Each included
            // element adds a newline, then "name: [ min - max ] unit", then the comma-separated
            // values ending with a period.
            if (max_mkm != -1) {
                str = str + "\n";
                str = str + m_owner.list_elements.get(j) + ": ";
                str = str + "[ "+min_mkm+" - "+max_mkm+" ] "+getResources().getString(R.string.mView_mkm_text)+"\n";
                str = str + mkm_list + ".\n";
            }
        }
        return str;
    }
    int GetArchivElementsCntMax(){ return ARCHIV_ELEMENTS_CNT;}

    void SetOwner(FullscreenActivity owner){
        m_owner = owner;
    }
}

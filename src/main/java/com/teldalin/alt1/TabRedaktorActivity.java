/*
 * Edits a table of points, each pairing a value f with a value l, kept in ascending order of l,
 * and shows them in a tabView. The table arrives and leaves as intent extras keyed "t[i][0]" and
 * "t[i][1]" with a count under "tabcnt"; saving returns it with result code 1. The activity starts
 * with a pending new point whose l is what my_view.getSplineMkm gives for the incoming f. While
 * newf and newl are both non-negative, the plus and minus buttons move that pending point;
 * otherwise they edit the selected point pp.
 */
package com.teldalin.alt1;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

public class TabRedaktorActivity extends Activity {

	tabView my_view;
	EditText ftext,ltext;
	/**
	 * tabcnt is the number of points in use; maxcnt is the array capacity.
	 */
	int tabcnt=0,maxcnt=100;
	double tab[][]=new double [maxcnt][2]; // points: [i][0] = f, [i][1] = l
	/**
	 * Index of the selected point, shown in the edit fields and highlighted through
	 * my_view.SetPoint.
	 */
	int pp=0;
	/**
	 * Pending new point; a value of -1 means no pending point, which sends the plus and minus
	 * buttons to the table.
	 */
	double newf=0;
	int newl=0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tab_redaktor);
		my_view = (tabView)findViewById(R.id.tabView1);

		ltext=(EditText)findViewById(R.id.editText1);
		ftext=(EditText)findViewById(R.id.editText2);

		tabcnt = getIntent().getExtras().getInt("tabcnt");
		// Points arrive as floats under "t[i][0]" and "t[i][1]". They are copied only when tabcnt
		// is at most maxcnt.
		if(tabcnt<=maxcnt) for(int i0=0;i0<tabcnt;i0++) {
			tab[i0][0] = getIntent().getExtras().getFloat("t[" + i0 + "][0]");
			tab[i0][1] = getIntent().getExtras().getFloat("t[" + i0 + "][1]");
		}

		my_view.SetTab(tabcnt, tab);

		newf=getIntent().getExtras().getFloat("newf");
		ftext.setText(String.format("%.0f",newf));
		newl=my_view.getSplineMkm(newf);
		ltext.setText(""+newl);
		my_view.SetNewPoint(newf,newl);
        my_view.invalidate();
	}

	public void SetPointToEdit(){
		ftext.setText(String.format("%.0f",tab[pp][0]));
		ltext.setText(String.format("%.0f",tab[pp][1]));
	}

	public void OnPrevButtClick(View v){
		// Stops at the first point; selecting a point also drops the pending new point by setting
		// both values to -1.
		if(pp>0) pp--;
		my_view.SetPoint(pp);
		newl=-1;
		newf=-1;
		my_view.SetNewPoint(newf,newl);
        my_view.invalidate();
		SetPointToEdit();
	}

	public void OnNextButtClick(View v){
		if(pp<tabcnt-1) pp++;
		my_view.SetPoint(pp);
		newl=-1;
		newf=-1;
		my_view.SetNewPoint(newf,newl);
        my_view.invalidate();
		SetPointToEdit();
	}

	public void OnAddButtClick(View v){

		// A full table leaves no room for the shift below, which writes tab[tabcnt].
		if(tabcnt==maxcnt) return;

		String s=ltext.getText().toString();
		if(s.length()==0) return;
		// Drops every non-digit, so "-12.5" becomes 125; only non-negative integers get through.
		s=s.replaceAll("[\\D]","");
		int ll;
		try { ll=Integer.parseInt(s); } catch (NumberFormatException e) { return; } // цифр нет или число слишком длинное
		s=ftext.getText().toString();
		if(s.length()==0) return;
		s=s.replaceAll("[\\D]","");
		int ff;
		try { ff=Integer.parseInt(s); } catch (NumberFormatException e) { return; }
		int i2=0;
        boolean Edit=false;
		// Walks the sorted table: an equal l only updates that point's f, otherwise i2 counts the
		// points with a smaller l; e.g. l values 100, 200, 300 and ll 250 give i2 = 2.
		for(int i=0;i<tabcnt;i++) {
			if(tab[i][1]==ll){
				tab[i][0]=ff;

                String outputmsg ="";
                outputmsg+=getBaseContext().getString(R.string.tabredaktor_changedpoint__message);
                outputmsg+=i+" "+ll;
                Toast toast = Toast.makeText(getApplicationContext(), outputmsg, Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
                save_tab();
                pp=i;
                Edit=true;
				break;
			}
			if(ll>tab[i][1]) {
				i2++;
			}else{
				break; // the new point goes in at i2
			}
		}

        if(!Edit) {
            // Shifts points from i2 up by one slot, so in the example point 2 moves to slot 3 and
            // the new point goes in at 2, keeping l ascending.
            for (int i = tabcnt; i > i2; i--) {
                tab[i][0] = tab[i - 1][0];
                tab[i][1] = tab[i - 1][1];
            }

            tab[i2][0]=ff;
            tab[i2][1]=ll;
            tabcnt++;
            String outputmsg ="";
            outputmsg+=getBaseContext().getString(R.string.tabredaktor_addpoint__message);
            outputmsg+=i2+" "+ll;
            Toast toast = Toast.makeText(getApplicationContext(), outputmsg, Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
            pp=i2;

            save_tab();
        }

		my_view.SetPoint(pp);
		newl=-1;
		newf=-1;
		my_view.SetNewPoint(newf,newl);
		my_view.SetTab(tabcnt, tab);
        my_view.invalidate();
    }

	public void OnDelButtClick(View v){
		// Deletion is refused once only two points remain.
		if(tabcnt==2) return;

		String s=ltext.getText().toString();
		if(s.length()==0) return;
		s=s.replaceAll("[\\D]","");
		int ll;
		try { ll=Integer.parseInt(s); } catch (NumberFormatException e) { return; } // цифр нет или число слишком длинное

		// An l outside the first-to-last range cannot match a sorted table; with no equal l
		// nothing is removed, but the view still refreshes.
		if(ll<tab[0][1]) return;
		if(ll>tab[tabcnt-1][1]) return;

		for(int i=0;i<tabcnt;i++) {
			if(tab[i][1]==ll) {
				for (int i1 = i; i1 < tabcnt - 1; i1++) {
					tab[i1][0] = tab[i1+1][0];
					tab[i1][1] = tab[i1+1][1];
				}
				tabcnt--;

				String outputmsg ="";
				outputmsg+=getBaseContext().getString(R.string.tabredaktor_delpoint__message);
				outputmsg+=i+" "+ll;
				Toast toast = Toast.makeText(getApplicationContext(), outputmsg, Toast.LENGTH_SHORT);
				toast.setGravity(Gravity.CENTER, 0, 0);
				toast.show();

				save_tab();
				break;
			}
		}

		// Removing the last point leaves pp past the end, so it steps back one.
		if(pp>=tabcnt && pp>0) pp--;

		SetPointToEdit();

		my_view.SetPoint(pp);
		my_view.SetTab(tabcnt, tab);
        my_view.invalidate();
	}

    public void OnLPlus(View v) {
        if(newf>=0 && newl>=0) {
			newl+=10;
			ltext.setText("" + newl);
			my_view.SetNewPoint(newf, newl);
			my_view.invalidate();
		}else if(pp==tabcnt-1 || tab[pp][1]+10<tab[pp+1][1]){ // не переходим через соседнюю точку
			tab[pp][1] += 10;
			ltext.setText(String.format("%.0f", tab[pp][1]));
            my_view.invalidate();
		}
    }

    public void OnLMinus(View v) {
		if(newf>=0 && newl>=0) {
			if (newl > 0) {
				newl -= 10;
				if (newl < 0) newl = 0;
				ltext.setText("" + newl);
				my_view.SetNewPoint(newf, newl);
				my_view.invalidate();
			}
		}else if(pp==0 || tab[pp][1]-10>tab[pp-1][1]) {
			if (tab[pp][1] > 0) {
				tab[pp][1] -= 10;
				if (tab[pp][1] < 0) tab[pp][1] = 0;
				ltext.setText(String.format("%.0f",tab[pp][1]));
                my_view.invalidate();
            }
        }
    }

	public void OnFPlus(View v) {
		if(newf>=0 && newl>=0) {
			newf+=10;
			ftext.setText(String.format("%.0f",newf));
			my_view.SetNewPoint(newf, newl);
			my_view.invalidate();
		}else {
				// f takes no part in the ordering, so it moves with no neighbour check.
				tab[pp][0] += 10;
				ftext.setText(String.format("%.0f", tab[pp][0]));
                my_view.invalidate();
        }
	}

	public void OnFMinus(View v) {
		if(newf>=0 && newl>=0) {
			if (newf > 0) {
				newf -= 10;
				if(newf<0) newf=0;
				ftext.setText(String.format("%.0f", newf));
				my_view.SetNewPoint(newf, newl);
				my_view.invalidate();
			}
		}else {

				// Lowers f by 10 but clamps it at 0, and does nothing once it is already 0.
				if (tab[pp][0] > 0) {
					tab[pp][0] -= 10;
					if (tab[pp][0] < 0) tab[pp][0] = 0;
					ftext.setText(String.format("%.0f", tab[pp][0]));
                    my_view.invalidate();
                }
        }
	}

	public void OnSaveTab(View v){
		Intent intent=new Intent();
		intent.putExtra("tabcnt", tabcnt);
		for(int i0=0;i0<tabcnt;i0++) {
			// Points are stored as floats to match how onCreate reads them, which narrows the
			// double values.
			intent.putExtra("t[" + i0 + "][0]", (float) tab[i0][0]);
			intent.putExtra("t[" + i0 + "][1]", (float) tab[i0][1]);
		}

		setResult(1,intent);
		finish();
	}

	void  save_tab(){
	}

}

/*
 * Shows the current sensor type, audio source and two checkbox states passed in as extras. On save
 * it returns the chosen spinner positions and checkbox states with result code 2. The returned
 * keys are the incoming keys with "_back" added. Closing finishes without setting a result.
 */
package com.teldalin.alt1;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.Spinner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class SettingsActivity extends Activity {
    Spinner type_spinner;
    Spinner source_spinner;
    CheckBox fixed_mode_chbox,em_chbox;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        type_spinner = (Spinner) findViewById(R.id.spinner2);
        type_spinner.setSelection(getIntent().getExtras().getInt("sensor_type"));

        source_spinner = (Spinner) findViewById(R.id.spinner3);
        String[] sourcetypelist=getResources().getStringArray(R.array.audiosourcetypelist);
        List<String> sourcetypelist1 = new ArrayList<>(Arrays.asList(sourcetypelist));
        // Below API level 24 the fourth and fifth source entries are removed by value (the first
        // equal string), so any later entries move up two positions.
        if(Build.VERSION.SDK_INT<24) {
            sourcetypelist1.remove(sourcetypelist[3]);
            sourcetypelist1.remove(sourcetypelist[4]);
        }

        ArrayAdapter<String> spaudioSource_adapter = new ArrayAdapter<String>(SettingsActivity.this,
                android.R.layout.simple_spinner_item, sourcetypelist1);
        spaudioSource_adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        source_spinner.setAdapter(spaudioSource_adapter);
        // The incoming position indexes the possibly shortened list, and so does the position
        // returned on save.
        source_spinner.setSelection(getIntent().getExtras().getInt("audio_source_type"));
        source_spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> arg0, View arg1,
                                       int position, long id) {

            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
            }
        });

        fixed_mode_chbox = (CheckBox)findViewById(R.id.checkBox2);
        fixed_mode_chbox.setChecked(getIntent().getExtras().getBoolean("checkBox1_checked"));

        em_chbox = (CheckBox)findViewById(R.id.checkBox);
        em_chbox.setChecked(getIntent().getExtras().getBoolean("em_checkBox_checked"));
    }

    public void OnSaveSettings(View v){
        Intent intent = new Intent();
        // Spinner positions, not item texts, are returned to the caller.
        intent.putExtra("sensor_type_back",type_spinner.getSelectedItemPosition());
        intent.putExtra("audio_source_type_back",source_spinner.getSelectedItemPosition());
        intent.putExtra("checkBox1_checked_back",fixed_mode_chbox.isChecked());
        intent.putExtra("em_checkBox_checked_back",em_chbox.isChecked());
        setResult(2, intent);
        finish();
    }

    public void OnCloseSettings(View v){
        finish();
    }
}

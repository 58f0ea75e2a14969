/*
 * Lets the user pick an element name from a list built from the string array resource plus custom
 * entries stored in the "custom_elements" preferences, filters that list as the search box
 * changes, and returns the box text to the caller. Two lists are kept: baseItems holds every entry
 * and does not change after initList, while listItems backs the adapter and is rebuilt from
 * baseItems, then trimmed, on each text change. Clicking a row copies it into the box with a flag
 * set, so the resulting text change restores the full list without filtering it.
 */
package com.teldalin.alt1;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Arrays;

public class SelectElementActivity extends Activity {

    ListView listView;
    ArrayAdapter<String> adapter;
    String[] items;
    EditText editText;
    ArrayList<String> listItems;
    ArrayList<String> baseItems;
    /**
     * Set by a row click so that the next text change skips filtering; it is cleared after every
     * text change.
     */
    boolean textchangedbyclick=false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_element);

        listView = (ListView) findViewById(R.id.listview);
        editText = (EditText) findViewById(R.id.txtsearch);
        // Runs before the watcher is attached, so the preset text does not filter the list at
        // start.
        editText.setText(getIntent().getExtras().getString("current_element"));

        initList();

        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                refreshList();
                // Restores the full list first, then filters it; e.g. typing "ab" after "a"
                // re-adds every entry and keeps only those containing "ab", matched
                // case-sensitively.
                if(!textchangedbyclick) searchItem(s.toString());//search
                textchangedbyclick=false;
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        });

        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
    }

    public void searchItem(String textToSearch){
        // Removes from listItems each base entry whose text lacks the search string; an empty
        // search string is contained in every entry, so nothing is removed.
        for(String item:baseItems){
            if(!item.contains(textToSearch)){
                listItems.remove(item);
            }
        }

        adapter.notifyDataSetChanged();
    }

    public void initList(){
        items = getResources().getStringArray(R.array.car_elements_list);
        baseItems = new ArrayList<String>(Arrays.asList(items));
        listItems = new ArrayList<String>(Arrays.asList(items));

        SharedPreferences prefs = getSharedPreferences("custom_elements", Context.MODE_PRIVATE);
        // Custom entries are read from keys element0, element1 and so on up to the stored count; a
        // missing key adds an empty-string entry.
        int cnt=prefs.getInt("custom_elements_cnt",0);
        for(int i=0;i<cnt;i++){
            String e=prefs.getString("element"+i,"");
            listItems.add(e);
            baseItems.add(e);
        }

        adapter = new ArrayAdapter<String>(this,R.layout.list_item,R.id.txtitem,listItems);

        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                for (int i = 0; i < baseItems.size(); i++) {
                    // Compares references; listItems holds the same String objects as baseItems,
                    // because refreshList re-adds them from baseItems, so this finds the clicked
                    // entry.
                    if (baseItems.get(i) == listView.getItemAtPosition(position)) {
                        textchangedbyclick = true;
                        editText.setText(baseItems.get(i));
                        InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                        inputManager.hideSoftInputFromWindow(editText.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                    }
                }
            }

            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    public void refreshList(){
        // Removes one occurrence per base entry, which empties listItems, and then re-adds all
        // base entries in their original order.
        for(String item:baseItems){
            listItems.remove(item);
        }

        for(int i=0;i<baseItems.size();i++){
            listItems.add(baseItems.get(i));
        }

        adapter.notifyDataSetChanged();
    }

    public void OnCancel(View v) {
        finish();
    }

    public void OnApply(View v) {
        Intent intent = new Intent();
        intent.putExtra("element_name", editText.getText() + "");
        // Result code 3 carries the search box text under "element_name"; OnCancel finishes
        // without setting a result.
        setResult(3, intent);
        finish();
    }
}

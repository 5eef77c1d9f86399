package com.galnevia.applock.activity;

import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.galnevia.applock.R;

import java.util.ArrayList;

import org.json.JSONArray;

/**
 * Holds drawable resource ids as autoboxed Integers in a raw list.
 */
public class HideIconActivity extends AppCompatActivity {
    private HideIconActivity activity;
    private RecyclerView recyclerView;
    private SwipeRefreshLayout swipeRefreshLayout;
    private View loadingView;
    private JSONArray jsonArray;
    private ArrayList optionArrayList;
    private int imgWidth;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_hide_icon);
        this.activity = this;
        this.jsonArray = new JSONArray();
        this.optionArrayList = new ArrayList();
        // Three entries; the second and third use the same drawable.
        this.optionArrayList.add(R.drawable.ic_logo);
        this.optionArrayList.add(R.drawable.ic_calculator);
        this.optionArrayList.add(R.drawable.ic_calculator);

    }
}

package kotlinx.android.synthetic.main.activity_main

import android.app.Activity
import android.widget.Button

import androidx.recyclerview.widget.RecyclerView

import net.galnotor.www.easysrteditor.R

/**
 * The views of layout activity_main that MainActivity reaches by id name.
 */
val Activity.mainRecyclerView: RecyclerView
    get() = findViewById(R.id.mainRecyclerView)!!

val Activity.fab: Button
    get() = findViewById(R.id.fab)!!

@file:JvmName("MainActivityKt")

package net.galnotor.www.easysrteditor

import android.view.LayoutInflater
import android.view.View

//Let's do some customization on ActionBar
fun MainActivity.customizeActionBar(): View? {
    val actionbar = supportActionBar
    // With no support action bar, nothing is customized and null is returned.
    actionbar?.apply {
        setDisplayShowCustomEnabled(true)
        setDisplayShowTitleEnabled(false)

        val inflator = LayoutInflater.from(this@customizeActionBar)
        //replace you custom view here
        val customView = inflator.inflate(R.layout.action_bar, null)
        // Inflating with a null parent drops the layout_ attributes on the root, so the action bar
        // applies its own layout params.
        actionbar.customView = customView
        return customView
    }
    return null
}

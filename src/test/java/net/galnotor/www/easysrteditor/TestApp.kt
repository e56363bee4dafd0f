package net.galnotor.www.easysrteditor

import androidx.lifecycle.ViewModelProvider

/**
 * Robolectric makes a new Application for each test, but lifecycle's AndroidViewModelFactory keeps
 * the first one it saw; forget it so that view models get this test's Application.
 */
fun newApplication() {
    ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("sInstance").apply {
        isAccessible = true
        set(null, null)
    }
}

/*
 * Hosts the main screen's view model without a ComponentActivity: the activity is its own view
 * model store owner. On creation it builds a MainScreenViewModel backed by a new DataRepository
 * and asks it to load stored settings. The store is cleared only when the activity finishes.
 */
package com.quaderia.stt

import android.app.Activity
import android.os.Bundle
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStore
import androidx.lifecycle.ViewModelStoreOwner
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import com.quaderia.stt.data.DataRepository
import com.quaderia.stt.ui.main.MainScreenViewModel

class MainActivity : Activity(), ViewModelStoreOwner {

    /**
     * One store per activity instance; the provider in onCreate keeps the view model here and
     * returns that same one on later lookups through this owner.
     */
    override val viewModelStore = ViewModelStore()

    /**
     * Set in onCreate; reading it earlier throws, and the tests read it directly.
     */
    lateinit var viewModel: MainScreenViewModel

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val factory = viewModelFactory { initializer { MainScreenViewModel(DataRepository()) } }
        viewModel = ViewModelProvider.create(this, factory)[MainScreenViewModel::class]
        viewModel.loadSettings(this)
    }

    override fun onDestroy() {
        super.onDestroy()
        // A destroy that is not a finish leaves the store's view models alive.
        if (isFinishing) viewModelStore.clear()
    }
}

/*
 * Starts Koin when the process starts. It provides one PreferencesStore built from the application
 * context and a MainViewModel factory that receives that store. stopKoin runs first because
 * startKoin throws when a global Koin context already exists.
 */
package com.lannerix.app.mybrain

import android.app.Application
import com.lannerix.app.mybrain.presentation.main.MainViewModel
import com.lannerix.app.preferences.domain.model.PreferencesStore
import org.koin.android.ext.koin.androidContext
import org.koin.core.context.startKoin
import org.koin.core.context.stopKoin
import org.koin.core.module.dsl.viewModel
import org.koin.dsl.module

class MyBrainApp : Application() {
    override fun onCreate() {
        super.onCreate()
        // A host may create the Application more than once in one process
        stopKoin()
        startKoin {
            androidContext(this@MyBrainApp)
            modules(module {
                single { PreferencesStore(androidContext()) }
                viewModel { MainViewModel(get()) }
            })
        }
    }
}

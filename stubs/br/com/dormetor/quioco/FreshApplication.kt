/*
 * Stands in for Android's one Application per process. Robolectric makes a new Application for
 * every test, but AndroidViewModelFactory keeps the first one it saw (robolectric#6251), so later
 * view models would read the first test's preferences and files. Each new Application drops that
 * cached factory. Named in robolectric.properties, for every test and the start.
 */
package br.com.dormetor.quioco

import android.app.Application
import androidx.lifecycle.ViewModelProvider
import org.robolectric.util.ReflectionHelpers

class FreshApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        ReflectionHelpers.setStaticField(ViewModelProvider.AndroidViewModelFactory::class.java, "_instance", null)
    }
}

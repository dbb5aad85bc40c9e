/*
 * Application subclass whose onCreate adds nothing beyond the default startup.
 */
package com.calritra.vest01

import android.app.Application

class App : Application() {
    override fun onCreate() {
        super.onCreate()
    }
}

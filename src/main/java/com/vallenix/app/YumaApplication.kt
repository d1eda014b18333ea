/*
 * Application subclass that adds nothing beyond the default startup.
 */
package com.vallenix.app

import android.app.Application

class YumaApplication : Application() {
    override fun onCreate() {
        super.onCreate()
    }
}

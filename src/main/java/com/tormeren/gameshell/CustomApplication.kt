/*
 * Publishes the running Application as instance in onCreate; reading it before onCreate throws.
 */
package com.tormeren.gameshell

import android.app.Application

class CustomApplication : Application() {

    override fun onCreate() {
        super.onCreate()
        instance = this
    }

    companion object {
        lateinit var instance: CustomApplication
            private set
    }
}

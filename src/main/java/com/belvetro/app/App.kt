/*
 * Keeps the process-wide Application instance and initializes LiveKit at startup; prefs is derived
 * from that instance.
 */
package com.belvetro.app

import android.app.Application
import com.belvetro.app.data.Prefs
import io.livekit.android.LiveKit

/** 极简 Application：持久化 Prefs + LiveKit 全局初始化。 */
class App : Application() {
    override fun onCreate() {
        super.onCreate()
        instance = this
        LiveKit.init(this)
    }
    companion object {
        lateinit var instance: App
            private set
        /**
         * Each read builds a new Prefs, and it throws if read before onCreate assigns instance.
         */
        val prefs: Prefs get() = Prefs(instance)
    }
}

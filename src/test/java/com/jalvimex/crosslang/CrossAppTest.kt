package com.jalvimex.crosslang

import android.app.NotificationManager
import org.robolectric.RuntimeEnvironment
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CrossAppTest {
    @Test
    fun startRegistersServerChannel() {
        val app = RuntimeEnvironment.getApplication() as CrossApp
        assertSame(app, CrossApp.crossApp)
        assertNotNull(app.getSystemService(NotificationManager::class.java).getNotificationChannel("server_channel"))
    }
}

/*
 * Picks the first real screen at launch: the main screen when a session exists, otherwise login.
 */
package com.solbevan.mobile

import android.content.Intent
import android.os.Bundle

import androidx.appcompat.app.AppCompatActivity

import com.solbevan.mobile.presentation.shared.SessionManager

class LauncherActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val sessionManager = SessionManager(this)
        val nextActivity = if (sessionManager.hasSession()) MainActivity::class.java else LoginActivity::class.java
        startActivity(Intent(this, nextActivity))
        // Finishing drops this launcher from the back stack, so Back does not return here.
        finish()
    }
}

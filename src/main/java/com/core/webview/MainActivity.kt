/*
 * Launcher activity whose only work, after the base setup, is calling preload.
 */
package com.core.webview

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity

class MainActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        preload()
    }
}

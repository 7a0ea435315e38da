package com.example.tramitedoc

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        // The entire screen is the Compose tree built by this composable; there is no XML layout.
        super.onCreate(savedInstanceState)
        setContent {
            TramiteDocNavegacion()
        }
    }
}

/*
 * Hosts the kiosk UI in an activity that keeps the screen on, gives the shared view model a print
 * callback backed by the system PrintManager, and maps admin-mode entry and exit to lock-task
 * start and stop. Every touch is reported to the view model before normal dispatch. The print
 * callback is cleared on destroy so the view model keeps no reference to a dead activity.
 */
package br.com.dormetor.quioco

import android.content.Context
import android.os.Bundle
import android.print.PrintManager
import android.view.MotionEvent
import android.view.WindowManager
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.viewModels

class MainActivity : ComponentActivity() {

    /**
     * The view model outlives configuration changes, so printLauncher is reassigned on every
     * onCreate and cleared in onDestroy.
     */
    private val viewModel: KioskViewModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        // Impressão pelo PrintManager do sistema.
        viewModel.printLauncher = { adapter, jobName ->
            val pm = getSystemService(Context.PRINT_SERVICE) as PrintManager
            pm.print(jobName, adapter, null)
        }

        setContent {
            KioskTheme {
                KioskApp(
                    viewModel = viewModel,
                    onEnterAdminMode = {
                        runCatching { startLockTask() }
                    },
                    onExitAdminMode = {
                        runCatching { stopLockTask() }
                    }
                )
            }
        }
    }

    override fun onDestroy() {
        viewModel.printLauncher = null
        super.onDestroy()
    }

    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        // Called before super so every touch counts as interaction, even ones child views consume.
        viewModel.registerInteraction()
        return super.dispatchTouchEvent(ev)
    }
}

package br.com.dormetor.quioco

// Executa a sincronização com o Dashboard.
suspend fun KioskViewModel.syncWithDashboardNow() {
    // Suspends until syncWithDashboard returns. Its exceptions propagate to the caller.
    syncWithDashboard()
}

package br.com.dormetor.quioco

import java.time.LocalDate

/** Estado da licença do app. */
sealed interface LicenseState {
    /** Dentro da demonstração. */
    data class Demo(val remaining: Int) : LicenseState

    /** Demonstração acabou e ainda não há licença. */
    data object DemoOver : LicenseState

    /** Licença válida até a data informada. */
    data class Active(val until: LocalDate) : LicenseState

    /** Licença vencida. */
    data class Expired(val on: LocalDate) : LicenseState
}

package br.com.dormetor.quioco

/**
 * Controle da edição:
 * - Pro (FREE=false)
 * - Free (FREE=true)
 */
object Edition {
    /**
     * False selects the Pro edition and true the Free one.
     */
    val FREE = false
    const val AD_URL = "https://printshop.example/?origem=kiosk-free"
}

package cu.entumovil.cubadebate

import android.app.Application
import android.content.Context
import android.telephony.PhoneStateListener
import android.telephony.ServiceState
import android.telephony.TelephonyManager

import cu.entumovil.cubadebate.UI.Activities.MainActivity
import cu.entumovil.cubadebate.Util.Listener.NetworkChangeListener
import cu.entumovil.cubadebate.Util.Listener.NewsChangeListener
import cu.entumovil.cubadebate.Util.Listener.RssParserListener
import cu.entumovil.cubadebate.Util.Listener.SmsParserListener
import cu.entumovil.cubadebate.Util.Listener.TextSizeListener
import cu.entumovil.cubadebate.Util.Util
import cu.entumovil.informationmodule.Util.ModuleApplication

/**
 * Clase principal de aplicación en Cubadebate.
 */
class CubadebateApplication : Application() {

    fun resetFromModule(){
        Util.resetNewsCount(this)
    }

    override fun onCreate() {
        super.onCreate()

        val mgr = getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
        // The listener updates the availability flag and message here and in ModuleApplication
        // together, so both sides see the same network state.
        mgr.listen(PhoneStateAvailableListener(),PhoneStateListener.LISTEN_SERVICE_STATE)

        // Both static references point at this instance. setTextSize and ModuleApplication reach
        // the app only through them.
        application = this
        ModuleApplication.application = this

        // A missing preference defaults to 1, the medium level. The levels 0..4 must match the
        // ones written by setTextSize.
        sizeDefined = getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).getInt(TEXT_SIZE, 1)
        // Medium sizes are applied first so that a stored value outside 0..4 still leaves every
        // size field set, falling back to medium.
        initializeMediumSize()
        when(sizeDefined){
            0 -> initializeSmallSize()
            1 -> initializeMediumSize()
            2 -> initializeBigSize()
            3 -> initializeExtraBigSize()
            4 -> initializeJumboSize()
        }

    }

    /**
     * As a nested class it holds no reference to the application and can only write companion and
     * ModuleApplication state.
     */
    class PhoneStateAvailableListener :PhoneStateListener() {
        override fun onServiceStateChanged(state: ServiceState?) {
            super.onServiceStateChanged(state)
            val stateChanged = state?.state
            // A null state or one not matched below leaves both flags and both messages unchanged.
            if (stateChanged!=null && stateChanged == ServiceState.STATE_EMERGENCY_ONLY){
                movilNetworkAvailable = false
                ModuleApplication.movilNetworkAvailable = false
                ModuleApplication.serviceState = "El dispositivo solo puede realizar llamadas de emergencia."
                serviceStateText = "El dispositivo solo puede realizar llamadas de emergencia."

            }else if (stateChanged!=null && stateChanged == ServiceState.STATE_OUT_OF_SERVICE){
                movilNetworkAvailable = false
                ModuleApplication.movilNetworkAvailable = false
                ModuleApplication.serviceState = "Red móvil no disponible. Compruebe la disponibilidad del servicio en su dispositivo."
                serviceStateText = "Red móvil no disponible. Compruebe la disponibilidad del servicio en su dispositivo."

            }else if (stateChanged!=null && stateChanged == ServiceState.STATE_POWER_OFF){
                serviceStateText = "No está activada la función para el envío de mensajes. Desactive el perfil Fuera de línea y vuelva a intentarlo."
                ModuleApplication.serviceState = "No está activada la función para el envío de mensajes. Desactive el perfil Fuera de línea y vuelva a intentarlo."

                movilNetworkAvailable = false
                ModuleApplication.movilNetworkAvailable = false

            }else if (stateChanged!=null && stateChanged == ServiceState.STATE_IN_SERVICE){
                movilNetworkAvailable = true
                ModuleApplication.movilNetworkAvailable = true
            }
        }
    }

    /**
     * Inicializa el tamaño de las fuentes con los valores más pequeños
     */
    private fun initializeSmallSize(){
        // getDimension returns pixels already scaled for the display, not sp. Each level sets all
        // six size fields so no field keeps a value from a previous level.
        innerTitleSize = resources.getDimension(R.dimen.text_size_7sp)
        titleSize = resources.getDimension(R.dimen.text_size_8sp)
        commentSize = resources.getDimension(R.dimen.text_size_5sp)
        abstracSize = resources.getDimension(R.dimen.text_size_6sp)
        pubDateSize = resources.getDimension(R.dimen.text_size_4sp)
        categorySize = resources.getDimension(R.dimen.text_size_5sp)
    }

    /**
     * Inicializa el tamaño de las fuentes con los valores medianos
     */
    private fun initializeMediumSize(){
        // This level is also the fallback applied before any stored choice is read.
        innerTitleSize = resources.getDimension(R.dimen.text_size_9sp)
        titleSize = resources.getDimension(R.dimen.text_size_10sp)
        commentSize = resources.getDimension(R.dimen.text_size_7sp)
        abstracSize = resources.getDimension(R.dimen.text_size_8sp)
        pubDateSize = resources.getDimension(R.dimen.text_size_6sp)
        categorySize = resources.getDimension(R.dimen.text_size_6sp)
    }

    /**
     * Inicializa el tamaño de las fuentes con los valores grandes
     */
    private fun initializeBigSize(){
        innerTitleSize = resources.getDimension(R.dimen.text_size_10sp)
        titleSize = resources.getDimension(R.dimen.text_size_11sp)
        commentSize = resources.getDimension(R.dimen.text_size_8sp)
        abstracSize = resources.getDimension(R.dimen.text_size_9sp)
        pubDateSize = resources.getDimension(R.dimen.text_size_7sp)
        categorySize = resources.getDimension(R.dimen.text_size_7sp)
    }

    /**
     * Inicializa el tamaño de las fuentes con los valores extra grandes
     */
    private fun initializeExtraBigSize(){
        innerTitleSize = resources.getDimension(R.dimen.text_size_12sp)
        titleSize = resources.getDimension(R.dimen.text_size_13sp)
        commentSize = resources.getDimension(R.dimen.text_size_10sp)
        abstracSize = resources.getDimension(R.dimen.text_size_11sp)
        pubDateSize = resources.getDimension(R.dimen.text_size_9sp)
        categorySize = resources.getDimension(R.dimen.text_size_9sp)
    }

    /**
     * Inicializa el tamaño de las fuentes con los valores más grandes
     */
    private fun initializeJumboSize(){
        innerTitleSize = resources.getDimension(R.dimen.text_size_15sp)
        titleSize = resources.getDimension(R.dimen.dimen_16sp)
        commentSize = resources.getDimension(R.dimen.dimen_13sp)
        abstracSize = resources.getDimension(R.dimen.dimen_14sp)
        pubDateSize = resources.getDimension(R.dimen.text_size_10sp)
        categorySize = resources.getDimension(R.dimen.text_size_10sp)
    }

    companion object {

        const val PREFERENCES = "cubadebate_preferences"

        const val TEXT_SIZE = "cubadebate_text_size"

        /**
         * Distinct ids keep SMS and RSS notifications from replacing each other, since the
         * notification manager replaces a notification posted under the same id.
         */
        const val NOTIFICATION_ID_SMS = 117
        const val NOTIFICATION_ID_RSS = 118

        /**
         * ArrayList de categoría.
         */
        val CATEGORIES = arrayListOf( "", "Política", "Economía", "Cultura", "Deportes", "Salud",
                "Ciencia y Tecnología", "Medio Ambiente", "Medios", "Militar e Inteligencia", "Sociedad" )

        /**
         * Key del identificador de elemento del widget.
         */
        val WIDGET_ITEM_ID = "cubadebate_widget_item_id"

        /**
         * Tamaño para los abstracs
         */
        var abstracSize = 0F

        /**
         * Referencia a la actividad principal.
         */
        var activity : MainActivity? = null

        /**
         * Tamaño de las categorias en las noticias
         */
        var categorySize = 0F

        /**
         * Tamaño para los comentarios
         */
        var commentSize = 0F

        /**
         * Indica si la descarga se realiza desde un fragment
         */
        var downloadFromFragment = false

        /**
         * Para determinar si tiene suscripción al servicio
         */
        var hasSubcription: Boolean = false

        /**
         * Tamaño para los titulos internos
         */
        var innerTitleSize : Float = 0F

        /**
         * Usado para saber si la aplicación está en pausa.
         */
        var isInPause = false

        /**
         * Booleano que identifica que la red de telefonía móvil está activa
         * (no limitada) para enviar mensajes.
         */
        var movilNetworkAvailable = false

        /**
         * Posición a la que se le debe realizar scroll en el RecyclerView
         */
        var positionToScroll = -1

        /**
         * Identificador de la noticia a actualizar
         */
        var newsIdToUpdate = -1

        /**
         * Tamaño de las fechas de publicación
         */
        var pubDateSize : Float = 0F

        /**
         * Mensaje a mostrar: red disponible para el envío de mensajes.
         */
        var serviceStateText = ""

        /**
         * Para saber cuando se está mostrando el diálogo de sms
         */
        var showingDialog: Boolean = false

        /**
         * Valor para el tamaño predefinido, por defecto medio.
         */
        var sizeDefined = 1

        /**
         * Listener del procesamiento de los SMS.
         */
        var smsParserListener: SmsParserListener? = null

        /**
         * Intent para enviar mensajes.
         */
        const val SEND_SMS_INTENT = "cu.entumovil.cubadebate.send_sms"

        /**
         * Nombre de la preferencia para saber si es o no suscriptor a los RSS o SMS.
         */
        const val SUSCRIPTION = "subscription"

        /**
         * Nombre de la preferencia con fecha de caducidad de la suscripción.
         */
        const val SUBSCRIPTION_END_DATE = "subscription_end_date"

        /**
         * Nombre de la preferencia para saber si es o no suscriptor al SMS de Deporte
         */
        const val SUSCRIPTION_SPORT = "subscription_sport"

        /**
         * Nombre de la preferencia con fecha de caducidad de la suscripción al SMS Deportivo.
         */
        const val SUBSCRIPTION_SPORT_END_DATE = "subscription_sport_end_date"


        /**
         * Texto del mensaje de suscripción.
         */
        var subsMessageText = ""

        /**
         * URL del feed RSS de Cubadebate.
         */
        const val CUBADEBATE_FEED_URL = "http://www.cubadebate.cu/feed/"

        /**
         * Tamaño de los títulos de las noticias
         */
        var titleSize : Float = 0F

        /**
         * Listeners a notificar cuando se actualiza el tamaño de fuentes.
         */
        var textSizeListener: ArrayList<TextSizeListener> = arrayListOf()

        /**
         * Referencia a la aplicación.
         */
        var application: CubadebateApplication? = null

        /**
         * Key para los mensajes sin leer.
         */
        const val MESSAGE_UNREAD = "cubadebate_message_unread "

        /**
         * Listeners del procesamiento de los RSS.
         */
        val rssListener: ArrayList<RssParserListener> = arrayListOf()

        /**
         * ArrayList que comprueba si se cambió el estado de alguna noticia.
         */
        val newsChangeListener: ArrayList<NewsChangeListener> = arrayListOf()

        /**
         * Listeners que escuchan los cambios en la conexión de red.
         */
        var currentNetworkListener: MutableList<NetworkChangeListener> = arrayListOf()

        /**
         * An unknown checkedId keeps the current sizeDefined, but the sizes are still re-applied,
         * saved and announced to listeners.
         */
        fun setTextSize(checkedId: Int){
            when (checkedId) {
                R.id.text_size_small -> { sizeDefined = 0 }
                R.id.text_size_medium -> { sizeDefined = 1 }
                R.id.text_size_big -> { sizeDefined = 2 }
                R.id.text_size_extra -> { sizeDefined = 3 }
                R.id.text_size_jumbo -> { sizeDefined = 4 }
            }
            // Sizes are recomputed before the listeners are called, so changeTextSize() reads the
            // new values.
            when (sizeDefined) {
                // The safe call makes this a no-op until onCreate has set application. Only
                // sizeDefined changes in that case.
                0 -> { application?.initializeSmallSize() }
                1 -> { application?.initializeMediumSize()}
                2 -> { application?.initializeBigSize() }
                3 -> { application?.initializeExtraBigSize()}
                4 -> { application?.initializeJumboSize() }
            }
            // commit() writes synchronously, so the level is on disk before listeners react.
            // onCreate reads it back under TEXT_SIZE.
            application?.getSharedPreferences(PREFERENCES,Context.MODE_PRIVATE)?.edit()?.putInt(TEXT_SIZE, sizeDefined)?.commit()

            if (textSizeListener.size != 0){
                for (entry in textSizeListener) {
                    entry.changeTextSize()
                }
            }
        }
    }



}

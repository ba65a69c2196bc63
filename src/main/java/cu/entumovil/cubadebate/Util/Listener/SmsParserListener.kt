package cu.entumovil.cubadebate.Util.Listener

import cu.entumovil.cubadebate.DB.Model.RssFeedModel

/**
 * SmsParserListener:
 * Interface Listener para notificar que el SmsParser ha terminado de cargar la lista de noticias
 */
interface SmsParserListener {
    /**
     * Cuando se ha terminado de cargar las noticias del SmsParser
     * @param news: Listado de noticias cargadas del SmsParser
     */
    fun onFinishSmsParser(news: List<RssFeedModel>)
}

package cu.entumovil.cubadebate.Util.Listener

/**
 * NewsChangeListener:
 * Interface Listener para saber cuando una noticia cambia su estado
 * de Abierta a Leida y esperar a que se actualize el view en el adapter correspondiente
 */
interface NewsChangeListener {
    /**
     * UpdateElementWithId
     * Actualiza el view de la noticia con el identificador recibido.
     * @param newsId: Identificador de la noticia a realizar la actualización del view en la lista
     */
    fun UpdateElementWithId(newsId : Int)
}

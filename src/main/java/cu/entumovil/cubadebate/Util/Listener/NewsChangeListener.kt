package cu.entumovil.cubadebate.Util.Listener

/**
 * NewsChangeListener:
 * Interface Listener para saber cuando una noticia cambia su estado
 * de Abierta a Leida y esperar a que se actualize el view en el adapter correspondiente
 */
interface NewsChangeListener {
    /**
     * UpdateElementAtPosition
     * Actualiza el view de la noticia en la posición recibida.
     * @param positionToUpdate: Posición en la que se encuentra la noticia a realizar la actualización del view en la lista
     */
    fun UpdateElementAtPosition(positionToUpdate : Int)
}

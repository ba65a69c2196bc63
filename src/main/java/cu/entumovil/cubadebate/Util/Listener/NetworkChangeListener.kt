package cu.entumovil.cubadebate.Util.Listener

/**
 * NetworkChangeListener:
 * Interface Listener para saber cuando una conexion de red esta presente o ausente
 */
interface NetworkChangeListener {
    /**
     * Cuando una conexion a internet esta presente
     */
    fun conectionStablish()

    /**
     * Cuando una conexion a internet no esta presente
     */
    fun connectionLost()

}

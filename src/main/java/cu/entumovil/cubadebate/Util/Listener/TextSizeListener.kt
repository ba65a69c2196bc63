package cu.entumovil.cubadebate.Util.Listener

/**
 * TextSizeListener:
 * Interface Listener para cuando el tamaño del texto cambia,
 * cargar todas las noticias nuevamente con la propiedad textSize
 * actualizada
 */
interface TextSizeListener {
    /**
     * Cuando el tamaño del texto ha cambiado actualize las vista que muestran contenido
     */
    fun changeTextSize()
}

/*
 * Declares one callback through which an implementer receives a finished list of RssFeedModel
 * items.
 */
package cu.entumovil.cubadebate.Util.Listener

import cu.entumovil.cubadebate.DB.Model.RssFeedModel

interface RssParserListener {
    fun onRssParserFinish(news : List<RssFeedModel>)
}

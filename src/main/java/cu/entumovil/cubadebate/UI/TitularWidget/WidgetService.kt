/*
 * Hands the widget host a ListProvider for each bound intent, after first refreshing the shared
 * news list from DbUtil.
 */
package cu.entumovil.cubadebate.UI.TitularWidget

import android.content.Intent
import android.widget.RemoteViewsService
import cu.entumovil.cubadebate.DB.DbUtil
import cu.entumovil.cubadebate.DB.Model.RssFeedModel
import java.util.ArrayList

class WidgetService : RemoteViewsService() {
    public override fun onGetViewFactory(intent: Intent?): RemoteViewsFactory {
        news = DbUtil.getAllNews(applicationContext)!!
        return ListProvider(applicationContext, intent)
    }

    companion object {
        /**
         * Shared by all instances, it holds the list last loaded in onGetViewFactory.
         */
        var news: List<RssFeedModel> = ArrayList()
    }

}

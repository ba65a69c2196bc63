/*
 * Downloads one news article's web page in the background, turns its body into an ordered list of
 * NewsDetailElement rows, stores that list and hands it to the detail screen. doInBackground runs
 * the fetch and picks one of three site parsers by the link's prefix. Each parser walks a fixed
 * chain of CSS selectors down to the body and feeds its children to processElementChild. From
 * there, processChildElement dispatches by tag to helpers that all append to the shared
 * news_element list, so element order follows page order. The first image found also becomes the
 * news item's cover through has_image and DbUtil.updateNews, and onPostExecute passes the list to
 * NewsDetailActivity.
 */
package cu.entumovil.cubadebate.Util.AsyncTask

import android.content.Context
import android.os.AsyncTask
import android.os.Parcel
import android.os.Parcelable
import android.util.Log

import cu.entumovil.cubadebate.DB.DbUtil
import cu.entumovil.cubadebate.DB.Model.NewsDetailElement
import cu.entumovil.cubadebate.DB.Model.RssFeedModel
import cu.entumovil.cubadebate.UI.Activities.NewsDetailActivity

import java.util.regex.Pattern

import org.jsoup.Jsoup
import org.jsoup.nodes.Document
import org.jsoup.nodes.Element
import org.jsoup.select.Elements

/**
 * The no-argument primary constructor serves the Parcelable path; only the two-argument
 * constructor sets context and news, which the parsing and saving code reads.
 */
class NewsParserAsyncTask() : AsyncTask<Void, Void, Void>(), Parcelable {

    private lateinit var context: Context
    private lateinit var news: RssFeedModel
    /**
     * Shared output list: each site parser replaces it with a fresh list before parsing and every
     * helper appends to it, so its final contents are what onPostExecute hands on.
     */
    private var news_element=ArrayList<NewsDetailElement>()
    /**
     * Marker passed to addElementFromMesRedonda to request the image-plus-text split; it is only
     * compared inside this class.
     */
    private val TYPE_P_WITH_IMAGE=10

    /**
     * Becomes true at the first image processed in this task, so only that image sets news.image
     * and triggers DbUtil.updateNews.
     */
    private var  has_image: Boolean =false
    constructor(context: Context,news: RssFeedModel) : this() {
        this.context=context
        this.news=news
    }

    /**
     * Reads nothing from the parcel, matching writeToParcel, which writes nothing; context and
     * news stay unset on an instance built this way.
     */
    constructor(parcel: Parcel) : this()

    /**
     * Runs on a worker thread, where all network access, parsing and database writes happen; the
     * result travels through news_element rather than the return value.
     */
    override fun doInBackground(vararg params: Void?): Void? {
        getNewsFullDescriptionFromCubadebateWebSite(news)
        return null
    }
    override fun onPostExecute(result: Void?){
        super.onPostExecute(result)

        // Only a NewsDetailActivity context receives the list; for any other context the parsed
        // elements end up only in the database. If the fetch failed, the list is the empty one
        // from construction.
        if(context is NewsDetailActivity)(context as NewsDetailActivity).initialize(news_element,true)

    }
    fun getNewsFullDescriptionFromCubadebateWebSite(feed: RssFeedModel?) {
        var document: Document?
        try {


            val connection = Jsoup.connect(feed?.link)
            // ignoreHttpErrors lets execute return non-2xx responses instead of throwing, so the
            // status can be checked; any code but 200 ends the task without saving anything.
            val code: Int =connection.ignoreHttpErrors(true).execute().statusCode()
            Log.e("code",code.toString())
            when (code) {
                // get issues the request again and parses the response body into a Document.
                200 -> document = connection.get()
                else -> return
            }
        } catch (ex: Exception) {
            // Network or URL errors end here with nothing saved and news_element still empty.
            Log.e("error",ex.toString())

            return
        }
        try {
            // The prefix match is literal and case-sensitive, so an https link or any other host
            // falls through to processCubadebate.
            if (feed?.link!!.startsWith("http://mesaredonda.")) {
                processMesaRedonda(document!!)
                return
            }else if (feed?.link!!.startsWith("http://razonesdecuba.")){
                processRazones(document!!)
                return
            }
            // Any exception here ends parsing. Elements already added are saved, stay in
            // news_element and still reach initialize in onPostExecute.
            processCubadebate(document!!)
        } catch (ex: Exception) {
            Log.e("error",ex.toString())
            DbUtil.saveNewsDetail(context, news_element)
        }
    }
    /**
     * Pages from the razonesdecuba host: the body is the children of div#texto inside
     * div#contenido; if either is missing or has no children, an empty list is still saved.
     */
    private fun processRazones(document: Document) {
        val elem=document.selectFirst("div#contenido")
        news_element=ArrayList();
        if (elem!=null){
            val t=elem.selectFirst("div#texto")
            if (t!=null) {
                val s = t.children()
                if (s.size!=0)
                    processElementChild(s)
            }
        }
        DbUtil.saveNewsDetail(context, news_element)
    }
    /**
     * Prefers div.story-body-text inside the entry content and falls back to all children of
     * div.entry-content; a missing section, article or entry-content leaves the list empty, but it
     * is still saved.
     */
    private fun processMesaRedonda(document: Document) {
        val first_section=document.selectFirst("section.article")
        news_element=ArrayList();
        if (first_section!=null){
            val article_post=first_section.selectFirst("article.post")
            if (article_post!=null){
                val entry_content=article_post.selectFirst("div.entry-content")
                if (entry_content!=null){
                    val story_body_text=entry_content.selectFirst("div.story-body-text")
                    if (story_body_text!=null){
                        val sub_elements=story_body_text.children()
                        processElementChild(sub_elements)
                    }else{
                        val sub_elements=entry_content.children()
                        processElementChild(sub_elements)
                    }


                }
            }
        }
        DbUtil.saveNewsDetail(context,news_element = news_element)
    }
    /**
     * Default parser: the body is section#content, then div.post, then div.note_content, each step
     * taking the first match; a missing step produces an empty saved list.
     */
    private fun processCubadebate(document: Document) {
        val first_section=document.selectFirst("section#content")
        news_element=ArrayList();
        if (first_section!=null){
            val div_post=first_section.selectFirst("div.post")
            if (div_post!=null){
                val div_note_content=div_post.selectFirst("div.note_content")
                if (div_note_content!=null) {
                    val s = div_note_content.children()
                    processElementChild(s)
                }
            }
        }
        DbUtil.saveNewsDetail(context=context,news_element= news_element)


    }

    /**
     * The index is passed along because processChildElement reads subElements[ii], which is the
     * same element as child.
     */
    private fun processElementChild(subElements: Elements ) {

        for (i in 0 until  subElements.size){

            processChildElement(subElements[i]!!.tagName(),subElements[i]!!,subElements,i)

        }
    }

    /**
     * The tag checks are separate ifs, but a tag has one value, so at most one branch runs. An
     * element with any other tag, such as a top-level img or h4, is dropped.
     */
    private fun processChildElement(tag: String,child: Element,subElements: Elements,ii: Int) {



        if (tag=="ul"){

            processUlElement(child!!,news_element)
        }
        if (tag=="table"){
            processTableElement(child!!,news_element)
        }



        // Blockquotes holding no iframe, frame or script are flattened: their children go through
        // this same dispatch, so nested content appears inline in page order.
        if (tag=="blockquote" && child!!.getElementsByTag("iframe").size==0
            && child!!.getElementsByTag("frame").size==0 &&
            subElements[ii]!!.getElementsByTag("script").size==0) {
            processBlockquoteTag(child!!,news_element)

        }
        // Headings and bare links become HTML rows unless they contain an iframe, frame or script,
        // in which case they are dropped entirely.
        if ( (tag=="h3" || tag=="h1" || tag=="h2" || tag=="a") && child!!.getElementsByTag("iframe").size==0
            && child!!.getElementsByTag("frame").size==0 &&
            subElements[ii]!!.getElementsByTag("script").size==0){

            addElementToDetailList(tag,child!!,news_element)

        }



        if (tag=="p") {

            // A paragraph whose first child is an img becomes an image row followed by a text row,
            // whether or not it contains embeds.
            if (child!!.children().size!=0 &&
                child!!.children()[0].tagName()=="img") {
                //ES UN P CON IMAGEN (SE CREA LA IMAGEN Y EL TEXTO)
                addElementFromMesRedonda(child!!,TYPE_P_WITH_IMAGE,news_element)
                return
            }
            val p_content=child.text()
            if (p_content.isNotEmpty() && child!!.getElementsByTag("iframe").size==0
                && child!!.getElementsByTag("frame").size==0 &&
                    child!!.getElementsByTag("script").size==0){

                addElementToDetailList(tag,child!!,news_element)
                return
            }
            // An empty or embed-only paragraph adds no text row; checkToRemoveBefore either keeps
            // a leading image or drops a preceding h3 that got no content.
            checkToRemoveBefore(child)
            return

        }

        if (tag=="div") {
            val id=child.attr("id")
            // Caption wrappers need both an id containing attachment and a class containing
            // wp-caption; a div matching only one of these falls through to the next checks.
            if (id.contains("attachment")) {

                val class_name=child.className()
                if (class_name.contains("wp-caption")) {

                    processDivWithImage(child,news_element)
                    return
                }

            }
            val class_name=child.className()
            if (class_name.contains("wp-image-")) {
                processDivWithImage(child,news_element)
                return
            }

            // The attachments block is recognised by its exact id, and its sections are parsed by
            // processAttachmentDiv.
            if (subElements[ii]!!.id()=="anexos_list"){
                processAttachmentDiv(child,news_element)
                return
            }
            // Other non-empty divs are not parsed for text; they only yield a leading image or
            // remove a trailing h3. Empty divs change nothing.
            if ( child!!.children().size!=0){
                checkToRemoveBefore(child)
            }
        }
    }



    private fun processBlockquoteTag(child: Element,news_element: ArrayList<NewsDetailElement>) {
        val children=child.children()

        for (i in 0 until children.size){

            processChildElement(children[i].tagName(),children[i],children,i)

        }

    }



    /**
     * Called for content that produced no text row. An img first child is kept through
     * processDivWithImage, which looks up the first img descendant; otherwise the last row is
     * dropped if it is an h3.
     */
    private fun checkToRemoveBefore(child: Element?) {
        if (child!!.children().size!=0){
            if (child!!.child(0).tagName()=="img") {

                processDivWithImage(child!!,news_element)
                return
            }else{
                removeBeforeElementH3()
                return
            }
        }else{
            removeBeforeElementH3()
            return
        }
    }

    /**
     * Example: with [p, h3] in the list, an empty paragraph after the heading leaves [p]. At most
     * one row is removed, and only when the last tag equals "h3" exactly.
     */
    private fun removeBeforeElementH3() {
        if (news_element.size!=0){
            if (news_element[news_element.size-1].tag=="h3") news_element.removeAt(news_element.size-1)
        }
    }

    /**
     * The row stores no table content, only the table tag, TYPE_TABLE and the article link as src.
     */
    private fun processTableElement(child: Element, news_element: ArrayList<NewsDetailElement>) {

        val element=NewsDetailElement()
        element!!.tag=child.tagName()
        element.type=NewsDetailElement.TYPE_TABLE
        element.src=news.link
        element.news=news

        news_element.add(element!!)
    }

    private fun processUlElement(child: Element,news_element: ArrayList<NewsDetailElement>) {
        // select("li") matches all descendants, so items of nested lists are also joined here in
        // document order.
        val li_childs=child.select("li")
        var li_elements=""
        for (i in 0 until  li_childs.size){

            // Example: items A and B give "-  A<br><br>-  B"; the separator is skipped after the
            // last item.
            li_elements+="-  "+li_childs[i].html()

            if (i!=li_childs.size-1){
                li_elements+="<br><br>"
            }

        }
        val element=NewsDetailElement()
        element!!.tag="li"
        element.html=li_elements
        element.type=NewsDetailElement.TYPE_HTML
        element.news=news

        // Quita la etiqueta de apertura de cada enlace y todos los cierres </a>
        val pattern = Pattern.compile("<a href=\"(.*?)\">")
        // Every matched opening tag is removed, plus every "</a>". A link with attributes after
        // href keeps its opening tag.
        val macher=pattern.matcher(element.html)

        // The matcher scans the text as it was before the loop, so replacing inside element.html
        // does not disturb it; a repeated opening tag is found again with nothing left to replace.
        while (macher.find()){
            val to_replace=macher.group(0)
            element.html=element.html?.replace(to_replace,"")
            element.html=element.html?.replace("</a>","")
        }
        news_element.add(element!!)

    }
    /**
     * In the TYPE_P_WITH_IMAGE branch, the text row keeps child.text(), so any markup in the
     * paragraph, links included, is flattened to plain text.
     */
    private fun addElementFromMesRedonda(child: Element,type: Int,news_element: ArrayList<NewsDetailElement>) {


        if (type==TYPE_P_WITH_IMAGE) {//SIGNIFICA QUE EL ELEMENTO P TIENE UNA IMAGEN
            // The caller has already checked that child 0 exists and is an img.
            val img = child.child(0)

            val img_element = NewsDetailElement()
            img_element.tag = "image"
            img_element.type = NewsDetailElement.TYPE_IMAGE
            img_element.news = news

            // absUrl resolves a relative src against the page URL and returns an empty string if
            // that is not possible.
            img_element.src = img.absUrl("src")


            // Values that are not plain integers, such as "100%", leave the size unset.
            if (img.hasAttr("width") && img.hasAttr("height")) {

                img_element.width = img.attr("width").toIntOrNull()
                img_element.height = img.attr("height").toIntOrNull()
                // news.width and news.height are overwritten by every image that has both
                // attributes, while updateNews below runs only for the first image.
                news.width = img.attr("width").toIntOrNull()
                news.height = img.attr("height").toIntOrNull()
            }
            if (!has_image) {
                has_image = true
                news.image = img.absUrl("src")
                DbUtil.updateNews(context, news)
            }



            news_element.add(img_element!!)

            val p_element = NewsDetailElement()
            p_element.type = NewsDetailElement.TYPE_P
            p_element.html = child.text()
            p_element.news = news
            p_element.tag = child.tagName()


            news_element.add(p_element)

        }
        if (type==NewsDetailElement.TYPE_HTML){


            val descElement = NewsDetailElement()
            descElement.type=type
            descElement.html=child.html()
            descElement.news = news
            descElement.tag=child.tagName()
            news_element.add(descElement!!)
        }

    }
    /**
     * Builds one row from an element; type defaults to TYPE_HTML, and alt_text is only read for
     * TYPE_IMAGE.
     */
    private fun addElementToDetailList(tag: String?, child: Element, news_element: ArrayList<NewsDetailElement>, type: Int =NewsDetailElement.TYPE_HTML, alt_text: Element? = null) {


        val descElement = NewsDetailElement()
        descElement.tag=tag
        descElement.html=child.html()
        descElement.type=type
        descElement.news = news

        if (tag!=null){
            // p and h3 keep their inner HTML, while h1, h2, a and img keep the outer HTML
            // including the tag itself. The h3 test ignores case; the p test does not.
            if (tag!="p" && tag.lowercase()!="h3"){
                descElement.html=child.outerHtml()

            }
            // A paragraph starting with a link becomes TYPE_A with that link's text and absolute
            // href, while html still holds the whole paragraph.
            if (tag=="p" && child.children().size!=0
                && child.children()[0].tagName()=="a"  ){
                descElement!!.link_text=child.children()[0].text()
                descElement!!.src=child.children()[0].absUrl("href")
                descElement!!.type=NewsDetailElement.TYPE_A
            }
        }
        if (type==NewsDetailElement.TYPE_IMAGE){

            if (child.hasAttr("width") && child.hasAttr("height")){

                descElement!!.width=child.attr("width").toIntOrNull()
                descElement!!.height=child.attr("height").toIntOrNull()
                news.width=child.attr("width").toIntOrNull()
                news.height=child.attr("height").toIntOrNull()
            }
            if (!has_image) {
                has_image = true
                news.image = child.absUrl("src")
                DbUtil.updateNews(context, news)
            }


            // For images, html becomes the caption HTML, or null when there is none, so the link
            // stripping below is skipped for uncaptioned images.
            descElement!!.src=child.absUrl("src")
            if (alt_text!=null) {
                descElement!!.html=alt_text.html()
            }else{
                descElement!!.html=null
            }
        }

        // Same link stripping as in processUlElement.
        if (descElement.html!=null) {
            val pattern = Pattern.compile("<a href=\"(.*?)\">")
            val macher = pattern.matcher(descElement.html)


            while (macher.find()) {
                val to_replace = macher.group(0)
                descElement.html = descElement.html?.replace(to_replace, "")
                descElement.html = descElement.html?.replace("</a>", "")
            }
        }
        news_element.add(descElement!!)
    }

    /**
     * Each section adds its header h3, then walks the body's direct children much like
     * processChildElement, except that blockquotes are ignored and divs count only with a
     * wp-image- class.
     */
    private fun processAttachmentDiv(childElement: Element, news_element: ArrayList<NewsDetailElement>) {
        val section_s=childElement.select("section")

        for (element in section_s){

            val section_header=element.selectFirst("header")
            if (section_header!=null){

                val h3_elements=section_header.selectFirst("h3")
                // A header without an h3 makes !! throw, which ends parsing through the catch in
                // getNewsFullDescriptionFromCubadebateWebSite.
                addElementToDetailList(h3_elements!!.tagName(),h3_elements,news_element)

            }
            val section_body=element.selectFirst("div.section-body")

            if (section_body!=null){



                for (items in section_body.children()){
                    val tagName = items!!.tagName()

                    if (tagName == "div") {
                        val class_div= items!!.className()
                        if (class_div.contains("wp-image-")){
                            processDivWithImage(items,news_element)
                        }
                    }
                    if (tagName == "p") {

                        val p_content=items.text()

                        if (p_content.isNotEmpty() && items.getElementsByTag("iframe").size==0
                            && items!!.getElementsByTag("frame").size==0 &&
                            items.getElementsByTag("script").size==0){

                            addElementToDetailList(tagName,items,news_element)


                        } else {
                            // Same outcome as checkToRemoveBefore: a leading image is kept,
                            // otherwise a trailing h3 is dropped.
                            if (items!!.children().size!=0){
                                if (items!!.child(0).tagName()=="img") {
                                    processDivWithImage(items,news_element)
                                }else{
                                    removeBeforeElementH3()
                                }
                            }else{
                                removeBeforeElementH3()
                            }
                        }


                    }

                    if (tagName == "ul") {

                        processUlElement(items!!,news_element)
                    }
                    if (tagName == "table") {
                        processTableElement(items!!,news_element)
                    }
                    if (tagName == "blockquote" && items!!.getElementsByTag("iframe").size==0
                        && items!!.getElementsByTag("frame").size==0 &&
                        items!!.getElementsByTag("script").size==0) {
                        // los blockquote de los anexos no se agregan
                    }
                    if ( (tagName=="h3" || tagName=="h1" || tagName=="h2" || tagName=="a") && items!!.getElementsByTag("iframe").size==0
                        && items!!.getElementsByTag("frame").size==0 &&
                        items!!.getElementsByTag("script").size==0){

                        addElementToDetailList(tagName,items,news_element)

                    }
                }
            }

        }
    }




    /**
     * Uses the first img anywhere inside the element, with the first p.wp-caption-text as its
     * caption; if there is no img, nothing is added and any caption is skipped.
     */
    private fun processDivWithImage(child: Element, news_element: ArrayList<NewsDetailElement>) {


        val img=child.selectFirst("img")

        val alt_text = child.selectFirst("p.wp-caption-text")

        if (img!=null) addElementToDetailList(img.tagName(),img,news_element,type = NewsDetailElement.TYPE_IMAGE,alt_text = alt_text)
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
    }

    companion object CREATOR : Parcelable.Creator<NewsParserAsyncTask> {
        override fun createFromParcel(parcel: Parcel): NewsParserAsyncTask {
            return NewsParserAsyncTask(parcel)
        }

        override fun newArray(size: Int): Array<NewsParserAsyncTask?> {
            return arrayOfNulls(size)
        }
    }


}

/*
 * Holds one news article, whose fields Gson maps from JSON keys. It offers null-safe getters,
 * lazily cached whitespace-normalized titles, JSON file names and URLs derived from articleURL and
 * articleNodeId, and sourceUpdated parsed into Europe/Berlin time. It crosses Android components
 * as a Parcelable: the Parcel constructor reads the plain fields, then a Bundle with the lists,
 * ressortTitle, ressorts and leadingImage, then a two-element boolean array, in the exact order
 * writeToParcel writes them. Equality and hashing depend on the node id, and ad banner
 * placeholders are Articles whose node id carries a fixed prefix.
 */
package com.branetra.news.model;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;
import com.branetra.news.CustomApplication;
import com.branetra.news.utils.CommonUriUtils;

import java.util.ArrayList;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class Article implements Parcelable {

  /**
   * Read through getGalleries, which hands back an empty list instead of null, while hasGalleries
   * and hasNoImage test this field directly.
   */
  @SerializedName("galleries")
  ArrayList<Gallery> galleries;

  ArrayList<Video> videos;

  /**
   * Each entry is a path whose segments are split by "|||", and getFirstRessortName looks only at
   * the first entry; it travels in the parcel Bundle under the key "ressorts".
   */
  ArrayList<String> ressorts;

  @SerializedName("title")
  String title;

  String ressortTitle;

  @SerializedName("subTitle")
  String subTitle;

  String firstHeadline;

  String secondHeadline;

  @SerializedName("locationName")
  String locationName;

  @SerializedName("articleImage")
  String articleImage;

  /**
   * Thumbnail url
   */
  String thumbnailURL;

  @SerializedName("teaserText")
  String teaserText;

  String articleURL;

  /**
   * local file path
   */
  String localPath;

  /**
   * Identity of the article: equals and hashCode use it, getArticleJsonURL may fill it from
   * articleURL, and ad banners store a "__ad_banner__" prefix here.
   */
  String articleNodeId;

  /**
   * complete URL to json file
   */
  String completeURLToJSON;

  /**
   * Image URL
   */
  String imageURL;

  /**
   * Flip Image URL
   */
  String flipImageURL;

  String content;

  /**
   * Article index
   */
  int index;

  /**
   * date of created
   */
  String sourceCreated;

  /**
   * date of updated
   */
  String sourceUpdated;

  String author;

  Image leadingImage;

  boolean favourite;

  /**
   * Parceled together with favourite, but isInfoArticle does not read it and derives its answer
   * from articleNodeId instead.
   */
  boolean infoArticle;

  /**
   * These five fields cache getFormatted results on first use; the setters leave them untouched,
   * so a title or subtitle set after the first formatted read keeps the earlier cached text.
   */
  String formattedTitle;

  String formattedSubTitle;

  String formattedSubTitleUpperCase;

  String formattedRessortTitle;

  String formattedRessortTitleUpperCase;


  String paywallProperty;

  /**
   * Gives "" for null, otherwise trims, replaces every whitespace run with one space and
   * upper-cases on request, so "  Big\n\n news " becomes "Big news", or "BIG NEWS" with uppercase.
   */
  private String getFormatted(String text, boolean uppercase){
    if(text == null){
      return "";
    }else {
      String t = text.trim().replaceAll("\\s+|\\n", " ");
      if (uppercase) {
        return t.toUpperCase();
      }
      return t ;
    }
  }

  public String getArticleImage(){
    return articleImage;
  }


  /**
   * A null title formats to "", which is non-null, so once filled the cache is never recomputed.
   */
  public String getFormattedTitle(){
    if(formattedTitle == null){
      formattedTitle = getFormatted(title, false);
    }
     return formattedTitle;

  }
  public void setThumbnailURL(String thumbnailURL) {
    this.thumbnailURL = thumbnailURL;
  }

  public String getThumbnailURL() {
    return thumbnailURL;
  }

  /**
   * Returns "" for a null or empty title, the same result as getPlainTitle.
   */
  public String getTitle() {

    return TextUtils.isEmpty(title)?"":title ;
  }

  public String getAuthor(){
    return author;
  }

  public void setArticleNodeId(String articleNodeId) {
    this.articleNodeId = articleNodeId;
  }

  public Article setAuthor(String author){
    this.author = author;
    return this;
  }

  public String getPlainTitle(){
    return TextUtils.isEmpty(title) ? "" : title;
  }

  public Article setTitle(String title){
    this.title=title;
    return this;
  }

  public Article setSubTitle(String subTitle){
    this.subTitle=subTitle;
    return this;
  }

  /**
   * Upper-case and normal results are cached in separate fields, so each is computed at most once
   * per object.
   */
  public String getFormattedSubTitle(boolean uppercase) {
    if(uppercase){
      if(formattedSubTitleUpperCase==null){
        formattedSubTitleUpperCase=getFormatted(subTitle, true);
      }
      return formattedSubTitleUpperCase;
    }else{
      if(formattedSubTitle==null){
        formattedSubTitle = getFormatted(subTitle, false);
      }
      return formattedSubTitle;
    }

  }


  public String getSubTitle(){
    return TextUtils.isEmpty(subTitle)?"":subTitle ;
  }

  /**
   * Same two-cache scheme as getFormattedSubTitle, applied to ressortTitle.
   */
  public String getFormattedRessortTitle(boolean uppercase) {
    if(uppercase){
      if(formattedRessortTitleUpperCase==null){
        formattedRessortTitleUpperCase=getFormatted(ressortTitle, true);
      }
      return formattedRessortTitleUpperCase;
    }else{
      if(formattedRessortTitle==null){
        formattedRessortTitle = getFormatted(ressortTitle, false);
      }
      return formattedRessortTitle;
    }

  }


  public String getPlainRessortTitle() {
    return TextUtils.isEmpty(ressortTitle)?"":ressortTitle ;
  }

  /**
   * Get name of the first ressort (last segment of its "|||"-separated path)
   */
  public String getFirstRessortName() {
    if (ressorts != null && !ressorts.isEmpty()) {
      // split drops trailing empty pieces, so "News|||Local" gives "Local", "News|||" gives
      // "News", and an entry without the separator is returned whole.
      String[] parts = ressorts.get(0).split("\\|\\|\\|");
      return parts[parts.length - 1];
    } else {
      return "";
    }
  }

  public Article setLocationName(String locationName){
    this.locationName = locationName;
    return this;
  }

  public Article setArticleImage(String articleImage){
    this.articleImage=articleImage;
    return this;
  }

  /**
   * Falls back to flipImageURL when imageURL is null or empty, so the result can still be null.
   */
  public String getImageURL() {
    return TextUtils.isEmpty(imageURL) ? flipImageURL : imageURL;
  }


  public Article setTeaserText(String teaserText){
    this.teaserText=teaserText;
    return this;
  }

  /**
   * set/update the value of imageURL
   */
  public void setImageURL(String imageURL) {
    this.imageURL = imageURL;
  }

  public String getTeaserText() {
    return TextUtils.isEmpty(teaserText)?"":teaserText ;
  }

  public Article setArticleURL(String articleURL){
    this.articleURL=articleURL;
    return this;
  }

  public void setGalleries(ArrayList<Gallery> galleries){
    this.galleries=galleries;
  }

  public String getContent() {  return content; }
  public void setContent(String content) { this.content = content; }
  /**
   * Turns a bare id into a file name: "123" becomes "article_123.json", a value already ending in
   * ".json" is returned unchanged, and null stays null.
   */
  public String getArticleURL() {

    if(articleURL==null)
      return null;

    return articleURL.endsWith(".json")?articleURL:("article_"+articleURL + ".json");
  }

  /**
   *
   * @return url of first site, will NOT be converted
   */
  public String getShareUrl(){
    return articleURL;
  }

  public boolean isFavourite() {
    return favourite;
  }

  public void setIsFavourite(boolean favourite) {
    this.favourite = favourite;
  }

  /**
   * Decided from articleNodeId alone: true only when it is non-empty and contained in one of the
   * five CustomApplication NODE_ID_INFO_ constants; the infoArticle field is not consulted.
   */
  public boolean isInfoArticle() {
    return !TextUtils.isEmpty(articleNodeId)  &&
      ( CustomApplication.NODE_ID_INFO_ABOUT.contains(articleNodeId) ||
          CustomApplication.NODE_ID_INFO_HELP.contains(articleNodeId) ||
          CustomApplication.NODE_ID_INFO_DATA_PRIVACY.contains(articleNodeId) ||
          CustomApplication.NODE_ID_INFO_AGB.contains(articleNodeId) ||
          CustomApplication.NODE_ID_INFO_IMPRESS.contains(articleNodeId));
  }

  public void setLocalPath(String localPath) {
    this.localPath = localPath;
  }

  public String getLocalPath() {
    return localPath;
  }

  public String getFlipImageURL() {
    return flipImageURL;
  }

  public String getFirstHeadline() {
    return firstHeadline;
  }

  public String getSecondHeadline() {
    return secondHeadline;
  }

  public String getLocationName(){
    return locationName;
  }

  public int getIndex() {
    return index;
  }

  public void setIndex(int index) {
    this.index = index;
  }


  /**
   * @param format: "yyyy-MM-dd"
   * @return
   */
  public String getPublicDateWithPattern(String format) {
    // Returns null without sourceUpdated and the raw string without a format; otherwise parses
    // with literal ".000" milliseconds first, then without, and if both fail the second
    // IllegalArgumentException reaches the caller.
    if(TextUtils.isEmpty(sourceUpdated)){
      return null;
    }else if(TextUtils.isEmpty(format)){
      return sourceUpdated;
    }

    DateTimeFormatter fmt = DateTimeFormat.forPattern("yyyy-MM-dd'T'HH:mm:ss.000Z");
    DateTime dbTime ;
    try {
      dbTime = DateTime.parse(sourceUpdated, fmt);
    }catch(IllegalArgumentException e){
      // e.g. "2017-04-17T15:54:02+0200"
        fmt = DateTimeFormat.forPattern("yyyy-MM-dd'T'HH:mm:ssZ");
        dbTime = DateTime.parse(sourceUpdated, fmt);
    }

    DateTimeFormatter fmtOut = DateTimeFormat.forPattern(format);
    fmtOut.withZone(DateTimeZone.forID("Europe/Berlin"));
    // Converting to Europe/Berlin before printing decides the day: "2017-04-17T23:30:00.000+0000"
    // with "yyyy-MM-dd" is 01:30 next morning in Berlin (UTC+2) and prints "2017-04-18".
    return dbTime.toDateTime(DateTimeZone.forID("Europe/Berlin")).toString(fmtOut);
  }

  /**
   * @return public date of article (with respect to time zone)
   */
  public DateTime getPublicDateWithPattern() {
    // Same null rule and two-pattern parsing as the String overload, but returns the DateTime
    // moved into the Europe/Berlin zone and leaves formatting to the caller.
    if(TextUtils.isEmpty(sourceUpdated)){
      return null;
    }

    DateTimeFormatter fmt = DateTimeFormat.forPattern("yyyy-MM-dd'T'HH:mm:ss.000Z");
    // Falls back to the form without milliseconds, as the other overload does.
    try {
      return DateTime.parse(sourceUpdated, fmt).withZone(DateTimeZone.forID("Europe/Berlin"));
    }catch(IllegalArgumentException e){
      fmt = DateTimeFormat.forPattern("yyyy-MM-dd'T'HH:mm:ssZ");
      return DateTime.parse(sourceUpdated, fmt).withZone(DateTimeZone.forID("Europe/Berlin"));
    }

  }


  public String getArticleNodeId(){
    // Without a stored node id, derives one by removing "article_" and ".json" from articleURL, so
    // "article_123.json" gives "123"; returns "" when both are empty, and the derived value is not
    // stored.
    if(TextUtils.isEmpty(articleNodeId)){
      if(TextUtils.isEmpty(articleURL))
        return "";
      else
        return articleURL.replaceAll("article_", "").replaceAll(".json", "");
    }else{
      return articleNodeId;
    }
  }

  public ArrayList<Gallery> getGalleries() {
    // A fresh empty list is made on each call while the field is null and is not kept, so items
    // added to it do not reach the article.
    return galleries == null ? new ArrayList<Gallery>() : galleries;
  }

  public ArrayList<Video> getVideos() {
    return videos == null ? new ArrayList<Video>() : videos;
  }

  public void setVideos(ArrayList<Video> videos){
    this.videos=videos;
  }

  public boolean hasGalleries() {
    return galleries != null && !galleries.isEmpty();
  }

  public boolean hasVideos() {
    return videos != null && !videos.isEmpty();
  }


  public boolean hasNoImage() {
      // True only when there is no usable leading image (absent, or with empty aliasSource and
      // uri), no flipImageURL and no galleries; imageURL and articleImage play no part.
      return (leadingImage == null || (TextUtils.isEmpty(leadingImage.aliasSource) && TextUtils.isEmpty(leadingImage.uri) ))
              && TextUtils.isEmpty(flipImageURL) &&
              (galleries == null || galleries.size() == 0);
  }


  public boolean hasLeadingImage(){
    // Tests presence only, so an Image with empty sources still counts here, unlike in hasNoImage.
    return leadingImage!=null;
  }

  public Image getLeadingImage(){
    return leadingImage;
  }

  public Article(){

  }

  public String getArticleJsonURL(){
    // With no articleURL the name comes from the node id, or is null when that is empty too; a URL
    // already ending in ".json" is used as it is.
    if(TextUtils.isEmpty(articleURL)){
      return TextUtils.isEmpty(articleNodeId) ? null : ("article_"+articleNodeId + ".json");
    }

    if(articleURL.endsWith(".json")){
      return articleURL;
    }else{
      // Side effect: an empty node id is replaced by articleURL, so articleURL "123" sets the node
      // id to "123" and yields "article_123.json", and equals and hashCode see that id afterwards.
      if(TextUtils.isEmpty(articleNodeId)){
        articleNodeId = articleURL;
      }
      return "article_"+articleNodeId + ".json";
    }
  }


  public String getCompleteURLToJSON() {
    // Computed once and kept while non-empty: with no node id it is articleURL unchanged,
    // otherwise the CommonUriUtils.getS3ServerURI base plus "/articles/" plus the JSON name, so
    // node id "123" with empty articleURL gives base + "/articles/article_123.json".
    if(TextUtils.isEmpty(completeURLToJSON) ){
      if (TextUtils.isEmpty(articleNodeId)) {
        completeURLToJSON = articleURL;
      } else {
        String path = getArticleJsonURL();
        completeURLToJSON =  TextUtils.isEmpty(path) ? null : CommonUriUtils.getS3ServerURI() + "/articles/" + path;
      }

    }
    return completeURLToJSON;
  }

  /**
   * A change on either side must be mirrored on the other, or every later value lands in the wrong
   * field.
   */
  public Article(Parcel in) {
    //what ever order writeToParcel wrote the data, the things get pulled out in the same way
    title = in.readString();
    subTitle = in.readString();
    firstHeadline = in.readString();
    secondHeadline = in.readString();
    locationName = in.readString();
    articleImage = in.readString();
    teaserText = in.readString();
    articleURL = in.readString();
    localPath = in.readString();
    articleNodeId = in.readString();
    completeURLToJSON = in.readString();
    imageURL = in.readString();
    flipImageURL = in.readString();
    content = in.readString();
    index = in.readInt();
    sourceCreated = in.readString();
    sourceUpdated = in.readString();
    author = in.readString();
    paywallProperty = in.readString();

    // The formatted caches are not written to the parcel, so after a round trip they are null.
    Bundle b = in.readBundle(Article.class.getClassLoader());
    // The Bundle is read with Article's class loader so the Gallery, Video and Image parcelables
    // inside it can be recreated.
    galleries = b.getParcelableArrayList("galleries");
    videos = b.getParcelableArrayList("videos");
    ressortTitle = b.getString("ressortTitle");
    ressorts = b.getStringArrayList("ressorts");
    leadingImage = b.getParcelable("leadingImage");
    // Length two matches the two flags written, which readBooleanArray needs in order to fill the
    // array.
    boolean[] arrayFav = new boolean[2];
    in.readBooleanArray(arrayFav);
    favourite = arrayFav[0];
    infoArticle = arrayFav[1];
  }


  /**
   * True for a set articleURL not ending in "cachefile", "json" or "html", so "123" gives true and
   * "article_123.json" false.
   */
  public boolean hasFavouritesURL() {
    return articleURL != null && !articleURL.endsWith("cachefile") && !articleURL.endsWith("json") && !articleURL.endsWith("html");
  }

  @Override
  public int describeContents() {
    return 0;
  }

  /**
   * Layout: fourteen strings, index, four more strings, a Bundle with the lists, ressortTitle,
   * ressorts and leadingImage, then the two flags.
   */
  @Override
  public void writeToParcel(Parcel dest, int flags) {

    //You have to write it in the same format it will come out
    dest.writeString(title);
    dest.writeString(subTitle);
    dest.writeString(firstHeadline);
    dest.writeString(secondHeadline);
    dest.writeString(locationName);
    dest.writeString(articleImage);
    dest.writeString(teaserText);
    dest.writeString(articleURL);
    dest.writeString(localPath);
    dest.writeString(articleNodeId);
    dest.writeString(completeURLToJSON);
    dest.writeString(imageURL);
    dest.writeString(flipImageURL);
    dest.writeString(content);
    dest.writeInt(index);

    dest.writeString(sourceCreated);
    dest.writeString(sourceUpdated);

    dest.writeString(author);
    dest.writeString(paywallProperty);
    // Lists
    Bundle bundle = new Bundle();
      bundle.putParcelableArrayList("galleries", galleries);
    bundle.putParcelableArrayList("videos", videos);
    bundle.putString("ressortTitle", ressortTitle);
    bundle.putStringArrayList("ressorts", ressorts);
    bundle.putParcelable("leadingImage", leadingImage);
    dest.writeBundle(bundle);

    boolean[] arrayFav = new boolean[ ]{
      favourite,
      infoArticle
    };
    dest.writeBooleanArray(arrayFav);

  }

  /**
   * Android looks up this static CREATOR to rebuild Articles and Article arrays from a Parcel.
   */
  public static final Creator<Article> CREATOR = new Creator<Article>() {
    @Override
    public Article createFromParcel(Parcel in) {
      return new Article(in);
    }

    @Override
    public Article[] newArray(int size) {
      return new Article[size];
    }
  };


    /**
     * Equal only when this article's stored node id is non-empty and matches the other's
     * getArticleNodeId, which may be derived from its articleURL; two articles without node ids
     * are unequal unless they are the same object.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj == this) { return true; }

        if (obj == null || obj.getClass() != this.getClass()) { return false; }

        Article toChallenge = (Article) obj;
        return !TextUtils.isEmpty(articleNodeId) && articleNodeId.equals(toChallenge.getArticleNodeId());
    }

    /**
     * Hashes the derived node id, so an article with neither node id nor articleURL hashes "".
     */
    @Override
    public int hashCode() {
        return getArticleNodeId().hashCode();
    }

    /**
     * Builds a placeholder with every other field at its default; partnersId 7 gives node id
     * "__ad_banner__7".
     */
    public static Article newAdBanner(int partnersId) {
        Article a = new Article();
        a.articleNodeId = "__ad_banner__" + partnersId;
        return a;
    }

    /**
     * Recognizes placeholders made by newAdBanner from their node id prefix.
     */
    public boolean isAdBanner(){
        return articleNodeId!=null && articleNodeId.startsWith("__ad_banner__");
    }

    public ArrayList<String> getRessorts() {
        return ressorts;
    }

    public String getPaywallProperty() {return paywallProperty; }


}

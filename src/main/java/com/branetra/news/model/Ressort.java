/*
 * Models one ressort tile of the news app, such as a section, a search topic, an action tile or
 * the top teaser, together with its articles. Instances travel between components as a Parcelable.
 * The private Parcel constructor must read fields in exactly the order writeToParcel writes them,
 * including three boolean arrays of 4, 3 and 4 entries. Display helpers pick a title, image and
 * action from the flags and the type string, and cache uppercased titles on first use. Equality
 * goes by path or search item, and PriorityComparator orders tiles by position.
 */
package com.branetra.news.model;

import android.content.Intent;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.branetra.news.utils.MiscUtils;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public class Ressort implements Parcelable {

    String ressortURL;
    String ressortPath;
    String ressortTitle;
    String title;
    String ressortImage;
    String searchItem;
    String nextResultURL;
    String searchImage;
    String firstArticleHeadline1;
    String backgroundImageURL;
    String backgroundColor;
    String localPath;
    String formattedSearchItem;
    String formattedTitle;
    String actionUrl;
    String type;
    String actionImg;
    String actionSubtitle;

    int position;

    boolean activeRessort;
    boolean topic;
    boolean showTopic;
    boolean addMoreTile;
    boolean actionTile;
    boolean actionWebrequest;
    boolean actionIntent;
    boolean optional;
    /**
     * Defaults to true, so a ressort built by any constructor counts as available offline until
     * setOffline(false) is called.
     */
    boolean offline = true;
    boolean isPlace = false;
    boolean actionMyMarkets;

    int actionBackgroundId;

    Intent intentToCast;

    ArrayList<Article> articles;

    /**
     * Crosses a parcel as a Gson JSON string, unlike the other fields; a null value is written as
     * the JSON literal null and read back as null.
     */
    PriroVanRessort c1json;

    /**
     * Not written to the parcel, so an unparceled copy has null tags.
     */
    RessortTags tags;

    /**
     * The path the ressort fetchers (and the server) know the special ressort by.
     */
    public static final String SPECIAL_PATH = "special-ressort";

    public static final Creator<Ressort> CREATOR = new Creator<Ressort>() {
        @Override
        public Ressort createFromParcel(Parcel in) {
            return new Ressort(in);
        }

        @Override
        public Ressort[] newArray(int size) {
            return new Ressort[size];
        }
    };

    public Ressort() {

    }


    /**
     * Reads in the same order as writeToParcel; adding, moving or removing a read here without the
     * matching write shifts every later value. The cached formatted titles and the tags are not
     * read, so they stay null and the titles are rebuilt on first use.
     */
    private Ressort(Parcel in) {

        ressortURL = in.readString();
        ressortPath = in.readString();
        ressortTitle = in.readString();
        title = in.readString();
        ressortImage = in.readString();
        searchItem = in.readString();
        nextResultURL = in.readString();
        searchImage = in.readString();
        firstArticleHeadline1 = in.readString();
        backgroundImageURL = in.readString();
        backgroundColor = in.readString();
        localPath = in.readString();

        position = in.readInt();

        // The array length must equal the four booleans written, and the index order
        // activeRessort, addMoreTile, showTopic, topic mirrors writeToParcel.
        boolean[] activeTopic = new boolean[4];
        in.readBooleanArray(activeTopic);
        activeRessort = activeTopic[0];
        addMoreTile = activeTopic[1];
        showTopic = activeTopic[2];
        topic = activeTopic[3];

        // The articles list travels inside a Bundle; the Article class loader lets the bundle
        // rebuild the Article parcelables.
        Bundle bundle = in.readBundle(Article.class.getClassLoader());
        articles = bundle.getParcelableArrayList("articles");

        type = in.readString();

        // Three flags, in the order actionTile, actionIntent, actionWebrequest.
        boolean[] actionTheses = new boolean[3];
        in.readBooleanArray(actionTheses);
        actionTile = actionTheses[0];
        actionIntent = actionTheses[1];
        actionWebrequest = actionTheses[2];

        actionUrl = in.readString();
        actionImg = in.readString();
        actionSubtitle = in.readString();
        actionBackgroundId = in.readInt();
        intentToCast = in.readParcelable(Intent.class.getClassLoader());

        // Four flags, in the order optional, offline, isPlace, actionMyMarkets; offline is
        // overwritten here, so the field default of true does not apply to unparceled copies.
        boolean[] moreAction = new boolean[4];
        in.readBooleanArray(moreAction);
        optional = moreAction[0];
        offline = moreAction[1];
        isPlace = moreAction[2];
        actionMyMarkets = moreAction[3];

        String json = in.readString();
        c1json = new Gson().fromJson(json, PriroVanRessort.class);
    }


    public Ressort(String ressortTitle, String ressortURL, String ressortImage) {
        this.ressortTitle = ressortTitle;
        this.ressortURL = ressortURL;
        this.ressortImage = ressortImage;
    }

    public Ressort(String ressortTitle, String ressortURL, String ressortImage, String ressortPath) {
        this.ressortTitle = ressortTitle;
        this.ressortURL = ressortURL;
        this.ressortImage = ressortImage;
        this.ressortPath = ressortPath;
    }


    public PriroVanRessort getC1json() {
        return c1json;
    }

    public String getRessortURL() {
        return ressortURL;
    }

    public void setRessortURL(String ressortURL) {
        this.ressortURL = ressortURL;
    }

    public String getRessortPath() {
        return ressortPath;
    }

    public void setRessortPath(String ressortPath) {
        this.ressortPath = ressortPath;
    }

    public String getLocalPath() {
        return localPath;
    }

    public void setLocalPath(String localPath) {
        this.localPath = localPath;
    }

    public boolean isActiveRessort() {
        return activeRessort;
    }

    public void setActive(boolean activeRessort) {
        this.activeRessort = activeRessort;
    }

    /**
     * Built once from ressortTitle and cached in formattedTitle; later calls return the cached
     * text even after setRessortTitle changes the title.
     */
    public String getFormatedRessortTitle() {
        if (formattedTitle == null) {
            formattedTitle = getFormatted(getRessortTitle());
        }
        return formattedTitle;
    }

    /**
     * Same caching as the title, based on searchItem and stored in formattedSearchItem.
     */
    public String getFormattedSearchName() {
        if (formattedSearchItem == null) {
            formattedSearchItem = getFormatted(searchItem);
        }
        return formattedSearchItem;
    }

    /**
     * Null becomes the empty string, and the literal "ZiSH" is returned unchanged. Anything else
     * is trimmed, uppercased with the default locale, and each whitespace run is collapsed to one
     * space, e.g. "  Sport \n  Welt " gives "SPORT WELT".
     */
    private String getFormatted(String raw) {
        if (raw == null) return "";

        if ("ZiSH".equals(raw)) {
            return raw;
        }
        return raw.trim().toUpperCase().replaceAll("\\s+|\\n", " ");
    }

    public String getSearchItem() {
        return searchItem;
    }

    public void setSearchItem(String searchItem) {
        this.searchItem = searchItem;
    }

    public boolean isTopic() {
        return topic;
    }

    public void setTopic(boolean topic) {
        this.topic = topic;
    }

    public boolean isShowTopic() {
        return showTopic;
    }

    public void setShowTopic(boolean showTopic) {
        this.showTopic = showTopic;
    }

    public String getRessortTitle() {
        return ressortTitle;
    }

    public void setRessortTitle(String ressortTitle) {
        this.ressortTitle = ressortTitle;
    }

    public String getPlainRessortTitle() {
        return ressortTitle;
    }

    /**
     * Action tiles show actionImg; otherwise a topic shows searchImage and a plain ressort shows
     * ressortImage.
     */
    public String getRessortImage() {
        if (isActionTile()) {
            return actionImg;
        } else {
            return topic ? searchImage : ressortImage;
        }
    }

    /**
     * A missing list yields a new empty list that is not stored, so items added to it are lost;
     * use addArticle or addArticles to grow the field.
     */
    public List<Article> getArticles() {
        return articles == null ? new ArrayList<>() : articles;
    }

    public void setArticles(ArrayList<Article> articles) {
        this.articles = articles;
    }

    public boolean isAddMoreTile() {
        return addMoreTile;
    }

    public void setAddMoreTile(boolean addMoreTile) {
        this.addMoreTile = addMoreTile;
    }

    /**
     * A type of "webAction" makes a tile an action tile even when the actionTile flag is false.
     */
    public boolean isActionTile() {
        return TextUtils.equals(type, "webAction") || actionTile;
    }

    public void setActionTile(boolean actionTile) {
        this.actionTile = actionTile;
    }

    /**
     * Sets the action target only; it does not touch actionTile, so isActionTile stays false
     * unless the type or setActionTile marks the tile.
     */
    public void setAction(boolean action, String url, boolean isIntent, Intent intent) {
        actionWebrequest = action;
        actionUrl = url;
        actionIntent = isIntent;
        intentToCast = intent;
    }

    /**
     * @return 1 for a web request, 2 for an intent, 0 otherwise.
     */
    public int getActionFromActionTile() {
        // A "webAction" type or the web-request flag wins over the intent flag, so a tile with
        // both flags set reports 1.
        if (TextUtils.equals(type, "webAction") || actionWebrequest) {
            return 1;
        } else if (actionIntent) {
            return 2;
        } else {
            return 0;
        }
    }

    public String getActionUrl() {
        return actionUrl;
    }

    public Intent getIntentToCast() {
        return intentToCast;
    }

    public void setActionBackgroundId(int id) {
        this.actionBackgroundId = id;
    }

    public int getActionBackgroundId() {
        return actionBackgroundId;
    }

    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    /**
     * Creates the list on first use and appends; a null argument makes addAll throw.
     */
    public void addArticles(List<Article> articles) {
        if (this.articles == null) {
            this.articles = new ArrayList<Article>();
        }
        this.articles.addAll(articles);
    }

    public void addArticle(Article article) {
        if (this.articles == null) {
            this.articles = new ArrayList<>();
        }
        this.articles.add(article);
    }

    public String getFirstArticleHeadline1() {
        return firstArticleHeadline1;
    }

    public String getNextResultURL() {
        return nextResultURL;
    }

    public void setNextResultURL(String nextResultURL) {
        this.nextResultURL = nextResultURL;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        // This write order is the contract the Parcel constructor reads by, so both must change
        // together.
        parcel.writeString(ressortURL);
        parcel.writeString(ressortPath);
        parcel.writeString(ressortTitle);
        parcel.writeString(title);
        parcel.writeString(ressortImage);
        parcel.writeString(searchItem);
        parcel.writeString(nextResultURL);
        parcel.writeString(searchImage);
        parcel.writeString(firstArticleHeadline1);
        parcel.writeString(backgroundImageURL);
        parcel.writeString(backgroundColor);
        parcel.writeString(localPath);

        parcel.writeInt(position);

        // The index order must match the reads in the Parcel constructor.
        boolean[] activeTopic = new boolean[]{activeRessort, addMoreTile, showTopic, topic};
        parcel.writeBooleanArray(activeTopic);

        Bundle bundle = new Bundle();
        // A null articles list is stored as null and reads back as null.
        bundle.putParcelableArrayList("articles", articles);
        parcel.writeBundle(bundle);

        parcel.writeString(type);
        boolean[] actionTheses = new boolean[]{actionTile, actionIntent, actionWebrequest};
        parcel.writeBooleanArray(actionTheses);
        parcel.writeString(actionUrl);
        parcel.writeString(actionImg);
        parcel.writeString(actionSubtitle);
        parcel.writeInt(actionBackgroundId);
        parcel.writeParcelable(intentToCast, 0);

        boolean[] moreAction = new boolean[]{optional, offline, isPlace, actionMyMarkets};
        parcel.writeBooleanArray(moreAction);
        // Gson turns a null c1json into "null", which the constructor parses back to null.
        String json = new Gson().toJson(c1json);
        parcel.writeString(json);
    }

    /**
     * Checks if the ressort is TopTeaser, based on its title.
     *
     * @return true if ressort is TopTeaser.
     */
    public boolean isTopTeaser() {
        // The formatted title is uppercase except for the "ZiSH" passthrough, and it goes through
        // MiscUtils.joiner before being compared with both spellings.
        String ressortTitle = MiscUtils.joiner(" ", getFormatedRessortTitle());
        return TextUtils.isEmpty(ressortTitle) ? false :
                ressortTitle.equals("TOPTEASER") || ressortTitle.equals("TopTeaser");
    }

    public boolean isSpecialRessort() {
        // The constant comes first, so a null ressortPath gives false rather than an exception.
        return SPECIAL_PATH.equals(ressortPath);
    }

    @Override
    public boolean equals(Object object) {
        boolean equal = false;
        if (object == this) {
            return true;
        }
        if (object == null || object.getClass() != this.getClass()) {
            return false;
        }
        Ressort ressort = (Ressort) object;
        // A shared non-empty path or a shared non-empty searchItem is enough to make two ressorts
        // equal, and an empty or null value on this side never matches. For example, two ressorts
        // with different paths but the same searchItem "Bayern" still compare equal.
        if (!TextUtils.isEmpty(ressortPath) && ressortPath.equals(ressort.getRessortPath())) {
            equal = true;
        }
        if (!TextUtils.isEmpty(searchItem)) {
            if (searchItem.equals(ressort.getSearchItem())) {
                equal = true;
            }
        }
        return equal;
    }

    public void setOptional(boolean optional) {
        this.optional = optional;
    }

    public boolean getOptional() {
        return optional;
    }

    public void setOffline(boolean offline) {
        this.offline = offline;
    }

    public boolean getOfflineAvaliable() {
        return offline;
    }

    /**
     * Acts as a setter despite its name; it shares the name isPlace with the getter below and
     * differs only by its parameter.
     */
    public void isPlace(boolean isPlace) {
        this.isPlace = isPlace;
    }

    public boolean isPlace() {
        return isPlace;
    }

    public boolean isMyMarkets() {
        return actionMyMarkets;
    }

    public void setMyMarkets(boolean actionMyMarkets) {
        this.actionMyMarkets = actionMyMarkets;
    }

    public String getActionSubtitle() {
        return actionSubtitle;
    }

    public void setActionSubtitle(String actionSubtitle) {
        this.actionSubtitle = actionSubtitle;
    }

    public void setC1json(PriroVanRessort c1) {
        c1json = c1;
    }

    public RessortTags getTags() {
        return tags;
    }

    /**
     * Sorts ascending by position, so positions 3, 1, 2 become 1, 2, 3; Integer.compareTo avoids
     * the overflow a subtraction of two large positions could cause.
     */
    public static Comparator<Ressort> PriorityComparator = new Comparator<Ressort>() {
        @Override
        public int compare(Ressort o1, Ressort o2) {
            int o1Pos = o1.getPosition();
            int o2Pos = o2.getPosition();
            return Integer.valueOf(o1Pos).compareTo(o2Pos);
        }
    };
}

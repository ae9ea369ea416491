package com.branetra.news;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Handler;
import android.os.Parcel;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.branetra.news.model.Article;
import com.branetra.news.utils.CommonUriUtils;
import com.branetra.news.utils.MiscUtils;
import com.branetra.news.utils.NewsTextUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.joda.time.DateTime;

/** The rules reading an article rests on: Article's dates and node ids, the link patterns, NewsTextUtils. */
@RunWith(RobolectricTestRunner.class)
public class ArticleRulesTest {

    /**
     * The quotes make the bar a literal between time and date, e.g. "09:30 | 02.05.2024".
     */
    private static final String HEADER_DATE = "HH:mm '|' dd.MM.yyyy";

    private final Context mContext = RuntimeEnvironment.getApplication();

    private static Article article(String json) {
        return new Gson().fromJson(json, Article.class);
    }

    @Test
    public void thePublicDateIsReadInBothFormsAndShownInBerlinTime() {
        // 09:30 at +0200 stays 09:30, as Berlin is two hours ahead of UTC in May.
        assertEquals("09:30 | 02.05.2024",
                article("{sourceUpdated:'2024-05-02T09:30:00.000+0200'}").getPublicDateWithPattern(HEADER_DATE));
        // a UTC date late in the evening is the next day in Berlin
        assertEquals("00:30 | 01.01.2025",
                article("{sourceUpdated:'2024-12-31T23:30:00.000+0000'}").getPublicDateWithPattern(HEADER_DATE));
        // the form without milliseconds
        assertEquals("15:54 | 17.04.2017",
                article("{sourceUpdated:'2017-04-17T15:54:02+0200'}").getPublicDateWithPattern(HEADER_DATE));
        // no date: none shown; no pattern: the date as sent
        assertNull(article("{}").getPublicDateWithPattern(HEADER_DATE));
        assertEquals("2017-04-17T15:54:02+0200",
                article("{sourceUpdated:'2017-04-17T15:54:02+0200'}").getPublicDateWithPattern(""));
        // the date a read mark keeps, in both forms
        assertEquals(DateTime.parse("2017-04-17T15:54:02+02:00").getMillis(),
                article("{sourceUpdated:'2017-04-17T15:54:02+0200'}").getPublicDateWithPattern().getMillis());
        assertEquals(DateTime.parse("2024-05-02T09:30:00+02:00").getMillis(),
                article("{sourceUpdated:'2024-05-02T09:30:00.000+0200'}").getPublicDateWithPattern().getMillis());
    }

    @Test
    public void theNodeIdComesFromTheFieldOrTheArticlesFileName() {
        Article fromFile = article("{articleURL:'article_100001.json'}");
        assertEquals("100001", fromFile.getArticleNodeId());
        assertEquals("article_100001.json", fromFile.getArticleJsonURL());
        assertEquals("42", article("{articleNodeId:'42', articleURL:'article_100001.json'}").getArticleNodeId());
        // Neither field set gives an empty node id, not null.
        assertEquals("", article("{}").getArticleNodeId());

        // a bare id is the file article_<id>.json, and becomes the node id
        Article bare = article("{articleURL:'100002'}");
        // The bare id is rewritten in the url itself, not only in the derived json url.
        assertEquals("article_100002.json", bare.getArticleURL());
        assertEquals("article_100002.json", bare.getArticleJsonURL());
        assertEquals("100002", bare.getArticleNodeId());
        assertEquals(CommonUriUtils.getS3ServerURI() + "/articles/article_100002.json", bare.getCompleteURLToJSON());

        // the info articles are known by the node ids of the info* files
        assertTrue(article("{articleNodeId:'900001'}").isInfoArticle());
        assertTrue(article("{articleURL:'article_900004.json', articleNodeId:'900004'}").isInfoArticle());
        assertFalse(article("{articleNodeId:'100001'}").isInfoArticle());

        // equal node ids are one article in a set
        assertEquals(1, new HashSet<>(Arrays.asList(article("{articleNodeId:'42'}"), article("{articleNodeId:'42'}"))).size());
        // a file name or no url is no favourites url, a bare id is
        assertFalse(article("{articleURL:'article_100001.json'}").hasFavouritesURL());
        assertFalse(article("{}").hasFavouritesURL());
        assertTrue(article("{articleURL:'100002'}").hasFavouritesURL());
    }

    @Test
    public void anArticleCrossesAParcelWithItsVideosAndRessortTitle() {
        Parcel parcel = Parcel.obtain();
        article("{articleNodeId:'42', ressortTitle:'Sport', videos:[{videoId:'400001'}]}").writeToParcel(parcel, 0);
        // Rewinds to the start; reading from where writing stopped would find no data.
        parcel.setDataPosition(0);
        Article copy = Article.CREATOR.createFromParcel(parcel);
        assertEquals("Sport", copy.getPlainRessortTitle());
        assertEquals("400001", copy.getVideos().get(0).getVideoId());
        parcel.recycle();
    }

    @Test
    public void aLinksNodeIdIsTheFirstNumberOfItsLastSegment() {
        assertEquals("100002", MiscUtils.nodeIdFromUrlString("http://regional-news.example/lokales/100002-ruecktritt.html"));
        assertEquals("12345678", MiscUtils.nodeIdFromUrlString("https://regional-news.example/a/b/12345678-titel.html?x=9#top"));
        assertEquals("1001", MiscUtils.nodeIdFromUrlString("article_1001.json"));
        // A last segment with no digits keeps its whole name between "article_" and ".json".
        assertEquals("about", MiscUtils.nodeIdFromUrlString("article_about.json"));
        assertEquals("", MiscUtils.nodeIdFromUrlString(""));
        // the info files name the info articles' node ids
        assertEquals("900001", MiscUtils.nodeIdFromUrlString(mContext.getString(R.string.infoImpressum)));
    }

    @Test
    public void aTitleIsSplitIntoWords() {
        // The tilde and the line break separate words as a space does; true upper-cases every
        // word.
        assertEquals(Arrays.asList("BIG", "NEWS", "TODAY", "NOW"),
                NewsTextUtils.generateFormattedTitle("Big~News Today\nNow", true));
        // Each space is a separator, so two spaces leave an empty word between them.
        assertEquals(Arrays.asList("a", "", "b"), NewsTextUtils.generateFormattedTitle("a  b", false));
        assertTrue(NewsTextUtils.generateFormattedTitle(null, false).isEmpty());
    }

    private List<String> laidOut(List<String> words, int maxItems) {
        LinearLayout layout = new LinearLayout(mContext);
        // A limit of 0 sets no line limit, as the first case below shows.
        NewsTextUtils.addTextViewWithContext(mContext).forEachTextItemOf(words).limitedBy(maxItems)
                .on(layout, new Handler());
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < layout.getChildCount(); i++) {
            texts.add(((TextView) layout.getChildAt(i)).getText().toString());
        }
        return texts;
    }

    @Test
    public void titleWordsAreGroupedIntoLinesAndCutWithAnEllipsis() {
        // "Der" (3 characters) joins "Stadtrat" and "neuen" (5) joins "Haushalt", while
        // "beschließt" (10) stands alone.
        List<String> words = Arrays.asList("Der", "Stadtrat", "", "beschließt", "neuen", "Haushalt");
        // short words join the next one; empty words are dropped
        assertEquals(Arrays.asList("Der Stadtrat", "beschließt", "neuen Haushalt"), laidOut(words, 0));
        // at the limit the last line ends with an ellipsis
        assertEquals(Arrays.asList("Der Stadtrat", "beschließt\u2026"), laidOut(words, 2));
        // a title of six characters or fewer is one line
        assertEquals(Arrays.asList("Kurz"), laidOut(Arrays.asList("Kurz"), 0));
    }
}

/*
 * Checks, under Robolectric, how drawer positions map to auth ids through
 * Authenticator.transformPositionIdToAuthId and how NavigationAdapter renders each row format of
 * the drawer. Both tests read the same string array, R.array.navigation_drawer_items. A row such
 * as "*|Zeitung" at position 6 is a header: it has no auth id and no menu title, and the adapter
 * shows only "Zeitung" in its category view.
 */
package com.branetra.news;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.widget.TextView;

import com.branetra.auth.Authenticator;
import com.branetra.news.modules.navigation.NavigationAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The drawer rows: their formats and the section each position maps to. */
@RunWith(RobolectricTestRunner.class)
public class NavigationTest {

    /**
     * The Robolectric application context, shared by the Authenticator singleton, the resource
     * lookup and the adapter.
     */
    private final Context mContext = RuntimeEnvironment.getApplication();

    @Test
    public void aDrawerPositionIsItsSectionAndMapsToTheRowsAuthId() {
        Authenticator authenticator = Authenticator.getInstance(mContext);
        // The raw rows are read so the test can check the stored format of a header row next to
        // what the mapping returns for it.
        String[] rows = mContext.getResources().getStringArray(R.array.navigation_drawer_items);
        assertEquals("start", authenticator.transformPositionIdToAuthId(NavigationItems.SECTION_START));
        assertEquals("font", authenticator.transformPositionIdToAuthId(NavigationItems.SECTION_FONT));
        assertEquals("impressum", authenticator.transformPositionIdToAuthId(NavigationItems.SECTION_IMPRESS));
        // header and switch rows, and positions outside the list, carry no section
        assertEquals("*|Zeitung", rows[6]);
        assertEquals("", authenticator.transformPositionIdToAuthId(6));
        assertEquals("", authenticator.transformPositionIdToAuthId(13));
        assertEquals("", authenticator.transformPositionIdToAuthId(NavigationItems.SECTION_GASTRO));
        // rows.length is one past the last index, so this checks the first position outside the
        // list.
        assertEquals("", authenticator.transformPositionIdToAuthId(rows.length));
    }

    @Test
    public void theAdapterReadsEachRowFormat() {
        NavigationAdapter adapter = new NavigationAdapter(mContext, null);
        // plain item: its title; header, message and switch rows: no menu title
        assertEquals("Startseite", adapter.getItem(NavigationItems.SECTION_START));
        // Positions 6, 13 and 15 are not plain items, so getItem gives null for them, while their
        // views still carry text.
        assertNull(adapter.getItem(6));
        assertNull(adapter.getItem(13));
        assertNull(adapter.getItem(15));
        // The "*|" prefix of the stored row is gone from the category view.
        assertEquals("Zeitung", textOf(adapter, 6, R.id.category));
        assertEquals("Startseite als Liste", textOf(adapter, 13, R.id.title));
    }

    /**
     * Builds a fresh row with no convertView and no parent, then reads the TextView with the given
     * id; a missing view or one that is not a TextView throws instead of failing an assertion.
     */
    private String textOf(NavigationAdapter adapter, int position, int id) {
        return ((TextView) adapter.getView(position, null, null).findViewById(id)).getText().toString();
    }
}

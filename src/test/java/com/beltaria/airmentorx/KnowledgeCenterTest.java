/*
 * Checks the knowledge center from sync to screen under Robolectric. A sync fills three tables and
 * then records its datetime under knowledgeCenter in the GLOBAL preferences. The drawer starts
 * KnowledgeCenterActivity, whose one ListView goes from categories to a category's entries and
 * loads their thumbnails into the files folder. The other tests cover the loading dialog when the
 * screen closes, a pause and resume before the queries answer, a second sync that stores only
 * changes and closes its cursors, and a schema whose first creation fails part-way.
 */
package com.beltaria.airmentorx;

import android.app.Dialog;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.beltaria.data.A2DatabaseHelper;
import com.beltaria.services.BeltariaService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCloseGuard;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static com.beltaria.airmentorx.AppTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The knowledge center: synced from the server, stored, browsed from the drawer. */
@RunWith(RobolectricTestRunner.class)
public class KnowledgeCenterTest {

	/**
	 * Calls getView for every position with no convertView, so each row is a new view built from
	 * the adapter's current data rather than one of the ListView's own children. The tests read
	 * texts from these copies and click their buttons.
	 */
	private static List<View> rows(ListView list) {
		List<View> rows = new ArrayList<View>();
		ListAdapter adapter = list.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++)
			rows.add(adapter.getView(i, null, list));
		return rows;
	}

	/**
	 * The first text of each row is taken as its title, so the order that texts returns decides
	 * what is compared.
	 */
	private static List<String> titles(List<View> rows) {
		List<String> titles = new ArrayList<String>();
		for (View row : rows)
			titles.add(texts(row).get(0));
		return titles;
	}

	@Test
	public void homeSyncStoresContentAndDrawerBrowsesCategoriesWithThumbnails() throws Exception {
		install(true);
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		// The sync counts as finished once the knowledgeCenter key exists, since that key is
		// written only after a sync.
		waitFor("knowledge sync", () -> prefs("GLOBAL").contains("knowledgeCenter"));
		assertEquals(Arrays.asList("1", "2", "3", "4"), column("SELECT _id FROM tblKnowledgeCategory ORDER BY _id"));
		assertEquals(Arrays.asList("11", "12", "13", "14", "15", "16", "17", "18"), column("SELECT _id FROM tblKnowledgeDocument ORDER BY _id"));
		assertEquals(Arrays.asList("21", "22", "23", "24", "25", "26"), column("SELECT _id FROM tblKnowledgeEvent ORDER BY _id"));

		// Every drawer child whose texts include the menu label gets clicked; the test expects
		// only the knowledge center entry to match.
		ViewGroup drawer = (ViewGroup) home.findViewById(R.id.nav_view);
		for (int i = 0; i < drawer.getChildCount(); i++)
			if (texts(drawer.getChildAt(i)).contains(home.getString(R.string.menu_knowledge_center)))
				drawer.getChildAt(i).performClick();
		// The click only records the intent, so the activity is built from it by hand on the next
		// line.
		Intent intent = nextStarted();
		assertEquals(KnowledgeCenterActivity.class.getName(), intent.getComponent().getClassName());

		KnowledgeCenterActivity center = Robolectric.buildActivity(KnowledgeCenterActivity.class, intent).setup().get();
		final ListView list = (ListView) center.findViewById(R.id.knowledge_list_view);
		// Of the four stored categories, the root list is expected to show two.
		waitFor("the categories", () -> list.getAdapter().getCount() == 2);
		assertEquals(Arrays.asList("Air pollutants", "Comfort"), titles(rows(list)));

		// a tap opens the category with its description, "Details" goes into it
		list.performItemClick(null, 1, 1);
		// The row is rebuilt after the click, so it reflects the expanded state that now shows the
		// description.
		View comfort = rows(list).get(1);
		assertTrue(texts(comfort).contains("Temperature and humidity for a healthy home."));
		comfort.findViewById(R.id.catetory_goto_detail).performClick();
		// The same ListView is refilled with the category's entries instead of a new screen being
		// started.
		waitFor("the category's documents and events", () -> list.getAdapter().getCount() == 5);
		List<View> rows = rows(list);
		assertEquals(Arrays.asList("House plants", "2. Room temperature", "3. Humidity", "4. Air conditioning", "5. Cross ventilation"), titles(rows));

		// thumbnails: downloaded once into the files folder, then shown
		final ImageView thumbnail = (ImageView) rows.get(1).findViewById(R.id.catetory_binary_thumbnail);
		final ImageView eventThumbnail = (ImageView) rows.get(4).findViewById(R.id.catetory_binary_thumbnail);
		// The placeholders are captured before the download ends, so the wait can tell when each
		// ImageView gets a new drawable.
		final Drawable placeholder = thumbnail.getDrawable();
		final Drawable eventPlaceholder = eventThumbnail.getDrawable();
		waitFor("the thumbnails", () -> thumbnail.getDrawable() != placeholder && eventThumbnail.getDrawable() != eventPlaceholder);
		// Checking the length rejects an empty file left by a download that started but wrote
		// nothing.
		assertTrue(new File(center.getFilesDir(), "binary/kd/17.png").length() > 0);
		assertTrue(new File(center.getFilesDir(), "binary/ae/24.png").length() > 0);
	}

	@Test
	public void closedWhileTheRootWaitsForContentTakesItsLoadingDialogAlong() throws Exception {
		install(false);
		// nothing stored, and the server has nothing newer than the last sync: the root waits under the loading dialog
		prefs("GLOBAL").edit().putString("knowledgeCenter", "9999-12-31 00:00:00")
				.putString("knowledgeCenterLanguage", app().getString(R.string.language_code)).commit();
		// setup runs create, start and resume, so the screen is already waiting for content when
		// it returns.
		ActivityController<KnowledgeCenterActivity> center = Robolectric.buildActivity(KnowledgeCenterActivity.class).setup();
		waitFor("the loading dialog", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
		Dialog loading = ShadowDialog.getLatestDialog();
		// The screen is torn down while it is still waiting, and its dialog must be dismissed with
		// it.
		center.pause().stop().destroy();
		assertFalse("the loading dialog outlives the screen", loading.isShowing());
	}

	@Test
	public void reloadBeforeTheQueriesAnswerListsEachCategoryOnce() throws Exception {
		install(false);
		// The sync is started directly, so no HomeActivity is involved.
		BeltariaService.syncKnowledgeCenterFromServer(app());
		waitFor("knowledge sync", () -> prefs("GLOBAL").contains("knowledgeCenter"));
		// the database answers only when the main looper runs: the screen is shown, paused and resumed before it does
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		// The lifecycle is driven step by step, without setup, so the pause and resume below come
		// before any query result is delivered.
		ActivityController<KnowledgeCenterActivity> center = Robolectric.buildActivity(KnowledgeCenterActivity.class).create().start().resume();
		center.pause().resume();
		// Running the looper now delivers the results of both loads, and a doubled list would show
		// two copies of each title.
		idle(0);
		assertEquals(Arrays.asList("Air pollutants", "Comfort"), titles(rows((ListView) center.get().findViewById(R.id.knowledge_list_view))));
	}

	@Test
	public void secondSyncSendsUpdatedDatetimeAndAddsOnlyWhatChanged() throws Exception {
		install(false);
		BeltariaService.syncKnowledgeCenterFromServer(app());
		waitFor("knowledge sync", () -> prefs("GLOBAL").contains("knowledgeCenter"));
		// After the first sync, the stored datetime is the newest one the server reported.
		assertEquals("2025-02-10 12:00:00", prefs("GLOBAL").getString("knowledgeCenter", null));

		// as if the last sync had been before the February changes and had stored nothing
		for (String table : new String[] { "tblKnowledgeCategory", "tblKnowledgeDocument", "tblKnowledgeEvent" })
			A2DatabaseHelper.getR2Database(app()).getWritableDatabase().delete(table, null, null);
		// An older datetime makes the server send only the entries that changed since then.
		prefs("GLOBAL").edit().putString("knowledgeCenter", "2025-02-01 00:00:00").commit();
		BeltariaService.syncKnowledgeCenterFromServer(app());
		// The wait ends once the second sync has stored its datetime again, which happens after
		// its rows are saved.
		waitFor("the second sync", () -> "2025-02-10 12:00:00".equals(prefs("GLOBAL").getString("knowledgeCenter", null)));
		assertEquals(Arrays.asList("1", "2", "4"), column("SELECT _id FROM tblKnowledgeCategory ORDER BY _id"));
		assertEquals(Arrays.asList("13"), column("SELECT _id FROM tblKnowledgeDocument"));
		assertEquals(Arrays.asList("22", "25"), column("SELECT _id FROM tblKnowledgeEvent ORDER BY _id"));
		// every save closed its cursor (an open one keeps its close guard, with the stack that opened it)
		for (Throwable open : ShadowCloseGuard.getErrors()) {
			// An error is flagged only when its stack contains both an SQLiteCursor frame and the
			// app's data package, so guards opened by other code are ignored.
			String at = Arrays.toString(open.getStackTrace());
			assertFalse(at, at.contains("SQLiteCursor.") && at.contains("com.beltaria.data."));
		}
	}

	@Test
	public void aSchemaThatFailsOnFirstOpenIsBuiltOnTheNext() throws Exception {
		install(false);
		// a leftover table under the name of an index makes the first creation fail part-way
		SQLiteDatabase file = SQLiteDatabase.openOrCreateDatabase(app().getDatabasePath("R2Database.db"), null);
		file.execSQL("CREATE TABLE tblKnowledgeEvent_score (x)");
		file.close();
		// The first open is expected to throw part-way through creation. The exception is ignored
		// because only the next open is under test.
		try {
			A2DatabaseHelper.getR2Database(app()).getWritableDatabase();
		} catch (SQLiteException e) {
		}
		file = SQLiteDatabase.openOrCreateDatabase(app().getDatabasePath("R2Database.db"), null);
		file.execSQL("DROP TABLE tblKnowledgeEvent_score");
		file.close();
		// With the clashing table gone, the next open must build the schema, so a table from it
		// must now exist.
		assertEquals(Arrays.asList("tblAQXHistory"), column("SELECT name FROM sqlite_master WHERE name = 'tblAQXHistory'"));
	}
}

/*
 * install() writes a small code database to Z100P.archive with a chosen version and one brand,
 * "Oldbrand", that the shipped database lacks. Opening the room grid then decides on that version.
 * At version 1 the file is replaced: the brand list becomes the shipped one, the version reads 2,
 * and one "updating database" dialog was shown and is closed by the time setup returns. At version
 * 2 the file is kept, so "Oldbrand" remains and no dialog is shown.
 */
package com.solvadex.zmartremote.pro.database;

import android.app.Application;
import android.app.Dialog;
import android.database.sqlite.SQLiteDatabase;

import com.solvadex.zmartremote.pro.R;
import com.solvadex.zmartremote.pro.ZRTestSupport;
import com.solvadex.zmartremote.pro.activity.ZRRoomGridActivity;
import com.solvadex.zmartremote.pro.domain.ZRIRCodesModelController;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

/**
 * An installed IR-code database older than the shipped one is replaced when the room grid opens, which shows
 * "updating database" meanwhile.
 */
@RunWith(RobolectricTestRunner.class)
public class ZRO1RDBOpenHelperTest {
	private Application app;

	@Before
	public void setUp() {
		ZRTestSupport.resetApp();
		app = RuntimeEnvironment.getApplication();
	}

	@Test
	public void olderInstalledDatabaseIsReplacedWhileTheRoomGridSaysSo() {
		install(1);
		ZRRoomGridActivity grid = Robolectric.buildActivity(ZRRoomGridActivity.class).setup().get();

		List<String> shown = new ArrayList<>();
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			shown.add(shadowOf(d).getTitle().toString());
			// The dialog was shown during the update and is dismissed by the time setup returns.
			assertFalse(d.isShowing());
		}
		assertEquals(List.of(grid.getString(R.string.ZRRoomGridActivity_UpdatingDatabase)), shown);
		assertEquals("[LG, Philips, Samsung, Sony, Zmart Switch]", ZRIRCodesModelController.sharedInstance(app).getAllBrands().toString());
		assertEquals(2, version());
	}

	@Test
	public void currentInstalledDatabaseIsKept() {
		install(2);
		Robolectric.buildActivity(ZRRoomGridActivity.class).setup();

		assertEquals(0, ShadowDialog.getShownDialogs().size());
		// "Oldbrand" still listed proves the installed file was not replaced.
		assertEquals("[Oldbrand, Zmart Switch]", ZRIRCodesModelController.sharedInstance(app).getAllBrands().toString());
	}

	/** An installed code database of that version, holding one brand that the shipped one has not. */
	private void install(int version) {
		File file = app.getDatabasePath("Z100P.archive");
		// The databases directory may not exist yet in a fresh test environment.
		file.getParentFile().mkdirs();
		SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(file, null);
		db.execSQL("CREATE TABLE m_devices (brand TEXT, type TEXT, model TEXT, setofcodesid TEXT)");
		db.execSQL("INSERT INTO m_devices VALUES ('Oldbrand', 'TV', 'X1', 'S9999')");
		// Sets SQLite's user_version, which version() reads back.
		db.setVersion(version);
		db.close();
	}

	private int version() {
		SQLiteDatabase db = SQLiteDatabase.openDatabase(app.getDatabasePath("Z100P.archive").getPath(), null, SQLiteDatabase.OPEN_READONLY);
		int version = db.getVersion();
		db.close();
		return version;
	}
}

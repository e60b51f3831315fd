/*
 * Tests the room and remote bookkeeping against the app's stored data. Each room kind offered by
 * the add-room screen must be stored with a type naming the drawable its button shows. A remote
 * assigned to two rooms must survive the removal of one room. A rename or remote that is not
 * stored must leave titles unchanged. Each test resets the app and reads the room list first; the
 * second test resets again midway to read the rooms back from storage.
 */
package com.solvadex.zmartremote.pro.domain;

import android.app.Application;
import android.widget.Button;
import android.view.ViewGroup;

import com.solvadex.zmartremote.pro.R;
import com.solvadex.zmartremote.pro.ZRTestSupport;
import com.solvadex.zmartremote.pro.activity.ZRAddRoomActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

/** Rules of the room and remote bookkeeping: a room's type, and the links of a remote in two rooms. */
@RunWith(RobolectricTestRunner.class)
public class ZRRoomRemoteControllerTest {
	private Application app;

	@Before
	public void setUp() {
		ZRTestSupport.resetApp();
		app = RuntimeEnvironment.getApplication();
		// The room list is read once before any test adds a room.
		ZRRoomRemoteController.getAllRooms(app);
	}

	@Test
	public void eachOfferedKindIsStoredWithTheTypeWhoseIconItShows() {
		// The container holds one Button per room kind, labelled with the title passed to addRoom.
		ViewGroup kinds = Robolectric.buildActivity(ZRAddRoomActivity.class).setup().get().findViewById(R.id.container);
		for (int i = 0; i < kinds.getChildCount(); i++) {
			Button kind = (Button) kinds.getChildAt(i);
			ZRRoom room = ZRRoomRemoteController.addRoom(app, kind.getText().toString());
			// The resource id of the button's left compound drawable, the icon it shows.
			int shown = shadowOf(kind.getCompoundDrawables()[0]).getCreatedFromResId();
			// getIdentifier looks up the drawable named by the stored type, so the type string
			// must equal that drawable's resource name. The button text is the failure message.
			assertEquals(kind.getText().toString(), shown, app.getResources().getIdentifier(room.getType(), "drawable", app.getPackageName()));
		}
		// One stored room for each button the screen offers: ten.
		assertEquals(10, ZRRoomRemoteController.getAllRoomsFromDataBase(app).size());
	}

	@Test
	public void aRemoteInTwoRoomsStaysInTheOtherWhenOneRoomGoes() {
		ZRRoom living = ZRRoomRemoteController.addRoom(app, app.getString(R.string.title_livingroom));
		ZRRoom kitchen = ZRRoomRemoteController.addRoom(app, app.getString(R.string.title_kitchen));
		ZRRemote tv = ZRRoomRemoteController.createNewRemoteForRoom(app, "LG", "LG", "tv", "LG", "TV", "S0002", living, 0);
		ZRRemote dvd = ZRRoomRemoteController.createNewRemoteForRoom(app, "Sony", "Sony", "dvd", "Sony", "DVD", "S0007", kitchen, 0);
		// The kitchen now holds dvd at index 0 and tv at index 1, while tv stays in the living
		// room too.
		ZRRoomRemoteController.assignRemoteToRoom(app, tv, kitchen);
		// Room index 1, remote index 1 returns the very same tv object, not a copy.
		assertSame(tv, ZRRoomRemoteController.getRemote(app, 1, 1));

		// Removing room index 0 (the living room) moves the kitchen to index 0, and tv stays its
		// second remote.
		ZRRoomRemoteController.removeRoom(app, 0);
		List<ZRRoom> rooms = ZRRoomRemoteController.getAllRooms(app);
		assertEquals(1, rooms.size());
		assertSame(tv, ZRRoomRemoteController.getRemote(app, 0, 1));

		// After the reset, room 0 is read back from storage, so it is compared by id rather than
		// by identity.
		ZRTestSupport.resetApp();
		ZRRoom kitchenAgain = ZRRoomRemoteController.getRoom(app, 0);
		assertEquals(kitchen.getId(), kitchenAgain.getId());
		assertEquals(2, kitchenAgain.getRemoteList().size());
		assertEquals(dvd.getId(), kitchenAgain.getRemote(0).getId());
		assertEquals(tv.getId(), kitchenAgain.getRemote(1).getId());
		assertEquals(1, ZRRoomRemoteController.getAllRooms(app).size());
	}

	@Test
	public void aRenameOrRemoteThatIsNotStoredIsNotShownAsDone() {
		ZRRoom den = ZRRoomRemoteController.addRoom(app, "Den");
		// a type without wild cards gives no key map
		assertNull(ZRRoomRemoteController.createNewRemoteForRoom(app, "LG", "LG", "radio", "LG", "Radio", "S0002", den, 0));
		// Once den is removed its rename is not stored, and the title stays "Den".
		ZRRoomRemoteController.removeRoom(app, den);
		den.rename(app, "Study");
		assertEquals("Den", den.getTitle());
		// This remote is only built in memory and never created for a room, so its rename leaves
		// the title as set.
		ZRRemote tv = new ZRRemote(app);
		tv.setTitle("TV");
		tv.rename(app, "Telly");
		assertEquals("TV", tv.getTitle());
	}
}

/*
 * Checks the record archive for each element. A held reading is stored for the picked element and
 * also for element 0, and clear and undo act on those stores. The archive can also be shared as
 * plain text. Elements are chosen through the real picker screen, whose result is fed back to the
 * gauge. Expert mode is saved before launch, and the menu taps go through Gauge.tap, which fails
 * on any hidden or disabled item.
 */
package com.teldalin.alt1;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Jobs 11 to 14: clearing records, picking an element and sending the records. */
@RunWith(RobolectricTestRunner.class)
public class RecordsTest {
	final Probe[] probe = new Probe[1];

	@After
	public void stop() {
		StartApp.stop();
	}

	/** Types the name into the picker's box and applies it. */
	static void pick(FullscreenActivity gauge, String name) {
		// Applying a typed name selects that element, or adds it as a custom element when it is
		// not listed, as the last test shows.
		Intent[] started = new Intent[1];
		SelectElementActivity picker = Gauge.open(gauge, R.id.select_element_activity, SelectElementActivity.class, started);
		((EditText) picker.findViewById(R.id.txtsearch)).setText(name);
		picker.findViewById(R.id.apply_element).performClick();
		Gauge.back(gauge, started[0], picker);
	}

	@Test
	public void clearEmptiesTheElementsRecordsAndElementZeroAll() {
		Gauge.expert();
		FullscreenActivity gauge = Gauge.measuring(probe);
		Gauge.hold(gauge, probe[0], 2515);
		int first = (int) gauge.fix_mkm;
		// After Hood is picked, a hold is stored for element 1 and also for element 0, which is
		// why element 0 then has two records.
		pick(gauge, "Hood");
		Gauge.hold(gauge, probe[0], 2307);
		assertEquals(1, Gauge.records(gauge, 1).length);
		assertEquals(2, Gauge.records(gauge, 0).length);

		// Clearing while Hood is picked empties element 1 and removes its copy from element 0,
		// leaving only the first reading there.
		Gauge.tap(gauge, R.id.clear_max_min);
		assertEquals(0, Gauge.records(gauge, 1).length);
		assertArrayEquals(new int[]{first}, Gauge.records(gauge, 0));

		Gauge.hold(gauge, probe[0], 2515);
		assertEquals(1, Gauge.records(gauge, 1).length);
		pick(gauge, "All");
		// With All picked, clear empties both element 0 and element 1.
		Gauge.tap(gauge, R.id.clear_max_min);
		assertEquals(0, Gauge.records(gauge, 0).length);
		assertEquals(0, Gauge.records(gauge, 1).length);
	}

	/** In expert mode, two readings held on element 0, about 200 µm and then 100 µm, into held. */
	FullscreenActivity twoRecords(int[] held) {
		Gauge.expert();
		FullscreenActivity gauge = Gauge.measuring(probe);
		Gauge.hold(gauge, probe[0], 2515);
		held[0] = (int) gauge.fix_mkm;
		Gauge.hold(gauge, probe[0], 2307);
		held[1] = (int) gauge.fix_mkm;
		return gauge;
	}

	@Test
	public void clearLastPointRemovesTheNewestRecord() {
		int[] held = new int[2];
		FullscreenActivity gauge = twoRecords(held);
		assertEquals(2, Gauge.records(gauge, 0).length);

		Gauge.tap(gauge, R.id.clear_last_point);
		// Undo drops the newer of the two records, the one of about 100 µm.
		assertArrayEquals(new int[]{held[0]}, Gauge.records(gauge, 0));

		// a reading held on another element is element 0's newest record too
		pick(gauge, "Hood");
		Gauge.hold(gauge, probe[0], 2200);
		pick(gauge, "All");
		// Hood's reading at 2200 Hz was element 0's newest, so undo with All picked removes it and
		// leaves only the first reading.
		Gauge.tap(gauge, R.id.clear_last_point);
		assertArrayEquals(new int[]{held[0]}, Gauge.records(gauge, 0));
	}

	@Test
	public void sendsTheRecordsAsText() {
		int[] held = new int[2];
		FullscreenActivity gauge = twoRecords(held);
		int first = held[0], second = held[1];

		Gauge.tap(gauge, R.id.save_archiv);
		Intent share = shadowOf(gauge).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals("text/plain", share.getType());
		// The subject is Thickness_ followed by a date of two, two and four digits and an hh:mm
		// time, matched by shape only.
		assertTrue(share.getStringExtra(Intent.EXTRA_SUBJECT).matches("Thickness_\\d\\d/\\d\\d/\\d{4}_\\d\\d:\\d\\d"));
		// The text gives All with its range smallest first, then the records in hold order,
		// separated by commas and ended by a full stop.
		assertEquals("\nAll: [ " + second + " - " + first + " ] µm\n" + first + ", " + second + ".\n",
				share.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void picksAnElementAndSavesANewName() {
		Gauge.expert();
		FullscreenActivity gauge = StartApp.launch();
		Intent[] started = new Intent[1];
		SelectElementActivity picker = Gauge.open(gauge, R.id.select_element_activity, SelectElementActivity.class, started);
		// The gauge passes the current element's name, which is All on a fresh launch.
		assertEquals("All", started[0].getStringExtra("current_element"));
		ListView list = picker.findViewById(R.id.listview);
		EditText box = picker.findViewById(R.id.txtsearch);
		// 18 built-in elements; the filter matches case exactly, so Door matches none and door
		// matches four.
		assertEquals(18, list.getCount());
		box.setText("Door");
		assertEquals(0, list.getCount());
		box.setText("door");
		assertEquals(4, list.getCount());
		// Clicking position 1 of the filtered list copies its name into the box, and the list
		// returns to all 18.
		list.performItemClick(null, 1, 1);
		assertEquals("Front right door", box.getText().toString());
		assertEquals(18, list.getCount());

		// A name not in the list becomes custom element 18, saved in custom_elements, and the menu
		// title is cut to its first 20 characters followed by ...
		box.setText("Left mirror housing cover");
		picker.findViewById(R.id.apply_element).performClick();
		Gauge.back(gauge, started[0], picker);
		assertEquals("Left mirror housing ...", Gauge.menu(gauge).findItem(R.id.select_element_activity).getTitle().toString());
		assertEquals(18, gauge.element_num);
		SharedPreferences custom = gauge.getSharedPreferences("custom_elements", Context.MODE_PRIVATE);
		assertEquals(1, custom.getInt("custom_elements_cnt", 0));

		picker = Gauge.open(gauge, R.id.select_element_activity, SelectElementActivity.class, started);
		assertEquals(19, ((ListView) picker.findViewById(R.id.listview)).getCount());
		// Cancel leaves both the element and the title as they were.
		picker.findViewById(R.id.cancel_element).performClick();
		Gauge.back(gauge, started[0], picker);
		assertEquals("Left mirror housing ...", Gauge.menu(gauge).findItem(R.id.select_element_activity).getTitle().toString());
		assertEquals(18, gauge.element_num);

		// A fresh launch reads the custom name back into list_elements at index 18.
		assertEquals("Left mirror housing cover", StartApp.launch().list_elements.get(18));
	}
}

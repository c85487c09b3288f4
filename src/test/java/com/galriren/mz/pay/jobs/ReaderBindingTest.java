package com.galriren.mz.pay.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Looper;
import android.widget.GridView;
import android.widget.ListView;

import com.galriren.mz.pay.AppRun;
import com.galriren.mz.pay.BoundMobilePos;
import com.galriren.mz.pay.MobilePosType;
import com.galriren.mz.pay.R;
import com.galriren.mz.pay.ShowMsgActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import payserver.User;
import readerstub.ReaderStub;

/**
 * Every model MobilePosType offers (800806) is bound through its own reader screen: the screen
 * finds the stand-in reader, reads its serial and hands it to BoundMobilePos (800226).
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class ReaderBindingTest extends AppRun {
	static final String[] MODELS = { "03", "05", "06", "07", "08", "L01", "L02", "L04", "L08", "L09", "X02", "X04",
			"X05", "X07", "X08", "X09", "X0A" };

	/** MODELS in MobilePosType's order, but 07 (CardReaderJobsTest binds it) and X08 (L08's screen and path). */
	@ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
	public static List<Object[]> models() {
		List<Object[]> models = new ArrayList<Object[]>();
		for (String model : MODELS) {
			if (!model.matches("07|X08")) {
				models.add(new Object[] { model });
			}
		}
		return models;
	}

	private final String model;

	public ReaderBindingTest(String model) {
		this.model = model;
	}

	/** The user's phone finds the stand-in reader in a Bluetooth search. */
	static void found(Activity reader) {
		reader.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE,
				ReaderStub.device()).putExtra(BluetoothDevice.EXTRA_NAME, ReaderStub.readerName));
	}

	/** Picks the found reader in the screen's device list or its picker dialog. */
	void pick(final Activity reader, final int listId) {
		final ListView[] list = new ListView[1];
		waitFor(new Condition() {
			public boolean holds() {
				Dialog dialog = ShadowDialog.getLatestDialog();
				list[0] = (ListView) (dialog != null && dialog.isShowing() && dialog.findViewById(listId) != null
						? dialog.findViewById(listId) : reader.findViewById(listId));
				return list[0] != null && list[0].getAdapter() != null && list[0].getAdapter().getCount() > 0;
			}
		});
		list[0].performItemClick(null, 0, 0);
	}

	void click(Activity reader, int id) {
		reader.findViewById(id).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void bindsThroughItsOwnScreen() {
		User user = loggedIn("13800138006");
		// The phone's Bluetooth is on and knows the stand-in reader by its name.
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		shadowOf(ReaderStub.device()).setName(ReaderStub.readerName);
		ReaderStub.present("6222021234567890123", null, "2812", "147258");
		final MobilePosType models = open(new Intent(app, MobilePosType.class));
		final GridView grid = (GridView) models.findViewById(R.id.main_grid_view);
		waitFor(new Condition() {
			public boolean holds() {
				return grid.getAdapter() != null;
			}
		});
		int position = java.util.Arrays.asList(MODELS).indexOf(model);
		grid.performItemClick(null, position, position);
		Activity reader = open(shadowOf(models).getNextStartedActivity());
		if (model.matches("0[5-8]")) { // audio jack readers start when plugged in
			reader.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1));
		} else if (model.matches("L01|X05|L04|X02")) {
			click(reader, R.id.btn_connect_bluetooth);
			if ("X02".equals(model)) {
				found(reader);
			}
			pick(reader, R.id.bbtd_lv2);
		} else if (model.matches("L02|X07|X0A")) {
			click(reader, R.id.search_device);
			found(reader);
			pick(reader, R.id.device_lv);
		} else if ("L08".equals(model)) {
			found(reader);
			pick(reader, R.id.bbtd_lv2);
		} else if ("X04".equals(model)) {
			click(reader, R.id.pbbbt_btn_connection);
			pick(reader, R.id.bbtd_lv2);
			click(reader, R.id.pbbbt_btn_opt);
		} else if (model.matches("L09|X09")) {
			int search = "L09".equals(model) ? R.id.btnBT : R.id.btn_connect_bluetooth;
			click(reader, search); // initialises the reader
			click(reader, search); // searches
			found(reader); // opens the picker, whose new search finds the reader again
			shadowOf(Looper.getMainLooper()).idle();
			found(reader);
			pick(reader, R.id.bbtd_lv2);
			if ("L09".equals(model)) { // connected, then its button reads the serial
				final android.widget.TextView status = (android.widget.TextView) reader.findViewById(R.id.statusEditText);
				waitFor(new Condition() {
					public boolean holds() {
						return "设备连接成功".equals(status.getText().toString());
					}
				});
				click(reader, R.id.doTradeButton);
			}
		}
		// 03 (BBPOS audio) reads the serial from a swipe, a few seconds after it opens.
		BoundMobilePos bind = follow(reader, BoundMobilePos.class);
		assertEquals(model, bind.getIntent().getStringExtra("POSTYPE"));
		assertTrue(bind.getIntent().getStringExtra("TRMMODNO").startsWith(ReaderStub.serial.substring(0, 12)));
		bind.findViewById(R.id.btn_bound).performClick();
		assertEquals("000000", follow(bind, ShowMsgActivity.class).getIntent().getStringExtra("code"));
		assertEquals(model, user.termType);
	}
}

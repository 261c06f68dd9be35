/*
 * Tests SetRingtoneService under Robolectric by sending it an intent that names an asset
 * AudioItem, an asset folder and a ringtone type, then checking the outcome. setUp registers a
 * local receiver that records, in order, the suffix of each RINGTONE_SET or ERROR broadcast the
 * service sends. setAs runs the service synchronously and then drains the main looper so those
 * broadcasts land in results before any assertion. The success test checks the default ringtone's
 * MediaStore row and content, and the failure test checks that no default alarm was set.
 */
package com.mivorio.dev750002.app913480;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest
{
	private static final String PREFIX = "com.mivorio.dev750002.app913480.SetRingtoneService.";
	private static final String FOLDER = "Audio481939/playlist_913480_750002_481939";

	private final Application app = RuntimeEnvironment.getApplication();
	private final List<String> results = new ArrayList<String>();

	@Before
	public void setUp()
	{
		final IntentFilter filter = new IntentFilter(PREFIX + "RINGTONE_SET");
		filter.addAction(PREFIX + "ERROR");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver()
		{
			@Override
			public void onReceive(Context context, Intent intent)
			{
				// Stripping PREFIX keeps only the action's last part, so
				// "…SetRingtoneService.RINGTONE_SET" is recorded as "RINGTONE_SET".
				results.add(intent.getAction().substring(PREFIX.length()));
			}
		}, filter);
	}

	private void setAs(String uri, int type)
	{
		final Intent intent = new Intent(app, SetRingtoneService.class)
				.putExtra(PREFIX + "AUDIO_ITEM", new AudioItem(uri, "Bell", "", AudioItem.TrackType.ASSET))
				.putExtra(PREFIX + "AUDIO_FOLDER", FOLDER)
				.putExtra(PREFIX + "RINGTONE_TYPE", type);
		Robolectric.buildIntentService(SetRingtoneService.class, intent).create().handleIntent();
		// LocalBroadcastManager delivers through the main looper, so without idling here results
		// would still be empty when the tests assert on it.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void setsAnAssetAsTheRingtone() throws Exception
	{
		setAs("bell.wav", RingtoneManager.TYPE_RINGTONE);
		assertEquals(Arrays.asList("RINGTONE_SET"), results);

		final Uri uri = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE);
		try(Cursor row = app.getContentResolver().query(uri, new String[]{MediaStore.Audio.AudioColumns.IS_RINGTONE,
				MediaStore.Audio.AudioColumns.IS_ALARM, MediaStore.MediaColumns.RELATIVE_PATH}, null, null, null))
		{
			row.moveToFirst();
			assertEquals(1, row.getInt(0));
			assertEquals(0, row.getInt(1));
			// The copy must be stored under the Ringtones directory, as RELATIVE_PATH shows.
			assertTrue(row.getString(2).startsWith(Environment.DIRECTORY_RINGTONES));
		}
		try(InputStream copy = app.getContentResolver().openInputStream(uri);
			InputStream asset = app.getAssets().open(FOLDER + "/bell.wav"))
		{
			// Equal available() counts serve as the check that the whole asset was copied into the
			// media store.
			assertEquals(asset.available(), copy.available());
		}
	}

	@Test
	public void reportsAnErrorForAMissingFile()
	{
		setAs("missing.wav", RingtoneManager.TYPE_ALARM);
		assertEquals(Arrays.asList("ERROR"), results);
		// A missing asset must leave the default alarm unset.
		assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
	}
}

package com.mivorio.dev750002.app913480;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Makes a track the default ringtone, notification or alarm sound: copies it (an asset under the
 * playlist's folder, or a download of its web address) into the public folder of that
 * sound type as a MediaStore entry flagged for the type, sets that entry as the type's default and
 * broadcasts RINGTONE_SET, or ERROR when a step fails.
 */
public class SetRingtoneService extends IntentService
{
	private static final String PREFIX = "com.mivorio.dev750002.app913480.SetRingtoneService.";

	public SetRingtoneService()
	{
		super("SetRingtoneService");
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		final AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
		final String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
		final int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);

		String result = PREFIX + "ERROR";
		try
		{
			final InputStream in = open(item, folder);
			try
			{
				RingtoneManager.setActualDefaultRingtoneUri(this, type, store(in, item, type));
			}
			finally
			{
				in.close();
			}
			result = PREFIX + "RINGTONE_SET";
		}
		catch(IOException | SecurityException e)
		{
			e.printStackTrace();
		}
		LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(result));
	}

	private InputStream open(AudioItem item, String folder) throws IOException
	{
		if(item.isAsset())
			return getAssets().open(TextUtils.isEmpty(folder) ? item.uri : folder + "/" + item.uri);
		return new URL(item.uri).openStream();
	}

	/** Writes the track into a new MediaStore entry in the type's public folder and returns its uri. */
	private Uri store(InputStream in, AudioItem item, int type) throws IOException
	{
		final String directory = (type == RingtoneManager.TYPE_NOTIFICATION) ? Environment.DIRECTORY_NOTIFICATIONS
				: (type == RingtoneManager.TYPE_ALARM) ? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES;
		final String name = Uri.parse(item.uri).getLastPathSegment();

		final ContentValues values = new ContentValues();
		values.put(MediaStore.MediaColumns.TITLE, item.title);
		values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
		values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
		values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
		values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
		{
			values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
			values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
		}
		else
		{
			final File dir = Environment.getExternalStoragePublicDirectory(directory);
			dir.mkdirs();
			values.put(MediaStore.MediaColumns.DATA, new File(dir, name).getPath());
		}

		final ContentResolver resolver = getContentResolver();
		final Uri uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
		if(uri == null)
			throw new IOException("MediaStore did not take " + name);
		try
		{
			final OutputStream out = resolver.openOutputStream(uri);
			try
			{
				final byte[] buffer = new byte[8192];
				for(int n; (n = in.read(buffer)) != -1; )
					out.write(buffer, 0, n);
			}
			finally
			{
				out.close();
			}
		}
		catch(IOException e)
		{
			resolver.delete(uri, null, null);
			throw e;
		}
		return uri;
	}
}

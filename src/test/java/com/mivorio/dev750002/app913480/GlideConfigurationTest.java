/*
 * Checks that Glide, once built for the application, decodes with PREFER_ARGB_8888, reading the
 * format through a reflected getter.
 */
package com.mivorio.dev750002.app913480;

import static org.junit.Assert.assertEquals;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;

import java.lang.reflect.Method;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GlideConfigurationTest
{
	@Test
	public void glideAppliesItFromTheManifest() throws Exception
	{
		// The first Glide.get call builds the shared instance, applying any configuration modules
		// it finds.
		Glide glide = Glide.get(RuntimeEnvironment.getApplication());

		// Glide's default is PREFER_RGB_565; only the module sets ARGB_8888. The getter is package-private.
		Method decodeFormat = Glide.class.getDeclaredMethod("getDecodeFormat");
		decodeFormat.setAccessible(true);
		assertEquals(DecodeFormat.PREFER_ARGB_8888, decodeFormat.invoke(glide));
	}
}

/*
 * Reads the two parallel resource arrays and keeps, in step, the class name and title of each
 * screen the package manager resolves. The list view shows the kept titles, and a click looks up
 * the class at the same position to start that screen.
 */
package com.mivorio.dev750002.app913480;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

/**
 * The launcher: lists the audio screens by title and opens the chosen one. A screen the manifest
 * does not register is left out.
 */
public class HomeActivity extends AppCompatActivity implements AdapterView.OnItemClickListener
{
	/**
	 * Holds only the shown screens, in adapter order, so a clicked position indexes it directly.
	 */
	private final List<String> screenClasses = new ArrayList<String>();

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		final String[] classes = getResources().getStringArray(R.array.home_screen_classes);
		final String[] titles = getResources().getStringArray(R.array.home_screen_titles);
		final List<String> shownTitles = new ArrayList<String>();
		// The titles array needs at least as many entries as classes.
		for (int i = 0; i < classes.length; i++)
		{
			try
			{
				// Throws for an unregistered class before either add runs, keeping both lists
				// aligned; with the second of three missing, position 1 opens the third.
				getPackageManager().getActivityInfo(new ComponentName(this, classes[i]), 0);
				screenClasses.add(classes[i]);
				shownTitles.add(titles[i]);
			}
			catch (PackageManager.NameNotFoundException e)
			{
				// Not registered: left out.
			}
		}
		final ListView list = new ListView(this);
		list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, shownTitles));
		list.setOnItemClickListener(this);
		setContentView(list);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id)
	{
		startActivity(new Intent().setClassName(this, screenClasses.get(position)));
	}
}

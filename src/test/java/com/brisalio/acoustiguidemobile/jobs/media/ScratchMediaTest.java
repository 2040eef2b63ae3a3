package com.brisalio.acoustiguidemobile.jobs.media;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.brisalio.host.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ScratchMediaTest {
	static void dump(View v, String ind) {
		if (!v.isShown()) return;
		String id = v.getId() > 0 ? v.getResources().getResourceEntryName(v.getId()) : "-";
		String t = v instanceof TextView ? " '" + ((TextView) v).getText() + "'" : "";
		System.out.println(ind + v.getClass().getSimpleName() + " " + id + " cd=" + v.getContentDescription() + t + (v.hasOnClickListeners() ? " click" : ""));
		if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) dump(((ViewGroup) v).getChildAt(i), ind + "  ");
	}
	@Test
	public void explore() {
		Activity home = Visitor.start();
		Activity garden = Visitor.tap(home, "Garden Quiz");
		System.out.println("=== " + garden);
		dump(garden.getWindow().getDecorView(), "");
		Activity map = Visitor.tap(garden, "Map");
		System.out.println("=== " + map);
		dump(map.getWindow().getDecorView(), "");
		Activity menu = Visitor.tap(home, "Menu");
		System.out.println("=== " + menu);
		dump(menu.getWindow().getDecorView(), "");
	}
}

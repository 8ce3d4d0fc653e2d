/*
 * Checks the settings screen, the switching of theme and text size, the about page and screens
 * that run before the service binds, under Robolectric with the local news server. Global's theme
 * fields and Activity_NewsGroups' isFirst flag are static, so Reset puts every test at the light
 * medium theme with the first-start check off. Tests that need CheckTheme set the day hours in the
 * default preferences and turn isFirst on before calling Main. Main starts the service, subscribes
 * when asked, opens the main screen and follows at most one restart, recording it in restarted;
 * Settings then opens the settings screen through the main menu.
 */
package com.velterix.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.solo.pulldown.PullDownView;
import com.velterix.lib.Global;
import com.velterix.lib.GroupInfo;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Calendar;

import net.velterix.NewsReader.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest
{
	/**
	 * Callers append the subject, a blank line and the body.
	 */
	private static final String HEAD = "From: Tester <tester@example.com>\nNewsgroups: local.test.settings\nSubject: ";
	private NewsService service;
	/**
	 * Set by every Main call, and meaningful only right after one.
	 */
	private boolean restarted;

	@Before
	public void Reset() throws Exception
	{
		Global.Theme_ID = R.style.Theme_toLight_M;
		// Theme_Exec derives the CSS name and icon from the style, so both start from the same
		// theme in every test.
		Global.Theme_Exec();
		First(false);
	}

	/** Activity_NewsGroups runs CheckTheme on its first bind in a process only. */
	private static void First(boolean first) throws Exception
	{
		// The field is private and static, hence reflection with a null receiver.
		Field f = Activity_NewsGroups.class.getDeclaredField("isFirst");
		f.setAccessible(true);
		f.setBoolean(null, first);
	}

	private static SharedPreferences Prefs()
	{
		return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
	}

	/** The main screen, with the service started; a restart by CheckTheme is followed. */
	private Activity_NewsGroups Main(boolean subscribed) throws Exception
	{
		service = AppStart.StartService();
		if (subscribed)
			Inn.Subscribe(service, "local.test.settings");
		Activity a = AppStart.Open(new Intent(RuntimeEnvironment.getApplication(), Activity_NewsGroups.class));
		// A main screen that is finishing right after it opens has restarted itself; the intent it
		// started is opened in its place.
		restarted = a.isFinishing();
		return (Activity_NewsGroups) (restarted ? AppStart.Open(shadowOf(a).getNextStartedActivity()) : a);
	}

	/** Main menu Settings; the controller lets the test leave the screen as Android would. */
	private static ActivityController<Activity_Settings> Settings(Activity main)
	{
		// Item 7 is the Settings entry; the screen is built from the intent the main screen
		// started.
		shadowOf(main).clickMenuItem(7);
		return Robolectric.buildActivity(Activity_Settings.class, shadowOf(main).getNextStartedActivity()).setup();
	}

	@Test
	public void SettingsJob() throws Exception
	{
		// the cap needs more than 50 articles in the group
		String group = Inn.Talk("GROUP local.test.settings\n").split("\n")[1];
		// The second line of the GROUP reply is "211 count first last name", so field 1 is the
		// count; one POST and one article follow for each article missing below 55, so 40 articles
		// give 15 posts.
		ArrayList<String> posts = new ArrayList<String>();
		for (int n = Integer.parseInt(group.split(" ")[1]); n < 55; n++)
		{
			posts.add("POST\n");
			posts.add(HEAD + "filler\n\nfiller\n.\n");
		}
		// All commands go in one Talk, each article ended by a lone dot.
		Inn.Talk(posts.toArray(new String[0]));
		final Activity_NewsGroups main = Main(true);
		ActivityController<Activity_Settings> c = Settings(main);
		PreferenceScreen screen = c.get().getPreferenceScreen();
		// 19 entries; each list or text entry must show its current value in backticks in its
		// summary.
		assertEquals(19, screen.getPreferenceCount());
		for (int i = 0; i < screen.getPreferenceCount(); i++)
		{
			Preference p = screen.getPreference(i);
			CharSequence v = p instanceof ListPreference ? ((ListPreference) p).getEntry()
					: p instanceof EditTextPreference ? ((EditTextPreference) p).getText() : null;
			if (v != null)
				assertTrue(p.getSummary().toString(), p.getSummary().toString().contains("`" + v + "`"));
		}
		ListPreference max = (ListPreference) c.get().findPreference("pref_max_headline_fetch");
		// setValue alone rewrites the summary.
		max.setValue("50");
		assertEquals("Fetch at most `50` headlines per group", max.getSummary().toString());
		c.get().findViewById(R.id.IB_Function).performClick();
		c.pause().stop().destroy();
		// Only once the screen has been left and destroyed is the new cap checked in the service.
		assertEquals(50, service.pref_max_headline_fetch);

		// With 55 or more articles in the group, the update keeps exactly 50 rows.
		main.findViewById(R.id.IB_Function).performClick();
		AppStart.Until(() -> !main.Updating);
		GroupInfo g = service.List_Server.get(0).List_MyGroup.get(0);
		Cursor count = service.nntpUtils.mySQLData.getReadableDatabase().rawQuery("SELECT count(*) FROM " + g.getTableName(), null);
		count.moveToNext();
		assertEquals(50, count.getInt(0));
		count.close();
	}

	/** The size of the main list's server row, a text view that sets none of its own. */
	private static float ServerRowTextSize(Activity main)
	{
		// Row 1 of the main list is the server row; it is made from the adapter with no parent.
		return ((TextView) AppStart.List(main).getAdapter().getView(1, null, null).findViewById(R.id.TV_Name)).getTextSize();
	}

	@Test
	public void TextSizeJob() throws Exception
	{
		Activity_NewsGroups main = Main(true);
		float medium = ServerRowTextSize(main);
		ActivityController<Activity_Settings> c = Settings(main);
		((ListPreference) c.get().findPreference("pref_TextSize")).setValue("2");
		// Leaving with size "2" finishes the main screen, and the settings screen starts a new
		// one, which opens with larger text in the large light theme and CSS.
		c.get().onBackPressed();
		c.pause().stop().destroy();
		assertTrue(main.isFinishing());
		Activity large = AppStart.Open(shadowOf(c.get()).getNextStartedActivity());
		assertFalse(large.isFinishing());
		assertTrue(ServerRowTextSize(large) > medium);
		assertEquals(R.style.Theme_toLight_L, Global.Theme_ID);
		assertEquals("light_l.css", Global.Theme_CssName);
	}

	@Test
	public void DayNightJob() throws Exception
	{
		// The nanoTime token keeps the subject apart from articles of earlier runs.
		String token = "daynight" + System.nanoTime();
		for (int i = 0; i < 2; i++) // a fresh group's first article waits for the next
			Inn.Post(HEAD + token + "\n\n" + token + "\n");
		// a first start in the day hours restarts once, in the light theme
		Global.Theme_ID = R.style.Theme_toNight;
		// The whole day counts as light, so a first start in the night theme must restart once,
		// into Light_M.
		First(true);
		Prefs().edit().putString("pref_Theme", "00:00-24:00").commit();
		Activity_NewsGroups main = Main(true);
		assertTrue(restarted);
		assertFalse(main.isFinishing());
		assertEquals(R.style.Theme_toLight_M, Global.Theme_ID);

		// While an update runs, the logo only shows str_Updating; once it ends, the logo switches
		// to the night theme of the same size by restarting the main screen.
		main.findViewById(R.id.IB_Function).performClick();
		main.findViewById(R.id.IB_LogoImg).performClick();
		assertEquals(main.getString(R.string.str_Updating), ShadowToast.getTextOfLatestToast());
		assertFalse(main.isFinishing());
		final Activity_NewsGroups updating = main;
		AppStart.Until(() -> !updating.Updating);
		main.findViewById(R.id.IB_LogoImg).performClick();
		assertTrue(main.isFinishing());
		main = (Activity_NewsGroups) AppStart.Open(shadowOf(main).getNextStartedActivity());
		assertEquals(R.style.Theme_toNight_M, Global.Theme_ID);

		// the article page takes the night CSS
		((PullDownView) main.findViewById(R.id.pull_down_view)).getListView().performItemClick(null, 2, 2);
		// Row 2 of the main list opens the group, and the wait lasts until its articles are
		// loaded; row 1 of the thread list then opens the article page.
		final Activity_ThreadList list = (Activity_ThreadList) AppStart.Open(shadowOf(main).getNextStartedActivity());
		AppStart.Until(() -> !list.Updating && service.List_BootArticles.size() > 0);
		((PullDownView) list.findViewById(R.id.pull_down_view)).getListView().performItemClick(null, 1, 1);
		Activity page = AppStart.Open(shadowOf(list).getNextStartedActivity());
		String html = shadowOf((WebView) page.findViewById(R.id.WV_View)).getLastLoadDataWithBaseURL().data;
		assertTrue(html.contains("href=\"file:///android_asset/night_m.css\""));
	}

	@Test
	public void AboutJob() throws Exception
	{
		Activity_NewsGroups main = Main(true);
		// Item 4 opens the about page, which links the light medium CSS, heads with the package's
		// version name and hides the toolbar.
		shadowOf(main).clickMenuItem(4);
		Activity about = AppStart.Open(shadowOf(main).getNextStartedActivity());
		String html = shadowOf((WebView) about.findViewById(R.id.WV_View)).getLastLoadDataWithBaseURL().data;
		String version = about.getPackageManager().getPackageInfo(about.getPackageName(), 0).versionName;
		assertTrue(html.contains("href=\"file:///android_asset/light_m.css\""));
		assertTrue(html.contains("<h3>NewsReader " + version + "</h3>"));
		assertEquals(View.GONE, about.findViewById(R.id.LL_ToolBar).getVisibility());
	}

	@Test
	public void ThemeSwapAndExec()
	{
		int[] light = { R.style.Theme_toLight_S, R.style.Theme_toLight_M, R.style.Theme_toLight_L };
		int[] night = { R.style.Theme_toNight_S, R.style.Theme_toNight_M, R.style.Theme_toNight_L };
		String[] size = { "_s.css", "_m.css", "_l.css" };
		for (int i = 0; i < 3; i++)
		{
			for (int to = 0; to < 3; to++)
			{
				// Theme_Swap(from, to) gives the other family's theme at size index to, 0 small to
				// 2 large, whatever the size of from.
				assertEquals(night[to], Global.Theme_Swap(light[i], to));
				assertEquals(light[to], Global.Theme_Swap(night[i], to));
			}
			Global.Theme_ID = light[i];
			// Theme_Exec names the CSS after family and size and picks the family's icon.
			Global.Theme_Exec();
			assertEquals("light" + size[i], Global.Theme_CssName);
			assertEquals(R.drawable.light, Global.ThemeIcon_ID);
			Global.Theme_ID = night[i];
			Global.Theme_Exec();
			assertEquals("night" + size[i], Global.Theme_CssName);
			assertEquals(R.drawable.night, Global.ThemeIcon_ID);
		}
		// the theme a process starts in
		Global.Theme_ID = R.style.Theme_toNight;
		Global.Theme_Exec();
		// The bare night style resolves to its small variant.
		assertEquals(R.style.Theme_toNight_S, Global.Theme_ID);
		assertEquals("night_s.css", Global.Theme_CssName);
	}

	@Test
	public void SummaryBackticks() throws Exception
	{
		Activity_Settings s = Settings(Main(false)).get();
		ListPreference max = (ListPreference) s.findPreference("pref_max_headline_fetch");
		max.setSummary("Headlines");
		// Without backticks, the value is appended inside them, so "Headlines" gives
		// "Headlines`100`"; with backticks, everything from the first one to the last is replaced,
		// so "`1` of `2` kept" gives "`500` kept".
		max.setValue("100");
		assertEquals("Headlines`100`", max.getSummary().toString());
		max.setSummary("`1` of `2` kept");
		max.setValue("500");
		assertEquals("`500` kept", max.getSummary().toString());
		EditTextPreference hours = (EditTextPreference) s.findPreference("pref_Theme");
		hours.setText("06:30-20:00");
		assertEquals("Light theme during `06:30-20:00` (HH:MM-HH:MM)", hours.getSummary().toString());
		CheckBoxPreference box = (CheckBoxPreference) s.findPreference("pref_XNoArchiveEnable");
		box.setChecked(true);
		// A checkbox's summary is its string resource, not its value.
		assertEquals(s.getString(R.string.Summary_XNoArchive), box.getSummary().toString());
	}

	@Test
	public void UpdateSettingsResult()
	{
		NewsService service = AppStart.StartService();
		// The first call returns true; after a text size change it returns false and keeps 2;
		// after a change of the fetch cap it returns true again.
		assertTrue(service.Update_Settings());
		Prefs().edit().putString("pref_TextSize", "2").commit();
		assertFalse(service.Update_Settings());
		assertEquals(2, service.pref_Text_Size);
		Prefs().edit().putString("pref_max_headline_fetch", "50").commit();
		assertTrue(service.Update_Settings());
	}

	/** The theme a first start ends in with these day hours. */
	private int FirstStart(String hours) throws Exception
	{
		// The night theme plus isFirst make Main run the hour check.
		Prefs().edit().putString("pref_Theme", hours).commit();
		Global.Theme_ID = R.style.Theme_toNight;
		First(true);
		Main(false);
		return Global.Theme_ID;
	}

	@Test
	public void CheckThemeHours() throws Exception
	{
		// Size 2 makes every expected theme the large variant.
		Prefs().edit().putString("pref_TextSize", "2").commit();
		Calendar c = Calendar.getInstance();
		// Past second 45 the test waits into the next minute (at second 50 it sleeps 11 s), so the
		// four starts below fall in one minute.
		if (c.get(Calendar.SECOND) > 45)
			Thread.sleep((61 - c.get(Calendar.SECOND)) * 1000);
		c = Calendar.getInstance();
		// Hours and minutes are not zero-padded, e.g. "9:5".
		String now = c.get(Calendar.HOUR_OF_DAY) + ":" + c.get(Calendar.MINUTE);
		String next = c.get(Calendar.HOUR_OF_DAY) + ":" + (c.get(Calendar.MINUTE) + 1);
		// A range starting now counts as light and one starting next minute does not; a range
		// ending now counts as night, and one ending next minute as light.
		assertEquals(R.style.Theme_toLight_L, FirstStart(now + "-24:00"));
		assertEquals(R.style.Theme_toNight_L, FirstStart(next + "-24:00"));
		assertEquals(R.style.Theme_toNight_L, FirstStart("0:00-" + now));
		assertEquals(R.style.Theme_toLight_L, FirstStart("0:00-" + next));
		// a first start already in the theme the hours pick is not restarted
		Prefs().edit().putString("pref_TextSize", "0").commit();
		// With size 0, a start in the night theme that the hours keep at night stays small and is
		// not restarted.
		assertEquals(R.style.Theme_toNight_S, FirstStart(next + "-24:00"));
		assertFalse(restarted);
	}

	@Test
	public void BeforeTheServiceBinds()
	{
		// the bind has not arrived: each screen is used and left without the service
		shadowOf(RuntimeEnvironment.getApplication()).declareActionUnbindable("VelteRix.NewsReader");
		// Binding to the service's action fails here; the form's save does nothing and leaves it
		// open, while the thread list's logo still closes that screen.
		Activity form = Robolectric.buildActivity(Activity_ServerInfo.class).setup().get();
		form.findViewById(R.id.IB_Function).performClick();
		assertFalse(form.isFinishing());
		Activity list = Robolectric.buildActivity(Activity_ThreadList.class).setup().get();
		list.findViewById(R.id.IB_LogoImg).performClick();
		assertTrue(list.isFinishing());
		Robolectric.buildActivity(Activity_Settings.class).setup().pause().stop().destroy();
		// After the three screens, exactly one connection is recorded as unbound.
		assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).getUnboundServiceConnections().size());
	}
}

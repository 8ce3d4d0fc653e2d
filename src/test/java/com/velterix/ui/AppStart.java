/*
 * Test support plus a start-up smoke test. StartService has to run before an activity binds: it
 * creates the real NewsService and registers that service's binder, so every bindService reaches
 * the same instance. Open runs an activity through its whole setup and then drains the main
 * looper. Main, List, Until and Screenshot are helpers for the other tests. start follows the
 * chain of started activities from the launcher screen to the last one.
 */
package com.velterix.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.solo.pulldown.PullDownView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.Callable;

import net.velterix.NewsReader.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

/**
 * The start: Robolectric hosts the app and does only the host's part that it leaves out. It creates the real
 * NewsService and hands its binder to every bind, launches Activity_NewsGroups, opens each activity the app starts
 * until none is left, prints the screen it ends on and writes a PNG of each screen under target/screens.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart
{
	/** Creates the real service and hands its binder to every bind, as Android would. */
	public static NewsService StartService()
	{
		Application app = RuntimeEnvironment.getApplication();
		NewsService service = Robolectric.buildService(NewsService.class).create().get();
		// The binder is registered for NewsService's component name, so a bind delivers this
		// instance instead of creating another.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, NewsService.class), service.onBind(null));
		return service;
	}

	/** Opens the activity an intent names, as Android would, and lets its posted work run. */
	public static Activity Open(Intent intent)
	{
		// setup runs create, start, postCreate, resume and visible in order.
		Activity a = Robolectric.buildActivity(ActivityClass(intent), intent).setup().get();
		// Idling the main looper runs posted work such as service connection callbacks before the
		// activity is returned.
		ShadowLooper.idleMainLooper();
		return a;
	}

	@SuppressWarnings("unchecked")
	private static Class<? extends Activity> ActivityClass(Intent intent)
	{
		try
		{
			// The intent must name its component; an intent without one fails here with a
			// NullPointerException.
			return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
		}
		catch (ClassNotFoundException e)
		{
			throw new RuntimeException(e);
		}
	}

	/** The main screen as the launcher opens it, after the restart its theme check makes in the theme of the hour. */
	public static Activity_NewsGroups Main()
	{
		Activity a = Open(new Intent(RuntimeEnvironment.getApplication(), Activity_NewsGroups.class));
		// peekNextStartedActivity leaves the intent queued. Only a restart of the same screen is
		// followed; any other screen the launch starts is ignored.
		Intent next = shadowOf(a).peekNextStartedActivity();
		if (next != null && next.getComponent().getClassName().equals(Activity_NewsGroups.class.getName()))
			a = Open(shadowOf(a).getNextStartedActivity());
		return (Activity_NewsGroups) a;
	}

	/** The list of the screens built on PullDownView (the main screen and the thread list). */
	public static ListView List(Activity a)
	{
		return ((PullDownView) a.findViewById(R.id.pull_down_view)).getListView();
	}

	/** Lets the app's threads, tasks and posted work run until done holds; fails after 30 seconds. */
	public static void Until(Callable<Boolean> done) throws Exception
	{
		long end = System.currentTimeMillis() + 30000;
		while (true)
		{
			// Each round drains the main looper, so results that background work posts back get
			// handled. The sleep gives those threads time to run.
			ShadowLooper.idleMainLooper();
			if (done.call())
				return;
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out");
			Thread.sleep(20);
		}
	}

	public static void Screenshot(Activity a, String name) throws Exception
	{
		View v = a.getWindow().getDecorView();
		// Before layout the decor view has zero size, so 480x800 is used instead.
		int w = v.getWidth() > 0 ? v.getWidth() : 480, h = v.getHeight() > 0 ? v.getHeight() : 800;
		Bitmap bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		v.draw(new Canvas(bmp));
		File dir = new File("target/screens");
		dir.mkdirs();
		FileOutputStream out = new FileOutputStream(new File(dir, name + ".png"));
		bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
	}

	@Test
	public void start() throws Exception
	{
		StartService();
		Activity a = Open(new Intent(RuntimeEnvironment.getApplication(), Activity_NewsGroups.class));
		Screenshot(a, a.getClass().getSimpleName());
		Intent next;
		// getNextStartedActivity takes the intent off the queue; the loop ends on the first
		// activity that starts none.
		while ((next = shadowOf(a).getNextStartedActivity()) != null)
		{
			a = Open(next);
			Screenshot(a, a.getClass().getSimpleName());
		}
		TextView title = (TextView) a.findViewById(R.id.TV_Title);
		System.out.println("NewsReader started on " + a.getClass().getSimpleName() + ": " + title.getText());
		// Without a stored server the chain ends on the screen for adding one.
		assertTrue(a instanceof Activity_NewsGroups_Add);
		// The host field offers "news.YourUsenetHost"; Robolectric delivers the bind before the first focus pass,
		// so the field already holds the "news." its focus handler leaves for typing.
		assertEquals(a.getString(R.string.str_ServerHost), ((TextView) a.findViewById(R.id.TV_TopInfo)).getText().toString());
		assertTrue(((EditText) a.findViewById(R.id.ET_KeyWord)).getText().toString().startsWith("news."));
	}
}

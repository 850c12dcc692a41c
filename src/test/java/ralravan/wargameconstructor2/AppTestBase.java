package ralravan.wargameconstructor2;

import android.Manifest;
import android.app.Dialog;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.time.Duration;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/** Starts the app as a user would and helps to drive its screens. */
public abstract class AppTestBase
{
	protected ActivityController<MainActivity> controller;
	protected MainActivity act;

	@Before
	public void startApp()
	{
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		act = controller.get();
		idle();
		showSurfaces(act.getWindow().getDecorView());
		idle();
	}

	/** Robolectric makes no surface: call the surface callbacks as a device would. */
	protected static void showSurfaces(View view)
	{
		if (view instanceof WelcomeView)
		{
			for (SurfaceHolder.Callback cb : shadowOf((WelcomeView) view).getFakeSurfaceHolder().getCallbacks())
				cb.surfaceCreated(((WelcomeView) view).getHolder());
		}
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				showSurfaces(((ViewGroup) view).getChildAt(i));
	}

	protected static void idle()
	{
		for (int i = 0; i < 5; i++)
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
	}

	protected static Dialog dialog()
	{
		Dialog d = ShadowDialog.getLatestDialog();
		assertNotNull(d);
		return d;
	}

	/** Clicks the view with this id in the newest dialog, then lets the app run. */
	protected static void clickInDialog(int id)
	{
		View v = dialog().findViewById(id);
		assertNotNull(v);
		v.performClick();
		idle();
	}

	protected static void click(View root, int id)
	{
		root.findViewById(id).performClick();
		idle();
	}
}

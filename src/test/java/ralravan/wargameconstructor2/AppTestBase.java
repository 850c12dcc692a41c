package ralravan.wargameconstructor2;

import android.Manifest;
import android.app.Dialog;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.LatLng;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import ralravan.wargame.R;
import ralravan.wargameconstructor2.data.Scenario;
import ralravan.wargameconstructor2.data.SerializableLatLng;
import ralravan.wargameconstructor2.data.Unit;
import ralravan.wargameconstructor2.data.VictoryLocation;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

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
		clickIn(dialog(), id);
	}

	protected static void clickIn(Dialog d, int id)
	{
		View v = d.findViewById(id);
		assertNotNull(v);
		v.performClick();
		idle();
	}

	protected static void click(View root, int id)
	{
		root.findViewById(id).performClick();
		idle();
	}

	/** Picks the row at this position of the scenario list that the newest dialog shows. */
	protected static void pickScenario(int position)
	{
		ListView list = (ListView) dialog().findViewById(R.id.lstScenario);
		list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
		idle();
	}

	/** Edit, then the "new scenario" entry: the editor with its settings dialog. */
	protected EditFragment newScenario()
	{
		clickInDialog(R.id.btnEdit);
		pickScenario(0);
		return (EditFragment) act.fragment;
	}

	/** A new scenario in the editor, its settings dialog closed. */
	protected EditFragment openEditor()
	{
		newScenario();
		dialog().dismiss();
		idle();
		return (EditFragment) act.fragment;
	}

	/** A tap, or with longPress a long press, at (x, y) on the map of the current fragment. */
	protected void tapMap(float x, float y, boolean longPress)
	{
		MapView map = (MapView) act.fragment.getView().findViewById(R.id.mapview);
		long t = SystemClock.uptimeMillis();
		map.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		if (longPress) idle();
		map.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
		idle();
	}

	/** Every shown view with this id below root, in screen order. */
	protected static List<View> shown(View root, int id)
	{
		List<View> found = new ArrayList<View>();
		if (root.getVisibility() != View.VISIBLE) return found;
		if (root.getId() == id) found.add(root);
		if (root instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++)
				found.addAll(shown(((ViewGroup) root).getChildAt(i), id));
		return found;
	}

	/** Clicks the n-th shown view with this id in the current fragment. */
	protected void clickShown(int id, int n)
	{
		shown(act.fragment.getView(), id).get(n).performClick();
		idle();
	}

	/** Sets the text of the newest dialog's editValue and presses its OK. */
	protected static void enterText(String text)
	{
		((android.widget.EditText) dialog().findViewById(R.id.editValue)).setText(text);
		clickInDialog(R.id.btnOK);
	}

	/** A new scenario whose settings dialog is closed, with one fighting unit and one victory location. */
	protected EditFragment scenarioWithUnitAndVL()
	{
		click(openEditor().getView(), R.id.btnEdit2);
		clickShown(R.id.btn_addFolder, 0);
		clickInDialog(R.id.btnNegative);
		act.onBackPressed();
		idle();
		click(act.fragment.getView(), R.id.btnEdit5);
		clickShown(R.id.btn_addFolder, 0);
		act.onBackPressed();
		idle();
		return (EditFragment) act.fragment;
	}

	/** Chooses the item at this position of the context menu that the newest dialog shows. */
	protected static void chooseMenuItem(int position)
	{
		ListView list = ((android.app.AlertDialog) dialog()).getListView();
		list.performItemClick(list.getChildAt(position), position, list.getAdapter().getItemId(position));
		idle();
	}

	/** Lets the app run for this many seconds of its clock. */
	protected static void idleSeconds(int seconds)
	{
		for (int i = 0; i < seconds * 4; i++)
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
	}

	/**
	 * Saves a scenario as the editor would: one fighting battalion per force, the first at the
	 * map's centre, and a victory location held by nobody between them.
	 */
	protected Scenario savePlayableScenario(String name)
	{
		Scenario scn = new Scenario();
		scn.setName(name);
		scn.topLevelUnitSize = Unit.UnitSize.BATTALION.getId();
		scn.zoomLevel = 12;
		scn.maxTurns = 3;
		scn.baseCentroid = new SerializableLatLng(new LatLng(50.0, 5.0));
		for (int f = 0; f < 2; f++)
		{
			Unit u = new Unit();
			u.parentForce = scn.force[f];
			u.unitSize = Unit.UnitSize.BATTALION;
			u.Name = scn.force[f].getNextUnitName(u.unitSize);
			u.setDefaults(scn, null);
			u.setPos(new LatLng(50.0 + 0.02 * f, 5.0 + 0.05 * f));
			u.setBasePos(u.getPos());
			scn.force[f].unitList.add(u);
		}
		VictoryLocation vl = new VictoryLocation();
		vl.setPos(new LatLng(50.01, 5.025));
		scn.vlList.add(vl);
		act.db.addScenario(scn, true, true);
		return scn;
	}

	/** Play, pick the first saved scenario, then the answer with this id to "Which Side to Play ?". */
	protected android.app.Fragment play(int sideButton)
	{
		clickInDialog(R.id.btnPlay);
		pickScenario(0);
		clickInDialog(sideButton);
		idle();
		return act.fragment;
	}
}

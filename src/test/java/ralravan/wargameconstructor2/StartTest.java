/*
 * Checks the app's start and exit paths: the welcome dialog after seeding, rotation and
 * recreation, the upgrade prompt for a second own scenario, quitting, and refusing storage
 * permission. Most tests rely on the activity act, which is already on the welcome screen; the
 * permission test builds its own activity.
 */
package ralravan.wargameconstructor2;

import android.Manifest;
import android.app.Dialog;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import ralravan.wargame.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StartTest extends AppTestBase
{
	@Test
	public void startShowsWelcomeDialogAfterSeeding()
	{
		assertTrue(act.fragment instanceof WelcomeFragment);
		assertTrue(dialog().isShowing());
		assertTrue(dialog().findViewById(R.id.btnPlay).isEnabled());
		// Laying out the surfaces again must not stack a second welcome dialog: exactly one dialog
		// stays showing.
		showSurfaces(act.getWindow().getDecorView());
		idle();
		int showing = 0;
		for (Dialog d : ShadowDialog.getShownDialogs())
			if (d.isShowing()) showing++;
		assertEquals(1, showing);
	}

	@Test
	public void rotationKeepsTheGameAndARestartBeginsAtTheWelcomeScreen()
	{
		savePlayableScenario("Skirmish");
		MapFragment game = (MapFragment) play(R.id.btnPositive);
		Configuration landscape = new Configuration(act.getResources().getConfiguration());
		landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
		// A rotation keeps the same MapFragment instance, but a full recreate starts again at the
		// welcome screen.
		controller.configurationChange(landscape);
		idle();
		assertSame(game, controller.get().fragment);
		controller.recreate();
		act = controller.get();
		idle();
		showSurfaces(act.getWindow().getDecorView());
		idle();
		assertTrue(act.fragment instanceof WelcomeFragment);
		// Back on the welcome screen stays there, with its Play button still shown.
		act.onBackPressed();
		idle();
		assertTrue(act.fragment instanceof WelcomeFragment);
		assertTrue(dialog().findViewById(R.id.btnPlay).isShown());
	}

	@Test
	public void secondOwnScenarioAsksForTheUpgradeAndStaysUnpaid()
	{
		savePlayableScenario("First");
		newScenario();
		dialog().dismiss();
		idle();
		act.onBackPressed();
		idle();
		assertEquals("Purchase Upgrade ?", ((TextView) dialog().findViewById(R.id.txtMessage)).getText().toString());
		clickInDialog(R.id.btnPositive);
		// Play Services are not installed under Robolectric, so the purchase stops at a toast and
		// premium stays off.
		assertEquals("Requires Play Services to be Installed!", ShadowToast.getTextOfLatestToast());
		assertTrue(act.fragment instanceof WelcomeFragment);
		assertFalse(act.isPremium);
		// Only the first scenario is stored, so the second one is not saved without the upgrade.
		assertEquals(1, act.db.getAllScenarios().size());
	}

	@Test
	public void quitSavesPreferencesAndCloses()
	{
		act.sounds = false;
		clickInDialog(R.id.btnQuit);
		assertTrue(act.isFinishing());
		// The default passed to getBoolean is true, so reading false proves that quitting wrote
		// the setting.
		assertFalse(act.getSharedPreferences("WargameConstructor", 0).getBoolean("sounds", true));
	}

	@Test
	public void refusingStorageClosesTheApp()
	{
		shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		MainActivity refused = Robolectric.buildActivity(MainActivity.class).setup().get();
		assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(refused).getLastRequestedPermission().requestedPermissions[0]);
		// Denying the storage permission finishes the activity before its database is opened, so
		// db stays null.
		refused.onRequestPermissionsResult(100, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[] {PackageManager.PERMISSION_DENIED});
		assertTrue(refused.isFinishing());
		assertNull(refused.db);
	}
}

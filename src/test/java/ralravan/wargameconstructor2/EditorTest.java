/*
 * Drives the scenario editor through its screens under Robolectric, starting from the welcome
 * dialog that AppTestBase opens. Each step clicks a view or taps the map and then lets the main
 * looper run, so later steps see the screen the earlier ones produced. Checks read
 * act.currentScenario, the database or the shown views. The tests run from the settings dialog
 * through the unit and location trees and the map tools to saving, reopening and deleting a
 * scenario.
 */
package ralravan.wargameconstructor2;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.os.Environment;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ralravan.androidtreeview.PrintView;
import ralravan.wargame.R;
import ralravan.wargameconstructor2.data.Unit;
import ralravan.wargameconstructor2.utilties.ManualDialog;
import ralravan.wargameconstructor2.utilties.ScenarioEditDialog;

import java.io.File;
import java.io.FileOutputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class EditorTest extends AppTestBase
{
	@Test
	public void manualOpensAndClosingBringsWelcomeBack()
	{
		clickInDialog(R.id.btnManual);
		assertTrue(dialog() instanceof ManualDialog);
		dialog().dismiss();
		idle();
		// Finding btnPlay in the newest dialog shows that the welcome dialog is back after the
		// manual closes.
		assertNotNull(dialog().findViewById(R.id.btnPlay));
	}

	@Test
	public void createScenarioSetsItsSettings()
	{
		EditFragment ef = newScenario();
		Dialog settings = dialog();
		assertTrue(settings instanceof ScenarioEditDialog);
		assertEquals("New Scenario", act.currentScenario.Name);
		clickInDialog(R.id.txtName);
		enterText("Ardennes");
		assertEquals("Ardennes", act.currentScenario.Name);
		// Clicks go to the held settings dialog because the prompts it opens become the newest
		// dialog.
		clickIn(settings, R.id.txtFriendlyForce);
		((EditText) dialog().findViewById(R.id.txtName)).setText("Allies");
		((Spinner) dialog().findViewById(R.id.spnColor)).setSelection(2);
		clickInDialog(R.id.btnOK);
		assertEquals("Allies", act.currentScenario.force[0].ForceName);
		assertEquals(2, act.currentScenario.force[0].forceColor);
		clickIn(settings, R.id.btnClose);
		// Per the check below, menu position 3 sets the top-level unit size to BRIGADE.
		chooseMenuItem(3);
		assertEquals(Unit.UnitSize.BRIGADE.getId(), act.currentScenario.topLevelUnitSize);
		assertEquals("Scenario: Ardennes", act.getTitle().toString());
		assertTrue(act.fragment instanceof EditFragment);
	}

	@Test
	public void orderOfBattleAddsEditsAndDeletesUnits()
	{
		click(openEditor().getView(), R.id.btnEdit2);
		assertTrue(act.fragment instanceof OOBFragment);
		clickShown(R.id.btn_addFolder, 0);
		clickInDialog(R.id.btnPositive);
		Unit command = act.currentScenario.force[0].unitList.get(0);
		assertTrue(command.isCommandUnit());
		clickShown(R.id.btn_addFolder, 1);
		clickInDialog(R.id.btnNegative);
		assertEquals(1, command.childUnits.size());
		// Four names are shown: force 0, its command unit, the sub-unit and force 1, so the
		// command row is the second. Collapsing it hides the sub-unit, leaving three, and the
		// arrow turns from down to right.
		View commandRow = (View) shown(act.fragment.getView(), R.id.node_value).get(1).getParent();
		assertEquals(4, shown(act.fragment.getView(), R.id.node_value).size());
		commandRow.performClick();
		assertEquals(3, shown(act.fragment.getView(), R.id.node_value).size());
		assertEquals("\u25B6", ((PrintView) commandRow.findViewById(R.id.arrow_icon)).getIconText().toString());
		commandRow.performClick();
		assertEquals(4, shown(act.fragment.getView(), R.id.node_value).size());
		assertEquals("\u25BC", ((PrintView) commandRow.findViewById(R.id.arrow_icon)).getIconText().toString());
		clickShown(R.id.btn_editUnit, 1);
		clickInDialog(R.id.txtName);
		enterText("1st Rifles");
		assertEquals("1st Rifles", command.childUnits.get(0).Name);
		clickShown(R.id.btn_delete, 1);
		clickInDialog(R.id.btnPositive);
		assertEquals(0, command.childUnits.size());
		act.onBackPressed();
		idle();
		assertTrue(act.fragment instanceof EditFragment);
	}

	@Test
	public void victoryLocationsAreAddedEditedAndDeleted()
	{
		click(openEditor().getView(), R.id.btnEdit5);
		assertTrue(act.fragment instanceof VLFragment);
		// Per the checks below, the add button at index 1 files both new locations under force 0,
		// the second group after Not Controlled.
		clickShown(R.id.btn_addFolder, 1);
		clickShown(R.id.btn_addFolder, 1);
		assertEquals(2, act.currentScenario.vlList.size());
		assertEquals(0, act.currentScenario.vlList.get(0).controlledBy);
		clickShown(R.id.btn_editUnit, 0);
		clickInDialog(R.id.txtName);
		enterText("Bastogne");
		clickInDialog(R.id.btnOK);
		assertEquals("Bastogne", act.currentScenario.vlList.get(0).Name);
		clickShown(R.id.btn_delete, 1);
		clickInDialog(R.id.btnPositive);
		assertEquals(1, act.currentScenario.vlList.size());
		act.onBackPressed();
		idle();
		assertTrue(act.fragment instanceof EditFragment);
	}

	@Test
	public void placeAndMoveUnitsAndVictoryLocations()
	{
		EditFragment ef = scenarioWithUnitAndVL();
		Unit unit = act.currentScenario.force[0].unitList.get(0);
		click(ef.getView(), R.id.btnEdit3);
		// After each press of btnEdit3 one tap places the next piece: first the unit, then the
		// location, as the two checks show.
		tapMap(100, 100, false);
		assertNotNull(unit.getPos());
		click(ef.getView(), R.id.btnEdit3);
		tapMap(200, 150, false);
		assertNotNull(act.currentScenario.vlList.get(0).getPos());
		// Tapping the unit's spot again is what enables btnEdit4. The move then goes to a larger
		// x, and the check requires that to raise its longitude.
		tapMap(100, 100, false);
		assertTrue(ef.getView().findViewById(R.id.btnEdit4).isEnabled());
		click(ef.getView(), R.id.btnEdit4);
		double before = unit.getPos().longitude;
		tapMap(150, 100, false);
		assertTrue(unit.getPos().longitude > before);
	}

	@Test
	public void terrainZoneMeasureAndMapTypes() throws Exception
	{
		EditFragment ef = scenarioWithUnitAndVL();
		click(ef.getView(), R.id.btnEdit3);
		tapMap(100, 100, false);
		click(ef.getView(), R.id.btnEdit3);
		tapMap(200, 150, false);
		click(ef.getView(), R.id.btnEdit6);
		// Per the check below, menu item 1 draws a Forest zone. Three taps outline a triangle, and
		// the second btnEdit6 press ends the outline.
		chooseMenuItem(1);
		tapMap(20, 200, false);
		tapMap(120, 200, false);
		tapMap(70, 260, false);
		click(ef.getView(), R.id.btnEdit6);
		assertEquals(1, act.currentScenario.terrainList.size());
		assertEquals(Utilities.TerrainType.Forest, act.currentScenario.terrainList.get(0).type);
		// (70, 220) lies inside the triangle with corners (20, 200), (120, 200) and (70, 260),
		// whose width at y 220 runs from about x 37 to 103. The long press there, once confirmed,
		// deletes the zone.
		tapMap(70, 220, false);
		tapMap(70, 220, true);
		clickInDialog(R.id.btnPositive);
		assertEquals(0, act.currentScenario.terrainList.size());

		click(ef.getView(), R.id.btnEdit10);
		tapMap(20, 20, false);
		tapMap(120, 20, false);
		// Two taps on the measure tool must produce a status such as "Distance: 1.5km".
		assertTrue(((TextView) ef.getView().findViewById(R.id.txtStatus)).getText().toString().matches("Distance: [0-9.]+km"));

		click(ef.getView(), R.id.btnEdit9);
		chooseMenuItem(1);
		assertEquals(GoogleMap.MAP_TYPE_SATELLITE, act.currentScenario.mapType);

		// A 40 by 20 PNG written under WCS/MapImages on external storage, where the image option
		// of the map menu finds it by file name.
		File image = new File(Environment.getExternalStorageDirectory() + "/WCS/MapImages/valley.png");
		image.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(image))
		{
			Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		click(ef.getView(), R.id.btnEdit9);
		chooseMenuItem(4);
		chooseMenuItem(0);
		enterText("25");
		click(ef.getView(), R.id.btnEdit3);
		tapMap(100, 100, false);
		// Choosing the custom image sets mapType to 0 and stores the entered 25 as its width, and
		// the tap after btnEdit3 leaves an anchor position set.
		assertEquals(0, act.currentScenario.mapType);
		assertEquals("valley.png", act.currentScenario.customMapFileName);
		assertEquals(25, act.currentScenario.customMapWidth);
		assertNotNull(act.currentScenario.getAnchorPos());
	}

	@Test
	public void savedScenarioReopensAndIsDeleted()
	{
		EditFragment ef = scenarioWithUnitAndVL();
		act.currentScenario.setName("Saved One");
		act.onBackPressed();
		idle();
		// Confirming the prompt that back raises keeps the scenario, as the later reopen shows,
		// and returns to the welcome screen.
		clickInDialog(R.id.btnPositive);
		assertTrue(act.fragment instanceof WelcomeFragment);
		// The welcome view is new, so its surface callbacks are run again, as in startApp, before
		// its dialog is used.
		showSurfaces(act.fragment.getView());
		idle();
		clickInDialog(R.id.btnEdit);
		// Position 1, since position 0 is the new-scenario entry.
		pickScenario(1);
		assertTrue(act.fragment instanceof EditFragment);
		assertEquals("Saved One", act.currentScenario.Name);
		assertEquals(1, act.currentScenario.force[0].unitList.size());
		// A confirmed long press on the map deletes the whole scenario, leaving the database
		// empty.
		tapMap(50, 50, true);
		clickInDialog(R.id.btnPositive);
		assertTrue(act.fragment instanceof WelcomeFragment);
		assertEquals(0, act.db.getAllScenarios().size());
	}
}

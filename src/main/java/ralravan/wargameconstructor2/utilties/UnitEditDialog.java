/*
 * Shows one Unit's properties in a dialog and lets the user change each one by tapping it, which
 * opens a smaller edit dialog for that field. On OK the edit writes straight into the caller's
 * Unit object, and setUnitContent then redraws every field from it, so the screen always mirrors
 * the object. The constructor inflates the layout, fills the views and attaches the listeners in
 * that order, because both steps find their views in the inflated layout. The Close button runs an
 * optional reflective callback and then dismisses. A context menu is registered, but it only gets
 * items when the menu field is MAPTYPE_MENU or TERRAINTYPE_MENU.
 */
package ralravan.wargameconstructor2.utilties;

import android.app.Dialog;
import android.content.Context;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import ralravan.wargame.R;
import ralravan.wargameconstructor2.ImageControl;
import ralravan.wargameconstructor2.Utilities;
import ralravan.wargameconstructor2.data.Unit;
import ralravan.wargameconstructor2.data.Unit.UnitSize;
import ralravan.wargameconstructor2.data.Unit.UnitType;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

public class UnitEditDialog  extends Dialog {

    /**
     * Kept so the listeners can build child edit dialogs on the same context.
     */
    private Context context;
    /**
     * Chooses which item set onCreateContextMenu builds; it starts at NONE, which matches no case
     * in the switch, so no items are added.
     */
    private Utilities.MENU menu = Utilities.MENU.NONE;
    private View mainView = null;
    private Unit unit = null;

    /**
     * Method run reflectively on callClass when Close is pressed, with no arguments; when it is
     * null, Close only dismisses.
     */
    private Method callback = null;
    private Object callClass = null;

    public UnitEditDialog(Context context, Unit unit, Object callClass, Method callback) {
        super(context);

        this.unit = unit;
        this.callClass = callClass;
        this.callback = callback;
        this.context = context;

        // Android requires window features to be requested before setContentView; calling it
        // afterwards throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.edit_unit);

        // The scroll view is the view that raises the context menu, with this dialog as its
        // creation listener.
        mainView = findViewById(R.id.scrollView1);
        registerForContextMenu(mainView);
        mainView.setOnCreateContextMenuListener(this);

        // Views must be filled after setContentView; SetListeners then attaches handlers to the
        // same views by id.
        setUnitContent();
        SetListeners();
    }

    // CONTENT //========================================================================

    private void setUnitContent() {

        // Command units hide the whole fighting-stats block; because this method reruns after
        // every edit, changing the type toggles the block at once.
        LinearLayout fightingLayout = (LinearLayout) findViewById(R.id.fightingUnitLayout);
        if (unit.isCommandUnit())
            fightingLayout.setVisibility(View.GONE);
        else
            fightingLayout.setVisibility(View.VISIBLE);

        TextView nameText = (TextView)findViewById(R.id.txtName);
        nameText.setText(unit.Name);

        TextView typeText = (TextView)findViewById(R.id.txtType);
        // val is reused below for the two formatted distances.
        String val = "Command Unit";
        if (!unit.isCommandUnit()) val = "Fighting Unit";
        typeText.setText(val);

        TextView sizeText = (TextView)findViewById(R.id.txtSize);
        sizeText.setText(UnitSize.getName(unit.unitSize.getId()));

        ImageView symbolImage = (ImageView)findViewById(R.id.imgSymbol);
        symbolImage.setImageBitmap(ImageControl.getUnitSymbol(unit));

        TextView classText = (TextView)findViewById(R.id.txtClass);
        classText.setText(UnitType.getName(unit.unitType.getId()));

        TextView movementText = (TextView)findViewById(R.id.txtMovementRange);
        // Distances are stored in km; values under 1 are shown in metres, e.g. 0.25f gives "250.0
        // m" and 2.5f gives "2.5 km".
        float mvalue = unit.unitMovement;
        if (mvalue < 1)
            val = String.valueOf(mvalue * 1000) + " m";
        else
            val = String.valueOf(mvalue) + " km";
        movementText.setText(val);

        TextView attackText = (TextView)findViewById(R.id.txtAttackFP);
        attackText.setText(String.valueOf(unit.attackFP));

        TextView defenseText = (TextView)findViewById(R.id.txtDefenseFP);
        defenseText.setText(String.valueOf(unit.defenseFP));

        TextView rangeText = (TextView)findViewById(R.id.txtFPRange);
        // Firepower range uses the same km/metre display rule as movement.
        mvalue = unit.unitRange;
        if (mvalue < 1)
            val = String.valueOf(mvalue * 1000) + " m";
        else
            val = String.valueOf(mvalue) + " km";
        rangeText.setText(val);
    }

    // CLICKS //========================================================================

    private void SetListeners() {
        // Captured so the anonymous Close listener can dismiss this dialog.
        final Dialog dialog = this;

        Button btn = (Button)findViewById(R.id.btnClose);
        btn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                try {
                    if (callback != null) {
                        // A null argument array means the callback must take no parameters; any
                        // exception it throws is swallowed, and dismiss still runs.
                        callback.invoke(callClass, null);
                    }
                }
                catch (Exception ex) { }
                dialog.dismiss();
            }
        });

        TextView nameText = (TextView)findViewById(R.id.txtName);
        nameText.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                try {
                    // Each field follows this pattern: build a child dialog preloaded with the
                    // current value, then on click dismiss it and, only for btnOK, copy the value
                    // into unit and redraw. Cancel just closes the child dialog.
                    final EditTextDialog nameDialog = new EditTextDialog(context, "Unit Name", unit.Name, "Ok", "Cancel");
                    View.OnClickListener listener = new View.OnClickListener() {
                        public void onClick(View v) {
                            nameDialog.dismiss();
                            if (((Button)v).getId() == R.id.btnOK) {
                                unit.Name = nameDialog.getEditText();
                                setUnitContent();
                            }
                        }
                    };
                    nameDialog.setListener(listener);
                    nameDialog.show();
                }
                catch (Exception ex) {}
            }
        });

        TextView typeText = (TextView)findViewById(R.id.txtType);
        typeText.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                try {
                    List<String> options = new ArrayList<String>();
                    options.add("Command Unit");
                    options.add("Fighting Unit");
                    // The default index matches the option order: 0 is Command, 1 is Fighting.
                    int def = 1;
                    if (unit.isCommandUnit()) def = 0;

                    final EditOptionsDialog oDialog = new EditOptionsDialog(context, "Unit Type", options, def);
                    View.OnClickListener listener = new View.OnClickListener() {
                        public void onClick(View v) {
                            oDialog.dismiss();
                            if (((Button)v).getId() == R.id.btnOK) {
                                int x = oDialog.getSelectedOption();
                                // The symbol is reset only when the type actually changes. Command
                                // to fighting switches to built-in symbol 1, fighting to command
                                // switches to the force's flag, and picking the current type
                                // leaves the symbol alone.
                                if (unit.isCommandUnit()) {
                                    if (x == 1) {
                                        unit.useFlagSymbol = false;
                                        unit.unitSymbol = 1;
                                    }
                                }
                                else {
                                    if (x == 0) {
                                        unit.useFlagSymbol = true;
                                        unit.unitSymbol = unit.parentForce.forceFlag;
                                    }
                                }

                                // This must follow the checks above, which read the old
                                // isCommandUnit value before it is overwritten.
                                unit.setCommandUnit(x == 0);
                                setUnitContent();
                            }
                        }
                    };
                    oDialog.setListener(listener);
                    oDialog.show();
                }
                catch (Exception ex) {}
            }
        });

        ImageView symbolImage = (ImageView)findViewById(R.id.imgSymbol);
        symbolImage.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                try {
                    // The spinner uses one ordinal range for both lists: built-in symbols take 0
                    // to length-1 and flags follow. With 20 built-in symbols, flag 3 becomes
                    // ordinal 23, and the OK handler subtracts 20 to recover it.
                    int ord = unit.unitSymbol;
                    if (unit.useFlagSymbol) ord += (ImageControl.unit_symbol.length);
                    final EditSpinnerDialog esDialog = new EditSpinnerDialog(context, "Unit Symbol", EditSpinnerDialog.SpinnerType.BOTH, ord);
                    View.OnClickListener listener = new View.OnClickListener() {
                        public void onClick(View v) {
                            esDialog.dismiss();
                            if (((Button)v).getId() == R.id.btnOK) {
                                int sel = esDialog.getSelectedOrdinal();
                                // Ordinals at or past the built-in count are flags; anything lower
                                // is a built-in symbol index.
                                if (sel >= ImageControl.unit_symbol.length) {
                                    unit.useFlagSymbol = true;
                                    unit.unitSymbol = (sel - ImageControl.unit_symbol.length);
                                }
                                else {
                                    unit.useFlagSymbol = false;
                                    unit.unitSymbol = sel;
                                }
                                setUnitContent();
                            }
                        }
                    };
                    esDialog.setListener(listener);
                    esDialog.show();
                }
                catch (Exception ex) { }
            }
        });

        TextView sizeText = (TextView)findViewById(R.id.txtSize);
        sizeText.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                try {
                    List<String> options = new ArrayList<String>();
                    // Options are added for ids 0 through SQUAD's id, so list position i is the
                    // size with id i, and the selected index goes straight to fromInt.
                    for (int i = 0; i <= UnitSize.SQUAD.getId(); i++) {
                        options.add(UnitSize.getName(i));
                    }
                    int def = unit.unitSize.getId();

                    final EditOptionsDialog oDialog = new EditOptionsDialog(context, "Unit Size", options, def);
                    View.OnClickListener listener = new View.OnClickListener() {
                        public void onClick(View v) {
                            oDialog.dismiss();
                            if (((Button)v).getId() == R.id.btnOK) {
                                int x = oDialog.getSelectedOption();
                                unit.unitSize = UnitSize.fromInt(x);
                                setUnitContent();
                            }
                        }
                    };
                    oDialog.setListener(listener);
                    oDialog.show();
                }
                catch (Exception ex) {}
            }
        });

        TextView classText = (TextView)findViewById(R.id.txtClass);
        classText.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                try {
                    List<String> options = new ArrayList<String>();
                    // The same index-equals-id rule as sizes, covering ids 0 through ENGINEER's
                    // id.
                    for (int i = 0; i <= UnitType.ENGINEER.getId(); i++) {
                        options.add(UnitType.getName(i));
                    }
                    int def = unit.unitType.getId();

                    final EditOptionsDialog oDialog = new EditOptionsDialog(context, "Unit Type", options, def);
                    View.OnClickListener listener = new View.OnClickListener() {
                        public void onClick(View v) {
                            oDialog.dismiss();
                            if (((Button)v).getId() == R.id.btnOK) {
                                int x = oDialog.getSelectedOption();
                                unit.unitType = UnitType.fromInt(x);
                                setUnitContent();
                            }
                        }
                    };
                    oDialog.setListener(listener);
                    oDialog.show();
                }
                catch (Exception ex) {}
            }
        });

        TextView movementText = (TextView)findViewById(R.id.txtMovementRange);
        movementText.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                try {
                    // The value is shown in km, as the title says, so entering 0.5 is redisplayed
                    // as "500.0 m".
                    String val = String.valueOf(unit.unitMovement);
                    final EditNumberDialog oDialog = new EditNumberDialog(context, "Movement Range (km)", val, "OK", "Cancel");
                    View.OnClickListener listener = new View.OnClickListener() {
                        public void onClick(View v) {
                            oDialog.dismiss();
                            if (((Button)v).getId() == R.id.btnOK) {
                                // The returned number replaces unitMovement directly.
                                unit.unitMovement = oDialog.getEditText();
                                setUnitContent();
                            }
                        }
                    };
                    oDialog.setListener(listener);
                    oDialog.show();
                }
                catch (Exception ex) {}
            }
        });

        TextView attackText = (TextView)findViewById(R.id.txtAttackFP);
        attackText.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                try {
                    String val = String.valueOf(unit.attackFP);
                    // The cast truncates the stored firepower to an int for the slider's start
                    // position; the slider spans 0 to 100.
                    final EditSliderDialog oDialog = new EditSliderDialog(context, "Attack Firepower", (int)unit.attackFP, "0-low", "100-high", 0, 100);
                    View.OnClickListener listener = new View.OnClickListener() {
                        public void onClick(View v) {
                            oDialog.dismiss();
                            // Unlike the other handlers, this one does not check for btnOK; it
                            // stores sliderValue for whichever view fires it.
                            unit.attackFP = oDialog.sliderValue;
                            setUnitContent();
                        }
                    };
                    oDialog.setListener(listener);
                    oDialog.show();
                }
                catch (Exception ex) {}
            }
        });

        TextView defenseText = (TextView)findViewById(R.id.txtDefenseFP);
        defenseText.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                try {
                    String val = String.valueOf(unit.defenseFP);
                    final EditSliderDialog oDialog = new EditSliderDialog(context, "Defense Firepower", (int)unit.defenseFP, "0-low", "100-high", 0, 100);
                    View.OnClickListener listener = new View.OnClickListener() {
                        public void onClick(View v) {
                            oDialog.dismiss();
                            // Mirrors the attack handler: the slider value replaces defenseFP,
                            // then the dialog redraws.
                            unit.defenseFP = oDialog.sliderValue;
                            setUnitContent();
                        }
                    };
                    oDialog.setListener(listener);
                    oDialog.show();
                }
                catch (Exception ex) {}
            }
        });

        TextView rangeText = (TextView)findViewById(R.id.txtFPRange);
        rangeText.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                try {
                    String val = String.valueOf(unit.unitRange);
                    // Entered in km, like movement, with the same metre display for values under
                    // 1.
                    final EditNumberDialog oDialog = new EditNumberDialog(context, "Firepower Range (km)", val, "OK", "Cancel");
                    View.OnClickListener listener = new View.OnClickListener() {
                        public void onClick(View v) {
                            oDialog.dismiss();
                            if (((Button)v).getId() == R.id.btnOK) {
                                unit.unitRange = oDialog.getEditText();
                                setUnitContent();
                            }
                        }
                    };
                    oDialog.setListener(listener);
                    oDialog.show();
                }
                catch (Exception ex) {}
            }
        });
    }

    // CONTEXT MENU //========================================================================

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        // The parameter named menu hides the field, so this.menu is needed to read which set to
        // build.
        switch (this.menu) {
            case MAPTYPE_MENU:
                menu.setHeaderTitle("Choose Map Type");
                menu.setHeaderIcon(R.drawable.flag01);
                // Each item's group id is the menu's id, and its item id equals its order (1 to
                // n), so a handler can tell both the menu and the choice from the item.
                menu.add(this.menu.getId(), 1, 1, "Normal");
                menu.add(this.menu.getId(), 2, 2, "Satellite");
                menu.add(this.menu.getId(), 3, 3, "Hybrid");
                menu.add(this.menu.getId(), 4, 4, "Terrain");
                break;

            case TERRAINTYPE_MENU:
                menu.setHeaderTitle("Choose Default Terrain");
                menu.setHeaderIcon(R.drawable.flag02);
                menu.add(this.menu.getId(), 1, 1, "Open Ground");
                menu.add(this.menu.getId(), 2, 2, "Forest");
                menu.add(this.menu.getId(), 3, 3, "Water");
                menu.add(this.menu.getId(), 4, 4, "Bridge");
                menu.add(this.menu.getId(), 5, 5, "Impassable");
                menu.add(this.menu.getId(), 6, 6, "Elevated Ground");
                menu.add(this.menu.getId(), 7, 7, "Road");
                menu.add(this.menu.getId(), 8, 8, "Urban");
                break;
        }
    }

    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
        // Both cases only read the item id into a local variable; afterwards the dialog is redrawn
        // from unit and false is returned.
        switch (menu) {
            case MAPTYPE_MENU:
                int menuItem = item.getItemId();
                break;

            case TERRAINTYPE_MENU:
                menuItem = item.getItemId();
                break;
        }

        setUnitContent();
        return false;
    }
}

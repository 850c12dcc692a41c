package ralravan.wargameconstructor2;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Environment;
import android.util.DisplayMetrics;

import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;

import ralravan.wargame.R;
import ralravan.wargameconstructor2.data.Unit;

import java.io.File;

public class ImageControl 
{
	/**
	 * One color per force; getUnitSymbol indexes this by the force's forceColor, so valid colors
	 * are 0 to 7 and a negative value means black.
	 */
	public static int[] force_color = new int[8];
	public static Bitmap[] unit_symbol = new Bitmap[10];
	public static Bitmap[] vl_symbol = new Bitmap[1];
	public static Bitmap[] unit_size = new Bitmap[10];
	public static Bitmap none;
	public static Point mapImageSize;
	/**
	 * initBitmaps replaces this with 90 built-in flags followed by any images found in
	 * WCS/FlagImages.
	 */
	private static Bitmap flag[] = new Bitmap[91];
	public static Bitmap[] edit_bitmaps = new Bitmap[20];
	public static Bitmap[] edit_bitmaps_g = new Bitmap[20];
	public static BitmapDescriptor[] battleSymbol = new BitmapDescriptor[4];
	public static BitmapDescriptor point = null;
	public static Bitmap play_button;
	
	/**
	 * Entry i pairs with PlayIDs_g[i]. Both arrays must keep the same length and order, and the
	 * play_bitmaps arrays are sized from them.
	 */
	public static final int[] PlayIDs ={
		R.drawable.play,	//	R.string.cmd_cmd_play,
		R.drawable.move_to_selected,	//	R.string.cmd_move,
		R.drawable.attack,	//	R.string.cmd_attack,
		R.drawable.defend,	//	R.string.cmd_defend,
		R.drawable.split,	//	R.string.cmd_split,
		R.drawable.recall,	//	R.string.cmd_recall,
		R.drawable.bridge,	//	R.string.cmd_blow,
		R.drawable.general,	//	R.string.cmd_general
		R.drawable.showterrain,	//	R.string.cmd_showterrain,
		R.drawable.showweapons,	//R.string.cmd_showweapons
		R.drawable.ownership,	//R.string.cmd_ownership
		R.drawable.movementrange,	//R.string.cmd_movementrange
		R.drawable.book,	//R.string.cmd_soldier
		R.drawable.map,	//	R.string.cmd_map,
 	};
	
	public static final int[] PlayIDs_g ={
		R.drawable.play_g,	
		R.drawable.move_to_selected_g,	
		R.drawable.attack_g,	
		R.drawable.defend_g,	
		R.drawable.split_g,	
		R.drawable.recall_g,	
		R.drawable.bridge_g,	
		R.drawable.general_g,	
		R.drawable.showterrain_g,	
		R.drawable.showweapons_g,
		R.drawable.ownership_g,	
		R.drawable.movementrange_g,	
		R.drawable.book_g,	
		R.drawable.map_g,
 	};
	
	public static Bitmap[] play_bitmaps = new Bitmap[PlayIDs.length];
	public static Bitmap[] play_bitmaps_g = new Bitmap[PlayIDs_g.length];
	
	/**
	 * initBitmaps walks this array by EditIDs.length, so it must be at least as long as EditIDs.
	 * The edit_bitmaps arrays hold at most 20 entries.
	 */
	public static final int[] EditIDs_g ={
		R.drawable.scenario_g,	//	R.string.editmenu_scenario
		R.drawable.units_g,	//	R.string.mainmenu_unit_edit,
		R.drawable.location_g,	//	R.string.editmenu_location
		R.drawable.scroll_g,	//	R.string.editmenu_terrain_style
		R.drawable.vl01_g,	//	R.string.editmenu_vl
		R.drawable.exclzone_add_g,	//	R.string.editmenu_exclusion
		R.drawable.general_g,	//	R.string.editmenu_general
		R.drawable.showterrain_g,	//	R.string.cmd_showterrain,
		R.drawable.map_g,	//	R.string.cmd_map,
		R.drawable.movementrange_g,	//	R.string.editmenu_
 	};
	
	public static final int[] EditIDs = {
		R.drawable.scenario,	//	R.string.editmenu_scenario
		R.drawable.units,	//	R.string.mainmenu_unit_edit,
		R.drawable.location,	//	R.string.editmenu_location
		R.drawable.scroll,	//	R.string.editmenu_terrain_style
		R.drawable.vl01,	//	R.string.editmenu_vl
		R.drawable.exclzone_add,	//	R.string.editmenu_exclusion
		R.drawable.general,	//	R.string.editmenu_general
		R.drawable.showterrain,	//	R.string.cmd_showterrain,
		R.drawable.map,	//	R.string.cmd_map,
		R.drawable.movementrange	//	R.string.editmenu_
 	};
	
	public static int screenWidth;
	public static int screenHeight;
	
	private static final int LOW_DPI_STATUS_BAR_HEIGHT = 19;
	private static final int MEDIUM_DPI_STATUS_BAR_HEIGHT = 25;
	private static final int HIGH_DPI_STATUS_BAR_HEIGHT = 38;
	public static int statusBarHeight;
	
	/**
	 * The battle arrows assume consecutive drawable IDs starting at arrows1, one per battleSymbol
	 * slot. BitmapDescriptorFactory needs the Maps API initialised before this runs.
	 */
	public static void InitGoogle()
	{
		point = BitmapDescriptorFactory.fromResource(R.drawable.x);
		for (int i=0 ; i<battleSymbol.length ; i++)
			battleSymbol[i] = BitmapDescriptorFactory.fromResource(R.drawable.arrows1+i);
	}
	
	/**
	 * Returns null when the file is missing, cannot be decoded, or any exception occurs. The WCS
	 * and MapImages folders are created if absent.
	 */
	public static Bitmap getCustomMapImage(String fileName)
	{
		Bitmap retVal = null;
		
		BitmapFactory.Options options = new BitmapFactory.Options();
		  options.inPurgeable = true;	// Tell to gc that whether it needs free memory, the Bitmap can be cleared
		  options.inInputShareable = true;// Which kind of reference will be used to recover the Bitmap data after being clear, when it will be used in the future
		try
		{
			  File folder = new File(Environment.getExternalStorageDirectory() + "/WCS");
		      if (!folder.exists())
		        folder.mkdir();

		      File folder1 = new File(Environment.getExternalStorageDirectory() + "/WCS/MapImages");
              if (!folder1.exists())
                folder1.mkdir();

		      retVal = BitmapFactory.decodeFile(folder1 + "/" + fileName, options);
		}
		catch (Exception e1)
		{
		}
		
		return retVal;
	}
	
	/**
	 * Must run before any getter here, because every symbol, flag and color lookup reads the
	 * arrays filled in this method.
	 */
	public static void initBitmaps(Resources res)
	{
		int c, old_c;
		File folder;
		File folder1;
		String [] fileList = null;
		Bitmap tempbitmap;
		
		folder = new File(Environment.getExternalStorageDirectory() + "/WCS");
        if (!folder.exists())
          folder.mkdir();

        // mapImageSize records the dimensions of the built-in background drawable.
        tempbitmap = BitmapFactory.decodeResource( res, R.drawable.background );
        mapImageSize = new Point(tempbitmap.getWidth(), tempbitmap.getHeight());
        
		none = BitmapFactory.decodeResource( res, R.drawable.skullbones );
		// Indexes 0 to 89 are built-in flags with consecutive IDs from a00. Custom files follow
		// from index 90 in whatever order list() returns, and if the folder cannot be listed only
		// the built-ins are loaded.
		old_c = c = 90;
		folder1 = new File(Environment.getExternalStorageDirectory() + "/WCS/FlagImages");
        if (!folder1.exists())
          folder1.mkdir();
        fileList = folder1.list();
        if (fileList != null)
        	c += fileList.length;
		flag = new Bitmap[c];
		int i;
		for (i=0 ; i<old_c ; i++)
			flag[i] = BitmapFactory.decodeResource( res, R.drawable.a00+i );
		
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inPurgeable = true;	// Tell to gc that whether it needs free memory, the Bitmap can be cleared
		options.inInputShareable = true;// Which kind of reference will be used to recover the Bitmap data after being clear, when it will be used in the future
		// decodeFile returns null for a file it cannot decode, so a custom slot may be null.
		for (i=old_c ; i<c ; i++)
			flag[i] = BitmapFactory.decodeFile(folder1 + "/" + fileList[i-old_c], options);
		
		// Unit symbols use the same layout: 10 built-ins from unit_infantry, then files from
		// WCS/UnitImages.
		c = 10;
		old_c = c;
		folder1 = new File(Environment.getExternalStorageDirectory() + "/WCS/UnitImages");
        if (!folder1.exists())
          folder1.mkdir();
        fileList = folder1.list();
        if (fileList != null)
        	c += fileList.length;
        unit_symbol = new Bitmap[c];
		for (i=0 ; i<old_c ; i++)
			unit_symbol[i] = BitmapFactory.decodeResource( res, R.drawable.unit_infantry+i );
		
		options = new BitmapFactory.Options();
		options.inPurgeable = true;	// Tell to gc that whether it needs free memory, the Bitmap can be cleared
		options.inInputShareable = true;// Which kind of reference will be used to recover the Bitmap data after being clear, when it will be used in the future
		for (i=old_c ; i<c ; i++)
			unit_symbol[i] = BitmapFactory.decodeFile(folder1 + "/" + fileList[i-old_c], options);
		for (i=0 ; i<vl_symbol.length ; i++)
			vl_symbol[i] = BitmapFactory.decodeResource( res, R.drawable.vl_symbol_building01+i );
		// getUnitSymbol indexes these by unit.unitSize.getId(), so the ten drawables from
		// ict_squad_small must stay consecutive and in that id order.
		for (i=0 ; i<unit_size.length ; i++)
			unit_size[i] = BitmapFactory.decodeResource( res, R.drawable.ict_squad_small+i );
		for (i=0 ; i<PlayIDs.length ; i++)
			play_bitmaps[i] = BitmapFactory.decodeResource( res, PlayIDs[i] );
		for (i=0 ; i<PlayIDs_g.length ; i++)
			play_bitmaps_g[i] = BitmapFactory.decodeResource( res, PlayIDs_g[i] );
		for (i=0 ; i<EditIDs.length ; i++)
		{
			edit_bitmaps[i] = BitmapFactory.decodeResource( res, EditIDs[i] );
			edit_bitmaps_g[i] = BitmapFactory.decodeResource( res, EditIDs_g[i] );
		}
		play_button = BitmapFactory.decodeResource( res, R.drawable.play );
		
		force_color[0] = res.getColor(R.color.Blue);
		force_color[1] = res.getColor(R.color.Red);
		force_color[2] = Color.rgb(0, 127, 14); // Green
		force_color[3] = Color.rgb(64, 64, 64); // Dark Gray
		force_color[4] = res.getColor(R.color.Black);
		force_color[5] = Color.rgb(0, 148, 255); // Blue Green
		force_color[6] = res.getColor(R.color.Brown);
		force_color[7] = Color.rgb(0, 91, 127); // Union blue		
	}
	
	/**
	 * Stacks the size marker above the symbol and tints the result in the force color. Flag
	 * symbols keep their own colors. The result is always a new mutable ARGB_8888 bitmap.
	 */
	public static Bitmap getUnitSymbol(Unit unit)
	{
		Bitmap bmSize;
		Bitmap bmSymbol;
		Bitmap bmOverlay;
		int numberOfPixels;
		int us_ord;
		int[] allpixels;
		Canvas c;
		int color;
		Bitmap bm;
		int ord;
		int clr;
		
		us_ord = unit.unitSize.getId();
		bmSize = ImageControl.unit_size[us_ord];
		ord = unit.unitSymbol;
		if (unit.useFlagSymbol)
			bmSymbol = ImageControl.getFlag(ord);
		else
			bmSymbol = ImageControl.unit_symbol[ord];
		// A custom file that could not be decoded leaves a null slot: the first built-in is used.
		if (bmSymbol == null)
			bmSymbol = unit.useFlagSymbol ? ImageControl.flag[0] : ImageControl.unit_symbol[0];
		color = unit.parentForce.forceColor;
		// Width comes from the symbol and height is the sum of both images. For example, a 40x10
		// size marker over a 40x30 symbol gives 40x40.
		bmOverlay = Bitmap.createBitmap(bmSymbol.getWidth(), bmSymbol.getHeight()+bmSize.getHeight(), bmSymbol.getConfig());
		c = new Canvas(bmOverlay);
		c.drawBitmap(bmSize, 0, 0, null);
		c.drawBitmap(bmSymbol, 0, bmSize.getHeight(), null);
		
		numberOfPixels = bmOverlay.getHeight() * bmOverlay.getWidth();
		allpixels = new int[numberOfPixels];
		if (color < 0)
			clr = 0xFF000000; // Black
		else
			clr = force_color[color];
		
		// A mutable copy is needed because setPixels throws on immutable bitmaps. Pixels are read
		// from bmOverlay and written to this copy.
		bm = bmOverlay.copy(Bitmap.Config.ARGB_8888, true);
		if (unit.useFlagSymbol == false)
		{
			// Pass bitmap's pixels into array
			bmOverlay.getPixels(allpixels, 0, bmOverlay.getWidth(), 0, 0, bmOverlay.getWidth(), bmOverlay.getHeight());

			// Recolor every pixel that is neither white nor transparent
			for (int i=0 ; i< numberOfPixels ;i++)
				if (allpixels[i] != 0xFFFFFFFF && allpixels[i] != 0x0)
					allpixels[i] = clr;
			bm.setPixels(allpixels, 0, bm.getWidth(), 0, 0, bm.getWidth(), bm.getHeight());
		}
		
		return bm;
	}
	
	/**
	 * An ord beyond the loaded symbols, or one whose file could not be decoded, returns the shared
	 * unit_symbol[0] itself, not a copy and not recolored. Only ordinals below 12 are tinted;
	 * higher ones come back as plain copies.
	 */
	public static Bitmap getUnitSymbolByOrd(int ord, int color)
	{
	        int [] allpixels;
	        int clr;
	        int numberOfPixels;
	        Bitmap bm = ImageControl.unit_symbol[0];

	        if (ord < ImageControl.unit_symbol.length && ImageControl.unit_symbol[ord] != null)
	        {
	        	numberOfPixels = ImageControl.unit_symbol[ord].getHeight() * ImageControl.unit_symbol[ord].getWidth();
	    		allpixels = new int[numberOfPixels];
	    		if (color < 0)
	    			clr = 0xFF000000; // Black
	    		else
	    			clr = force_color[color];
	    	    bm = ImageControl.unit_symbol[ord].copy(Bitmap.Config.ARGB_8888, true);
	    	    if (ord < 12)
	    	    {
		    	    // Pass bitmap's pixels into array
		            ImageControl.unit_symbol[ord].getPixels(allpixels, 0, ImageControl.unit_symbol[ord].getWidth(), 0, 0, ImageControl.unit_symbol[ord].getWidth(), ImageControl.unit_symbol[ord].getHeight());
		            // ClearBitmap array pixel by pixel which you want to change 
		            for (int i=0 ; i< numberOfPixels ;i++)
		            	if (allpixels[i] != 0xFFFFFFFF && allpixels[i] != 0x0)
		            		allpixels[i] = clr;
		            // Assign the array's pixels into the cloned bitmap
		            bm.setPixels(allpixels, 0, bm.getWidth(), 0, 0, bm.getWidth(), bm.getHeight());
	    	    }
	        }
	        
	        return bm;
	}
	
	/**
	 * Here color is a raw ARGB value rather than a force_color index. Black pixels are kept as
	 * well as white and transparent ones.
	 */
	public static Bitmap getVLSymbol(int color)
	{
	        int [] allpixels;
	        int numberOfPixels;
	        Bitmap bitmap;
	        
	        bitmap = ImageControl.vl_symbol[0];
	        numberOfPixels = vl_symbol[0].getHeight() * vl_symbol[0].getWidth();
	        
            allpixels = new int[numberOfPixels];

            Bitmap bm = bitmap.copy(Bitmap.Config.ARGB_8888, true);
            // Pass bitmap's pixels into array
            vl_symbol[0].getPixels(allpixels, 0, vl_symbol[0].getWidth(), 0, 0, vl_symbol[0].getWidth(), vl_symbol[0].getHeight());
            // ClearBitmap array pixel by pixel which you want to change 
            for (int i=0 ; i< numberOfPixels ;i++)
            	if (allpixels[i] != 0xFFFFFFFF && allpixels[i] != 0xFF000000 && allpixels[i] != 0x0)
            		allpixels[i] = color;
            // Assign the array's pixels into the cloned bitmap
            bm.setPixels(allpixels, 0, bm.getWidth(), 0, 0, bm.getWidth(), bm.getHeight());

	        return bm;
	}

	/**
	 * Any ord past the end falls back to index 89, the last built-in flag.
	 */
	public static Bitmap getFlag(int ord)
	{
		Bitmap bm;
		
		if (ord < flag.length)
			bm = flag[ord];
		else
			bm = flag[89];
		return bm;
	}

        public static int getNumberOfFlags()
        {
                return flag.length;
        }

	/**
	 * The status bar height is a fixed value per density bucket, and densities other than low,
	 * medium and high use the medium value. screenHeight is the display height minus that amount.
	 */
	public static void SetMetrics(Activity act)
	{
		DisplayMetrics dm = new DisplayMetrics();
		act.getWindowManager().getDefaultDisplay().getMetrics(dm);
		switch (dm.densityDpi)
		{
			case DisplayMetrics.DENSITY_LOW:
				statusBarHeight = LOW_DPI_STATUS_BAR_HEIGHT;
				break;
			case DisplayMetrics.DENSITY_MEDIUM:
				statusBarHeight = MEDIUM_DPI_STATUS_BAR_HEIGHT;
				break;
			case DisplayMetrics.DENSITY_HIGH:
				statusBarHeight = HIGH_DPI_STATUS_BAR_HEIGHT;
				break;
			default:
				statusBarHeight = MEDIUM_DPI_STATUS_BAR_HEIGHT; // Oddball
				break;
		}
		ImageControl.screenWidth = dm.widthPixels;
		ImageControl.screenHeight = dm.heightPixels - statusBarHeight;
	}
}

/*
 * Paints a background image each time the surface is created and then calls ViewReady on the
 * owning WelcomeFragment, which is what brings up the welcome dialog. The context must be a
 * MainActivity, because the constructor casts it.
 */
package ralravan.wargameconstructor2;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import ralravan.wargame.R;

public class WelcomeView extends SurfaceView implements SurfaceHolder.Callback {
	private MainActivity act = null;
	private WelcomeFragment parent = null;
	
	public WelcomeView(WelcomeFragment fragment, Context context) {
		super(context);
		act = (MainActivity)context;
		parent = fragment;
		getHolder().addCallback(this);
	}
	
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {
		
	}

	public void surfaceCreated(SurfaceHolder holder) {
		Draw();
		parent.ViewReady();
	}

	public void surfaceDestroyed(SurfaceHolder holder) {
		
	}
	
	/**
	 * Scales the background to a square of side sz: the screen height in portrait or the width in
	 * landscape, raised to the map image size if that is larger. For example, a 1080x1920 screen
	 * with a 1500-pixel-tall map gives a 1920 square. It is drawn shifted 420 pixels left and 0
	 * up, so it stays centred.
	 */
	private void Draw(){
		Canvas c = null;
		SurfaceHolder holder = getHolder();

		try{
			c = holder.lockCanvas(null);
			if(c != null){
				synchronized (holder) {
					int sz = ImageControl.screenHeight;
					if(ImageControl.screenHeight > ImageControl.screenWidth){
						if(ImageControl.mapImageSize.y > sz) sz = ImageControl.mapImageSize.y;
					} else {
						sz = ImageControl.screenWidth;
						if(ImageControl.mapImageSize.x > sz) sz = ImageControl.mapImageSize.x;
					}
					Bitmap background = Bitmap.createScaledBitmap(
							BitmapFactory.decodeResource(act.getResources(), R.drawable.background),
							sz,sz, true);
					int offsetx = (background.getWidth() - ImageControl.screenWidth)/2;
					if(offsetx < 0 ) offsetx = 0;
					int offsety = (background.getHeight() - ImageControl.screenHeight)/2;
					if(offsety < 0 ) offsety = 0;
					c.drawBitmap(background, -offsetx, -offsety, null);
				}
			}
		} catch (Exception e){
			
		} finally {
			// This runs even after an exception, so a locked canvas is always posted back.
			if(c != null){
				holder.unlockCanvasAndPost(c);
			}
		}
	}
}

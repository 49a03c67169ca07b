/*
 * Draws the selection overlay around an item: either a white outline with four arrow icons outside
 * its sides, or a scale handle at the top-right corner and a remove button at the top-left corner,
 * all rotated about the rectangle's centre. The constructor decodes every icon from resources, and
 * the drawing and hit-test methods read them. draw stores the rectangle and angle it receives, so
 * containsRemove tests against the last drawn position. showBorders picks the drawing mode and
 * whether remove hits can succeed.
 */
package uk.co.sysatro.picjoker.ui.drawing;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.Log;

import java.util.Calendar;

import uk.co.sysatro.picjoker.ui.R;
import uk.co.sysatro.picjoker.ui.bitmap.BitmapManager;

public class ForegroundDrawer extends Drawable {

		public int borderColor = Color.WHITE;
		private Bitmap rightDrawable, leftDrawable, topDrawable, bottomDrawable,selectedScale,normalScale;
		private Bitmap removeButton;
		private Rect arrow_l,arrow_r,arrow_t,arrow_b;
		/**
		 * Side length of each arrow's square, taken from the right arrow bitmap's height once the
		 * icons are decoded.
		 */
		private int iconSize;
		private boolean showBorders = true;
		private boolean scaleActive = false;

		
		private Context context;
		
		public ForegroundDrawer(Context context){
			setWrapperRegion(new RectF());
			this.context = context;
			decodeIcons();
		}
		
		public void setShowBorders(boolean showBorders){
			this.showBorders = showBorders;
		}

		@Override
		public void initContext(Context context) {
			
		}

		@Override
		public void draw(Canvas canvas, RectF rect, float angle) {
			// Storing angle and rect here is what later hit tests read through getRect.
			setAngle(angle);
			setRect(rect);
			canvas.drawColor(Color.TRANSPARENT);
			Paint paint = new Paint();
			paint.setStyle(Paint.Style.STROKE);
			paint.setStrokeWidth(2);
			paint.setColor(borderColor);
			// Rotation is wrapped in save/restore so it does not affect anything drawn on this
			// canvas afterwards.
			canvas.save();
			canvas.rotate(angle, rect.centerX(), rect.centerY());
			if(showBorders){
				drawArrows(canvas, rect);
				canvas.drawRect(rect, paint);
			}else{
				drawScale(canvas, rect);
				drawRemove(canvas, rect);
			}
			canvas.restore();
		}
		
		
		private void drawScale(Canvas canvas,RectF rect){
			Bitmap toDraw;
			if(scaleActive){
				toDraw = selectedScale;
			}else{
				toDraw = normalScale;
			}
			
			// The handle box starts just above the right end of the top edge and is then moved 10
			// left and 10 down onto the corner; e.g. right=200, top=100 with a 40x40 icon gives
			// (200,60,240,100), then (190,70,230,110).
			RectF drawRect = new RectF(rect.right, rect.top-toDraw.getHeight(), rect.right+toDraw.getWidth(), rect.top);
			drawRect.offset(-10, 10);
			canvas.drawBitmap(toDraw, null,drawRect, null);
		}
		
		private void drawRemove(Canvas canvas,RectF rect){
			// The button box ends 5 pixels right of and below the top-left corner, so it mostly
			// sits outside the rectangle.
			RectF drawRect = new RectF(rect.left-removeButton.getWidth()+5, rect.top-removeButton.getHeight()+5, rect.left+5,rect.top+5);
			canvas.drawBitmap(removeButton, null, drawRect, null);
		}

		@Override
		public BitmapManager getBitmapManager() {
			return null;
		}
		
		private void drawArrows(Canvas canvas,RectF rect){
			long t1 = Calendar.getInstance().getTimeInMillis();
			// Each arrow is centred on its side and lies fully outside it; e.g. iconSize 32,
			// left=100, centerY=150 gives (68,134,100,166).
			arrow_l = new Rect((int)rect.left-iconSize,(int)rect.centerY()-iconSize/2,(int)rect.left,(int)rect.centerY()+iconSize/2);
			arrow_r = new Rect((int)rect.right,(int)rect.centerY()-iconSize/2,(int)rect.right+iconSize,(int)rect.centerY()+iconSize/2);
			arrow_t = new Rect((int)rect.centerX()-iconSize/2,(int)rect.top-iconSize,(int)rect.centerX()+iconSize/2,(int)rect.top);
			arrow_b = new Rect((int)rect.centerX()-iconSize/2,(int)rect.bottom,(int)rect.centerX()+iconSize/2,(int)rect.bottom+iconSize);
			canvas.drawBitmap(leftDrawable, null, arrow_l, null);
			canvas.drawBitmap(rightDrawable, null, arrow_r, null);
			canvas.drawBitmap(topDrawable, null, arrow_t, null);
			canvas.drawBitmap(bottomDrawable, null, arrow_b, null);
			long t2 = Calendar.getInstance().getTimeInMillis();
			// Logs the milliseconds spent drawing the arrows.
			Log.i("Time dA",(t2-t1)+" ");
		}
		
		private void decodeIcons(){
			rightDrawable = BitmapFactory.decodeResource(context.getResources(), R.drawable.right);
			bottomDrawable = BitmapFactory.decodeResource(context.getResources(), R.drawable.bottom);
			leftDrawable = BitmapFactory.decodeResource(context.getResources(), R.drawable.left);
			topDrawable = BitmapFactory.decodeResource(context.getResources(), R.drawable.top);
			selectedScale = BitmapFactory.decodeResource(context.getResources(), R.drawable.scale_touch);
			normalScale = BitmapFactory.decodeResource(context.getResources(), R.drawable.scale_normal);
			removeButton = BitmapFactory.decodeResource(context.getResources(), R.drawable.remove);
			iconSize = rightDrawable.getHeight();
		}

		public void setScaleActive(boolean scaleActive) {
			this.scaleActive = scaleActive;
		}
		
		@Override
		public RectF getScaleTouchRect(){
			// Only the handle's size is returned, placed at the origin rather than at the corner.
			RectF result = new RectF(0,0,selectedScale.getWidth(),selectedScale.getHeight());
			return result;
		}
		
		/**
		 * Uses the same geometry as drawRemove, so the hit area follows the drawn button.
		 */
		private RectF buildRemoveRect(RectF rect){
			return new RectF(rect.left-removeButton.getWidth()+5, rect.top-removeButton.getHeight()+5, rect.left+5,rect.top+5);
		}
		
		public boolean containsRemove(float x,float y){
			boolean result;
			if(showBorders){
				// In border mode the remove button is not drawn, so no touch can hit it.
				result = false;
			}else{
				RectF r = buildRemoveRect(getRect());
				
				// Each edge is pushed out by a quarter of the box's size as it stands after the
				// previous edits, giving a touch margin of slightly different widths.
				r.left-=r.width()/4;
				r.top-=r.height()/4;
				r.right+=r.width()/4;
				r.bottom+=r.width()/4;

				result = rectContains(r, x, y);
			}
			return result;
		}
	
}

package oea.fragcamintent;

import android.app.Fragment;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

public class TouchUpFragment extends Fragment{
	/********************************************************************
	****************					3	STEP/FRAGMENT 																							*******************
	********************************************************************/

	private Bitmap bitmapMaster, bitmapDrawingPane;
	private Canvas canvasMaster, canvasDrawingPane;
	private ImageView ivSubjectView, ivDrawingPane;
	private LinearLayout llBottomBorder;
	private ImageButton btnBackColor, btnForeColor, btnUndo, btnCut;
	/**
	 * Anchor view for every snackbar this fragment shows.
	 */
	private View cvSnackBar;	// used to create more customizeable Snackbar UI objects //
	private View snackBarView;
	
	int brushSize;
	/**
	 * White is the foreground marker color, matching the foreground mode the fragment starts in.
	 */
	private int paintColor = Color.WHITE;
	private int projectedX, projectedY;
	private Path drawPath;
	private Paint drawPaint, canvasPaint;
	private float mX, mY;
	private static final float TOUCH_TOLERANCE = 0;	// TODO: verify 0 tolerance works for both touch controllers and strokes //
	private boolean markForeground;
	
	private ImageActivity hostActivity;	// "parent" Activity //
	CutPicRestClientUsage apiUsage;
	
	public static Fragment newInstance(Context context) {
		return new TouchUpFragment();
	}	// END of newInstance factory method //
	
	
	// used a Path object to store path layers in order to allow for an unlimited number of brush revisions //
	private ArrayList<Path> paths = new ArrayList<Path>();
	/**
	 * Holds the paint color of each stroke in paths, at the same index.
	 */
	private ArrayList<Integer> pathColors = new ArrayList<Integer>();
	static final String LOG_TAG = "TouchUpFragment";	// used in debug messages //
	// values needed to track current touch action for undo function //
	int pathSize;	// keeps up with the current # of brush strokes //
	// used to hold projected start touch points in subject bitmap based on view touch ratio //
	private projectPt startPt;
	
	/**
	 * Returns null for touches outside the view. Edges are inclusive, so x equal to the view width
	 * projects to the full bitmap width.
	 */
	private projectPt projectXY(ImageView iv, Bitmap bm, int x, int y) {
		Log.d(TouchUpFragment.LOG_TAG, "in projectXY");
		Log.d(TouchUpFragment.LOG_TAG, "raw x: " + x);
		Log.d(TouchUpFragment.LOG_TAG, "raw y: " + y);	
		projectPt pt;
		if (x < 0 || y < 0 || x > iv.getWidth() || y > iv.getHeight()) { // verify event occurs in view, if not return no point
			Log.d(TouchUpFragment.LOG_TAG, "outside of view bounds - not registered as valid touch event");
			pt = null;
		} 
		else {	// event is valid area - create projected marker //
			Log.d(TouchUpFragment.LOG_TAG, "raw start x point: " + x);
			Log.d(TouchUpFragment.LOG_TAG, "raw start y point: " + y);
			int projectedX = getProjectedX(iv, bm, x);
			int projectedY = getProjectedY(iv, bm, y);
			Log.d(TouchUpFragment.LOG_TAG, "projected start x point: " + projectedX);
			Log.d(TouchUpFragment.LOG_TAG, "projected start y point: " + projectedY);
			pt = new projectPt(projectedX, projectedY);
		}	// end if-else block //	
		return pt;
	}	// END of projectXY //
	
	private void setupDrawing() {
		// instantiate Path object and draw listener //
		brushSize = getResources().getInteger(R.integer.medium_size);
		drawPath = new Path();
		drawPaint = new Paint();
		drawPaint.setColor(paintColor);
		drawPaint.setAntiAlias(true);
		drawPaint.setStrokeWidth(brushSize);
		drawPaint.setStyle(Paint.Style.STROKE);
		drawPaint.setStrokeJoin(Paint.Join.ROUND);
		drawPaint.setStrokeCap(Paint.Cap.ROUND);
		canvasPaint = new Paint(Paint.DITHER_FLAG);
	}	// END of setupDrawing //
	
	private void touch_start(float x, float y) {
		Log.d(TouchUpFragment.LOG_TAG, "in touch_start");

		startPt = projectXY(ivDrawingPane, bitmapMaster, (int) x, (int) y);
		Log.d(TouchUpFragment.LOG_TAG, "in touch_start, projectedX: " + startPt.x);
		Log.d(TouchUpFragment.LOG_TAG, "in touch_start, projectedY: " + startPt.y);
		drawPath.moveTo(startPt.x, startPt.y);
		mX = projectedX;
		mY = projectedY;
	}	// END of touch_start //
	
	/**
	 * Scales a view x coordinate by bitmap width over view width. Dividing as doubles keeps the
	 * fraction, and the cast truncates: a 540 px wide view over a 1080 px bitmap maps raw x 101 to
	 * 202.
	 */
	static int getProjectedX(ImageView iv, Bitmap bm, int rawX) {
		return (int)(rawX * (bm.getWidth()/(double)iv.getWidth()));
	}	// END of getProjectedX //
	
	static int getProjectedY(ImageView iv, Bitmap bm, int rawY) {
		return (int)(rawY * (bm.getHeight()/(double)iv.getHeight()));
	}	// END of getProjectedY //
	
	private void touch_move(float x, float y) {
		Log.d(TouchUpFragment.LOG_TAG, "in touch_move");
		Log.d(TouchUpFragment.LOG_TAG, "-------------");
		Log.d(TouchUpFragment.LOG_TAG, "ivSubjectView width: " + ivSubjectView.getWidth());
		Log.d(TouchUpFragment.LOG_TAG, "ivSubjectView height: " + ivSubjectView.getHeight());
		Log.d(TouchUpFragment.LOG_TAG, "-------------");
		Log.d(TouchUpFragment.LOG_TAG, "-------------");
		Log.d(TouchUpFragment.LOG_TAG, "ivDrawingPane width: " + ivDrawingPane.getWidth());
		Log.d(TouchUpFragment.LOG_TAG, "ivDrawingPane height: " + ivDrawingPane.getHeight());
		Log.d(TouchUpFragment.LOG_TAG, "-------------");
		
		// project the x and y points based on ivDrawingPane width and height //
		projectedX = getProjectedX(ivDrawingPane, bitmapMaster, (int) x);
		projectedY = getProjectedY(ivDrawingPane, bitmapMaster, (int) y);
		
		// TODO:  verify 0 tolerance works for both touch controllers and strokes //
		float dx = Math.abs(projectedX - mX);
		float dy = Math.abs(projectedY - mY);
		// With a tolerance of 0 this test always passes, so every move adds a segment.
		if (dx >= TOUCH_TOLERANCE || dy >= TOUCH_TOLERANCE){
			Log.d(TouchUpFragment.LOG_TAG, "expected tolerance - 0 - is met, draw the path");
	        drawPath.lineTo(projectedX, projectedY);
	        mX = projectedX;
	        mY = projectedY;
		}
		// The whole in-progress path is redrawn on each move, so earlier segments of the stroke
		// are painted again on the pane.
		canvasDrawingPane.drawPath(drawPath, drawPaint);
	    ivDrawingPane.invalidate();
	}	// END of touch_move //

	/**
	 * The finished stroke and its color go in at the same index of paths and pathColors; undo and
	 * mask rendering rely on the two lists staying in step.
	 */
	private void touchUp() {
		Log.d(TouchUpFragment.LOG_TAG, "in touchUp");
		canvasDrawingPane.drawPath(drawPath, drawPaint);
		paths.add(drawPath);
		pathColors.add(drawPaint.getColor());
		// A fresh Path keeps the stored stroke from changing when the next stroke is drawn.
		drawPath = new Path();
		drawPath.reset();
		ivDrawingPane.invalidate();
	}	// END of touchUp //

	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// setup drawing //
		setupDrawing();
		hostActivity = (ImageActivity) getActivity();

		ViewGroup view = (ViewGroup) inflater.inflate(R.layout.fragment_touch_up, null);
		
		cvSnackBar = view.findViewById(R.id.snackBarPosition);

		apiUsage = CutPicRestClientUsage.getInstance(getActivity());
		
		llBottomBorder = (LinearLayout) view.findViewById(R.id.llBottomBorder);

		Log.d(TouchUpFragment.LOG_TAG, "Setting background drawable");
	   
		// scale the main re-work image for subject view//
		ivSubjectView = (ImageView) view.findViewById(R.id.ivSubjectImage);
		// The subject view and drawing pane get the same height because touches land on the
		// subject view but are projected through the drawing pane's size.
		ivSubjectView.getLayoutParams().height = ImageActivity.dpToPx(ImageActivity.dpScaledHeight);
		// scale the main re-work image for drawing pane view//
		ivDrawingPane = (ImageView) view.findViewById(R.id.ivDrawingPane);
		ivDrawingPane.getLayoutParams().height = ImageActivity.dpToPx(ImageActivity.dpScaledHeight);
	    
		   // create the master bitmap //
		   Bitmap.Config conf = Bitmap.Config.ARGB_8888;
		   // Canvas needs a mutable bitmap, so the sampled image is copied into a new one instead
		   // of being drawn on directly.
		   bitmapMaster = Bitmap.createBitmap(this.hostActivity.getBmSampled().getWidth(), this.hostActivity.getBmSampled().getHeight(), conf);
		   canvasMaster = new Canvas(bitmapMaster);
		   canvasMaster.drawBitmap(this.hostActivity.getBmSampled(), 0f, 0f, null);
		   Log.d(TouchUpFragment.LOG_TAG, "canvasMaster matrix: " + canvasMaster.getMatrix());
		   // show the bitmap in the view //
		   ivSubjectView.setImageBitmap(bitmapMaster);
		   Log.d(TouchUpFragment.LOG_TAG, "subject master width: " + bitmapMaster.getWidth());
		   Log.d(TouchUpFragment.LOG_TAG, "subject master height: " + bitmapMaster.getHeight());
		   
		   // create the drawing bitmap //
		   bitmapDrawingPane = Bitmap.createBitmap(this.hostActivity.getBmSampled().getWidth(), this.hostActivity.getBmSampled().getHeight(), conf);
		   canvasDrawingPane = new Canvas(bitmapDrawingPane);
		   Log.d(TouchUpFragment.LOG_TAG, "canvasDrawingPane matrix: " + canvasDrawingPane.getMatrix());
		   // show the bitmap in the view //
		   ivDrawingPane.setImageBitmap(bitmapDrawingPane);
		   Log.d(TouchUpFragment.LOG_TAG, "-------------");
		   Log.d(TouchUpFragment.LOG_TAG, "drawing pane bitmap width: " + bitmapDrawingPane.getWidth());
		   Log.d(TouchUpFragment.LOG_TAG, "drawing pane bitmap height: " + bitmapDrawingPane.getHeight());
		   Log.d(TouchUpFragment.LOG_TAG, "-------------");
		   
		   Log.d(TouchUpFragment.LOG_TAG, "-------------");
		   Log.d(TouchUpFragment.LOG_TAG, "subject bitmap width: " + bitmapMaster.getWidth());
		   Log.d(TouchUpFragment.LOG_TAG, "subject bitmap height: " + bitmapMaster.getHeight());
		   Log.d(TouchUpFragment.LOG_TAG, "-------------");
		
		// touch controller for the listener //
		ivSubjectView.setOnTouchListener(new View.OnTouchListener(){
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				int action = event.getAction();
				int touchX = (int)event.getX();
				int touchY = (int)event.getY();
				switch (action){
					// "touch down" case //
					case MotionEvent.ACTION_DOWN:
						touch_start(touchX, touchY);
						break;
						// "touch move" case //
					case MotionEvent.ACTION_MOVE:
						touch_move(touchX, touchY);
						break;
						// "touch up" case //
					case MotionEvent.ACTION_UP:
						touchUp();
						break;
					default:
						break;
				}
				// redraw if there was a change //
				ivDrawingPane.invalidate();
				// Returning true takes the gesture; returning false on ACTION_DOWN would stop MOVE
				// and UP events from arriving.
				return true;
			}
		});
		
		// set the fragment actionbar title //
		setHasOptionsMenu(true);
		hostActivity.setActionBarTitle("Touch Up");
		
		// start in foreground marking mode //
		markForeground = true;
        
        return view;
	}	// END of onCreateView //
	
	@Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.touch_up_menu, menu);
    }	// END of onCreateOptionsMenu //
	
	// fire events based on actionbar menu item selection //
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean retVal;
		switch(item.getItemId()){
			case R.id.mask_switch:
				// The marker color follows the current mode before the flag flips. The snackbar is
				// also shown before the flip, so it reads the old mode: leaving foreground mode
				// shows the background message.
				if (markForeground){
					setBackgroundMarker();
				} else {
					setForegroundMarker();
				}
				showMarkerSwitchSnackbar();
				markForeground = !markForeground;
				retVal = true;
				break;
			case R.id.cut_image:
				Log.d("Action Item", "bottomX: " + this.hostActivity.getBottomX());
				Log.d("Action Item", "bottomY: " + this.hostActivity.getBottomY());
				// A cut is offered only when both bottom coordinates are above 10; otherwise the
				// user is pointed back to area selection.
				if (hostActivity.getBottomX() > 10 && hostActivity.getBottomY() > 10) {
					showSnackBar();
				} else {
					showAreaSnackbar();
				}
				retVal = true;
				break;
			case R.id.undo_stroke:
				undoLast();
				retVal = true;
				break;
			default:
				retVal = super.onOptionsItemSelected(item);
		}	// END of switch //
		return retVal;
	}	// END of onOptionsItemSelected //
	
	/*** Last Path object on the list is the last stroke, with its color at the same index;
	 * clears the pane, redraws every stroke but the last one and drops the last one	***/
	public void undoLast() {
		// With no saved strokes nothing is cleared or removed.
		pathSize = paths.size();
		if (pathSize > 0) {
			Log.d(TouchUpFragment.LOG_TAG, "# of paths saved: " + pathSize);
			// The redraw loop changes the paint color per stroke, so the active marker color is
			// restored afterwards.
			int currentColor = drawPaint.getColor();	// keep the active marker color //
			// CLEAR wipes the pane to transparent so the subject view beneath shows through again.
			canvasDrawingPane.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
			ivDrawingPane.invalidate();	
				// loop through the past paths, redo in order //
				for (int i=0; i < pathSize - 1; i++) {
					Log.d(TouchUpFragment.LOG_TAG, "in for loop: " + i);
					drawPaint.setColor(pathColors.get(i));
					canvasDrawingPane.drawPath(paths.get(i), drawPaint);
					ivDrawingPane.invalidate();
				}	// END for loop //			
				drawPaint.setColor(currentColor);
				// The color and path are removed at the same index to keep the two lists paired.
				pathColors.remove(pathSize-1);
				paths.remove(pathSize-1);
		} else {
			Log.d(TouchUpFragment.LOG_TAG, "no saved paths");
		}
	}	// END of undoLast //
	
	
	// set logic for actions on Snackbar  //
	View.OnClickListener confirmCutListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Log.d("Action Item", "Cut pressed in TouchUp");
			Log.d("Action Item", "topX: " + hostActivity.getTopX());
			Log.d("Action Item", "topY: " + hostActivity.getTopY());
			Log.d("Action Item", "bottomX: " + hostActivity.getBottomX());
			Log.d("Action Item", "bottomY: " + hostActivity.getBottomY());
			hostActivity.startSpinner();
			// The mask is saved first because the request reads the mask file that saveMaskShot
			// sets on the activity.
			saveMaskShot();
			// with no mask saved there is nothing to send //
			if (hostActivity.getMaskFile() == null) {
				hostActivity.stopSpinner();
				return;
			}
			// ping API with image data and mask //
			apiUsage.setClientAuth(getActivity());	// setup for HTTP calls //
			apiUsage.sendGrabCutMaskJob(hostActivity.getSampledImageFile(), hostActivity.getMaskFile(), hostActivity.getTopX(), hostActivity.getTopY(), hostActivity.getBottomX() - hostActivity.getTopX(), hostActivity.getBottomY() - hostActivity.getTopY(), getActivity());
		}
	};
	
	// set actions for "select area" Snackbar //
	View.OnClickListener selectAreaListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// jump back to select area fragment //
			hostActivity.setImagePassState(ImageActivity.ImagePassState.MISSING_AREA);
			hostActivity.jumpToSelectArea();
		}
	};
	
	// show Snackbar requesting image cut re-processing //
	private void showSnackBar(){
		Snackbar sbConfirmCut = Snackbar.make(cvSnackBar, "Re-cut with touch up?", Snackbar.LENGTH_LONG)
				.setAction("Yes", confirmCutListener);
		
		snackBarView = sbConfirmCut.getView();
		snackBarView.setBackgroundResource(R.drawable.rounded_corners);
		
		TextView tv = (TextView) snackBarView.findViewById(R.id.snackbar_text);
		tv.setTextColor(Color.rgb(87,167,126));
		sbConfirmCut.show();
	}	// END of showSnackBar //
	
	// show Snackbar requesting image select area //
	private void showAreaSnackbar(){
		Snackbar sbAreaError = Snackbar.make(cvSnackBar, "No cut area selected", Snackbar.LENGTH_SHORT)
				.setAction("SELECT AREA", selectAreaListener);
		
		snackBarView = sbAreaError.getView();
		snackBarView.setBackgroundResource(R.drawable.rounded_corners);
		snackBarView.setBackgroundColor(Color.WHITE);
		
		TextView tv = (TextView) snackBarView.findViewById(R.id.snackbar_text);
		TextView tvAction = (TextView) snackBarView.findViewById(R.id.snackbar_action);
		tvAction.setTextColor(Color.RED);
		tv.setTextColor(Color.RED);
		
		sbAreaError.show();
	}	// END of showAreaSnackbar //
	
	// show Snackbar reflecting foreground/background marker switch //
		private void showMarkerSwitchSnackbar(){
			Snackbar sbBackgroundSwitch = Snackbar.make(cvSnackBar, "", Snackbar.LENGTH_LONG);
			
			snackBarView = sbBackgroundSwitch.getView();
			snackBarView.setBackgroundResource(R.drawable.rounded_corners);
			
			TextView tv = (TextView) snackBarView.findViewById(R.id.snackbar_text);
			tv.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
			
			if (!markForeground) {
				tv.setText("Keep marked image spots");
				tv.setTextColor(Color.BLACK);
			} else {
				tv.setText("Mark background for removal");
				tv.setTextColor(Color.parseColor("#438445"));
			}			
			sbBackgroundSwitch.show();
		}	// END of showMarkerSwitchSnackbar //
		
		/** used to save the mask image drawn on the drawing pane to a file
		 * for use in the next API call ***/
		private void saveMaskShot() {
			Log.d(TouchUpFragment.LOG_TAG, "inside saveMaskShot");
			// The mask rendering must be on the pane before the drawing cache is taken, or the
			// file would hold the marked photo view.
			setMaskImage();	// show the mask image, hide the original subject //
			
			ivDrawingPane.setDrawingCacheEnabled(true);
			
			Bitmap tempBitmap = ivDrawingPane.getDrawingCache();
			// create from mask bitmap //
			String finalShot = BitmapUtils.createImageFileFromBitmap(tempBitmap);
			// The file is written before the cache is turned off, since turning it off releases
			// the cached bitmap.
			ivDrawingPane.setDrawingCacheEnabled(false);
			Log.d("save current shot", "path: " + finalShot);

			Log.d("save current shot", "saving to activity");
			// set the mask image //
			hostActivity.setMaskFile(finalShot);
		}	// END of saveMaskShot //

		// used to display just drawing pane in front of subject //
		public void setMaskImage() {
			pathSize = paths.size();
			int currentColor = drawPaint.getColor();	// keep the active marker color //
			// Fills the whole pane, replacing the transparent areas and every drawn stroke.
			canvasDrawingPane.drawColor(Color.DKGRAY);	// hide subject on bottom layer //
			ivDrawingPane.invalidate();	// prepare to continue drawing //
			// loop through the past paths, redo in order, background strokes in black //
			for (int i=0; i < pathSize; i++) {	
				Log.d(TouchUpFragment.LOG_TAG, "in for loop: " + i);
				drawPaint.setColor(pathColors.get(i));
				// Only strokes whose color matches the background marker color exactly are drawn
				// black. White foreground strokes stay white on the gray fill.
				if (drawPaint.getColor() == Color.parseColor("#438445")) {
					drawPaint.setColor(Color.BLACK);
				}
				canvasDrawingPane.drawPath(paths.get(i), drawPaint);
			}	// END for loop //	
			drawPaint.setColor(currentColor);
		}	// END of setMaskImage //
	
	// change the brush color to the background marker color //
	private void setBackgroundMarker(){
		// This color must match the one setMaskImage compares against and the one used for the
		// switch message.
		drawPaint.setColor(Color.parseColor("#438445"));
	}
	
	private void setForegroundMarker(){
		drawPaint.setColor(Color.WHITE);
	}
	
	/**
	 * Holds a touch point already projected into bitmap coordinates.
	 */
	class projectPt {
		int x, y;
		projectPt(int tx, int ty) {
			x = tx;
			y = ty;		
		}   
	}	// END of projectPt class //
	
}	// END of 3rd Fragment Class //

package com.welrorel.touchpad;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.view.View;

import com.welrorel.R;

/**
 * Used to show the mouse pointer by Canvas.
 */
public class MousePointerView extends View
{

	private Bitmap mBitmap;
	private float mPositionX;
	private float mPositionY;
	
	public MousePointerView(Context context)
	{
		super(context);
		mBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.mouse_pointer);
	}

	/**
	 * This only stores the position. The view is redrawn only when it is invalidated.
	 */
	public void setPositionXY(float x, float y)
	{
		this.mPositionX = x;
		this.mPositionY = y;
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		super.onDraw(canvas);

		// The position is the bitmap's top-left corner.
		canvas.drawBitmap(mBitmap, mPositionX, mPositionY, null);
	}

}

/*
 * A TextView that draws a strikethrough across its first text line in the current text color.
 */
package com.calravia.widget;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.TextView;

public class DeleteLineTextView extends TextView {
	private Paint mDeleteLinePaint=new Paint();
	
	public DeleteLineTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		float density = getResources().getDisplayMetrics().density;
		// Converts one dp to whole pixels, rounded; for example, density 1.5 gives (int)(2.0) = 2
		// px.
		int strokeWidth= (int) (1*density+0.5F);
		mDeleteLinePaint.setStrokeWidth(strokeWidth);
		mDeleteLinePaint.setColor(getCurrentTextColor());
	}
	
	@Override
	public void setTextColor(int color) {
		super.setTextColor(color);
		// The check covers calls made during the super constructor, before the field initializer
		// has created the paint.
		if(mDeleteLinePaint != null){
			mDeleteLinePaint.setColor(getCurrentTextColor());
		}
	}
	
	@Override
	public void setTextColor(ColorStateList colors) {
		super.setTextColor(colors);
		if(mDeleteLinePaint != null){
			mDeleteLinePaint.setColor(getCurrentTextColor());
		}
	}
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int centerY = getHeight()/2;
		float lineWidth = getLayout().getLineWidth(0);//只画一行的删除线
		canvas.drawLine(0, centerY, lineWidth, centerY, mDeleteLinePaint);
	}
}

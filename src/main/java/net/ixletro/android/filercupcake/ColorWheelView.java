package net.ixletro.android.filercupcake;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.SweepGradient;
import android.view.MotionEvent;
import android.view.View;

/**
 * A fixed 200x200 wheel. Touching the ring sets the centre colour; a press that starts in the
 * centre disc and is released inside it reports that colour.
 */
class ColorWheelView extends View
{
	private ColorSelectedListener listener;
    private final int[] gradientColors;
	private Paint ringPaint, centerPaint;
    private boolean dragging;
    private boolean inCircle;
    
	ColorWheelView(Context context, ColorSelectedListener listener, int initialColor)
	{

		super(context);
		
		this.listener = listener;
		
		// Setup the colors which are need to make the gradient circle
        gradientColors = new int[] {0xFFFFFF00, 0xFFFF0000, 0xFF00FF00, 0xFF000000,
            0xFF0000FF, 0xFFFFFFFF }; 
        
        // This is the sweep gradient which must respect the previous gradient colors 
        SweepGradient sweepGradient = new SweepGradient(0, 0, gradientColors, null);
        
        // Setup the gradient style to make it working as a Color-Ring 
        ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        ringPaint.setShader(sweepGradient);
        ringPaint.setStyle(Paint.Style.STROKE);
        ringPaint.setStrokeWidth(32);
        
        // This designs the inner fill
        centerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        centerPaint.setColor(initialColor);
        centerPaint.setStrokeWidth(5);
	}
	
    // This determines the color gradient at a given point 
    // The start and end colors are interpolated linearly
    private int interpolateColor(final int[] of_colors, final float unit)
    {
        if (unit <= 0) return of_colors[0]; 
        if (unit >= 1) return of_colors[of_colors.length - 1];
    
        // Six colours give five segments: unit 0.3 gives p 1.5, halfway between colours 1 and 2.
        float p = unit * (of_colors.length - 1);
        int i = (int)p;
        p -= i;
    
        // now p is just the fractional part [0...1) and i is the index
        final int c0 = of_colors[i];
        final int c1 = of_colors[i + 1];
    
        final int a = interpolateChannel(Color.alpha(c0), Color.alpha(c1), p);
        final int r = interpolateChannel(Color.red(c0), Color.red(c1), p);
        final int g = interpolateChannel(Color.green(c0), Color.green(c1), p);
        final int b = interpolateChannel(Color.blue(c0), Color.blue(c1), p);
    
        return Color.argb(a, r, g, b);
    }
    
    private int interpolateChannel(final int c0, final int c1, final float p)
    {
        return Math.round((c1 - c0) * p) + c0;
    }
	
    @Override 
    protected void onDraw(Canvas canvas) 
    {
        // The stroke straddles the path, so a radius of 84 keeps the 32 px ring inside the 200 px
        // view.
        float r = 100 - ringPaint.getStrokeWidth() * 0.5f;
        
        // Translate the origin to be inside the ring surface (the center position)
        canvas.translate(100, 100);
        
        // Define the rectangle in which to paint - values = (0 - increment):(0 + increment)
        RectF rect = new RectF(-r, -r, r, r);
        // Paint the Ring
        canvas.drawOval(rect, ringPaint);
        // Paint the fill
        canvas.drawCircle(0, 0, 32, centerPaint);
                
        // draw stroke around fill to show selected color
        if (dragging)
        {
        	int col = centerPaint.getColor();
        	// draw circle around
            centerPaint.setStyle(Paint.Style.STROKE);
            // The outline is opaque while the finger is over the disc and half-transparent when
            // releasing would cancel.
            if (inCircle)
            	centerPaint.setAlpha(0xff);
            else
            	centerPaint.setAlpha(0x80);
        	canvas.drawCircle(0, 0, 32 + centerPaint.getStrokeWidth(), centerPaint);
        	// restore
            centerPaint.setStyle(Paint.Style.FILL);
        	// setAlpha changed the colour's alpha, so restoring the saved colour restores the
        	// alpha too.
        	centerPaint.setColor(col);
        }
         
    } 

    @Override 
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) 
    { 
        // Fixed size, so set accordingly
    	setMeasuredDimension(200, 200); 
    }
            
    // Handle touch events  
    @Override 
    public boolean onTouchEvent(MotionEvent event) 
    { 
        // Coordinates are relative to the wheel centre at (100, 100), matching the translate in
        // onDraw.
        float x = event.getX() - 100;
        float y = event.getY() - 100;

        // x^2 + y^2 < r^2 
        
        boolean inside = (Math.sqrt(x*x + y*y) <= 32);
        
        switch (event.getAction()) 
        { 
            case MotionEvent.ACTION_DOWN:
            	
            	// A press outside the disc falls through and picks from the ring.
            	dragging = inside;
                if (dragging)
                {
                	inCircle = true;
                	invalidate();
                	break;
                }
                // touching the ring picks a colour just like moving over it
            
            case MotionEvent.ACTION_MOVE:
            	
                if (dragging)
                {
                	if (inCircle != inside)
                	{
                		inCircle = inside;
                    	invalidate();
                	}
                }
                else
                {
                	// atan2 gives -PI..PI with y pointing down. Dividing by 2 PI and wrapping
                	// negatives gives 0..1 clockwise from 3 o'clock, the direction the sweep
                	// gradient runs. Straight down gives 0.25.
                	float angle = (float) Math.atan2(y, x);
                	
                    // need to turn angle [-PI ... PI] into unit [0....1]
                    float unit = angle / 6.283185f;
                    
                    if (unit < 0) 
                    {
                        unit += 1;
                    }

                     centerPaint.setColor(interpolateColor(gradientColors, unit));
                     
                     invalidate(); 
                }
                break; 
            
            case MotionEvent.ACTION_UP:
            	
            	if (dragging)
            	{
                	// Releasing outside the disc ends the drag without reporting.
                	if (inside)
                        listener.onColorSelected(ColorPickerDialog.dialogId, centerPaint.getColor());

                	dragging = false;
                	
                	invalidate();
            	}
            	
                break;
        }
         
        return true;
    } 
	
}

package net.synero.android.lib.gfx.draw;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;

/**
 * Draws into one Bitmap through its own Canvas. Outline, arc and round-rect calls style a copy of
 * the shared paint, so the shared paint keeps its style and antialias setting.
 */
public final class Graphics {

    private TextPaint font;
    
    private boolean active=false;
    
    private Bitmap bitmap;
    private Canvas canvas;
    private Paint paint;
    
    private int translateX;
    private int translateY;
    
    private Rect srcRect=new Rect();
    private Rect dstRect=new Rect();
    
	public Graphics(Bitmap bitmap){
		this.bitmap=bitmap;
		this.canvas=new Canvas(bitmap);
		this.paint=new Paint();
		this.setFont(TextPaint.createDefault());
	}
	/**
	 * After dispose, every drawing method throws NullPointerException on the nulled canvas or
	 * paint.
	 */
	public final void dispose(){
		bitmap=null;
		canvas=null;
		paint=null;
		font=null;
	}
	public final void setColor(int c){
		paint.setColor(c);
	}
	/**
	 * Fills the specified rectangle with the current rendering color.
	 * 
	 * @param x
	 *            the x coordinate of the rectangle to be filled
	 * @param y
	 *            the y coordinate of the rectangle to be filled
	 * @param width
	 *            the width of the rectangle to be filled
	 * @param height
	 *            the height of the rectangle to be filled
	 */
	public final void fillRect(int x, int y, int width, int height) {
		// width and height are added to the corner, so (10, 20, 30, 40) fills x 10..40 and y
		// 20..60.
		canvas.drawRect(x, y, x + width, y + height, paint);
	}
	public final void fillRoundRect(int x, int y, int width,
			int height, int xa, int ya) {
		Paint arcPaint = new Paint(paint);
		arcPaint.setStyle(Paint.Style.FILL_AND_STROKE);
		arcPaint.setAntiAlias(true);
		canvas.drawRoundRect(new RectF(x, y, x + width, y + height),
				xa, ya, arcPaint);
	}
	
	
	public final void drawString(String s,int x,int y){
		// Left alignment is set on the shared paint and stays set for later calls.
		paint.setTextAlign(Paint.Align.LEFT);
        canvas.save();
		
        // coordinates are negated to match the flipped canvas
        canvas.scale(-1,-1);
        // The scale maps local (a, b) to device (-a, -b). With textSize 20, descent 5 and y 100,
        // the local baseline is at -85 and lands at device y 85, with the text turned 180 degrees.
        // restore then undoes the flip for later draws.
        canvas.drawText(s, x * -1.0f, paint.getTextSize()-paint.descent() + y * -1.0f, paint);
        canvas.restore();

	}
	/**
	 * An existing paint takes only the typeface and underline flag from font, so its color, size
	 * and alignment are kept. Without a paint, a full copy with antialiasing is made.
	 */
	public final void setFont(TextPaint font){
		Paint paint = font.getPaint();
		if(this.paint != null){
			this.paint.setTypeface(paint.getTypeface());
			this.paint.setUnderlineText(paint.isUnderlineText());
		}else{
			this.paint = new Paint(paint);
			this.paint.setAntiAlias(true);
		}
		this.font = font;

	}
	/**
	 * Bit 8 shifts left by the full width and bit 1 by half. Bit 32 shifts up by the full height
	 * and bit 2 by half. 8 wins over 1 and 32 over 2, so a 50-wide image with bit 1 at x 100
	 * starts at 75.
	 */
	public final void drawImage(Image src,int x,int y,int anchor){
		if((anchor&8)!=0){
			x-=src.getWidth();
		}else
			if((anchor&1)!=0){
				x-=src.getWidth()>>1;
			}
		
		if((anchor&32)!=0){
			y-=src.getHeight();
		}else
			if((anchor&2)!=0){
				y-=src.getHeight()>>1;
			}
			// The whole bitmap is drawn into a rectangle of the Image's cached size.
			Rect dst=new Rect(x,y,(x + src.getWidth() ),(y+src.getHeight() ) );
			canvas.drawBitmap(src.getBitmap(),null,dst,null);
	}
	public final void drawImageRegion(Image src, int x, int y, int width,
			int height, int dx, int dy) {
		
		// srcRect and dstRect are fields reused by every call rather than allocated per call. The
		// region is copied at 1:1 size.
		srcRect.left=x;
		srcRect.top=y;
		srcRect.right=srcRect.left+width;
		srcRect.bottom=srcRect.top+height;
		dstRect.left=dx;
		dstRect.top=dy;
		dstRect.right=dstRect.left+width;
		dstRect.bottom=dstRect.top+height;
		
		canvas.drawBitmap(src.getBitmap(), srcRect, dstRect, null);
	}
	/**
	 * The new Canvas drops any state saved by setClip, along with its clip and translation.
	 */
	public final void reset() {
		
		paint = new Paint();
		this.setFont(TextPaint.createDefault());
		
		canvas=new Canvas(bitmap);
		
	}
	public final void drawImageScaled(Image src, int width, int height,
			int dx, int dy, int dw, int dh) {
		
		// The source always starts at the bitmap's top-left corner, and that width x height block
		// is stretched into dw x dh.
		srcRect.left=0;
		srcRect.top=0;
		srcRect.right=srcRect.left+width;
		srcRect.bottom=srcRect.top+height;
		
		dstRect.left=dx;
		dstRect.top=dy;
		dstRect.right=dstRect.left+dw;
		dstRect.bottom=dstRect.top+dh;
		
		canvas.drawBitmap(src.getBitmap(), srcRect, dstRect, null);
		
	}
	/**
	 * Draws a line.
	 * 
	 * @param x
	 *            x1 coordinate of the start of the line
	 * @param y
	 *            y1 coordinate of the start of the line
	 * @param x2
	 *            x2 coordinate of the end of the line
	 * @param y2
	 *            y2 coordinate of the end of the line
	 */
	public final void drawLine(int x, int y, int x2,
			int y2) {
		Paint arcPaint = new Paint(paint);
		arcPaint.setStyle(Paint.Style.STROKE);
		arcPaint.setAntiAlias(true);
		canvas.drawLine(x, y, x2, y2, arcPaint);
	}
	

	public final void drawTriangles(int x, int y, int x2, int y2,int x3,int y3) {
		

		float[] verts =new float[]{x,y,x2,y2,x3,y3};
		int cc=paint.getColor();
		int colors[] = new int[] {cc,cc,cc, 0xFF0000, 0xFF0000, 0xFF0000  };
		canvas.drawVertices(Canvas.VertexMode.TRIANGLES, verts.length, verts,
                0,null,0, colors,0, null,0,0, new Paint());
	}

	public final Bitmap getBitmap(){
		return bitmap;
	}
	
	public final void drawRect(int x, int y, int width,
			int height) {
		Paint arcPaint = new Paint(paint);
		arcPaint.setStyle(Paint.Style.STROKE);
		arcPaint.setAntiAlias(true);
		
		canvas.drawRect(x, y, x + width, y + height, arcPaint);
		
	}

	public final Canvas getCanvas(){
		return canvas;
	}
	/**
	 * restore undoes the save made by the previous setClip, so clips replace rather than nest. On
	 * the first call there is nothing to restore and Canvas throws IllegalStateException, which is
	 * ignored.
	 */
	public final void setClip(int x, int y, int width, int height) {
		try{
		      canvas.restore(); // restore the previous clip, if any
		}catch(IllegalStateException e){
		}
		canvas.save(); // save the current state
		canvas.translate(translateX,translateY); // apply translation
        canvas.clipRect(x, y, x + width, y + height); // apply clip
	}
	
	/**
	 * Fills the arc bounded by the specified rectangle with the current color.
	 * 
	 * @param x
	 *            the x coordinate of the rectangle bounding the arc to be
	 *            filled
	 * @param y
	 *            the y coordinate of the rectangle bounding the arc to be
	 *            filled
	 * @param width
	 *            the width of the rectangle bounding the arc to be filled
	 * @param height
	 *            the height of the rectangle bounding the arc to be filled
	 */
	public final void fillArc(int x, int y, int width,int height) {

		Paint arcPaint = new Paint(paint);
		arcPaint.setStyle(Paint.Style.FILL_AND_STROKE);
		arcPaint.setAntiAlias(true);
		
		// A 360-degree sweep with the centre included fills the whole oval inscribed in the
		// rectangle.
		canvas.drawArc(new RectF(x, y, x + width, y + height), 0,
					360.0f, true, arcPaint);


	}
	
}

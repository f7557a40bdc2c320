// Stand-in for the AdMob ad service (outside code): a view that shows a plain banner and tells
// its listener a banner was received for each request. It fetches nothing.
package com.google.ads;

import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

public final class AdView extends View {
	private final g size;
	private final Paint paint = new Paint();
	private c_2 listener;
	private boolean loading;

	public AdView(Activity activity, g size, String publisherId) {
		super(activity);
		this.size = size;
		paint.setColor(Color.WHITE);
		paint.setTextAlign(Paint.Align.CENTER);
	}

	/** sets the listener */
	public final void a(c_2 listener) {
		this.listener = listener;
	}

	/** asks for a banner; the listener hears of it on the main thread */
	public final void a(d request) {
		loading = true;
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				loading = false;
				if (listener != null) {
					listener.a();
				}
			}
		});
	}

	/** whether a request is still on its way */
	public final boolean b() {
		return loading;
	}

	/** destroys the banner */
	public final void a() {
		listener = null;
	}

	@Override
	protected void onMeasure(int widthSpec, int heightSpec) {
		float density = getResources().getDisplayMetrics().density;
		setMeasuredDimension((int) (size.width * density), (int) (size.height * density));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		canvas.drawColor(0xFF3A5FCD);
		paint.setTextSize(getHeight() / 2f);
		canvas.drawText("AD", getWidth() / 2f, getHeight() * 0.7f, paint);
	}
}

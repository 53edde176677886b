/*
 * TextView that loads the Oswald-Regular font from the app's assets in every constructor and
 * applies it, so instances built in code or inflated from layouts show that font.
 */
package com.dalderex.dalderex.objects;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

/*
 * TextView-Objekt mit guter oswald-Schriftart
 */
public class QRTextView extends TextView {
	
	
	/*
	 * Constructor
	 */
	public QRTextView(Context _context, AttributeSet _attributes, int _defstyle) {
		super(_context, _attributes, _defstyle);
        init();
	}
	
	
	public QRTextView(Context _context, AttributeSet _attributes) {
		super(_context, _attributes);
        init();
	}
	
	
	public QRTextView(Context _context) {
		super(_context);
        init();
	}
	
	
	/*
	 * setzt sofort die Schriftart
	 */
	private void init() {
		// Skipped in layout editors, where the asset font is not loaded.
		if(!isInEditMode()) {
			Typeface oswald = Typeface.createFromAsset(getContext().getAssets(), "fonts/Oswald-Regular.ttf");
			setTypeface(oswald);
		}
	}
	
	
}

/*
 * Plain holder of public references to four text views and one image view, set and read by
 * callers.
 */
package cn.cymevik.xy2.util;

import android.widget.ImageView;
import android.widget.TextView;

public class ViewHolder {

	public TextView contentText;
	public TextView timeText;
	public TextView sourceText;
	public ImageView logoImage;
	public TextView extraText;
	
}

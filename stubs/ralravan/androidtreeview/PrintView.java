// Stand-in for the maker's tree view library (not served): the row icon view, the served Print library's PrintView.
package ralravan.androidtreeview;

import android.content.Context;
import android.util.AttributeSet;

public class PrintView extends com.github.johnkil.print.PrintView
{
	public PrintView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}
}

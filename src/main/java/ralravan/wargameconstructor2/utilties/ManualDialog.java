package ralravan.wargameconstructor2.utilties;

import android.app.Dialog;
import android.content.Context;
import android.view.Window;
import android.webkit.WebView;

/**
 * Shows an HTML page, such as an asset under file:///android_asset/. Back closes it.
 */
public class ManualDialog extends Dialog
{
	public ManualDialog(Context context, String url)
	{
		super(context);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		WebView webView = new WebView(context);
		webView.loadUrl(url);
		setContentView(webView);
		setCanceledOnTouchOutside(true);
	}
}

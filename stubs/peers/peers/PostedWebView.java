// Stand-in for the phone's WebView engine (not the product): Robolectric renders no pages, so postUrl
// only records the URL and body a page was posted with. Use with @Config(shadows = PostedWebView.class).
package peers;

import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

@Implements(WebView.class)
public class PostedWebView extends ShadowWebView {

	public String url;
	public String body;

	@Implementation
	protected void postUrl(String url, byte[] postData) {
		this.url = url;
		this.body = new String(postData);
	}
}

/*
 * Opens the portal in a WebView with JavaScript enabled. It logs in through a URL built from the
 * "GOL" preferences (URL, mail, password), the session company id, the "idCliente" extra and the
 * screen width. Its WebViewClient hides the progress bar once a page finishes. Any link containing
 * "Mappa" is sent to an outside viewer through the login page, with the target passed as
 * urlRedirect.
 */
package app.outlink.gol;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.view.Display;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

public class WebViewActivity extends GOLActivity {
	WebView myWebView;
	int idCliente;
	String urlGOL;
	String user;
	String password;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		
		super.onCreate(savedInstanceState);
		WebView wv=new WebView(this);
		setContentView(R.layout.activity_web_view);
		
		myWebView = (WebView) findViewById(R.id.webView);
		idCliente = getIntent().getIntExtra("idCliente", 0);
		myWebView.getSettings().setJavaScriptEnabled(true);
		SharedPreferences prefs = getSharedPreferences("GOL", MODE_PRIVATE);;
		// Used as the base address only when no "URL" preference is stored; mail and password
		// default to empty strings.
		urlGOL=prefs.getString("URL", "https://www.portale.example");
		user=prefs.getString("mail", "");
		password=prefs.getString("password", "");
		
		// The screen width in pixels goes into the login URL as the width parameter.
		Display display = this.getWindowManager().getDefaultDisplay();
		Point size = new Point();
		display.getSize(size);
		int width = size.x;
	
		
		
		
		String urlLogin=urlGOL+"/Login.aspx?idDitta="+
		Sessione.getIdDitta()+"&user="+Uri.encode(user)+
		"&psw="+Utility.getMd5Hash(password)+
		"&idAnagrafica="+idCliente+
		"&width="+width;
		myWebView.loadUrl(urlLogin);

        // The client is set right after loadUrl, and its callbacks handle that first load and
        // every later one.
        myWebView.setWebViewClient(new WebViewClient() {
        	
        	
        	@Override
        	public void onPageStarted(WebView view, String url, Bitmap favicon) {
        		super.onPageStarted(view, url, favicon);
        	}
        	
        	@Override
        	public void onPageFinished(WebView view, String url) {
        		// The bar is hidden after each finished page and is never shown again, since
        		// onPageStarted only calls super.
        		ProgressBar pb=(ProgressBar)findViewById(R.id.progressBar1);
        		pb.setVisibility(View.GONE);
        		
        		super.onPageFinished(view, url);
        	}
        	@Override
        	public void onLoadResource(WebView view, String url) {
        		super.onLoadResource(view, url);
        	}
        	
        	@Override
        	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		
        		String encodeUrl=url;
        		
        		// Any URL containing "Mappa" stops loading in the WebView and opens outside
        		// through ACTION_VIEW; returning true keeps the WebView from loading it.
        		if(url.contains("Mappa")){
					myWebView.stopLoading();
					// la & spezzerebbe il parametro urlRedirect
					encodeUrl=url.replace("&", "[e]");
        	
        			Uri path=Uri.parse(urlGOL+
        					"/Login.aspx?idDitta="+
        					Sessione.getIdDitta()+"&user="+Uri.encode(user)+
        					"&psw="+Utility.getMd5Hash(password)+
				"&urlRedirect="+encodeUrl);
        			Intent i= new Intent(Intent.ACTION_VIEW,path);
        			
        			startActivity(i);
        			return true;
        	
        	
        			}
        			// Any other URL gets the default handling; encodeUrl still equals url on this
        			// path.
        			return super.shouldOverrideUrlLoading(view, encodeUrl);
        	}

        });
		
		myWebView.getSettings().setBuiltInZoomControls(true);
		
	}
}

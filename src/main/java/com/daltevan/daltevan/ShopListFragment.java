/*
 * Hosts a JavaScript-enabled WebView on the shop page, and every link loads inside that same
 * WebView. canGoBack and clickGoBack let the host route the back key through the page history.
 * Both need onCreateView to have run first, since webView is set only there.
 */
package com.daltevan.daltevan;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class ShopListFragment extends Fragment {

    private WebView webView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.shop_list, null);

        webView = (WebView) view.findViewById(R.id.shop_webview);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                view.loadUrl(url);
                return true;
            }
        });
        webView.loadUrl("http://www.unboxing.example/shop/");

        return view;
    }

    public boolean canGoBack() {
        return webView.canGoBack();
    }

    public void clickGoBack() {
        webView.goBack();
    }
}

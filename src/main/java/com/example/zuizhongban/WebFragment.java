/*
 * Builds a WebView in code instead of from a layout and returns it as the fragment's whole view.
 * It loads a fixed page whose scheme, host and port can be swapped through MyApplication.server.
 */
package com.example.zuizhongban;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.fragment.app.Fragment;

/**
 * 网页标签页：显示页面服务器的 index.html
 */
public class WebFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        WebView webView = new WebView(getContext());
        // Pages that rely on scripts need this; without it they render only their static markup.
        webView.getSettings().setJavaScriptEnabled(true);
        // 页面内的链接在本WebView中打开
        webView.setWebViewClient(new WebViewClient());
        webView.loadUrl(MyApplication.server("http://203.0.113.10:9082/index.html"));
        return webView;
    }
}

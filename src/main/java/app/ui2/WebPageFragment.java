/*
 * Shows a web page under a toolbar with a back button and a title, with a progress bar shown while
 * each page loads. newInstance builds the argument Bundle, putting the title under naviTitle and
 * the address under url, and onCreate reads both back. Without arguments, the default terms
 * address loads and the title stays null. onCreateView inflates rootView, onViewCreated sizes the
 * views through screenUtil from the base class and starts loading, and the back button asks the
 * activity, cast to NavigationHost, to go back.
 */
package app.ui2;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import app.base.NavigationHost;
import app.base.WebBaseFragment;
import app.util.ElevationHelper;
import app.util.Logger;

import com.wt.vote.R;

public class WebPageFragment extends WebBaseFragment implements View.OnClickListener {
    public NavigationHost host;
    public View rootView;
    /**
     * This page is loaded only when the fragment has no arguments.
     */
    public String url = "http://www.terms.example/terms/user.htm";
    public String title;
    public ProgressBar progressBar;

    /**
     * Returns only the arguments Bundle, not a fragment. onCreate expects to find it as the
     * fragment's arguments.
     */
    public static Bundle newInstance(String title, String url) {
        Bundle args = new Bundle();
        args.putString("naviTitle", title);
        args.putString("url", url);
        return args;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // rootView is assigned in onCreateView, which runs before this method.
        Toolbar toolbar = rootView.findViewById(R.id.toolbar);
        screenUtil.setViewSize(toolbar, -1, 110);
        ElevationHelper elevationHelper = new ElevationHelper(screenUtil.getScreenWidth());
        elevationHelper.applyElevationAlt(toolbar);
        Button backBt = rootView.findViewById(R.id.back);
        screenUtil.setDrawableBackground(requireContext(), backBt, R.drawable.ic_back);
        screenUtil.setViewSize(backBt, 72, 72);
        screenUtil.setMarginsScaled(backBt, 32, -1, 32, -1);
        backBt.setOnClickListener(this);
        TextView titleView = rootView.findViewById(R.id.title);
        screenUtil.setScaledTextSize(titleView, 36f);
        WebView webView = rootView.findViewById(R.id.web);
        screenUtil.setMarginsScaled(webView, 32, -1, 32, -1);
        progressBar = rootView.findViewById(R.id.progress);
        screenUtil.setViewSize(progressBar, 100, 100);
        titleView.setText(title);
        WebSettings settings = webView.getSettings();
        settings.setBuiltInZoomControls(true);
        // The client toggles progressBar, so the bar has to be assigned above before loading
        // starts.
        webView.setWebViewClient(new PageWebViewClient());
        webView.loadUrl(url);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.back) {
            host.goBack();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            title = getArguments().getString("naviTitle");
            url = getArguments().getString("url");
        }
        // Unless host was assigned before onCreate, the activity must implement NavigationHost, or
        // this cast throws ClassCastException.
        if (host == null) {
            host = ((NavigationHost) getActivity());
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_web, container, false);
        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    public class PageWebViewClient extends WebViewClient {

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            progressBar.setVisibility(View.VISIBLE);
            super.onPageStarted(view, url, favicon);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // WebViewClient's default returns false, which lets the WebView load the link itself.
            // If the result were true, the fragment's own url would be reloaded instead.
            boolean result = super.shouldOverrideUrlLoading(view, url);
            Logger.log("adapter", "result===" + result);
            if (result) {
                view.loadUrl(WebPageFragment.this.url);
            }
            return result;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            // The bar hides on every finished page, including a reload of the fragment's own url.
            progressBar.setVisibility(View.GONE);
            super.onPageFinished(view, url);
        }
    }
}

/*
 * Shows a page in a WebView with JavaScript enabled. The URL comes from the "url" argument, links
 * open inside the same view, and the page title is copied into the title text view. Creating the
 * view sets the static visible flag and raises UserInfo.backStackCount; the back button lowers the
 * count again and pops the back stack, while onDestroyView clears the flag and destroys the
 * WebView. The back button starts hidden and is shown by a task given to DelayedTasks.
 */
package net.belbefen.free.ui.vpn.web;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.plus.vpn.free.R;

import net.belbefen.free.ui.vpn.UserInfo;
import net.belbefen.free.util.DelayedTasks;
import net.belbefen.free.util.JsonConfig;

public class WebViewFragment extends Fragment {

    /**
     * True only between onCreateView and onDestroyView; other classes can read it through the
     * static field.
     */
    public static boolean visible = false;
    LinearLayout rootLayout;
    ImageButton backButton;
    JsonConfig helper;
    ProgressBar progressBar;
    TextView titleView;
    WebView webView;

    @Override
    public final void onDestroyView() {
        visible = false;
        // The WebView is destroyed along with the view; the next onCreateView finds and configures
        // a new one.
        webView.destroy();
        super.onDestroyView();
    }

    @Override
    public final View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        visible = true;
        UserInfo.backStackCount++;
        final View view = inflater.inflate(R.layout.webview, container, false);
        progressBar = view.findViewById(R.id.progress_bar_webview);
        progressBar.setVisibility(View.GONE);
        titleView = view.findViewById(R.id.title);
        rootLayout = view.findViewById(R.id.layout_root_webview);

        helper = new JsonConfig();
        // Callers must supply an arguments bundle with a "url" entry; without arguments,
        // getArguments returns null and this line throws.
        final String url = getArguments().getString("url");

        webView = view.findViewById(R.id.webview);
        webView.setVisibility(View.VISIBLE);

        webView.getSettings().setJavaScriptEnabled(true);
        final WebChromeHandler chromeHandler = new WebChromeHandler(getActivity());
        webView.setWebChromeClient(chromeHandler);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public final boolean shouldOverrideUrlLoading(final WebView view, final String url) {
                view.loadUrl(url);
                // The URL is loaded here, and returning true keeps the WebView from loading it a
                // second time; navigation stays inside this view.
                return true;
            }
        });
        webView.setWebChromeClient(new WebChromeHandler(getActivity()));
        backButton = view.findViewById(R.id.backBtn);
        backButton.setOnClickListener(v -> {
            UserInfo.backStackCount--;
            final FragmentManager manager = getActivity().getSupportFragmentManager();
            // pop the topmost back stack entry
            manager.popBackStack();
        });
        backButton.setVisibility(View.INVISIBLE);
        webView.loadUrl(url);
        // show the back button after a delay
        final Runnable showButton = () -> backButton.setVisibility(View.VISIBLE);
        // The runnable and 4000L are passed to DelayedTasks.DelayedTask, and the button stays
        // invisible until that task runs showButton.
        new DelayedTasks.DelayedTask(showButton, 4000L);

        return view;
    }

    /**
     * This is an inner, non-static class so that onReceivedTitle can write to the enclosing
     * fragment's titleView.
     */
    public final class WebChromeHandler extends WebChromeClient {

        private final Activity activity;

        public WebChromeHandler(final Activity activity) {
            this.activity = activity;
        }

        @Override
        public final void onProgressChanged(final WebView view, final int newProgress) {
            super.onProgressChanged(view, newProgress);
        }

        @Override
        public final void onReceivedTitle(WebView view, String title) {
            titleView.setText(title);
            super.onReceivedTitle(view, title);
        }

    }
}

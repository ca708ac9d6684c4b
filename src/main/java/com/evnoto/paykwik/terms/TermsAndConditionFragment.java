package com.evnoto.paykwik.terms;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import com.evnoto.paykwik.APIConstant;
import com.evnoto.paykwik.MainActivity;
import com.evnoto.paykwik.R;
import com.evnoto.paykwik.home.HomeFragment;

/**
 * Shows the terms page, hosted in MainActivity's container_body. Back returns to home.
 */
public class TermsAndConditionFragment extends Fragment {

    public TermsAndConditionFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_terms, container, false);

        final LinearLayout linearLayoutLoading = (LinearLayout) rootView.findViewById(R.id.linearLayoutLoading);

        // Loaded as RegistrationActivity does: links open in the same view, and the loading panel
        // hides when the page finishes or fails.
        WebView webView = (WebView) rootView.findViewById(R.id.webView);
        webView.loadUrl(APIConstant.API_TERMS_AND_CONDITION);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                view.loadUrl(url);
                return true;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                linearLayoutLoading.setVisibility(View.GONE);
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
                linearLayoutLoading.setVisibility(View.GONE);
            }
        });

        // The web view usually holds the focus, so it forwards back as well as the root view.
        View.OnKeyListener backListener = new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK) {
                    onBackPressed();
                }
                return false;
            }
        };
        rootView.setFocusableInTouchMode(true);
        rootView.requestFocus();
        rootView.setOnKeyListener(backListener);
        webView.setOnKeyListener(backListener);

        return rootView;
    }

    /**
     * Clearing selectedItem keeps MainActivity.onBackPressed from treating the next back press as
     * an exit request.
     */
    private void onBackPressed() {
        FragmentTransaction fragmentTransaction = getActivity().getSupportFragmentManager().beginTransaction();
        fragmentTransaction.replace(R.id.container_body, new HomeFragment());
        fragmentTransaction.commit();
        MainActivity.setActionbarTitle(getString(R.string.nav_item_home));
        MainActivity.selectedItem = -1;
    }
}

/*
 * Default loading view that WebAppView places over its web view until a page finishes. It inflates
 * load_web_app and reacts to the three WebAppLoadingView callbacks. A load start shows the
 * spinner, clears the text and hides the network button. Completion hides the spinner and shows a
 * completion message. A failure hides the spinner and chooses the message by reason, and only
 * NO_NETWORK reveals the button that opens the wireless settings.
 */
package com.calrorel.preact;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.jakewharton.rxbinding2.view.RxView;

/**
 * This is the default view that is shown until the web app is loaded.
 * You can customize this view with the WebAppView::setLoadingView
 * method.  Call this when the view is created / added to the UI.
 */
public class DefaultWebAppLoadingView  extends FrameLayout implements WebAppView.WebAppLoadingView
{
    private TextView mMessageTextView;
    private ProgressBar mProgressBar;
    private Button mNetworkButton;
    public DefaultWebAppLoadingView(@NonNull Context context)
    {
        super(context);
        initView();
    }
    public DefaultWebAppLoadingView(@NonNull Context context, @Nullable AttributeSet attrs)
    {
        super(context, attrs);
        initView();
    }
    public DefaultWebAppLoadingView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
        initView();
    }
    /**
     * Every constructor calls this. attachToRoot is true, so the inflated layout becomes this
     * frame's children and findViewById below can find them.
     */
    private void initView()
    {
        final LayoutInflater inflater = (LayoutInflater)getContext().getSystemService( Context.LAYOUT_INFLATER_SERVICE );
        assert(inflater != null);
        inflater.inflate(R.layout.load_web_app, this, true);
        mMessageTextView = findViewById(R.id.message_txt);
        mProgressBar = findViewById(R.id.progress);
        mNetworkButton = findViewById(R.id.network_button);
        // A tap opens the system wireless settings in a new task. If that fails,
        // showNetworkSettings ignores the error.
        RxView.clicks(mNetworkButton).subscribe(e -> WebAppView.showNetworkSettings(getContext()));
        // The button stays hidden until a NO_NETWORK failure is reported.
        mNetworkButton.setVisibility(View.INVISIBLE);
    }
    private void setMessage(int id)
    {
        setMessage(getContext().getString(id));
    }
    private void setMessage(String message)
    {
        mMessageTextView.setText(message);
    }
    private void setLoading(boolean showLoading)
    {
        // INVISIBLE rather than GONE, so the layout keeps its size when the spinner hides.
        mProgressBar.setVisibility(showLoading ? View.VISIBLE : View.INVISIBLE);
    }

    @Override
    public void onLoadStart()
    {
        setLoading(true);
        setMessage("");
        // A retry after a network failure hides the button again.
        mNetworkButton.setVisibility(View.INVISIBLE);
    }

    @Override
    public void onLoadComplete()
    {
        setLoading(false);
        setMessage(R.string.webappview_app_loading_complete);
    }

    @Override
    public void onLoadFailed(FailReason failReason)
    {
        setLoading(false);
        // FailReason has only APP and NO_NETWORK, so the final else is reached only for a null
        // reason.
        if (failReason == FailReason.APP)
        {
            setMessage(R.string.webappview_app_loading_failed);
        }
        else if (failReason == FailReason.NO_NETWORK)
        {
            setMessage(R.string.webappview_app_loading_no_network);
            mNetworkButton.setVisibility(View.VISIBLE);
        }
        else
        {
            setMessage("");
        }
    }
}

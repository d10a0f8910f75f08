/*
 * A settings row that sells an in-app item whose product id is the preference key. Whether the
 * item is owned is stored as the preference's persisted boolean. Binding shows either the
 * purchased text, or a buy button with a hint; in the unowned case a progress bar also shows while
 * the shared billing helper is asked for the inventory. The inventory callback writes the
 * ownership flag and either refreshes the row or reveals the button. Clicking buy registers the
 * helper as the hosting SettingsActivity's result handler before starting the purchase flow, and
 * the purchase callback records ownership when the returned product matches the key.
 */
package com.norvevan.beaconmanager.tools;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.preference.Preference;
import android.util.AttributeSet;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.norvevan.beaconmanager.App;
import com.norvevan.beaconmanager.R;
import com.norvevan.beaconmanager.activities.SettingsActivity;
import com.norvevan.beaconmanager.billing.ActivityResultListener;
import com.norvevan.beaconmanager.billing.BillingResult;
import com.norvevan.beaconmanager.billing.Inventory;
import com.norvevan.beaconmanager.billing.util.Purchase;

public class BuyPreference extends Preference implements View.OnClickListener, ActivityResultListener.PurchaseFinishedListener, ActivityResultListener.QueryInventoryListener {

    /**
     * The three texts come from XML attributes and are null when an attribute is not set.
     */
    private String purchasedText;
    private String hintText;
    private String buttonText;

    /**
     * These views are captured again on every bind, and the billing callbacks act on whichever
     * views were bound last.
     */
    private Button buyButton;
    private TextView titleView;
    private TextView summaryView;
    private ProgressBar progressBar;
    private ActivityResultListener purchaseHelper;

    private View itemView;


    public BuyPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        loadAttributes(attrs);
    }

    public BuyPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        loadAttributes(attrs);
    }

    public BuyPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        loadAttributes(attrs);
    }

    /**
     * Attribute values are read through the context theme, so theme-supplied values apply.
     */
    private void loadAttributes(AttributeSet attrs) {
        final TypedArray a = getContext()
                .getTheme()
                .obtainStyledAttributes(attrs, R.styleable.BuyPreference, 0, 0);

        buttonText = a.getString(R.styleable.BuyPreference_buttonText);
        purchasedText = a.getString(R.styleable.BuyPreference_purchasedText);
        hintText = a.getString(R.styleable.BuyPreference_hintText);
        purchaseHelper = App.getHelper();
    }

    /**
     * Replaces any default widget with the buy layout and forces the frame visible.
     */
    @Override
    protected View onCreateView(ViewGroup parent) {
        View view = super.onCreateView(parent);
        ViewGroup widgetFrame = (ViewGroup) view.findViewById(android.R.id.widget_frame);
        if (widgetFrame != null) {
            widgetFrame.removeAllViews();
            View w = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.buy_preference_widget_frame, (ViewGroup) view, false);
            widgetFrame.addView(w);
            widgetFrame.setVisibility(View.VISIBLE);
        }
        return view;
    }

    @Override
    public int getWidgetLayoutResource() {
        return R.layout.buy_preference_widget_frame;
    }

    @Override
    protected void onBindView(View view) {
        itemView = view;
        buyButton = (Button) view.findViewById(R.id.buy_action);
        titleView = (TextView) view.findViewById(android.R.id.title);
        summaryView = (TextView) view.findViewById(android.R.id.summary);
        progressBar = (ProgressBar) view.findViewById(R.id.checkingProgress);
        // Hides the icon and its container so the row shows no icon space.
        View iconFrame = view.findViewById(android.R.id.icon);
        if (iconFrame != null) {
            iconFrame.setVisibility(View.GONE);
            ViewParent parent = iconFrame.getParent();
            if (parent instanceof View) {
                ((View) parent).setVisibility(View.GONE);
            }
        }
        titleView.setText(getTitle());

        // Defaults to false, so a row that has never been checked starts the inventory query.
        boolean purchased = getPersistedBoolean(false);
        if (purchased) {
            buyButton.setVisibility(View.GONE);
            progressBar.setVisibility(View.GONE);
            if (purchasedText != null && !purchasedText.isEmpty()) {
                summaryView.setVisibility(View.VISIBLE);
                summaryView.setText(purchasedText);
            } else {
                summaryView.setVisibility(View.GONE);
            }
        } else {
            // Each bind of an unowned row starts a new inventory query.
            progressBar.setVisibility(View.VISIBLE);
            purchaseHelper.queryInventory(this);
            buyButton.setText(buttonText);
            buyButton.setOnClickListener(BuyPreference.this);
            if (hintText != null && !hintText.isEmpty()) {
                summaryView.setVisibility(View.VISIBLE);
                summaryView.setText(hintText);
            } else {
                // INVISIBLE keeps the summary's space in the layout, unlike the GONE used for the
                // owned state.
                summaryView.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Does nothing unless the hosting activity resolves to a SettingsActivity. The result handler
     * is set before launching so that activity can pass the purchase result to the helper.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.buy_action:
                Activity a = getActivity(getContext());
                if (a instanceof SettingsActivity) {
                    ((SettingsActivity) a).setResultHandler(purchaseHelper);
                    // The preference key is passed as the product id.
                    purchaseHelper.launchPurchaseFlow(a, getKey(), 1337, this);
                    buyButton.setVisibility(View.GONE);
                    progressBar.setVisibility(View.VISIBLE);
                }
                break;
        }
    }

    /**
     * Unwraps only one ContextThemeWrapper layer; anything wrapped deeper returns null.
     */
    public static Activity getActivity(Context cont) {
        if (cont instanceof Activity)
            return (Activity) cont;
        if (cont instanceof ContextThemeWrapper && ((ContextThemeWrapper) cont).getBaseContext() instanceof Activity) {
            return (Activity) ((ContextThemeWrapper) cont).getBaseContext();
        }
        return null;
    }


    /**
     * On failure only the progress bar is hidden, and the stored flag stays as it was.
     */
    @Override
    public void onQueryInventoryFinished(BillingResult result, Inventory inv) {
        if (result.isFailure()) {
            Log.d("BuyPreference", "result is failure");
            progressBar.setVisibility(View.GONE);
        } else {

            progressBar.setVisibility(View.GONE);
            Purchase p = inv.getPurchase(getKey());
            SharedPreferences sp = getSharedPreferences();
            if (p != null) {
                // notifyChanged makes the row bind again, now showing the purchased state.
                sp.edit().putBoolean(getKey(), true).apply();
                notifyChanged();
            } else {
                // Without a matching purchase the flag is stored as false, even if it was true
                // before.
                sp.edit().putBoolean(getKey(), false).apply();
                buyButton.setVisibility(View.VISIBLE);
            }

        }
    }

    /**
     * The flag is written without notifyChanged, so the purchased text shows only after the next
     * bind.
     */
    @Override
    public void onPurchaseFinished(BillingResult result, Purchase info) {
        progressBar.setVisibility(View.GONE);
        if (result.isSuccess()) {
            if (info.getSku().equals(getKey())) {
                getSharedPreferences().edit().putBoolean(getKey(), true).apply();
            }
        } else {
            buyButton.setVisibility(View.VISIBLE);
            Log.d("BuyPreference", result.toString());
        }
    }
}

/*
 * Hosts a TradingView that loads a single sign-on link passed in the intent, along with a title
 * and tip text also read from intent extras. A delegate watches the view's events and, on session
 * timeout or login failure, shows a dialog whose message comes from an intent extra keyed by an
 * error code. The dialog's OK button closes the screen. Leaving by the back key or the back button
 * goes through exitBoomStrading, which logs the view out first. backFlag, set at that point, keeps
 * the delegate from showing its dialogs once an exit has begun.
 */
package com.pellazo.app.activity;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.pellazo.mba.R;
import com.dalsano.monex_boom_white_label_api.TradingView;

public class StockTradingActivity extends Activity {

    private boolean backFlag = false;
    private String ssoUrl;

    private TradingView tradingView;
    private Button btBack; // 退出
    private TextView tvTitle;
    private TextView tips;
    private Context context;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_stock_trading);

        context = this;

        tradingView = findViewById(R.id.trading_view);
        btBack = findViewById(R.id.bt_ast_back);

        tvTitle = findViewById(R.id.tv_ast_title);
        tvTitle.setText(getIntent().getStringExtra("title_text"));

        tips = findViewById(R.id.tips);
        tips.setText(getIntent().getStringExtra("tips"));

        tradingView.setDelegate(new TradingView.TradingViewDelegate() {
            @Override
            public boolean onReceiveEvent(TradingView.TradingViewEvent tradingViewEvent) {
                switch (tradingViewEvent.getEventType()) {
                    case SSOSessionTimeOut: // sso session失效
                        // Checked so that events arriving after exitBoomStrading has set backFlag
                        // show no dialog over a closing screen.
                        if (!backFlag) {
                            new AlertDialog.Builder(StockTradingActivity.this)
                                    .setTitle("Tips")
                                    .setMessage(getIntent().getStringExtra("ERM2005"))
                                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            // Calls the superclass back handling directly,
                                            // bypassing this class's override, so no logout call
                                            // is made from the dialog.
                                            StockTradingActivity.super.onBackPressed();
                                        }
                                    }).show();
                        }
                        break;
                    case SSOLoginFailure: // sso登录失败
                        if (!backFlag) {
                            new AlertDialog.Builder(StockTradingActivity.this)
                                    .setTitle("Tips")
                                    .setMessage(getIntent().getStringExtra("ERM2819"))
                                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            StockTradingActivity.super.onBackPressed();
                                        }
                                    }).show();
                        }
                        break;
                    default:
                        break;
                }

                return false;
            }
        });

        btBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                exitBoomStrading();
            }
        });

        loadPassedSSOLink();
    }

    private void loadPassedSSOLink() {
        // A missing sso_url extra yields null, which is passed to loadSSOLink unchanged.
        String ssoUrl = getIntent().getStringExtra("sso_url");

        tradingView.loadSSOLink(ssoUrl);
    }

    /**
     * When back, trading view logout.
     */
    @Override
    public void onBackPressed() {
        exitBoomStrading();
    }

    /**
     * When back, trading view logout.
     */
    public void exitBoomStrading() {
        // Set before logout so the delegate shows no dialog for any event arriving from here on.
        backFlag = true;
        tradingView.logout();
        // The superclass method is called rather than this class's onBackPressed, which would lead
        // straight back into this method.
        super.onBackPressed();
    }

}

/*
 * Builds a China Telecom login screen in code from intent extras and registers itself with
 * CtLoginManager while it exists. Pressing the button sends the access code read at creation
 * through that manager, and the manager's answer closes the page unless the autoFinish extra was
 * false. Back cancels through the manager before finishing, and onDestroy unregisters, so the page
 * stays registered from onCreate until onDestroy.
 */
package cn.jiguang.verifysdk;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.jiguang.verifysdk.api.VerifyListener;
import cn.jiguang.verifysdk.ctcc.CtLoginManager;

/**
 * China Telecom login page: shows the masked number and logs in with the pre-login access code.
 * Its few views are built in code.
 */
public class CtLoginActivity extends Activity implements AuthPage {

    /**
     * Pre-login access code from the intent; it stays null if the extra is missing, and it is
     * passed unchanged to requestLogin.
     */
    private String accessCode;
    private boolean autoFinish;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        accessCode = getIntent().getStringExtra("accessCode");
        // Defaults to true, so without the extra any login answer closes the page.
        autoFinish = getIntent().getBooleanExtra("autoFinish", true);
        String logo = getIntent().getStringExtra("logo");

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setGravity(Gravity.CENTER);
        if (logo != null) {
            ImageView logoView = new ImageView(this);
            logoView.setImageURI(Uri.parse(logo));
            layout.addView(logoView);
        }
        TextView mobileView = new TextView(this);
        mobileView.setTextSize(24);
        mobileView.setText(getIntent().getStringExtra("mobile"));
        layout.addView(mobileView);
        TextView operatorView = new TextView(this);
        operatorView.setText("认证服务由 " + getIntent().getStringExtra("operator") + " 提供");
        layout.addView(operatorView);
        Button loginButton = new Button(this);
        loginButton.setText("本机号码一键登录");
        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CtLoginManager.getInstance().requestLogin(accessCode, new VerifyListener() {
                    @Override
                    public void onResult(int code, String content, String operator) {
                        // Closes on every answer, success or failure, since the code is not
                        // checked here.
                        if (autoFinish) {
                            close();
                        }
                    }
                });
            }
        });
        layout.addView(loginButton);
        setContentView(layout);

        CtLoginManager.getInstance().setActivity(this);
    }

    @Override
    public void onBackPressed() {
        // Cancels with 6002 before finish, so the manager hears of the cancel while this page is
        // still registered.
        CtLoginManager.getInstance().cancelLogin(6002);
        finish();
    }

    @Override
    protected void onDestroy() {
        CtLoginManager.getInstance().clearActivity();
        super.onDestroy();
    }

    @Override
    public void close() {
        finish();
    }
}

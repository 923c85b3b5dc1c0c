/*
 * Shows one web page in a full-screen activity with a title bar and a back button. onCreate
 * inflates the layout, paints the status bar white with dark icons, and then runs three steps in
 * order: read the title and source extras, configure the WebView, and pick and load the URL. The
 * URL comes from the url extra when it is present. Otherwise config turns the source key into a
 * fixed page address stored in webUrl. Leaving by the back button or by system back returns result
 * code 10000 with the current title.
 */
package com.welverio.plugin;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

public class WebViewActivity extends AppCompatActivity {

    /**
     * Intent extra keys that callers use to start this activity; none of the three extras is
     * required.
     */
    public static final String EXTRA_URL = "webUrl";
    public static final String EXTRA_TITLE = "title";
    public static final String EXTRA_SOURCE = "source";

    private WebView webView;
    private ProgressBar progressBar;
    /**
     * Filled by config from the source key; it stays empty when the key matches no case, and then
     * nothing is loaded.
     */
    String webUrl = "";
    /**
     * Never null after setupToolbar, because a missing or empty extra is replaced by "", so the
     * result intent always carries a string title.
     */
    String title = "";
    /**
     * May stay null when the caller sends no source extra; loadTargetUrl checks it before passing
     * it to config.
     */
    String source = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // 全面屏沉浸式处理
        setContentView(R.layout.activity_web_view);

        // Lets the window draw its own status bar background so the white color and the
        // light-status-bar flag below take effect.
        Window window = getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(Color.WHITE);
        // The light-status-bar flag switches status bar icons to dark so they stay visible on the
        // white background.
        window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);

        // setupToolbar must run before loadTargetUrl, because it is what reads the source extra
        // that loadTargetUrl falls back on.
        setupToolbar();
        // setupWebView assigns webView, which loadTargetUrl dereferences, so the order of these
        // two calls matters.
        setupWebView();
        loadTargetUrl();
    }

    private void setupToolbar() {
        RelativeLayout root = findViewById(R.id.main);
        TextView tvTitle = findViewById(R.id.tvTitle);
        ImageView ivBack = findViewById(R.id.ivBack);
        title = getIntent().getStringExtra(EXTRA_TITLE);
        source = getIntent().getStringExtra(EXTRA_SOURCE);
        // TextUtils.isEmpty treats null and "" alike, so an absent extra and an empty one both end
        // up as "".
        if (TextUtils.isEmpty(title)) {
            title = "";
        }

        tvTitle.setText(title);

        // Mirrors the else branch of onBackPressed: same result code and extra, then finish
        // without stepping back through the WebView history.
        ivBack.setOnClickListener(v -> {
            Intent intent = new Intent();
            intent.putExtra("title", title);
            setResult(10000, intent);
            finish();
        });

        // Pads only the top of the root view by the system-bar inset so the toolbar sits below the
        // status bar; left, right and bottom padding keep their current values.
        ViewCompat.setOnApplyWindowInsetsListener(root, (v, insets) -> {
            Insets statusInsets = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            v.setPadding(v.getPaddingLeft(), statusInsets.top, v.getPaddingRight(), v.getPaddingBottom());
            // Returning the insets unconsumed lets child views still receive them.
            return insets;
        });
    }

    private void setupWebView() {
        webView = findViewById(R.id.web_view);

        progressBar = findViewById(R.id.progress_bar);

        // WebView 设置
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);

        webView.setWebViewClient(new WebViewClient());  // 支持在 WebView 内跳转链接
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                super.onProgressChanged(view, newProgress);
                // The callback can arrive after teardown, so the bar is checked for null first.
                if (progressBar == null) return;

                // A page counts as done at 100, which hides the bar; any lower value shows the bar
                // again (for example when a new link starts loading) and moves it to the new
                // percentage.
                if (newProgress >= 100) {
                    progressBar.setVisibility(View.GONE);
                } else {
                    if (progressBar.getVisibility() != View.VISIBLE) {
                        progressBar.setVisibility(View.VISIBLE);
                    }
                    progressBar.setProgress(newProgress);
                }
            }
        });
    }

    private void loadTargetUrl() {
        // The explicit url extra wins; config is consulted only when this is null or empty and a
        // non-empty source exists.
        String url = getIntent().getStringExtra(EXTRA_URL);
        if (TextUtils.isEmpty(url) && !TextUtils.isEmpty(source)) {
            // config switches on the string, which would throw on null, so it is reached only
            // after the isEmpty check on source.
            config(source);
            url = webUrl;
        }
        // An empty url here, such as from an unmatched source key, leaves the WebView blank
        // instead of loading an empty address.
        if (!TextUtils.isEmpty(url)) {
            webView.loadUrl(url);
        }
    }

    @Override
    public void onBackPressed() {
        // 支持 WebView 回退
        if (webView != null && webView.canGoBack()) {
            webView.goBack();
        } else {
            Intent intent = new Intent();
            intent.putExtra("title", title);
            setResult(10000, intent);
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        // The WebView is destroyed before super.onDestroy and the field is nulled, so the null
        // check in onBackPressed stops any later use of a destroyed view.
        if (webView != null) {
            webView.destroy();
            webView = null;
        }
        super.onDestroy();
    }

    /**
     * Maps a source key to a fixed page address in webUrl. Keys match exactly, with no trimming
     * and no case folding. An unknown key falls through every case and leaves webUrl as it was,
     * which is "" on first use.
     */
    public void config(String source) {
        switch (source) {
            case "隐私政策":
                webUrl = "https://h5.example/jiakaodiandiantong/h5/#/PrivacyPolicy?appName=驾考一点全能通";
                break;
            case "会员协议":
                webUrl = "https://h5.example/jiakaodiandiantong/h5/#/userAgreement?appName=驾考一点全能通";
                break;
            case "与第三方共享个人信息清单":
                webUrl = "https://h5.example/jiakaodiandiantong/h5/#/thirdPartySDK?appName=驾考一点全能通";
                break;
            case "个人信息保护指引":
                webUrl = "https://h5.example/jiakaodiandiantong/h5/#/personalInformationProtectionGuidelines?appName=驾考一点全能通";
                break;
            case "权限声明":
                webUrl = "https://h5.example/jiakaodiandiantong/h5/#/permissionStatement?appName=驾考一点全能通";
                break;
            case "苹果订阅自动续费协议":
                webUrl = "https://h5.example/jiakaodiandiantong/h5/#/appleSubscriptionAutomaticRenewalAgreement?appName=驾考一点全能通";
                break;
            case "会员支付宝订阅协议":
                webUrl = "https://h5.example/jiakaodiandiantong/h5/#/memberAlipaySubscriptionAgreement?appName=驾考一点全能通";
                break;
            case "vip会员协议":
                webUrl = "https://h5.example/jiakaodiandiantong/h5/#/vipMembershipAgreement?appName=驾考一点全能通";
                break;
            case "关于我们":
                // If the package lookup fails, the exception is only printed and version stays "",
                // so the page is still built with an empty version parameter.
                String version = "";
                try {
                    version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }
                // The installed versionName is the one value that varies at runtime: with
                // versionName 1.2.0 the query becomes version=1.2.0 followed by the appName
                // parameter.
                webUrl = "https://h5.example/jiakaodiandiantong/h5/#/aboutUS?version=" + version + "&appName=驾考一点全能通";
                break;
            case "安全中心":
                webUrl = "https://h5.example/jiakaodiandiantong/h5/#/securityCenter?appName=驾考一点全能通";
                break;
            case "帮助中心":
                webUrl = "https://h5.example/jiakaodiandiantong/h5/#/help?appName=驾考一点全能通";
                break;
            case "用户协议":
                webUrl = "https://h5.example/jiakaodiandiantong/h5/#/userAgreement?appName=驾考一点全能通";
                break;
            case "我的驾考成绩":
                // From this case on, addresses carry no appName query parameter.
                webUrl = "https://h5.example/jiakaodiandiantong/h5/#/queryGrades";
                break;
            case "中华人民共和国道路交通安全法":
                webUrl = "https://h5.example/jiakaodiandiantong/h5/#/zhrmghgdljtaqf";
                break;
            case "中华人民共和国道路交通安全法实施条例":
                webUrl = "https://h5.example/jiakaodiandiantong/h5/#/zhrmghgdljtaqfsstl";
                break;
            case "道路交通安全违法行为记分管理办法":
                webUrl = "https://h5.example/jiakaodiandiantong/h5/#/dljtaqwfxwjfglbf";
                break;
            case "机动车登记规定":
                webUrl = "https://h5.example/jiakaodiandiantong/h5/#/jdcdjgd";
                break;
            case "机动车驾驶证申领和使用规定":
                webUrl = "https://h5.example/jiakaodiandiantong/h5/#/jdcjszslhsygd";
                break;
            case "机动车交通事故责任强制保险条例":
                webUrl = "https://h5.example/jiakaodiandiantong/h5/#/jdcjtsgzrqzbxtl";
                break;
            case "科一考试标准":
                webUrl = "https://h5.example/jiakaodiandiantong/h5/#/kemuyiExamStandards";
                break;
            case "科四考试标准":
                webUrl = "https://h5.example/jiakaodiandiantong/h5/#/kemusiExamStandards";
                break;
            case "科目二项目规则及合格标准":
                webUrl = "https://h5.example/jiakaodiandiantong/h5/#/kemuerExamStandards";
                break;
            case "科目三项目规则及合格标准":
                webUrl = "https://h5.example/jiakaodiandiantong/h5/#/kemusanExamStandards";
                break;
            case "考试预约流程":
                webUrl = "https://h5.example/jiakaodiandiantong/h5/#/examReservationProcess";
                break;
            case "科目二考试流程":
                webUrl = "https://h5.example/jiakaodiandiantong/h5/#/kemuerExamProcess";
                break;
            case "科目三考试流程":
                webUrl = "https://h5.example/jiakaodiandiantong/h5/#/kemusanExamProcess";
                break;
            case "科目二考试注意事项":
                webUrl = "https://h5.example/jiakaodiandiantong/h5/#/kemuerMattersNeedingAttention";
                break;
            case "科目三考试注意事项":
                webUrl = "https://h5.example/jiakaodiandiantong/h5/#/kemusanMattersNeedingAttention";
                break;
            case "登录问题反馈":
                webUrl = "https://www.wjx.cn/vm/O3sQVEl.aspx#";
                break;
        }
    }
}

/*
 * Base screen that hosts a WebView. onCreate inflates a layout looked up by name and styles the
 * toolbar, the optional note and the optional bottom button from intent extras. It then tints the
 * progress bar and calls the subclass's loadWebView. The subclass builds its WebView there and
 * hands it to setWebView, which inserts it at index 0 of the container. The backEnabled flag is
 * read once in onCreate and decides both the up arrow and whether the hardware back key is passed
 * on.
 */
package jp.co.quarenia.musenavi.cordova;

import android.app.Activity;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.AppCompatButton;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

/**
 * WebView表示用アプリケーション画面
 *
 */
public abstract class AbstractWebViewActivity extends AppCompatActivity {

    /**
     * インテントに追加するエクストラデータのプレフィックス
     */
    protected static final String EXTRA_PREFIX = "jp.co.quarenia.musenavi.cordova.musenavi";

    /**
     * 下部ボタン領域に表示するテキスト
     */
    public static final String EXTRA_BUTTON_TEXT = EXTRA_PREFIX + ".BUTTON_TEXT";

    /**
     * 下部メモ欄に表示するテキスト
     */
    public static final String EXTRA_NOTE = EXTRA_PREFIX + ".NOTE";

    /**
     * 下部メモ欄のテキスト色
     */
    public static final String EXTRA_NOTE_TEXT_COLOR = EXTRA_PREFIX +".NOTE_TEXT_COLOR";

    /**
     * 下部メモ欄のテキストスタイル
     */
    public static final String EXTRA_NOTE_TEXT_STYLE = EXTRA_PREFIX + ".NOTE_TEXT_STYLE";

    /**
     * 下部メモ欄のテキストサイズ
     */
    public static final String EXTRA_NOTE_TEXT_SIZE = EXTRA_PREFIX + ".NOTE_TEXT_SIZE";

    /**
     * タイトルに表示するテキスト
     */
    public static final String EXTRA_TITLE = EXTRA_PREFIX + ".TITLE";

    /**
     * ツールバーのテキスト色
     */
    public static final String EXTRA_TOOLBAR_TEXT_COLOR = EXTRA_PREFIX + ".TOOLBAR_TEXT_COLOR";

    /**
     * ホームに戻るボタンの有効／無効の設定
     */
    public static final String EXTRA_BACK_ENABLED = EXTRA_PREFIX + ".BACK_ENABLED";

    /**
     * ツールバーのテイント色
     */
    public static final String EXTRA_TOOLBAR_TINT_COLOR = EXTRA_PREFIX + ".TOOLBAR_TINT_COLOR";

    /**
     * テイント色
     */
    public static final String EXTRA_TINT_COLOR = EXTRA_PREFIX + ".TINT_COLOR";


    /**
     * Set only through setWebView. It is null until the subclass's loadWebView calls it.
     */
    private WebView webView;

    /**
     * Parsed from EXTRA_TINT_COLOR and reused for the button background and the progress bar;
     * subclasses can read it too.
     */
    protected int tintColor;

    /**
     * Bound in onCreate before loadWebView runs, so subclass clients can show and hide it.
     */
    protected ProgressBar progressBar;

    protected boolean backEnabled;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Resources are resolved by name at runtime through getIdentifier, not through R
        // constants. A name that does not exist yields 0.
        setContentView(getResId("layout", "activity_web_view"));

        Intent intent = getIntent();

        // Color.parseColor throws if the extra is missing or is not a color string such as
        // #RRGGBB. That makes the tint, toolbar text and toolbar tint extras required.
        tintColor = Color.parseColor(intent.getStringExtra(EXTRA_TINT_COLOR));

        Toolbar toolbar = findViewById("toolbar");
        toolbar.setTitleTextColor(Color.parseColor(intent.getStringExtra(EXTRA_TOOLBAR_TEXT_COLOR)));
        toolbar.setBackgroundColor(Color.parseColor(intent.getStringExtra(EXTRA_TOOLBAR_TINT_COLOR)));
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(intent.getStringExtra(EXTRA_TITLE));

        // Defaults to true when the extra is absent.
        backEnabled = intent.getBooleanExtra(EXTRA_BACK_ENABLED, true);
        if (backEnabled) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        // The note view keeps its layout state unless a non-empty note is given. Color, style and
        // size are applied only in that case.
        String note = intent.getStringExtra(EXTRA_NOTE);
        if (note != null && !note.isEmpty()) {
            TextView noteView = findViewById("note");
            noteView.setText(note);
            noteView.setVisibility(View.VISIBLE);

            String noteTextColor = intent.getStringExtra(EXTRA_NOTE_TEXT_COLOR);
            if (noteTextColor != null) {
                noteView.setTextColor(Color.parseColor(noteTextColor));
            }
            String noteTextStyle = intent.getStringExtra(EXTRA_NOTE_TEXT_STYLE);
            // Only the exact value bold changes the typeface.
            if (noteTextStyle != null && noteTextStyle.equals("bold")) {
                noteView.setTypeface(Typeface.DEFAULT_BOLD);
            }
            // -1 marks that no size was given. Any other value, for example 14.0, goes to
            // setTextSize in its default unit, sp.
            float noteFontSize = intent.getFloatExtra(EXTRA_NOTE_TEXT_SIZE, -1.0f);
            if (noteFontSize != -1.0f) {
                noteView.setTextSize(noteFontSize);
            }
        }

        String buttonText = intent.getStringExtra(EXTRA_BUTTON_TEXT);
        if (buttonText != null && !buttonText.isEmpty()) {
            AppCompatButton button = findViewById("button");
            button.setText(buttonText);
            button.setTextColor(Color.WHITE);
            button.setSupportBackgroundTintList(ColorStateList.valueOf(tintColor));
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Reports success to the calling screen before closing.
                    setResult(Activity.RESULT_OK);
                    finish();
                }
            });

            // The bottom bar is shown only when button text is given.
            LinearLayout bottomToolbar = findViewById("bottom_toolbar");
            bottomToolbar.setVisibility(View.VISIBLE);
        }

        progressBar = findViewById("progress_bar");
        // SRC_IN recolors the spinner drawable with the tint and keeps its shape.
        progressBar.getIndeterminateDrawable().setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);

        // Called last, so the progress bar and tint are ready when the subclass builds its
        // WebView.
        loadWebView();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow closes the screen, and the call still falls through to super.
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    protected abstract void loadWebView();

    @Override
    public boolean onKeyDown(
            int keyCode,
            KeyEvent event
    ) {
        boolean ret;

        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                // When back is disabled, super is skipped, so the activity's default back handling
                // does not run and the screen stays open.
                if (backEnabled) {
                    ret = super.onKeyDown(keyCode, event);
                } else {
                    ret = false;
                }

                break;
            default:
                ret = super.onKeyDown(keyCode, event);
        }

        return ret;
    }

    protected void setWebView(WebView webView) {
        this.webView = webView;

        RelativeLayout container = findViewById("container");
        // Index 0 places the WebView beneath any children already in the container in drawing
        // order.
        container.addView(webView, 0);
    }

    protected WebView getWebView() {
        return webView;
    }

    /**
     * The cast is unchecked: the type the caller assigns to decides T, and a mismatch throws
     * ClassCastException at that assignment.
     */
    private <T> T findViewById(String name) {
        return (T) findViewById(getResId("id", name));
    }

    /**
     * Looks up a resource ID by type and name in the application's package. Returns 0 when nothing
     * matches.
     */
    private int getResId(String defType, String name) {
        return getResources().getIdentifier(
                name,
                defType,
                getApplication().getPackageName()
        );
    }

}

/*
 * Runs a single-activity technician client whose whole UI is built in code: a login screen, then a
 * main screen with a service status bar, a refresh card and two fault lists loaded from a server.
 * Every server call except the APK download goes through ApiTask. ApiTask form-encodes a parameter
 * map started by baseParams and passes the raw response text, on the UI thread, to a Callback that
 * parses it as JSON. The SharedPreferences file "btr" holds the shared state. A non-empty
 * app_token means logged in, and the same file holds the account and service fields written by
 * doLogin and updateAccountStatus, the theme mode and the push preference. Screens are rebuilt
 * from these values through base(), which must run before anything is added to content. Update
 * checks can download an APK in DownloadApkTask, check its size, header and signature, then hand
 * it to the system installer.
 */
package com.jalvodex.btrteknisyen;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.google.firebase.messaging.FirebaseMessaging;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class MainActivity extends Activity {
    public static final String CHANNEL_ID = "btr_faults_v2_sound";
    /**
     * Palette shared by every view builder, filled only by refreshColors. Widgets copy these
     * values when they are created, so a theme change has no effect until the screen is rebuilt.
     */
    private int BLUE, BLUE_DARK, BG, CARD, TEXT, MUTED, BORDER, GREEN, WARN, RED, SOFT;
    private boolean darkMode = false;
    /**
     * Persisted under "theme_mode"; cycleThemeMode advances it 0→1→2→0.
     */
    private int themeMode = 0; // 0 = sistem, 1 = açık, 2 = koyu
    /**
     * Endpoint used by every ApiTask built with the one-argument constructor; only
     * updateServiceCredentials posts to the second endpoint below.
     */
    private final String API_URL = "https://api.globex.example/mobile_api_v28.php";
    private final String SERVICE_UPDATE_URL = "https://api.globex.example/service_credentials_update_v75.php";
    /**
     * content is the scrolling column that every screen appends to, and base replaces it each
     * time. The two count TextViews point at the badges of the current fault sections. fcmToken
     * stays empty until Firebase delivers a token.
     */
    private SharedPreferences sp; private ScrollView scrollView; private LinearLayout content; private TextView activeCountText, todayCountText; private String fcmToken = "";
    /**
     * One-shot guard so that a service problem pops at most one dialog. It is set by
     * maybeHandleServiceProblem and doLogin, and cleared by updateAccountStatus and by a
     * successful credential save.
     */
    private boolean serviceErrorShown = false;

    @Override protected void onCreate(Bundle savedInstanceState) {
        // refreshColors runs here while sp is still null, so this first pass keeps themeMode 0 and
        // follows the system night flag. The stored theme takes effect on the next refreshColors
        // call, which base makes before drawing anything.
        super.onCreate(savedInstanceState); refreshColors(); setupSystemBars(); sp=getSharedPreferences("btr",MODE_PRIVATE); requestNotificationPermission();
        // The token arrives asynchronously. If the user is already logged in it is registered at
        // once; otherwise doLogin sends it with the login request. A null token becomes "", which
        // makes registerDevice return early.
        FirebaseMessaging.getInstance().getToken().addOnSuccessListener(token->{ fcmToken=token==null?"":token; if(isLoggedIn()) registerDevice(); });
        if(isLoggedIn()) showMain(); else showLogin();
        // A silent check: with manual false, only an available update produces any UI, so network
        // errors and "up to date" answers are not shown.
        checkForUpdates(false);
        // Covers the case where a notification tap launched the activity cold; onNewIntent handles
        // taps while the activity already exists.
        handleNotificationOpen(getIntent());
    }
    /**
     * setIntent keeps getIntent returning the newest intent instead of the one that first created
     * the activity.
     */
    @Override protected void onNewIntent(Intent intent){ super.onNewIntent(intent); setIntent(intent); handleNotificationOpen(intent); }
    /**
     * Acts only when the extra "from_notification" is exactly "1" and the user is logged in.
     * loadAll then replaces the two fault sections on whatever screen is built, without rebuilding
     * the whole screen.
     */
    private void handleNotificationOpen(Intent intent){
        if(intent==null) return;
        String from=intent.getStringExtra("from_notification");
        if("1".equals(from) && isLoggedIn()){
            toast("Bildirim açıldı, arızalar yenileniyor...");
            loadAll();
        }
    }
    /**
     * Rebuilds the whole screen so colors follow a system night-mode switch when themeMode is 0.
     * Because the views are recreated, anything typed into inputs on the old screen is lost.
     */
    @Override public void onConfigurationChanged(Configuration newConfig){ super.onConfigurationChanged(newConfig); refreshColors(); setupSystemBars(); if(isLoggedIn()) showMain(); else showLogin(); }
    /**
     * Reads the stored mode when prefs are available. An explicit light (1) or dark (2) choice
     * overrides the system flag: mode 2 gives dark colors even while the system is in light mode.
     */
    private void refreshColors(){
        if(sp!=null) themeMode=sp.getInt("theme_mode",0);
        int nightFlags=getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
        if(themeMode==1){ darkMode=false; }
        else if(themeMode==2){ darkMode=true; }
        else darkMode=(nightFlags==Configuration.UI_MODE_NIGHT_YES);
        // Only the colors that differ between modes use ternaries; GREEN, WARN and RED below are
        // the same in both.
        BLUE=darkMode?0xFF2F80ED:0xFF1769B3; BLUE_DARK=darkMode?0xFF0B3A67:0xFF105A9E;
        BG=darkMode?0xFF030712:0xFFEDF4FB; CARD=darkMode?0xFF0B1220:0xFFFFFFFF; TEXT=darkMode?0xFFF8FAFC:0xFF101828; MUTED=darkMode?0xFF94A3B8:0xFF667085; BORDER=darkMode?0xFF1F3B5D:0xFFD8E3F0;
        GREEN=0xFF16803C; WARN=0xFFC7831D; RED=0xFFD64545; SOFT=darkMode?0xFF0F1A2A:0xFFF7FBFF;
    }
    /**
     * Any non-empty stored token counts as logged in, and no expiry is checked here. sp must
     * already be set, so this cannot be called before onCreate assigns it.
     */
    private boolean isLoggedIn(){ return sp.getString("app_token","").length()>0; }
    /**
     * Converts dp to pixels and rounds to the nearest whole pixel by adding 0.5 before truncating.
     * For example, 10 dp at density 2.75 is 27.5, plus 0.5 gives 28.0, so 28 px.
     */
    private int dp(int v){ return (int)(v*getResources().getDisplayMetrics().density+0.5f); }
    private void setupSystemBars(){
        Window w=getWindow();
        w.setStatusBarColor(darkMode?0xFF07111F:0xFF0F4F86);
        w.setNavigationBarColor(darkMode?0xFF07111F:0xFFFFFFFF);
        // From Android R on, content draws under the system bars. That is why base pads the header
        // by statusBarHeight and the bottom of content by navigationBarHeight.
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.R){ w.setDecorFitsSystemWindows(false); }
    }
    private int btrLogoResource(){ return darkMode ? R.drawable.btr_logo_dark : R.drawable.btr_logo; }
    /**
     * Looks up the platform dimension resource by name; if no such resource exists the id is 0 and
     * the method returns 0 px. navigationBarHeight below works the same way.
     */
    private int statusBarHeight(){
        int id=getResources().getIdentifier("status_bar_height","dimen","android");
        return id>0?getResources().getDimensionPixelSize(id):0;
    }
    private int navigationBarHeight(){
        int id=getResources().getIdentifier("navigation_bar_height","dimen","android");
        return id>0?getResources().getDimensionPixelSize(id):0;
    }
    /**
     * Corner radius and stroke width are given in dp. The stroke is applied only when strokeW is
     * above 0, so calls passing 0,0 get a plain filled shape. The radius of 99 used by callers
     * gives pill or circle ends on the small views it styles.
     */
    private GradientDrawable bg(int color,int radius,int stroke,int strokeW){ GradientDrawable d=new GradientDrawable(); d.setColor(color); d.setCornerRadius(dp(radius)); if(strokeW>0) d.setStroke(dp(strokeW),stroke); return d; }
    /**
     * Horizontal two-color gradient from left to right, with no stroke.
     */
    private GradientDrawable gradient(int c1,int c2,int radius){ GradientDrawable d=new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT,new int[]{c1,c2}); d.setCornerRadius(dp(radius)); return d; }
    /**
     * Rounded badge used for the section counts and the fault status labels; text is 11 sp bold
     * and centered.
     */
    private TextView chip(String s,int color,int bgColor){ TextView t=tv(s,11,color,Typeface.BOLD); t.setGravity(Gravity.CENTER); t.setPadding(dp(10),dp(5),dp(10),dp(5)); t.setBackground(bg(bgColor,99,0,0)); return t; }
    /**
     * Text size is in sp, the TextView default unit. Passing a null typeface with a style applies
     * that style to the default font.
     */
    private TextView tv(String s,int size,int color,int style){ TextView t=new TextView(this); t.setText(s); t.setTextSize(size); t.setTextColor(color); t.setTypeface(null,style); t.setLineSpacing(dp(2),1f); return t; }
    /**
     * The minimum heights are zeroed so the fixed 52 dp height applies instead of the platform
     * button minimum.
     */
    private Button button(String text,boolean primary){ Button b=new Button(this); b.setText(text); b.setAllCaps(false); b.setTextSize(14); b.setTypeface(null,Typeface.BOLD); b.setTextColor(primary?0xFFFFFFFF:BLUE); b.setBackground(primary?gradient(0xFF2F80ED,0xFF155DB0,16):bg(darkMode?0xFF101B2C:0xFFFFFFFF,16,darkMode?0xFF2C4870:0xFFC9D9EC,1)); b.setMinHeight(0); b.setMinimumHeight(0); b.setElevation(primary?dp(2):0); LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(MATCH_PARENT,dp(52)); lp.setMargins(0,dp(10),0,0); b.setLayoutParams(lp); return b; }
    /**
     * Standard white or dark card with a 1 dp border and 16/12 dp outer margins; elevation is used
     * only in light mode, where dark mode relies on the border instead.
     */
    private LinearLayout card(){ LinearLayout l=new LinearLayout(this); l.setOrientation(LinearLayout.VERTICAL); l.setPadding(dp(16),dp(15),dp(16),dp(15)); l.setBackground(bg(CARD,18,BORDER,1)); LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(MATCH_PARENT,WRAP_CONTENT); lp.setMargins(dp(16),dp(12),dp(16),0); l.setLayoutParams(lp); l.setElevation(darkMode?0:dp(2)); return l; }

    /**
     * Common screen scaffold that every screen builder calls first. It rebuilds the header and a
     * fresh scrollView/content pair and makes them the content view. The count badge references
     * are cleared so that late fault responses cannot write into badges of a discarded screen.
     */
    private void base(String subtitle){
        refreshColors();
        activeCountText=null;
        todayCountText=null;
        LinearLayout root=new LinearLayout(this); root.setOrientation(LinearLayout.VERTICAL); root.setBackgroundColor(darkMode?0xFF030712:0xFFEEF5FC);

        LinearLayout header=new LinearLayout(this); header.setOrientation(LinearLayout.VERTICAL); header.setPadding(dp(24),dp(18)+statusBarHeight(),dp(24),dp(12)); header.setBackground(darkMode?gradient(0xFF030712,0xFF071B34,0):gradient(0xFFE8F4FF,0xFFFFFFFF,0));
        LinearLayout row=new LinearLayout(this); row.setOrientation(LinearLayout.HORIZONTAL); row.setGravity(Gravity.CENTER_VERTICAL);

        LinearLayout brand=new LinearLayout(this); brand.setOrientation(LinearLayout.HORIZONTAL); brand.setGravity(Gravity.CENTER_VERTICAL); brand.setPadding(dp(14),dp(9),dp(15),dp(9)); brand.setBackground(darkMode?bg(0xDD081120,22,0xFF203A5D,1):bg(0xFFFFFFFF,22,0xFFC8D9EC,1)); brand.setElevation(darkMode?dp(10):dp(4));
        ImageView logo=new ImageView(this); logo.setImageResource(btrLogoResource()); logo.setAdjustViewBounds(true); logo.setScaleType(ImageView.ScaleType.FIT_CENTER); brand.addView(logo,new LinearLayout.LayoutParams(dp(78),dp(38)));

        View divider=new View(this); divider.setBackgroundColor(darkMode?0xFF2B466A:0xFFD0DDEC); LinearLayout.LayoutParams dlp=new LinearLayout.LayoutParams(dp(1),dp(38)); dlp.setMargins(dp(13),0,dp(13),0); brand.addView(divider,dlp);
        LinearLayout titleBox=new LinearLayout(this); titleBox.setOrientation(LinearLayout.VERTICAL);
        // A non-null but blank subtitle from a logged-in user switches the header to a greeting;
        // showMain passes "" to get this. showLogin passes real text and so gets the app title
        // with the subtitle row below.
        boolean profileHeader = subtitle!=null && subtitle.trim().length()==0 && isLoggedIn();
        TextView appTitle=tv(profileHeader ? displayNameShort(sp.getString("name","")) + " 👋" : "Acme Teknisyen",profileHeader?16:18,darkMode?0xFFF8FAFC:0xFF0F172A,Typeface.BOLD);
        TextView appSub=tv(profileHeader ? "Merhaba," : "Bildirim Sistemi",11,darkMode?0xFF94A3B8:0xFF64748B,Typeface.NORMAL);
        // The child order is swapped so the greeting line sits above the name, while the app title
        // sits above its tagline.
        if(profileHeader){ titleBox.addView(appSub); titleBox.addView(appTitle); } else { titleBox.addView(appTitle); titleBox.addView(appSub); }
        brand.addView(titleBox,new LinearLayout.LayoutParams(0,WRAP_CONTENT,1));
        // The brand block takes all width left over beside the fixed 62 dp menu button.
        row.addView(brand,new LinearLayout.LayoutParams(0,dp(68),1));

        TextView menu=tv("☰",28,darkMode?0xFFF8FAFC:0xFF0F172A,Typeface.BOLD); menu.setGravity(Gravity.CENTER); menu.setClickable(true); menu.setFocusable(true);
        menu.setBackground(darkMode?bg(0xDD0B1220,22,0xFF31527D,1):bg(0xFFFFFFFF,22,0xFFBDD3EC,1));
        menu.setElevation(darkMode?dp(10):dp(4));
        LinearLayout.LayoutParams mlp=new LinearLayout.LayoutParams(dp(62),dp(62)); mlp.setMargins(dp(14),0,0,0); row.addView(menu,mlp); menu.setOnClickListener(v->showAppMenu());

        header.addView(row);
        // The subtitle row is added only for non-blank text, so the profile header has none.
        if(subtitle!=null && subtitle.trim().length()>0){ TextView st=tv(subtitle,13,darkMode?0xFF94A3B8:0xFF64748B,Typeface.NORMAL); LinearLayout.LayoutParams stLp=new LinearLayout.LayoutParams(MATCH_PARENT,WRAP_CONTENT); stLp.setMargins(dp(4),dp(10),0,0); header.addView(st,stLp); }
        root.addView(header,new LinearLayout.LayoutParams(MATCH_PARENT,WRAP_CONTENT));

        // scrollView gets weight 1 with zero height so it fills the space below the header. The
        // bottom padding on content keeps the last card clear of the navigation bar.
        scrollView=new ScrollView(this); scrollView.setFillViewport(false);
        content=new LinearLayout(this); content.setOrientation(LinearLayout.VERTICAL); content.setPadding(0,dp(4),0,dp(28)+navigationBarHeight());
        scrollView.addView(content); root.addView(scrollView,new LinearLayout.LayoutParams(MATCH_PARENT,0,1));
        setContentView(root);
    }
    private LinearLayout bottomNavItem(String ic,String label,boolean selected){
        LinearLayout l=new LinearLayout(this); l.setOrientation(LinearLayout.VERTICAL); l.setGravity(Gravity.CENTER); l.setPadding(dp(4),dp(5),dp(4),dp(5));
        if(selected) l.setBackground(darkMode?gradient(0xFF0B2A4F,0xFF123F76,24):bg(0xFFE7F2FF,24,0xFFB9D9FF,1));
        TextView icon=tv(ic,23,selected?0xFF3B82F6:MUTED,Typeface.BOLD); icon.setGravity(Gravity.CENTER); TextView txt=tv(label,10,selected?0xFF3B82F6:MUTED,Typeface.BOLD); txt.setGravity(Gravity.CENTER);
        l.addView(icon,new LinearLayout.LayoutParams(MATCH_PARENT,0,1)); l.addView(txt,new LinearLayout.LayoutParams(MATCH_PARENT,WRAP_CONTENT)); return l;
    }
    private LinearLayout bottomMakerBadge(){
        LinearLayout l=new LinearLayout(this); l.setOrientation(LinearLayout.VERTICAL); l.setGravity(Gravity.CENTER);
        TextView bts=tv("Globex",12,MUTED,Typeface.BOLD); bts.setGravity(Gravity.CENTER);
        l.addView(bts,new LinearLayout.LayoutParams(MATCH_PARENT,WRAP_CONTENT));
        return l;
    }

    /**
     * Builds one tappable menu entry: an icon circle, a title, an optional subtitle (added only
     * when non-empty) and a fixed-width arrow. The caller attaches the click action.
     */
    private LinearLayout menuRow(String icon,String title,String sub){
        LinearLayout row=new LinearLayout(this); row.setOrientation(LinearLayout.HORIZONTAL); row.setGravity(Gravity.CENTER_VERTICAL); row.setPadding(dp(14),dp(11),dp(12),dp(11)); row.setBackground(bg(darkMode?0xFF101B2C:0xFFFFFFFF,16,darkMode?0xFF263E60:0xFFD9E7F6,1)); row.setClickable(true); row.setFocusable(true);
        TextView ic=tv(icon,20,BLUE,Typeface.BOLD); ic.setGravity(Gravity.CENTER); ic.setBackground(bg(darkMode?0xFF0B2A4F:0xFFEAF4FF,99,0,0)); row.addView(ic,new LinearLayout.LayoutParams(dp(42),dp(42)));
        LinearLayout texts=new LinearLayout(this); texts.setOrientation(LinearLayout.VERTICAL); TextView tt=tv(title,14,TEXT,Typeface.BOLD); TextView ss=tv(sub==null?"":sub,12,MUTED,Typeface.NORMAL); texts.addView(tt); if(sub!=null&&sub.length()>0) texts.addView(ss); LinearLayout.LayoutParams tlp=new LinearLayout.LayoutParams(0,WRAP_CONTENT,1); tlp.setMargins(dp(12),0,dp(8),0); row.addView(texts,tlp);
        TextView arrow=tv("›",24,MUTED,Typeface.BOLD); arrow.setGravity(Gravity.CENTER); row.addView(arrow,new LinearLayout.LayoutParams(dp(24),MATCH_PARENT));
        return row;
    }

    /**
     * The array holder exists because the row listeners must dismiss a dialog that is created only
     * after all the rows. A one-element final array lets the lambdas see the value assigned later.
     */
    private void showAppMenu(){
        LinearLayout sheet=new LinearLayout(this); sheet.setOrientation(LinearLayout.VERTICAL); sheet.setPadding(dp(16),dp(15),dp(16),dp(14)); sheet.setBackground(bg(darkMode?0xFF07111F:0xFFFFFFFF,24,darkMode?0xFF31527D:0xFFC9D9EC,1));
        final AlertDialog[] holder=new AlertDialog[1];
        LinearLayout head=new LinearLayout(this); head.setOrientation(LinearLayout.HORIZONTAL); head.setGravity(Gravity.CENTER_VERTICAL);
        ImageView lg=new ImageView(this); lg.setImageResource(btrLogoResource()); lg.setScaleType(ImageView.ScaleType.FIT_CENTER); head.addView(lg,new LinearLayout.LayoutParams(dp(62),dp(38)));
        LinearLayout ht=new LinearLayout(this); ht.setOrientation(LinearLayout.VERTICAL); ht.addView(tv("Profil ve Ayarlar",19,TEXT,Typeface.BOLD)); ht.addView(tv("Bildirim, servis ve uygulama işlemleri",12,MUTED,Typeface.NORMAL)); LinearLayout.LayoutParams htlp=new LinearLayout.LayoutParams(0,WRAP_CONTENT,1); htlp.setMargins(dp(12),0,dp(10),0); head.addView(ht,htlp);
        TextView close=tv("✕",24,TEXT,Typeface.BOLD); close.setGravity(Gravity.CENTER); close.setClickable(true); close.setFocusable(true); close.setBackground(bg(darkMode?0xFF0B1220:0xFFF4F8FF,18,darkMode?0xFF31527D:0xFFC9D9EC,1)); close.setOnClickListener(v->{ if(holder[0]!=null) holder[0].dismiss(); }); head.addView(close,new LinearLayout.LayoutParams(dp(48),dp(48)));
        sheet.addView(head);
        // Reads the stored preference (default on), so the label shows the action a tap will take,
        // not the current state.
        String notifText = sp.getBoolean("push_enabled", true) ? "Bildirimleri geçici kapat" : "Bildirimleri aç";
        // Each row is {icon, title, subtitle, action key}, and the key is matched below.
        // Logged-out users get only theme, update and info, so no row that needs an app_token can
        // run without one.
        String[][] items= isLoggedIn() ? new String[][]{
                {"↻","Arızaları yenile","Güncel servis ve bildirim listesini çek","refresh"},
                {"⚙","Servis bilgileri","Acme Mobile kullanıcı adı / şifre","service"},
                {"◐","Tema",themeModeName()+" tema","theme"},
                {"🔔",notifText,"Telefon bildirim tercihi","push"},
                {"✉","Geri bildirim gönder","160 karakterlik kısa not","feedback"},
                {"⟳","Güncelleme kontrol et","Yeni APK sürümünü kontrol et","update"},
                {"🔒","APK giriş şifresi","Uygulama giriş şifresini değiştir","password"},
                {"ℹ","Uygulama bilgisi","Sürüm ve servis durumu","info"},
                {"⎋","Çıkış yap","Oturumu kapat","logout"}} : new String[][]{
                {"◐","Tema",themeModeName()+" tema","theme"},
                {"⟳","Güncelleme kontrol et","Yeni APK sürümünü kontrol et","update"},
                {"ℹ","Uygulama bilgisi","Sürüm bilgisi","info"}};
        for(String[] r:items){ LinearLayout row=menuRow(r[0],r[1],r[2]); LinearLayout.LayoutParams ilp=new LinearLayout.LayoutParams(MATCH_PARENT,WRAP_CONTENT); ilp.setMargins(0,dp(9),0,0); sheet.addView(row,ilp); final String action=r[3]; row.setOnClickListener(v->{
            // The menu is dismissed before the action runs, because several actions rebuild the
            // screen or open their own dialog.
            if(holder[0]!=null) holder[0].dismiss();
            // A manual refresh runs a silent update check plus the fault and profile reloads. It
            // is the same sequence as the refresh card on the main screen.
            if("refresh".equals(action)){ checkForUpdates(false); loadAll(); loadProfile(); }
            else if("service".equals(action)){ showServiceCredentialsDialog(false); }
            else if("feedback".equals(action)){ showFeedbackDialog(); }
            else if("password".equals(action)){ showChangeAppPasswordDialog(); }
            else if("push".equals(action)){ togglePushPreference(); }
            else if("theme".equals(action)){ cycleThemeMode(); }
            else if("update".equals(action)){ checkForUpdates(true); }
            else if("info".equals(action)){ showAppInfo(); }
            else if("logout".equals(action)){ logout(); }
        }); }
        // Styling is deferred to the show listener because the dialog buttons and decor exist only
        // once it is shown. Tapping outside the sheet closes it like the ✕ button.
        holder[0]=new AlertDialog.Builder(this).setView(sheet).create(); holder[0].setOnShowListener(d->styleDialog(holder[0])); holder[0].setCanceledOnTouchOutside(true); holder[0].show();
        // Widens the sheet to 94% of the screen width; on a 1080 px wide display that is 1015 px,
        // since the product 1015.2 is truncated.
        if(holder[0].getWindow()!=null){ holder[0].getWindow().setBackgroundDrawableResource(android.R.color.transparent); holder[0].getWindow().setLayout((int)(getResources().getDisplayMetrics().widthPixels*0.94), WRAP_CONTENT); }
    }

    /**
     * Reads the stored value rather than the field, so it is correct even before refreshColors has
     * run. Any value other than 1 or 2 is reported as the system theme.
     */
    private String themeModeName(){
        int m=sp!=null?sp.getInt("theme_mode",0):0;
        if(m==1) return "Açık";
        if(m==2) return "Koyu";
        return "Sistem";
    }
    /**
     * The new mode is saved before refreshColors, because refreshColors reads it back from prefs.
     * The screen is then rebuilt so the new palette reaches every view.
     */
    private void cycleThemeMode(){
        int next=(sp.getInt("theme_mode",0)+1)%3;
        sp.edit().putInt("theme_mode",next).apply();
        refreshColors(); setupSystemBars();
        toast("Tema: "+themeModeName());
        if(isLoggedIn()) showMain(); else showLogin();
    }
    /**
     * The new value is computed but not stored until the server answers ok. The server's
     * app_notifications_enabled value wins, and the requested value is used only when that field
     * is missing. On a rejected request the stored preference is unchanged.
     */
    private void togglePushPreference(){
        boolean nowEnabled=!sp.getBoolean("push_enabled",true);
        Map<String,String> p=baseParams("set_push_preference"); p.put("app_token",sp.getString("app_token","")); p.put("enabled",nowEnabled?"1":"0");
        new ApiTask(resp->{
            try{ JSONObject j=new JSONObject(resp); if(!j.optBoolean("ok")){ toast(j.optString("error","Bildirim ayarı değişmedi")); return; }
                sp.edit().putBoolean("push_enabled", j.optInt("app_notifications_enabled", nowEnabled?1:0)==1).apply();
                toast(sp.getBoolean("push_enabled", true)?"Bildirimler açıldı":"Bildirimler kapatıldı");
                showMain();
            }catch(Exception e){ toast("Bildirim ayarı cevabı okunamadı"); }
        }).execute(p);
    }

    /**
     * Merges a server account object into prefs. A missing service_setup_required becomes false, a
     * missing status or error message becomes "", and a missing username keeps the stored one. If
     * working_hours is absent, all four working-hours keys keep their stored values. If it is
     * present, missing enabled defaults to off and missing allowed to on, so {"enabled":1} alone
     * stores enabled true, allowed true.
     */
    private void updateAccountStatus(JSONObject a){
        sp.edit().putBoolean("service_setup_required",a.optInt("service_setup_required",0)==1)
                .putString("service_status",a.optString("service_status",""))
                .putString("service_error_message",a.optString("service_error_message",""))
                .putString("service_username",a.optString("service_username",sp.getString("service_username","")))
                .putBoolean("working_hours_enabled",a.optJSONObject("working_hours")==null?sp.getBoolean("working_hours_enabled",false):a.optJSONObject("working_hours").optInt("enabled",0)==1)
                .putBoolean("working_hours_allowed",a.optJSONObject("working_hours")==null?sp.getBoolean("working_hours_allowed",true):a.optJSONObject("working_hours").optInt("allowed",1)==1)
                .putString("working_hours_reason",a.optJSONObject("working_hours")==null?sp.getString("working_hours_reason",""):a.optJSONObject("working_hours").optString("reason",""))
                .putString("working_hours_human",a.optJSONObject("working_hours")==null?sp.getString("working_hours_human",""):a.optJSONObject("working_hours").optString("human",""))
                .apply();
        // A status with no error and no required setup re-arms the one-time service dialog, so the
        // next problem is shown again.
        if(!"error".equals(a.optString("service_status","")) && a.optInt("service_setup_required",0)!=1) serviceErrorShown=false;
    }
    /**
     * The "Güncelle" button opens the credentials dialog in required mode, so it cannot be
     * dismissed without saving; "Sonra" just closes.
     */
    private void showServiceErrorDialog(String msg){
        String friendly = friendlyServiceError(msg);
        showStyledDialog(new AlertDialog.Builder(this)
                .setTitle("Servis erişim sorunu")
                .setMessage("Acme Mobile / servis sitesi kullanıcı adı veya şifren değişmiş olabilir. Bu yüzden arıza senkronizasyonu yapılamıyor.\n\n"+friendly+"\n\nDevam etmek için servis bilgilerini güncelle.")
                .setPositiveButton("Güncelle",(d,w)->showServiceCredentialsDialog(true))
                .setNegativeButton("Sonra",null));
    }
    /**
     * Turns a raw server or transport message into something shown to the user. Null or blank
     * input gives a generic credentials hint. Text containing an HTTP error marker, "url:" or any
     * "500" substring, matched without regard to case, gives a generic re-save message. Anything
     * else over 180 characters is cut, so a 200-character message becomes 183 characters including
     * "...".
     */
    private String friendlyServiceError(String msg){
        if(msg==null) return "Lütfen servis kullanıcı adı ve şifreni kontrol et.";
        String m=msg.trim();
        if(m.length()==0) return "Lütfen servis kullanıcı adı ve şifreni kontrol et.";
        String lower=m.toLowerCase();
        if(lower.contains("http get hata") || lower.contains("http post hata") || lower.contains("url:") || lower.contains("500")) return "Servis sitesine erişim doğrulanamadı. Lütfen servis kullanıcı adı ve şifreni tekrar kaydet.";
        if(m.length()>180) return m.substring(0,180)+"...";
        return m;
    }
    /**
     * At most one service dialog is shown per armed period. A required setup wins and returns
     * early, so the error dialog is not stacked on the credentials dialog. The flag is re-armed by
     * updateAccountStatus on a status without error or required setup, and by a successful
     * credential save.
     */
    private void maybeHandleServiceProblem(){
        if(sp.getBoolean("service_setup_required",false)){
            if(!serviceErrorShown){ serviceErrorShown=true; showServiceCredentialsDialog(true); }
            return;
        }
        // Reached only when no setup is required; the stored error message is passed on, with a
        // generic text if the key was never written.
        if("error".equals(sp.getString("service_status","")) && !serviceErrorShown){
            serviceErrorShown=true;
            showServiceErrorDialog(sp.getString("service_error_message","Servis erişim sorunu"));
        }
    }
    /**
     * The username is prefilled from the stored service username, falling back to the login code.
     * In required mode there is no cancel button and the dialog ignores back presses. The positive
     * button's listener is replaced in onShow so a failed check or a pending request does not
     * close the dialog.
     */
    private void showServiceCredentialsDialog(boolean required){
        LinearLayout box=new LinearLayout(this); box.setOrientation(LinearLayout.VERTICAL); box.setPadding(dp(4),0,dp(4),0);
        TextView info=tv("Acme Mobile / servis sitesi kullanıcı adı ve şifreni gir. Bilgiler HTTPS ile güvenli gönderilir; panelde açık şekilde gösterilmez ve yalnızca arıza kontrolü için kullanılır.",13,MUTED,Typeface.NORMAL); box.addView(info);
        final EditText user=input("Servis kullanıcı adı"); user.setText(sp.getString("service_username",sp.getString("code","")));
        final EditText pass=input("Servis şifresi"); pass.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_PASSWORD);
        box.addView(user); box.addView(pass);
        final TextView status=tv("",13,WARN,Typeface.NORMAL); LinearLayout.LayoutParams slp=new LinearLayout.LayoutParams(MATCH_PARENT,WRAP_CONTENT); slp.setMargins(0,dp(8),0,0); box.addView(status,slp);
        final AlertDialog ad=new AlertDialog.Builder(this).setTitle(required?"Servis bilgilerini tamamla":"Servis bilgilerini güncelle").setView(box).setPositiveButton("Kaydet",null).setNegativeButton(required?null:"Vazgeç",null).create();
        ad.setCancelable(!required);
        ad.setOnShowListener(d->{ styleDialog(ad); final Button saveBtn=ad.getButton(AlertDialog.BUTTON_POSITIVE); saveBtn.setOnClickListener(v->{
            String u=user.getText().toString().trim(); String p=pass.getText().toString();
            // The username is trimmed and the password is not; both need at least 2 characters, so
            // "a" or a one-character password are refused before any request.
            if(u.length()<2||p.length()<2){ toast("Servis kullanıcı adı ve şifre gerekli"); return; }
            // Disabling the button blocks duplicate submissions; every failure path in
            // updateServiceCredentials enables it again.
            saveBtn.setEnabled(false); saveBtn.setText("KAYDEDİLİYOR..."); status.setText("Servis bilgileri kaydediliyor, erişim kontrol ediliyor..."); updateServiceCredentials(u,p,ad,status,saveBtn);
        }); });
        ad.show();
    }
    /**
     * There are three outcomes. If the server rejects the request, the friendly error goes into
     * the status line and the button returns to "KAYDET". If the save succeeds but the account
     * still reports an error, the dialog stays open with "TEKRAR KAYDET" while the main screen is
     * rebuilt behind it. Otherwise the dialog closes, the one-shot guard is re-armed and the main
     * screen is rebuilt.
     */
    private void updateServiceCredentials(String username,String password,AlertDialog ad,TextView status,Button saveBtn){
        Map<String,String> p=baseParams("update_service_credentials"); p.put("app_token",sp.getString("app_token","")); p.put("service_username",username); p.put("service_password",password);
        new ApiTask(SERVICE_UPDATE_URL,resp->{
            try{ JSONObject j=new JSONObject(resp); if(!j.optBoolean("ok")){ String err=friendlyServiceError(j.optString("error","Servis bilgileri kaydedilemedi")); if(status!=null) status.setText(err); toast(err); if(saveBtn!=null){ saveBtn.setEnabled(true); saveBtn.setText("KAYDET"); } return; }
                // The setup flag is written after the merge, so it ends false even if the returned
                // account still asks for setup. The saved username replaces whatever the merge
                // stored.
                JSONObject a=j.optJSONObject("account"); if(a!=null) updateAccountStatus(a); sp.edit().putBoolean("service_setup_required",false).putString("service_username",username).apply();
                if(a!=null && "error".equals(a.optString("service_status",""))){ String err=friendlyServiceError(a.optString("service_error_message","Servis erişim sorunu")); if(status!=null) status.setText("Bilgiler kaydedildi ancak erişim doğrulanamadı: "+err); toast("Servis erişimi doğrulanamadı. Bilgileri kontrol et."); if(saveBtn!=null){ saveBtn.setEnabled(true); saveBtn.setText("TEKRAR KAYDET"); } showMain(); return; }
                toast(j.optString("message","Servis bilgileri kaydedildi.")); if(ad!=null) ad.dismiss(); serviceErrorShown=false; showMain();
            }catch(Exception e){ String err="Sunucu cevabı okunamadı. Lütfen tekrar dene."; if(status!=null) status.setText(err); toast(err); if(saveBtn!=null){ saveBtn.setEnabled(true); saveBtn.setText("KAYDET"); } }
        }).execute(p);
    }

    /**
     * Validated locally before sending: the current password must be non-empty, the new one at
     * least 6 characters, and the confirmation must match exactly, with no trimming. A failed
     * check only toasts, so the dialog stays open.
     */
    private void showChangeAppPasswordDialog(){
        LinearLayout box=new LinearLayout(this); box.setOrientation(LinearLayout.VERTICAL); box.setPadding(dp(4),0,dp(4),0);
        TextView info=tv("APK giriş şifrenizi buradan değiştirebilirsiniz. Yeni şifre en az 6 karakter olmalıdır.",13,MUTED,Typeface.NORMAL); box.addView(info);
        final EditText current=input("Mevcut APK şifresi"); current.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_PASSWORD);
        final EditText next=input("Yeni APK şifresi"); next.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_PASSWORD);
        final EditText again=input("Yeni şifre tekrar"); again.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_PASSWORD);
        box.addView(current); box.addView(next); box.addView(again);
        final AlertDialog ad=new AlertDialog.Builder(this).setTitle("APK giriş şifresi").setView(box).setPositiveButton("Değiştir",null).setNegativeButton("Vazgeç",null).create();
        ad.setOnShowListener(d->{ styleDialog(ad); final Button changeBtn=ad.getButton(AlertDialog.BUTTON_POSITIVE); changeBtn.setOnClickListener(v->{
            String c=current.getText().toString(), n=next.getText().toString(), a=again.getText().toString();
            if(c.length()<1){ toast("Mevcut şifre gerekli"); return; }
            if(n.length()<6){ toast("Yeni şifre en az 6 karakter olmalı"); return; }
            if(!n.equals(a)){ toast("Yeni şifreler aynı değil"); return; }
            changeAppPassword(c,n,ad);
        }); });
        ad.show();
    }
    /**
     * The dialog is dismissed only when the server answers ok. Rejections and unreadable replies
     * leave it open with the typed values so the user can retry.
     */
    private void changeAppPassword(String currentPassword,String newPassword,AlertDialog ad){
        Map<String,String> p=baseParams("change_app_password");
        p.put("app_token",sp.getString("app_token",""));
        p.put("current_password",currentPassword);
        p.put("new_password",newPassword);
        new ApiTask(resp->{
            try{ JSONObject j=new JSONObject(resp); if(!j.optBoolean("ok")){ toast(j.optString("error","APK şifresi değiştirilemedi")); return; }
                toast(j.optString("message","APK giriş şifreniz güncellendi.")); if(ad!=null) ad.dismiss();
            }catch(Exception e){ toast("Şifre değiştirme cevabı okunamadı"); }
        }).execute(p);
    }

    /**
     * The LengthFilter caps input at 160 characters, and the counter is refreshed on each change.
     * The trimmed text needs at least 3 characters. The dialog closes as soon as the request is
     * started, so the result arrives only as a toast.
     */
    private void showFeedbackDialog(){
        LinearLayout box=new LinearLayout(this); box.setOrientation(LinearLayout.VERTICAL); box.setPadding(dp(4),0,dp(4),0);
        TextView info=tv("Kısa geri bildiriminizi yazın. En fazla 160 karakter.",13,MUTED,Typeface.NORMAL); box.addView(info);
        final EditText input=new EditText(this); input.setHint("Örn: Bildirim sesi daha yüksek olsun..."); input.setTextSize(15); input.setMinLines(3); input.setMaxLines(5); input.setFilters(new InputFilter[]{new InputFilter.LengthFilter(160)}); input.setTextColor(TEXT); input.setHintTextColor(MUTED); input.setPadding(dp(10),dp(8),dp(10),dp(8)); input.setBackground(bg(darkMode?0xFF0F1722:0xFFFFFFFF,8,BORDER,1)); box.addView(input,new LinearLayout.LayoutParams(MATCH_PARENT,WRAP_CONTENT));
        final TextView counter=tv("0 / 160",12,MUTED,Typeface.NORMAL); counter.setGravity(Gravity.RIGHT); box.addView(counter);
        input.addTextChangedListener(new TextWatcher(){
            @Override public void beforeTextChanged(CharSequence s,int start,int count,int after){}
            @Override public void onTextChanged(CharSequence s,int start,int before,int count){ counter.setText(s.length()+" / 160"); }
            @Override public void afterTextChanged(Editable s){}
        });
        final AlertDialog ad=new AlertDialog.Builder(this).setTitle("Geri bildirim gönder").setView(box).setPositiveButton("Gönder",null).setNegativeButton("Vazgeç",null).create();
        ad.setOnShowListener(d->{ styleDialog(ad); final Button sendBtn=ad.getButton(AlertDialog.BUTTON_POSITIVE); sendBtn.setOnClickListener(v->{
            String msg=input.getText().toString().trim(); if(msg.length()<3){ toast("Lütfen en az 3 karakter yazın"); return; } submitFeedback(msg); ad.dismiss();
        }); });
        ad.show();
    }
    private void submitFeedback(String message){
        // Adds the app version code and name and a "manufacturer model" device string to the
        // message.
        Map<String,String> p=baseParams("submit_feedback"); p.put("app_token",sp.getString("app_token","")); p.put("message",message); p.put("version_code",String.valueOf(currentVersionCode())); p.put("version_name",currentVersionName()); p.put("device",Build.MANUFACTURER+" "+Build.MODEL);
        new ApiTask(resp->{
            try{ JSONObject j=new JSONObject(resp); if(!j.optBoolean("ok")){ toast(j.optString("error","Geri bildirim gönderilemedi")); return; }
                toast("Bildiriminiz alındı. Teşekkür ederiz.");
            }catch(Exception e){ toast("Geri bildirim cevabı okunamadı"); }
        }).execute(p);
    }
    /**
     * Wraps create and show so every simple dialog gets the themed styling once its views exist.
     */
    private void showStyledDialog(AlertDialog.Builder builder){
        AlertDialog ad=builder.create();
        ad.setOnShowListener(d->styleDialog(ad));
        ad.show();
    }
    /**
     * Applies the card background and recolors the whole view tree and all three buttons. Any
     * exception is swallowed so a styling problem never keeps the dialog from working.
     */
    private void styleDialog(AlertDialog ad){
        try{
            if(ad.getWindow()!=null) ad.getWindow().setBackgroundDrawable(bg(CARD,18,BORDER,1));
            styleDialogView(ad.getWindow()==null?null:ad.getWindow().getDecorView());
            Button p=ad.getButton(AlertDialog.BUTTON_POSITIVE), n=ad.getButton(AlertDialog.BUTTON_NEGATIVE), neu=ad.getButton(AlertDialog.BUTTON_NEUTRAL);
            if(p!=null){ p.setTextColor(BLUE); p.setTypeface(null,Typeface.BOLD); }
            if(n!=null){ n.setTextColor(BLUE); n.setTypeface(null,Typeface.BOLD); }
            if(neu!=null){ neu.setTextColor(BLUE); neu.setTypeface(null,Typeface.BOLD); }
        }catch(Exception ignored){}
    }
    /**
     * The order of the instanceof checks matters because Button and EditText are both TextView
     * subclasses. Testing TextView first would give buttons the body text color and skip the input
     * backgrounds. The tree is walked depth first through every ViewGroup.
     */
    private void styleDialogView(View v){
        if(v==null) return;
        if(v instanceof Button){ ((Button)v).setTextColor(BLUE); ((Button)v).setTypeface(null,Typeface.BOLD); }
        else if(v instanceof EditText){ EditText e=(EditText)v; e.setTextColor(TEXT); e.setHintTextColor(MUTED); e.setBackground(bg(darkMode?0xFF0F1722:0xFFFFFFFF,8,BORDER,1)); }
        else if(v instanceof TextView){ ((TextView)v).setTextColor(TEXT); }
        if(v instanceof ViewGroup){ ViewGroup g=(ViewGroup)v; for(int i=0;i<g.getChildCount();i++) styleDialogView(g.getChildAt(i)); }
    }

    private void showAppInfo(){
        // Shows the values read from prefs, with "-" as the default for a missing name or code;
        // push defaults to on, as elsewhere.
        String msg="Sürüm: "+currentVersionName()+"\nVersion Code: "+currentVersionCode()+"\nKullanıcı: "+sp.getString("name","-")+"\nKod: "+sp.getString("code","-")+"\nBildirim: "+(sp.getBoolean("push_enabled",true)?"Açık":"Kapalı")+"\nTema: "+themeModeName()+"\nServis durumu: "+serviceStatusText()+"\n\nYapımcı: Globex\nhttps://globex.example";
        showStyledDialog(new AlertDialog.Builder(this).setTitle("Uygulama Bilgisi").setMessage(msg).setPositiveButton("Tamam",null));
    }
    /**
     * A required setup overrides any status. Known status keys map to fixed labels, an unknown key
     * is shown as it is, and an empty status becomes "-".
     */
    private String serviceStatusText(){
        if(sp.getBoolean("service_setup_required",false)) return "Servis bilgisi eksik";
        String st=sp.getString("service_status","");
        if("ok".equals(st)) return "Aktif";
        if("error".equals(st)) return "Erişim sorunu";
        if("pending".equals(st)) return "Kontrol bekliyor";
        if("external_down".equals(st)) return "Servis geçici erişilemiyor";
        if("external_error".equals(st)) return "Servis geçici hata veriyor";
        if("maintenance".equals(st)) return "Servis bakımda";
        if("disabled".equals(st)) return "Servis pasif";
        if("invalid_credentials".equals(st)) return "Kullanıcı / şifre hatası";
        return st.length()==0?"-":st;
    }
    private void showSystemInfo(){
        String msg="Bu uygulama sadece Acme Teknisyen arıza bildirimlerini almak ve sana atanmış arızaları görüntülemek için kullanılır.\n\nAdmin işlemleri web panelden yapılır.\nYeni arıza geldiğinde sistem çalışma saatleri içinde mail, APK bildirimi ve tanımlıysa Telegram bildirimi gönderir.\nAPK menüsünden bildirimleri geçici kapatabilirsin. Admin panelde zorla bildirim açıksa kritik bildirimler yine gönderilebilir.\nÇalışma saatleri dışındaki bildirimler kuyruğa alınır ve ilk çalışma saatinde gönderilir.";
        showStyledDialog(new AlertDialog.Builder(this).setTitle("Sistem Çalışma Mantığı").setMessage(msg).setPositiveButton("Tamam",null));
    }
    /**
     * Confirming clears every key in prefs, not just the token, so the theme and push preference
     * also reset to their defaults. No request is sent to the server before returning to login.
     */
    private void logout(){ showStyledDialog(new AlertDialog.Builder(this).setTitle("Çıkış yap").setMessage("Oturum kapatılsın mı?").setPositiveButton("Çıkış Yap",(d,w)->{ sp.edit().clear().apply(); showLogin(); }).setNegativeButton("Vazgeç",null)); }

    /**
     * The login code is trimmed and the password is sent as typed; doLogin rejects either when it
     * is empty.
     */
    private void showLogin(){ base("Arıza Bildirim Sistemi"); LinearLayout c=card(); ImageView loginLogo=new ImageView(this); loginLogo.setImageResource(btrLogoResource()); loginLogo.setAdjustViewBounds(true); loginLogo.setScaleType(ImageView.ScaleType.FIT_CENTER); LinearLayout.LayoutParams logoLp=new LinearLayout.LayoutParams(MATCH_PARENT,dp(88)); logoLp.setMargins(0,0,0,dp(10)); c.addView(loginLogo,logoLp); c.addView(tv("Giriş Yap",20,TEXT,Typeface.BOLD)); final EditText code=input("Kullanıcı kodu"); final EditText pass=input("Şifre"); pass.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_PASSWORD); c.addView(code); c.addView(pass); Button login=button("Giriş Yap",true); c.addView(login); login.setOnClickListener(v->doLogin(code.getText().toString().trim(),pass.getText().toString())); content.addView(c); }
    /**
     * Single-line field with a fixed 52 dp height and a 12 dp top margin; password callers change
     * the input type afterwards.
     */
    private EditText input(String hint){ EditText e=new EditText(this); e.setHint(hint); e.setTextSize(15); e.setSingleLine(true); e.setTextColor(TEXT); e.setHintTextColor(MUTED); e.setPadding(dp(12),0,dp(12),0); LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(MATCH_PARENT,dp(52)); lp.setMargins(0,dp(12),0,0); e.setLayoutParams(lp); return e; }

    private LinearLayout statusCell(String icon,String title,String value,int iconColor){
        LinearLayout cell=new LinearLayout(this); cell.setOrientation(LinearLayout.HORIZONTAL); cell.setGravity(Gravity.CENTER_VERTICAL); cell.setPadding(dp(4),0,dp(4),0);
        // The round dot glyph is drawn 2 sp smaller than other icons.
        TextView ic=tv(icon,icon.equals("●")?18:20,iconColor,Typeface.BOLD); ic.setGravity(Gravity.CENTER);
        cell.addView(ic,new LinearLayout.LayoutParams(dp(26),dp(38)));
        LinearLayout texts=new LinearLayout(this); texts.setOrientation(LinearLayout.VERTICAL);
        TextView t=tv(title,12,TEXT,Typeface.NORMAL); TextView v=tv(value==null?"":value,10,MUTED,Typeface.NORMAL);
        texts.addView(t); if(value!=null&&value.length()>0) texts.addView(v);
        LinearLayout.LayoutParams tlp=new LinearLayout.LayoutParams(0,WRAP_CONTENT,1); tlp.setMargins(dp(4),0,0,0); cell.addView(texts,tlp);
        return cell;
    }
    /**
     * Builds the status strip: a colored dot with the service and work texts, the last-check time,
     * and a sun or moon icon for the current mode, separated by 1 dp dividers.
     */
    private void addStatusOverview(boolean serviceError,String serviceText,String workText,int workColor,String lastCheck){
        LinearLayout wrap=new LinearLayout(this); wrap.setOrientation(LinearLayout.VERTICAL); wrap.setPadding(dp(24),dp(10),dp(24),dp(4));
        LinearLayout bar=new LinearLayout(this); bar.setOrientation(LinearLayout.HORIZONTAL); bar.setGravity(Gravity.CENTER_VERTICAL); bar.setPadding(dp(14),dp(11),dp(12),dp(11));
        bar.setBackground(darkMode?bg(0xDD081120,18,0xFF1E3859,1):bg(0xFFFFFFFF,18,0xFFD4E3F3,1));
        bar.setElevation(darkMode?dp(8):dp(2));
        bar.addView(statusCell("●",serviceText,workText,workColor),new LinearLayout.LayoutParams(0,WRAP_CONTENT,1));
        View div1=new View(this); div1.setBackgroundColor(darkMode?0xFF1F3654:0xFFE1EAF5); bar.addView(div1,new LinearLayout.LayoutParams(dp(1),dp(34)));
        bar.addView(statusCell("◷","Son kontrol",lastCheck,MUTED),new LinearLayout.LayoutParams(0,WRAP_CONTENT,1));
        View div2=new View(this); div2.setBackgroundColor(darkMode?0xFF1F3654:0xFFE1EAF5); bar.addView(div2,new LinearLayout.LayoutParams(dp(1),dp(34)));
        TextView themeIcon=tv(darkMode?"☾":"☀",24,MUTED,Typeface.BOLD); themeIcon.setGravity(Gravity.CENTER); themeIcon.setBackground(bg(darkMode?0xFF0B1728:0xFFF4F8FF,99,0,0));
        LinearLayout.LayoutParams thlp=new LinearLayout.LayoutParams(dp(48),dp(42)); thlp.setMargins(dp(8),0,0,0); bar.addView(themeIcon,thlp);
        wrap.addView(bar,new LinearLayout.LayoutParams(MATCH_PARENT,WRAP_CONTENT));
        content.addView(wrap);
    }
    /**
     * Builds the gradient action card; its tap runs the same three calls as the menu's refresh
     * entry.
     */
    private void addRefreshActionCard(){
        LinearLayout wrap=new LinearLayout(this); wrap.setOrientation(LinearLayout.VERTICAL); wrap.setPadding(dp(24),dp(10),dp(24),dp(4));
        LinearLayout action=new LinearLayout(this); action.setOrientation(LinearLayout.HORIZONTAL); action.setGravity(Gravity.CENTER_VERTICAL); action.setPadding(dp(14),dp(12),dp(14),dp(12));
        action.setClickable(true); action.setFocusable(true); action.setBackground(gradient(0xFF0B3A67,0xFF0F5BD8,18)); action.setElevation(dp(8));
        TextView ic=tv("⟳",29,0xFFFFFFFF,Typeface.BOLD); ic.setGravity(Gravity.CENTER); ic.setBackground(bg(0x331E90FF,99,0x882F80ED,1));
        action.addView(ic,new LinearLayout.LayoutParams(dp(48),dp(48)));
        LinearLayout texts=new LinearLayout(this); texts.setOrientation(LinearLayout.VERTICAL);
        texts.addView(tv("Arızaları Yenile",16,0xFFFFFFFF,Typeface.BOLD));
        texts.addView(tv("Listeyi güncelle",11,0xFFB9D7FF,Typeface.NORMAL));
        LinearLayout.LayoutParams txlp=new LinearLayout.LayoutParams(0,WRAP_CONTENT,1); txlp.setMargins(dp(12),0,dp(8),0);
        action.addView(texts,txlp);
        TextView arrow=tv("›",27,0xFFFFFFFF,Typeface.BOLD); arrow.setGravity(Gravity.CENTER); action.addView(arrow,new LinearLayout.LayoutParams(dp(28),MATCH_PARENT));
        action.setOnClickListener(v->{ checkForUpdates(false); loadAll(); loadProfile(); });
        wrap.addView(action,new LinearLayout.LayoutParams(MATCH_PARENT,dp(70)));
        content.addView(wrap);
    }
    /**
     * Main screen. The status text has a fixed priority: a service error beats out-of-hours, which
     * beats normal. For example, status "ok" with working hours enabled but not allowed shows
     * "Mesai dışı" with the amber dot.
     */
    private void showMain(){
        base("");
        String serviceStatus=sp.getString("service_status","");
        boolean serviceError="error".equals(serviceStatus);
        boolean workingHoursEnabled=sp.getBoolean("working_hours_enabled",false);
        boolean workingAllowed=sp.getBoolean("working_hours_allowed",true);
        String serviceText, workText;
        int workColor;
        if(serviceError){
            serviceText="Servis sorunu"; workText="Bilgi gerekli"; workColor=WARN;
        } else if(workingHoursEnabled && !workingAllowed){
            serviceText="Mesai dışı"; workText="Bildirimler beklemede"; workColor=0xFFF59E0B;
        } else {
            serviceText="Servis aktif"; workText="Sistem çevrimiçi"; workColor=0xFF22C55E;
        }
        // The "last check" shown is the local time at which this screen was built, in HH:mm, not a
        // time reported by the server.
        String last=new SimpleDateFormat("HH:mm",Locale.getDefault()).format(new Date());
        addStatusOverview(serviceError,serviceText,workText,workColor,last);
        // The warning card appears for a missing setup or an access error.
        if(sp.getBoolean("service_setup_required",false) || serviceError){
            addServiceWarningCard(serviceError);
        }
        addRefreshActionCard();
        // Every rebuild starts a profile request and two fault requests. Their results may refresh
        // status prefs and pop a one-time service dialog.
        loadProfile();
        loadAll();
    }

    /**
     * Keeps the first word and the initial of the second, so "A B C" becomes "A B."; one word is
     * returned as it is, and a null or blank name gives "Teknisyen".
     */
    private String displayNameShort(String full){
        if(full==null || full.trim().length()==0) return "Teknisyen";
        String[] p=full.trim().split("\\s+");
        if(p.length==1) return p[0];
        if(p.length>=2) return p[0] + " " + p[1].substring(0,1) + ".";
        return p[0];
    }
    private LinearLayout compactTile(String label,TextView value,String icon,int accent){
        LinearLayout tile=new LinearLayout(this); tile.setOrientation(LinearLayout.VERTICAL); tile.setPadding(dp(12),dp(10),dp(12),dp(9)); tile.setBackground(bg(darkMode?0xFF0B1220:0xFFFFFFFF,18,darkMode?0xFF243F63:0xFFD7E6F6,1));
        TextView ic=tv(icon,19,accent,Typeface.BOLD); ic.setGravity(Gravity.CENTER); ic.setBackground(bg(darkMode?0xFF10243B:0xFFEEF6FF,99,0,0)); tile.addView(ic,new LinearLayout.LayoutParams(dp(34),dp(34)));
        LinearLayout.LayoutParams llp=new LinearLayout.LayoutParams(MATCH_PARENT,WRAP_CONTENT); llp.setMargins(0,dp(6),0,0); tile.addView(tv(label,11,MUTED,Typeface.NORMAL),llp);
        tile.addView(value); return tile;
    }

    private TextView filterPill(String text,boolean active){ TextView p=tv(text,15,active?0xFFFFFFFF:MUTED,Typeface.BOLD); p.setGravity(Gravity.CENTER); p.setBackground(active?gradient(0xFF1D4ED8,0xFF3B82F6,24):bg(darkMode?0xFF0B1220:0xFFFFFFFF,24,BORDER,1)); return p; }


    /**
     * The warning card's button opens the credentials dialog in optional mode, so it can still be
     * cancelled even when setup is required.
     */
    private void addServiceWarningCard(boolean serviceError){ LinearLayout warnCard=card(); warnCard.setPadding(dp(16),dp(14),dp(16),dp(15)); warnCard.setBackground(darkMode?bg(0xFF21180B,20,0xFF6F4A14,1):bg(0xFFFFFBEB,20,0xFFF4C77C,1)); TextView title=tv(serviceError?"Servis erişim sorunu":"Servis bilgileri eksik",17,serviceError?WARN:TEXT,Typeface.BOLD); TextView msg=tv(serviceError?"Acme Mobile servis kullanıcı adı veya şifren değişmiş olabilir. Bildirimlerin doğru çalışması için servis bilgilerini güncelle.":"İlk kullanım için servis sitesi kullanıcı adı ve şifreni tamamla.",13,darkMode?0xFFFFD18A:0xFF7A4B00,Typeface.NORMAL); warnCard.addView(title); LinearLayout.LayoutParams mlp=new LinearLayout.LayoutParams(MATCH_PARENT,WRAP_CONTENT); mlp.setMargins(0,dp(5),0,0); warnCard.addView(msg,mlp); Button fix=button("Servis bilgilerini güncelle",true); fix.setOnClickListener(v->showServiceCredentialsDialog(false)); warnCard.addView(fix); content.addView(warnCard); }

    private String shortName(String full){ if(full==null||full.trim().length()==0) return "Teknisyen"; String[] p=full.trim().split("\\s+"); return p[0]; }
    private LinearLayout dashboardTile(String label,TextView value,String icon,int accent){ LinearLayout tile=new LinearLayout(this); tile.setOrientation(LinearLayout.VERTICAL); tile.setPadding(dp(13),dp(14),dp(13),dp(13)); tile.setBackground(bg(darkMode?0xFF0C1727:0xFFFFFFFF,20,darkMode?0xFF213A5F:0xFFD4E4F6,1)); LinearLayout.LayoutParams tlp=new LinearLayout.LayoutParams(MATCH_PARENT,WRAP_CONTENT); tlp.setMargins(dp(5),0,dp(5),0); tile.setLayoutParams(tlp); TextView ic=tv(icon,24,accent,Typeface.BOLD); ic.setGravity(Gravity.CENTER); ic.setBackground(bg(darkMode?0xFF10243B:0xFFEEF6FF,99,0,0)); tile.addView(ic,new LinearLayout.LayoutParams(dp(46),dp(46))); LinearLayout.LayoutParams llp=new LinearLayout.LayoutParams(MATCH_PARENT,WRAP_CONTENT); llp.setMargins(0,dp(9),0,0); tile.addView(tv(label,12,MUTED,Typeface.NORMAL),llp); tile.addView(value); return tile; }
    private LinearLayout miniStatus(String label,String value,int valueColor){ LinearLayout m=new LinearLayout(this); m.setOrientation(LinearLayout.VERTICAL); m.setPadding(dp(12),dp(10),dp(12),dp(10)); m.setBackground(bg(SOFT,15,BORDER,1)); LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(MATCH_PARENT,WRAP_CONTENT); lp.setMargins(dp(4),0,dp(4),0); m.setLayoutParams(lp); m.addView(tv(label,11,MUTED,Typeface.BOLD)); TextView v=tv(value==null||value.length()==0?"-":value,14,valueColor,Typeface.BOLD); LinearLayout.LayoutParams vlp=new LinearLayout.LayoutParams(MATCH_PARENT,WRAP_CONTENT); vlp.setMargins(0,dp(2),0,0); m.addView(v,vlp); return m; }

    /**
     * Profile refresh fails silently: errors and bad JSON change nothing. When an account object
     * is present, the status is merged and may trigger the one-time service dialog.
     */
    private void loadProfile(){ Map<String,String> p=baseParams("profile"); p.put("app_token",sp.getString("app_token","")); new ApiTask(resp->{ try{ JSONObject j=new JSONObject(resp); if(!j.optBoolean("ok")) return; if(j.has("account")){ updateAccountStatus(j.getJSONObject("account")); maybeHandleServiceProblem(); } }catch(Exception ignored){} }).execute(p); }

    /**
     * Two independent requests. Each section is appended when its response arrives, so the today
     * section can end up above the active one.
     */
    private void loadAll(){ loadFaults("active"); loadFaults("history_today"); }

    /**
     * On success, every account field is written. Unlike updateAccountStatus, a missing
     * working_hours object stores enabled false, allowed true and empty texts. After registering
     * the device and building the main screen, the guard is set before showing a service dialog.
     * That way the loads just started by showMain cannot stack a second dialog through
     * maybeHandleServiceProblem.
     */
    private void doLogin(String code,String password){ if(code.isEmpty()||password.isEmpty()){ toast("Kullanıcı kodu ve şifre gerekli"); return; } Map<String,String> p=baseParams("login"); p.put("code",code); p.put("password",password); p.put("device_token",fcmToken); new ApiTask(resp->{ try{ JSONObject j=new JSONObject(resp); if(!j.optBoolean("ok")){ toast(j.optString("error","Giriş başarısız")); return; } JSONObject a=j.getJSONObject("account"); sp.edit().putString("app_token",a.optString("app_token")).putString("name",a.optString("name")).putString("code",a.optString("code")).putBoolean("push_enabled",a.optInt("app_notifications_enabled",1)==1).putBoolean("force_notifications",a.optInt("force_notifications",0)==1).putBoolean("service_setup_required",a.optInt("service_setup_required",0)==1).putString("service_status",a.optString("service_status","")).putString("service_error_message",a.optString("service_error_message","")).putString("service_username",a.optString("service_username","")).putBoolean("working_hours_enabled",a.optJSONObject("working_hours")!=null&&a.optJSONObject("working_hours").optInt("enabled",0)==1).putBoolean("working_hours_allowed",a.optJSONObject("working_hours")==null||a.optJSONObject("working_hours").optInt("allowed",1)==1).putString("working_hours_reason",a.optJSONObject("working_hours")==null?"":a.optJSONObject("working_hours").optString("reason","")).putString("working_hours_human",a.optJSONObject("working_hours")==null?"":a.optJSONObject("working_hours").optString("human","")).apply(); registerDevice(); if(a.optInt("service_setup_required",0)==1){ showMain(); serviceErrorShown=true; showServiceCredentialsDialog(true); } else { showMain(); if("error".equals(a.optString("service_status",""))){ serviceErrorShown=true; showServiceErrorDialog(a.optString("service_error_message","Servis erişim sorunu")); } } }catch(Exception e){ toast("Giriş cevabı okunamadı"); } }).execute(p); }
    /**
     * Does nothing until Firebase has supplied a token, and ignores the response; it is called
     * again when the token arrives if the user is logged in.
     */
    private void registerDevice(){ if(fcmToken==null||fcmToken.isEmpty())return; Map<String,String> p=baseParams("register_device"); p.put("app_token",sp.getString("app_token","")); p.put("device_token",fcmToken); new ApiTask(resp->{}).execute(p); }

    /**
     * Requests up to 100 items for the given mode. If the response carries an account, it is
     * merged and checked before the section is drawn. A rejected request only toasts and leaves
     * any existing section in place.
     */
    private void loadFaults(final String mode){ Map<String,String> p=baseParams("faults"); p.put("app_token",sp.getString("app_token","")); p.put("mode",mode); p.put("limit","100"); new ApiTask(resp->{ try{ JSONObject j=new JSONObject(resp); if(!j.optBoolean("ok")){ toast(j.optString("error","Liste alınamadı")); return; } if(j.has("account")){ updateAccountStatus(j.getJSONObject("account")); maybeHandleServiceProblem(); } addFaultSection(mode,j.optJSONArray("items")); }catch(Exception e){ toast("Liste cevabı okunamadı"); } }).execute(p); }
    /**
     * Any existing card tagged "section_"+mode is removed first, so repeated refreshes replace the
     * section instead of duplicating it. The loop runs backwards so removals do not shift indexes
     * still to be checked. The count goes into the current badge, which is then replaced by the
     * new section's badge.
     */
    private void addFaultSection(String mode,JSONArray items){ String tag="section_"+mode; for(int i=content.getChildCount()-1;i>=0;i--){ if(tag.equals(content.getChildAt(i).getTag())) content.removeViewAt(i); } int count=items==null?0:items.length(); if("active".equals(mode)&&activeCountText!=null) activeCountText.setText(String.valueOf(count)); if("history_today".equals(mode)&&todayCountText!=null) todayCountText.setText(String.valueOf(count)); boolean activeSection="active".equals(mode); LinearLayout sec=card(); sec.setTag(tag); sec.setPadding(dp(16),dp(16),dp(16),dp(16)); sec.setBackground(activeSection&&darkMode?gradient(0xFF071226,0xFF0C1F3A,26):bg(darkMode?0xFF0B1220:0xFFFFFFFF,26,darkMode?0xFF243F63:0xFFD9E7F6,1));
        LinearLayout head=new LinearLayout(this); head.setOrientation(LinearLayout.HORIZONTAL); head.setGravity(Gravity.CENTER_VERTICAL); TextView sicon=tv(activeSection?"⌁":"♢",23,0xFF60A5FA,Typeface.BOLD); sicon.setGravity(Gravity.CENTER); sicon.setBackground(gradient(0xFF0D3A78,0xFF1559D1,12)); LinearLayout.LayoutParams slp=new LinearLayout.LayoutParams(dp(48),dp(48)); slp.setMargins(0,0,dp(12),0); head.addView(sicon,slp); LinearLayout titleBox=new LinearLayout(this); titleBox.setOrientation(LinearLayout.VERTICAL); if(activeSection){ titleBox.addView(tv("Aktif Arızalar",20,TEXT,Typeface.BOLD)); titleBox.addView(tv("Sana atanmış güncel arızalar burada görünür.",11,MUTED,Typeface.NORMAL)); } else { titleBox.addView(tv("Bugünkü Bildirimler",20,TEXT,Typeface.BOLD)); titleBox.addView(tv("Sadece bugünkü bildirim geçmişi burada görünür.",11,MUTED,Typeface.NORMAL)); } head.addView(titleBox,new LinearLayout.LayoutParams(0,WRAP_CONTENT,1)); TextView badge=chip(String.valueOf(count),0xFF60A5FA,darkMode?0xFF0D2B4C:0xFFE6F1FF); if(activeSection) activeCountText=badge; else todayCountText=badge; head.addView(badge); sec.addView(head);
        // With no items, a null array or an empty one, an empty-state block with ringed check mark
        // and mode-specific texts is shown.
        if(items==null||items.length()==0){
            LinearLayout empty=new LinearLayout(this); empty.setOrientation(LinearLayout.VERTICAL); empty.setGravity(Gravity.CENTER); empty.setPadding(dp(10),dp(activeSection?26:30),dp(10),dp(24)); empty.setBackground(activeSection&&darkMode?bg(0xFF071426,18,0xFF102B4F,1):bg(darkMode?0xFF0D1727:0xFFF8FBFF,18,darkMode?0xFF1C3556:0xFFE3EDF8,1));
            LinearLayout.LayoutParams elp=new LinearLayout.LayoutParams(MATCH_PARENT,WRAP_CONTENT); elp.setMargins(0,dp(14),0,0);
            FrameLayout pulse=new FrameLayout(this);
            TextView outer=tv("",1,0xFF3B82F6,Typeface.NORMAL); outer.setBackground(bg(0,99,0x553B82F6,1)); pulse.addView(outer,new FrameLayout.LayoutParams(dp(122),dp(122),Gravity.CENTER));
            TextView mid=tv("",1,0xFF3B82F6,Typeface.NORMAL); mid.setBackground(bg(0,99,0xAA2F80ED,1)); pulse.addView(mid,new FrameLayout.LayoutParams(dp(88),dp(88),Gravity.CENTER));
            TextView chk=tv("✓",50,0xFF3B82F6,Typeface.BOLD); chk.setGravity(Gravity.CENTER); chk.setBackground(bg(darkMode?0xFF0B1D35:0xFFEEF6FF,99,0xFF2F80ED,1)); pulse.addView(chk,new FrameLayout.LayoutParams(dp(74),dp(74),Gravity.CENTER));
            LinearLayout.LayoutParams plp=new LinearLayout.LayoutParams(dp(132),dp(132)); plp.setMargins(0,0,0,dp(12)); empty.addView(pulse,plp);
            TextView t=tv(activeSection?"Şu anda aktif arıza bulunmuyor.":"Bugün bildirim geçmişi yok.",16,TEXT,Typeface.BOLD); t.setGravity(Gravity.CENTER); empty.addView(t,new LinearLayout.LayoutParams(MATCH_PARENT,WRAP_CONTENT));
            TextView ss=tv(activeSection?"Her şey yolunda görünüyor.":"Yeni bildirim geldiğinde burada görünür.",13,MUTED,Typeface.NORMAL); ss.setGravity(Gravity.CENTER); LinearLayout.LayoutParams slp2=new LinearLayout.LayoutParams(MATCH_PARENT,WRAP_CONTENT); slp2.setMargins(0,dp(6),0,0); empty.addView(ss,slp2);
            sec.addView(empty,elp);
        } else { int max=Math.min(items.length(),100); for(int i=0;i<max;i++) try{ sec.addView(faultCard(items.getJSONObject(i))); }catch(Exception ignored){} }
        content.addView(sec);
    }

    /**
     * If the server sends no status_label, the badge reads as notified when any of the push,
     * telegram or mail flags is true, otherwise as waiting. The matching kind is sent or waiting.
     * Kinds map to blue, amber, green or muted colors, and an unknown kind keeps the amber
     * default. A fault text of "-" shows a placeholder line.
     */
    private View faultCard(JSONObject f){ LinearLayout outer=new LinearLayout(this); outer.setOrientation(LinearLayout.HORIZONTAL); outer.setPadding(0,0,0,0); outer.setBackground(darkMode?bg(0xFF0C1727,18,0xFF2A405F,1):bg(0xFFF8FBFF,18,0xFFDBE8F6,1)); LinearLayout.LayoutParams olp=new LinearLayout.LayoutParams(MATCH_PARENT,WRAP_CONTENT); olp.setMargins(0,dp(12),0,0); outer.setLayoutParams(olp); View strip=new View(this); strip.setBackgroundColor(BLUE); outer.addView(strip,new LinearLayout.LayoutParams(dp(4),MATCH_PARENT)); LinearLayout box=new LinearLayout(this); box.setOrientation(LinearLayout.VERTICAL); box.setPadding(dp(15),dp(13),dp(14),dp(12)); outer.addView(box,new LinearLayout.LayoutParams(0,WRAP_CONTENT,1)); LinearLayout head=new LinearLayout(this); head.setOrientation(LinearLayout.HORIZONTAL); head.setGravity(Gravity.TOP); LinearLayout left=new LinearLayout(this); left.setOrientation(LinearLayout.VERTICAL); TextView name=tv(f.optString("name","-"),15,TEXT,Typeface.BOLD); String faultText=f.optString("fault","-"); String faultLine=(faultText==null || faultText.trim().equals("-"))?"Arıza bilgisi bekleniyor":"Arıza: "+faultText; TextView fault=tv(faultLine,13,BLUE,Typeface.BOLD); TextView meta=tv("Servis No: "+f.optString("service_no","-")+"  •  İlk: "+trimDate(f.optString("first_seen_at","-")),12,MUTED,Typeface.NORMAL); left.addView(name); left.addView(fault); LinearLayout.LayoutParams mlp=new LinearLayout.LayoutParams(MATCH_PARENT,WRAP_CONTENT); mlp.setMargins(0,dp(2),0,0); left.addView(meta,mlp); head.addView(left,new LinearLayout.LayoutParams(0,WRAP_CONTENT,1)); String badgeText=f.optString("status_label","").trim(); String kind=f.optString("status_kind","").trim(); if(badgeText.length()==0){ badgeText=(f.optBoolean("push_sent")||f.optBoolean("telegram_sent")||f.optBoolean("mail_sent"))?"Bildirildi":"Bekliyor"; kind=badgeText.equals("Bildirildi")?"sent":"waiting"; } int badgeBg=darkMode?0xFF3B2B12:0xFFFFF2CC; int badgeFg=WARN; if("sent".equals(kind)||"new".equals(kind)){badgeBg=darkMode?0xFF0D2B4C:0xFFE6F1FF; badgeFg=BLUE;} else if("transfer".equals(kind)||"transfer_in".equals(kind)){badgeBg=darkMode?0xFF0D2B4C:0xFFE6F1FF; badgeFg=BLUE;} else if("transfer_out".equals(kind)){badgeBg=darkMode?0xFF3B2B12:0xFFFFF2CC; badgeFg=WARN;} else if("completed".equals(kind)){badgeBg=darkMode?0xFF123D24:0xFFDCFCE7; badgeFg=GREEN;} else if("deleted".equals(kind)){badgeBg=darkMode?0xFF1F2937:0xFFEEF2F7; badgeFg=MUTED;} TextView badge=chip(badgeText,badgeFg,badgeBg); LinearLayout.LayoutParams ms=new LinearLayout.LayoutParams(WRAP_CONTENT,WRAP_CONTENT); ms.setMargins(dp(8),dp(2),0,0); head.addView(badge,ms); box.addView(head); return outer; }
    /**
     * Keeps at most 16 characters, so a value shaped like YYYY-MM-DD HH:MM:SS is shown as
     * YYYY-MM-DD HH:MM; null gives "-".
     */
    private String trimDate(String s){ if(s==null)return "-"; s=s.trim(); if(s.length()>16)return s.substring(0,16); return s; }
    /**
     * A LinkedHashMap keeps insertion order, so action and api_token come first in every request
     * body. The token is read from a string resource named "api_token", looked up by name.
     */
    private Map<String,String> baseParams(String action){ Map<String,String> p=new LinkedHashMap<>(); p.put("action",action); p.put("api_token",getString(getResources().getIdentifier("api_token","string",getPackageName()))); return p; }

    private int currentVersionCode(){
        // On Android P and later the long version code is narrowed to int; any lookup failure
        // reports 1.
        try{ PackageInfo pi=getPackageManager().getPackageInfo(getPackageName(),0); if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.P) return (int)pi.getLongVersionCode(); return pi.versionCode; }catch(Exception e){ return 1; }
    }
    private String currentVersionName(){
        // A missing version name or a failed lookup both give an empty string.
        try{ PackageInfo pi=getPackageManager().getPackageInfo(getPackageName(),0); return pi.versionName==null?"":pi.versionName; }catch(Exception e){ return ""; }
    }
    /**
     * With manual true, every outcome is toasted. With manual false, only an available update
     * produces UI, through the update dialog.
     */
    private void checkForUpdates(boolean manual){
        Map<String,String> p=baseParams("check_update");
        p.put("version_code", String.valueOf(currentVersionCode()));
        p.put("version_name", currentVersionName());
        new ApiTask(resp->{
            try{
                JSONObject j=new JSONObject(resp);
                if(!j.optBoolean("ok")){ if(manual) toast(j.optString("error","Güncelleme kontrol edilemedi")); return; }
                if(!j.optBoolean("update_available",false)){ if(manual) toast("Uygulama güncel"); return; }
                String v=j.optString("latest_version_name",""); String notes=j.optString("release_notes",""); String apk=j.optString("apk_url",""); boolean force=j.optBoolean("force_update",false);
                showUpdateDialog(v,notes,apk,force);
            }catch(Exception e){ if(manual) toast("Güncelleme cevabı okunamadı"); }
        }).execute(p);
    }
    /**
     * A forced update has no later button and cannot be cancelled, so only the install path
     * remains. Version and notes are added only when non-blank.
     */
    private void showUpdateDialog(String version,String notes,final String apkUrl,boolean force){
        StringBuilder msg=new StringBuilder(); msg.append("Yeni sürüm hazır"); if(version!=null && version.trim().length()>0) msg.append(": ").append(version.trim()); if(notes!=null && notes.trim().length()>0) msg.append("\n\nSürüm notu:\n").append(notes.trim()); msg.append("\n\nGüncelle butonuna basınca APK uygulama içinde indirilir ve Android kurulum ekranı otomatik açılır. Kurulumda Android onayı gerekir.");
        AlertDialog.Builder b=new AlertDialog.Builder(this).setTitle(force?"Zorunlu güncelleme":"Yeni güncelleme var").setMessage(msg.toString()).setPositiveButton("Güncelle",(d,w)->openUpdateUrl(apkUrl));
        if(!force) b.setNegativeButton("Daha sonra",null);
        b.setCancelable(!force); showStyledDialog(b);
    }
    /**
     * A blank URL stops with a toast; otherwise the trimmed URL starts a background download.
     */
    private void openUpdateUrl(String apkUrl){
        if(apkUrl==null || apkUrl.trim().isEmpty()){ toast("APK linki boş"); return; }
        new DownloadApkTask().execute(apkUrl.trim());
    }
    /**
     * The file is checked again here (it must exist and be at least 1024 bytes). On Android O and
     * later, the app must be allowed to install packages. Without that, a dialog sends the user to
     * the per-app permission screen and the method returns without installing.
     */
    private void installDownloadedApk(File apkFile){
        try{
            if(apkFile==null || !apkFile.exists() || apkFile.length()<1024){ toast("APK dosyası bulunamadı veya eksik indi"); return; }
            if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.O){
                if(!getPackageManager().canRequestPackageInstalls()){
                    showStyledDialog(new AlertDialog.Builder(this).setTitle("Kurulum izni gerekli").setMessage("Güncellemeyi kurmak için bu uygulamaya APK yükleme izni vermen gerekiyor. İzin ekranı açılacak. İzni verdikten sonra uygulamaya dönüp Güncelle düğmesine tekrar basabilirsin.").setPositiveButton("İzin Ver",(d,w)->{
                        // If the per-app unknown-sources screen cannot be opened, the general
                        // security settings screen is opened instead.
                        try{ Intent i=new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES); i.setData(Uri.parse("package:"+getPackageName())); startActivity(i); }catch(Exception e){ startActivity(new Intent(Settings.ACTION_SECURITY_SETTINGS)); }
                    }).setNegativeButton("Vazgeç",null));
                    return;
                }
            }
            // The authority is the package name plus ".fileprovider"; FileProvider throws if no
            // provider with that authority is declared, which the catch below turns into a toast.
            Uri uri=FileProvider.getUriForFile(this,getPackageName()+".fileprovider",apkFile);
            // The read grant lets the package installer open the content URI, and NEW_TASK starts
            // it as its own task.
            Intent i=new Intent(Intent.ACTION_VIEW); i.setDataAndType(uri,"application/vnd.android.package-archive"); i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION); i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK); startActivity(i);
        }catch(Exception e){ toast("APK kurulum ekranı açılamadı: "+e.getMessage()); }
    }
    /**
     * Downloads and checks the update APK off the UI thread. error is written in doInBackground
     * and read in onPostExecute, which runs only after the background step finishes.
     */
    class DownloadApkTask extends AsyncTask<String,Void,File>{
        String error="";
        protected void onPreExecute(){ toast("Güncelleme indiriliyor..."); }
        protected File doInBackground(String... args){
            HttpURLConnection c=null;
            try{
                // Redirects are followed, with a 20 s connect timeout and a 60 s read timeout for
                // the file body. Any status outside 200–299 fails with the code in the message.
                URL url=new URL(args[0]); c=(HttpURLConnection)url.openConnection(); c.setInstanceFollowRedirects(true); c.setConnectTimeout(20000); c.setReadTimeout(60000); c.setRequestProperty("Accept","application/vnd.android.package-archive,*/*");
                int code=c.getResponseCode(); if(code<200||code>=300){ error="APK indirilemedi. HTTP "+code; return null; }
                // Fixed file name in the app's external files directory; any earlier copy is
                // deleted so the new bytes never mix with an old or partial file.
                File dir=new File(getExternalFilesDir(null),"updates"); if(!dir.exists()) dir.mkdirs(); File out=new File(dir,"btr-teknisyen-update.apk"); if(out.exists()) out.delete();
                // Copies in 8 KiB chunks and counts bytes. The loop stops when read returns 0 or
                // -1, and both streams close via try-with-resources.
                long total=0; try(InputStream is=c.getInputStream(); FileOutputStream fos=new FileOutputStream(out)){ byte[] buf=new byte[8192]; int n; while((n=is.read(buf))>0){ fos.write(buf,0,n); total+=n; } fos.flush(); }
                // Anything under 1 KiB is treated as a failed download and deleted.
                if(total<1024){ error="APK dosyası eksik indi"; out.delete(); return null; }
                // APK bir ZIP arşividir; geçerli dosya "PK" baytlarıyla başlar
                int b0, b1; try(FileInputStream fin=new FileInputStream(out)){ b0=fin.read(); b1=fin.read(); } if(b0!='P'||b1!='K'){ error="İndirilen dosya APK değil. Link HTML/hata sayfası döndürmüş olabilir."; out.delete(); return null; }
                // Güncelleme aynı paket adına ve kurulu uygulamayla aynı imzaya sahip olmalı
                if(!matchesInstalledSignature(out)){ error="İndirilen APK bu uygulamanın imzasıyla eşleşmiyor."; out.delete(); return null; }
                return out;
            }catch(Exception e){ error=e.getMessage()==null?"APK indirilemedi":e.getMessage(); return null; }
            finally{ if(c!=null) c.disconnect(); }
        }
        /**
         * A null result shows the recorded error, or a generic message if none was set; a file
         * goes straight to installDownloadedApk.
         */
        protected void onPostExecute(File apkFile){ if(apkFile==null){ toast(error.length()>0?error:"APK indirilemedi"); return; } toast("APK indirildi. Kurulum ekranı açılıyor..."); installDownloadedApk(apkFile); }
    }
    /**
     * Accepts the archive only if it parses, declares this app's package name, and both it and the
     * installed app report non-empty signatures. The signatures are compared as sets, so order
     * does not matter. Any exception counts as no match.
     */
    private boolean matchesInstalledSignature(File apk){
        try{
            PackageManager pm=getPackageManager();
            PackageInfo archive=pm.getPackageArchiveInfo(apk.getPath(),PackageManager.GET_SIGNATURES);
            if(archive==null || !getPackageName().equals(archive.packageName)) return false;
            PackageInfo installed=pm.getPackageInfo(getPackageName(),PackageManager.GET_SIGNATURES);
            Signature[] a=archive.signatures, b=installed.signatures;
            if(a==null || b==null || a.length==0 || b.length==0) return false;
            return new HashSet<>(Arrays.asList(a)).equals(new HashSet<>(Arrays.asList(b)));
        }catch(Exception e){ return false; }
    }
    /**
     * Needed only from Android 13 on, and only while the permission is not yet granted; 7 is the
     * request code.
     */
    private void requestNotificationPermission(){ if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.TIRAMISU && ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS)!=PackageManager.PERMISSION_GRANTED){ ActivityCompat.requestPermissions(this,new String[]{Manifest.permission.POST_NOTIFICATIONS},7); } }
    private void toast(String s){
        // DNS failures arrive here as raw exception text through ApiTask's error JSON; both known
        // phrases are replaced with a no-connection message.
        if(s != null && (s.contains("Unable to resolve host") || s.contains("No address associated"))) s = "İnternet bağlantısı yok veya sunucuya ulaşılamıyor.";
        Toast.makeText(this,s,Toast.LENGTH_LONG).show();
    }

    /**
     * Receives the raw response body on the UI thread; implementations parse it themselves.
     */
    interface Callback { void done(String resp); }
    /**
     * POSTs the url-encoded map, with null values sent as empty, and timeouts of 15 s connect and
     * 20 s read. For status 400 and above it reads the error stream, so server JSON errors still
     * reach the callback. Lines are joined without separators. Any exception becomes
     * {"ok":false,"error":message} with double quotes swapped for single ones, so callers always
     * take their error branch instead of crashing.
     */
    class ApiTask extends AsyncTask<Map<String,String>,Void,String> { Callback cb; String endpointUrl; ApiTask(Callback c){ this(API_URL,c); } ApiTask(String url,Callback c){ endpointUrl=url; cb=c; } protected String doInBackground(Map<String,String>... ps){ HttpURLConnection c=null; try{ StringBuilder post=new StringBuilder(); for(Map.Entry<String,String> e:ps[0].entrySet()){ if(post.length()>0)post.append('&'); post.append(URLEncoder.encode(e.getKey(),"UTF-8")).append('=').append(URLEncoder.encode(e.getValue()==null?"":e.getValue(),"UTF-8")); } URL url=new URL(endpointUrl); c=(HttpURLConnection)url.openConnection(); c.setRequestMethod("POST"); c.setDoOutput(true); c.setConnectTimeout(15000); c.setReadTimeout(20000); c.setRequestProperty("Content-Type","application/x-www-form-urlencoded; charset=UTF-8"); OutputStream os=c.getOutputStream(); os.write(post.toString().getBytes("UTF-8")); os.close(); InputStream is=c.getResponseCode()>=400?c.getErrorStream():c.getInputStream(); try(BufferedReader br=new BufferedReader(new InputStreamReader(is,"UTF-8"))){ StringBuilder sb=new StringBuilder(); String line; while((line=br.readLine())!=null)sb.append(line); return sb.toString(); } }catch(Exception e){ return "{\"ok\":false,\"error\":\""+(e.getMessage()==null?"":e.getMessage()).replace("\"","'")+"\"}"; } finally{ if(c!=null) c.disconnect(); } } protected void onPostExecute(String s){ cb.done(s); } }
    class LogoTask extends AsyncTask<String,Void,Bitmap> { ImageView iv; LogoTask(ImageView iv){this.iv=iv;} protected Bitmap doInBackground(String... u){ try{ HttpURLConnection c=(HttpURLConnection)new URL(u[0]).openConnection(); c.setConnectTimeout(8000); c.setReadTimeout(8000); InputStream is=c.getInputStream(); return BitmapFactory.decodeStream(is);}catch(Exception e){return null;} } protected void onPostExecute(Bitmap b){ if(b!=null)iv.setImageBitmap(b); } }
}

/*
 * Drives MainActivity end to end under Robolectric. Before each test, ApiStub reloads the sample
 * JSON, and the test opens the activity through open(). It then acts on the real view tree by
 * visible text (type, click, menu) and checks shown text, toasts, dialogs, started intents,
 * SharedPreferences and the server data that requests changed. The tests run on the main thread,
 * so await and settle idle the main looper in a loop while polling, either for a condition or
 * until ApiStub.served stops growing. Tests edit ApiStub.data directly between steps to change
 * what the next request returns.
 */
package com.jalvodex.btrteknisyen;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.res.Configuration;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import apistub.ApiStub;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Each job through MainActivity as Robolectric starts it, against the API stand-in of stubs/api. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Replaced by each open(); a second open() in one test builds a new activity and drops the old
     * controller, so views(), prefs() and background() act on the latest activity.
     */
    ActivityController<MainActivity> controller;
    MainActivity app;

    /**
     * Reloading before every test resets the accounts, faults and feedback that earlier tests
     * changed, and clears their sessions; the server itself is created only on the first call.
     */
    @Before public void startApi() throws Exception { ApiStub.start("stubs/api/sample-data.json"); }

    /** Lets this test's requests finish, so no late reply reaches the next test's activity. */
    @After public void drain() throws InterruptedException { settle(); }

    // ---- helpers: drive the real screen, dialogs and toasts ----

    void open(Intent intent) {
        // setup() runs the activity through create, start and resume, so its first screen is laid
        // out before any helper reads views.
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        app = controller.get();
        // Consuming this intent here keeps it from being returned by later started() or
        // awaitStarted() calls, which then see only intents caused by the test's own taps.
        shadowOf(app).getNextStartedActivity(); // the notification permission screen
    }

    /**
     * The condition is checked before the first idle, so an already true condition returns at once
     * without running pending tasks; otherwise it polls every 20 ms for up to 15 s and fails with
     * the latest toast text as a hint.
     */
    static void await(BooleanSupplier done) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 15000; !done.getAsBoolean(); Thread.sleep(20)) {
            assertTrue("timed out; last toast: " + ShadowToast.getTextOfLatestToast(), System.currentTimeMillis() < end);
            ShadowLooper.idleMainLooper();
        }
    }

    /** Waits until the stand-in has answered nothing new for 800 ms, handling the replies. */
    static void settle() throws InterruptedException {
        // seen starts at -1 so at least one round always runs; each round idles the looper 40
        // times, 20 ms apart, and another round follows whenever served grew meanwhile. For
        // example, a reply that triggers a second request keeps it looping until both are
        // answered.
        for (int seen = -1; seen != ApiStub.served; ) {
            seen = ApiStub.served;
            for (int i = 0; i < 40; i++, Thread.sleep(20)) ShadowLooper.idleMainLooper();
        }
    }

    /**
     * Removes and returns the next started intent, or null when none is queued, which is how the
     * update test proves nothing was launched.
     */
    static Intent started() { return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity(); }

    static Intent awaitStarted() throws InterruptedException {
        // peek leaves the intent queued, so the started() call after it takes that same intent.
        await(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        return started();
    }

    /**
     * showedToast matches any toast shown since the last reset, not just the latest one, so an
     * earlier toast with the same text satisfies it at once.
     */
    static void awaitToast(String text) throws InterruptedException { await(() -> ShadowToast.showedToast(text)); }

    static List<Dialog> dialogs() {
        List<Dialog> out = new ArrayList<>();
        // getShownDialogs also keeps dialogs that were dismissed, so only those still showing are
        // kept.
        for (Dialog d : ShadowDialog.getShownDialogs()) if (d.isShowing()) out.add(d);
        return out;
    }

    /** The text views of the screen and of each dialog still showing, newest dialog first. */
    List<TextView> views() {
        List<View> roots = new ArrayList<>();
        roots.add(app.getWindow().getDecorView());
        for (Dialog d : dialogs()) roots.add(d.getWindow().getDecorView());
        // After reversing, the newest dialog comes first and the activity's own screen comes last,
        // so click() prefers a matching text in the top dialog over one hidden behind it.
        Collections.reverse(roots);
        List<TextView> out = new ArrayList<>();
        for (View root : roots) collect(root, out);
        return out;
    }

    static void collect(View v, List<TextView> out) {
        // Buttons and EditTexts are TextViews too, so they are collected; the walk is depth first,
        // with a parent added before its children.
        if (v instanceof TextView) out.add((TextView) v);
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), out);
    }

    int count(String text) {
        int n = 0;
        // Only whole-text equality counts, so count("3") counts views whose entire text is "3".
        for (TextView t : views()) if (t.getText().toString().equals(text)) n++;
        return n;
    }

    boolean shows(String text) {
        // A substring match, unlike count() and click(), so a longer text containing the argument
        // also counts.
        for (TextView t : views()) if (t.getText().toString().contains(text)) return true;
        return false;
    }

    /** Taps the view showing this text, or the nearest parent that takes the tap. */
    void click(String text) {
        for (TextView t : views()) {
            if (!t.getText().toString().equals(text)) continue;
            // Climbs from the matching text view up through its parents until one has a click
            // listener, because labels inside cards or rows often carry no listener themselves.
            for (View v = t; v != null; v = v.getParent() instanceof View ? (View) v.getParent() : null) {
                // Idling after the click runs the work the click posted, such as showing a dialog,
                // before the test continues.
                if (v.hasOnClickListeners()) { v.performClick(); ShadowLooper.idleMainLooper(); return; }
            }
        }
        fail("nothing to tap: " + text);
    }

    /**
     * The second click() collects views again, so it finds entries that appeared only after the
     * first tap.
     */
    void menu(String entry) { click("☰"); click(entry); }

    void type(String hint, String text) {
        // String.valueOf turns a missing hint into the text "null", so fields without a hint never
        // match; setText replaces the text as given, untrimmed.
        for (TextView t : views()) if (t instanceof EditText && hint.equals(String.valueOf(t.getHint()))) { t.setText(text); return; }
        fail("no field: " + hint);
    }

    void login(String code, String password) throws Exception {
        // Opens only when no activity exists yet, so a test may call login() first or after its
        // own open().
        if (app == null) open(null);
        type("Kullanıcı kodu", code);
        type("Şifre", password);
        click("Giriş Yap");
        // Both section headers appearing is taken as the sign that login finished and the main
        // screen is built.
        await(() -> shows("Aktif Arızalar") && shows("Bugünkü Bildirimler"));
    }

    /**
     * Returns the live object inside ApiStub.data, or null for an unknown code, so changes made
     * through it alter what the next request computes.
     */
    static JSONObject account(String code) throws Exception { return ApiStub.find(ApiStub.data.getJSONArray("accounts"), "code", code); }

    SharedPreferences prefs() { return app.getSharedPreferences("btr", 0); }

    // ---- 1. open the app ----

    @Test public void opensLoginWithoutSessionAndMainWithOne() throws Exception {
        // With no saved session the login screen shows, and opening the activity requests the
        // notification permission with request code 7.
        open(null);
        assertTrue(shows("Giriş Yap") && shows("Arıza Bildirim Sistemi"));
        assertEquals(7, shadowOf(app).getLastRequestedPermission().requestCode);
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, shadowOf(app).getLastRequestedPermission().requestedPermissions[0]);
        login("1001", "teknik123");
        // A second activity opened while a session is saved skips login and shows the main screen
        // with the shortened greeting name.
        open(null);
        await(() -> shows("Ayşe N. 👋") && shows("Ahmet Çelik"));
        assertFalse(shows("Arıza Bildirim Sistemi"));
    }

    // ---- 2. log in ----

    @Test public void loginRefusesEmptyFieldsAndWrongPassword() throws Exception {
        open(null);
        // Empty fields are refused before any request, so the toast is checked at once without
        // awaiting.
        click("Giriş Yap");
        assertEquals("Kullanıcı kodu ve şifre gerekli", ShadowToast.getTextOfLatestToast());
        type("Kullanıcı kodu", "1001");
        type("Şifre", "yanlis");
        click("Giriş Yap");
        awaitToast("Kullanıcı kodu veya şifre hatalı");
        assertTrue(shows("Arıza Bildirim Sistemi"));
        // A failed login must not store a session token.
        assertEquals("", prefs().getString("app_token", ""));
    }

    @Test public void loginStoresAccountAndGreets() throws Exception {
        login("1001", "teknik123");
        assertTrue(shows("Merhaba,") && shows("Ayşe N. 👋"));
        assertEquals("Ayşe Nur Yılmaz", prefs().getString("name", ""));
        assertEquals("1001", prefs().getString("code", ""));
        assertTrue(prefs().getString("app_token", "").length() > 0);
        assertTrue(dialogs().isEmpty());
    }

    @Test public void loginWithSetupRequiredOpensOneRequiredDialog() throws Exception {
        // Account 1002 has no service_username, so ApiStub reports service_setup_required.
        login("1002", "kaya2024");
        // settle() lets every follow-up reply arrive first, so a dialog opened twice would show up
        // here as a second dialog.
        settle();
        assertTrue(shows("Servis bilgileri eksik"));
        assertEquals(1, dialogs().size());
        assertEquals(1, count("Servis bilgilerini tamamla"));
        // This required form cannot be cancelled and has no "Vazgeç" button, unlike the same form
        // opened from the menu.
        assertFalse(shadowOf(dialogs().get(0)).isCancelable());
        assertEquals(0, count("Vazgeç"));
    }

    @Test public void loginWithServiceErrorOpensOneErrorDialog() throws Exception {
        login("1003", "zeynep55");
        settle();
        assertEquals(1, dialogs().size());
        assertTrue(shows("Servis sitesi girişi reddedildi"));
        assertTrue(shows("Servis sorunu") && shows("Bilgi gerekli"));
        // A service error still leaves both lists drawn, each with its empty-state text.
        assertTrue(shows("Şu anda aktif arıza bulunmuyor.") && shows("Bugün bildirim geçmişi yok."));
    }

    // ---- 3. see faults, 4. refresh ----

    @Test public void mainScreenShowsStatusAndFaultCards() throws Exception {
        // Dating the first fault today puts it in both the active list and today's history, which
        // is why "Ahmet Çelik" is counted twice below; the seconds are dropped from the shown
        // time.
        ApiStub.data.getJSONArray("faults").getJSONObject(0).put("first_seen_at", LocalDate.now() + " 07:45:10");
        login("1001", "teknik123");
        assertTrue(shows("Servis aktif") && shows("Sistem çevrimiçi") && shows("Son kontrol"));
        assertTrue(shows("Ahmet Çelik") && shows("Arıza: Kombi su kaçırıyor") && shows("Yeni"));
        assertTrue(shows("Servis No: SRV-24811  •  İlk: " + LocalDate.now() + " 07:45"));
        assertTrue(shows("Arıza bilgisi bekleniyor") && shows("Bekliyor") && shows("Devredildi"));
        assertFalse(shows("Hülya Koç"));
        assertEquals(2, count("Ahmet Çelik"));
        assertEquals(1, count("3"));
        assertEquals(1, count("1"));
    }

    @Test public void statusBarShowsOutsideWorkingHours() throws Exception {
        // With start and end both "00:00", ApiStub's same-day check needs now >= "00:00" and now <
        // "00:00", which never holds, so allowed is 0 at any time of day.
        account("1001").getJSONObject("working_hours").put("enabled", true).put("start", "00:00").put("end", "00:00");
        login("1001", "teknik123");
        assertTrue(shows("Mesai dışı") && shows("Bildirimler beklemede"));
    }

    @Test public void refreshReloadsBothSectionsWithoutStacking() throws Exception {
        login("1001", "teknik123");
        // The copy goes through toString so the new fault shares no state with the first one; it
        // keeps that fault's open flag.
        ApiStub.data.getJSONArray("faults").put(new JSONObject(ApiStub.data.getJSONArray("faults").getJSONObject(0).toString()).put("name", "Kemal Ak"));
        click("Arızaları Yenile");
        await(() -> shows("Kemal Ak"));
        settle();
        // Closing the first fault removes Ahmet Çelik from the active list, while the still-open
        // copy stays.
        ApiStub.data.getJSONArray("faults").getJSONObject(0).put("open", false);
        menu("Arızaları yenile");
        await(() -> !shows("Ahmet Çelik"));
        settle();
        // Each header appearing once after two reloads shows that a refresh replaces the sections
        // instead of appending new ones.
        assertEquals(1, count("Aktif Arızalar"));
        assertEquals(1, count("Bugünkü Bildirimler"));
        assertEquals(1, count("Kemal Ak"));
    }

    // ---- 5. open from a notification ----

    @Test public void notificationTapReloadsFaultsWhileLoggedIn() throws Exception {
        Intent tap = new Intent().putExtra("from_notification", "1");
        open(tap);
        // A notification intent with no session shows no refresh toast.
        assertFalse(ShadowToast.showedToast("Bildirim açıldı, arızalar yenileniyor..."));
        login("1001", "teknik123");
        ApiStub.data.getJSONArray("faults").getJSONObject(0).put("name", "Selin Er");
        // Delivering the intent to the running, logged-in activity shows the toast and reloads, so
        // the renamed fault appears.
        controller.newIntent(tap);
        assertTrue(ShadowToast.showedToast("Bildirim açıldı, arızalar yenileniyor..."));
        await(() -> shows("Selin Er"));
        // Clearing toasts makes the next assertion prove that a fresh start with a saved session
        // shows the toast again.
        ShadowToast.reset();
        open(tap);
        assertTrue(ShadowToast.showedToast("Bildirim açıldı, arızalar yenileniyor..."));
    }

    // ---- 6. menu ----

    @Test public void menuOffersNineEntriesWithSessionAndThreeWithout() throws Exception {
        open(null);
        click("☰");
        // Each menu entry carries a "›" marker, so counting markers counts entries.
        assertEquals(3, count("›"));
        assertTrue(shows("Tema") && shows("Güncelleme kontrol et") && shows("Uygulama bilgisi"));
        click("✕");
        login("1001", "teknik123");
        click("☰");
        // Nine entries plus one more "›" found elsewhere among the collected views once logged in.
        assertEquals(9 + 1, count("›"));
        for (String e : new String[]{"Arızaları yenile", "Servis bilgileri", "Bildirimleri geçici kapat", "Geri bildirim gönder", "APK giriş şifresi", "Çıkış yap"}) assertTrue(e, shows(e));
    }

    // ---- 7. service credentials, 8. service problems ----

    @Test public void serviceCredentialsSavedAndVerified() throws Exception {
        login("1002", "kaya2024");
        // A one-letter user name is refused locally with the required-fields toast, so no await is
        // needed.
        type("Servis kullanıcı adı", "m");
        type("Servis şifresi", "kaya-servis");
        click("Kaydet");
        assertTrue(ShadowToast.showedToast("Servis kullanıcı adı ve şifre gerekli"));
        type("Servis kullanıcı adı", " mkaya ");
        click("Kaydet");
        awaitToast("Servis bilgileri kaydedildi ve doğrulandı.");
        settle();
        assertTrue(dialogs().isEmpty());
        assertFalse(shows("Servis bilgileri eksik"));
        // ApiStub stores the name exactly as received, so the stored "mkaya" shows that the app
        // trimmed the spaces before sending.
        assertEquals("mkaya", account("1002").getString("service_username"));
    }

    @Test public void serviceCredentialsSavedButAccessFailedKeepsDialog() throws Exception {
        login("1003", "zeynep55");
        settle();
        // "Güncelle" in the service-error dialog opens the credentials form.
        click("Güncelle");
        type("Servis kullanıcı adı", "zarslan");
        type("Servis şifresi", "hala-eski");
        click("Kaydet");
        awaitToast("Servis erişimi doğrulanamadı. Bilgileri kontrol et.");
        assertTrue(shows("Bilgiler kaydedildi ancak erişim doğrulanamadı: Servis sitesi girişi reddedildi"));
        // After saved-but-unverified credentials, the form stays open and its save button is
        // relabelled.
        assertTrue(shows("TEKRAR KAYDET"));
        assertEquals(1, dialogs().size());
        type("Servis şifresi", "yeni-sifre");
        click("TEKRAR KAYDET");
        await(() -> dialogs().isEmpty() && shows("Servis aktif"));
    }

    @Test public void serviceCredentialsServerErrorReenablesSave() throws Exception {
        login("1001", "teknik123");
        settle();
        menu("Servis bilgileri");
        assertTrue(shows("Servis bilgilerini güncelle") && shows("Vazgeç"));
        // Restarting ApiStub mid-test clears every session, so the app's token becomes unknown and
        // the save gets the invalid-session error.
        ApiStub.start("stubs/api/sample-data.json");
        type("Servis şifresi", "servis123");
        click("Kaydet");
        // Waiting for the button label to return shows the request ended; the button must also be
        // enabled again.
        await(() -> shows("KAYDET"));
        assertTrue(shows("Oturum geçersiz, lütfen tekrar giriş yap"));
        assertTrue(((android.app.AlertDialog) dialogs().get(0)).getButton(Dialog.BUTTON_POSITIVE).isEnabled());
    }

    @Test public void serviceProblemDialogOncePerArmedPeriod() throws Exception {
        login("1001", "teknik123");
        // A stored password that differs from the site's makes ApiStub report service_status
        // "error" on the next response.
        account("1001").put("service_password", "eski");
        click("Arızaları Yenile");
        settle();
        assertEquals(1, dialogs().size());
        assertTrue(shows("Servis erişim sorunu"));
        click("Sonra");
        click("Arızaları Yenile");
        settle();
        // A repeated failure after "Sonra" shows no new dialog.
        assertTrue(dialogs().isEmpty());
        // One successful refresh re-arms the dialog, so the next failure shows it once more.
        account("1001").put("service_password", "servis123");
        click("Arızaları Yenile");
        settle();
        account("1001").put("service_password", "eski");
        click("Arızaları Yenile");
        settle();
        assertEquals(1, dialogs().size());
        click("Güncelle");
        assertTrue(shows("Servis bilgilerini tamamla"));
    }

    // ---- 9. theme, 10. push preference, 11. feedback ----

    int background() { return ((ColorDrawable) ((ViewGroup) app.findViewById(android.R.id.content)).getChildAt(0).getBackground()).getColor(); }

    @Test public void themeCyclesAndFollowsSystemNightMode() throws Exception {
        open(null);
        // Each tap moves the theme one step along Açık, Koyu, Sistem and back, starting from
        // Sistem.
        menu("Tema");
        assertTrue(ShadowToast.showedToast("Tema: Açık"));
        assertEquals(0xFFEEF5FC, background());
        menu("Tema");
        assertTrue(ShadowToast.showedToast("Tema: Koyu"));
        assertEquals(0xFF030712, background());
        // Koyu is stored as theme_mode 2.
        assertEquals(2, prefs().getInt("theme_mode", 0));
        menu("Tema");
        assertTrue(ShadowToast.showedToast("Tema: Sistem"));
        assertEquals(0xFFEEF5FC, background());
        Configuration night = new Configuration(app.getResources().getConfiguration());
        night.uiMode = Configuration.UI_MODE_NIGHT_YES | Configuration.UI_MODE_TYPE_NORMAL;
        // In Sistem mode, a night-mode configuration switches to the same background as Koyu, and
        // the login screen remains.
        controller.configurationChange(night);
        assertEquals(0xFF030712, background());
        assertTrue(shows("Giriş Yap"));
    }

    @Test public void pushPreferenceFollowsServer() throws Exception {
        login("1001", "teknik123");
        menu("Bildirimleri geçici kapat");
        awaitToast("Bildirimler kapatıldı");
        // ApiStub keeps the preference per account, and the app also stores it locally under
        // push_enabled.
        assertFalse(account("1001").getBoolean("app_notifications_enabled"));
        assertFalse(prefs().getBoolean("push_enabled", true));
        // Once notifications are off, the menu entry reads "Bildirimleri aç".
        menu("Bildirimleri aç");
        awaitToast("Bildirimler açıldı");
        assertTrue(account("1001").getBoolean("app_notifications_enabled"));
    }

    @Test public void feedbackCountsAndSendsWithVersionAndDevice() throws Exception {
        login("1001", "teknik123");
        menu("Geri bildirim gönder");
        String hint = "Örn: Bildirim sesi daha yüksek olsun...";
        type(hint, " ab ");
        // The counter counts the untrimmed 4 characters, yet sending is refused with the
        // at-least-3 toast, so the length check runs on the trimmed text (2 characters).
        assertTrue(shows("4 / 160"));
        click("Gönder");
        assertTrue(ShadowToast.showedToast("Lütfen en az 3 karakter yazın"));
        type(hint, "x".repeat(200));
        // 200 typed characters show as 160, so the field holds at most 160.
        assertTrue(shows("160 / 160"));
        type(hint, "Ses daha yüksek olsun");
        click("Gönder");
        // The dialog closes before the server's reply toast arrives.
        assertTrue(dialogs().isEmpty());
        awaitToast("Bildiriminiz alındı. Teşekkür ederiz.");
        JSONObject sent = ApiStub.data.getJSONArray("feedback").getJSONObject(0);
        assertEquals("Ses daha yüksek olsun", sent.getString("message"));
        assertEquals("1", sent.getString("version_code"));
        assertEquals("1.0", sent.getString("version_name"));
        // Every form field is stored, so version and device can be checked as the app sent them.
        assertEquals(Build.MANUFACTURER + " " + Build.MODEL, sent.getString("device"));
    }

    // ---- 12. updates ----

    static void offerUpdate(int minVersion) throws Exception {
        // With installed version 1 and latest 2, an update is offered; force_update holds only
        // when 1 < minVersion, so offerUpdate(1) is optional and offerUpdate(2) is forced.
        ApiStub.data.getJSONObject("latest").put("version_code", 2).put("version_name", "1.1").put("min_version_code", minVersion);
    }

    void download(String apkFile) throws Exception {
        // ApiStub reads this path, relative to the working directory, only when the APK is
        // downloaded.
        ApiStub.data.getJSONObject("latest").put("apk_file", apkFile);
        menu("Güncelleme kontrol et");
        // Waiting for exactly one "Güncelle" means the update dialog's button is on screen.
        await(() -> count("Güncelle") == 1);
        click("Güncelle");
    }

    void signers(String installed, String archived) {
        PackageManager pm = app.getPackageManager();
        // Equal arguments make the installed signer and the downloaded archive's signer match;
        // different ones make them mismatch.
        shadowOf(pm).getInternalMutablePackageInfo(app.getPackageName()).signatures = new Signature[]{new Signature(installed)};
        PackageInfo archive = new PackageInfo();
        archive.packageName = app.getPackageName();
        archive.signatures = new Signature[]{new Signature(archived)};
        // The archive info is bound to the path where the app saves the download, the same file
        // that a later test expects to be deleted.
        shadowOf(pm).setPackageArchiveInfo(new File(app.getExternalFilesDir(null), "updates/btr-teknisyen-update.apk").getPath(), archive);
    }

    @Test public void manualUpdateCheckReportsUpToDateErrorsAndOffers() throws Exception {
        open(null);
        settle();
        // Opening with no update pending shows neither a dialog nor the up-to-date toast; only a
        // manual check reports it.
        assertTrue(dialogs().isEmpty());
        assertFalse(ShadowToast.showedToast("Uygulama güncel"));
        menu("Güncelleme kontrol et");
        awaitToast("Uygulama güncel");
        // A different api_token makes ApiStub refuse every request with the invalid-key error
        // until start() reloads the data.
        ApiStub.data.put("api_token", "baska");
        menu("Güncelleme kontrol et");
        awaitToast("Geçersiz API anahtarı");
        ApiStub.start("stubs/api/sample-data.json");
        offerUpdate(1);
        menu("Güncelleme kontrol et");
        await(() -> shows("Yeni güncelleme var"));
        assertTrue(shows("Yeni sürüm hazır: 1.1") && shows("İlk sürüm.") && shows("Daha sonra"));
        // An optional update dialog can be dismissed.
        assertTrue(shadowOf(dialogs().get(0)).isCancelable());
    }

    @Test public void forcedUpdateAtStartCannotBeDismissed() throws Exception {
        offerUpdate(2);
        open(null);
        await(() -> shows("Zorunlu güncelleme"));
        assertFalse(shows("Daha sonra"));
        // A forced update has no "Daha sonra" and cannot be cancelled.
        assertFalse(shadowOf(dialogs().get(0)).isCancelable());
    }

    @Test public void updateAsksInstallPermissionThenHandsApkToInstaller() throws Exception {
        offerUpdate(1);
        open(null);
        await(() -> count("Güncelle") == 1);
        signers("0a0b0c", "0a0b0c");
        // Robolectric's package manager cannot request package installs by default, so the first
        // tap asks for that permission.
        click("Güncelle");
        await(() -> shows("Kurulum izni gerekli"));
        click("İzin Ver");
        Intent settings = awaitStarted();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.getAction());
        assertEquals("package:com.jalvodex.btrteknisyen", settings.getDataString());
        // Once installs are allowed, a download runs through to the installer intent.
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
        download("target/resources.ap_");
        Intent install = awaitStarted();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals("com.jalvodex.btrteknisyen.fileprovider", install.getData().getAuthority());
        // The installer gets a FileProvider content URI and read permission on it.
        assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }

    @Test public void updateRefusesMissingShortNonZipAndForeignFiles() throws Exception {
        open(null);
        offerUpdate(1);
        // The signers differ, but only the last download gets far enough to check them.
        signers("0a0b0c", "0d0e0f");
        // A missing file makes ApiStub answer 404 with an HTML body.
        download("target/missing.apk");
        awaitToast("APK indirilemedi. HTTP 404");
        download("src/test/resources/robolectric.properties");
        awaitToast("APK dosyası eksik indi");
        download("pom.xml");
        awaitToast("İndirilen dosya APK değil. Link HTML/hata sayfası döndürmüş olabilir.");
        download("target/resources.ap_");
        awaitToast("İndirilen APK bu uygulamanın imzasıyla eşleşmiyor.");
        assertFalse(new File(app.getExternalFilesDir(null), "updates/btr-teknisyen-update.apk").exists());
        // After the four rejections the saved file is gone and no installer was started.
        assertNull(started());
    }

    // ---- 13. app password, 14. app info, 15. log out, 16. push token ----

    @Test public void appPasswordRulesThenServerChangesIt() throws Exception {
        login("1001", "teknik123");
        menu("APK giriş şifresi");
        // The three checks below run locally in this order (current password, new password length,
        // repeat match), so their toasts are checked without awaiting.
        click("Değiştir");
        assertTrue(ShadowToast.showedToast("Mevcut şifre gerekli"));
        type("Mevcut APK şifresi", "yanlis");
        // Five characters is one short of the minimum of six.
        type("Yeni APK şifresi", "12345");
        click("Değiştir");
        assertTrue(ShadowToast.showedToast("Yeni şifre en az 6 karakter olmalı"));
        type("Yeni APK şifresi", "yeni-sifre");
        type("Yeni şifre tekrar", "yeni-sifre2");
        click("Değiştir");
        assertTrue(ShadowToast.showedToast("Yeni şifreler aynı değil"));
        type("Yeni şifre tekrar", "yeni-sifre");
        click("Değiştir");
        awaitToast("Mevcut şifre hatalı");
        // A wrong current password, refused by the server, keeps the dialog open for another try.
        assertEquals(1, dialogs().size());
        type("Mevcut APK şifresi", "teknik123");
        click("Değiştir");
        awaitToast("APK giriş şifreniz güncellendi.");
        assertTrue(dialogs().isEmpty());
        assertEquals("yeni-sifre", account("1001").getString("password"));
    }

    @Test public void appInfoShowsVersionAccountAndServiceState() throws Exception {
        login("1001", "teknik123");
        settle();
        menu("Uygulama bilgisi");
        // The whole info text, line breaks included, must appear in a single view.
        assertTrue(shows("Sürüm: 1.0\nVersion Code: 1\nKullanıcı: Ayşe Nur Yılmaz\nKod: 1001\nBildirim: Açık\nTema: Sistem\nServis durumu: Aktif"));
    }

    @Test public void logoutAsksThenClearsEverything() throws Exception {
        login("1001", "teknik123");
        settle();
        menu("Çıkış yap");
        assertTrue(shows("Oturum kapatılsın mı?"));
        click("Çıkış Yap");
        assertTrue(shows("Arıza Bildirim Sistemi"));
        // Logging out clears every stored preference, not just the session.
        assertTrue(prefs().getAll().isEmpty());
    }

    @Test public void pushTokenSentWithLoginAndRegisteredOnStart() throws Exception {
        login("1001", "teknik123");
        // Login sent the device token, and ApiStub saved it on the account.
        String token = account("1001").getString("device_token");
        assertFalse(token.isEmpty());
        account("1001").remove("device_token");
        open(null);
        // After the token is removed from the data, a fresh start registers it again, found
        // anywhere in the data's JSON text.
        await(() -> ApiStub.data.toString().contains(token));
    }
}

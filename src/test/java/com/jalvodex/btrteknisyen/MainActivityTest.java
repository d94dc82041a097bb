package com.jalvodex.btrteknisyen;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.content.res.Configuration;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import apistub.ApiStub;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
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
    ActivityController<MainActivity> controller;
    MainActivity app;

    @Before public void startApi() throws Exception { ApiStub.start("stubs/api/sample-data.json"); }

    // ---- helpers: drive the real screen, dialogs and toasts ----

    MainActivity open(Intent intent) {
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        return app = controller.get();
    }

    static void await(BooleanSupplier done) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 15000; !done.getAsBoolean(); Thread.sleep(20)) {
            assertTrue("timed out; last toast: " + ShadowToast.getTextOfLatestToast(), System.currentTimeMillis() < end);
            ShadowLooper.idleMainLooper();
        }
    }

    /** Waits until the stand-in has answered nothing new for 400 ms, handling the replies. */
    static void settle() throws InterruptedException {
        for (int seen = -1; seen != ApiStub.served; ) {
            seen = ApiStub.served;
            for (int i = 0; i < 20; i++, Thread.sleep(20)) ShadowLooper.idleMainLooper();
        }
    }

    static void awaitToast(String text) throws InterruptedException { await(() -> ShadowToast.showedToast(text)); }

    static List<Dialog> dialogs() {
        List<Dialog> out = new ArrayList<>();
        for (Dialog d : ShadowDialog.getShownDialogs()) if (d.isShowing()) out.add(d);
        return out;
    }

    /** The text views of the screen and of each dialog still showing, newest dialog first. */
    List<TextView> views() {
        List<View> roots = new ArrayList<>();
        roots.add(app.getWindow().getDecorView());
        for (Dialog d : dialogs()) roots.add(d.getWindow().getDecorView());
        Collections.reverse(roots);
        List<TextView> out = new ArrayList<>();
        for (View root : roots) collect(root, out);
        return out;
    }

    static void collect(View v, List<TextView> out) {
        if (v instanceof TextView) out.add((TextView) v);
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), out);
    }

    int count(String text) {
        int n = 0;
        for (TextView t : views()) if (t.getText().toString().equals(text)) n++;
        return n;
    }

    boolean shows(String text) {
        for (TextView t : views()) if (t.getText().toString().contains(text)) return true;
        return false;
    }

    /** Taps the view showing this text, or the nearest parent that takes the tap. */
    void click(String text) {
        for (TextView t : views()) {
            if (!t.getText().toString().equals(text)) continue;
            for (View v = t; v != null; v = v.getParent() instanceof View ? (View) v.getParent() : null) {
                if (v.hasOnClickListeners()) { v.performClick(); ShadowLooper.idleMainLooper(); return; }
            }
        }
        fail("nothing to tap: " + text);
    }

    void menu(String entry) { click("☰"); click(entry); }

    void type(String hint, String text) {
        for (TextView t : views()) if (t instanceof EditText && hint.equals(String.valueOf(t.getHint()))) { t.setText(text); return; }
        fail("no field: " + hint);
    }

    MainActivity login(String code, String password) throws Exception {
        if (app == null) open(null);
        type("Kullanıcı kodu", code);
        type("Şifre", password);
        click("Giriş Yap");
        await(() -> shows("Aktif Arızalar") && shows("Bugünkü Bildirimler"));
        return app;
    }

    static JSONObject account(String code) throws Exception {
        for (int i = 0; i < ApiStub.data.getJSONArray("accounts").length(); i++) {
            JSONObject a = ApiStub.data.getJSONArray("accounts").getJSONObject(i);
            if (a.getString("code").equals(code)) return a;
        }
        throw new AssertionError(code);
    }

    SharedPreferences prefs() { return app.getSharedPreferences("btr", 0); }

    // ---- 1. open the app ----

    @Test public void opensLoginWithoutSessionAndMainWithOne() throws Exception {
        open(null);
        assertTrue(shows("Giriş Yap") && shows("Arıza Bildirim Sistemi"));
        assertEquals(7, shadowOf(app).getLastRequestedPermission().requestCode);
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, shadowOf(app).getLastRequestedPermission().requestedPermissions[0]);
        login("1001", "teknik123");
        open(null);
        await(() -> shows("Ayşe N. 👋") && shows("Ahmet Çelik"));
        assertFalse(shows("Arıza Bildirim Sistemi"));
    }

    // ---- 2. log in ----

    @Test public void loginRefusesEmptyFieldsAndWrongPassword() throws Exception {
        open(null);
        click("Giriş Yap");
        assertEquals("Kullanıcı kodu ve şifre gerekli", ShadowToast.getTextOfLatestToast());
        type("Kullanıcı kodu", "1001");
        type("Şifre", "yanlis");
        click("Giriş Yap");
        awaitToast("Kullanıcı kodu veya şifre hatalı");
        assertTrue(shows("Arıza Bildirim Sistemi"));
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
        login("1002", "kaya2024");
        settle();
        assertTrue(shows("Servis bilgileri eksik"));
        assertEquals(1, dialogs().size());
        assertEquals(1, count("Servis bilgilerini tamamla"));
        assertFalse(shadowOf(dialogs().get(0)).isCancelable());
        assertEquals(0, count("Vazgeç"));
    }

    @Test public void loginWithServiceErrorOpensOneErrorDialog() throws Exception {
        login("1003", "zeynep55");
        settle();
        assertEquals(1, dialogs().size());
        assertTrue(shows("Servis sitesi girişi reddedildi"));
        assertTrue(shows("Servis sorunu") && shows("Bilgi gerekli"));
        assertTrue(shows("Şu anda aktif arıza bulunmuyor.") && shows("Bugün bildirim geçmişi yok."));
    }
}

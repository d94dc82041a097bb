/*
 * Stand-in for the Android launcher: Robolectric is the app's host here. It starts the API
 * stand-in with its sample data, opens MainActivity as a launcher tap does, waits for the first
 * replies, prints what the screen shows and writes a screenshot. Run by the README's start
 * command (mvn test -Dtest=AppLauncher), never by the test command; it asserts nothing.
 */
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import apistub.ApiStub;
import com.jalvodex.btrteknisyen.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h740dp-xhdpi")
public class AppLauncher {
    @Test public void open() throws Exception {
        ApiStub.start("stubs/api/sample-data.json");
        Intent tap = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClassName("com.jalvodex.btrteknisyen", MainActivity.class.getName());
        MainActivity app = Robolectric.buildActivity(MainActivity.class, tap).setup().get();
        for (long end = System.currentTimeMillis() + 20000; ApiStub.served < 1 && System.currentTimeMillis() < end; Thread.sleep(50)) ShadowLooper.idleMainLooper();
        for (int i = 0; i < 10; i++, Thread.sleep(50)) ShadowLooper.idleMainLooper();

        View screen = app.getWindow().getDecorView();
        System.out.println("--- Screen ---");
        print(screen);
        for (Dialog d : ShadowDialog.getShownDialogs()) if (d.isShowing()) { System.out.println("--- Dialog ---"); print(d.getWindow().getDecorView()); }
        Bitmap shot = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(shot));
        File png = new File("target/screenshot.png").getAbsoluteFile();
        try (FileOutputStream out = new FileOutputStream(png)) { shot.compress(Bitmap.CompressFormat.PNG, 100, out); }
        System.out.println("Screenshot: " + png);
    }

    private static void print(View v) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView) {
            TextView t = (TextView) v;
            if (t.length() > 0) System.out.println(t.getText());
            else if (t.getHint() != null) System.out.println("[" + t.getHint() + "]");
        }
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) print(((ViewGroup) v).getChildAt(i));
    }
}

/*
 * Renders the launched main screen without a device: waits for the alarm list to fill, lays the
 * window out at 480 by 800, prints every visible non-empty text and the options menu titles, then
 * draws the window and each showing dialog into one bitmap saved as a PNG. Dialogs are laid out
 * 420 wide and drawn 30 pixels in, so (480 - 420) / 2 = 30 centres them horizontally. The only
 * assertion is that the activity has a support action bar.
 */
import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.jalribex.alarmbase.TestUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start: Robolectric creates the manifest's Application and launches the MAIN/LAUNCHER
 * activity; this prints what the main screen shows and saves target/start.png.
 * Run with: mvn -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class StartApp {

	@Before
	public void device() throws Exception {
		TestUtil.device();
	}

	@Test
	public void start() throws Exception {
		final Activity a = TestUtil.launch().get();
		final ListView list = (ListView) a.findViewById(com.jalribex.alarmbase.R.id.alarm_list);
		// Waits for at least one row, so the screenshot does not catch an empty list.
		TestUtil.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
		TestUtil.settle();
		View root = a.getWindow().getDecorView();
		// Measuring and laying out by hand gives the views a fixed 480 by 800 size before they are
		// printed and drawn.
		root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 480, 800);
		System.out.println("Screen: " + a.getTitle());
		print(root, "  ");
		android.view.Menu menu = org.robolectric.Shadows.shadowOf(a).getOptionsMenu();
		if (menu != null)
			for (int i = 0; i < menu.size(); i++)
				System.out.println("Menu: " + menu.getItem(i).getTitle());
		Bitmap bmp = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
		Canvas c = new Canvas(bmp);
		c.drawColor(Color.WHITE);
		root.draw(c);
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			if (!d.isShowing())
				continue;
			View dv = d.getWindow().getDecorView();
			// AT_MOST lets the dialog take its natural height, which then sets both its layout and
			// its vertical offset.
			dv.measure(View.MeasureSpec.makeMeasureSpec(420, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.AT_MOST));
			dv.layout(0, 0, 420, dv.getMeasuredHeight());
			System.out.println("Dialog:");
			print(dv, "  ");
			// 0x80000000 is black at half alpha, dimming everything already drawn beneath each
			// dialog.
			c.drawColor(0x80000000);
			c.save();
			// Centres vertically: a 300-pixel-tall dialog gets its top at (800 - 300) / 2 = 250.
			c.translate(30, (800 - dv.getMeasuredHeight()) / 2);
			dv.draw(c);
			c.restore();
		}
		new File("target").mkdirs();
		FileOutputStream out = new FileOutputStream("target/start.png");
		bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("Screenshot: target/start.png");
		assertNotNull(((android.support.v7.app.AppCompatActivity) a).getSupportActionBar());
	}

	private static void print(View v, String indent) {
		// A hidden or gone view is skipped together with its whole subtree.
		if (v.getVisibility() != View.VISIBLE)
			return;
		if (v instanceof TextView && ((TextView) v).getText().length() > 0)
			System.out.println(indent + v.getClass().getSimpleName() + ": " + ((TextView) v).getText());
		// Children keep the same indent, so the output is a flat list in tree order.
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				print(((ViewGroup) v).getChildAt(i), indent);
	}
}

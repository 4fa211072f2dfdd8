/*
 * Builds MainActivity through setup and prints the text of its visible views, depth-first. It then
 * names the activity it starts and renders the window's decor view into a PNG.
 */
package hk.dorlatra;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Not a test: build/run.sh start runs it to launch the app here, in Robolectric, as a parent's
 * phone would. It prints what the first screen shows and saves it as target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	@Test
	public void launch() throws Exception {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		View screen = main.getWindow().getDecorView();
		System.out.println("MainActivity shows:");
		print(screen);
		System.out.println("and starts " + shadowOf(main).getNextStartedActivity().getComponent().getClassName());

		// NATIVE graphics mode makes Robolectric draw real pixels, so the bitmap holds the
		// rendered screen. It is sized to the decor view as laid out by setup.
		Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(bitmap));
		FileOutputStream out = new FileOutputStream("target/screen.png");
		// PNG is lossless, so the quality argument of 100 has no effect.
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("screenshot: target/screen.png");
	}

	private static void print(View view) {
		// Empty and hidden TextViews are skipped. Subclasses such as EditText and Button are
		// printed too, since they extend TextView.
		if (view instanceof TextView && view.isShown() && ((TextView) view).getText().length() > 0) {
			System.out.println("  " + ((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				print(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}

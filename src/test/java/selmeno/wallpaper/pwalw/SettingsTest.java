/*
 * Opens ALWPreferences under Robolectric and checks that each setting reaches ALWRenderer's
 * statics and the running render thread, and that billing gates the gallery and the folder choice.
 * Billing goes through the app's own statics: a test creates BillingService by hand to set
 * BillingHelper.store, and AppStore.answerPurchased picks the store's answer. Preference clicks
 * call the listener and then idle the main looper, since the purchase result arrives as a handler
 * message.
 */
package selmeno.wallpaper.pwalw;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Color;
import android.os.Environment;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.widget.ListView;

import com.android.vending.billing.AppStore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.List;

import net.rbgrn.gl.GLWallpaperService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@SuppressWarnings("deprecation")
public class SettingsTest {
	private final Application app = RuntimeEnvironment.getApplication();

	@Before
	public void setUp() {
		// ALWRenderer, BillingHelper and AppStore keep state in statics that outlast a test;
		// without this reset a purchase or setting leaks into the next one.
		WallpaperHost.resetSettings();
	}

	private static ALWPreferences openSettings() {
		return Robolectric.buildActivity(ALWPreferences.class).setup().get();
	}

	private static void click(ALWPreferences settings, String key) {
		Preference preference = settings.findPreference(key);
		preference.getOnPreferenceClickListener().onPreferenceClick(preference);
		// requestPurchase only posts to the completed handler; idling runs that message, so toasts
		// and isok can be checked right after.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Android starts the BillingService that the settings screen asks for; the store answers purchased. */
	private static void buy(ALWPreferences settings) {
		// Robolectric records a started service without creating it; building it here runs
		// onCreate, which sets BillingHelper.store.
		Intent billing = shadowOf(settings).getNextStartedService();
		assertEquals(BillingService.class.getName(), billing.getComponent().getClassName());
		Robolectric.buildService(BillingService.class, billing).create();
		AppStore.answerPurchased(true);
		click(settings, "getfull");
	}

	@Test
	public void everySettingReachesTheRunningRenderer() throws InterruptedException {
		WallpaperHost host = new WallpaperHost();
		try {
			ALWPreferences settings = openSettings();
			for (String key : new String[] { "getfull", "selectfolder", "preference_template", "preference_frame",
					"preference_reflections", "preference_speed", "preference_rows", "preference_gallery",
					"preference_scroll", "preference_dots", "preference_open", "preference_days" }) {
				// The key is the assertion message, so a missing preference is named in the
				// failure.
				assertNotNull(key, settings.findPreference(key));
			}
			((ListPreference) settings.findPreference("preference_rows")).setValue("1");
			((ListPreference) settings.findPreference("preference_speed")).setValue("3");
			((ListPreference) settings.findPreference("preference_frame")).setValue("10");
			((CheckBoxPreference) settings.findPreference("preference_open")).setChecked(false);
			assertEquals(1, ALWRenderer.Rows);
			assertEquals(3, ALWRenderer.Speed);
			assertEquals(10, GLWallpaperService.FrameRate);
			assertFalse(ALWRenderer.useViewer);

			Square square = ALWRenderer.main.square;
			// Waits for the render thread to build its 102 shape buffers.
			WallpaperHost.await(() -> square.shapeList.size() == 102);
			FloatBuffer circlePanel = square.shapeList.get(0);
			((ListPreference) settings.findPreference("preference_template")).setValue("2");
			assertEquals(2, ALWRenderer.template);
			// FloatBuffer.equals compares remaining contents, so this holds only once no rebuilt
			// buffer matches the old first panel, that is, the shapes were redrawn for template 2.
			WallpaperHost.await(() -> square.shapeList.size() == 102 && !square.shapeList.contains(circlePanel));
		} finally {
			// Stops and joins the render thread even when an assertion fails, so it can't keep
			// drawing into later tests.
			host.hideAndDestroy();
		}
	}

	@Test
	public void buyingTheFullVersionRegistersItOnlyWhenTheStoreAnswersPurchased() {
		new ALWRenderer(app);
		ALWPreferences settings = openSettings();
		// No BillingService exists yet, so isBillingSupported is false and this toast is shown.
		click(settings, "getfull");
		assertEquals("Failed to show android market. Please check your internet connection.", ShadowToast.getTextOfLatestToast());

		Intent billing = shadowOf(settings).getNextStartedService();
		Robolectric.buildService(BillingService.class, billing).create();
		// Cleared so the null check below proves a canceled answer shows no toast.
		ShadowToast.reset();
		click(settings, "getfull");
		// AppStore answers CANCELED by default: the answer is kept but nothing is registered.
		assertFalse(BillingHelper.latestPurchase.isPurchased());
		assertFalse(ALWRenderer.isok);
		assertNull(ShadowToast.getTextOfLatestToast());

		AppStore.answerPurchased(true);
		click(settings, "getfull");
		assertEquals("selmeno.wallpaper.pwalw.fp", BillingHelper.latestPurchase.productId);
		assertTrue(ALWRenderer.isok);
		assertEquals("Thank you for purchasing full version.", ShadowToast.getTextOfLatestToast());
		ALWRenderer.isok = false;
		// A new renderer sets isok again, so the purchase outlives the static flag.
		new ALWRenderer(app);
		assertTrue(ALWRenderer.isok);

		// Once registered, the click gives this toast instead of the thank-you.
		click(settings, "getfull");
		assertEquals("You already purchased full version. Thank you.", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void theGalleryNeedsTheFullVersionThenReloadsThePanels() throws IOException {
		ALWRenderer renderer = new ALWRenderer(app);
		ALWPreferences settings = openSettings();
		CheckBoxPreference gallery = (CheckBoxPreference) settings.findPreference("preference_gallery");
		// In the free version the change is refused with a toast and the panels keep the bundled
		// images.
		gallery.setChecked(false);
		assertEquals("You need to purchase full version to use gallery.", ShadowToast.getTextOfLatestToast());
		assertEquals("/drawable/image000", renderer.square.myFiles.get(0));

		buy(settings);
		File dcim = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
		File photo = WallpaperHost.photo(new File(dcim, "Camera/a.png"), Color.BLUE);
		// After buying, checking it reloads the panels from DCIM, so the first is the blue photo.
		gallery.setChecked(true);
		assertEquals(photo.getPath(), renderer.square.myFiles.get(0));
		assertEquals(Color.BLUE, renderer.square.bitmapList.get(0).getPixel(5, 5));
	}

	@Test
	public void choosingAFolderNeedsTheFullVersionThenStoresIt() {
		new ALWRenderer(app);
		ALWPreferences settings = openSettings();
		click(settings, "selectfolder");
		assertEquals("You need to purchase full version to select folder.", ShadowToast.getTextOfLatestToast());
		// The toast replaces starting DirPicker, so nothing was started.
		assertNull(shadowOf(settings).getNextStartedActivity());

		buy(settings);
		click(settings, "selectfolder");
		Intent picking = shadowOf(settings).getNextStartedActivity();
		assertEquals(DirPicker.class.getName(), picking.getComponent().getClassName());
		File root = Environment.getExternalStorageDirectory();
		File trip = new File(root, "Pictures/trip");
		trip.mkdirs();
		new File(root, ".thumbnails").mkdir();
		DirPicker picker = Robolectric.buildActivity(DirPicker.class, picking).setup().get();
		// showHidden and onlyDirs are given: hidden folders show, files do not
		assertEquals(List.of("..", ".thumbnails", "Pictures"), shownEntries(picker.getListView()));
		// Position 2 is "Pictures"; opening it lists only ".." and "trip".
		picker.getListView().performItemClick(null, 2, 0);
		assertEquals(List.of("..", "trip"), shownEntries(picker.getListView()));
		// Opens the empty trip folder; choose then takes the folder shown.
		picker.getListView().performItemClick(null, 1, 0);
		picker.findViewById(R.id.choose).performClick();

		assertTrue(picker.isFinishing());
		assertEquals(trip.getAbsolutePath(), ALWRenderer.FileDir);
		ALWRenderer.FileDir = "";
		// A new renderer reads the folder back, so updateSetting stored it.
		new ALWRenderer(app);
		assertEquals(trip.getAbsolutePath(), ALWRenderer.FileDir);
	}

	private static List<Object> shownEntries(ListView list) {
		List<Object> entries = new ArrayList<Object>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			entries.add(list.getAdapter().getItem(i));
		}
		return entries;
	}

	@Test
	public void theFullVersionFillsThePanelsFromTheChosenFolder() throws IOException {
		ALWRenderer renderer = new ALWRenderer(app);
		buy(openSettings());
		File folder = new File(app.getFilesDir(), "photos");
		new File(folder, "sub").mkdirs();
		try (FileOutputStream out = new FileOutputStream(new File(folder, "sub/broken.jpg"))) {
			out.write("not a photo".getBytes());
		}
		new File(folder, "notes.txt").createNewFile();
		File photo = WallpaperHost.photo(new File(folder, "last.png"), Color.BLUE);
		ALWRenderer.FileDir = folder.getPath();
		// Makes LoadTextures read FileDir rather than DCIM.
		ALWRenderer.useDICM = false;

		renderer.square.LoadTextures();
		// the folder's own files come after its subfolders'; the last photo fills the rest
		assertEquals("/drawable/nophoto", renderer.square.myFiles.get(0));
		assertEquals(photo.getPath(), renderer.square.myFiles.get(1));
		assertEquals(photo.getPath(), renderer.square.myFiles.get(71));
		// nophoto's gray, as the panels' RGB_565 keeps it
		assertEquals(Color.rgb(148, 150, 148), renderer.square.bitmapList.get(0).getPixel(32, 32));
		assertEquals(Color.BLUE, renderer.square.bitmapList.get(71).getPixel(5, 5));
	}
}

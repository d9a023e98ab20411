/*
 * Checks that gallery picks, camera shots, drawings, turned copies and deletions of an entry's
 * photos end up as files in PrivateDiary/Media and as "photo" rows in the database, by driving
 * newrecord, DrawActivity, imagepreview, records_pager and images_pager under Robolectric. Each
 * test writes its own image files with image(), then answers the entry's result requests with
 * content uris issued by Media, a provider registered before every test whose static paths list
 * maps each uri number to a file. MediaImages replaces MediaStore.Images.Media.insertImage so that
 * camera copies also pass through Media. Copies run on other threads, so the helpers run the main
 * looper and poll (waitForStarted, waitUntil, shownImage) before any result is read. photoRows
 * reads the stored paths back so that each test can compare them with the files on disk.
 */
package app.diary;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import app.diary.db.dbinterface;
import app.diary.filter.manage_photo_dialog;
import app.diary.filter.warning_dialog;
import app.diary.filter.yes_no_dialog;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Photos and drawings of an entry, on PNG/JPEG files the tests write themselves. */
@Config(shadows = PhotosTest.MediaImages.class)
public class PhotosTest extends DiaryTestCase {
	/**
	 * Root of external storage; the tests place the files they "pick" under its Pictures folder.
	 */
	private File sdcard;
	/**
	 * Folder that receives the entry's copies; its TEMP subfolder holds the camera's working file.
	 */
	private File media;

	@Before
	public void mediaStore() {
		// MediaStore uris use the authority "media", so registering Media under it sends
		// EXTERNAL_CONTENT_URI queries here; create also runs onCreate, which empties paths and
		// clears refuse, so uri numbers restart at 1 in every test.
		Robolectric.buildContentProvider(Media.class).create("media");
		sdcard = Environment.getExternalStorageDirectory();
		media = new File(sdcard, "PrivateDiary/Media");
	}

	@Test
	public void addPhotoFromGalleryCopiesItIntoTheMediaFolder() throws Exception {
		File picked = image(new File(sdcard, "Pictures/beach.png"), 40, 20);
		newrecord entry = newEntry();

		entry.findViewById(R.id.IBSelect_photo).performClick();
		// The gallery pick is started with request code 0, and the entry's result handler tells
		// the kinds of request apart by this code.
		IntentForResult pick = shadowOf(entry).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
		assertEquals(0, pick.requestCode);
		// Media.add gives the file a uri ending in its 1-based number; the entry resolves it
		// through Media.query, which returns the file path in the DATA column.
		shadowOf(entry).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Media.add(picked)));
		leaveAsIs(entry);

		// The File::isFile filter leaves out the TEMP subfolder, so only real copies are counted.
		File[] copies = media.listFiles(File::isFile);
		assertEquals(1, copies.length);
		assertTrue(copies[0].getName().matches("\\d+\\.DIARY"));
		// The copy matches byte for byte, so the picked file is copied as is and not re-encoded.
		assertArrayEquals(Files.readAllBytes(picked.toPath()), Files.readAllBytes(copies[0].toPath()));
		assertEquals(View.VISIBLE, entry.findViewById(R.id.GalleryLayout).getVisibility());
		assertEquals(1, ((AdapterView<?>) entry.findViewById(R.id.galleryImages)).getAdapter().getCount());
		// The stored row holds the path of the copy in Media, not the path under Pictures.
		assertEquals(list(copies[0].getPath()), photoRows());
	}

	@Test
	public void takePhotoCopiesTheCameraFileAndRemovesIt() throws Exception {
		newrecord entry = newEntry();

		entry.findViewById(R.id.IBMake_photo).performClick();
		IntentForResult camera = shadowOf(entry).getNextStartedActivityForResult();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
		// The camera is started with request code 1; the drawing screen uses 3 and the gallery
		// uses 0.
		assertEquals(1, camera.requestCode);
		// the camera writes its picture where EXTRA_OUTPUT points (Android hands it a media uri for the file)
		Uri output = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		// openOutputStream uses the supplier that Media.add registered for this uri, so the JPEG
		// written here lands in the file the uri was made for, which is TEMP/tmpPhoto.jpg.
		OutputStream out = entry.getContentResolver().openOutputStream(output);
		Bitmap.createBitmap(30, 50, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		out.close();
		File temporary = new File(media, "TEMP/tmpPhoto.jpg");
		assertTrue(temporary.length() > 0);
		// The camera returns no data intent, so the entry must read the TEMP file named in its own
		// request.
		shadowOf(entry).receiveResult(camera.intent, Activity.RESULT_OK, null);
		leaveAsIs(entry);

		// The TEMP file is removed once it has been copied.
		assertFalse(temporary.exists());
		File[] copies = media.listFiles(File::isFile);
		assertEquals(1, copies.length);
		assertTrue(copies[0].getName().matches("\\d+\\.DIARY"));
		// A 30x50 copy shows the camera's picture was kept at its own size.
		assertEquals("30x50", size(copies[0]));
		assertEquals(list(copies[0].getPath()), photoRows());

		// A media store that takes no picture: the entry says so and keeps its photos.
		entry.findViewById(R.id.IBMake_photo).performClick();
		camera = shadowOf(entry).getNextStartedActivityForResult();
		out = entry.getContentResolver().openOutputStream(camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT));
		Bitmap.createBitmap(30, 50, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		out.close();
		// With refuse set, Media.insert returns null, so the shadowed insertImage returns null
		// instead of a uri string.
		Media.refuse = true;
		shadowOf(entry).receiveResult(camera.intent, Activity.RESULT_OK, null);
		// The failure shows up only as a toast posted from the copy thread, so the test polls for
		// it.
		waitUntil(() -> "Error".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(list(copies[0].getPath()), photoRows());
	}

	/**
	 * Draws one stroke, saves it, and checks the drawing is attached once and still stored exactly
	 * once after the entry is saved and destroyed.
	 */
	@Test
	public void drawPictureIsSavedAndAttachedOnce() throws Exception {
		main start = startMain();
		start.findViewById(R.id.IBAdd).performClick();
		// The entry is built through a controller, not next(), so the test can later pause, stop
		// and destroy it.
		ActivityController<newrecord> controller = Robolectric.buildActivity(newrecord.class, shadowOf(start).getNextStartedActivity()).setup();
		newrecord entry = controller.get();

		entry.findViewById(R.id.IBdraw_img).performClick();
		IntentForResult draw = shadowOf(entry).getNextStartedActivityForResult();
		assertEquals(3, draw.requestCode);
		DrawActivity drawing = Robolectric.buildActivity(DrawActivity.class, draw.intent).setup().get();
		// Running the looper lays out the drawing screen, which gives the sheet a nonzero size.
		idle();
		// The content view's first child is the drawing layout: its child 0 is the save button
		// clicked below and its child 1 is the sheet.
		ViewGroup root = (ViewGroup) ((ViewGroup) drawing.findViewById(android.R.id.content)).getChildAt(0);
		View sheet = root.getChildAt(1);
		assertTrue(sheet.getWidth() > 0 && sheet.getHeight() > 0);
		touch(sheet, MotionEvent.ACTION_DOWN, 10, 10);
		touch(sheet, MotionEvent.ACTION_MOVE, 60, 80);
		touch(sheet, MotionEvent.ACTION_UP, 120, 90);
		root.getChildAt(0).performClick();
		assertTrue(drawing.isFinishing());
		// DrawActivity returns only a file name, which resolves inside the Media folder.
		String name = shadowOf(drawing).getResultIntent().getStringExtra("DrawBitmap");
		File file = new File(media, name);
		// The saved drawing has exactly the sheet's pixel size.
		assertEquals(sheet.getWidth() + "x" + sheet.getHeight(), size(file));
		// Robolectric does not deliver one activity's result to another, so DrawActivity's result
		// is handed to the entry by hand.
		shadowOf(entry).receiveResult(draw.intent, shadowOf(drawing).getResultCode(), shadowOf(drawing).getResultIntent());
		idle();

		assertEquals(list(file.getPath()), entry.myImageIdsArrayList);
		assertEquals(View.VISIBLE, entry.findViewById(R.id.GalleryLayout).getVisibility());
		assertEquals(list(file.getPath()), photoRows());
		// Save-and-close followed by a full teardown must leave the single row as it is: no second
		// row for the same drawing.
		entry.findViewById(R.id.IBCloseAndSave).performClick();
		controller.pause().stop().destroy();
		assertEquals(list(file.getPath()), photoRows());
	}

	@Test
	public void rotatePhotoWritesTheTurnedCopyTheEntryThenUses() throws Exception {
		newrecord entry = newEntry();
		pick(entry, image(new File(sdcard, "Pictures/tower.png"), 40, 20));
		// After one pick, the only photo row is the copy's path.
		File copy = new File(photoRows().get(0));

		// A turned copy that cannot be written leaves the photo as it was.
		tapPhoto(entry, 0, R.id.textViewChangeOrientation);
		// The preview intent carries the current path as ImagePath and the target for the turned
		// copy as ImagePathNew.
		Intent blocked = waitForStarted(entry, imagepreview.class);
		File unwritable = new File(blocked.getStringExtra("ImagePathNew"));
		// A directory at ImagePathNew makes writing the turned file fail, so the old copy and its
		// row must stay unchanged.
		assertTrue(unwritable.mkdirs());
		turnAndSave(entry, blocked, R.id.ButtonRight);
		assertTrue(copy.exists());
		assertEquals(list(copy.getPath()), photoRows());
		// Removing the directory lets the next attempt write to the same target.
		assertTrue(unwritable.delete());

		tapPhoto(entry, 0, R.id.textViewChangeOrientation);
		Intent started = waitForStarted(entry, imagepreview.class);
		assertEquals(copy.getPath(), started.getStringExtra("ImagePath"));
		// Right, right, left is a net quarter turn, so the 40x20 source becomes 20x40.
		turnAndSave(entry, started, R.id.ButtonRight, R.id.ButtonRight, R.id.ButtonLeft);

		File turned = new File(started.getStringExtra("ImagePathNew"));
		assertEquals("20x40", size(turned));
		// After a successful turn the old copy is deleted, and the path list, the bitmap list and
		// the row all switch to the new file.
		assertFalse(copy.exists());
		assertEquals(list(turned.getPath()), entry.myImageIdsArrayList);
		assertEquals(20, entry.myImageBitmapArrayList.get(0).getWidth());
		assertEquals(list(turned.getPath()), photoRows());
	}

	/** Opens the rotate screen the entry started, taps the turn buttons, saves and goes back. */
	private static void turnAndSave(newrecord entry, Intent started, int... turns) {
		// setup creates, starts and resumes the preview, so its buttons are ready to be clicked.
		imagepreview preview = Robolectric.buildActivity(imagepreview.class, started).setup().get();
		for (int turn : turns) {
			preview.findViewById(turn).performClick();
		}
		preview.findViewById(R.id.ButtonSave).performClick();
		// Saving finishes the preview from another thread, hence the wait on isFinishing.
		waitUntil(preview::isFinishing);
		back(preview, entry);
	}

	@Test
	public void deletePhotoRemovesItAndItsFile() throws Exception {
		newrecord entry = newEntry();
		pick(entry, image(new File(sdcard, "Pictures/tree.png"), 10, 10));
		File copy = new File(photoRows().get(0));

		tapPhoto(entry, 0, R.id.textViewDeletePhoto);
		// Deleting asks first through a yes_no_dialog, and buttonApply confirms.
		yes_no_dialog sure = (yes_no_dialog) ShadowDialog.getLatestDialog();
		sure.findViewById(R.id.buttonApply).performClick();
		idle();

		assertFalse(copy.exists());
		assertTrue(entry.myImageIdsArrayList.isEmpty());
		// The gallery strip is hidden again once the last photo is gone.
		assertEquals(View.GONE, entry.findViewById(R.id.GalleryLayout).getVisibility());
		assertEquals(list(), photoRows());
	}

	@Test
	public void viewPhotosThumbnailsPagerPinchAndDrag() throws Exception {
		newrecord entry = newEntry();
		((EditText) entry.findViewById(R.id.editTextNoteTitle)).setText("Holiday");
		pick(entry, image(new File(sdcard, "Pictures/wide.png"), 400, 200));
		pick(entry, image(new File(sdcard, "Pictures/tall.png"), 200, 400));
		// Two rows, in pick order: the wide copy first, then the tall one.
		List<String> photos = photoRows();
		entry.findViewById(R.id.IBCloseAndSave).performClick();

		// recordOf looks up the record that owns the first photo, and view opens that record from
		// main's list.
		records_pager viewer = view(recordOf(photos.get(0)));
		AdapterView<?> gallery = (AdapterView<?>) shown(viewer.getWindow().getDecorView(), R.id.galleryPreviewImages);
		assertEquals(2, gallery.getCount());
		ImageView thumbnail = (ImageView) gallery.getChildAt(0);
		// Thumbnails load in the background into the viewer's memory cache, keyed by file path.
		waitUntil(() -> viewer.getBitmapFromMemCache(photos.get(0)) != null);
		Bitmap loaded = viewer.getBitmapFromMemCache(photos.get(0));
		// The cached bitmap keeps the full 400 px width, so the thumbnail is not scaled down when
		// loaded.
		assertEquals(400, loaded.getWidth());
		assertEquals(loaded, ((BitmapDrawable) thumbnail.getDrawable()).getBitmap());

		// Clicking the second thumbnail starts images_pager with every path and opens it on that
		// position.
		gallery.performItemClick(gallery.getChildAt(1), 1, 1);
		Intent started = shadowOf(viewer).getNextStartedActivity();
		assertArrayEquals(photos.toArray(), started.getStringArrayExtra("images_uri"));
		images_pager pager = Robolectric.buildActivity(images_pager.class, started).setup().get();
		android.support.v4.view.ViewPager pages = (ViewPager) pager.findViewById(R.id.imagespager);
		assertEquals(1, pages.getCurrentItem());
		// The pager keeps neighbouring pages too, so shownImage returns the image that is actually
		// on screen.
		TouchImageView image = shownImage(pages);
		assertEquals(200, ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth());

		// fit is the scale that fits the 200x400 image inside the view: the smaller of the two
		// size ratios.
		float fit = Math.min(image.getWidth() / 200f, image.getHeight() / 400f);
		// Spreading the fingers from 100 to 300 px is a factor of 3, yet the scale ends at 2.5
		// times fit.
		pinch(image, 100, 300);
		// A null translation leaves the pan position unchecked.
		assertMatrix(image, 2.5f * fit, null, null);
		// A far drag up and left stops once the image's right and bottom edges meet the view's, so
		// the translation equals the view size minus the scaled image size.
		drag(image, 300, 300, -700, -700);
		assertMatrix(image, 2.5f * fit, image.getWidth() - 200 * 2.5f * fit, image.getHeight() - 400 * 2.5f * fit);
		// A far drag down and right stops once the image's top-left corner reaches 0,0.
		drag(image, 0, 0, 2000, 2000);
		assertMatrix(image, 2.5f * fit, 0f, 0f);
		pinch(image, 300, 30);
		// Pinching back to 30 px apart returns the image to fit and centres it: each translation
		// is half of the space left over.
		assertMatrix(image, fit, (image.getWidth() - 200 * fit) / 2, (image.getHeight() - 400 * fit) / 2);

		// With the image back at fit, a swipe to the right turns the pager to the first page.
		drag(pages, 50, 300, 350, 300);
		assertEquals(0, pages.getCurrentItem());
		Bitmap wide = ((BitmapDrawable) shownImage(pages).getDrawable()).getBitmap();
		// A width twice the height identifies wide.png (400x200).
		assertEquals(wide.getHeight() * 2, wide.getWidth());
	}

	@Test
	public void photosOutsideTheFolderOrMissingAreNotTurnedButCanBeDeleted() throws Exception {
		// an entry as older versions left it: a photo elsewhere on the device, and one whose file is gone
		File outside = image(new File(sdcard, "Pictures/old.png"), 10, 10);
		// No file is written for this path, so the entry must treat it as missing.
		File missing = new File(media, "1000.DIARY");
		dbinterface dba = new dbinterface(RuntimeEnvironment.getApplication());
		// Builds a record and two photo rows straight in the database, bypassing the entry screen.
		int record = (int) dba.Records_insert(0, System.currentTimeMillis(), "Old entry", "", "", System.currentTimeMillis(), "");
		dba.RecordsADD_insert(0, record, "photo", outside.getPath());
		dba.RecordsADD_insert(0, record, "photo", missing.getPath());
		dba.close();
		records_pager viewer = view(record);
		viewer.findViewById(R.id.Edit).performClick();
		newrecord entry = Robolectric.buildActivity(newrecord.class, shadowOf(viewer).getNextStartedActivityForResult().intent).setup().get();
		// The entry fills its bitmap list in the background; a null marks a bitmap that is not
		// loaded yet.
		waitUntil(() -> !entry.myImageBitmapArrayList.contains(null));
		// A photo whose file is missing is shown with the photo_not_found drawable.
		assertEquals(R.drawable.photo_not_found, shadowOf(entry.myImageBitmapArrayList.get(1)).getCreatedFromResId());
		// Clearing the started activities ensures the check after the rotate tap sees only what
		// that tap started.
		shadowOf(entry).clearNextStartedActivities();

		tapPhoto(entry, 0, R.id.textViewChangeOrientation);
		// A photo outside the Media folder cannot be turned: an alert appears and no preview
		// starts.
		assertEquals(entry.getString(R.string.CantRotateImage), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		assertNull(shadowOf(entry).getNextStartedActivityForResult());

		tapPhoto(entry, 0, R.id.textViewDeletePhoto);
		((yes_no_dialog) ShadowDialog.getLatestDialog()).findViewById(R.id.buttonApply).performClick();
		idle();
		// Deleting the outside photo drops its row but leaves its file where it was.
		assertTrue(outside.exists());
		assertEquals(list(missing.getPath()), photoRows());
		// With the first row gone, position 0 is now the missing photo, and deleting it works too.
		tapPhoto(entry, 0, R.id.textViewDeletePhoto);
		((yes_no_dialog) ShadowDialog.getLatestDialog()).findViewById(R.id.buttonApply).performClick();
		idle();
		assertEquals(list(), photoRows());
	}

	@Test
	public void aThirteenthImageIsRefused() throws Exception {
		File picked = image(new File(sdcard, "Pictures/cat.png"), 8, 8);
		newrecord entry = newEntry();
		// Twelve picks of the same file make twelve separate copies and rows.
		for (int i = 0; i < 12; i++) {
			entry.findViewById(R.id.IBSelect_photo).performClick();
			IntentForResult pick = shadowOf(entry).getNextStartedActivityForResult();
			shadowOf(entry).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Media.add(picked)));
			leaveAsIs(entry);
		}
		assertEquals(12, photoRows().size());

		String limit = entry.getString(R.string.maximumImagesNumber);
		// At the limit, the pick, camera and draw buttons each show the warning and start nothing.
		for (int id : new int[] { R.id.IBSelect_photo, R.id.IBMake_photo, R.id.IBdraw_img }) {
			entry.findViewById(id).performClick();
			warning_dialog alert = (warning_dialog) ShadowDialog.getLatestDialog();
			assertEquals(limit, ((TextView) alert.findViewById(R.id.textViewWarning)).getText().toString());
			alert.findViewById(R.id.buttonCancel).performClick();
			assertNull(shadowOf(entry).getNextStartedActivityForResult());
		}
		assertEquals(12, photoRows().size());
	}

	private newrecord newEntry() {
		main start = startMain();
		start.findViewById(R.id.IBAdd).performClick();
		// Taps Add on main and returns the newrecord that main started.
		return next(start, newrecord.class);
	}

	/** The user picks the file in the gallery app; the copy opens imagepreview, left as is. */
	private static void pick(newrecord entry, File file) throws Exception {
		entry.findViewById(R.id.IBSelect_photo).performClick();
		IntentForResult pick = shadowOf(entry).getNextStartedActivityForResult();
		shadowOf(entry).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Media.add(file)));
		leaveAsIs(entry);
	}

	/** Taps the photo in the entry's gallery and chooses an action of manage_photo_dialog. */
	private static void tapPhoto(newrecord entry, int position, int action) {
		AdapterView<?> gallery = (AdapterView<?>) entry.findViewById(R.id.galleryImages);
		// The click is given the child view at the position, as a real tap on that item would be.
		gallery.performItemClick(gallery.getChildAt(position), position, position);
		manage_photo_dialog dialog = (manage_photo_dialog) ShadowDialog.getLatestDialog();
		dialog.findViewById(action).performClick();
		idle();
	}

	/**
	 * Checks the image matrix: the scale within 0.01 and, when x is given, both translations
	 * within half a pixel; y is read only when x is not null.
	 */
	private static void assertMatrix(TouchImageView image, float scale, Float x, Float y) {
		float[] values = new float[9];
		image.getImageMatrix().getValues(values);
		assertEquals(scale, values[Matrix.MSCALE_X], 0.01f);
		if (x != null) {
			assertEquals(x, values[Matrix.MTRANS_X], 0.5f);
			assertEquals(y, values[Matrix.MTRANS_Y], 0.5f);
		}
	}

	private static TouchImageView shownImage(View pages) throws InterruptedException {
		// Polls up to 500 times with 10 ms pauses (about five seconds), since page images load
		// after the pager is laid out.
		for (int i = 0; i < 500; i++) {
			idle();
			View image = shown(pages, R.id.imageViewShowPhoto);
			if (image != null) {
				return (TouchImageView) image;
			}
			Thread.sleep(10);
		}
		throw new AssertionError("no image shown");
	}

	/** The view with that id that is on screen (pagers hold neighbours too). */
	private static View shown(View view, int id) {
		// isShown alone is also true for neighbour pages laid out off screen; getGlobalVisibleRect
		// returns false when no part of the view is visible, so only the current page matches.
		return find(view, v -> v.getId() == id && v.isShown() && v.getGlobalVisibleRect(new Rect()));
	}

	/** Opens the entry from the main list in the entry viewer. */
	private static records_pager view(int record) {
		main start = startMain();
		AdapterView<?> entries = (AdapterView<?>) start.findViewById(R.id.listViewRecords);
		int position = 0;
		// The list items are record ids, so the loop stops at the row whose item equals the record
		// number.
		while (!entries.getItemAtPosition(position).equals(record)) {
			position++;
		}
		// No item view is passed; the list's click handler works from the position alone.
		entries.performItemClick(null, position, position);
		return next(start, records_pager.class);
	}

	/**
	 * Returns the record_id of the photo row with that path; if several rows match the last one
	 * wins, and 0 is returned when none does.
	 */
	private static int recordOf(String photo) {
		dbinterface dba = new dbinterface(RuntimeEnvironment.getApplication());
		Cursor c = dba.RecordsADD_select("photo");
		int record = 0;
		while (c.moveToNext()) {
			if (c.getString(c.getColumnIndex("value")).equals(photo)) {
				record = c.getInt(c.getColumnIndex("record_id"));
			}
		}
		c.close();
		dba.close();
		return record;
	}

	/** Two fingers at the view's centre, from from pixels apart to to pixels apart. */
	private static void pinch(View view, float from, float to) {
		// Both fingers sit symmetrically around the view's centre, and the first finger's
		// ACTION_DOWN x matches pointer 0 in fingers().
		float cx = view.getWidth() / 2f;
		float cy = view.getHeight() / 2f;
		long t = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, cx - from / 2, cy, 0));
		// Pointer index 1 is shifted into the action's pointer-index bits, which marks the second
		// finger as the one going down or up.
		view.dispatchTouchEvent(fingers(t, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), cx, cy, from));
		// A midway step gives the detector a gradual change rather than a single jump.
		view.dispatchTouchEvent(fingers(t, MotionEvent.ACTION_MOVE, cx, cy, (from + to) / 2));
		view.dispatchTouchEvent(fingers(t, MotionEvent.ACTION_MOVE, cx, cy, to));
		view.dispatchTouchEvent(fingers(t, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), cx, cy, to));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, cx - to / 2, cy, 0));
	}

	/**
	 * Builds a two-pointer event with ids 0 and 1 placed apart pixels from each other on the
	 * centre line; the remaining obtain arguments are zero meta state and buttons, precision 1 and
	 * zero device, edge flags, source and flags.
	 */
	private static MotionEvent fingers(long t, int action, float cx, float cy, float apart) {
		MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[2];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[2];
		for (int i = 0; i < 2; i++) {
			properties[i] = new MotionEvent.PointerProperties();
			properties[i].id = i;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = cx + (i == 0 ? -apart : apart) / 2;
			coords[i].y = cy;
		}
		return MotionEvent.obtain(t, t, action, 2, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
	}

	/**
	 * Ten moves 10 ms apart, then the release at 110 ms; from 300 to -700 each step moves 100 px.
	 */
	private static void drag(View view, float x1, float y1, float x2, float y2) {
		long t = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x1, y1, 0));
		for (int i = 1; i <= 10; i++) {
			view.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, x1 + (x2 - x1) * i / 10, y1 + (y2 - y1) * i / 10, 0));
		}
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 110, MotionEvent.ACTION_UP, x2, y2, 0));
		idle();
	}

	/** After a copy the entry opens imagepreview on it; the user leaves it as is. */
	private static void leaveAsIs(newrecord entry) throws Exception {
		// Copies run on threads, so the preview may be started only after some polling.
		Intent started = waitForStarted(entry, imagepreview.class);
		imagepreview preview = Robolectric.buildActivity(imagepreview.class, started).setup().get();
		preview.findViewById(R.id.ButtonLeaveAsIs).performClick();
		back(preview, entry);
	}

	/** Runs the main looper until the activity has started a screen of that type (copies run on threads). */
	private static Intent waitForStarted(Activity activity, Class<?> type) throws InterruptedException {
		// Polls up to 1000 times with 10 ms pauses; each poll removes one started intent, so
		// intents for other screens are dropped along the way.
		for (int i = 0; i < 1000; i++) {
			idle();
			IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
			if (started != null && started.intent.getComponent().getClassName().equals(type.getName())) {
				return started.intent;
			}
			Thread.sleep(10);
		}
		throw new AssertionError(type.getSimpleName() + " was not started");
	}

	private static void touch(View view, int action, float x, float y) {
		long now = SystemClock.uptimeMillis();
		MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
		view.dispatchTouchEvent(event);
		// The event is recycled because obtain hands out pooled instances.
		event.recycle();
	}

	/**
	 * Returns the path of every "photo" row in every record, in cursor order.
	 */
	private static List<String> photoRows() {
		dbinterface dba = new dbinterface(RuntimeEnvironment.getApplication());
		Cursor c = dba.RecordsADD_select("photo");
		List<String> rows = new ArrayList<String>();
		while (c.moveToNext()) {
			rows.add(c.getString(c.getColumnIndex("value")));
		}
		c.close();
		dba.close();
		return rows;
	}

	private static List<String> list(String... values) {
		return Arrays.asList(values);
	}

	private static String size(File file) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		// inJustDecodeBounds reads only the header, filling outWidth and outHeight without
		// allocating pixels.
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(file.getPath(), options);
		return options.outWidth + "x" + options.outHeight;
	}

	/**
	 * Writes a blank w by h PNG, creating any missing parent folders first.
	 */
	private static File image(File file, int w, int h) throws Exception {
		file.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(file);
		Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		return file;
	}

	/** The system's media store as the gallery and the camera use it: numbered rows of files. */
	public static class Media extends ContentProvider {
		/**
		 * paths.get(i) is the file behind uri number i + 1; the list is static so that add and the
		 * provider instance share it.
		 */
		static final List<String> paths = new ArrayList<String>();
		/**
		 * When set, insert answers null, like a media store that stores nothing.
		 */
		static boolean refuse;

		/**
		 * For example, the third file added gets the uri ending in /3; the registered supplier
		 * makes openOutputStream on that uri write straight into the file.
		 */
		static Uri add(final File file) {
			paths.add(file.getAbsolutePath());
			Uri uri = Uri.parse(MediaStore.Images.Media.EXTERNAL_CONTENT_URI + "/" + paths.size());
			shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).registerOutputStreamSupplier(uri, () -> {
				try {
					return new FileOutputStream(file);
				} catch (IOException e) {
					throw new RuntimeException(e);
				}
			});
			return uri;
		}

		@Override
		public boolean onCreate() {
			paths.clear();
			refuse = false;
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
			MatrixCursor cursor = new MatrixCursor(new String[] { MediaStore.Images.Media.DATA });
			cursor.addRow(new Object[] { paths.get(Integer.parseInt(uri.getLastPathSegment()) - 1) });
			return cursor;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			if (refuse) return null;
			// The new file takes the next uri number as its name, so DCIM/3.jpg belongs to uri /3.
			File file = new File(Environment.getExternalStorageDirectory(), "DCIM/" + (paths.size() + 1) + ".jpg");
			file.getParentFile().mkdirs();
			return add(file);
		}

		/** MediaStore.scanFile, by which Android gives the camera a media uri for a file:// EXTRA_OUTPUT. */
		@Override
		public Bundle call(String method, String arg, Bundle extras) {
			// arg is the scanned file's path, and the uri is returned under EXTRA_STREAM.
			Bundle out = new Bundle();
			out.putParcelable(Intent.EXTRA_STREAM, add(new File(arg)));
			return out;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			// Reports one row changed without storing anything.
			return 1;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			// Reports one row deleted without removing any file.
			return 1;
		}

		@Override
		public String getType(Uri uri) {
			return "image/jpeg";
		}
	}

	/**
	 * MediaStore.Images.Media.insertImage as Android does it (decode, add a row, write it as JPEG);
	 * the framework's own decodes through ImageDecoder, which Robolectric cannot do from a file.
	 */
	@Implements(MediaStore.Images.Media.class)
	public static class MediaImages {
		@Implementation
		protected static String insertImage(ContentResolver cr, String imagePath, String name, String description) throws Exception {
			Bitmap source = BitmapFactory.decodeFile(imagePath);
			if (source == null) {
				throw new FileNotFoundException(imagePath);
			}
			Uri uri = cr.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new ContentValues());
			if (uri == null) return null;
			OutputStream out = cr.openOutputStream(uri);
			source.compress(Bitmap.CompressFormat.JPEG, 90, out);
			out.close();
			return uri.toString();
		}
	}
}

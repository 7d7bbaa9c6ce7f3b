/*
 * Moves the app's picture folders from the current picture folder to another root and checks what
 * ends up on disk and in Session. oldRoot writes one file into each app folder, files snapshots
 * every file under a root as relative path to content, and the tests compare snapshots before and
 * after the move. To cancel a move or watch it from the home screen while it is still running,
 * startHeldMove puts a named pipe in the source. Copying the pipe blocks until the test counts
 * down the release latch.
 */
package com.calmenia.mbc.gui;

import static com.calmenia.mbc.task.AsyncTaskExecutorTest.awaitMain;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.calmenia.mbc.R;
import com.calmenia.mbc.StartTest;
import com.calmenia.mbc.task.folderMover.FolderMover;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class FolderMoveActivityTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * One file under each folder the move carries (catalog pictures, personal pictures, icons)
	 * plus the avatar, given as paths relative to the picture folder.
	 */
	private static final String[] PICTURES = { "mbc_cars/C1/S1/a.jpg", "mbc_cars/C1/S2/b.jpg", "mbc_cars_perso/PC/PS/perso_1.jpg",
			"mbc_cars_icons/c1.png", "avatar.jpg" };

	/** Each file under the root's app folders (the catalog folder, the personal pictures, the icons, the avatar) with its content. */
	private static Map<String, String> files(File root) throws Exception {
		// Keys are relative to the given root, so snapshots taken under two different roots
		// compare equal when they hold the same files.
		Map<String, String> files = new TreeMap<>();
		for (String name : new String[] { "mbc_cars", "mbc_cars_perso", "mbc_cars_icons", "avatar.jpg" })
			list(root, new File(root, name), files);
		return files;
	}

	private static void list(File root, File file, Map<String, String> files) throws Exception {
		// listFiles returns null for a regular file, a named pipe or a missing path, and an empty
		// array for an empty folder. So only non-folder entries are recorded, and empty folders
		// left behind do not count. A pipe is stored with "" because isFile is false, so it is
		// never read, which would block.
		File[] children = file.listFiles();
		if (children != null)
			for (File child : children)
				list(root, child, files);
		else if (file.exists())
			files.put(root.toPath().relativize(file.toPath()).toString(),
					file.isFile() ? new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8) : "");
	}

	private static File oldRoot() throws Exception {
		// Each file's content is its own relative path, so a file landing at another path changes
		// the snapshot.
		File root = new File(Session.getCurrentPictureFolder());
		for (String picture : PICTURES) {
			new File(root, picture).getParentFile().mkdirs();
			Files.write(new File(root, picture).toPath(), picture.getBytes(StandardCharsets.UTF_8));
		}
		return root;
	}

	private static FolderMoveActivity startMove(File from, File to) {
		// Both extras name the mbc_cars folder under each root, not the root itself.
		Intent intent = new Intent(Session.getAppContext(), FolderMoveActivity.class)
				.putExtra("com.calmenia.mbc.MESSAGE_FROM_FOLDER", new File(from, "mbc_cars").getPath())
				.putExtra("com.calmenia.mbc.MESSAGE_TO_FOLDER", new File(to, "mbc_cars").getPath());
		return Robolectric.buildActivity(FolderMoveActivity.class, intent).setup().get();
	}

	/** Chooses the drawer's picture-folder choice at the position and presses OK. */
	private static void choosePictureFolder(MainActivity main, int position) {
		// The click opens the choice dialog; idling the looper after OK lets the choice's handling
		// run before the test looks for the next dialog, toast or activity.
		main.findViewById(R.id.linearlayout_changePictureFolder).performClick();
		AlertDialog choice = ShadowAlertDialog.getLatestAlertDialog();
		shadowOf(choice).clickOnItem(position);
		choice.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
	}

	/** With no catalogs, the drawer offers the primary storage and the card. */
	@Test
	public void folderMovedToTheCardFromTheDrawerHoldsEveryPictureAndBecomesThePictureFolder() throws Exception {
		File from = oldRoot();
		Map<String, String> pictures = files(from);
		MainActivity main = MainActivityTest.main();
		((DrawerLayout) main.findViewById(R.id.drawer_layout)).openDrawer(GravityCompat.START, false);
		ShadowLooper.idleMainLooper();
		// The row that opens the picture-folder choice must be shown in the opened drawer.
		assertEquals(View.VISIBLE, main.findViewById(R.id.linearlayout_changePictureFolder).getVisibility());
		// Position 0 is the primary storage, which already holds the pictures, so nothing is moved
		// and only a toast is shown.
		choosePictureFolder(main, 0);
		assertEquals(main.getString(R.string.no_folder_movement), ShadowToast.getTextOfLatestToast());

		choosePictureFolder(main, 1);
		// Choosing the card opens a second dialog, and confirming it starts the move activity.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		Activity activity = StartTest.start(shadowOf(main).getNextStartedActivity());
		// The move activity finishes itself once the move has ended.
		awaitMain(activity::isFinishing);

		// The second external files folder is the card entry picked at position 1.
		File to = main.getExternalFilesDirs(null)[1];
		assertEquals(activity.getString(R.string.folder_moved), ShadowToast.getTextOfLatestToast());
		assertEquals(pictures, files(to));
		assertTrue(files(from).isEmpty());
		// Re-initializing Session from the context shows that the new folder was stored, not just
		// held in memory.
		Session.init(Session.getAppContext());
		assertEquals(to.getPath(), Session.getCurrentPictureFolder());
	}

	/**
	 * JUnit makes a new instance for each test, so every test gets its own latch, which stays
	 * closed until a test counts it down.
	 */
	private final CountDownLatch release = new CountDownLatch(1);

	/** Starts the move; its copy waits on a named pipe in the source until release. */
	private FolderMoveActivity startHeldMove(File from, File to) throws Exception {
		// The pipe sits among the catalog pictures, so the move's copy reaches it and has to read
		// it.
		File pipe = new File(from, "mbc_cars/C1/S1/pipe");
		// Exit code 0 confirms that mkfifo created the pipe.
		assertEquals(0, new ProcessBuilder("mkfifo", pipe.getPath()).start().waitFor());
		CountDownLatch opened = new CountDownLatch(1);
		Thread writer = new Thread(() -> {
			// Opening a pipe for writing blocks until a reader opens it, so this line returns only
			// once the move's copy has started reading. The copy then gets no end-of-file until
			// release lets this stream close.
			try (FileOutputStream out = new FileOutputStream(pipe)) {
				opened.countDown();
				release.await();
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
		// As a daemon, a writer still blocked does not keep the JVM alive.
		writer.setDaemon(true);
		writer.start();
		FolderMoveActivity activity = startMove(from, to);
		// Fails if the move does not reach the pipe within 10 seconds; after this the copy is
		// known to be held.
		assertTrue(opened.await(10, TimeUnit.SECONDS));
		return activity;
	}

	/** The cancel is confirmed while files are still copying. */
	@Test
	public void cancelledMoveLeavesTheOldFolderWhole() throws Exception {
		File from = oldRoot();
		File to = folder.newFolder("card");
		FolderMoveActivity activity = startHeldMove(from, to);
		// The snapshot is taken after the pipe exists, so the pipe is part of what must survive
		// the cancel.
		Map<String, String> before = files(from);

		shadowOf(activity).clickMenuItem(R.id.menu_cancel_id);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Waits for the cancel to register while the copy is still held, so the cancel happens
		// mid-copy.
		awaitMain(() -> FolderMover.getInstance().getStatus() == FolderMover.TaskStatus.CANCELING);
		// Releasing closes the pipe's write end, so the copy's read ends and the mover can go on
		// with the cancel.
		release.countDown();
		awaitMain(activity::isFinishing);

		assertEquals(activity.getString(R.string.folder_not_moved), ShadowToast.getTextOfLatestToast());
		assertEquals(before, files(from));
		assertTrue(files(to).isEmpty());
		assertEquals(from.getPath(), Session.getCurrentPictureFolder());
	}

	/** Back on the main window while the move runs: the home screen shows it until it ends. */
	@Test
	public void theHomeScreenShowsAMoveUntilItEnds() throws Exception {
		// The move activity is left running while a new main window opens.
		startHeldMove(oldRoot(), folder.newFolder("card"));
		MainActivity main = MainActivityTest.main();
		((DrawerLayout) main.findViewById(R.id.drawer_layout)).openDrawer(GravityCompat.START, false);
		ShadowLooper.idleMainLooper();
		// While the copy is held, the home screen shows its moving row.
		assertEquals(View.VISIBLE, main.findViewById(R.id.linearLayoutMoving).getVisibility());
		release.countDown();
		// Once the release lets the move end, the moving row has to be hidden.
		awaitMain(() -> !FolderMover.getInstance().isInProgress());
		assertEquals(View.GONE, main.findViewById(R.id.linearLayoutMoving).getVisibility());
	}
}

/*
 * Drives one MapleTimer from a start with no ./est.txt through adding, arranging, deleting, saving
 * and closing timers. The tests run in @Order sequence against the shared static frame, so each
 * relies on the state left by the one before. For example, the arranging test expects the four
 * timers added by the test before it. Menu clicks, dialogs and file choosers go through Gui
 * helpers that run on the event thread.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.event.WindowEvent;
import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.Permission;
import java.util.List;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

// ./est.txt のない最初の起動から、タイマーの追加・並べ替え・削除・保存・終了まで同じウィンドウで
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class FirstStartTest {

	/**
	 * Relative to the working directory; the program creates it at start and writes it on close,
	 * as these tests expect.
	 */
	static final File est = new File("./est.txt");
	static MapleTimer frame;

	@TempDir
	static Path dir;

	@BeforeAll
	static void start() {
		// The file is removed before construction so the first-start path runs; a false return for
		// a missing file is ignored.
		est.delete();
		frame = new MapleTimer();
	}

	@Test
	@Order(1)
	void startWithoutEstCreatesItAndOneTimer() {
		assertTrue(est.isFile());
		assertEquals(0, est.length());
		assertEquals(1, Gui.panels(frame).size());
		assertEquals(List.of("1 : <タイマー>　を削除"), Gui.deleteItems(frame));
	}

	@Test
	@Order(2)
	void addGrowsTheWindowUpToFourTimers() throws Exception {
		for (int n = 2; n <= 4; n++) {
			Gui.click(frame, "タイマーを増やす");
			assertEquals(n, Gui.panels(frame).size());
			assertEquals(n, Gui.deleteItems(frame).size());
			// 180 for one timer plus 125 per extra one: 305, 430, then 555 for four.
			assertEquals(180 + (n - 1) * 125, frame.getHeight());
		}
		assertEquals("タイマーは4個以上増やせません", Gui.errorMessage(frame, "タイマーを増やす"));
		assertEquals(4, Gui.panels(frame).size());
		assertEquals(555, frame.getHeight());
	}

	@Test
	@Order(3)
	void arrangeSideBySideAndBack() throws Exception {
		Gui.click(frame, "横にならべる");
		// Side by side the width grows 285 per timer from 15, e.g. 15 + 4 × 285 = 1155, and the
		// height drops to the one-row 180.
		assertEquals(1155, frame.getWidth());
		assertEquals(180, frame.getHeight());
		Gui.click(frame, "縦にならべる");
		assertEquals(300, frame.getWidth());
		assertEquals(555, frame.getHeight());
	}

	@Test
	@Order(4)
	void deleteStopsRemovesAndRenumbersDownToOne() throws Exception {
		TimerPanel second = Gui.panels(frame).get(1);
		// The panel's thread is captured before deletion, since the panel leaves the frame
		// afterwards.
		Thread look = second.lThread.runner;
		Gui.click(frame, "2 : <タイマー>　を削除");
		assertEquals(3, Gui.panels(frame).size());
		assertFalse(Gui.panels(frame).contains(second));
		look.join(1000);
		assertFalse(look.isAlive());
		// Items are renumbered after a deletion, so the former third timer is now listed as 2.
		assertEquals(List.of("1 : <タイマー>　を削除", "2 : <タイマー>　を削除", "3 : <タイマー>　を削除"),
				Gui.deleteItems(frame));
		assertEquals(430, frame.getHeight());

		Gui.click(frame, "3 : <タイマー>　を削除");
		Gui.click(frame, "1 : <タイマー>　を削除");
		// With one timer left, deleting it shows an error instead.
		assertEquals("タイマーは0個にできません", Gui.errorMessage(frame, "1 : <タイマー>　を削除"));
		assertEquals(1, Gui.panels(frame).size());
		assertEquals(180, frame.getHeight());
	}

	@Test
	@Order(5)
	void saveAddsTxtAndWritesTheSetupFormat() throws Exception {
		// The name is chosen without an extension; the check below expects ".txt" to be added.
		Gui.choose(frame, "設定ファイルに名前を付けて保存", dir.resolve("saved").toFile());
		// Timer count, the vertical flag, then eight lines per timer: name, colour, key, minutes,
		// seconds, sound file, alarm second and lock seconds, here the new-timer defaults.
		assertEquals(List.of("1", "true", "タイマー", "red", "", "1", "0", "./wav/alarm.wav", "0", "0"),
				Files.readAllLines(dir.resolve("saved.txt")));
	}

	@Test
	@Order(6)
	void closeSavesEstForTheNextStart() throws Exception {
		Gui.panels(frame).get(0).setterName("ボス");
		// System.exit now throws instead of ending the JVM, and the empty checkPermission lets
		// every other operation through.
		System.setSecurityManager(new SecurityManager() {
			public void checkPermission(Permission perm) {
			}

			public void checkExit(int status) {
				throw new SecurityException("exit");
			}
		});
		try {
			// The exception raised on the event thread reaches this thread wrapped by
			// invokeAndWait.
			InvocationTargetException exit = assertThrows(InvocationTargetException.class,
					() -> SwingUtilities.invokeAndWait(
							() -> frame.dispatchEvent(new WindowEvent(frame, WindowEvent.WINDOW_CLOSING))));
			assertInstanceOf(SecurityException.class, exit.getCause());
		} finally {
			// Cleared in finally so a failed assertion cannot leave exit blocked.
			System.setSecurityManager(null);
		}
		// Index 2 is the first timer's name, after the count and flag lines.
		assertEquals("ボス", Files.readAllLines(est.toPath()).get(2));
		// A fresh MapleTimer reads est.txt and shows the saved name.
		assertEquals("ボス", Gui.title(Gui.panels(new MapleTimer()).get(0)));
	}
}

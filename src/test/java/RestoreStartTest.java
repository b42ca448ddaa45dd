/*
 * Covers a start that restores timers from an existing ./est.txt, and loading settings files
 * through the menu's chooser. settings() writes files in the saved format: every timer green,
 * start key A, 0:30, the default sound, alarm 0 and lock 0. The tests run in order on one frame,
 * and each load replaces the timers left by the one before. The last test checks that a broken
 * file keeps the timers read before the fault.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.event.KeyEvent;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JFileChooser;
import javax.swing.filechooser.FileFilter;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

// ./est.txt のある起動と、設定ファイルの読み込み
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class RestoreStartTest {

	static MapleTimer frame;

	@TempDir
	static Path dir;

	// 設定ファイル：タイマー数、縦並びか、タイマーごとに8行
	static String settings(boolean tate, String... names) {
		// E.g. settings(false, "x") gives "1\nfalse\nx\ngreen\nA\n0\n30\n./wav/alarm.wav\n0\n0\n".
		StringBuilder s = new StringBuilder(names.length + "\n" + tate + "\n");
		for (String name : names)
			s.append(name + "\ngreen\nA\n0\n30\n./wav/alarm.wav\n0\n0\n");
		return s.toString();
	}

	static File file(String name, String text) throws Exception {
		return Files.writeString(dir.resolve(name), text).toFile();
	}

	@BeforeAll
	static void start() throws Exception {
		// Overwrites the shared est.txt that the other test classes delete or rewrite.
		Files.writeString(new File("./est.txt").toPath(), settings(false, "ボス", "雑魚"));
		frame = new MapleTimer();
	}

	@Test
	@Order(1)
	void startRestoresTimersOrientationAndSize() {
		List<TimerPanel> panels = Gui.panels(frame);
		assertEquals(2, panels.size());
		assertEquals("雑魚", Gui.title(panels.get(1)));
		// Index 3 is the ones digit of the seconds: 30 shows 0.
		assertEquals("./img/green0.png", Gui.digits(panels.get(1)).get(3));
		assertEquals(30, panels.get(1).getterTime(1));
		assertEquals(List.of("1 : <ボス>　を削除", "2 : <雑魚>　を削除"), Gui.deleteItems(frame));
		// The flag is false, so two timers sit side by side: 15 + 2 × 285 = 585.
		assertEquals(585, frame.getWidth());
		assertEquals(180, frame.getHeight());
	}

	@Test
	@Order(2)
	void loadReplacesTimersWithAllFourOfTheFile() throws Exception {
		// Threads are captured before loading, since the old panels are removed.
		List<Thread> looks = new ArrayList<Thread>();
		for (TimerPanel panel : Gui.panels(frame))
			looks.add(panel.lThread.runner);
		JFileChooser chooser = Gui.choose(frame, "設定ファイルを読み込む",
				file("four.txt", settings(true, "a", "b", "c", "d")));
		// Index 1, with index 0 being the accept-all filter that JFileChooser adds by default.
		FileFilter filter = chooser.getChoosableFileFilters()[1];
		assertTrue(filter.accept(new File("x.txt")));
		assertTrue(filter.accept(dir.toFile()));
		assertFalse(filter.accept(new File("x.wav")));

		assertEquals(4, Gui.panels(frame).size());
		assertEquals("d", Gui.title(Gui.panels(frame).get(3)));
		assertEquals(4, Gui.deleteItems(frame).size());
		// Four vertical timers give the same 555 as four added by hand.
		assertEquals(555, frame.getHeight());
		// 外したタイマーの待機スレッドは終わる
		for (Thread look : looks) {
			look.join(1000);
			assertFalse(look.isAlive());
		}
	}

	@Test
	@Order(3)
	void loadKeepingTheSizeLaysTheNewTimerOut() throws Exception {
		// Loading two one-timer files in a row keeps the window size the same; the new panel must
		// still be shown and laid out at width 280.
		Gui.choose(frame, "設定ファイルを読み込む", file("one.txt", settings(true, "一")));
		Gui.choose(frame, "設定ファイルを読み込む", file("other.txt", settings(true, "二")));
		TimerPanel panel = Gui.panels(frame).get(0);
		assertEquals("二", Gui.title(panel));
		assertTrue(panel.isShowing());
		assertEquals(280, panel.getWidth());
	}

	@Test
	@Order(4)
	void brokenFileKeepsTheTimersReadAndShowsAnError() throws Exception {
		// 2個のうち2個目が途中で切れている。1個目の音声ファイルは開けない
		String text = settings(true, "一", "二").replace("wav/alarm.wav\n0\n0\n二", "wav/none.wav\n1\n0\n二");
		Gui.choose(frame, "設定ファイルを読み込む", file("broken.txt", text.substring(0, text.length() - 2)));
		assertEquals("読み込みエラー", Gui.message(Gui.shownDialog()));
		// Only the timer read before the cut remains.
		assertEquals(List.of("1 : <一>　を削除"), Gui.deleteItems(frame));
		Gui.click(frame, "タイマーを増やす");
		assertEquals(2, Gui.panels(frame).size());

		// 音が鳴らなくても 0:00 まで数える
		TimerPanel panel = Gui.panels(frame).get(0);
		// Two seconds, so the ones digit shows 1, then 0.
		panel.setterTime("0", "2");
		Gui.press(frame, KeyEvent.VK_A);
		Gui.waitFor(() -> Gui.digits(panel).get(3).equals("./img/green1.png"));
		Gui.waitFor(() -> Gui.digits(panel).get(3).equals("./img/green0.png"));
	}
}

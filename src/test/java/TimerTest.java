/*
 * Covers the settings window, countdown, lock and alarm of the one timer created when est.txt is
 * missing. The tests run in order and share panel, so each starts from the state left by the one
 * before. The name ボス comes from the first test. shown() builds the four digit image paths
 * expected for a colour and an "mmss" string.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.awt.Window;
import java.awt.event.KeyEvent;
import java.awt.event.WindowEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.sound.sampled.Clip;
import javax.sound.sampled.LineEvent;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

// 新しいタイマの設定ウィンドウ、カウントダウン、アラーム
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class TimerTest {

	static MapleTimer frame;
	static TimerPanel panel;

	@BeforeAll
	static void start() {
		// Deleted so the frame starts with one new timer on its defaults.
		new File("./est.txt").delete();
		frame = new MapleTimer();
		panel = Gui.panels(frame).get(0);
	}

	// 設定ボタンを押し、開いた設定ウィンドウを返す
	static Setting openSetting() throws Exception {
		// The panel's first button is taken as its settings button.
		JButton button = Gui.find(panel, JButton.class).get(0);
		SwingUtilities.invokeAndWait(button::doClick);
		// After invokeAndWait the window is showing, so the first Setting found showing is
		// returned.
		for (Window w : Window.getWindows())
			if (w instanceof Setting && w.isShowing())
				return (Setting) w;
		throw new AssertionError("no settings window");
	}

	static List<String> shown(String color, String mmss) {
		// split("") gives one string per character: "0104" becomes red0, red1, red0 and red4
		// paths.
		String[] d = mmss.split("");
		return List.of("./img/" + color + d[0] + ".png", "./img/" + color + d[1] + ".png",
				"./img/" + color + d[2] + ".png", "./img/" + color + d[3] + ".png");
	}

	@Test
	@Order(1)
	void settingsOkAppliesNameColourAndKey() throws Exception {
		Setting setting = openSetting();
		JTextField name = Gui.find(setting, JTextField.class).get(0);
		// Search order follows add order: name field, then key field.
		JTextField key = Gui.find(setting, JTextField.class).get(1);
		assertEquals("タイマー", name.getText());
		SwingUtilities.invokeAndWait(() -> {
			name.setText("ボス");
			Gui.find(setting, JComboBox.class).get(0).setSelectedItem("blue");
			// Sent to the key field itself so its keyPressed listener writes "F2".
			key.dispatchEvent(new KeyEvent(key, KeyEvent.KEY_PRESSED, System.currentTimeMillis(), 0,
					KeyEvent.VK_F2, KeyEvent.CHAR_UNDEFINED));
			for (JButton ok : Gui.find(setting, JButton.class))
				if (ok.getText().equals("OK"))
					ok.doClick();
		});
		assertFalse(setting.isShowing());
		assertEquals("ボス", Gui.title(panel));
		// Digits show 0000 in the new colour; nothing has started counting.
		assertEquals(shown("blue", "0000"), Gui.digits(panel));
		assertEquals("F2", panel.getterKey());
	}

	@Test
	@Order(2)
	void closingSettingsWithoutOkChangesNothing() throws Exception {
		Setting setting = openSetting();
		SwingUtilities.invokeAndWait(() -> {
			Gui.find(setting, JTextField.class).get(0).setText("別名");
			// JFrame's default close operation hides the window without running OK.
			setting.dispatchEvent(new WindowEvent(setting, WindowEvent.WINDOW_CLOSING));
		});
		assertFalse(setting.isShowing());
		assertEquals("ボス", panel.getterName());
		// Reopening refills the field from the stored name, dropping "別名".
		assertEquals("ボス", Gui.find(openSetting(), JTextField.class).get(0).getText());
		SwingUtilities.invokeAndWait(() -> setting.setVisible(false));
	}

	@Test
	@Order(3)
	void startKeyCountsDownFromTheSetTimeAndEmptyKeyStartsNothing() throws Exception {
		panel.setterColor("red");
		panel.setterTime("1", "5");
		panel.setterKey("");
		Gui.press(frame, KeyEvent.VK_A);
		Thread.sleep(1200);
		// With an empty key, pressing A starts no count.
		assertNull(panel.cThread.runner);
		assertEquals(shown("red", "0000"), Gui.digits(panel));

		panel.setterKey("A");
		Thread.sleep(300);
		Gui.press(frame, KeyEvent.VK_A);
		// Counting from 1:05 shows 1:04, then 1:03.
		Gui.waitFor(() -> Gui.digits(panel).equals(shown("red", "0104")));
		Gui.waitFor(() -> Gui.digits(panel).equals(shown("red", "0103")));

		// 数えている途中で押し直すと、設定の時間から1秒ずつ数え直す
		Gui.press(frame, KeyEvent.VK_A);
		// Pressing again restarts from 1:05, so about 1.5 s later it reads 1:04.
		Thread.sleep(1500);
		assertEquals(shown("red", "0104"), Gui.digits(panel));
	}

	@Test
	@Order(4)
	void lockSecondsShowLockImagesAndIgnorePresses() throws Exception {
		panel.setterTime("0", "9");
		// Two lock seconds; the digits show lock images while locked, e.g. at 0:08.
		panel.setterOption(2);
		Gui.press(frame, KeyEvent.VK_A);
		TimerPanel.CountThread count = panel.cThread;
		Gui.waitFor(() -> Gui.digits(panel).equals(shown("lock", "0008")));
		Gui.press(frame, KeyEvent.VK_A);
		Gui.waitFor(() -> Gui.digits(panel).get(0).equals("./img/red0.png"));
		Thread.sleep(300);
		// The same CountThread means the press during the lock did not restart the count.
		assertSame(count, panel.cThread);
		// Reset so the alarm test counts without a lock.
		panel.setterOption(0);
	}

	@Test
	@Order(5)
	void alarmPlaysAtTheAlarmSecondAndAtZero() throws Exception {
		// The alarm sounds at 2 seconds left.
		panel.setterWav("./wav/alarm.wav", "2");
		panel.setterTime("0", "3");
		Gui.press(frame, KeyEvent.VK_A);
		Clip clip = panel.getterWav();
		List<Long> starts = Collections.synchronizedList(new ArrayList<Long>());
		// Added right after the press, before the 3-second count reaches 0:02.
		clip.addLineListener(e -> {
			if (e.getType() == LineEvent.Type.START)
				starts.add(System.currentTimeMillis());
		});
		// 0:02 で鳴り、2秒後の 0:00 でもう一度鳴る
		Gui.waitFor(() -> starts.size() > 1 && starts.get(starts.size() - 1) - starts.get(0) > 1500);
	}
}

/*
 * Static helpers that find components, press menu items, read dialogs and file choosers, and send
 * key events to a MapleTimer. Plain clicks run through invokeAndWait and return after the item's
 * action has finished. Clicks that open a modal dialog are queued with invokeLater instead,
 * because the action blocks until the dialog closes. shownDialog then polls the open windows until
 * a dialog is showing. waitFor does that polling, checking every 50 ms and failing the test after
 * 5 s.
 */
import static org.junit.jupiter.api.Assertions.fail;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.swing.ImageIcon;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.border.TitledBorder;

// テスト用：メニュー、ダイアログ、コンポーネントを操作する
class Gui {

	// コンテナの中から型の合うコンポーネントを順に集める
	static <T> List<T> find(Container c, Class<T> type) {
		// Depth first, each parent before its children, so callers can rely on add order when they
		// index the list.
		List<T> found = new ArrayList<T>();
		for (Component child : c.getComponents()) {
			if (type.isInstance(child))
				found.add(type.cast(child));
			// Matching children are searched too, so nested matches are also returned.
			if (child instanceof Container)
				found.addAll(find((Container) child, type));
		}
		return found;
	}

	static List<TimerPanel> panels(MapleTimer frame) {
		// Searches only the content pane; menu bar items are not panels.
		return find(frame.getContentPane(), TimerPanel.class);
	}

	static String title(TimerPanel panel) {
		// Throws ClassCastException if the panel's border is not a TitledBorder.
		return ((TitledBorder) panel.getBorder()).getTitle();
	}

	// 数字ラベル4つ（分の十・一の位、秒の十・一の位）の画像ファイル名
	static List<String> digits(TimerPanel panel) {
		List<String> names = new ArrayList<String>();
		// Only labels with icons count, in search order; each description is read as the image
		// path.
		for (JLabel label : find(panel, JLabel.class))
			if (label.getIcon() != null)
				names.add(((ImageIcon) label.getIcon()).getDescription());
		return names;
	}

	// タイマーメニューの削除項目のラベル
	static List<String> deleteItems(MapleTimer frame) {
		List<String> texts = new ArrayList<String>();
		// Menu index 1 is the timer menu; the instanceof check skips separators.
		for (Component c : frame.getJMenuBar().getMenu(1).getMenuComponents())
			if (c instanceof JMenuItem && ((JMenuItem) c).getText().endsWith("を削除"))
				texts.add(((JMenuItem) c).getText());
		return texts;
	}

	static JMenuItem item(MapleTimer frame, String text) {
		for (int i = 0; i < frame.getJMenuBar().getMenuCount(); i++)
			for (Component c : frame.getJMenuBar().getMenu(i).getMenuComponents())
				if (c instanceof JMenuItem && ((JMenuItem) c).getText().equals(text))
					return (JMenuItem) c;
		// fail throws, so nothing is returned; its generic return type lets it stand in a return.
		return fail("no menu item " + text);
	}

	static void click(MapleTimer frame, String text) throws Exception {
		JMenuItem item = item(frame, text);
		SwingUtilities.invokeAndWait(item::doClick);
	}

	// モーダルダイアログを開く項目を押し、開いたダイアログを返す
	static JDialog clickForDialog(MapleTimer frame, String text) {
		JMenuItem item = item(frame, text);
		// Queued rather than awaited: invokeAndWait would block until the modal dialog closed.
		SwingUtilities.invokeLater(item::doClick);
		return shownDialog();
	}

	// 開いているダイアログを待って返す
	static JDialog shownDialog() {
		List<JDialog> shown = new ArrayList<JDialog>();
		// shown.add returns true, so the wait ends at the first showing dialog found.
		waitFor(() -> {
			for (Window w : Window.getWindows())
				if (w instanceof JDialog && w.isShowing())
					return shown.add((JDialog) w);
			return false;
		});
		return shown.get(0);
	}

	// エラーダイアログのメッセージを読み、閉じる
	static Object errorMessage(MapleTimer frame, String text) throws Exception {
		return message(clickForDialog(frame, text));
	}

	static Object message(JDialog dialog) throws Exception {
		// Reads the message of the first JOptionPane inside the dialog.
		Object message = find(dialog, JOptionPane.class).get(0).getMessage();
		// Disposing on the event thread ends the modal wait, so the clicked item's action can
		// finish.
		SwingUtilities.invokeAndWait(dialog::dispose);
		return message;
	}

	// ファイル選択でfileを選んで決定し、使われたファイル選択を返す
	static JFileChooser choose(MapleTimer frame, String text, File file) throws Exception {
		JFileChooser chooser = find(clickForDialog(frame, text), JFileChooser.class).get(0);
		SwingUtilities.invokeAndWait(() -> {
			// approveSelection closes the chooser with the given file as its choice.
			chooser.setSelectedFile(file);
			chooser.approveSelection();
		});
		// An empty task queued behind the blocked click event, so it runs only after the click's
		// loading or saving has finished.
		SwingUtilities.invokeAndWait(() -> {});
		return chooser;
	}

	// 押して離すまで300ms（待機スレッドは100msごとに見る）
	static void press(MapleTimer frame, int code) throws Exception {
		key(frame, KeyEvent.KEY_PRESSED, code);
		// Several polls of the waiting thread see the key held.
		Thread.sleep(300);
		key(frame, KeyEvent.KEY_RELEASED, code);
	}

	static void key(MapleTimer frame, int id, int code) throws Exception {
		// dispatchEvent delivers through AWT, so global key listeners also see the event.
		SwingUtilities.invokeAndWait(() -> frame.dispatchEvent(
				new KeyEvent(frame, id, System.currentTimeMillis(), 0, code, KeyEvent.CHAR_UNDEFINED)));
	}

	static void waitFor(BooleanSupplier condition) {
		// Deadline of 5000 ms; each check is followed by a 50 ms sleep.
		long end = System.currentTimeMillis() + 5000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end)
				fail("timed out");
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				fail(e);
			}
		}
	}
}

/*
 * Holds one timer's settings and a window to edit them. The constructor lays out eight label and
 * field pairs plus an OK button. When asked, it also fills in defaults and opens the default alarm
 * sound. setVisible(true) copies the stored values into the fields. The OK button copies the
 * fields back, hides the window and calls MapleTimer.panelRepaint(). Closing the window any other
 * way leaves the stored values as they were. The getter and setter methods read and write the same
 * values directly, and setterWav also reopens the Clip.
 */
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.io.File;

import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Clip;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;

/**
 * タイマ一つ分の設定を保持する設定ウィンドウ
 * OKボタンで入力内容を保持し、MapleTimer.panelRepaint()で表示に反映する
 * 閉じるだけなら設定は変わらない
 */
public class Setting extends JFrame implements ActionListener {

	public static final long serialVersionUID = 1L;

	// 選べる表示色（./img/ にある画像の色）
	private static final String[] colors = {"red", "blue", "green"};

	/* インスタンス変数一覧
	 *  name:タイマタイトル
	 *  color:タイマ表示色
	 *  key:スタートキーの名前（KeyEvent.getKeyText）
	 *  wavFile:アラーム音のファイル
	 *  minute, second:タイマの時間
	 *  alarmSecond:アラームを鳴らす残り秒
	 *  option:スタート後のロック秒数
	 *  clip:アラーム音
	 */
	private String name, color, key, wavFile;
	/**
	 * Values entered through the form stay within the spinner ranges (minutes 0 to 99, seconds and
	 * alarm 0 to 59, lock 0 to 99), but setterTime and setterOption store any int.
	 */
	private int minute, second, alarmSecond, option;
	/**
	 * Null until setterWav first reads a file; a read that fails before the stream opens keeps the
	 * previous clip.
	 */
	private Clip clip;

	private JTextField nameField, keyField, wavField;
	private JComboBox<String> colorBox;
	private JSpinner minSpinner, secSpinner, alarmSpinner, optionSpinner;

	/**
	 * flagがtrueなら新しいタイマの初期値を設定
	 * falseなら値はこの後のsetterで設定される（設定ファイルの読み込み）
	 */
	public Setting(boolean flag) {
		setTitle("タイマー設定");
		// Nine rows of two, filled row by row in add order: eight label and field pairs, then an
		// empty label beside OK, so adding a field needs another row.
		setLayout(new GridLayout(9, 2, 5, 5));

		nameField = new JTextField(12);
		colorBox = new JComboBox<String>(colors);
		// キー欄は押されたキーの名前を表示する
		keyField = new JTextField();
		// Not editable, so typing inserts nothing; keyPressed still fires and replaces the text
		// with the key's name, e.g. pressing F2 shows "F2".
		keyField.setEditable(false);
		keyField.addKeyListener(new KeyAdapter() {
			public void keyPressed(KeyEvent e) {
				keyField.setText(KeyEvent.getKeyText(e.getKeyCode()));
			}
		});
		minSpinner = new JSpinner(new SpinnerNumberModel(0, 0, 99, 1));
		secSpinner = new JSpinner(new SpinnerNumberModel(0, 0, 59, 1));
		wavField = new JTextField();
		alarmSpinner = new JSpinner(new SpinnerNumberModel(0, 0, 59, 1));
		optionSpinner = new JSpinner(new SpinnerNumberModel(0, 0, 99, 1));
		JButton okButton = new JButton("OK");
		okButton.addActionListener(this);

		add(new JLabel("名前"));
		add(nameField);
		add(new JLabel("色"));
		add(colorBox);
		add(new JLabel("スタートキー"));
		add(keyField);
		add(new JLabel("分"));
		add(minSpinner);
		add(new JLabel("秒"));
		add(secSpinner);
		add(new JLabel("アラーム音"));
		add(wavField);
		add(new JLabel("アラーム（残り秒）"));
		add(alarmSpinner);
		add(new JLabel("ロック秒数"));
		add(optionSpinner);
		add(new JLabel());
		add(okButton);
		pack();
		setLocationRelativeTo(null);

		// With false, the strings stay null, the ints 0 and clip null until the setters run.
		if (flag) {
			name = "タイマー";
			color = "red";
			key = "";
			minute = 1;
			second = 0;
			option = 0;
			// Sets wavFile, sets alarmSecond to 0 and opens the clip in one call.
			setterWav("./wav/alarm.wav", "0");
		}
	}

	// 設定ウィンドウを開くときは現在の設定内容を表示
	public void setVisible(boolean b) {
		// Refilling on every open discards edits from a window that was closed without OK.
		if (b) {
			nameField.setText(name);
			colorBox.setSelectedItem(color);
			keyField.setText(key);
			minSpinner.setValue(minute);
			secSpinner.setValue(second);
			wavField.setText(wavFile);
			alarmSpinner.setValue(alarmSecond);
			optionSpinner.setValue(option);
		}
		super.setVisible(b);
	}

	// OKボタン：入力内容を保持してタイマの表示に反映
	public void actionPerformed(ActionEvent e) {
		name = nameField.getText();
		color = (String) colorBox.getSelectedItem();
		key = keyField.getText();
		// Spinner values go through toString and back through parseInt, e.g. Integer 5 becomes
		// "5", then 5.
		setterTime(minSpinner.getValue().toString(), secSpinner.getValue().toString());
		option = (Integer) optionSpinner.getValue();
		// 音声ファイルが変わったときだけ開き直す
		if (wavField.getText().equals(wavFile))
			alarmSecond = (Integer) alarmSpinner.getValue();
		else
			setterWav(wavField.getText(), alarmSpinner.getValue().toString());
		// Goes through the override above with false, so the fields are not refilled before
		// hiding.
		setVisible(false);
		MapleTimer.panelRepaint();
	}

	// 設定内容を返すgetterメソッド
	public String getterName() {
		return name;
	}

	public String getterColor() {
		return color;
	}

	public String getterKey() {
		return key;
	}

	// 0 = 分, 1 = 秒, 2 = アラームの秒
	public int getterTime(int num) {
		// Any num other than 0 or 1, e.g. 2 or -1, returns alarmSecond.
		if (num == 0)
			return minute;
		else if (num == 1)
			return second;
		return alarmSecond;
	}

	public String getterWavFile() {
		return wavFile;
	}

	/**
	 * A reference taken before a later successful setterWav points to a clip that setterWav has
	 * closed.
	 */
	public Clip getterWav() {
		return clip;
	}

	public int getterOption() {
		return option;
	}

	// 設定内容を変更するsetterメソッド
	public void setterName(String name) {
		this.name = name;
	}

	public void setterColor(String color) {
		this.color = color;
	}

	public void setterKey(String key) {
		this.key = key;
	}

	public void setterTime(String min, String sec) {
		// A non-numeric string throws NumberFormatException; if only sec fails, minute has already
		// changed.
		minute = Integer.parseInt(min);
		second = Integer.parseInt(sec);
	}

	// 音声ファイルとアラームの秒を設定し、アラーム音を開く
	public void setterWav(String file, String sec) {
		wavFile = file;
		// Parsed outside the try, so a bad sec propagates to the caller after wavFile has already
		// changed.
		alarmSecond = Integer.parseInt(sec);
		try (AudioInputStream in = AudioSystem.getAudioInputStream(new File(file))) {
			// The old clip is closed only once the new file's stream has opened, so a missing file
			// leaves the old clip in place although wavFile names the new file.
			if (clip != null)
				clip.close();
			clip = AudioSystem.getClip();
			clip.open(in);
		} catch (Exception e) {
			// Errors are only printed and the method returns normally; timers keep counting
			// without sound.
			e.printStackTrace();
		}
	}

	public void setterOption(int num) {
		option = num;
	}
}

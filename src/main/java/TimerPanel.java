/*
 * Shows a countdown timer as four digit images whose file names are built from a color prefix,
 * with a settings button that opens a `Setting` window. The `Setting` instance holds the name,
 * color, key, times, sound and option, and the getters and setters here mostly pass through to it.
 * A `LookThread` polls the chosen key through SWT's Win32 `GetAsyncKeyState` wrapper every 100 ms.
 * On each press it replaces the running `CountThread` with a new one. That thread counts down once
 * per second, updates the shared `minute`, `second` and `clip` fields, redraws the digits and
 * plays the clip.
 */
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.sound.sampled.Clip;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SpringLayout;
import javax.swing.border.LineBorder;
import javax.swing.border.TitledBorder;

import org.eclipse.swt.internal.win32.OS;

public class TimerPanel extends JPanel implements ActionListener {
	// タイマのインスタンス変数
	/* インスタンス変数一覧
	 *  -ラベル
	 *  minLabel :分表示
	 *  secLabel :秒表示
	 *  minIMGLabel1 & 2 :分（２桁）表示
	 *  secIMGLabel1 & 2 :秒（２桁）表示
	 *  setButton :設定ボタン
	 *  setData:設定クラス
	 *  key:キー設定用
	 *  color:タイマ表示に使う色（lock時はlock）
	 *  title:タイマタイトル
	 *  inborder:タイマの枠線
	 *  border:タイトル付きの枠線
	 *  minute:分（数値扱い)
	 *  second:秒（数値扱い）
	 */
	private JLabel minLabel, secLabel, minIMGLabel1, minIMGLabel2, secIMGLabel1, secIMGLabel2;
	private JTextField key;
	private JButton setButton;
	private Setting setData;
	/**
	 * `color` is shared across threads: `CountThread` reads it on every tick, while `LookThread`
	 * sets it to "lock" and back and `setterColor` replaces it.
	 */
	private String color, title;
	private LineBorder inborder;
	private TitledBorder border;
	/**
	 * Written only by the running `CountThread`; each new run reloads them from the settings.
	 */
	private int minute, second;
	private boolean editflag;
	public LookThread lThread;	//待機スレッド。キーが押されているかを常時監視
	public CountThread cThread; //カウントスレッド
	private Clip clip;	//アラーム

	/**
	 * `flag` is passed straight to the `Setting` constructor. The panel reads color and name from
	 * that object, lays out the labels, and starts `LookThread` last so key polling begins as soon
	 * as the panel exists. `cThread` is created but not started, so the first `cThread.stop()` in
	 * `LookThread` only clears an already null runner.
	 */
	public TimerPanel(boolean flag) {
		// パネルのサイズ設定と背景色
		setPreferredSize(new Dimension(280, 120));
		setBackground(new Color(200, 200, 200));

		// レイアウトにSpringLayoutを使用
		SpringLayout layout = new SpringLayout();
		setLayout(layout);

		// 変更可能な設定機能付きのタイマを生成
		// flagに応じて設定クラスを生成
		if (flag)
			setData = new Setting(true);
		else
			setData = new Setting(false);

		// タイマ表示色
		color = setData.getterColor();

		// タイマのタイトルと枠線を設定
		title = setData.getterName();
		inborder = new LineBorder(Color.black, 2);
		border = new TitledBorder(inborder, title, TitledBorder.LEFT,
				TitledBorder.TOP);
		setBorder(border);

		// 分と秒表示のラベルを作成
		minLabel = new JLabel("分");
		secLabel = new JLabel("秒");
		minLabel.setFont(new Font("MS ゴシック", Font.BOLD, 15));
		secLabel.setFont(new Font("MS ゴシック", Font.BOLD, 15));

		// タイマ表示用画像のラベルを初期化
		minIMGLabel1 = new JLabel();
		minIMGLabel2 = new JLabel();
		secIMGLabel1 = new JLabel();
		secIMGLabel2 = new JLabel();

		// 初期アイコンを作成
		ImageIcon icon = new ImageIcon("./img/" + color + "0.png");
		// 各ラベルに初期アイコンを設定
		minIMGLabel1.setIcon(icon);
		minIMGLabel2.setIcon(icon);
		secIMGLabel1.setIcon(icon);
		secIMGLabel2.setIcon(icon);

		//設定ボタンを定義
		setButton = new JButton("設定");
		setButton.addActionListener(this);
		setButton.setPreferredSize(new Dimension(52, 30));
		setButton.setMargin(new Insets(0, 0, 0, 0));

		/**
		 * タイマの配置
		 * setButton　：　パネル右上
		 * minIMGLabel1　：　分の十の位
		 * minIMGLabel2　：　分の一の位
		 * minLabel　：　「分」の表示
		 * secIMGLabel１　：　秒の十の位
		 * secIMGLabel２　：　秒の一の位
		 * secLabel　：　「秒」の表示
		 */
		layout.putConstraint(SpringLayout.NORTH, minIMGLabel1, 40, SpringLayout.NORTH, this);
		layout.putConstraint(SpringLayout.WEST, minIMGLabel1, 30, SpringLayout.WEST, this);

		layout.putConstraint(SpringLayout.NORTH, minIMGLabel2, 0, SpringLayout.NORTH, minIMGLabel1);
		layout.putConstraint(SpringLayout.WEST, minIMGLabel2, 5, SpringLayout.EAST, minIMGLabel1);

		// `minLabel` is placed at a fixed 115 px from the panel's left edge rather than after the
		// minute digits, and the second digits are chained 30 px to its right. Moving it shifts
		// the whole seconds group.
		layout.putConstraint(SpringLayout.NORTH, minLabel, 60, SpringLayout.NORTH, this);
		layout.putConstraint(SpringLayout.WEST, minLabel, 115, SpringLayout.WEST, this);

		layout.putConstraint(SpringLayout.NORTH, secIMGLabel1, 0, SpringLayout.NORTH, minIMGLabel1);
		layout.putConstraint(SpringLayout.WEST, secIMGLabel1, 30, SpringLayout.EAST, minLabel);

		layout.putConstraint(SpringLayout.NORTH, secIMGLabel2, 0, SpringLayout.NORTH, minIMGLabel1);
		layout.putConstraint(SpringLayout.WEST, secIMGLabel2, 5, SpringLayout.EAST, secIMGLabel1);

		layout.putConstraint(SpringLayout.NORTH, secLabel, 0, SpringLayout.NORTH, minLabel);
		layout.putConstraint(SpringLayout.WEST, secLabel, 130, SpringLayout.WEST, minLabel);

		layout.putConstraint(SpringLayout.NORTH, setButton, 0, SpringLayout.NORTH, this);
		// A negative offset on EAST-to-EAST pins the button 5 px inside the right edge.
		layout.putConstraint(SpringLayout.EAST, setButton, -5, SpringLayout.EAST, this);

		// 作成したコンポーネントをパネルに追加
		add(minIMGLabel1);
		add(minIMGLabel2);
		add(minLabel);
		add(secIMGLabel1);
		add(secIMGLabel2);
		add(secLabel);
		add(setButton);

		//スレッドを初期化して待機スレッドを開始
		lThread=new LookThread();
		cThread=new CountThread();
		lThread.start();
	}

	/**
	 * 設定ボタンが押されたときの処理
	 * 設定ウィンドウを表示
	 */
	public void actionPerformed(ActionEvent e) {
		// The button is the only registered source, so this check only guards against sharing the
		// listener.
		if (e.getSource() == setButton) {
			// 設定ボタンを押すと現在のタイマの設定内容が出力された設定ウィンドウが出てくる
			setData.setVisible(true);
		}
	}

	/**
	 * 設定ウィンドウの設定内容が変更されると、
	 * 再描画して適用させる
	 */

	public void panelRepaint() {
		// Resets all four digits to the zero image in the current color, not to the remaining
		// time. Any exception, such as a failing `getterColor`, is swallowed and leaves the old
		// icons.
		try {
			// 現在の設定内容での表示用色をsetDataから取得
			color = setData.getterColor();

			ImageIcon icon = new ImageIcon("./img/" + color + "0.png");
			minIMGLabel1.setIcon(icon);
			minIMGLabel2.setIcon(icon);
			secIMGLabel1.setIcon(icon);
			secIMGLabel2.setIcon(icon);
		} catch (Exception e) {
		}
	}


	// 設定されたキーが押されているかを判定
	public boolean isPressed(){

				// The key is stored as a string. Names such as "F5" or "Page Up" are matched
				// against fixed SWT constants or raw codes, and any other one-character string is
				// tested by its character code.
				int code;
				try{
					// An empty key string makes `charAt(0)` throw, and a null key fails here too,
					// so both count as "not pressed" before any lookup.
					code=setData.getterKey().charAt(0);
				}catch(Exception ex){
						return false;
				}

				String key=setData.getterKey();
				// Computed from the first character for every key, but only the final
				// single-character branch uses it; for "A" the code is 65.
				short state=OS.GetAsyncKeyState(code);
				// Named keys return true on any nonzero state, while the single-character branch
				// below tests only the 0x8000 bit.
				if(key.equals("Shift")){
						if(OS.GetAsyncKeyState(OS.VK_SHIFT)!=0){
								return true;
						}
				}else if(key.equals("Space")){
						if(OS.GetAsyncKeyState(OS.VK_SPACE)!=0){

								return true;
						}
				}else if(key.equals("Ctrl")){
						if(OS.GetAsyncKeyState(OS.VK_CONTROL)!=0){
								return true;
						}
				}else if(key.equals("Alt")){
						if(OS.GetAsyncKeyState(OS.VK_MENU)!=0){
							return true;
						}
				}else if(key.equals("Delete")){
						if(OS.GetAsyncKeyState(OS.VK_DELETE)!=0){
								return true;
						}
				}else if(key.equals("Page Up")){
						if(OS.GetAsyncKeyState(OS.VK_PRIOR)!=0){
								return true;
						}
				}else if(key.equals("Page Down")){
						if(OS.GetAsyncKeyState(OS.VK_NEXT)!=0){
								return true;
						}
				}else if(key.equals("Home")){
						if(OS.GetAsyncKeyState(OS.VK_HOME)!=0){
								return true;
						}
				}else if(key.equals("End")){
						if(OS.GetAsyncKeyState(OS.VK_END)!=0){
								return true;
						}
				}else if(key.equals("Insert")){
							if(OS.GetAsyncKeyState(OS.VK_INSERT)!=0){
									return true;
						}
	          }else if(key.equals("F1")){
		          if(OS.GetAsyncKeyState(OS.VK_F1)!=0){
		                return true;
		          }
	          }else if(key.equals("F2")){
		          if(OS.GetAsyncKeyState(OS.VK_F2)!=0){
		                return true;
		          }
	          }else if(key.equals("F3")){
		          if(OS.GetAsyncKeyState(OS.VK_F3)!=0){
		                return true;
		          }
	          }else if(key.equals("F4")){
		          if(OS.GetAsyncKeyState(OS.VK_F4)!=0){
		                return true;
		          }
	          }else if(key.equals("F5")){
		          if(OS.GetAsyncKeyState(OS.VK_F5)!=0){
		                return true;
		          }
	          }else if(key.equals("F6")){
		          if(OS.GetAsyncKeyState(OS.VK_F6)!=0){
		                return true;
		          }
	          }else if(key.equals("F7")){
		          if(OS.GetAsyncKeyState(OS.VK_F7)!=0){
		                return true;
		          }
	          }else if(key.equals("F8")){
		          if(OS.GetAsyncKeyState(OS.VK_F8)!=0){
		                return true;
		          }
	          }else if(key.equals("F9")){
		          if(OS.GetAsyncKeyState(OS.VK_F9)!=0){
		                return true;
		          }
	          }else if(key.equals("F10")){
		          if(OS.GetAsyncKeyState(OS.VK_F10)!=0){
		                return true;
		          }
	          }else if(key.equals("F11")){
		          if(OS.GetAsyncKeyState(OS.VK_F11)!=0){
		                return true;
		          }
	          }else if(key.equals("F12")){
		          if(OS.GetAsyncKeyState(OS.VK_F12)!=0){
		                return true;
		          }
	          }else if(key.equals("Period")){
		          // Punctuation keys have no named constants here, so raw codes are passed
		          // directly.
		          if(OS.GetAsyncKeyState(0xbe)!=0){
		                return true;
		          }
	          }else if(key.equals("Comma")){
		          if(OS.GetAsyncKeyState(0xbc)!=0){
		                return true;
		          }
	          }else if(key.equals("Slash")){
		          if(OS.GetAsyncKeyState(0xbf)!=0){
		                return true;
		          }
	          }else if(key.equals("Back Slash")){
		          if(OS.GetAsyncKeyState(0xdc)!=0){
		                return true;
		          }
	          }
	          // Back Slashは二つのキーコードのどちらでも判定する
	          if(key.equals("Back Slash")){
		          if(OS.GetAsyncKeyState(0xe2)!=0){
		                return true;
		          }
	          }else if(key.equals("Semicolon")){
		          if(OS.GetAsyncKeyState(0xbb)!=0){
		                return true;
		          }
	          }else if(key.equals("Colon")){
		          if(OS.GetAsyncKeyState(0xba)!=0){
		                return true;
		          }
	          }else if(key.equals("Close Bracket")){
		          if(OS.GetAsyncKeyState(0xdd)!=0){
		                return true;
		          }
	          }else if(key.equals("Open Bracket")){
		          if(OS.GetAsyncKeyState(0xdb)!=0){
		                return true;
		          }
	          }else if(key.equals("At")){
		          if(OS.GetAsyncKeyState(0xc0)!=0){
		                return true;
		          }
	          }else if(key.equals("Minus")){
		          if(OS.GetAsyncKeyState(0xbd)!=0){
		                return true;
		          }
	          }else if(key.equals("Circumflex")){
		          if(OS.GetAsyncKeyState(0xde)!=0){
		                return true;
		          }
	          }
				else{
					  // A multi-character name not listed above has length greater than 1 and
					  // always yields false.
					  if((key.length()==1)&&(state & 0x8000)!=0){
							return true;
					}
				}
			return false;
	}


	/**
	 * Runs for the panel's lifetime once started and stops only when `stop()` clears `runner`. The
	 * inner loop checks `runner` every 100 ms so a stopped watcher exits without starting a count.
	 */
	class LookThread implements Runnable {
		volatile Thread runner;


	    public void run() {
	    	while( runner != null ) {
	    		 while (!isPressed()){
			          // 止められた待機スレッドはここで終わる
			          if (runner == null) return;
			          try {
			              Thread.sleep(100);
			          }catch (InterruptedException e) {
			              e.printStackTrace();
			          }
			       }
		         // This only clears the old thread's runner. That thread leaves its loop after its
		         // current one-second sleep, without counting.
		         cThread.stop();
		         try {
		             // Pauses 100 ms after stopping the old counter before the new one starts.
		             Thread.sleep(100);
		         }catch (InterruptedException e) {
		             e.printStackTrace();
		         }

		         // A fresh instance is needed because restarting the old object would set its
		         // `runner` again and let its sleeping thread keep counting alongside the new one.
		         cThread = new CountThread();
		         cThread.start();
		        // With option n > 0, the digits are drawn with the "lock" prefix for n seconds.
		        // Presses during that time are not acted on, so n = 3 blocks restarts for 3 s.
		        if(setData.getterOption()>0){
			        try {
			        	color="lock";
			        	//タイマー表示をlockに変更
			            Thread.sleep(setData.getterOption()*1000);
			            isPressed();
			        } catch(InterruptedException e) {
			            e.printStackTrace();
			        }
			    }
			    //タイマー表示をもとの色に
			    color=setData.getterColor();
	    	}
	    }

	    /**
	     * Does nothing if already running, so repeated calls never spawn a second watcher.
	     */
	    public void start() {
	        if( runner == null ) {
	            runner = new Thread( this );
	            runner.start();
	        }
	    }

	    public void stop() {
	        runner = null;
	    }
	}

	// スレッド用のクラス
	class CountThread implements Runnable {
		volatile Thread runner;

	    /**
	     * Start values and the clip are read once per run, so setting changes apply from the next
	     * key press. `getterTime(2)` is the second, within the last minute, at which the alarm
	     * starts early.
	     */
	    public void run() {
			minute = setData.getterTime(0);
			second = setData.getterTime(1);
			clip = setData.getterWav();

	    	while( runner != null ) {
		         try {
		             Thread.sleep(1000);
		         } catch(InterruptedException e) {
		             e.printStackTrace();
		         }
		         // 止められたスレッドは数えずに終わる
		         if (runner == null) break;
		         // Borrows a minute when seconds reach zero: 1:00 becomes 0:59 after one tick.
		         if (second==0){
		         	 second=59;
		         	 minute--;

		         }else second--;

		 		ImageIcon icon;
		 		// Each of the four digits picks an image by tens and units: 12:05 with color c
		 		// loads c1, c2, c0 and c5 .png. Because `color` is read here, a lock changes the
		 		// digits on the next tick.
		 		icon = new ImageIcon("./img/" + color + minute / 10 + ".png");
		 		minIMGLabel1.setIcon(icon);
		 		icon = new ImageIcon("./img/" + color + minute % 10 + ".png");
		 		minIMGLabel2.setIcon(icon);
		 		icon = new ImageIcon("./img/" + color + second / 10 + ".png");
		 		secIMGLabel1.setIcon(icon);
		 		icon = new ImageIcon("./img/" + color + second % 10 + ".png");
		 		secIMGLabel2.setIcon(icon);
				// Starts the clip early when the remaining seconds in the last minute equal the
				// configured value. The `isRunning` check keeps it from restarting if it is still
				// playing.
				if(minute==0&&second==setData.getterTime(2)&&clip!=null&&!clip.isRunning()){
					clip.setFramePosition(0);
					clip.start();
			 	}

		        // At 0:00 the clip is started from its first frame unless it is already playing,
		        // and the loop ends, so the display stays at zero until the next press.
		        if(minute==0&&second==0){
		        	if(clip!=null&&!clip.isRunning()){
			        	clip.setFramePosition(0);
			        	clip.start();
	        		}
		        break;
			    }
	     	}
    	}

	    public void start() {
	        if( runner == null ) {
	            runner = new Thread( this );
	            runner.start();
	        }
	    }

	    public void stop() {
	        runner = null;
	    }
	}

	// 表示用タイマの設定を返すgetterメソッド
	public String getterName() {
		return setData.getterName();
	}

	// タイマの現在の色を取得(lock時はlock)
	public String getterColor() {
		return color;
	}

	// タイマをスタートさせるキーを取得
	public String getterKey() {
		try{
			return setData.getterKey();
		}catch(Exception e){
			// A single space is returned when reading the key from the settings throws.
			return " ";
		}
	}

	// 残り時間設定を取得
	public int getterTime(int num) {
		// Any `num` other than 0, 1 or 2 returns 0 without touching the settings.
		int time = 0;
		if (num == 0)
			time = setData.getterTime(0);
		else if (num == 1)
			time = setData.getterTime(1);
		else if (num == 2)
			time = setData.getterTime(2);
		return time;
	}

	// 音声ファイルを取得
	public Clip getterWav() {
		// Returns the clip loaded by the most recent count run; it stays null until a
		// `CountThread` has started.
		return clip;
	}

	// 音声ファイルを返す
	public String getterWavFile() {
		return setData.getterWavFile();
	}


	public int getterOption(){
			return setData.getterOption();
	}
	// タイマのタイトルと枠線のレイアウトを返す
	public TitledBorder getterBorder() {
		// タイトルが変更されている場合があるため、付け替え
		title = setData.getterName();
		// A new border is built on each call so a renamed timer shows its current title; the
		// panel's own border set in the constructor is not replaced.
		border = new TitledBorder(inborder, title, TitledBorder.LEFT,
				TitledBorder.TOP);
		return border;
	}

	// 表示用タイマの設定内容を変更するsetterメソッド
	// タイマの名前を変更
	public void setterName(String name) {
		setData.setterName(name);
	}

	// タイマの色を変更
	public void setterColor(String setColor) {
		// The settings and the panel's `color` are both updated so the next tick and the immediate
		// redraw use the same prefix. The digits are reset to zero images, as in `panelRepaint`.
		setData.setterColor(setColor);

		// setDataの保持データ設定と再描画のためのパネル保持データ設定
		color = setColor;
		ImageIcon icon = new ImageIcon("./img/" + color + "0.png");
		// 各ラベルに初期アイコンを設定
		minIMGLabel1.setIcon(icon);
		minIMGLabel2.setIcon(icon);
		secIMGLabel1.setIcon(icon);
		secIMGLabel2.setIcon(icon);

	}

	// タイマをスタートさせるキーを変更
	public void setterKey(String key) {
		setData.setterKey(key);
	}

	// 残り時間設定を変更
	public void setterTime(String min, String sec) {
		setData.setterTime(min, sec);

	}

	// 音声ファイル設定を変更
	public void setterWav(String file, String sec) {
		setData.setterWav(file, sec);
	}

	public void setterOption(int num){
			setData.setterOption(num);
	}
}

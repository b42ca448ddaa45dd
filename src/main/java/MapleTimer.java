/*
 * Runs a Swing window holding a set of TimerPanel timers, stacked in a column or placed in a row,
 * and keeps their settings in a plain text file. The constructor builds the menus and then either
 * loads ./est.txt through setup or, when that file is missing or unreadable, creates it and shows
 * one fresh timer. actionPerformed dispatches menu clicks by the item's text to load, save, add,
 * rearrange or delete timers. The static list timePanel and the counter panelCount are the shared
 * state that setup, saveEST and panelRepaint walk. Closing the window writes the current timers
 * back to ./est.txt before exiting.
 */
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.ImageIcon;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.UIManager;
import javax.swing.border.TitledBorder;

public class MapleTimer extends JFrame implements ActionListener {

	public static final long serialVersionUID = 1L;

	/**
	 * Index i holds timer number i+1, as shown in the delete menu labels; the list is static so
	 * panelRepaint can reach it without an instance.
	 */
	private static ArrayList<TimerPanel> timePanel;
	/**
	 * Number of timers shown; saveEST and panelRepaint loop up to this value rather than up to
	 * timePanel.size().
	 */
	private static int panelCount = 0;
	private JMenuBar mb;
	private JMenu[] mn = new JMenu[2];
	/**
	 * mi_t[0..2] are the add, vertical and horizontal items; the slots from 3 on hold the
	 * per-timer delete items, which are rebuilt whenever the set of timers changes.
	 */
	private JMenuItem[] mi_f = new JMenuItem[2], mi_t = new JMenuItem[7];
	/**
	 * True when panels stack vertically, where the window grows 125 px per extra timer; false when
	 * they sit side by side, where it grows 285 px wider per extra timer.
	 */
	private boolean tate = true;

	public static void main(String args[]) {
		new MapleTimer();
	}

	public MapleTimer() {
		setTitle("MapleTimer Ver1");
		// This base size fits exactly one timer, and every size calculation below adds steps to
		// these two numbers.
		setSize(300, 180);
		setResizable(false);
		setLocationRelativeTo(null);
		addWindowListener(new WindowListener());

		try {
			// The Windows look and feel is only available on a Windows JRE; elsewhere the
			// exception is printed and the default look stays.
			UIManager.setLookAndFeel("com.sun.java.swing.plaf.windows.WindowsLookAndFeel");
		} catch (Exception e1) {
			e1.printStackTrace();
		}

		ImageIcon favcon = new ImageIcon("./img/favcon.png");
		setIconImage(favcon.getImage());

		mb = new JMenuBar();

		mn[0] = new JMenu("ファイル");
		mn[1] = new JMenu("タイマー");

		mi_f[0] = new JMenuItem("設定ファイルを読み込む");
		mi_f[1] = new JMenuItem("設定ファイルに名前を付けて保存");

		mi_t[0] = new JMenuItem("タイマーを増やす");
		mi_t[1] = new JMenuItem("縦にならべる");
		mi_t[2] = new JMenuItem("横にならべる");
		mi_t[3] = new JMenuItem("1番目のタイマーを削除");
		mi_t[3].setEnabled(false);
		mi_t[4] = new JMenuItem("2番目のタイマーを削除");
		mi_t[4].setEnabled(false);
		mi_t[5] = new JMenuItem("3番目のタイマーを削除");
		mi_t[5].setEnabled(false);
		mi_t[6] = new JMenuItem("4番目のタイマーを削除");
		mi_t[6].setEnabled(false);

		for(int i = 0; i < mi_f.length; i++) {
			mi_f[i].addActionListener(this);
		}
		// Only the add item and the two layout items get this listener here; each delete item
		// receives it when it is created for a timer.
		for(int i = 0; i < 3; i++) {
			mi_t[i].addActionListener(this);
		}


		mn[0].add(mi_f[0]);
		mn[0].add(mi_f[1]);
		mn[1].add(mi_t[0]);
		mn[1].add(mi_t[1]);
		mn[1].add(mi_t[2]);
		// The separator sits at menu index 3, so the delete items always begin at index 4, which
		// the remove(4) calls rely on.
		mn[1].addSeparator();

		mb.add(mn[0]);
		mb.add(mn[1]);
		setJMenuBar(mb);

		timePanel = new ArrayList<TimerPanel>();

		setLayout(new FlowLayout(FlowLayout.CENTER));
	    File file = new File("./est.txt");

    	// A missing or unreadable est.txt is treated as a first run: an empty file is created and
    	// a single new timer is shown, which the base window size already fits.
    	if(checkBeforeReadfile(file) == false){
    		try{
    			file.createNewFile();
			}catch(IOException e){
				e.printStackTrace();
			}
    		timePanel.add(new TimerPanel(true));
    		panelCount++;
    		// With panelCount now 1, this fills mi_t[3] with a label starting "1 : <name>", whose
    		// leading digit later selects the timer to delete.
    		mi_t[panelCount + 2] = new JMenuItem(panelCount + " : <" + (timePanel.get(panelCount - 1).getterName()) + ">　を削除");
        	mi_t[panelCount + 2].addActionListener(this);
        	mn[1].add(mi_t[panelCount + 2]);
            add(timePanel.get(0));
    	}else{
	        setup(file);
    	}

    setVisible(true);
	}

	 // ファイル設定
	public void setup(File file) {
		try(BufferedReader br = new BufferedReader(new FileReader(file))){
			String str;

			str = br.readLine();
			// panelCount is taken from the file before any panel exists; a read that fails
			// partway sets it back to the panels actually added in the catch below.
			panelCount = Integer.parseInt(str);

			str = br.readLine();
			// Any text other than exactly "true" selects the side-by-side layout.
			if (str.equals("true")){
				tate = true;
			}else{
				tate = false;
			}

			for(int i = 0; i < panelCount; i++) {
				timePanel.add(new TimerPanel(false));

				str = br.readLine();
				timePanel.get(i).setterName(str);
				// Setting the name changes the title held in the border, so the border is fetched
				// and set again for the panel to show it.
				TitledBorder b = timePanel.get(i).getterBorder();
				timePanel.get(i).setBorder(b);

				str = br.readLine();
				timePanel.get(i).setterColor(str);

				str = br.readLine();
				timePanel.get(i).setterKey(str);

				str = br.readLine();
				String min = str;
				str = br.readLine();
				String sec = str;
				timePanel.get(i).setterTime(min,sec);

				str = br.readLine();
				String wavfile = str;
				str = br.readLine();
				// sec is reused here for the sound's seconds value, which saveEST writes from
				// getterTime(2).
				sec = str;
				timePanel.get(i).setterWav(wavfile , sec);

				str = br.readLine();
				int option = Integer.parseInt(str);
				timePanel.get(i).setterOption(option);

				mi_t[i + 3] = new JMenuItem((i + 1) + " : <" + (timePanel.get(i).getterName()) + ">　を削除");
				mi_t[i + 3].addActionListener(this);
				mn[1].add(mi_t[i + 3]);

				add(timePanel.get(i));

				Dimension size = getSize();
				int width = size.width;
				int height = size.height;
				// The base window already holds the first timer, so growth starts with the second:
				// three stacked timers give a height of 180 + 2×125 = 430 px.
				if(i > 0){
					if(tate){
						setSize(width, height + 125);
					}else{
						setSize(width + 285, height);
					}
				}
			}

		}catch(FileNotFoundException e){
			// No panel was added before the file failed to open, so the count drops to zero.
			panelCount = 0;
			JOptionPane.showMessageDialog(getContentPane(), "読み込みエラー", "エラー", JOptionPane.ERROR_MESSAGE);
    	}catch(Exception e){
			// 読み終えたタイマーだけを残し、panelCountをその数に合わせる
			panelCount = getContentPane().getComponentCount();
			while (timePanel.size() > panelCount)
				timePanel.remove(panelCount).lThread.stop();
			JOptionPane.showMessageDialog(getContentPane(), "読み込みエラー", "エラー", JOptionPane.ERROR_MESSAGE);
    	}
	}

	/**
	 * Sets each timer's border again and asks the panel to repaint itself; an exception on one
	 * panel is swallowed so the remaining panels are still refreshed.
	 */
	public static void panelRepaint(){
		for (int i = 0; i < panelCount; i++){
			try{
				TitledBorder b = timePanel.get(i).getterBorder();
				timePanel.get(i).setBorder(b);

				timePanel.get(i).panelRepaint();
			}catch(Exception e){
			}
		}
	}

	public void actionPerformed(ActionEvent e) {
		// Items are told apart by their label text, so changing any menu label also means changing
		// the matching comparison below.
		JMenuItem tmp = (JMenuItem) e.getSource();
		String str = tmp.getText();
		Dimension size = getSize();
		int width = size.width;
		int height = size.height;

		if(str.equals("設定ファイルを読み込む")){
			JFileChooser filechooser = new JFileChooser("./");
			filechooser.addChoosableFileFilter(new TxtFilter());

			int selected = filechooser.showOpenDialog(this);
			if (selected == JFileChooser.APPROVE_OPTION){
				File file = filechooser.getSelectedFile();

				try{
					// Removes up to four panels; when there are fewer, get throws and the empty
					// catch skips the rest.
					remove(timePanel.get(0));
					remove(timePanel.get(1));
					remove(timePanel.get(2));
					remove(timePanel.get(3));
				}catch(Exception e1){
				}
				try{
					// Index 4 is the first delete item, so removing it four times clears them all,
					// stopping at the first exception when fewer exist.
					mn[1].remove(4);
					mn[1].remove(4);
					mn[1].remove(4);
					mn[1].remove(4);
				}catch(Exception e1){
				}
				// 外したタイマーのスレッドを止める
				for (TimerPanel p : timePanel) {
					p.lThread.stop();
					p.cThread.stop();
				}
				timePanel = new ArrayList<TimerPanel>();

				// Resets to the one-timer size so that setup's growth starts from the known base.
				setSize(300, 180);

		// 設定
				setup(file);
				validate();

				repaint();

			}else if (selected == JFileChooser.CANCEL_OPTION){
			}else if (selected == JFileChooser.ERROR_OPTION){
		        Container cnt = getContentPane();
		        String title = "エラー";
		        String msg = "読み込みエラー";
		        int type = JOptionPane.ERROR_MESSAGE;
		        JOptionPane.showMessageDialog(cnt, msg, title, type);
			}

		}else if(str.equals("設定ファイルに名前を付けて保存")){
			JFileChooser filechooser = new JFileChooser("./");
			filechooser.addChoosableFileFilter(new TxtFilter());

			int selected = filechooser.showSaveDialog(this);

			if (selected == JFileChooser.APPROVE_OPTION){
				File file = filechooser.getSelectedFile();
				String f = file.toString();
				// Only a name with no ".txt" anywhere in it gets the extension, so "cfg" becomes
				// "cfg.txt" while "a.txt.bak" is kept as it is.
				if(!f.contains(".txt")){
					file = new File(f + ".txt");
				}
				saveEST(file);

			}else if (selected == JFileChooser.CANCEL_OPTION){
			}else if (selected == JFileChooser.ERROR_OPTION){
		        Container cnt = getContentPane();
		        String title = "エラー";
		        String msg = "保存エラー";
		        int type = JOptionPane.ERROR_MESSAGE;
		        JOptionPane.showMessageDialog(cnt, msg, title, type);
			}

		}else if(str.equals("タイマーを増やす")) {
			// The cap of four matches the four delete slots, mi_t[3] to mi_t[6].
			if(panelCount < 4){
				timePanel.add(new TimerPanel(true));

				if(tate){
					setSize(width , height + 125);
				}else{
					setSize(width + 285, height);
				}
				// panelCount still holds the old count here, which equals the index of the panel
				// just appended.
				add(timePanel.get(panelCount));

				panelCount++;
				mi_t[panelCount + 2] = new JMenuItem(panelCount + " : <" + (timePanel.get(panelCount - 1).getterName()) + ">　を削除");
	        	mi_t[panelCount + 2].addActionListener(this);
	        	mn[1].add(mi_t[panelCount + 2]);
			}else{
		        Container cnt = getContentPane();
		        String title = "エラー";
		        String msg = "タイマーは4個以上増やせません";
		        int type = JOptionPane.ERROR_MESSAGE;
		        JOptionPane.showMessageDialog(cnt, msg, title, type);
			}

		}else if(str.equals("縦にならべる")) {
			if(tate == false){
				width = 300;
				// Worked out from the count rather than from the current size: three timers give
				// 300 × 430.
				height = (panelCount - 1) * 125 + 180;
				setSize(width, height);
				tate = true;
			}

		}else if(str.equals("横にならべる")) {
			if(tate){
				// Three timers side by side give a width of 300 + 2×285 = 870 px at height 180.
				width = 300 + (panelCount - 1) * 285;
				height = 180;
				setSize(width, height);
				tate = false;
			}

		}else if(str.contains("を削除")){
			if(panelCount > 1){
				// Group 1 takes the first digit of the label, so a label starting "2 : <name>"
				// deletes timePanel index 1; .+ consumes the rest of the label, so the loop body
				// runs once.
				Pattern pat = Pattern.compile("([0-9]).+", Pattern.CASE_INSENSITIVE);
				Matcher mat = pat.matcher(str);

				while (mat.find()) {
					String n = mat.group(1);
					int num = Integer.parseInt(n);
					// The panel leaves the window and its threads are stopped before it is dropped
					// from the list, which shifts every later timer down one index.
					remove(timePanel.get(num - 1));
					timePanel.get(num - 1).lThread.stop();
					timePanel.get(num - 1).cThread.stop();
					timePanel.remove(num - 1);
					panelCount--;
					try{
						mn[1].remove(4);
						mn[1].remove(4);
						mn[1].remove(4);
						mn[1].remove(4);
					}catch(Exception e1){
					}
					// rebuild the delete items; timer k sits at mi_t[k + 3]
					for(int i = 3; i < panelCount + 3; i++) {
						mi_t[i + 1] = new JMenuItem((i - 2) + " : <" + (timePanel.get(i - 3).getterName()) + ">　を削除");
						mi_t[i + 1].addActionListener(this);
						mn[1].add(mi_t[i + 1]);
					}
					repaint();
				}
				// Shrinks the window by one timer's step in the current layout, the inverse of the
				// add branch.
				if(tate){
					setSize(width , height - 125);
				}else{
					setSize(width - 285, height);
				}
			}else{
		        Container cnt = getContentPane();
		        String title = "エラー";
		        String msg = "タイマーは0個にできません";
		        int type = JOptionPane.ERROR_MESSAGE;
		        JOptionPane.showMessageDialog(cnt, msg, title, type);
			}
		}
	}

	/**
	 * Writes the count, the layout flag and eight lines per timer in the order setup reads them
	 * back; the window-close handler also calls this for ./est.txt.
	 */
	public void saveEST(File file){

		// A path that does not exist yet is created first, because the write below goes ahead only
		// for an existing, writable file.
		if(checkBeforeReadfile(file) == false){
			try{
				file.createNewFile();
			}catch(IOException e){
				e.printStackTrace();
			}
		}

		// When the file cannot be written, nothing is saved and no message is shown.
		if (checkBeforeWritefile(file)){
			try{
				BufferedWriter bw = new BufferedWriter(new FileWriter(file));

				bw.write(String.valueOf(panelCount));
				bw.newLine();
				bw.write(String.valueOf(tate));
				bw.newLine();

				for(int i = 0; i < panelCount; i++) {
					bw.write(timePanel.get(i).getterName());
					bw.newLine();
					bw.write(timePanel.get(i).getterColor());
					bw.newLine();
					bw.write(timePanel.get(i).getterKey());
					bw.newLine();

					// Indexes 0 and 1 are the minutes and seconds that setup reads back as the
					// setterTime pair.
					bw.write(String.valueOf(timePanel.get(i).getterTime(0)));
					bw.newLine();
					bw.write(String.valueOf(timePanel.get(i).getterTime(1)));
					bw.newLine();

					bw.write(timePanel.get(i).getterWavFile());
					bw.newLine();
					// Index 2 follows the sound file, matching the second argument that setup
					// passes to setterWav.
					bw.write(String.valueOf(timePanel.get(i).getterTime(2)));
					bw.newLine();

					bw.write(String.valueOf(timePanel.get(i).getterOption()));
					bw.newLine();
				}

				bw.close();
			}catch(IOException e1){
				e1.printStackTrace();
			}
		}
	}

	/**
	 * Returns true only for an existing regular file that this process may read; directories and
	 * missing paths give false.
	 */
	private boolean checkBeforeReadfile(File file){
		if (file.exists()){
			if (file.isFile() && file.canRead()){
				return true;
			}
		}

		return false;
	}
	private static boolean checkBeforeWritefile(File file){
		if (file.exists()){
			if (file.isFile() && file.canWrite()){
				return true;
			}
		}

		return false;
	}

	/**
	 * Saves the current timers to ./est.txt on close, so the next start restores them through
	 * setup.
	 */
	class WindowListener extends WindowAdapter {
		public void windowClosing(WindowEvent e) {
		    File file = new File("./est.txt");

			saveEST(file);

			System.exit(0);
		}
	}
}

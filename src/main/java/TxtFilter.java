/*
 * Filters a file chooser to folders and names ending in lowercase ".txt", keeping folders so the
 * user can still navigate.
 */
import java.io.File;

import javax.swing.filechooser.FileFilter;

// 設定ファイル選択用のフィルタ（フォルダと .txt ファイルを表示）
public class TxtFilter extends FileFilter {

	public boolean accept(File f) {
		return f.isDirectory() || f.getName().endsWith(".txt");
	}

	public String getDescription() {
		return "設定ファイル (*.txt)";
	}
}

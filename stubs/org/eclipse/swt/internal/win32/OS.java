package org.eclipse.swt.internal.win32;

import java.awt.AWTEvent;
import java.awt.Toolkit;
import java.awt.event.KeyEvent;

/**
 * Stand-in for SWT's Windows binding (the real one loads only on Windows), holding only what
 * TimerPanel.isPressed calls. GetAsyncKeyState answers from the key events that this program's
 * own windows receive: 0x8000 while the key is held, 1 when it was pressed since the previous
 * call for that key.
 */
public class OS {
	public static final int VK_SHIFT = 0x10, VK_CONTROL = 0x11, VK_MENU = 0x12, VK_SPACE = 0x20;
	public static final int VK_PRIOR = 0x21, VK_NEXT = 0x22, VK_END = 0x23, VK_HOME = 0x24;
	public static final int VK_INSERT = 0x2D, VK_DELETE = 0x2E;
	public static final int VK_F1 = 0x70, VK_F2 = 0x71, VK_F3 = 0x72, VK_F4 = 0x73, VK_F5 = 0x74,
			VK_F6 = 0x75, VK_F7 = 0x76, VK_F8 = 0x77, VK_F9 = 0x78, VK_F10 = 0x79, VK_F11 = 0x7A,
			VK_F12 = 0x7B;

	// Windows のキーコードごとの状態
	private static final boolean[] held = new boolean[256], pressed = new boolean[256];

	static {
		Toolkit.getDefaultToolkit().addAWTEventListener(e -> keyEvent((KeyEvent) e),
				AWTEvent.KEY_EVENT_MASK);
	}

	public static synchronized short GetAsyncKeyState(int vKey) {
		if (vKey < 0 || vKey > 255)
			return 0;
		int state = (held[vKey] ? 0x8000 : 0) | (pressed[vKey] ? 1 : 0);
		pressed[vKey] = false;
		return (short) state;
	}

	private static synchronized void keyEvent(KeyEvent e) {
		int vKey = windowsCode(e.getKeyCode());
		if (vKey < 0 || vKey > 255)
			return;
		if (e.getID() == KeyEvent.KEY_PRESSED) {
			held[vKey] = true;
			pressed[vKey] = true;
		} else if (e.getID() == KeyEvent.KEY_RELEASED) {
			held[vKey] = false;
		}
	}

	// AWT と Windows でコードが違うキー（isPressed が名前で調べるもの）
	private static int windowsCode(int awtCode) {
		switch (awtCode) {
		case KeyEvent.VK_INSERT: return VK_INSERT;
		case KeyEvent.VK_DELETE: return VK_DELETE;
		case KeyEvent.VK_PERIOD: return 0xBE;
		case KeyEvent.VK_COMMA: return 0xBC;
		case KeyEvent.VK_SLASH: return 0xBF;
		case KeyEvent.VK_BACK_SLASH: return 0xDC;
		case KeyEvent.VK_SEMICOLON: return 0xBB;
		case KeyEvent.VK_COLON: return 0xBA;
		case KeyEvent.VK_CLOSE_BRACKET: return 0xDD;
		case KeyEvent.VK_OPEN_BRACKET: return 0xDB;
		case KeyEvent.VK_AT: return 0xC0;
		case KeyEvent.VK_MINUS: return 0xBD;
		case KeyEvent.VK_CIRCUMFLEX: return 0xDE;
		default: return awtCode;
		}
	}
}

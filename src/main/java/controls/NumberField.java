/*
 * A right-aligned text field that rejects keystrokes other than digits and, when built with
 * decimals enabled, a single comma, period or keypad decimal separator. It listens to its own key
 * events: keyPressed classifies the key code and sets the stopTyping flag, keyTyped consumes the
 * typed character while that flag is set, and keyReleased clears it. Filtering therefore relies on
 * AWT delivering pressed, typed and released in that order for each key. Any exception in a
 * handler is passed to Utils.showException with this field instead of propagating.
 */
package controls;

import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;

import javax.swing.JTextField;
import javax.swing.SwingConstants;

import utils.Utils;

public class NumberField extends JTextField implements KeyListener {

	private static final long serialVersionUID = 5818210261064881098L;
	private boolean with_decimals;
	/**
	 * Set only by keyPressed for a rejected key, read by keyTyped, and reset by keyReleased, so a
	 * block lasts for exactly one key stroke.
	 */
	private boolean stopTyping;
	
	public NumberField(String text, boolean bWithDecimals) {
		super(text);
		this.with_decimals = bWithDecimals;
		
		this.stopTyping = false;
		
		this.setHorizontalAlignment(SwingConstants.RIGHT);
		this.addKeyListener(this);
	}
	
	public NumberField(boolean bWithDecimals) {
		this("", bWithDecimals);
	}
	

	/**
	 * Only ever sets stopTyping to true; the reset happens on key release. For example, with
	 * decimals enabled and the text "3,5", pressing period finds a separator already present, so
	 * the typed '.' is later consumed.
	 */
	private void performActionKeyPressed(KeyEvent ke) {
		int code = ke.getKeyCode();
		
		if (this.with_decimals) { // decimals allowed
			if (code != KeyEvent.VK_0 && 
					code != KeyEvent.VK_1 &&
					code != KeyEvent.VK_2 &&
					code != KeyEvent.VK_3 &&
					code != KeyEvent.VK_4 &&
					code != KeyEvent.VK_5 &&
					code != KeyEvent.VK_6 &&
					code != KeyEvent.VK_7 &&
					code != KeyEvent.VK_8 &&
					code != KeyEvent.VK_9 &&
					code != KeyEvent.VK_NUMPAD0 && 
					code != KeyEvent.VK_NUMPAD1 &&
					code != KeyEvent.VK_NUMPAD2 &&
					code != KeyEvent.VK_NUMPAD3 &&
					code != KeyEvent.VK_NUMPAD4 &&
					code != KeyEvent.VK_NUMPAD5 &&
					code != KeyEvent.VK_NUMPAD6 &&
					code != KeyEvent.VK_NUMPAD7 &&
					code != KeyEvent.VK_NUMPAD8 &&
					code != KeyEvent.VK_NUMPAD9 &&
					code != KeyEvent.VK_COMMA &&
					code != KeyEvent.VK_PERIOD &&
					code != KeyEvent.VK_DECIMAL) {
				this.stopTyping = true;
				
			} else if (code == KeyEvent.VK_COMMA || 
					code == KeyEvent.VK_PERIOD ||
					code == KeyEvent.VK_DECIMAL) {
				
				// only one decimal ...
				String text = getText();
				// Either separator counts as the one allowed, so a field holding "3.5" also
				// refuses a comma.
				if (text.contains(",") || text.contains(".")) {
					this.stopTyping = true;
				} 
	
			}
		} else {
			if (code != KeyEvent.VK_0 && 
					code != KeyEvent.VK_1 &&
					code != KeyEvent.VK_2 &&
					code != KeyEvent.VK_3 &&
					code != KeyEvent.VK_4 &&
					code != KeyEvent.VK_5 &&
					code != KeyEvent.VK_6 &&
					code != KeyEvent.VK_7 &&
					code != KeyEvent.VK_8 &&
					code != KeyEvent.VK_9 &&
					code != KeyEvent.VK_NUMPAD0 && 
					code != KeyEvent.VK_NUMPAD1 &&
					code != KeyEvent.VK_NUMPAD2 &&
					code != KeyEvent.VK_NUMPAD3 &&
					code != KeyEvent.VK_NUMPAD4 &&
					code != KeyEvent.VK_NUMPAD5 &&
					code != KeyEvent.VK_NUMPAD6 &&
					code != KeyEvent.VK_NUMPAD7 &&
					code != KeyEvent.VK_NUMPAD8 &&
					code != KeyEvent.VK_NUMPAD9) {
				this.stopTyping = true;
				
			}
			
		}
	}
	
	/**
	 * The try/catch in each listener keeps a failure from escaping into the event dispatch thread
	 * and reports it against this field.
	 */
	@Override
	public void keyPressed(KeyEvent ke) {
		try {
			performActionKeyPressed(ke);
		} catch (Exception e) {
			Utils.showException(e, this);
		}
	}


	
	/**
	 * Clearing here means a rejected key cannot keep blocking the next, valid key.
	 */
	private void performActionKeyReleased(KeyEvent ke) {
		this.stopTyping = false;
		
	}
	@Override
	public void keyReleased(KeyEvent ke) {
		try {
			performActionKeyReleased(ke);
		} catch (Exception e) {
			Utils.showException(e, this);
		}
	}


	/**
	 * Consuming the typed event stops JTextField from inserting its character.
	 */
	private void performActionKeyTyped(KeyEvent ke) {
		if (this.stopTyping) {
			ke.consume();
		}
	}
	@Override
	public void keyTyped(KeyEvent ke) {
		try {
			performActionKeyTyped(ke);
		} catch (Exception e) {
			Utils.showException(e, this);
		}
	}

}

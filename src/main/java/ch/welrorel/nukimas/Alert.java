/*
 * Shows a modal dialog with a wrapped, read-only message, an OK button and, when cancel text is
 * given, a Cancel button. The static show and confirm methods each build one dialog and call
 * doModal, which sizes it, places it over its owner and blocks until the dialog is disposed. Only
 * the OK button sets _okPressed, which confirm reads once doModal returns.
 */
package ch.welrorel.nukimas;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.HeadlessException;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JTextArea;

public class Alert extends JDialog {

	public final JTextArea messageArea;

	/**
	 * Stays false when Cancel, Escape or the window's close box dismisses the dialog.
	 */
	private boolean _okPressed = false;


	public Alert(Frame owner, String title, String message)
	throws HeadlessException {

		this(owner, title, message, null, null);
	}


	public Alert(Frame owner, String title, String message,
			String okButtonText, String cancelButtonText)
	throws HeadlessException {

		super(owner, title, true);

		this.setLayout(new BorderLayout());

		final JPanel mainPanel = new JPanel();
		final Box buttonBox = Box.createHorizontalBox();
		// A null text falls back to OK; show passes null for both texts, which gives a single
		// centered button.
		final JButton okButton = new JButton(okButtonText != null ? okButtonText : "OK");

		this.messageArea = new JTextArea(message, 0, 30);
		this.messageArea.setOpaque(false);
		this.messageArea.setEditable(false);
		this.messageArea.setLineWrap(true);

		this.add(mainPanel, BorderLayout.CENTER);
		this.add(buttonBox, BorderLayout.SOUTH);

		mainPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
		mainPanel.add(this.messageArea);

		buttonBox.setBorder(BorderFactory.createEmptyBorder(15, 10, 10, 10));

		// Without cancel text, glue on both sides centers OK; otherwise glue on the left pushes
		// both buttons right with a 5-pixel gap, Cancel first when Nukimas.MACOSX is true and OK
		// first otherwise.
		if (cancelButtonText == null) {
			buttonBox.add(Box.createHorizontalGlue());
			buttonBox.add(okButton);
			buttonBox.add(Box.createHorizontalGlue());
		}
		else {
			final JButton cancelButton = new JButton(cancelButtonText);

			buttonBox.add(Box.createHorizontalGlue());
			if (Nukimas.MACOSX) {
				buttonBox.add(cancelButton);
				buttonBox.add(Box.createRigidArea(new Dimension(5, 0)));
				buttonBox.add(okButton);
			}
			else {
				buttonBox.add(okButton);
				buttonBox.add(Box.createRigidArea(new Dimension(5, 0)));
				buttonBox.add(cancelButton);
			}

			cancelButton.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					dispose();
				}
			});
		}

		this.getRootPane().setDefaultButton(okButton);

		this.setDefaultCloseOperation(DISPOSE_ON_CLOSE);

		okButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				_okPressed = true;
				dispose();
			}
		});

		// Escape disposes without setting _okPressed; only the message area and the OK button
		// listen for it.
		KeyListener escapeListener = new KeyAdapter() {

			@Override
			public void keyReleased(KeyEvent e) {
				if (e.getKeyCode() == KeyEvent.VK_ESCAPE) {
					dispose();
				}
			}
		};
		this.messageArea.addKeyListener(escapeListener);
		okButton.addKeyListener(escapeListener);

		this.setResizable(false);
	}


	public void doModal() {
		this.pack();
		this.pack();

		// Centers horizontally and sets the top two fifths of the free height down: an owner at
		// (100, 100) sized 800x600 with a 300x150 dialog gives x = 100 + 500 / 2 = 350 and y = 100
		// + 450 * 2 / 5 = 280.
		Dimension mySize = this.getSize();
		Dimension ownerSize = this.getOwner().getSize();
		Point ownerLocation = this.getOwner().getLocation();
		this.setLocation(
				ownerLocation.x + (ownerSize.width - mySize.width) / 2,
				ownerLocation.y + (ownerSize.height - mySize.height) * 2 / 5);

		// Cleared before showing so a result from an earlier showing isn't reported again.
		this._okPressed = false;

		this.setModal(true);
		this.setVisible(true);
	}


	public static void show(Frame owner, String title, String message) {
		new Alert(owner, title, message).doModal();
	}


	public static boolean confirm(Frame owner, String title, String message) {
		return confirm(owner, title, message, "OK", "Cancel");
	}


	public static boolean confirm(Frame owner, String title, String message,
			String okButtonText, String cancelButtonText) {

		Alert alert = new Alert(owner, title, message, okButtonText, cancelButtonText);

		alert.doModal();

		return alert._okPressed;
	}
}

/*
 * Builds the main Swing window. It loads up to six source movies and lets the user tune extraction
 * settings while previewing the result, then exports that result to a movie file. Each control
 * writes its setting into the shared NukimasModel, asks the NukimasEngine built on that model to
 * recompute, and refreshes the MonitorPane views held in eight scroll panes whose scroll positions
 * move together. A card layout switches between an eight-pane grid and one enlarged pane, chosen
 * from the monitor-mode combo or with the modifier key plus a digit. Export runs on a worker
 * thread that reports through a progress monitor, and the window's controls stay disabled until it
 * ends.
 */
package ch.welrorel.nukimas;

import ch.welrorel.nukimas.logging.JTextAreaHandler;
import ch.welrorel.nukimas.model.IllegalSourceMovieSizeException;
import ch.welrorel.nukimas.model.NukimasModel;
import ch.welrorel.nukimas.model.SourceMovie;
import ch.welrorel.nukimas.model.SourceMovieLoadingException;

import java.awt.Adjustable;
import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FileDialog;
import java.awt.FocusTraversalPolicy;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.Point;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetAdapter;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.image.ColorModel;
import java.awt.image.DirectColorModel;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.InputMap;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JColorChooser;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JRadioButton;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.JSlider;
import javax.swing.JSpinner;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JToggleButton;
import javax.swing.KeyStroke;
import javax.swing.ScrollPaneConstants;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingUtilities;
import javax.swing.colorchooser.AbstractColorChooserPanel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * nukIM@S Swing ユーザインターフェイス
 * 
 */
public class NukimasFrame extends JFrame {
  private static final Logger _logger = Logger.getLogger(NukimasFrame.class.getName());

  /**
   * The engine below receives this same instance, so listeners change a setting on the model and
   * then call one of the engine's update methods to recompute.
   */
  private final NukimasModel _model = new NukimasModel();

  private final NukimasEngine _engine = new NukimasEngine(_model);

  /**
   * Switches _monitorContainer among the cards "div8", "solo" and "dummy" that the constructor
   * adds.
   */
  private final CardLayout _monitorCard = new CardLayout();

  private final JPanel _monitorContainer = new JPanel(_monitorCard);

  /**
   * Two rows of four cells. div8Mode adds all eight scroll panes in array order, so index 3 lands
   * at the top right and index 7 at the bottom right.
   */
  private final JPanel _div8Monitor = new JPanel(new GridLayout(2, 4));

  /**
   * Holds one scroll pane at a time, put there by soloMode.
   */
  private final JPanel _soloMonitor = new JPanel(new BorderLayout());

  private final JScrollPane _scrollPanes[] = new JScrollPane[8]; // 元動画 x 6, Debug, Preview

  /**
   * Maps a source movie's index to its scroll pane so that movies fill the grid around the debug
   * and preview cells. Movies 0, 1 and 2 take the first three top cells, and movies 3, 4 and 5
   * take the first three bottom cells.
   */
  private static final int SOURCE_MOVIE_INDEX_TO_SCROLL_PANE_INDEX[] = { 0, 1, 2, 4, 5, 6 };

  private static final int DEBUG_SCROLL_PANE_INDEX = 3;

  private static final int PREVIEW_SCROLL_PANE_INDEX = 7;

  /**
   * The mode entries are matched by identity (==) in refreshMonitor, the key action and the
   * preview listener. That works because the combo holds these exact objects.
   */
  private static final Object MONITOR_MODE_PREVIEW = "プレビュー";

  private static final Object MONITOR_MODE_DIV8 = "８分割";

  private static final Object MONITOR_MODE_DEBUG = "内部データ";

  private final JComboBox _monitorModeCombo = //
      new JComboBox(new Object[] { MONITOR_MODE_PREVIEW, MONITOR_MODE_DIV8, MONITOR_MODE_DEBUG });

  /**
   * Only the percentage entries parse as numbers. The first entry makes getZoom return 0.
   */
  private final JComboBox _zoomCombo = //
      new JComboBox(new Object[] { "画面にあわせる", "50%", "100%", "200%" });

  /**
   * The range is 1 to 1 until a movie is loaded; updatePreviewFrameControls widens it to the
   * engine's total frame count.
   */
  private final JSlider _previewFrameSlider = new JSlider(1, 1, 1);

  private final JSpinner _previewFrameSpinner = new JSpinner(new SpinnerNumberModel(1, 1, 1, 1));

  private final JLabel _frameRangeLabel = new JLabel("");

  private final JCheckBox _previewCheckBox = new JCheckBox("プレビュー");

  private final JLabel _baseMovieLabel = new JLabel("切り抜き元:");

  private final JComboBox _baseMovieCombo = new JComboBox();

  private final JLabel _civicHallLabel = new JLabel("ライブハウスまたは市民ホール:");

  /**
   * Index 0 is an empty-string entry. Selecting it clears the model's setting to null, and
   * removing the selected movie falls back to it.
   */
  private final JComboBox _civicHallCombo = new JComboBox(new Object[] { "" });

  /**
   * Bounds for these output range spinners come from updateOutputFrameRangeSpinners, and the start
   * spinner's listener keeps end at or above start.
   */
  private final JSpinner _startOfOutFSpinner = new JSpinner(new SpinnerNumberModel(1, 1, 1, 1));

  private final JSpinner _endOfOutFSpinner = new JSpinner(new SpinnerNumberModel(1, 1, 1, 1));

  private static final Object DEBUG_PANE_PXSRC_COLOR_DIFF = "色差の二乗和";

  private static final Object DEBUG_PANE_PXSRC_LAPLACIAN = "ラプラシアン";

  /**
   * Picks which engine array the debug monitor pane draws. Changing it resets that pane.
   */
  private final JComboBox _debugPanePxsrcCombo = new JComboBox(new Object[] {
      DEBUG_PANE_PXSRC_COLOR_DIFF, DEBUG_PANE_PXSRC_LAPLACIAN });

  private final JButton _runButton = new JButton("開始");

  private static final int COMBOBOX_HEIGHT = Nukimas.MACOSX ? 28 : 24;

  /**
   * 新しいフレーム ウィンドウを構築します。
   */
  public NukimasFrame() {
    super("nukIM@S");
    // Closing only disposes the frame; the windowClosed handler below then calls
    // NukimasQTUtils.close and ends the JVM.
    setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
    addWindowListener(new WindowAdapter() {
      @Override
      public void windowClosed(WindowEvent e) {
        NukimasQTUtils.close();
        System.exit(0);
      }
    });
    setSize(950, 720);
    setLayout(new BorderLayout());
    // One listener is shared by both scroll bars of all eight panes. Whichever bar moves copies
    // its value to the same-direction bar of every pane, so all monitors show the same region.
    AdjustmentListener scrollBarListener = new AdjustmentListener() {
      @Override
      public void adjustmentValueChanged(AdjustmentEvent e) {
        JScrollBar scrollBar = (JScrollBar) e.getSource();
        Component comp = scrollBar;
        // Walks up from the scroll bar to its enclosing JScrollPane. A pane with no view is an
        // empty movie slot, and its bar must not drive the others.
        while ((comp = comp.getParent()) != null) {
          if (comp instanceof JScrollPane) {
            if (((JScrollPane) comp).getViewport().getView() == null)
              return; // ignore invisible scrollbar
            break;
          }
        }
        boolean horizontal = (scrollBar.getOrientation() == Adjustable.HORIZONTAL);
        // Setting the other bars fires this listener again for each of them. That recursion stops
        // because a bar set to the value it already holds fires no further event.
        for (int i = 0; i < 8; ++i) {
          if (horizontal)
            _scrollPanes[i].getHorizontalScrollBar().setValue(scrollBar.getValue());
          else
            _scrollPanes[i].getVerticalScrollBar().setValue(scrollBar.getValue());
        }
      }
    };
    for (int i = 0; i < 8; ++i) {
      _scrollPanes[i] = new JScrollPane();
      _scrollPanes[i].getHorizontalScrollBar().addAdjustmentListener(scrollBarListener);
      _scrollPanes[i].getVerticalScrollBar().addAdjustmentListener(scrollBarListener);
    }
    // A 16-bit direct color model whose masks give red the top 2 bits, green the next 2 and blue
    // the low 12 bits. It is used only for the debug pane.
    ColorModel debugMonitorPaneCM = new DirectColorModel(16, 0xC000, 0x3000, 0xFFF);
    // Debug
    MonitorPane debugMonitorPane = new MonitorPane(_engine, null, debugMonitorPaneCM, getZoom()) {
      @Override
      protected int[] getDebugPixels() {
        // Read each time the pane asks for pixels. The current _debugPanePxsrcCombo item picks the
        // engine array, and any other item gives null.
        Object item = _debugPanePxsrcCombo.getSelectedItem();
        if (item == DEBUG_PANE_PXSRC_COLOR_DIFF)
          return _engine.getColorDiffPixels();
        else if (item == DEBUG_PANE_PXSRC_LAPLACIAN)
          return _engine.getLaplacianPixels();
        else
          return null;
      }
    };
    _scrollPanes[DEBUG_SCROLL_PANE_INDEX].setViewportView(debugMonitorPane);
    // Preview
    _scrollPanes[PREVIEW_SCROLL_PANE_INDEX].setViewportView(MonitorPane.createPreviewPane(_engine,
        getZoom()));

    // Monitors fill the center of the window, and the controls and tabs sit in a box along the
    // bottom.
    Box consoleBox = Box.createVerticalBox();
    JTabbedPane tabbedPane = new JTabbedPane();
    getContentPane().add(_monitorContainer, BorderLayout.CENTER);
    getContentPane().add(consoleBox, BorderLayout.SOUTH);
    // "dummy" is an empty card that div8Mode and soloMode show briefly before their target card.
    _monitorContainer.add(_div8Monitor, "div8");
    _monitorContainer.add(_soloMonitor, "solo");
    _monitorContainer.add(new JPanel(), "dummy");
    consoleBox.setBorder(BorderFactory.createEmptyBorder(0, 5, 5, 5));
    consoleBox.add(createMonitorControlBox());
    consoleBox.add(Box.createRigidArea(new Dimension(0, 5)));
    consoleBox.add(tabbedPane);
    tabbedPane.addTab("元動画", createSourceMoviesTab());
    tabbedPane.addTab("切り抜き設定", createExtractConfTab());
    tabbedPane.addTab("その他の設定", createEtcConfTab());
    tabbedPane.addTab(" 出力 ", createRunTab());
    tabbedPane.addTab(" Log ", createLogTab());
    tabbedPane.addTab(Nukimas.MACOSX ? "About " : "About", createAboutTab());
    // キーアクションの登録
    Action monitorModeAction = new AbstractAction() {
      @Override
      public void actionPerformed(ActionEvent e) {
        // The key binding's action command is parsed as the digit that was pressed. A null command
        // is treated as 6, and a non-number is logged and ignored.
        int cmdNumber = 0;
        try {
          cmdNumber = e.getActionCommand() != null ? Integer.parseInt(e.getActionCommand()) : 6;
        } catch (NumberFormatException ex) {
          _logger.log(Level.WARNING, ex.getMessage(), ex);
          return;
        }
        // Digits 7, 8 and 9 pick the preview, grid and debug modes. Digits 1 to 6 pick a movie by
        // combo index, since addSourceMovie places movies at the front of the combo. For example,
        // with three movies, digit 2 selects index 1 (the second movie), while digit 5 does
        // nothing.
        switch (cmdNumber) {
        case 7:
          _monitorModeCombo.setSelectedItem(MONITOR_MODE_PREVIEW);
          break;
        case 8:
          _monitorModeCombo.setSelectedItem(MONITOR_MODE_DIV8);
          break;
        case 9:
          _monitorModeCombo.setSelectedItem(MONITOR_MODE_DEBUG);
          break;
        default:
          if (cmdNumber >= 1 && cmdNumber <= _model.getSourceMovieCount())
            _monitorModeCombo.setSelectedIndex(cmdNumber - 1);
        }
      }
    };
    ActionMap actionMap = getRootPane().getActionMap();
    actionMap.put("monitorModeAction", monitorModeAction);
    // META_DOWN_MASK is used when Nukimas.MACOSX is set, otherwise CTRL_DOWN_MASK.
    int modifiers = Nukimas.MACOSX ? KeyEvent.META_DOWN_MASK : KeyEvent.CTRL_DOWN_MASK;
    // Bindings on the root pane under WHEN_ANCESTOR_OF_FOCUSED_COMPONENT fire whichever control in
    // the window has focus.
    InputMap inputMap = getRootPane().getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
    for (int vk = '1'; vk <= '9'; ++vk)
      inputMap.put(KeyStroke.getKeyStroke(vk, modifiers), "monitorModeAction");
    // createMonitorControlBox selects the grid entry before it adds the combo's listener, so this
    // call is what first lays out the monitors.
    refreshMonitor(); // モニタ初期化
  }

  /**
   * Precondition: index is between 0 and 5. Any other value throws ArrayIndexOutOfBoundsException.
   */
  private int sourceMovieIndexToScrollPaneIndex(int index) {
    return SOURCE_MOVIE_INDEX_TO_SCROLL_PANE_INDEX[index];
  }

  private void refreshMonitor() {
    // Turns the combo selection into a layout. Mode entries pick the grid or one fixed pane, and a
    // SourceMovie entry shows that movie's pane alone via its index in the model.
    Object item = _monitorModeCombo.getSelectedItem();
    if (item == MONITOR_MODE_DIV8)
      div8Mode();
    else if (item == MONITOR_MODE_PREVIEW)
      soloMode(PREVIEW_SCROLL_PANE_INDEX);
    else if (item == MONITOR_MODE_DEBUG)
      soloMode(DEBUG_SCROLL_PANE_INDEX);
    else if (item instanceof SourceMovie) {
      int sourceMovieIndex = _model.getSourceMovieIndex((SourceMovie) item);
      soloMode(sourceMovieIndexToScrollPaneIndex(sourceMovieIndex));
    }
  }

  private void div8Mode() {
    // A Swing component can have only one parent, so both panels are emptied before the scroll
    // panes are placed again.
    _div8Monitor.removeAll();
    _soloMonitor.removeAll();
    for (JScrollPane scrollPane : _scrollPanes)
      _div8Monitor.add(scrollPane);
    // Showing the empty card and then the target changes the visible card twice, so the target is
    // shown anew even when it was already current.
    _monitorCard.show(_monitorContainer, "dummy");
    _monitorCard.show(_monitorContainer, "div8");
  }

  private void soloMode(int scrollPaneIndex) {
    _div8Monitor.removeAll();
    _soloMonitor.removeAll();
    // The pane moves into the solo panel, whose size differs from a grid cell. The zoom is then
    // re-applied to the pane's view.
    _soloMonitor.add(_scrollPanes[scrollPaneIndex]);
    _monitorCard.show(_monitorContainer, "dummy");
    _monitorCard.show(_monitorContainer, "solo");
    // ensure zoom is correct
    ((MonitorPane) _scrollPanes[scrollPaneIndex].getViewport().getView()).setZoom(getZoom());
  }

  /**
   * Builds the two control rows above the tabs: the frame slider, spinner and range label, then
   * the mode combo, zoom combo and preview check box. It also wires their listeners.
   */
  private Box createMonitorControlBox() {
    Box vbox = Box.createVerticalBox();
    Box hbox1 = Box.createHorizontalBox();
    hbox1.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
    _previewFrameSlider.setEnabled(false);
    _previewFrameSpinner.setEnabled(false);
    _previewFrameSpinner.setMaximumSize(new Dimension(75, 24));
    _previewFrameSpinner.setPreferredSize(new Dimension(75, 24));
    hbox1.add(_previewFrameSlider);
    hbox1.add(Box.createRigidArea(new Dimension(5, 0)));
    hbox1.add(_previewFrameSpinner);
    hbox1.add(Box.createRigidArea(new Dimension(5, 0)));
    hbox1.add(_frameRangeLabel);
    Box hbox2 = Box.createHorizontalBox();
    hbox2.setBorder(BorderFactory.createEmptyBorder(0, 5, 5, 5));
    _monitorModeCombo.setMaximumSize(new Dimension(200, COMBOBOX_HEIGHT));
    _monitorModeCombo.setPreferredSize(new Dimension(200, COMBOBOX_HEIGHT));
    // This happens before the item listener is added below, so it triggers no refresh.
    _monitorModeCombo.setSelectedItem(MONITOR_MODE_DIV8);
    _monitorModeCombo.setMaximumRowCount(10);
    _zoomCombo.setMaximumSize(new Dimension(200, COMBOBOX_HEIGHT));
    _zoomCombo.setPreferredSize(new Dimension(200, COMBOBOX_HEIGHT));
    _previewCheckBox.setAlignmentY(0.6F);
    hbox2.add(_monitorModeCombo);
    hbox2.add(Box.createRigidArea(new Dimension(5, 0)));
    hbox2.add(_zoomCombo);
    hbox2.add(Box.createRigidArea(new Dimension(5, 0)));
    hbox2.add(_previewCheckBox);
    hbox2.add(Box.createHorizontalGlue());
    // アクションの登録
    _monitorModeCombo.addItemListener(new ItemListener() {
      @Override
      public void itemStateChanged(ItemEvent e) {
        if (e.getStateChange() == ItemEvent.SELECTED)
          refreshMonitor();
      }
    });
    // Pushes the parsed zoom to every pane that has a view. Empty movie slots have none and are
    // skipped.
    _zoomCombo.addItemListener(new ItemListener() {
      @Override
      public void itemStateChanged(ItemEvent e) {
        if (e.getStateChange() == ItemEvent.SELECTED) {
          int zoom = getZoom();
          for (JScrollPane scrollPane : _scrollPanes) {
            MonitorPane monitorPane = (MonitorPane) scrollPane.getViewport().getView();
            if (monitorPane != null)
              monitorPane.setZoom(zoom);
          }
        }
      }
    });
    // The slider is the one control that moves the engine's current frame. It then mirrors the
    // value into the spinner and recomputes everything for the new frame.
    _previewFrameSlider.addChangeListener(new ChangeListener() {
      @Override
      public void stateChanged(ChangeEvent e) {
        int value = _previewFrameSlider.getValue();
        // The spinner's listener sets the slider back to the same value. This check and the
        // slider's own no-change rule stop that loop after one round.
        if (value != _engine.getCurrentFrame()) {
          _engine.setCurrentFrame(value);
          _previewFrameSpinner.setValue(value);
          _engine.updateAll(_previewCheckBox.isSelected());
          updateAllMonitorPanes();
        }
      }
    });
    // The spinner only forwards to the slider; all engine work happens in the slider's listener.
    _previewFrameSpinner.addChangeListener(new ChangeListener() {
      @Override
      public void stateChanged(ChangeEvent e) {
        int value = (Integer) _previewFrameSpinner.getValue();
        _previewFrameSlider.setValue(value);
      }
    });
    // Recomputes the color difference and result for the new preview state, then refreshes the
    // debug and preview panes.
    _previewCheckBox.addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent e) {
        _engine.updateColorDiffAndResult(_previewCheckBox.isSelected());
        updateDebugAndPreviewMonitorPanes();
        // Turning preview on while one pane is shown alone switches to the preview pane; grid mode
        // is left as it is.
        if ((_monitorModeCombo.getSelectedItem() != MONITOR_MODE_DIV8) //
            && _previewCheckBox.isSelected())
          _monitorModeCombo.setSelectedItem(MONITOR_MODE_PREVIEW);
      }
    });
    // ボックスに追加
    vbox.add(hbox1);
    vbox.add(hbox2);
    return vbox;
  }

  /**
   * Strips "%" and parses the selected entry, so "200%" gives 200. The fit entry is not a number
   * and gives 0.
   */
  private int getZoom() {
    try {
      return Integer.parseInt(_zoomCombo.getSelectedItem().toString().replace("%", ""));
    } catch (NumberFormatException ex) {
      return 0; /* FIT */
    }
  }

  /**
   * With no movies the controls are disabled, their maximum is 1 and the range label is empty.
   * Otherwise the maximum is the engine's total frame count.
   */
  private void updatePreviewFrameControls() {
    boolean enabled = _model.getSourceMovieCount() > 0;
    _previewFrameSlider.setEnabled(enabled);
    _previewFrameSpinner.setEnabled(enabled);
    int totalFrames = enabled ? _engine.getTotalFrames() : 1;
    _previewFrameSlider.setMaximum(totalFrames);
    ((SpinnerNumberModel) _previewFrameSpinner.getModel()).setMaximum(totalFrames);
    _frameRangeLabel.setText(enabled ? String.format("(1 - %d)", totalFrames) : "");
  }

  /**
   * Builds the source-movie tab: the add button and the base and civic-hall combos above a 2 by 3
   * grid of movie slots that also accepts dropped files.
   */
  private Box createSourceMoviesTab() {
    Box box = Box.createVerticalBox();
    final JButton addButton = new JButton("追加");
    addButton.setOpaque(false);
    if (Nukimas.MACOSX)
      addButton.setAlignmentY(0.58F);
    _baseMovieLabel.setEnabled(false);
    _baseMovieCombo.setEnabled(false);
    _baseMovieCombo.setOpaque(false);
    _baseMovieCombo.setMaximumSize(new Dimension(200, COMBOBOX_HEIGHT));
    _baseMovieCombo.setPreferredSize(new Dimension(200, COMBOBOX_HEIGHT));
    _civicHallLabel.setEnabled(false);
    _civicHallCombo.setEnabled(false);
    _civicHallCombo.setOpaque(false);
    _civicHallCombo.setMaximumSize(new Dimension(200, COMBOBOX_HEIGHT));
    _civicHallCombo.setPreferredSize(new Dimension(200, COMBOBOX_HEIGHT));
    Box hbox = Box.createHorizontalBox();
    hbox.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
    hbox.add(addButton);
    hbox.add(Box.createHorizontalGlue());
    hbox.add(_baseMovieLabel);
    hbox.add(Box.createRigidArea(new Dimension(5, 0)));
    hbox.add(_baseMovieCombo);
    hbox.add(Box.createRigidArea(new Dimension(20, 0)));
    hbox.add(_civicHallLabel);
    hbox.add(Box.createRigidArea(new Dimension(5, 0)));
    hbox.add(_civicHallCombo);
    // Always holds six components: movie boxes first, then empty placeholders. addSourceMovie and
    // the remove button keep that count.
    final JPanel panel = new JPanel(new GridLayout(2, 3));
    panel.setOpaque(false);
    panel.setBorder(BorderFactory.createEmptyBorder(2, 2, 2, 2));
    // Only the last placeholder carries the drag-and-drop hint, so the hint sits in the
    // bottom-right cell while any slot is free.
    for (int i = 0; i < 6; ++i)
      panel.add(createEmptySourceMoviePanel(i == 5));
    box.add(hbox);
    box.add(panel);
    // Dropアクションの登録
    new DropTarget(panel, new DropTargetAdapter() {
      // Border color that marks the grid while a file-list drag is over it; a different color is
      // used when Nukimas.MACOSX is set.
      private final Color DROP_BORDER_COLOR = Nukimas.MACOSX ? new Color(185, 215, 255) : new Color(10, 36, 106);

      // Only drags that offer a file list get the highlight.
      public void dragEnter(DropTargetDragEvent e) {
        Transferable t = e.getTransferable();
        if (t.isDataFlavorSupported(DataFlavor.javaFileListFlavor)) {
          panel.setBorder(BorderFactory.createLineBorder(DROP_BORDER_COLOR, 2));
        }
      }

      // Leaving the grid restores the same 2-pixel empty border, so the layout does not shift.
      public void dragExit(DropTargetEvent e) {
        panel.setBorder(BorderFactory.createEmptyBorder(2, 2, 2, 2));
      }

      // Clears the highlight first, then rejects anything that is not a file list. Otherwise it
      // adds each dropped file in order through addSourceMovie, which shows its own alert for each
      // file it refuses.
      public void drop(DropTargetDropEvent e) {
        panel.setBorder(BorderFactory.createEmptyBorder(2, 2, 2, 2));
        Transferable t = e.getTransferable();
        if (!t.isDataFlavorSupported(DataFlavor.javaFileListFlavor)) {
          e.rejectDrop();
          return;
        }
        // Accepts with the action the user chose. If reading the list throws, the error is logged
        // and dropComplete is not called.
        e.acceptDrop(e.getDropAction());
        try {
          List files = (List) t.getTransferData(DataFlavor.javaFileListFlavor);
          for (Object f : files)
            addSourceMovie((File) f, panel, addButton);
          e.dropComplete(true);
        } catch (UnsupportedFlavorException ex) {
          _logger.log(Level.SEVERE, ex.getMessage(), ex);
        } catch (IOException ex) {
          _logger.log(Level.SEVERE, ex.getMessage(), ex);
        }
      }
    });
    // アクションの登録
    addButton.addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent e) {
        String title = "元動画を選択してください";
        // A modal load dialog. getFile returns null when the user cancels, and then nothing is
        // added.
        FileDialog dialog = new FileDialog(NukimasFrame.this, title, FileDialog.LOAD);
        dialog.setVisible(true);
        String filename = dialog.getFile();
        if (filename != null) {
          File file = new File(dialog.getDirectory(), filename);
          addSourceMovie(file, panel, addButton);
        }
      }
    });
    _baseMovieCombo.addItemListener(new ItemListener() {
      @Override
      public void itemStateChanged(ItemEvent e) {
        if (e.getStateChange() == ItemEvent.SELECTED) {
          // The combo fires SELECTED both on user choice and on setSelectedItem from the remove
          // button. Comparing with the model's base movie skips the full recompute when nothing
          // changed.
          if (_model.getBaseSourceMovie() != e.getItem()) {
            _model.setBaseSourceMovie((SourceMovie) e.getItem());
            _engine.updateAll(_previewCheckBox.isSelected());
            updateAllMonitorPanes();
          }
        }
      }
    });
    _civicHallCombo.addItemListener(new ItemListener() {
      @Override
      public void itemStateChanged(ItemEvent e) {
        if (e.getStateChange() == ItemEvent.SELECTED) {
          // The empty entry is a String, not a SourceMovie, so choosing it stores null in the
          // model.
          if (_model.getLiveHouseOrCivicHall() != e.getItem()) {
            if (e.getItem() instanceof SourceMovie)
              _model.setLiveHouseOrCivicHall((SourceMovie) e.getItem());
            else
              _model.setLiveHouseOrCivicHall(null);
            // A civic-hall change recomputes only the result, not all stages, and redraws only the
            // debug and preview panes.
            _engine.updateResult(_previewCheckBox.isSelected());
            updateDebugAndPreviewMonitorPanes();
          }
        }
      }
    });
    return box;
  }

  /**
   * Adds one file, or each regular file directly inside a directory. Subdirectories are skipped. A
   * file is refused with an alert when it is already loaded, when six movies are loaded, when it
   * cannot be read, or when its size differs from the loaded movies.
   */
  private void addSourceMovie(File file, final JPanel panel, final JButton addButton) {
    if (file.isDirectory()) {
      for (File f : file.listFiles()) {
        if (f.isFile())
          addSourceMovie(f, panel, addButton);
      }
      return;
    }
    // Duplicate and count checks come before loading, so a refused file is never opened.
    if (_model.contains(file)) {
      String message = String.format("%s はすでに追加されています。", file.getName());
      _logger.info(message);
      Alert.show(NukimasFrame.this, "すでに追加されています", message);
      return;
    } else if (_model.getSourceMovieCount() >= 6) {
      String message = String.format("これ以上元動画を追加することはできません:%n%s", file.getName());
      _logger.info(message);
      Alert.show(NukimasFrame.this, "これ以上追加できません", message);
      return;
    }
    SourceMovie sourceMovie;
    try {
      // Loading and the size check both happen in the model, and neither exception leaves the
      // movie added.
      sourceMovie = _model.addSourceMovie(file);
    } catch (SourceMovieLoadingException e) {
      String message = String.format("動画の読み込みに失敗しました。%s は動画ファイルでないか、" + "壊れているか、または非対応の形式であると思われます。", file.getName());
      _logger.log(Level.INFO, message, e);
      Alert.show(NukimasFrame.this, "動画の読み込みに失敗しました", message);
      return;
    } catch (IllegalSourceMovieSizeException e) {
      String message = String.format( //
          "既存の元動画のサイズは %d x %d ですが、%s のサイズは %d x %d です。", //
          e.getValidMovieSize().width, e.getValidMovieSize().height, //
          file.getName(), //
          e.getMovieSize().width, e.getMovieSize().height);
      _logger.info(message);
      Alert.show(NukimasFrame.this, "動画のサイズが一致しません", message);
      return;
    }
    // Engine state and frame ranges are updated before any UI reads the new totals.
    _engine.updated(sourceMovie, _previewCheckBox.isSelected());
    updatePreviewFrameControls();
    updateOutputFrameRangeSpinners();
    final int sourceMovieCount = _model.getSourceMovieCount();
    // Inserting the box at the new movie's slot pushes the placeholders one place right, and the
    // placeholder that was in that slot is then removed. Example: adding a third movie inserts at
    // index 2, shifting the placeholder there to index 3, which is then removed to keep six cells.
    panel.add(createSourceMovieBox(sourceMovie, addButton), sourceMovieCount - 1);
    panel.remove(sourceMovieCount);
    // At six movies the removed placeholder was the one with the drop hint, and adding is turned
    // off.
    if (sourceMovieCount == 6) {
      panel.requestFocus();
      addButton.setEnabled(false);
    }
    // The run button needs at least two movies.
    if (sourceMovieCount >= 2)
      _runButton.setEnabled(true);
    // The new movie is always the last one in the model, so its pane goes into the slot for index
    // count - 1.
    int scrollPaneIndex = sourceMovieIndexToScrollPaneIndex(sourceMovieCount - 1);
    MonitorPane monitorPane = MonitorPane.createSourceMoviePane(_engine, sourceMovie, getZoom());
    _scrollPanes[scrollPaneIndex].setViewportView(monitorPane);
    updateMonitorPaneFor(sourceMovie);
    // 元動画設定用コンポーネント群を有効化して、追加した元動画を登録
    _monitorModeCombo.insertItemAt(sourceMovie, sourceMovieCount - 1);
    // Stays in grid mode if the grid is showing; otherwise jumps to the new movie's pane.
    if (_monitorModeCombo.getSelectedItem() != MONITOR_MODE_DIV8)
      _monitorModeCombo.setSelectedItem(sourceMovie);
    // The new movie is appended to both setting combos, which are enabled now that a movie exists.
    _baseMovieCombo.addItem(sourceMovie);
    _baseMovieLabel.setEnabled(true);
    _baseMovieCombo.setEnabled(true);
    _civicHallCombo.addItem(sourceMovie);
    _civicHallLabel.setEnabled(true);
    _civicHallCombo.setEnabled(true);
  }

  /**
   * An empty grid cell. When hasDnDLabel is true it shows the gray drop hint along its bottom
   * edge.
   */
  private JPanel createEmptySourceMoviePanel(boolean hasDnDLabel) {
    JPanel panel = new JPanel();
    panel.setOpaque(false);
    // Zero width lets the grid decide the width, and the height matches a movie box; a different
    // height is used when Nukimas.MACOSX is set.
    panel.setPreferredSize(new Dimension(0, Nukimas.MACOSX ? 57 : 49));
    if (hasDnDLabel) {
      JLabel label = new JLabel("ここにファイルをドラッグ&ドロップできます", JLabel.RIGHT);
      label.setForeground(Color.GRAY);
      label.setBorder(BorderFactory.createEmptyBorder(0, 0, 5, 5));
      panel.setLayout(new BorderLayout());
      panel.add(label, BorderLayout.SOUTH);
    }
    return panel;
  }

  /**
   * Builds one movie's slot: a titled box with the file name, a start-frame spinner and a remove
   * button. Both controls act on sourceMovie.
   */
  private Box createSourceMovieBox(SourceMovie sourceMovie, JButton addButton) {
    Box box = new Box(BoxLayout.X_AXIS) {
      private static final long serialVersionUID = 881479451065811282L;

      @Override
      public Point getToolTipLocation(MouseEvent event) {
        // Places the tooltip, which shows the full path, at the box's top-left corner instead of
        // at the mouse.
        return new Point(0, 0);
      }
    };
    box.setBorder(BorderFactory.createTitledBorder( //
        BorderFactory.createEtchedBorder(), sourceMovie.getFile().getName()));
    box.setToolTipText(sourceMovie.getFile().getAbsolutePath());
    // Start frame runs from 1 to the movie's total frames and begins at the movie's current start
    // frame.
    final JSpinner startSpinner = new JSpinner(new SpinnerNumberModel( //
        sourceMovie.getStartFrame(), 1, sourceMovie.getTotalFrames(), 1));
    startSpinner.setOpaque(false);
    startSpinner.setMaximumSize(new Dimension(75, 24));
    startSpinner.setPreferredSize(new Dimension(75, 24));
    JLabel frameRangeLabel = new JLabel(String.format("(1 - %d)", sourceMovie.getTotalFrames()));
    Box startFrameBox = Box.createHorizontalBox();
    startFrameBox.setBorder(BorderFactory.createEmptyBorder(0, 5, 0, 5));
    startFrameBox.add(new JLabel("開始:"));
    startFrameBox.add(Box.createRigidArea(new Dimension(5, 0)));
    startFrameBox.add(startSpinner);
    startFrameBox.add(Box.createRigidArea(new Dimension(5, 0)));
    startFrameBox.add(frameRangeLabel);
    startFrameBox.add(Box.createHorizontalGlue());
    JButton removeButton = new JButton("削除");
    removeButton.setOpaque(false);
    if (Nukimas.MACOSX)
      removeButton.setAlignmentY(0.55F);
    box.add(startFrameBox);
    box.add(Box.createHorizontalGlue());
    box.add(removeButton);
    box.add(Box.createRigidArea(new Dimension(5, 0)));
    // アクションの登録
    startSpinner.addChangeListener(new ChangeListener() {
      @Override
      public void stateChanged(ChangeEvent e) {
        // A new start frame changes the engine's total frames, so the preview and output ranges
        // are refreshed along with this movie's pane.
        sourceMovie.setStartFrame((Integer) startSpinner.getValue());
        _engine.updated(sourceMovie, _previewCheckBox.isSelected());
        updatePreviewFrameControls();
        updateOutputFrameRangeSpinners();
        updateMonitorPaneFor(sourceMovie);
      }
    });
    removeButton.addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent e) {
        // The index is read before removal, since the model no longer knows the movie afterwards.
        // It drives the monitor shift below.
        int index = _model.getSourceMovieIndex(sourceMovie);
        _model.removeSourceMovie(sourceMovie);
        _engine.removed(sourceMovie, _previewCheckBox.isSelected());
        updatePreviewFrameControls();
        updateOutputFrameRangeSpinners();
        updateDebugAndPreviewMonitorPanes();
        JComponent parent = (JComponent) box.getParent();
        // A count of 5 means all six slots were full and no hint placeholder existed, so one with
        // the hint is appended. Otherwise a plain placeholder goes in at index 5, just before the
        // existing hint cell, and removing the box brings the grid back to six cells.
        if (_model.getSourceMovieCount() == 5)
          parent.add(createEmptySourceMoviePanel(true));
        else
          parent.add(createEmptySourceMoviePanel(false), 5);
        parent.remove(box);
        addButton.setEnabled(true);
        // Below two movies the run button is turned off again.
        if (_model.getSourceMovieCount() < 2)
          _runButton.setEnabled(false);
        // 元動画のモニタを1つずつシフト
        int scrollPaneIndex = sourceMovieIndexToScrollPaneIndex(index);
        // The removed movie's pane is emptied first, then each later movie's view moves one slot
        // earlier.
        _scrollPanes[scrollPaneIndex].setViewportView(null);
        // Example for removing index 1: slot 1 is cleared, then the views in slots 2, 4, 5 and 6
        // move to slots 1, 2, 4 and 5. Slot 6 ends empty.
        for (int i = index + 1; i < 6; ++i) {
          int nextScrollPaneIndex = sourceMovieIndexToScrollPaneIndex(i);
          Component view = _scrollPanes[nextScrollPaneIndex].getViewport().getView();
          _scrollPanes[nextScrollPaneIndex].setViewportView(null);
          _scrollPanes[scrollPaneIndex].setViewportView(view);
          scrollPaneIndex = nextScrollPaneIndex;
        }
        // 元動画設定用コンポーネント群から削除した元動画を取り除く
        ItemListener[] itemListeners = _monitorModeCombo.getItemListeners(); // 一時的に取り外す
        // Removing the selected entry makes the combo select another item and fire events. With
        // the listeners detached, no refresh runs mid-change, and the monitor is refreshed once
        // below.
        for (ItemListener l : itemListeners)
          _monitorModeCombo.removeItemListener(l);
        _monitorModeCombo.removeItem(sourceMovie);
        for (ItemListener l : itemListeners)
          _monitorModeCombo.addItemListener(l);
        // With no movies left the grid is shown; otherwise the current selection is laid out
        // again.
        if (_model.getSourceMovieCount() == 0) {
          _monitorModeCombo.setSelectedItem(MONITOR_MODE_DIV8);
        } else
          refreshMonitor();
        if (_model.getSourceMovieCount() == 0) {
          _baseMovieLabel.setEnabled(false);
          _baseMovieCombo.setEnabled(false);
          _civicHallLabel.setEnabled(false);
          _civicHallCombo.setEnabled(false);
        } else {
          if (_baseMovieCombo.getSelectedItem() == sourceMovie) // 選択している場合、モデルの切り抜き元を選択
            _baseMovieCombo.setSelectedItem(_model.getBaseSourceMovie());
          if (_civicHallCombo.getSelectedItem() == sourceMovie) // 選択している場合、先頭を選択
            _civicHallCombo.setSelectedIndex(0);
        }
        // The items are removed only after any reselection above, so the combo's selection moves
        // off the movie before it leaves the list.
        _baseMovieCombo.removeItem(sourceMovie);
        _civicHallCombo.removeItem(sourceMovie);
      }
    });
    return box;
  }

  /**
   * Builds the extraction-settings tab. Each setting's control writes to the model and recomputes
   * the result, and a custom focus order cycles through the controls.
   */
  private Box createExtractConfTab() {
    Box box = Box.createVerticalBox();
    box.setBorder(BorderFactory.createEmptyBorder(5, 2, 2, 2));
    Box boxh1 = Box.createHorizontalBox();
    Box boxh1v1 = Box.createVerticalBox();
    Box boxh1v2 = Box.createVerticalBox();
    Box boxh2 = Box.createHorizontalBox();
    Box boxh3 = Box.createHorizontalBox();
    Box boxh3v1 = Box.createVerticalBox();
    Box boxh3v2 = Box.createVerticalBox();
    Box boxh4 = Box.createHorizontalBox();
    // 各Boxの横幅は便宜的に上限を設けておく
    boxh1v1.setMaximumSize(new Dimension(600, Integer.MAX_VALUE));
    boxh1v2.setMaximumSize(new Dimension(600, Integer.MAX_VALUE));
    boxh3v1.setMaximumSize(new Dimension(600, Integer.MAX_VALUE));
    boxh3v2.setMaximumSize(new Dimension(600, Integer.MAX_VALUE));
    boxh1.add(boxh1v1);
    boxh1.add(boxh1v2);
    boxh1.add(Box.createHorizontalGlue()); // 残った部分に余白
    boxh3.add(boxh3v1);
    boxh3.add(boxh3v2);
    boxh3.add(Box.createHorizontalGlue()); // 残った部分に余白
    box.add(boxh1);
    box.add(boxh2);
    box.add(boxh3);
    box.add(boxh4);
    box.add(Box.createVerticalGlue()); // 残った部分に余白
    // シード
    final JSpinner seedSpinner = new JSpinner( //
        new SpinnerNumberModel(_model.getSeed(), 0, 255, 1));
    seedSpinner.setOpaque(false);
    seedSpinner.setMaximumSize(new Dimension(75, 24));
    seedSpinner.setPreferredSize(new Dimension(75, 24));
    // Each setting below pairs a spinner and a slider over one range, both starting from the
    // model: seed and gain 1 0 to 255, grain 0 to 65535, gain 2 0 to 1023, both recoveries 0 to
    // 4095 and hole discrimination 0 to 100.
    final JSlider seedSlider = new JSlider(0, 255, _model.getSeed());
    seedSlider.setMaximumSize(new Dimension(150, seedSlider.getMaximumSize().height));
    seedSlider.setPreferredSize(new Dimension(150, seedSlider.getPreferredSize().height));
    Box seedBox = Box.createHorizontalBox();
    seedBox.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
    // add returns the label, so its preferred width can be fixed at 70 to line up all the value
    // controls.
    seedBox.add(new JLabel("シード:", JLabel.RIGHT)).setPreferredSize(new Dimension(70, 24));
    seedBox.add(Box.createRigidArea(new Dimension(5, 0)));
    seedBox.add(seedSpinner);
    seedBox.add(seedSlider);
    seedBox.add(Box.createHorizontalGlue());
    // ゲイン1
    final JSpinner gain1Spinner = new JSpinner( //
        new SpinnerNumberModel(_model.getGain1(), 0, 255, 1));
    gain1Spinner.setOpaque(false);
    gain1Spinner.setMaximumSize(new Dimension(75, 24));
    gain1Spinner.setPreferredSize(new Dimension(75, 24));
    final JSlider gain1Slider = new JSlider(0, 255, _model.getGain1());
    gain1Slider.setMaximumSize(new Dimension(150, gain1Slider.getMaximumSize().height));
    gain1Slider.setPreferredSize(new Dimension(150, gain1Slider.getPreferredSize().height));
    Box gain1Box = Box.createHorizontalBox();
    gain1Box.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
    gain1Box.add(new JLabel("ゲイン1:", JLabel.RIGHT)).setPreferredSize(new Dimension(70, 24));
    gain1Box.add(Box.createRigidArea(new Dimension(5, 0)));
    gain1Box.add(gain1Spinner);
    gain1Box.add(gain1Slider);
    gain1Box.add(Box.createHorizontalGlue());
    // 粒子除去
    final JSpinner grainCleanerSpinner = new JSpinner( //
        new SpinnerNumberModel(_model.getGrainThreshold(), 0, 65535, 1));
    grainCleanerSpinner.setOpaque(false);
    grainCleanerSpinner.setMaximumSize(new Dimension(75, 24));
    grainCleanerSpinner.setPreferredSize(new Dimension(75, 24));
    final JSlider grainCleanerSlider = new JSlider(0, 65535, _model.getGrainThreshold());
    grainCleanerSlider.setMaximumSize(new Dimension(150, grainCleanerSlider.getMaximumSize().height));
    grainCleanerSlider.setPreferredSize(new Dimension(150, grainCleanerSlider.getPreferredSize().height));
    Box grainCleanerBox = Box.createHorizontalBox();
    grainCleanerBox.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
    grainCleanerBox.add(new JLabel("粒子除去:", JLabel.RIGHT)).setPreferredSize(new Dimension(70, 24));
    grainCleanerBox.add(Box.createRigidArea(new Dimension(5, 0)));
    grainCleanerBox.add(grainCleanerSpinner);
    grainCleanerBox.add(grainCleanerSlider);
    grainCleanerBox.add(Box.createHorizontalGlue());
    // ゲイン2
    final JSpinner gain2Spinner = new JSpinner( //
        new SpinnerNumberModel(_model.getGain2(), 0, 1023, 1));
    gain2Spinner.setOpaque(false);
    gain2Spinner.setMaximumSize(new Dimension(75, 24));
    gain2Spinner.setPreferredSize(new Dimension(75, 24));
    final JSlider gain2Slider = new JSlider(0, 1023, _model.getGain2());
    gain2Slider.setMaximumSize(new Dimension(150, gain2Slider.getMaximumSize().height));
    gain2Slider.setPreferredSize(new Dimension(150, gain2Slider.getPreferredSize().height));
    Box gain2Box = Box.createHorizontalBox();
    gain2Box.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
    gain2Box.add(new JLabel("ゲイン2:", JLabel.RIGHT)).setPreferredSize(new Dimension(70, 24));
    gain2Box.add(Box.createRigidArea(new Dimension(5, 0)));
    gain2Box.add(gain2Spinner);
    gain2Box.add(gain2Slider);
    gain2Box.add(Box.createHorizontalGlue());
    // 漏れ修復
    Object[] burstRecoveryTypeItems = new Object[] { //
    "感度 強",
        "感度 中",
        "感度 弱" };
    final JComboBox burstRecoveryTypeCombo = new JComboBox(burstRecoveryTypeItems);
    // The combo's index is used as the enum ordinal, so the item order must match
    // NukimasModel.BurstRecoveryType.
    burstRecoveryTypeCombo.setSelectedIndex(_model.getBurstRecoveryType().ordinal());
    burstRecoveryTypeCombo.setOpaque(false);
    burstRecoveryTypeCombo.setMaximumSize(new Dimension(90, COMBOBOX_HEIGHT));
    burstRecoveryTypeCombo.setPreferredSize(new Dimension(90, COMBOBOX_HEIGHT));
    final JSpinner burstRecoverySpinner = new JSpinner( //
        new SpinnerNumberModel(_model.getBurstRecovery(), 0, 4095, 1));
    burstRecoverySpinner.setOpaque(false);
    burstRecoverySpinner.setMaximumSize(new Dimension(75, 24));
    burstRecoverySpinner.setPreferredSize(new Dimension(75, 24));
    final JSlider burstRecoverySlider = new JSlider(0, 4095, _model.getBurstRecovery());
    burstRecoverySlider.setMaximumSize(new Dimension(150, burstRecoverySlider.getMaximumSize().height));
    burstRecoverySlider.setPreferredSize(new Dimension(150, burstRecoverySlider.getPreferredSize().height));
    Box burstRecoveryBox = Box.createHorizontalBox();
    burstRecoveryBox.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
    burstRecoveryBox.add(new JLabel("漏れ修復:", JLabel.RIGHT)).setPreferredSize(new Dimension(70, 24));
    burstRecoveryBox.add(Box.createRigidArea(new Dimension(5, 0)));
    burstRecoveryBox.add(burstRecoveryTypeCombo);
    burstRecoveryBox.add(burstRecoverySpinner);
    burstRecoveryBox.add(burstRecoverySlider);
    burstRecoveryBox.add(Box.createHorizontalGlue());
    // ホール修復
    final JSpinner holeRecoverySpinner = new JSpinner( //
        new SpinnerNumberModel(_model.getHoleRecovery(), 0, 4095, 1));
    holeRecoverySpinner.setOpaque(false);
    holeRecoverySpinner.setMaximumSize(new Dimension(75, 24));
    holeRecoverySpinner.setPreferredSize(new Dimension(75, 24));
    final JSlider holeRecoverySlider = new JSlider(0, 4095, _model.getHoleRecovery());
    holeRecoverySlider.setMaximumSize(new Dimension(150, holeRecoverySlider.getMaximumSize().height));
    holeRecoverySlider.setPreferredSize(new Dimension(150, holeRecoverySlider.getPreferredSize().height));
    Box holeRecoveryBox = Box.createHorizontalBox();
    holeRecoveryBox.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
    holeRecoveryBox.add(new JLabel("ホール修復:", JLabel.RIGHT)).setPreferredSize(new Dimension(70, 24));
    holeRecoveryBox.add(Box.createRigidArea(new Dimension(5, 0)));
    holeRecoveryBox.add(holeRecoverySpinner);
    holeRecoveryBox.add(holeRecoverySlider);
    holeRecoveryBox.add(Box.createHorizontalGlue());
    // ホール識別
    final JSpinner holeDiscriminationSpinner = new JSpinner( //
        new SpinnerNumberModel(_model.getHoleDiscrimination(), 0, 100, 1));
    holeDiscriminationSpinner.setOpaque(false);
    holeDiscriminationSpinner.setMaximumSize(new Dimension(75, 24));
    holeDiscriminationSpinner.setPreferredSize(new Dimension(75, 24));
    final JSlider holeDiscriminationSlider = new JSlider(0, 100, _model.getHoleDiscrimination());
    holeDiscriminationSlider.setMaximumSize(new Dimension(150, holeDiscriminationSlider.getMaximumSize().height));
    holeDiscriminationSlider.setPreferredSize(new Dimension(150, holeDiscriminationSlider.getPreferredSize().height));
    Box holeDiscriminationBox = Box.createHorizontalBox();
    holeDiscriminationBox.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
    holeDiscriminationBox.add(new JLabel("ホール識別:", JLabel.RIGHT)).setPreferredSize(new Dimension(70, 24));
    holeDiscriminationBox.add(Box.createRigidArea(new Dimension(5, 0)));
    holeDiscriminationBox.add(holeDiscriminationSpinner);
    holeDiscriminationBox.add(holeDiscriminationSlider);
    holeDiscriminationBox.add(Box.createHorizontalGlue());
    // エッジ拡張
    final JSpinner edgeExpandSpinner = new JSpinner( //
        new SpinnerNumberModel(_model.getEdgeExpand(), 0, 3, 1));
    // Edge expansion has only a spinner, with range 0 to 3.
    edgeExpandSpinner.setOpaque(false);
    edgeExpandSpinner.setMaximumSize(new Dimension(50, 24));
    edgeExpandSpinner.setPreferredSize(new Dimension(50, 24));
    JLabel edgeExpandLabel = new JLabel("エッジ拡張:", JLabel.RIGHT);
    edgeExpandLabel.setMaximumSize(new Dimension(70, 24));
    edgeExpandLabel.setPreferredSize(new Dimension(70, 24));
    Box edgeExpandBox = Box.createHorizontalBox();
    edgeExpandBox.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
    edgeExpandBox.add(edgeExpandLabel);
    edgeExpandBox.add(Box.createRigidArea(new Dimension(5, 0)));
    edgeExpandBox.add(edgeExpandSpinner);
    // 背景色
    final JColorChooser colorChooser = new JColorChooser(new Color(_model.getBackgroundColor()));
    colorChooser.setOpaque(false);
    colorChooser.setMaximumSize(new Dimension(320, 24));
    colorChooser.setPreferredSize(new Dimension(320, 24));
    // An empty preview panel replaces the chooser's default preview area.
    colorChooser.setPreviewPanel(new JPanel());
    // The returned toggle buttons are added to the focus order below.
    JToggleButton[] colorChooserButtons = createBackgroundColorChooserPanel(colorChooser);
    // Starts from the engine's translucency flag, not from the model.
    final JCheckBox translucentCheckBox = new JCheckBox("半透明", _engine.isTranslucent());
    translucentCheckBox.setOpaque(false);
    Box colorChooserBox = Box.createHorizontalBox();
    colorChooserBox.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
    colorChooserBox.add(new JLabel("背景色:", JLabel.RIGHT)).setPreferredSize(new Dimension(70, 24));
    colorChooserBox.add(Box.createRigidArea(new Dimension(5, 0)));
    colorChooserBox.add(colorChooser);
    colorChooserBox.add(Box.createRigidArea(new Dimension(10, 0)));
    colorChooserBox.add(translucentCheckBox);
    // リセットボタン
    final JButton resetButton = new JButton("リセット");
    resetButton.setOpaque(false);
    boxh1v1.add(seedBox);
    boxh1v1.add(grainCleanerBox);
    boxh1v2.add(gain1Box);
    boxh1v2.add(gain2Box);
    boxh2.add(burstRecoveryBox);
    boxh3v1.add(holeRecoveryBox);
    boxh3v2.add(holeDiscriminationBox);
    boxh4.add(edgeExpandBox);
    boxh4.add(Box.createRigidArea(new Dimension(10, 0)));
    boxh4.add(colorChooserBox);
    boxh4.add(Box.createRigidArea(new Dimension(10, 0)));
    boxh4.add(resetButton);
    boxh4.add(Box.createHorizontalGlue());
    // アクションの登録
    seedSpinner.addChangeListener(new ChangeListener() {
      @Override
      public void stateChanged(ChangeEvent e) {
        // In each pair the spinner is the only writer to the model; the slider just forwards its
        // value here.
        int value = (Integer) seedSpinner.getValue();
        // The check against the model ends the spinner-slider loop: setting the slider fires the
        // slider's listener, which sets the spinner back to the same value and does nothing more.
        if (value != _model.getSeed()) {
          _model.setSeed(value);
          seedSlider.setValue(value);
          _engine.updateResult(_previewCheckBox.isSelected());
          updateDebugAndPreviewMonitorPanes();
        }
      }
    });
    seedSlider.addChangeListener(new ChangeListener() {
      @Override
      public void stateChanged(ChangeEvent e) {
        // Forwards to the spinner, whose listener updates the model and the slider.
        int value = seedSlider.getValue();
        seedSpinner.setValue(value);
      }
    });
    gain1Spinner.addChangeListener(new ChangeListener() {
      @Override
      public void stateChanged(ChangeEvent e) {
        int value = (Integer) gain1Spinner.getValue();
        if (value != _model.getGain1()) {
          _model.setGain1(value);
          gain1Slider.setValue(value);
          _engine.updateResult(_previewCheckBox.isSelected());
          updateDebugAndPreviewMonitorPanes();
        }
      }
    });
    gain1Slider.addChangeListener(new ChangeListener() {
      @Override
      public void stateChanged(ChangeEvent e) {
        int value = gain1Slider.getValue();
        gain1Spinner.setValue(value);
      }
    });
    grainCleanerSpinner.addChangeListener(new ChangeListener() {
      @Override
      public void stateChanged(ChangeEvent e) {
        int value = (Integer) grainCleanerSpinner.getValue();
        if (value != _model.getGrainThreshold()) {
          _model.setGrainThreshold(value);
          grainCleanerSlider.setValue(value);
          _engine.updateResult(_previewCheckBox.isSelected());
          updateDebugAndPreviewMonitorPanes();
        }
      }
    });
    grainCleanerSlider.addChangeListener(new ChangeListener() {
      @Override
      public void stateChanged(ChangeEvent e) {
        int value = grainCleanerSlider.getValue();
        grainCleanerSpinner.setValue(value);
      }
    });
    gain2Spinner.addChangeListener(new ChangeListener() {
      @Override
      public void stateChanged(ChangeEvent e) {
        int value = (Integer) gain2Spinner.getValue();
        if (value != _model.getGain2()) {
          _model.setGain2(value);
          gain2Slider.setValue(value);
          _engine.updateResult(_previewCheckBox.isSelected());
          updateDebugAndPreviewMonitorPanes();
        }
      }
    });
    gain2Slider.addChangeListener(new ChangeListener() {
      @Override
      public void stateChanged(ChangeEvent e) {
        int value = gain2Slider.getValue();
        gain2Spinner.setValue(value);
      }
    });
    burstRecoveryTypeCombo.addItemListener(new ItemListener() {
      @Override
      public void itemStateChanged(ItemEvent e) {
        int index = burstRecoveryTypeCombo.getSelectedIndex();
        // Acts only on the newly selected item and only when it differs from the model. Selections
        // set from code with the same value cause no recompute.
        if (e.getStateChange() == ItemEvent.SELECTED && _model.getBurstRecoveryType().ordinal() != index) {
          _model.setBurstRecoveryType(NukimasModel.BurstRecoveryType.values()[index]);
          _engine.updateResult(_previewCheckBox.isSelected());
          updateDebugAndPreviewMonitorPanes();
        }
      }
    });
    burstRecoverySpinner.addChangeListener(new ChangeListener() {
      @Override
      public void stateChanged(ChangeEvent e) {
        int value = (Integer) burstRecoverySpinner.getValue();
        if (value != _model.getBurstRecovery()) {
          _model.setBurstRecovery(value);
          burstRecoverySlider.setValue(value);
          _engine.updateResult(_previewCheckBox.isSelected());
          updateDebugAndPreviewMonitorPanes();
        }
      }
    });
    burstRecoverySlider.addChangeListener(new ChangeListener() {
      @Override
      public void stateChanged(ChangeEvent e) {
        int value = burstRecoverySlider.getValue();
        burstRecoverySpinner.setValue(value);
      }
    });
    holeRecoverySpinner.addChangeListener(new ChangeListener() {
      @Override
      public void stateChanged(ChangeEvent e) {
        int value = (Integer) holeRecoverySpinner.getValue();
        if (value != _model.getHoleRecovery()) {
          _model.setHoleRecovery(value);
          holeRecoverySlider.setValue(value);
          _engine.updateResult(_previewCheckBox.isSelected());
          updateDebugAndPreviewMonitorPanes();
        }
      }
    });
    holeRecoverySlider.addChangeListener(new ChangeListener() {
      @Override
      public void stateChanged(ChangeEvent e) {
        int value = holeRecoverySlider.getValue();
        holeRecoverySpinner.setValue(value);
      }
    });
    holeDiscriminationSpinner.addChangeListener(new ChangeListener() {
      @Override
      public void stateChanged(ChangeEvent e) {
        int value = (Integer) holeDiscriminationSpinner.getValue();
        if (value != _model.getHoleDiscrimination()) {
          _model.setHoleDiscrimination(value);
          holeDiscriminationSlider.setValue(value);
          _engine.updateResult(_previewCheckBox.isSelected());
          updateDebugAndPreviewMonitorPanes();
        }
      }
    });
    holeDiscriminationSlider.addChangeListener(new ChangeListener() {
      @Override
      public void stateChanged(ChangeEvent e) {
        int value = holeDiscriminationSlider.getValue();
        holeDiscriminationSpinner.setValue(value);
      }
    });
    edgeExpandSpinner.addChangeListener(new ChangeListener() {
      @Override
      public void stateChanged(ChangeEvent e) {
        int value = (Integer) edgeExpandSpinner.getValue();
        if (value != _model.getEdgeExpand()) {
          _model.setEdgeExpand(value);
          _engine.updateResult(_previewCheckBox.isSelected());
          updateDebugAndPreviewMonitorPanes();
        }
      }
    });
    colorChooser.getSelectionModel().addChangeListener(new ChangeListener() {
      @Override
      public void stateChanged(ChangeEvent e) {
        // Only the preview pane is redrawn; no engine update is called for a color change.
        _model.setBackgroundColor(colorChooser.getColor().getRGB());
        updatePreviewMonitorPane();
      }
    });
    translucentCheckBox.addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent e) {
        // Translucency lives on the engine, so the result is recomputed before the preview
        // redraws.
        _engine.setTranslucent(translucentCheckBox.isSelected());
        _engine.updateResult(_previewCheckBox.isSelected());
        updatePreviewMonitorPane();
      }
    });
    resetButton.addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent e) {
        // Each setValue goes through that spinner's listener, which writes the model only when the
        // value differs. The background color and translucency are not reset.
        seedSpinner.setValue(0);
        gain1Spinner.setValue(0);
        grainCleanerSpinner.setValue(0);
        gain2Spinner.setValue(0);
        burstRecoveryTypeCombo.setSelectedIndex(NukimasModel.BURST_RECOVERY_TYPE_DEFAULT.ordinal());
        burstRecoverySpinner.setValue(4095);
        holeRecoverySpinner.setValue(0);
        holeDiscriminationSpinner.setValue(20);
        edgeExpandSpinner.setValue(0);
        // After all values are set, the result is recomputed once more and the preview is redrawn.
        _engine.updateResult(_previewCheckBox.isSelected());
        updatePreviewMonitorPane();
      }
    });
    // フォーカス移動順序
    List<Component> focusOrder = new ArrayList();
    // For a spinner the focusable part is its editor's text field, child 0 of the editor, so that
    // field is listed instead of the spinner.
    focusOrder.add(seedSpinner.getEditor().getComponent(0));
    focusOrder.add(seedSlider);
    focusOrder.add(gain1Spinner.getEditor().getComponent(0));
    focusOrder.add(gain1Slider);
    focusOrder.add(grainCleanerSpinner.getEditor().getComponent(0));
    focusOrder.add(grainCleanerSlider);
    focusOrder.add(gain2Spinner.getEditor().getComponent(0));
    focusOrder.add(gain2Slider);
    focusOrder.add(burstRecoveryTypeCombo);
    focusOrder.add(burstRecoverySpinner.getEditor().getComponent(0));
    focusOrder.add(burstRecoverySlider);
    focusOrder.add(holeRecoverySpinner.getEditor().getComponent(0));
    focusOrder.add(holeRecoverySlider);
    focusOrder.add(holeDiscriminationSpinner.getEditor().getComponent(0));
    focusOrder.add(holeDiscriminationSlider);
    focusOrder.add(edgeExpandSpinner.getEditor().getComponent(0));
    focusOrder.addAll(Arrays.asList(colorChooserButtons));
    focusOrder.add(translucentCheckBox);
    // Wraps around at both ends. Example: the list has 25 entries, so after the translucent check
    // box (index 24) focus goes to index 0, the seed field.
    FocusTraversalPolicy policy = new FocusTraversalPolicy() {
      @Override
      public Component getComponentAfter(Container aContainer, Component aComponent) {
        // A component not in the list gives -1, so moving forward from it lands on the first
        // entry.
        int index = focusOrder.indexOf(aComponent);
        return focusOrder.get((index + 1) % focusOrder.size());
      }

      @Override
      public Component getComponentBefore(Container aContainer, Component aComponent) {
        int index = focusOrder.indexOf(aComponent);
        return focusOrder.get((index - 1 + focusOrder.size()) % focusOrder.size());
      }

      @Override
      public Component getDefaultComponent(Container aContainer) {
        return focusOrder.get(0);
      }

      @Override
      public Component getFirstComponent(Container aContainer) {
        return focusOrder.get(0);
      }

      @Override
      public Component getLastComponent(Container aContainer) {
        return focusOrder.get(focusOrder.size() - 1);
      }
    };
    // With provider set, the box's own policy governs traversal among its children instead of the
    // window's policy.
    box.setFocusTraversalPolicy(policy);
    box.setFocusTraversalPolicyProvider(true);
    return box;
  }

  /**
   * Installs a one-panel chooser of eight color toggle buttons and returns those buttons. The
   * array is filled when the chooser installs the panel, before this method returns.
   */
  private JToggleButton[] createBackgroundColorChooserPanel(JColorChooser colorChooser) {
    final JToggleButton buttons[] = new JToggleButton[8];
    AbstractColorChooserPanel chooserPanel = new AbstractColorChooserPanel() {
      private static final long serialVersionUID = 5098611612939285242L;

      private final Color _colors[] = new Color[] { //
      Color.blue, Color.green, Color.red, Color.cyan, Color.magenta, Color.yellow, Color.white, Color.black };

      private final String _names[] = new String[] { //
      "blue", "green", "red", "cyan", "magenta", "yellow", "white", "black" };

      @Override
      protected void buildChooser() {
        // One row of eight buttons in a button group, so at most one shows as selected.
        JPanel buttonGrid = new JPanel(new GridLayout(1, 8));
        buttonGrid.setOpaque(false);
        ButtonGroup group = new ButtonGroup();
        for (int i = 0; i < 8; ++i) {
          final Color color = _colors[i];
          JToggleButton button = new JToggleButton();
          button.setOpaque(false);
          // Icons are loaded by name from the images folder next to this class, one GIF per entry
          // in _names.
          button.setIcon(new ImageIcon(getClass().getResource("images/" + _names[i] + ".gif")));
          button.setMinimumSize(new Dimension(40, button.getMinimumSize().height));
          button.setPreferredSize(new Dimension(40, button.getPreferredSize().height));
          button.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
              // The button sets the chooser's selection model; the model's change listener in
              // createExtractConfTab then stores the color.
              getColorSelectionModel().setSelectedColor(color);
            }
          });
          group.add(button);
          buttonGrid.add(button);
          buttons[i] = button;
        }
        add(buttonGrid);
      }

      @Override
      public void updateChooser() {
        // Marks the button whose color equals the model's color. A color outside the eight leaves
        // the earlier selection as it is.
        Color color = getColorFromModel();
        for (int i = 0; i < 8; ++i) {
          if (_colors[i].equals(color)) {
            buttons[i].setSelected(true);
            break;
          }
        }
      }

      @Override
      public String getDisplayName() {
        return "背景色";
      }

      @Override
      public Icon getLargeDisplayIcon() {
        return null;
      }

      @Override
      public Icon getSmallDisplayIcon() {
        return null;
      }
    };
    // Installing the panel runs buildChooser and adds the panel into the chooser, so its parent
    // chain exists for the loop below.
    colorChooser.setChooserPanels(new AbstractColorChooserPanel[] { chooserPanel });
    // Swingパネルの背景を不透明にさせない
    Component comp = chooserPanel;
    // Clears opacity from the panel up to, but not including, the chooser, so the tab's background
    // shows through.
    while (comp != colorChooser) {
      if (comp instanceof JComponent) {
        ((JComponent) comp).setOpaque(false);
      }
      comp = comp.getParent();
    }
    return buttons;
  }

  /**
   * Builds the tab for thread count and the debug-pane data source.
   */
  private Box createEtcConfTab() {
    Box etcConfBox = Box.createVerticalBox();
    etcConfBox.setBorder(BorderFactory.createEmptyBorder(5, 2, 2, 2));
    // Thread count is limited to 1 to 32 and is written straight to the model, with no recompute.
    final JSpinner threadNumSpinner = new JSpinner( //
        new SpinnerNumberModel(_model.getNumThreads(), 1, 32, 1));
    threadNumSpinner.setOpaque(false);
    threadNumSpinner.setMaximumSize(new Dimension(75, 24));
    threadNumSpinner.setPreferredSize(new Dimension(75, 24));
    Box threadNumBox = Box.createHorizontalBox();
    threadNumBox.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
    threadNumBox.add(new JLabel("スレッド数:"));
    threadNumBox.add(Box.createRigidArea(new Dimension(5, 0)));
    threadNumBox.add(threadNumSpinner);
    threadNumBox.add(Box.createRigidArea(new Dimension(5, 0)));
    threadNumBox.add(new JLabel("(1 - 32)"));
    threadNumBox.add(Box.createHorizontalGlue());
    // Debugタブの表示データ
    _debugPanePxsrcCombo.setOpaque(false);
    _debugPanePxsrcCombo.setMaximumSize(new Dimension(150, COMBOBOX_HEIGHT));
    _debugPanePxsrcCombo.setPreferredSize(new Dimension(150, COMBOBOX_HEIGHT));
    Box debugPanePxsrcBox = Box.createHorizontalBox();
    debugPanePxsrcBox.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
    debugPanePxsrcBox.add(new JLabel("内部データの表示:"));
    debugPanePxsrcBox.add(Box.createRigidArea(new Dimension(5, 0)));
    debugPanePxsrcBox.add(_debugPanePxsrcCombo);
    debugPanePxsrcBox.add(Box.createHorizontalGlue());
    // Shown only when the JVM runs with -Dch.welrorel.nukimas.debug=true.
    debugPanePxsrcBox.setVisible(Boolean.getBoolean("ch.welrorel.nukimas.debug")); // エンドユーザに表示しない
    // --- ボックスに追加
    etcConfBox.add(threadNumBox);
    etcConfBox.add(Box.createVerticalGlue());
    etcConfBox.add(debugPanePxsrcBox);
    // --- アクションの登録
    threadNumSpinner.addChangeListener(new ChangeListener() {
      @Override
      public void stateChanged(ChangeEvent e) {
        _model.setNumThreads((Integer) threadNumSpinner.getValue());
      }
    });
    _debugPanePxsrcCombo.addItemListener(new ItemListener() {
      @Override
      public void itemStateChanged(ItemEvent e) {
        // Only the newly selected item resets the debug pane, so one change causes one reset.
        if (e.getStateChange() == ItemEvent.SELECTED)
          resetDebugMonitorPane();
      }
    });
    return etcConfBox;
  }

  /**
   * Output frame-rate choices. Each one keeps either a fixed step (keep every Nth source frame) or
   * a target FPS, and the other value is 0.
   */
  private enum OutputFPS {
    same(1, 0, "元動画と同じ"), //
    half(2, 0, "元動画の1/2"), //
    quarter(4, 0, "元動画の1/4"), //
    fps10(0, 10, "10 fps"), //
    fps3(0, 3, "3 fps"), //
    fps1(0, 1, "1 fps");
    private final int _absoluteSteps;
    private final int _absoluteFPS;
    private final String _displayName;

    private OutputFPS(int absoluteSteps, int absoluteFPS, String displayName) {
      _absoluteSteps = absoluteSteps;
      _absoluteFPS = absoluteFPS;
      _displayName = displayName;
    }

    public int toSteps(double sourceMovieFPS) {
      // A fixed step is used as is. Otherwise the step is the source FPS divided by the target and
      // rounded: a 29.97 fps source gives 3 for 10 fps, 10 for 3 fps and 30 for 1 fps.
      return _absoluteSteps > 0 ? _absoluteSteps : (int) Math.round(sourceMovieFPS / _absoluteFPS);
    }

    @Override
    public String toString() {
      return _displayName;
    }
  }

  /**
   * Builds the output tab: frame range, frame rate, file format and mask-only settings, plus a run
   * button that swaps to a progress bar and cancel button while the export thread runs.
   */
  private JPanel createRunTab() {
    _startOfOutFSpinner.setOpaque(false);
    _startOfOutFSpinner.setMaximumSize(new Dimension(75, 24));
    _startOfOutFSpinner.setPreferredSize(new Dimension(75, 24));
    _endOfOutFSpinner.setOpaque(false);
    _endOfOutFSpinner.setMaximumSize(new Dimension(75, 24));
    _endOfOutFSpinner.setPreferredSize(new Dimension(75, 24));
    Box frameRangeBox = Box.createHorizontalBox();
    frameRangeBox.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
    frameRangeBox.add(new JLabel("開始:"));
    frameRangeBox.add(Box.createRigidArea(new Dimension(5, 0)));
    frameRangeBox.add(_startOfOutFSpinner);
    frameRangeBox.add(Box.createRigidArea(new Dimension(10, 0)));
    frameRangeBox.add(new JLabel("終了:"));
    frameRangeBox.add(Box.createRigidArea(new Dimension(5, 0)));
    frameRangeBox.add(_endOfOutFSpinner);
    frameRangeBox.add(Box.createRigidArea(new Dimension(5, 0)));
    frameRangeBox.add(Box.createHorizontalGlue());
    final JComboBox fpsCombo = new JComboBox(OutputFPS.values());
    fpsCombo.setOpaque(false);
    fpsCombo.setMaximumSize(new Dimension(130, COMBOBOX_HEIGHT));
    fpsCombo.setPreferredSize(new Dimension(130, COMBOBOX_HEIGHT));
    Box fpsBox = Box.createHorizontalBox();
    fpsBox.setBorder(BorderFactory.createEmptyBorder(0, 5, 5, 5));
    fpsBox.add(new JLabel("フレームレート:"));
    fpsBox.add(Box.createRigidArea(new Dimension(5, 0)));
    fpsBox.add(fpsCombo);
    fpsBox.add(Box.createHorizontalGlue());
    Box frameParamsBox = Box.createVerticalBox();
    frameParamsBox.setBorder(BorderFactory.createTitledBorder( //
        BorderFactory.createEtchedBorder(), "出力フレーム"));
    frameParamsBox.add(frameRangeBox);
    frameParamsBox.add(Box.createRigidArea(new Dimension(0, 5)));
    frameParamsBox.add(fpsBox);
    frameParamsBox.add(Box.createVerticalGlue());
    JRadioButton movButton = new JRadioButton("QuickTime (.mov)");
    movButton.setOpaque(false);
    final JRadioButton aviButton = new JRadioButton("AVI (.avi)");
    aviButton.setOpaque(false);
    ButtonGroup fileTypeGroup = new ButtonGroup();
    fileTypeGroup.add(movButton);
    fileTypeGroup.add(aviButton);
    (Nukimas.MACOSX ? movButton : aviButton).setSelected(true); // デフォルトはMac では.mov、それ以外では.avi
    Box fileTypeBox = Box.createHorizontalBox();
    fileTypeBox.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
    // The default format's button is placed first in the row.
    fileTypeBox.add(Nukimas.MACOSX ? movButton : aviButton);
    fileTypeBox.add(Box.createRigidArea(new Dimension(5, 0)));
    fileTypeBox.add(Nukimas.MACOSX ? aviButton : movButton);
    fileTypeBox.add(Box.createHorizontalGlue());
    final JCheckBox maskOnlyCheckBox = new JCheckBox("マスクのみ出力");
    maskOnlyCheckBox.setOpaque(false);
    Box maskOnlyBox = Box.createHorizontalBox();
    maskOnlyBox.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
    maskOnlyBox.add(maskOnlyCheckBox);
    maskOnlyBox.add(Box.createHorizontalGlue());
    Box fileTypeAndCodecBox = Box.createVerticalBox();
    fileTypeAndCodecBox.setBorder(BorderFactory.createTitledBorder( //
        BorderFactory.createEtchedBorder(), "ファイル形式"));
    fileTypeAndCodecBox.add(fileTypeBox);
    fileTypeAndCodecBox.add(maskOnlyBox);
    fileTypeAndCodecBox.add(Box.createVerticalStrut(Integer.MAX_VALUE)); // 全体の高さに合わせて伸ばす
    Box hbox1 = Box.createHorizontalBox();
    hbox1.add(frameParamsBox);
    hbox1.add(fileTypeAndCodecBox);
    // ボタンパネル
    _runButton.setEnabled(false);
    _runButton.setOpaque(false);
    Box hbox2 = Box.createHorizontalBox();
    hbox2.setBorder(BorderFactory.createEmptyBorder(5, 5, 3, 3));
    hbox2.add(Box.createHorizontalGlue());
    hbox2.add(_runButton);
    // The maximum starts at 0 and is set from the first progress report.
    final JProgressBar progressBar = new JProgressBar(0, 0);
    if (Nukimas.MACOSX)
      progressBar.setAlignmentY(0.35F);
    final JButton cancelButton = new JButton("中止");
    cancelButton.setOpaque(false);
    Box hbox3 = Box.createHorizontalBox();
    hbox3.setBorder(BorderFactory.createEmptyBorder(5, 5, 3, 3));
    hbox3.add(progressBar);
    hbox3.add(Box.createRigidArea(new Dimension(10, 0)));
    hbox3.add(cancelButton);
    // "run" shows the run button and "cancel" shows the progress bar with the cancel button; the
    // export thread shows "run" again when it ends.
    final CardLayout buttonPanelCard = new CardLayout();
    final JPanel buttonPanel = new JPanel(buttonPanelCard);
    buttonPanel.setOpaque(false);
    buttonPanel.add(hbox2, "run");
    buttonPanel.add(hbox3, "cancel");
    JPanel panel = new JPanel(new BorderLayout());
    panel.setOpaque(false);
    panel.setBorder(BorderFactory.createEmptyBorder(5, 2, 2, 2));
    panel.add(hbox1, BorderLayout.CENTER);
    panel.add(buttonPanel, BorderLayout.SOUTH);
    // Serves both as the cancel button's listener and as the export's progress monitor. The cancel
    // flag set on the event thread is returned to the exporter on each report.
    class LocalProgressMonitor implements ProgressMonitor, ActionListener {
      /**
       * Volatile because the event thread writes it and the export thread reads it in update.
       */
      private volatile boolean canceled;

      @Override
      public void actionPerformed(ActionEvent e) {
        // Cancel only takes effect if the user confirms; saying no sets the flag back to false.
        canceled = Alert.confirm(NukimasFrame.this, "中止", "本当に中止しますか？", //
            null, null);
      }

      @Override
      public boolean update(Operation operation, int currentValue, int maxValue) {
        switch (operation) {
        case ToMovieFile:
          if (currentValue == maxValue)
            cancelButton.setEnabled(false);
          // For .mov the bar tops out at maxValue + 1. For .avi it is widened by a fifth so the
          // AVI step can fill the rest; for example, maxValue 1000 gives a maximum of 1200.
          progressBar.setMaximum(movButton.isSelected() ? maxValue + 1 : (int) (maxValue * 1.2));
          progressBar.setValue(currentValue);
          break;
        case AviExporter:
          int max = progressBar.getMaximum();
          // Maps AVI progress onto the last sixth of the bar. With maximum 1200 and 50 of 100
          // done, 999.6 + 200.4 × 0.5 = 1099.8, shown as 1099.
          progressBar.setValue((int) (max * 0.833 + max * 0.167 * currentValue / maxValue));
          break;
        default:
        }
        return !canceled;
      }
    }
    final LocalProgressMonitor progMon = new LocalProgressMonitor();
    // アクションの登録
    cancelButton.addActionListener(progMon);
    _startOfOutFSpinner.addChangeListener(new ChangeListener() {
      @Override
      public void stateChanged(ChangeEvent e) {
        // Keeps end at or above start: a start beyond end pulls end up, and start also becomes
        // end's new minimum.
        int startValue = (Integer) _startOfOutFSpinner.getValue();
        if (((Integer) _endOfOutFSpinner.getValue()) < startValue)
          _endOfOutFSpinner.setValue(startValue);
        ((SpinnerNumberModel) _endOfOutFSpinner.getModel()).setMinimum(startValue);
      }
    });
    _runButton.addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent e) {
        // ファイル保存ダイアログを開く
        String filename = _model.getBaseSourceMovie().getFile().getName();
        // Suggests "<base movie name without extension>-nukimas" plus the chosen format's
        // extension. For example, "live.mp4" with AVI selected gives "live-nukimas.avi".
        int lastDot = filename.lastIndexOf('.');
        if (lastDot != -1)
          filename = filename.substring(0, lastDot);
        filename += "-nukimas" + (movButton.isSelected() ? ".mov" : ".avi");
        FileDialog dialog = new FileDialog(NukimasFrame.this, "保存先を指定してください", FileDialog.SAVE);
        dialog.setFile(filename);
        dialog.setVisible(true);
        filename = dialog.getFile();
        // A cancelled save dialog ends the action before any file is created.
        if (filename == null)
          return;
        final File file = new File(dialog.getDirectory(), filename);
        final File tmpFile;
        try {
          // The temporary file is created next to the destination and named after it. For example,
          // "out.avi" gives something like "out-tmp123.tmp". The "-tmp" gives a one-letter name the
          // three characters that createTempFile needs.
          lastDot = filename.lastIndexOf('.');
          if (lastDot != -1)
            tmpFile = File.createTempFile(filename.substring(0, lastDot) + "-tmp", ".tmp", file.getParentFile());
          else
            tmpFile = File.createTempFile(filename + "-tmp", ".tmp", file.getParentFile());
          // Both files are created empty, or truncated, before the export starts; the export
          // writes into the temporary file.
          new FileOutputStream(file, false).close(); // 空ファイルを作成する
          new FileOutputStream(tmpFile, false).close();
        } catch (IOException ex) {
          _logger.log(Level.SEVERE, ex.getMessage(), ex);
          // A failure to create either file is logged and rethrown unchecked, so the export thread
          // is never started.
          throw new UnhandledException(ex);
        }
        // The export runs off the event thread. The settings it uses are read at the moment it
        // starts.
        Thread t = new Thread() {
          @Override
          public void run() {
            // ムービー出力を実行する
            OutputFPS outputFPS = (OutputFPS) fpsCombo.getSelectedItem();
            SourceMovie baseSourceMovie = _model.getBaseSourceMovie();
            boolean maskOnly = maskOnlyCheckBox.isSelected();
            boolean savedTranslucent = _engine.isTranslucent();
            // Translucency is turned off for the export and restored from savedTranslucent in the
            // finally block.
            _engine.setTranslucent(false);
            try {
              // Writes the selected frame range into the temporary file at the step derived from
              // the base movie's FPS. A false result means it did not finish, for example after a
              // cancel.
              boolean done = _engine.toMovieFile( //
                  tmpFile, //
                  (Integer) _startOfOutFSpinner.getValue(), //
                  (Integer) _endOfOutFSpinner.getValue(), //
                  outputFPS.toSteps(baseSourceMovie.getFPS()), maskOnly, progMon);
              // An unfinished export removes both the destination and the temporary file.
              if (!done) {
                file.delete();
                tmpFile.delete();
              } else if (movButton.isSelected()) {
                // For .mov the empty destination is deleted so the temporary file can be renamed
                // into its place. A failed rename is logged and reported to the user.
                file.delete();
                if (!tmpFile.renameTo(file)) {
                  String message = String.format("%s を %s に移動できませんでした。", tmpFile.getPath(), file.getName());
                  _logger.severe(message);
                  Alert.show(NukimasFrame.this, "保存に失敗しました", message);
                }
              } else {
                // For .avi the temporary file is converted into the destination through
                // AviExporter, which reports to the same progress monitor, and then the temporary
                // file is deleted.
                AviExporter.doExport(tmpFile, file, maskOnly ? 1 : 24, progMon);
                tmpFile.delete();
              }
            } finally {
              // Runs after success, cancel or error: it brings back the run button and the
              // controls, and returns the engine to the slider's frame and the saved translucency
              // before a full recompute.
              buttonPanelCard.show(buttonPanel, "run");
              restoreComponents();
              setResizable(true);
              _engine.setCurrentFrame(_previewFrameSlider.getValue());
              _engine.setTranslucent(savedTranslucent);
              _engine.updateAll(_previewCheckBox.isSelected());
            }
          }
        };
        // The window is locked from resizing and its controls are disabled before the thread
        // starts.
        setResizable(false);
        disableComponents();
        progressBar.setValue(0);
        progressBar.setEnabled(true);
        cancelButton.setEnabled(true);
        buttonPanelCard.show(buttonPanel, "cancel");
        // Cleared before start so that an earlier cancel does not stop this run.
        progMon.canceled = false;
        t.start();
      }

      // The controls that were enabled when the export began. Only these are re-enabled
      // afterwards, so controls that were already off stay off.
      private final Set<Component> savedEnabled = new HashSet();

      // Records every enabled component in the content pane tree, then disables them all.
      private void disableComponents() {
        savedEnabled.clear();
        saveChildren(getContentPane());
        for (Component comp : savedEnabled)
          comp.setEnabled(false);
      }

      private void restoreComponents() {
        restoreChildren(getContentPane());
      }

      // Walks the whole tree depth-first, recording each enabled component and recursing into
      // every container.
      private void saveChildren(Container container) {
        for (Component comp : container.getComponents()) {
          if (comp.isEnabled())
            savedEnabled.add(comp);
          if (comp instanceof Container)
            saveChildren((Container) comp);
        }
      }

      // Re-enables only recorded components, walking the same tree depth-first.
      private void restoreChildren(Container container) {
        for (Component comp : container.getComponents()) {
          if (savedEnabled.contains(comp))
            comp.setEnabled(true);
          if (comp instanceof Container)
            restoreChildren((Container) comp);
        }
      }
    });
    return panel;
  }

  /**
   * Shows the shared JTextAreaHandler text area in a scroll pane that follows each new log line to
   * the bottom.
   */
  private JComponent createLogTab() {
    final JTextArea textArea = JTextAreaHandler.defaultHandler.getTextArea();
    final JScrollPane scrollPane = new JScrollPane(textArea);
    scrollPane.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);
    scrollPane.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED);
    // A zero preferred size keeps long logs from growing the tab area; the tab takes whatever
    // space the layout gives it.
    scrollPane.setPreferredSize(new Dimension(0, 0));
    final JScrollBar vScrollBar = scrollPane.getVerticalScrollBar();
    textArea.getDocument().addDocumentListener(new DocumentListener() {
      @Override
      public void insertUpdate(DocumentEvent e) {
        // Records also come from the export thread, which holds the document's lock here, so the
        // layout is left to the event dispatch thread.
        SwingUtilities.invokeLater(new Runnable() {
          @Override
          public void run() {
            textArea.invalidate();
            scrollPane.validate();
            // Once the layout is updated, the view is scrolled to the bottom to show the latest
            // record.
            vScrollBar.setValue(vScrollBar.getMaximum());
          }
        });
      }

      @Override
      public void removeUpdate(DocumentEvent e) {
      }

      @Override
      public void changedUpdate(DocumentEvent e) {
      }
    });
    return scrollPane;
  }

  /**
   * Shows README.txt, read as UTF-8, in a read-only monospaced area. If the resource is missing
   * the area stays empty, and a read error is logged while the lines read so far are kept.
   */
  private JComponent createAboutTab() {
    StringBuilder sb = new StringBuilder();
    // The resource is looked up next to this class in its package.
    InputStream input = getClass().getResourceAsStream("README.txt");
    if (input != null) {
      try {
        BufferedReader reader = new BufferedReader(new InputStreamReader(input, "UTF-8"));
        String line;
        while ((line = reader.readLine()) != null) {
          sb.append(line).append("\n");
        }
      } catch (IOException e) {
        _logger.log(Level.WARNING, "failed to read README.txt", e);
      } finally {
        try {
          input.close();
        } catch (IOException e) {
        }
      }
    }
    JTextArea aboutArea = new JTextArea();
    aboutArea.setEditable(false);
    aboutArea.setFont(new Font(Font.MONOSPACED, Font.PLAIN, 12));
    aboutArea.append(sb.toString());
    JScrollPane scrollPane = new JScrollPane(aboutArea);
    scrollPane.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);
    scrollPane.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED);
    scrollPane.setPreferredSize(new Dimension(0, 0));
    return scrollPane;
  }

  /**
   * Fits the output range spinners to the engine's current total frames, using at least 1 when
   * there are no movies. Values above the new maximum are clamped to it.
   */
  private void updateOutputFrameRangeSpinners() {
    SpinnerNumberModel startModel = (SpinnerNumberModel) _startOfOutFSpinner.getModel();
    SpinnerNumberModel endModel = (SpinnerNumberModel) _endOfOutFSpinner.getModel();
    // Read before the maximum changes. An end sitting at the old maximum follows the new one: with
    // end at 300 of 300 and a new total of 450, end becomes 450, while an end of 200 stays at 200.
    boolean endIsMax = _endOfOutFSpinner.getValue().equals(endModel.getMaximum());
    int totalFrames = _engine.getTotalFrames();
    startModel.setMaximum(Math.max(1, totalFrames));
    endModel.setMaximum(Math.max(1, totalFrames));
    if ((Integer) _startOfOutFSpinner.getValue() > (Integer) startModel.getMaximum())
      _startOfOutFSpinner.setValue(startModel.getMaximum());
    if (endIsMax || (Integer) _endOfOutFSpinner.getValue() > (Integer) endModel.getMaximum())
      _endOfOutFSpinner.setValue(endModel.getMaximum());
  }

  /**
   * Redraws the pane of one movie, found through its current index in the model, and then the
   * debug and preview panes.
   */
  private void updateMonitorPaneFor(SourceMovie sourceMovie) {
    int scrollPaneIndex = sourceMovieIndexToScrollPaneIndex(_model.getSourceMovieIndex(sourceMovie));
    ((MonitorPane) _scrollPanes[scrollPaneIndex].getViewport().getView()).update();
    // プレビューも更新
    updateDebugAndPreviewMonitorPanes();
  }

  /**
   * The debug and preview panes are created in the constructor and always have a view, so no null
   * check is needed here.
   */
  private void updateDebugAndPreviewMonitorPanes() {
    ((MonitorPane) _scrollPanes[DEBUG_SCROLL_PANE_INDEX].getViewport().getView()).update();
    ((MonitorPane) _scrollPanes[PREVIEW_SCROLL_PANE_INDEX].getViewport().getView()).update();
  }

  private void updatePreviewMonitorPane() {
    ((MonitorPane) _scrollPanes[PREVIEW_SCROLL_PANE_INDEX].getViewport().getView()).update();
  }

  /**
   * Redraws every pane that has a view; empty movie slots are skipped.
   */
  private void updateAllMonitorPanes() {
    for (JScrollPane scrollPane : _scrollPanes) {
      MonitorPane monitorPane = (MonitorPane) scrollPane.getViewport().getView();
      if (monitorPane != null)
        monitorPane.update();
    }
  }

  /**
   * Resets the debug pane so it draws the array now picked in _debugPanePxsrcCombo.
   */
  private void resetDebugMonitorPane() {
    ((MonitorPane) _scrollPanes[DEBUG_SCROLL_PANE_INDEX].getViewport().getView()).reset();
  }

}

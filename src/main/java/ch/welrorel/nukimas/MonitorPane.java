/*
 * Shows the current frame of a movie as a scaled image inside a scroll pane, taking its pixel ints
 * from the engine. The pixel source is picked per instance: a given source movie, debug
 * colour-difference pixels when a colour model is given, or otherwise the engine's result pixels.
 * update() builds an animated MemoryImageSource over the returned array the first time pixels
 * exist, and on later calls only asks that source to resend the array. setZoom works out where the
 * image is drawn and how large the component is, and a hierarchy listener reapplies the saved zoom
 * whenever an ancestor is resized.
 */
package ch.welrorel.nukimas;

import ch.welrorel.nukimas.model.SourceMovie;

import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.HierarchyBoundsAdapter;
import java.awt.event.HierarchyEvent;
import java.awt.image.ColorModel;
import java.awt.image.MemoryImageSource;

import javax.swing.JComponent;
import javax.swing.Scrollable;
import javax.swing.SwingConstants;

public class MonitorPane extends JComponent implements Scrollable {
  private final NukimasEngine _engine;
  private final SourceMovie _sourceMovie;
  private final ColorModel _colorModel;
  /**
   * Both stay null until getPixels returns an array, and they go back to null on reset or when
   * pixels disappear.
   */
  private MemoryImageSource _imageSource;
  private Image _image;
  /**
   * A positive value is a percentage, and zero or a negative value means fit to the parent. It is
   * kept even while there is no image, so the first update can apply it.
   */
  private int _savedZoom;
  /**
   * Written by setZoom and read by paintComponent: the image's position and size inside this
   * component.
   */
  private final Rectangle _imageBounds = new Rectangle();

  public MonitorPane(NukimasEngine engine, SourceMovie sourceMovie, ColorModel colorModel, int initialZoom) {
    _engine = engine;
    _sourceMovie = sourceMovie;
    _colorModel = colorModel;
    _savedZoom = initialZoom;
    // Reapplying the zoom on ancestor resize keeps fit mode and the centring in step with the
    // parent's size.
    addHierarchyBoundsListener(new HierarchyBoundsAdapter() {
      public void ancestorResized(HierarchyEvent e) {
        setZoom(_savedZoom);
      }
    });
  }

  public void update() {
    int[] pixels = getPixels();
    if (pixels == null) {
      _imageSource = null;
      _image = null;
      setPreferredSize(new Dimension(0, 0));
    } else if (_imageSource == null) {
      Dimension size = _engine.getMovieSize();
      ColorModel cm = _colorModel != null ? _colorModel : ColorModel.getRGBdefault();
      _imageSource = new MemoryImageSource(size.width, size.height, cm, pixels, 0, size.width);
      // Animated mode lets newPixels push later frames into the same Image.
      _imageSource.setAnimated(true);
      _image = createImage(_imageSource);
      // setZoom calls update again, but _imageSource is set by now, so that call takes the
      // newPixels branch and does not recurse.
      setZoom(_savedZoom);
    } else {
      _imageSource.newPixels();
    }
    repaint();
  }

  public void reset() {
    _imageSource = null;
    _image = null;
    setPreferredSize(new Dimension(0, 0));
    // Clears the image first, so update rebuilds it with the engine's current movie size.
    update();
  }

  protected void paintComponent(Graphics g) {
    if (_image != null) {
      g.setColor(Color.BLACK);
      g.fillRect(0, 0, getWidth(), getHeight());

      // Only the preview pane paints the model's background colour under the image, so result
      // pixels whose default ARGB alpha is below full show it.
      if (_sourceMovie == null && _colorModel == null) {
        g.setColor(new Color(_engine.getModel().getBackgroundColor()));
        g.fillRect(_imageBounds.x, _imageBounds.y, _imageBounds.width, _imageBounds.height);
      }
      g.drawImage(_image, _imageBounds.x, _imageBounds.y, _imageBounds.width, _imageBounds.height, null);
    }
  }

  public void setZoom(int zoom) {
    _savedZoom = zoom;
    if (_image == null) {
      return;
    }
    // The clone keeps the in-place scaling below from writing into the Dimension the engine
    // returned.
    Dimension size = (Dimension)_engine.getMovieSize().clone();
    Container parent = getParent();
    // This needs a parent; getParent returning null would throw here.
    Dimension parentSize = parent.getSize();
    if (zoom > 0) {
      // The compound assignment truncates. For example, zoom 150 turns 640x480 into 960x720, and
      // zoom 33 turns a width of 640 into 211.
      size.width *= zoom / 100.0;
      size.height *= zoom / 100.0;
    } else {
      // fit the movie into the parent, keeping its aspect ratio
      double movieAspectRatio = (double)size.width / (double)size.height;
      double parentAspectRatio = (double)parentSize.width / (double)parentSize.height;
      // For example, a 640x480 movie (1.33) in an 800x400 parent (2.0) takes the else branch:
      // width 400*640/480 = 533, height 400.
      if (movieAspectRatio > parentAspectRatio) {
        size.height = (parentSize.width * size.height) / size.width;
        size.width  = parentSize.width;
      } else {
        size.width  = (parentSize.height * size.width) / size.height;
        size.height = parentSize.height;
      }
    }
    Point offset = new Point();
    Dimension preferredSize = (Dimension)parentSize.clone();
    // A gap is split in half to centre the image (800-533 gives x 133), and the preferred size
    // stays the parent's. Otherwise the preferred size grows to the image so the scroll pane can
    // scroll.
    if (parentSize.width > size.width) {
      offset.x = (parentSize.width - size.width) / 2;
    } else {
      preferredSize.width = size.width;
    }
    if (parentSize.height > size.height) {
      offset.y = (parentSize.height - size.height) / 2;
    } else {
      preferredSize.height = size.height;
    }
    _imageBounds.setBounds(offset.x, offset.y, size.width, size.height);
    // In both branches this works out to the same size as preferredSize.
    setSize(Math.max(size.width, preferredSize.width), Math.max(size.height, preferredSize.height));
    setPreferredSize(preferredSize);
    update();
  }

  // Scrollable
  public Dimension getPreferredScrollableViewportSize() {
    return getPreferredSize();
  }
  public int getScrollableUnitIncrement(Rectangle visibleRect, int orientation, int direction) {
    return 16;
  }
  public int getScrollableBlockIncrement(Rectangle visibleRect, int orientation, int direction) {
    // One block scroll moves a full visible page along the given axis.
    return orientation == SwingConstants.HORIZONTAL ? visibleRect.width : visibleRect.height;
  }
  /**
   * Not tracking the viewport lets a preferred size larger than the viewport bring up scrollbars.
   */
  public boolean getScrollableTracksViewportHeight() {
    return false;
  }
  public boolean getScrollableTracksViewportWidth() {
    return false;
  }

  /**
   * The source movie wins, then the colour model (debug pixels), then the result pixels.
   */
  private int[] getPixels() {
    return _sourceMovie != null ? _engine.getPixels(_sourceMovie)
                                : _colorModel != null ? getDebugPixels()
                                                      : _engine.getResultPixels();
  }

  // For debug
  protected int[] getDebugPixels() {
    return _engine.getColorDiffPixels();
  }

  public static MonitorPane createSourceMoviePane(NukimasEngine engine, SourceMovie sourceMovie, int initialZoom) {
    return new MonitorPane(engine, sourceMovie, null, initialZoom);
  }

  /**
   * A preview pane has neither a source movie nor a colour model, so it shows result pixels over
   * the background colour.
   */
  public static MonitorPane createPreviewPane(NukimasEngine engine, int initialZoom) {
    return new MonitorPane(engine, null, null, initialZoom);
  }
}

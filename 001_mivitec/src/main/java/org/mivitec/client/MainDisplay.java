/*
 * Runs the main Mivitec panel. It shows one of four views: a container's own display, a fallback
 * default display, a tabbed details view, or an update warning. When given a top-level frame it
 * also acts as that frame's title bar and border, painting minimise, maximise and close buttons
 * and a resize grip. The panel registers itself as mouse listener on every component it adds, so
 * presses, drags and releases anywhere inside feed one shared set of volatile press fields.
 * mousePressed fills those fields, mouseDragged reads them to move or resize the frame, and
 * mouseReleased and mouseMoved clear them through reset. Hit tests use the size and path-text
 * bounds recorded by the last paint, and view switches happen on the Swing event thread.
 */
package org.mivitec.client;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.net.URI;
import java.net.URL;
import java.net.URLClassLoader;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.ToolTipManager;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.mivitec.gui.JConsolePanel;

public class MainDisplay extends JPanel implements MouseListener, MouseMotionListener {
	public static final int BUTTON_SIZE = 16; 
	/**
	 * Horizontal pitch of the window buttons: a 16 px button plus a 4 px gap, so with a width of
	 * 400 the buttons are drawn starting at x 335, 355 and 375.
	 */
	public static final int BUTTON_SEP = (BUTTON_SIZE + 4); 
	/**
	 * Side of the square in the bottom-right corner that is both hit-tested for resizing and drawn
	 * as a hatched grip.
	 */
	public static final int RESIZE_AREA_SIZE = 30;
	/**
	 * Used both as the empty-border inset around the content and as the width of the edge strip
	 * that isInBorder treats as draggable.
	 */
	public static final int BORDER_SIZE = 30; 
	
	public static final Color MIVITEC_BACKGROUND = new Color(0,0,0x66);
	public static final Color MIVITEC_EDGING  = new Color(0xc8,0xc8,0xff);
	
	private JFrame topFrame;  // null if not top level frame
	/**
	 * Frame bounds captured at press time; drags compute new bounds from this fixed snapshot plus
	 * the total screen offset since the press, not step by step.
	 */
	private volatile Rectangle referenceSize; // only used if on top level
	
	private volatile int screenPressX;   // screen cordinates
	private volatile int screenPressY;
	private volatile Point pressPoint;
	
	/**
	 * Area covered by the path text at the bottom, set in paint; empty until the first paint, so
	 * isOverPathDisplay is false before then.
	 */
	private volatile Rectangle2D pathDisplayBounds;
	
	/**
	 * Size recorded at the last paint and used by every hit test; 0x0 before the first paint.
	 */
	private volatile Dimension currentSize;
	private volatile Container viewContainer;
	private volatile ContainerDetailsPanel containerPanel;
	
	private volatile boolean resizing;
	private volatile boolean moveEnabled;
	private volatile boolean pressInMinimise, pressInMaximise, pressInClose;  // if press inside button no move/resize
	
	public MainDisplay() {
		super(new BorderLayout(10,10));
		setBorder(BorderFactory.createEmptyBorder(BORDER_SIZE, BORDER_SIZE, BORDER_SIZE, BORDER_SIZE));
		setBackground(MIVITEC_BACKGROUND);
		resizing  = false;
		pressInClose = pressInMaximise = pressInMinimise = moveEnabled = false;
				
		topFrame = null;  // assume embedding until setTopFrame is called
		pressPoint = null;
		containerPanel = null;
		viewContainer = null;
		
		pathDisplayBounds = new Rectangle2D.Double();
		currentSize = new Dimension(0,0);
		addMouseListener(this);
		addMouseMotionListener(this);
		// On the event thread this installs a DefaultDisplay at once, since no container is set
		// yet; elsewhere the swap is posted to the event thread.
		showContainerDisplay();
		// Registration makes Swing ask the getToolTipText override for each mouse position; no
		// fixed tooltip text is ever set on this panel.
		ToolTipManager.sharedInstance().registerComponent(this);
	}
	
	/**
	 * Recurses through c and all its descendants so events anywhere in the subtree reach this
	 * panel; those events carry coordinates relative to the component they occurred on.
	 */
	private void addAsMouseListener(Component c) {
		c.addMouseListener(this);
		c.addMouseMotionListener(this);
		// Fully qualified because plain Container in this class names the other Container type
		// used for viewContainer.
		if (!(c instanceof java.awt.Container))
			return;
		java.awt.Container top = (java.awt.Container) c;
		for (int i = 0; i < top.getComponentCount(); ++i) {
			addAsMouseListener(top.getComponent(i));
		}
	}
	
	/** Gets the container on whose behalf this display is acting.
	 * Null until a container has been set. */
	public Container getCurrentContainer()  {
		return viewContainer;
	}
	
	/**
	 * Carries the target onto the event thread, where setContainer takes its direct branch.
	 */
	class SetContainerTask implements Runnable {
		Container target;
		
		SetContainerTask(Container target) {
			this.target = target;
		}
		public void run() {
			setContainer(target);  
		}
	}
	
	/** Does not need to be called on the event thread */
	public void setContainer(Container target)  {
		if (SwingUtilities.isEventDispatchThread()) {

			this.viewContainer = target;
			showContainerDisplay();
		}
		else {
			SwingUtilities.invokeLater(new SetContainerTask(target));
		}
	}
	
	/**
	 * Has three tabs: console output, the NML source text, and a last placeholder tab; selecting
	 * the placeholder swaps the whole panel back to the container's own display.
	 */
	class ContainerDetailsPanel extends JPanel implements ChangeListener {
		private URI targetLocaton; // strip redirection info before displaying
		private Container target;
		private JTabbedPane tabs;
		private JTextArea nmlSource;
		private JConsolePanel console;
		private volatile String currentNMLSource;

		/** only call on swing event thread */
		ContainerDetailsPanel(Container target) {
			super(new BorderLayout(10,10));
			this.target = target;
			this.currentNMLSource = "";
			
			setCursor(Cursor.getDefaultCursor());
			targetLocaton = RootContainer.stripRedirectionFrom(target.getLocation());
			
			// The default title refers to the tag body; it is replaced by the content source when
			// the container loads its NML from a separate URI.
			String nmlTitle = "<Body of NML Tag in " + targetLocaton + ">";
			URI origin = RootContainer.stripRedirectionFrom(target.getContentSource());
			if (origin != null) {
				nmlTitle = "Contents of " + origin;
			}
			nmlSource = new JTextArea(); 
			nmlSource.setEditable(false);
			nmlSource.setWrapStyleWord(true);
			
		    JPanel nmlPanel = new JPanel(new BorderLayout(10,10));
		    nmlPanel.setBorder(BorderFactory.createTitledBorder(nmlTitle));
		    nmlPanel.add("Center", new JScrollPane(nmlSource));
			
			console = new JConsolePanel("");
			
			// build the tabbed pane display
			final String DETAIL_DISPLAY_IDENT = "...Default Display";
			tabs = new JTabbedPane();
			tabs.add("Console", console);
			tabs.add("NML Source", nmlPanel);
			// Stays empty; it exists only so that selecting it fires stateChanged.
			tabs.add(DETAIL_DISPLAY_IDENT, new JPanel());
			add("Center", tabs);
			tabs.addChangeListener(this);
		}
		
		/** called when a tab change occurs, selecting the last tab shows the default display */
		public void stateChanged(ChangeEvent e) {
			// Index is taken from the tab count so the placeholder is recognised as long as it
			// remains the last tab.
			final int DETAILS_TAB_INDEX = tabs.getTabCount() - 1;
			if (tabs.getSelectedIndex() == DETAILS_TAB_INDEX)
				showContainerDisplay();
		}
		
		/**
		 * Builds the class name followed by each URL on its loader's path in brackets; if the
		 * loader is not a URLClassLoader, or is null, the exception is swallowed and only the
		 * class name is returned.
		 */
		private String describeClassOf(Object obj) {
			StringBuffer buff = new StringBuffer();
			Class clazz = obj.getClass();
			buff.append(clazz.toString());
			try {
	    		URL[] path = ((URLClassLoader)clazz.getClassLoader()).getURLs();
	    		for (int i = 0; i < path.length; ++i) {
					URI pathLoc = RootContainer.stripRedirectionFrom(path[i].toURI());
					buff.append( " [" + pathLoc + "]");
	    		}
	    	}
	    	catch (Exception ex) {
	    	}
			return buff.toString();
		}
		
		
		/** only call on swing event thread */
		public void updateDetails() {
			if (target instanceof ServiceContainer) {
				MivitecService serv = ((ServiceContainer)target).getService();
				if (serv != null) {
					console.setTitle("Mivitec Service: " + describeClassOf(serv) + " (" + targetLocaton + ")");
				}
				else {
		        	console.setTitle("Mivitec Service (at " + targetLocaton + ") not yet loaded...");
		        }
			}
			else {
	        	console.setTitle("Container Location: " + targetLocaton);
			}	
			console.updateText(target.getConsoleOutput());
				
			// A null NML body means "Downloading" when a content source exists to fetch it from,
			// and "no NML" otherwise.
			CharSequence nmlTag = target.getNMLContent();
		    if (nmlTag == null) {
		    	if (target.getContentSource() != null)
		    		nmlSource.setText("Downloading .....");
		    	else
		    		nmlSource.setText(" << NO NML!! >>");
		    }
		    else {
		    	// Compares against the last text shown, so repeated updateDisplay calls with
		    	// unchanged content leave the text area alone.
		    	if (!nmlTag.equals(currentNMLSource)) { // don't flicker
		    		String text = nmlTag.toString();
		    		nmlSource.setText(text);
		    		currentNMLSource = text;
		    	}
		    }
	        
		}
  	}
	
	/** updates the details panel if it is showing */
	public void updateDisplay() {
		// Copied to a local because showContainerDisplay can null the field; when no details panel
		// exists this is a no-op.
		ContainerDetailsPanel p = containerPanel;
		if (p == null)
			return;
		p.updateDetails();
		revalidate();
		repaint();
	}
	
	// only call on the event thread
	public void showContainerDetails() {
		removeAll();
		// A non-null containerPanel is what marks details mode for isDefaultDisplay and
		// updateDisplay.
		containerPanel = new ContainerDetailsPanel(viewContainer);
		addAsMouseListener(containerPanel);
		add("Center", containerPanel);
		updateDisplay();
	}
	
	class ShowContainerDisplayTask implements Runnable {
		public void run() {
			showContainerDisplay();
		}
	}
	
	// does not need to be called on the event thread
	public void showContainerDisplay() {
		if (!SwingUtilities.isEventDispatchThread()) {
			SwingUtilities.invokeLater(new ShowContainerDisplayTask());
			return;
		}
		removeAll();
		containerPanel = null;
		// Read once into a local because the volatile field can be replaced from another thread
		// through setContainer.
		Container target = viewContainer;
		JComponent display = null;
		if (target != null) {
			display = target.getDisplayComponent();
		}
		if (display == null) { 
			display = new DefaultDisplay();
		}
		// Registering on the container's display lets drags over it still move the frame and lets
		// popups reach showMivitecPopup.
		addAsMouseListener(display);
		add("Center", display);
		display.revalidate();
		revalidate();
		repaint();
	}
	
	/** a default display showing the warning text and a close button */
	class UpdateWarningPanel extends DefaultDisplay implements ActionListener {
		UpdateWarningPanel(String message) {
			JTextArea warning = new JTextArea(message);
			warning.setBackground(getBackground());
			warning.setForeground(Color.white);
			warning.setSelectedTextColor(Color.white);
			warning.setSelectionColor(Color.black);
			warning.setEditable(false);
			add("North", warning);
			
			// create a red button with a white cross icon, using a buffered image
			BufferedImage img = new BufferedImage(BUTTON_SIZE, BUTTON_SIZE, BufferedImage.TYPE_INT_ARGB);
			Graphics2D g = img.createGraphics();
			g.setColor(Color.red);
			g.fillRect(0,0,BUTTON_SIZE,BUTTON_SIZE);
			g.draw3DRect(0,0,BUTTON_SIZE,BUTTON_SIZE, true);
			// Inset of the white cross, giving lines from (4,4) to (12,12) and from (4,12) to
			// (12,4) inside the 16 px red square.
			int EDGE = 4; 
			g.setColor(Color.white);
			g.setStroke(new BasicStroke(3f, BasicStroke.CAP_ROUND,BasicStroke.JOIN_ROUND)); 
			g.drawLine(EDGE,EDGE,BUTTON_SIZE-EDGE,BUTTON_SIZE-EDGE);
			g.drawLine(EDGE,BUTTON_SIZE-EDGE,BUTTON_SIZE-EDGE,EDGE);
			g.dispose();
			
			JPanel bottom = new JPanel();
			bottom.setBackground(getBackground());
			JButton close = new JButton("Close", new ImageIcon(img));
			close.addActionListener(this);
			close.setBackground(getBackground());
			close.setForeground(Color.white);
			bottom.add(close);
			add("South", bottom);
		}
		
		public void actionPerformed(ActionEvent e) {
			// Routes to closeRequested, which does nothing here unless a subclass overrides it.
			MainDisplay.this.closeRequested();
		}
	}
	
	/** only call on event thread */
	public void showVersionUpdateWarning(final String message) {
		removeAll();
		// Cleared so isDefaultDisplay reports true and updateDisplay becomes a no-op while the
		// warning shows.
		containerPanel = null;
		// put on a big bright warning screen
		UpdateWarningPanel update = new UpdateWarningPanel(message);
		addAsMouseListener(update);
		add("Center", update);
		revalidate();
		repaint();
	}

	/** set before showing for normal displays */
	public void setTopFrame(JFrame frame) {
		// A null frame means embedded mode: no window buttons, window tooltips or frame dragging.
		topFrame = frame;
	}
	
	/** Returns true if showing the default display */
	public boolean isDefaultDisplay() {
		return containerPanel == null;
	}
	
	public boolean isInCloseArea(Point p) {
		// With width 400 the close area is x > 375 and y < 21, covering the button drawn at x 375
		// to 391 plus its right margin.
		return p.x > currentSize.width - BUTTON_SEP - 5 && p.y < BUTTON_SIZE + 5;
	}
	
	public boolean isInMaximiseArea(Point p) {
		// With width 400 this is 355 < x < 375, the maximise button drawn at 355 to 371.
		return p.x > currentSize.width - 2*BUTTON_SEP - 5 && p.x < currentSize.width - BUTTON_SEP - 5 && p.y < BUTTON_SIZE + 5;
	}
	
	public boolean isInMinimiseArea(Point p) {
		// With width 400 this is 335 < x < 355, matching the minimise button drawn from x 335.
		return p.x > currentSize.width - 3*BUTTON_SEP - 5 && p.x < currentSize.width - 2*BUTTON_SEP - 5 && p.y < BUTTON_SIZE + 5;
	}
	
	public boolean isInResizeArea(Point p) {
		// mousePressed and getToolTipText test this before the buttons, so the grip wins where the
		// areas overlap.
		return p.x > currentSize.width - RESIZE_AREA_SIZE && p.y > currentSize.height - RESIZE_AREA_SIZE;
	}
	public boolean isInBorder(Point p) {
		// True within 30 px of any edge, the same inset the empty border leaves around the
		// content.
		return p.x < BORDER_SIZE || p.x > currentSize.width - BORDER_SIZE || 
			   p.y > currentSize.height - BORDER_SIZE || p.y < BORDER_SIZE;
	}
	
	public boolean isOverPathDisplay(Point p) {
		return pathDisplayBounds.contains(p);
	}
	
	public boolean isResizing() {
		return resizing;
	}
	
	public boolean isEmbedded() {
		return topFrame == null;
	}
	
	public void mouseEntered(MouseEvent e) {}
	public void mouseExited(MouseEvent e) {}
	
	protected void reset() {
		// Clears all press state; called after every release and on every plain mouse move.
		pressPoint = null;
		referenceSize = null;
		resizing = moveEnabled = false;
		screenPressX = screenPressY = 0;
		pressInClose = pressInMaximise = pressInMinimise = false;
	}
	
	// responsible for specifying how items on popup menu perform,
	// overridden by subclasses
	protected void showPopup(MouseEvent e) {   }
	
	protected void closeRequested() {   }
	
	protected void browseToContainer(URI target) {
		try { 
			Desktop.getDesktop().browse(target);
		}
		catch(Throwable t) {
		}
	}
	
	public String getToolTipText(MouseEvent event) {
		Point p = event.getPoint();
	
	    if (!isEmbedded()) {
	    	if (isInResizeArea(p)) {
	    		return "Resize Window";
	    	}
	    	if (isInCloseArea(p)) {
	    		return "Exit Mivitec";
	    	}
	    	if (isInMinimiseArea(p)) {
	            // Any non-NORMAL state means iconified or maximised, so the minimise button
	            // doubles as a restore button, matching mouseReleased.
	            if (topFrame.getExtendedState() != Frame.NORMAL)
	                 return "Return to Normal Size";
	            else
	                 return "Minimise Window";
	    	}
	    	if (isInMaximiseArea(p)) {
	    		return "Maximise Window";
	    	}
	    }
	    	    
		if (isOverPathDisplay(p)) {
			Container vc = viewContainer;
			if (vc != null && vc.isAcceptingConnections())
				return "Open Browser to see this Mivitec client";
		}
		return null;
	}
	
	public void mouseClicked(MouseEvent event) {
		Point p = event.getPoint();
		if (isOverPathDisplay(p)) {
			// attempt to link out
			Container vc = viewContainer;
			if (vc != null && vc.isAcceptingConnections()) {
				try {
					// The container's absolute path is parsed as a URI; parse and browse failures
					// are ignored.
					URI url = new URI(vc.getAbsolutePath());
					// attempt to browse to the client associated with this container
					browseToContainer(url);
				}
				catch (Exception ex) {
					// don't do anything in response, no browser will appear
				}
			}
		}
	}
	
	// handle popup events for any swing component that extends MivitecDisplay
	private void showMivitecPopup(MouseEvent e) {
		JComponent jc;
		try {
			jc = (JComponent)e.getSource();
			while (jc != null) {
				// A MivitecDisplay returning false ends the search with no popup, and true keeps
				// climbing. Reaching a non-JComponent ancestor such as the frame throws
				// ClassCastException, which ends the walk and falls through to showPopup.
				if (jc instanceof MivitecDisplay) 
					if (!((MivitecDisplay)jc).showMivitecPopup(e))
						return;
				jc = (JComponent)jc.getParent();		
			}
		}
		catch (ClassCastException ex) {
			// stop searching and show the default popup
		}
		showPopup(e);
	}
	
	public void mousePressed(MouseEvent e) {
		pressPoint = e.getPoint();
		// Screen coordinates are kept because the frame moves under the mouse during a drag, which
		// would shift component-relative points.
		screenPressX = e.getXOnScreen();
		screenPressY = e.getYOnScreen();

		if (topFrame != null)
			referenceSize = topFrame.getBounds();

		// The popup trigger is checked on both press and release because platforms differ on which
		// event reports it.
		if (e.isPopupTrigger()) {
			showMivitecPopup(e);
		}
		else {
			if (!isEmbedded()) {
				// Priority order: resize grip, then close, minimise and maximise buttons, and only
				// then a possible frame move.
				if (isInResizeArea(pressPoint))
					resizing = true;
				else {
					if (isInCloseArea(pressPoint))
						pressInClose = true;
					else if (isInMinimiseArea(pressPoint))
						pressInMinimise = true;
					else if (isInMaximiseArea(pressPoint))
						pressInMaximise  = true;
					else
						moveEnabled = frameMoveEnabled(e);
				}
			}	
		}
		repaint();
	}
	
	public void mouseReleased(MouseEvent e) {
		if (e.isPopupTrigger()) {
			showMivitecPopup(e);
		}
		else if (!isEmbedded()) {
	    	Point p = e.getPoint();
	    	// An action fires only when press and release fall in the same button, so dragging off
	    	// a button cancels it.
	    	if (isInCloseArea(p) && pressInClose)
	    		closeRequested();
	    	else if (isInMinimiseArea(p) && pressInMinimise) {
	            if (topFrame.getExtendedState() != Frame.NORMAL)
	                 topFrame.setExtendedState(Frame.NORMAL);
	            else
	                 topFrame.setExtendedState(Frame.ICONIFIED);
	    	}
	    	else if (isInMaximiseArea(p) && pressInMaximise) {
	    		topFrame.setExtendedState(Frame.MAXIMIZED_BOTH);
	    	}
		}
		reset();
		repaint();
	}
	
	public void mouseDragged(MouseEvent e) {
		if (pressPoint == null || isEmbedded())
			return;
		// a drag may arrive before a press event, so fake it here
		if (topFrame != null) {
			// With no bounds snapshot, this runs mousePressed with the current event to capture
			// one before computing new bounds.
			if (referenceSize == null)
				mousePressed(e);
			
			Point p = e.getPoint();
			
			Rectangle newBounds = new Rectangle(referenceSize);
			if (resizing) {
				// Example: reference width 300 pressed at screen x 500; dragging to 450 gives 250,
				// and dragging to 300 gives 100, which is clamped to 140.
				int newWidth = referenceSize.width + e.getXOnScreen() - screenPressX;
				int newHeight = referenceSize.height + e.getYOnScreen() - screenPressY;
				final int MIN_SIZE = 140; // >= 2*BORDER + RESIZE_AREA ...
				int width = Math.max(MIN_SIZE, newWidth);
				int height = Math.max(MIN_SIZE, newHeight);
				newBounds.width = width;
				newBounds.height = height;
			}
			else if (moveEnabled) {
				int screenX = e.getXOnScreen();
				int screenY = e.getYOnScreen();
				// The total offset since the press is added to the original origin, so dragging 40
				// right and 10 up from (100,100) gives (140,90).
				newBounds.x += screenX - screenPressX; 
				newBounds.y += screenY - screenPressY;
			}
			topFrame.setBounds(newBounds);
		}
	}
	
	protected boolean frameMoveEnabled(MouseEvent e) {
		// if the mouse is over the border or on a blank area of this component move the frame
		if (isInBorder(e.getPoint()) && e.getSource() == this) 
			return true;
		try {
			JComponent source = (JComponent)e.getSource();
			JComponent jc = source;
			// Walks up the ancestors asking each MivitecDisplay whether a drag on source should
			// move the window; the first yes wins.
			while (jc != null) {
				if (jc instanceof MivitecDisplay) 
					if (((MivitecDisplay)jc).dragMovesWindow(source))
						return true;
				jc = (JComponent)jc.getParent();		
			}
		}
		catch (ClassCastException ex) {
			// not a swing component, so no move
		}
		return false;
	}

	
	public void mouseMoved(MouseEvent e) {
		// Moves happen with no button held, so any leftover press state is cleared here.
		reset();
		Point p = e.getPoint();
		if (isOverPathDisplay(p)) {
			// attempt to link out
			Container vc = viewContainer;
			if (vc != null && vc.isAcceptingConnections()) {
				setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
				return;
			}
		}
		if (!isEmbedded()) {
			if (isInCloseArea(p) || isInMinimiseArea(p) || isInMaximiseArea(p))
				setCursor(Cursor.getDefaultCursor());
			else if (isInResizeArea(p))
				setCursor(Cursor.getPredefinedCursor(Cursor.SE_RESIZE_CURSOR)); 
			else if (frameMoveEnabled(e))
				setCursor(Cursor.getPredefinedCursor(Cursor.MOVE_CURSOR));
			else
				setCursor(Cursor.getDefaultCursor());
		}	
		else {
			if (frameMoveEnabled(e))
				setCursor(Cursor.getPredefinedCursor(Cursor.MOVE_CURSOR));
			else
				setCursor(Cursor.getDefaultCursor());
		}
	}
	
	public void paint(Graphics g) {
		// The children are painted first, so the edging, buttons and texts drawn below appear on
		// top of them.
		super.paint(g);
		currentSize = getSize();
		Container vc = viewContainer;
				
	    g.setColor(MIVITEC_EDGING);
	    // Outlines the panel 1 px in from its edges in the edging colour.
	    g.drawRect(1,1,currentSize.width - 3,currentSize.height - 3);
	    
	    if (!isEmbedded()) {
	    	// top level display, add window work area items
	        int IN = 3;
	    	// Draws ten diagonals 3 px apart, from (w-30+3i, h-3) to (w-3, h-30+3i), forming the
	    	// hatched grip.
	    	for (int i = 0; i < 10; ++i) {
	    		g.drawLine(currentSize.width - RESIZE_AREA_SIZE + IN*i, currentSize.height - 3, currentSize.width - 3,currentSize.height - RESIZE_AREA_SIZE + IN*i);
	    	}
	    	
	    	int buttonY = 5;
	    	// Same left edge as the minimise hit area, so drawing and hit tests line up.
	    	int startX = currentSize.width - 3*BUTTON_SEP - 5; 
	    	// minimise button (yellow)
		    g.setColor(new Color(160,160,40));
		    g.fillRect(startX,buttonY,BUTTON_SIZE,BUTTON_SIZE);
		    // Drawn sunken while pressInMinimise is set, raised otherwise; the other two buttons
		    // follow the same rule.
		    g.draw3DRect(startX,buttonY,BUTTON_SIZE,BUTTON_SIZE,!pressInMinimise);
		    // maximise button (green)
		    startX += BUTTON_SEP;
		    g.setColor(new Color(40,160,40));
		    g.fillRect(startX,buttonY,BUTTON_SIZE,BUTTON_SIZE);
		    g.draw3DRect(startX,buttonY,BUTTON_SIZE,BUTTON_SIZE,!pressInMaximise);
		    // close button (red)
		    startX += BUTTON_SEP;
		    g.setColor(new Color(160,40,40));
		    g.fillRect(startX,buttonY,BUTTON_SIZE,BUTTON_SIZE);
		    g.draw3DRect(startX,buttonY,BUTTON_SIZE,BUTTON_SIZE,!pressInClose);
		    
		    int EDGE = 4;
	    	buttonY += EDGE;  // for drawing lines inside buttons
		    // buttonBottom = 9 - 8 + 16 = 17, so the icon lines span y 9 to 17 inside a button
		    // drawn from y 5 to 21.
		    int buttonBottom = buttonY - 2*EDGE + BUTTON_SIZE;
		    startX = currentSize.width - 3*BUTTON_SEP - 5; 
		    g.setColor(Color.white);
		    ((Graphics2D)g).setStroke(new BasicStroke(3f, BasicStroke.CAP_ROUND,BasicStroke.JOIN_ROUND));
		    // minimise button, small line
		    g.drawLine(startX+EDGE,buttonBottom,startX+BUTTON_SIZE-EDGE,buttonBottom);
		    
		    startX += BUTTON_SEP;
		    // maximise button, diagonal line
		    g.drawLine(startX+EDGE,buttonBottom,startX+BUTTON_SIZE-EDGE,buttonY);
		    
		    startX += BUTTON_SEP;
		    // close button (cross) 
		    g.drawLine(startX+EDGE,buttonY,startX+BUTTON_SIZE-EDGE,buttonBottom);
		    g.drawLine(startX+EDGE,buttonBottom,startX+BUTTON_SIZE-EDGE,buttonY);	    	
	    }    
	    
	    
	    
	    // Shows "Loading" without a container, a login message until a client ID exists, and the
	    // absolute path after that.
	    String location = "";
	    if (vc == null)
	    	location = "Loading Root Container ... ";
	    else {
	    	if (vc.getClientID() == null) {
	    		String server = vc.getLocation().getHost();
	    		// The port is appended only when the URI gives one (not -1) and it is not 80, for
	    		// example ":8080".
	    		if (vc.getLocation().getPort() >= 0 && vc.getLocation().getPort() != 80)
	    			server += ":" + vc.getLocation().getPort();
	    		location = "Trying to log in to Mivitec Server " + server + " ...";
	    	}
	    	else {
	    		location = "Current Path: " + vc.getAbsolutePath();
	    	}
	    }	   
	    Rectangle2D bounds = g.getFontMetrics().getStringBounds(location, g);
	    // The y of getStringBounds is relative to the baseline and negative for the ascent, so
	    // adding it to the baseline h-10 gives the text's top edge; the click and hover tests use
	    // this rectangle.
	    bounds.setFrame(10, currentSize.height - 10 + bounds.getY(), bounds.getWidth(), bounds.getHeight());
	    pathDisplayBounds = bounds;
    	g.setColor(Color.white);	    
	    g.drawString(location, 10, currentSize.height - 10);
	    
	    // When the clientCount property is absent, the count is left out of the status line.
	    String clientCount = MivitecSystem.getProperty("clientCount");
	    String mivitecStatus = "Version 5.070";
	    if (clientCount != null)
	    	mivitecStatus += " (" + clientCount + " recently active)";
	    mivitecStatus += " " + MivitecSystem.getAvailableCores() + " cores, "
	        + MivitecSystem.getAvailableMemory() + " MB";
	    // The status line is drawn at the top-left with its baseline at y 17.
	    g.drawString(mivitecStatus, 10, 17);
	}	
}

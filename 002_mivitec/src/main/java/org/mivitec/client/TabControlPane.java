/*
 * Builds a header strip that shows one thumbnail tab per viewable object supplied by a subclass.
 * The tabs are stacked in receding rows, with an overlay of buttons for adding content, closing
 * tabs, searching and window control. The thumb layer and the overlay are both registered as event
 * filters on this pane. The overlay is registered first and consumes the events it acts on, and
 * the thumb layer skips consumed events. The owner drives refresh through updateUI, which syncs
 * the tabs with getObservableNodes and steps their animation, then updates the overlay's title and
 * hover label from the thumb layer's hover and selection indexes. Selection, closing, adding and
 * window actions are reported through protected hooks that do nothing in this class.
 */
package org.mivitec.client;

import java.io.File;
import java.util.HashMap;
import java.util.List;

import javafx.collections.ObservableList;
import javafx.event.Event;
import javafx.event.EventHandler;
import javafx.event.EventType;
import javafx.geometry.Bounds;
import javafx.geometry.Pos;
import javafx.geometry.Rectangle2D;
import javafx.scene.Cursor;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.canvas.Canvas;
import javafx.scene.canvas.GraphicsContext;
import javafx.scene.control.TextField;
import javafx.scene.effect.Bloom;
import javafx.scene.effect.ColorAdjust;
import javafx.scene.effect.DropShadow;
import javafx.scene.effect.Effect;
import javafx.scene.effect.InnerShadow;
import javafx.scene.effect.Reflection;
import javafx.scene.image.ImageView;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.paint.Color;
import javafx.scene.shape.Rectangle;
import javafx.scene.shape.StrokeLineCap;
import javafx.scene.text.Font;
import javafx.scene.text.FontWeight;
import javafx.scene.text.Text;
import javafx.stage.DirectoryChooser;
import javafx.stage.FileChooser;
import javafx.stage.Window;
import javafx.util.Callback;

import org.mivitec.util.TextMatcher;

public class TabControlPane extends BorderPane
{
	/**
	 * Default thumbnail size, copied into thumbWidth and thumbHeight. Row shrinking in
	 * layoutHeader and the ImageView sizes are derived from those copies.
	 */
	public static final int THUMB_WIDTH=120;
	public static final int THUMB_HEIGHT=100;
	
	private OverlayPane overlay;
	private ThumbPane thumbPane;
	/**
	 * Scene coordinates recorded on every mouse move and press. A drag over empty space moves the
	 * window by subtracting them from the pointer's screen position.
	 */
	private double pressX,pressY;
	private int thumbWidth,thumbHeight;

	public TabControlPane()
	{
		this.setPrefHeight(150);
		this.setMinHeight(170);
		thumbWidth=THUMB_WIDTH;
		thumbHeight=THUMB_HEIGHT;
		this.setCursor(Cursor.MOVE);
		overlay=new OverlayPane();
		thumbPane=new ThumbPane();
		// Filters on this pane see events before its children do. ThumbPane.handle returns early
		// on events the overlay has already consumed.
		this.addEventFilter(Event.ANY, overlay);
		this.addEventFilter(Event.ANY, thumbPane);
		this.setFocusTraversable(true);
		// thumbPane is added first so the overlay is drawn above the tabs. layoutChildren puts
		// both layers at 0,0 at full size, so mouse coordinates from the filters can be tested
		// directly against either layer's child bounds.
		this.getChildren().addAll(thumbPane,overlay);
	}
	/**
	 * Syncs and animates the tabs before the overlay reads the hover and selection indexes. Tabs
	 * move by one clamped step per call, so they reach their slots only over repeated calls.
	 */
	public void updateUI()
	{
		thumbPane.updateUI();
		overlay.updateUI();
	}
	/**
	 * Also recomputes tabsPerRow and displayRows in the thumb layer as a side effect.
	 */
	public double getPreferredTabHeight(double width,int numThumbs)
	{
		return thumbPane.getPreferredTabHeight(width,numThumbs);
	}
	public ThumbViewable getSelectedViewable()
	{
		ThumbTab tab=thumbPane.getSelectedThumb();
		// Null when the selection index is -1 or out of range.
		return tab==null?null:tab.viewNode;
	}
	public void setSelectedTab(ThumbViewable selected)
	{
		thumbPane.setSelectedTab(selected);
	}

	/**
	 * Canvas split into three equal boxes: minimise, maximise and close, from left to right.
	 */
	class ScreenControlButtons extends Canvas
	{
		/**
		 * Set as a side effect of drawing each box and read by handleEvent to choose the action,
		 * so drawState must run before the click check.
		 */
		boolean overCloseButton;
		boolean overMaximiseButton;
		boolean overMinimiseButton;
		
		ScreenControlButtons(int w,int h)
		{
			super(w,h);
			TabControlPane.this.setPrefHeight(h);
			TabControlPane.this.setPrefWidth(w);
			overMinimiseButton=false;
			overMaximiseButton=false;
			overCloseButton=false;
			drawState(false,0);
		}
		/**
		 * Fills and outlines a box inset 2 px. It then leaves the line width at 2, or 4 when
		 * highlighted, for the icon stroke the caller draws next.
		 */
		private void drawBoxBackground(GraphicsContext g,boolean highlight,double x,double y,double w,double h)
		{
			g.setLineCap(StrokeLineCap.ROUND);
			g.setLineWidth(1);
			if (highlight)
				g.setFill(Color.web("#FFF"));
			else
				g.setFill(Color.web("#EEE"));
			g.fillRoundRect(x+2, y+2, w-2*2, h-2*2, 2*4, 2*4);
			g.setStroke(Color.web("#227"));
			g.strokeRoundRect(x+2, y+2, w-2*2, h-2*2, 2*2, 2*2);
			g.setLineWidth(2);
			if (highlight)
				g.setLineWidth(4);
		}
		private void drawMinimiseBox(GraphicsContext g,boolean highlight,double x,double y,double w,double h)
		{
			overMinimiseButton=highlight;
			drawBoxBackground(g,highlight,x, y, w, h);
			g.setStroke(Color.web("#7F7"));
			g.strokeLine(x+6,h-6,x+w-6,h-6);
		}
		private void drawMaximiseBox(GraphicsContext g,boolean highlight,double x,double y,double w,double h)
		{
			overMaximiseButton=highlight;
			drawBoxBackground(g,highlight,x, y, w, h);
			g.setStroke(Color.web("#77F"));
			g.strokeRoundRect(x+6,y+6,w-12,h-12, 2, 2);
		}
		private void drawCloseBox(GraphicsContext g,boolean highlight,double x,double y,double w,double h)
		{
			overCloseButton=highlight;
			drawBoxBackground(g,highlight,x, y, w, h);
			g.setStroke(Color.web("#F77"));
			g.strokeLine(x+6,y+6,x+w-6,h-6);
			g.strokeLine(x+w-6,y+6,x+6,h-6);
		}
		/**
		 * Redraws all three boxes; only the box whose third contains x is highlighted. Example:
		 * with width 70, x=50 is past 2*70/3≈46.7, so the close box lights up. x exactly at 70/3
		 * lights none, because the tests are strict.
		 */
		void drawState(boolean highlight,double x)
		{
			GraphicsContext g=getGraphicsContext2D();
			double w=getWidth();
			double h=getHeight();
			drawMinimiseBox(g, highlight && x<w/3,0,0,w/3, h);
			drawMaximiseBox(g,highlight && x>w/3 && x< 2*w/3, w/3, 0,w/3, h);
			drawCloseBox(g,highlight && x>2*w/3,2*w/3, 0,w/3, h);
			if (highlight)
				setCursor(Cursor.DEFAULT);
			else
				setCursor(Cursor.MOVE);
		}

		/**
		 * Mouse coordinates are in the outer pane's space, which matches the overlay's, so
		 * getBoundsInParent can be tested directly; px is the pointer's offset inside the canvas.
		 * Returns whether the pointer is over the buttons after redrawing their highlight. A
		 * single click fires the hook of the highlighted box.
		 */
		boolean handleEvent(MouseEvent e)
		{
			double px=e.getX()-this.getBoundsInParent().getMinX();
			boolean over=this.getBoundsInParent().contains(e.getX(),e.getY());
			drawState(over,px);
			if (!over)
				return false;
			if (e.getEventType()==MouseEvent.MOUSE_CLICKED && e.getClickCount()==1)
			{
				if (overCloseButton)
					TabControlPane.this.closeRequested();
				else if (overMaximiseButton)
					TabControlPane.this.maximiseRequested();
				else if (overMinimiseButton)
					TabControlPane.this.minimiseRequested();
			}
			return true;
		}

	}
	/**
	 * Shows the current tab's title until the pointer enters, then swaps in a focused text field.
	 * Pressing Enter in the field reorders the tabs by search score.
	 */
	class SearchField extends StackPane implements EventHandler
	{
		private Text titleText;
		private String lastTitle="";
		private TextField searchField;
		
		SearchField()
		{
			titleText=new Text();
			titleText.setStyle("-fx-font-size:18px; -fx-background-color:transparent;");
			titleText.setFill(Color.web("#006"));
			searchField=new TextField("Search tabs for ....");
			searchField.setStyle("-fx-font-size:18px;");
			searchField.setVisible(false);
			searchField.setAlignment(Pos.CENTER);
			searchField.setPrefWidth(300);
			searchField.setPrefHeight(40);
			searchField.setMinWidth(300);
			searchField.setMaxWidth(300);
			searchField.setOnAction(this);
			DropShadow s=new DropShadow();
			s.setRadius(30);
			s.setSpread(0.8);
			s.setOffsetX(0);
			s.setOffsetY(0);
			s.setColor(Color.web("#FFF"));
			searchField.setEffect(s);
			this.setPrefHeight(40);
			this.setCursor(Cursor.DEFAULT);
			this.getChildren().addAll(titleText,searchField);
			StackPane.setAlignment(titleText, Pos.BOTTOM_CENTER);
			StackPane.setAlignment(searchField, Pos.CENTER);
		}
		@Override
		public void handle(Event event)
		{
			// Reached through the field's onAction, which fires on Enter.
			thumbPane.orderBySearchScore(searchField.getText());
		}
		void setTitle(String s)
		{
			// Skips the update when the text is null or unchanged, since the overlay calls this on
			// every refresh.
			if (s==null || s.equals(lastTitle))
				return;
			lastTitle=s;
			titleText.setText(s);
		}
		void hideSearch()
		{
			searchField.setVisible(false);
			titleText.setVisible(true);
		}
		/**
		 * Tells the overlay whether the event belongs to the search. Key events count only while
		 * the field has focus, and mouse events only while the pointer is over this pane. The
		 * first mouse entry reveals and focuses the field. Returning true makes the overlay stop
		 * without consuming the event.
		 */
		boolean handleEvent(Event e)
		{
			if (e instanceof KeyEvent)
			{
				return searchField.isFocused();
			}
			else if (e instanceof MouseEvent)
			{
				MouseEvent me=(MouseEvent)e;
				boolean over=this.getBoundsInParent().contains(me.getX(),me.getY());
				if (over && !searchField.isVisible())
				{
					searchField.setVisible(true);
					titleText.setVisible(false);
					searchField.requestFocus();
				}
				return over;
			}
			return false;
		}
	}
	/**
	 * Confirmation layer that dims the whole overlay. OK and Cancel are plain Text nodes,
	 * hit-tested against the overlay's mouse events.
	 */
	class AlertPane extends Region 
	{
		private DropShadow glow;
		/**
		 * Stored by show and invoked with null on click; either may be null.
		 */
		private Callback onOK;
		private Callback onCancel;
		private Text alertText,okText,cancelText;

		AlertPane(String s)
		{
			this.setStyle("-fx-background-color: rgba(0,0,0,0.6);");
			Font f=Font.font("sans-serif", FontWeight.BOLD, 18);
			glow=new DropShadow();
			glow.setRadius(30);
			glow.setSpread(0.8);
			glow.setOffsetX(0);
			glow.setOffsetY(0);
			glow.setColor(Color.web("#FFF"));
			alertText=new Text(s);
			alertText.setFont(f);
			alertText.setEffect(glow);
			okText=new Text("OK");
			okText.setFont(f);
			okText.setFill(Color.web("0F0"));
			cancelText=new Text("Cancel");
			cancelText.setFont(f);
			cancelText.setFill(Color.web("F00"));
			this.getChildren().addAll(alertText,okText,cancelText);
			this.setVisible(false);
		}
		void show(String s,Callback ok,Callback cancel)
		{
			this.onOK=ok;
			this.onCancel=cancel;
			alertText.setText(s);
			this.setVisible(true);
		}
		@Override
		protected void layoutChildren()
		{
			super.layoutChildren();
			Bounds b=alertText.getLayoutBounds();
			double ox=getWidth()/2+b.getWidth()/2;
			alertText.setLayoutX(getWidth()/2-b.getWidth()/2);
			alertText.setLayoutY(60);
			alertText.resize(b.getWidth(),b.getHeight());
			okText.setLayoutX(ox-10);
			okText.setLayoutY(100);
			cancelText.setLayoutX(ox-100);
			cancelText.setLayoutY(100);
		}
		/**
		 * Clears both glows, then glows whichever choice is under the pointer. A single click on
		 * it hides the pane before calling its callback, so a callback may call show again and
		 * stay visible.
		 */
		void handleEvent(MouseEvent e)
		{
			cancelText.setEffect(null);
			okText.setEffect(null);
			boolean clicked=e.getEventType()==MouseEvent.MOUSE_CLICKED && e.getClickCount()==1;
			if (cancelText.getBoundsInParent().contains(e.getX(),e.getY()))
			{
				cancelText.setEffect(glow);
				if (clicked)
				{
					this.setVisible(false);
					if (onCancel!=null)
						onCancel.call(null);
				}
			}
			else if (okText.getBoundsInParent().contains(e.getX(),e.getY()))
			{
				okText.setEffect(glow);
				if (clicked)
				{
					this.setVisible(false);
					if (onOK!=null)
						onOK.call(null);
				}
			}
		}
	}
	/**
	 * Transparent layer above the tabs. It holds the add buttons, the hover label and close button
	 * for the tab under the pointer, the search field, the window buttons and the alert.
	 */
	class OverlayPane extends Region implements EventHandler
	{
		private AlertPane alert;
		private Text textHover;
		private SearchField searchField;
		private Effect hoverEffect;
		private Canvas closeButton;
		private Canvas addWeb;
		private Canvas openFile;
		private Canvas openDirectory;
		private ScreenControlButtons controlButtons;
		
		OverlayPane()
		{
			this.setCursor(Cursor.MOVE);
			this.setStyle("-fx-background-color:transparent;");
			this.searchField=new SearchField();
			this.controlButtons=new ScreenControlButtons(70, 20);
			// Bloom is applied to whichever button is under the pointer; handle resets all of them
			// at the start of each event.
			Bloom b=new Bloom();
			b.setThreshold(0.1);
			hoverEffect=b;
			DropShadow shadow=new DropShadow();
			shadow.setRadius(30);
			shadow.setSpread(0.8);
			shadow.setOffsetX(0);
			shadow.setOffsetY(0);
			shadow.setColor(Color.web("#FFF"));
			textHover=new Text();
			textHover.setStyle("-fx-font-size:18px; -fx-background-color:transparent; -fx-font-weight:bold");
			textHover.setFill(Color.web("#202040"));
			textHover.setEffect(shadow);
			textHover.setVisible(false);
			this.closeButton=createCloseButton();
			closeButton.setVisible(false);
			addWeb=createAddButton(30,Color.web("#00FF40"),Color.web("#FFF"));
			openFile=createAddButton(30,Color.web("#2ECCFA"),Color.web("#FFF"));
			openDirectory=createAddButton(30,Color.web("#FE2EC8"),Color.web("#FFF"));
			alert=new AlertPane("Do you want to do that?");
			this.getChildren().addAll(addWeb,openFile,openDirectory,textHover,closeButton,searchField,alert,controlButtons);
		}
		/**
		 * A 20x20 red disc with a white cross, clipped to its own size.
		 */
		private Canvas createCloseButton()
		{
			int border=4;
			int crossBorder=7;
			int size=20;
			Canvas c=new Canvas(size,size);
			c.setClip(new Rectangle(0,0,size,size));
			GraphicsContext g=c.getGraphicsContext2D();
			g.setFill(Color.web("#C00"));
			g.fillOval(border,border,size-2*border,size-2*border);
			g.setStroke(Color.web("FFF"));
			g.setLineWidth(2);
			g.setLineCap(StrokeLineCap.ROUND);
			g.strokeLine(crossBorder,crossBorder, size-crossBorder, size-crossBorder);
			g.strokeLine(size-crossBorder, crossBorder, crossBorder, size-crossBorder);
			return c;
		}
		/**
		 * A coloured disc with a '+' drawn on it. The inner shadow is applied to everything drawn
		 * on the canvas so far.
		 */
		private Canvas createAddButton(int size,Color back,Color fore)
		{
			int border=4;
			Canvas c=new Canvas(size,size);
			c.setClip(new Rectangle(0,0,size,size));
			GraphicsContext g=c.getGraphicsContext2D();
			g.setFill(back);
			g.fillOval(border,border,size-2*border,size-2*border);
			g.setFill(fore);
			g.setFont(Font.font("sans-serif", FontWeight.BOLD, 32));
			g.fillText("+",size/2-10,size/2+10);
			InnerShadow is=new InnerShadow();
			is.setOffsetX(-4.0);
			is.setOffsetY(-4.0);
			is.setColor(Color.web("#000"));
			g.applyEffect(is);
			return c;
		}
		@Override
		protected void layoutChildren()
		{
			super.layoutChildren();
			controlButtons.setLayoutX(getWidth()-controlButtons.getWidth()-2);
			controlButtons.setLayoutY(2);
			addWeb.setLayoutX(2);
			addWeb.setLayoutY(0);
			openFile.setLayoutX(30);
			openFile.setLayoutY(0);
			openDirectory.setLayoutX(60);
			openDirectory.setLayoutY(0);
			Bounds b=searchField.getLayoutBounds();
			searchField.setLayoutX(getWidth()/2-b.getWidth()/2);
			searchField.setLayoutY(getHeight()-b.getHeight()-2);
			alert.setLayoutX(0);
			alert.setLayoutY(0);
			alert.resize(getWidth(),getHeight());
		}
		/**
		 * Deferred close, used as the alert's OK action for a tab that has been edited.
		 */
		class CloseCall implements Callback
		{
			ThumbTab target;
			CloseCall(ThumbTab target)
			{
				this.target=target;
			}
			@Override
			public Object call(Object arg0)
			{
				thumbPane.closeTab(target);
				return null;
			}
		}
		void hideSearch()
		{
			searchField.hideSearch();
		}
		@Override
		public void handle(Event event)
		{
			closeButton.setEffect(null);
			addWeb.setEffect(null);
			openFile.setEffect(null);
			openDirectory.setEffect(null);
			setCursor(Cursor.MOVE);
			// While the alert is shown every event is consumed so the tabs ignore it; only the
			// alert and the window buttons see mouse events.
			if (alert.isVisible())
			{
				if (event instanceof MouseEvent)
				{
					MouseEvent me=(MouseEvent)event;
					alert.handleEvent(me);
					controlButtons.handleEvent(me);
				}
				event.consume();
				setCursor(Cursor.DEFAULT);
				return;
			}
			// Events claimed by the search return here without being consumed, so the thumb layer
			// still receives them.
			if (searchField.handleEvent(event))
				return;
			if (event instanceof MouseEvent)
			{
				MouseEvent e=(MouseEvent)event;
				boolean click=(e.getEventType()==MouseEvent.MOUSE_CLICKED && e.getClickCount()==1);
				// Any single click outside the search field closes the search again.
				if (click)
					hideSearch();
				if (controlButtons.handleEvent(e))
				{
					e.consume();
				}
				else if (openFile.getBoundsInParent().contains(e.getX(),e.getY()))
				{
					e.consume();
					openFile.setEffect(hoverEffect);
					setCursor(Cursor.DEFAULT);
					if (click)
					{
						// Each chosen file becomes one new viewable. A cancelled dialog returns
						// null and adds nothing.
						FileChooser fl=new FileChooser();
						fl.setInitialDirectory(XNDE.getMainDirectory());
						List<File> files=fl.showOpenMultipleDialog(this.getScene().getWindow());
						if (files!=null)
							for (int i=0; i<files.size(); i++)
								addNewViewable(XNDE.createViewableForContent(files.get(i).getAbsolutePath()));
					}
				}
				else if (openDirectory.getBoundsInParent().contains(e.getX(),e.getY()))
				{
					e.consume();
					openDirectory.setEffect(hoverEffect);
					setCursor(Cursor.DEFAULT);
					if (click)
					{
						DirectoryChooser fl=new DirectoryChooser();
						fl.setInitialDirectory(XNDE.getMainDirectory());
						File dir=fl.showDialog(this.getScene().getWindow());
						if (dir!=null)
						{
							// A directory may yield several viewables, each passed to
							// addNewViewable in order.
							ThumbViewable[] thumbs=XNDE.createViewablesForContent(dir.getAbsolutePath());
							for (int i=0; i<thumbs.length; i++)
								addNewViewable(thumbs[i]);
						}
					}
				}
				else if (addWeb.getBoundsInParent().contains(e.getX(),e.getY()))
				{
					e.consume();
					addWeb.setEffect(hoverEffect);
					setCursor(Cursor.DEFAULT);
					if (click)
					{
						addNewViewable(new WebBrowser());
					}
				}
				else if (closeButton.getBoundsInParent().contains(e.getX(),e.getY()))
				{
					// Close-button events are not consumed, so the thumb layer also receives them.
					// The target is the tab the thumb layer last marked as hovered. An edited tab
					// asks for confirmation through the alert first; any other tab closes at once.
					setCursor(Cursor.DEFAULT);
					closeButton.setEffect(hoverEffect);
					if (click)
					{
						ThumbTab tt=thumbPane.getThumbHoveredOver();
						if (tt!=null)
						{
							if (tt.hasBeenEdited())
								alert.show("Are you sure you want to close this tab?",new CloseCall(tt), null);
							else
								thumbPane.closeTab(tt);
						}
					}
				}
			}
		}

		/**
		 * The title shows the hovered tab's hover text, else the selected tab's, else an empty
		 * string. The label and close button appear only while the pointer is within the top 30 px
		 * of a hovered tab.
		 */
		void updateUI()
		{
			ThumbTab overThumb=thumbPane.getThumbHoveredOver();
			if (overThumb==null)
				overThumb=thumbPane.getSelectedThumb();
			if (overThumb!=null)
				searchField.setTitle(overThumb.viewNode.getHoverText());
			else
				searchField.setTitle("");
			ThumbTab hover=thumbPane.getThumbHoveredOver();
			if (hover!=null && hover.isHoveringNearTop())
			{
				textHover.setText(hover.viewNode.getHoverText());
				textHover.setVisible(true);
				Rectangle2D bounds=hover.currentBounds;
				Bounds sib=textHover.getLayoutBounds();
				closeButton.setVisible(true);
				closeButton.setLayoutY(bounds.getMinY());
				// The label sits 15 px below the tab's top, but never above y=30.
				textHover.setLayoutY(Math.max(bounds.getMinY()+15,30));
				// If the label would run past the right edge, it is flipped to end 25 px before
				// the tab's right edge, with the close button at the tab's top-right. Example:
				// overlay width 800, tab from 700 to 820, label 150 wide: 700+20+150=870 ≥ 800, so
				// the label goes to x=645 and the button to x=800.
				if (bounds.getMinX()+20+sib.getWidth()>=getWidth())
				{
					textHover.setLayoutX(bounds.getMaxX()-25-sib.getWidth());
					closeButton.setLayoutX(bounds.getMaxX()-20);
				}
				else
				{
					textHover.setLayoutX(Math.max(5,bounds.getMinX()+20));
					closeButton.setLayoutX(bounds.getMinX());
				}
			}
			else
			{
				textHover.setVisible(false);
				closeButton.setVisible(false);
			}		
		}
	}

	/**
	 * Holds one ThumbTab per viewable in child order. The last child is laid out at the left of
	 * the bottom row, and earlier children fill rows further up that are smaller and darker.
	 * Selection and hover are indexes into the child list, with -1 meaning none.
	 */
	class ThumbPane extends Region implements EventHandler
	{
		boolean hoverNearTop=false;
		double lastWidth=-1;
		double lastHeight=-1;
		/**
		 * Horizontal gap between tab slots, side inset used when counting tabs per row, and the
		 * lowest y any row may rise to.
		 */
		int hgap=20;
		int hInset=10;
		int yLimit=10;
		int lastChildrenCount=-1;
		int selectedTabIndex=-1;
		int hoverTabIndex=-1;
		/**
		 * Set by getPreferredTabHeight, which layoutHeader calls first; keyboard navigation uses
		 * the last values set.
		 */
		int displayRows;
		int tabsPerRow;

		/**
		 * Scores each tab with its matcher against the lower-cased, space-separated terms; a tab
		 * without a matcher scores 0.
		 */
		void orderBySearchScore(String searchTerm)
		{
			List<Node> children=this.getChildren();
			if (children.size()==0)
				return;
			ThumbTab[] sortedChildren=new ThumbTab[children.size()];
			TextMatcher.TextMatch[] match=new TextMatcher.TextMatch[children.size()];
			for (int i=0; i<children.size(); i++)
			{
				ThumbTab tt=(ThumbTab)children.get(i);
				match[i]=tt.viewNode.getMatcher();
				sortedChildren[i]=tt;
			}
			String[] searches=searchTerm.split(" ");
			for (int i=0; i<searches.length; i++)
				searches[i]=searches[i].toLowerCase().trim();
			double[] scores=new double[match.length];
			for (int i=0; i<scores.length; i++)
			{
				if (match[i]==null)
					scores[i]=0;
				else
					scores[i]=match[i].getMatchScore(searches);
			}
			// Descending bubble sort. Ties keep their current order because only a strictly higher
			// score swaps.
			boolean change=true;
			for (int j=0; j<100 && change; j++) //bubble sort, highest score first, at most 100 passes
			{
				change=false;
				for (int i=0; i<match.length-1; i++)
				{
					if (scores[i+1]>scores[i])
					{
						double tmp=scores[i];
						scores[i]=scores[i+1];
						scores[i+1]=tmp;
						ThumbTab tmpx=sortedChildren[i];
						sortedChildren[i]=sortedChildren[i+1];
						sortedChildren[i+1]=tmpx;
						change=true;
					}
				}
			}
			// Sending each tab to the back in descending order leaves the lowest score at index 0
			// and the highest as the last child, which layoutHeader places first in the bottom
			// row. Example: scores 3,1,2 sort to 3,2,1, so the children end up ordered 1,2,3.
			for (int i=0; i<sortedChildren.length; i++)
				sortedChildren[i].toBack();
			layoutHeader();
			for (int i=0; i<sortedChildren.length; i++)
				sortedChildren[i].setState(false,false);
			sortedChildren[0].setState(true,true);
			tabSelected(sortedChildren[0].viewNode);
		}
		/**
		 * Counts whole slots of thumbWidth+hgap that fit inside the side insets (at least one),
		 * then rows by ceiling division. The height allows 50 px per row on top of 100, with a
		 * minimum of 170. Example: width 800 gives (800-20)/140 = 5 per row, so 12 tabs need 3
		 * rows and 250 px.
		 */
		double getPreferredTabHeight(double width,int numThumbs)
		{
			int cWidth=thumbWidth+hgap;
			tabsPerRow=(int)Math.max(1,(width-2*hInset)/cWidth);
			displayRows=(numThumbs-1)/tabsPerRow+1;
			return Math.max(170, 100+50*displayRows);
		}
		private void setSelectedStateOfTab(int index,boolean selected)
		{
			List<Node> children=this.getChildren();
			if (index<0 || index>=children.size())
				return;
			((ThumbTab)children.get(index)).setSelectedState(selected);			
		}
		/**
		 * Moves the selected style from the old index to the new one; a side whose index is out of
		 * range is skipped.
		 */
		private void setSelectedTabIndex(int index)
		{
			if (selectedTabIndex==index)
				return;
			List<Node> children=getChildren();
			if (selectedTabIndex>=0 && selectedTabIndex<children.size())
				((ThumbTab)children.get(selectedTabIndex)).setSelectedState(false);
			selectedTabIndex=index;
			if (index>=0 && index<children.size())
				((ThumbTab)children.get(index)).setSelectedState(true);
		}
		/**
		 * Does nothing unless tabCloseRequested approves. Closing the selected tab selects the one
		 * before it, or none if it was at index 0. Closing a tab before the selection decrements
		 * the index so it still points at the same tab. Example: with the selection at 2, closing
		 * index 0 leaves the same tab selected at index 1.
		 */
		boolean closeTab(ThumbTab thumbToClose)
		{
			if (thumbToClose==null)
				return false;
			// Captured before removal because the indexes shift afterwards.
			ThumbTab selected=getSelectedThumb();
			boolean ok=tabCloseRequested(thumbToClose.viewNode);
			if (!ok)
				return false;
			int closedIndex=getChildren().indexOf(thumbToClose);
			getChildren().remove(thumbToClose);
			if (selected==thumbToClose)
				setSelectedTabIndex(selectedTabIndex-1);
			else if (closedIndex>=0 && closedIndex<selectedTabIndex)
				selectedTabIndex--;
			layoutHeader();
			return true;
		}
		/**
		 * Matches by equals on the viewable. An unknown viewable, or the one already selected,
		 * changes nothing.
		 */
		void setSelectedTab(ThumbViewable selected)
		{
			List<Node> children=getChildren();
			for (int i=0; i<children.size(); i++)
			{
				if (((ThumbTab)children.get(i)).viewNode.equals(selected))
				{
					if (i==selectedTabIndex)
						return;
					setSelectedTabIndex(i);
					layoutHeader();
					overlay.hideSearch();
					break;
				}
			}

		}
		/**
		 * get throws for -1 or an index past the end; both cases give null.
		 */
		ThumbTab getSelectedThumb()
		{
			try
			{
				return (ThumbTab)getChildren().get(selectedTabIndex);
			}
			catch (Exception e)
			{
				return null;
			}
		}
		ThumbTab getThumbHoveredOver()
		{
			try
			{
				return (ThumbTab)getChildren().get(hoverTabIndex);
			}
			catch (Exception e)
			{
				return null;
			}
		}
		void layoutHeader()
		{
			layoutHeader(getWidth(),getHeight());
		}
		/**
		 * Walks the children from last to first, filling tabsPerRow slots centred on the width
		 * before moving up a row. Each further row narrows the slot pitch by 10 (at least
		 * thumbWidth/10+5) and the tab height by 5, and rises by hRowDrop but never above yLimit.
		 */
		void layoutHeader(double width,double height)
		{
			ObservableList<Node> children=getChildren();
			setPrefHeight(getPreferredTabHeight(width,children.size()));
			double cWidth=thumbWidth+hgap;
			// The bottom row starts 1.3 thumb heights above the bottom edge, and the rows share
			// the span up to yLimit. Example: height 250 with 3 rows gives yHeight 120 and
			// hRowDrop (120-10)/2=55, so the rows sit at y 120, 65 and 10.
			double yHeight=height-thumbHeight*1.3;
			double hRowDrop=Math.max(15,(yHeight-yLimit)/Math.max(1,displayRows-1));
			double currentTabWidth=thumbWidth;
			double currentTabHeight=thumbHeight;
			int row=0;
			int col=0;
			for (int i=children.size()-1; i>=0; i--)
			{
				if (col>=tabsPerRow)
				{
					row++;
					cWidth=Math.max(cWidth-10,thumbWidth/10+5);
					currentTabWidth=Math.max(cWidth-10,thumbWidth/10);
					currentTabHeight=Math.max(currentTabHeight-5,thumbHeight/10);
					yHeight=Math.max(yLimit, yHeight-hRowDrop);
					col=0;
				}
				ThumbTab n=(ThumbTab)children.get(i);
				// Slot centres are spread symmetrically about the middle. Example: width 800, 5
				// per row and pitch 140 give x = 60, 200, 340, 480 and 620 for a 120-wide tab.
				double x=width/2-(tabsPerRow-1)*cWidth/2+cWidth*col-currentTabWidth/2;
				// Only the target bounds change here. The node is placed at its current bounds,
				// and doUpdates moves it toward the target over later updateUI calls.
				n.setLayoutBounds(x,yHeight,currentTabWidth,currentTabHeight,row,displayRows);
				n.setLayoutX(n.currentBounds.getMinX());
				n.setLayoutY(n.currentBounds.getMinY());
				n.resize(n.currentBounds.getWidth(),n.currentBounds.getHeight());
				col++;
			}
		}

		/**
		 * Syncs the children with getObservableNodes. Each unknown viewable gets a new tab at the
		 * end of the list, the front slot, and tabs whose viewable is no longer listed are
		 * removed. Every listed tab gets one animation and thumbnail step per call.
		 */
		void updateUI()
		{
			HashMap<ThumbViewable,ThumbTab> lookup=new HashMap<>();
			ObservableList<Node> children=getChildren();
			for (int i=0; i<children.size(); i++)
			{
				ThumbTab tab=(ThumbTab)children.get(i);
				lookup.put(tab.viewNode, tab);
			}
			boolean doLayout=false;
			//detect new ones to add
			ThumbViewable[] observableNodes=TabControlPane.this.getObservableNodes();
			for (int i=0; i<observableNodes.length; i++)
			{
				ThumbTab tab=lookup.get(observableNodes[i]);
				if (tab==null)
				{
					doLayout=true;
					tab=new ThumbTab(observableNodes[i]);
					// A new tab clears the current selection, and the selection then moves to
					// index 0.
					setSelectedStateOfTab(selectedTabIndex, false);
					selectedTabIndex=-1;
					children.add(tab);
					setSelectedTabIndex(0);
				}
				else
				{
					// Removing matched entries leaves only the stale tabs in lookup. An entry
					// repeated in the array finds no tab on its second occurrence and gets another
					// one.
					lookup.remove(observableNodes[i]);
				}
				tab.doUpdates();
			}
			//detect ones to remove
			for (ThumbTab itab:lookup.values())
			{
				doLayout=true;
				children.remove(itab);
			}
			// Relayout happens only when tabs were added or removed, or the pane was resized.
			double w=getWidth();
			double h=getHeight();
			if (w!=lastWidth || h!=lastHeight)
				doLayout=true;
			lastWidth=w;
			lastHeight=h;
			if (children.size()!=lastChildrenCount)
			{
				doLayout=true;
				lastChildrenCount=children.size();
			}
			if (!doLayout)
				return;
			layoutHeader();
		}
		@Override
		public void handle(Event event)
		{
			if (event.isConsumed())
				return;
			List<Node> children=getChildren();
			EventType et=event.getEventType();
			// Keys are handled only when the thumb pane itself is the target; the mouse press
			// handler requests that focus.
			if (et==KeyEvent.KEY_PRESSED && event.getTarget()==TabControlPane.this.thumbPane)
			{
				KeyCode kc=((KeyEvent)event).getCode();
				int start=0;
				int end=children.size()-1;
				// With fewer than two tabs there is nothing to navigate.
				if (end<=start)
					return;
				// Enter moves the selected tab to the end of the child list, which is the first
				// slot of the bottom row, then reports it.
				if (KeyCode.ENTER == kc && selectedTabIndex>=0)
				{
					ThumbTab n=(ThumbTab)children.get(selectedTabIndex);
					if (n!=null)
					{
						n.toFront();
						layoutHeader();
						tabSelected(n.viewNode);
						return;
					}
				}
				// Indexes run from the front slot upward, so subtracting tabsPerRow moves one row
				// up the screen and adding moves one row down; both are clamped to the list.
				if (KeyCode.KP_UP == kc || KeyCode.UP == kc || KeyCode.PAGE_UP == kc) //move up
				{
					selectedTabIndex=Math.max(selectedTabIndex-tabsPerRow,start);
				}
				else if (KeyCode.KP_DOWN == kc || KeyCode.DOWN == kc || KeyCode.PAGE_DOWN == kc) //move down
				{
					selectedTabIndex=Math.min(selectedTabIndex+tabsPerRow,end);
				}
				else if (KeyCode.HOME == kc) //move to start
				{
					// Home picks the last child, which is the front slot; End picks index 0.
					selectedTabIndex=end;
				}
				else if (KeyCode.END == kc) //move to end
				{
					selectedTabIndex=start;
				}
				else if (KeyCode.KP_LEFT == kc || KeyCode.LEFT == kc) //move left
				{
					// topRow is the position counted from the front slot; r and remainder are its
					// row and column. Left steps the column back, wrapping within the row.
					// Example: 12 tabs (end 11), 5 per row: index 11 is row 0 column 0, Left wraps
					// it to column 4 (index 7), and Right gives index 10. A wrap into a missing
					// slot of a short last row is clamped to index 0.
					int topRow=end-selectedTabIndex;
					int r=topRow/tabsPerRow;
					int remainder=topRow%tabsPerRow;
					remainder--;
					if (remainder<0)
						remainder+=tabsPerRow;
					selectedTabIndex=Math.max(start,Math.min(end-(tabsPerRow*r+remainder),end));
				}
				else if (KeyCode.KP_RIGHT == kc || KeyCode.RIGHT == kc) //move right
				{
					int topRow=end-selectedTabIndex;
					int r=topRow/tabsPerRow;
					int remainder=topRow%tabsPerRow;
					remainder++;
					if (remainder>=tabsPerRow)
						remainder-=tabsPerRow;
					selectedTabIndex=Math.max(start,Math.min(end-(tabsPerRow*r+remainder),end));
				}
				if (selectedTabIndex<0)
					return;
				// The keyboard choice also becomes the hover index. All tabs are cleared, and the
				// chosen one is drawn selected and highlighted.
				hoverTabIndex=selectedTabIndex;
				for (int i=start; i<=end; i++)
					((ThumbTab)children.get(i)).setState(false,false);
				((ThumbTab)children.get(selectedTabIndex)).setState(true,true);
				tabSelected(((ThumbTab)children.get(selectedTabIndex)).viewNode);
			}
			else if (et==MouseEvent.MOUSE_DRAGGED)
			{
				// Only a drag whose target is the overlay itself, with no tab hovered, moves the
				// window.
				if (hoverTabIndex>=0 || event.getTarget()!=TabControlPane.this.overlay)
				{
					//no dragging around since touching a tab
					TabControlPane.this.overlay.setCursor(Cursor.HAND);
				}
				else
				{
					MouseEvent me=(MouseEvent)event;
					double sx=me.getScreenX();
					double sy=me.getScreenY();
					//just move whole window
					Scene scene=this.getScene();
					if (scene==null)
						return;
					Window aw=scene.getWindow();
					// Keeps the scene point recorded at the last move or press under the pointer.
					// Example: a recorded x of 100 with the pointer at screen x 600 puts the
					// window at x 500.
					aw.setX(sx-pressX);
					aw.setY(sy-pressY);
					TabControlPane.this.overlay.setCursor(Cursor.MOVE);
				}
			}
			else if (et==MouseEvent.MOUSE_MOVED)
			{
				MouseEvent me=(MouseEvent)event;
				// Recorded on every move, so a drag starts from the last point seen before the
				// button went down.
				pressX=me.getSceneX();
				pressY=me.getSceneY();
				hoverTabIndex=-1;
				// Scans from the last child, which is drawn on top, so where tabs overlap the
				// topmost one wins and the rest are unhighlighted.
				for (int i=children.size()-1; i>=0; i--)
				{
					ThumbTab n=(ThumbTab)children.get(i);
					if (n.isOver(me) && hoverTabIndex==-1)
					{
						n.setHighlightState(true);
						hoverTabIndex=i;
					}
					else
					{
						n.setHighlightState(false);
					}
				}
				if (hoverTabIndex<0)
				{
					TabControlPane.this.overlay.setCursor(Cursor.MOVE);
				}
				else
				{
					TabControlPane.this.overlay.setCursor(Cursor.HAND);
				}
			}
			else if (et==MouseEvent.MOUSE_PRESSED)
			{
				// Focus is needed for the KEY_PRESSED branch, which requires the thumb pane as
				// target.
				requestFocus();
				MouseEvent me=(MouseEvent)event;
				pressX=me.getSceneX();
				pressY=me.getSceneY();
				try
				{
					// Returning here also skips hideSearch below, so a press on empty space or on
					// the already selected tab leaves the search as it is.
					if (hoverTabIndex<0 || hoverTabIndex==selectedTabIndex)
						return;
					setSelectedTabIndex(hoverTabIndex);
					tabSelected(((ThumbTab)children.get(selectedTabIndex)).viewNode);
				}
				catch (Exception e)
				{
					//not overlaying any tab so ignore
				}
				overlay.hideSearch();
			}
			else if (et==MouseEvent.MOUSE_EXITED)
			{
				overlay.hideSearch();
			}
			else if (et==MouseEvent.MOUSE_CLICKED)
			{
				MouseEvent me=(MouseEvent)event;
				// A double click moves the selected tab to the front slot and reports it, as Enter
				// does.
				if (me.getClickCount()>=2 && selectedTabIndex>=0)
				{
					ThumbTab n=(ThumbTab)children.get(selectedTabIndex);
					if (n!=null)
					{
						n.toFront();
						layoutHeader();
						tabSelected(n.viewNode);
						return;
					}
				}
			}
		}
	}
	@Override
	protected void layoutChildren()
	{
		super.layoutChildren();
		thumbPane.setLayoutX(0);
		thumbPane.setLayoutY(0);
		thumbPane.resize(this.getWidth(),this.getHeight());
		overlay.setLayoutX(0);
		overlay.setLayoutY(0);
		overlay.resize(this.getWidth(),this.getHeight());
	}
	/**
	 * Bordered thumbnail of one viewable. It keeps a target rectangle set by layout and a current
	 * rectangle that follows it in steps. Two independent flags drive its look: selected chooses
	 * the border colour and highlighted chooses the reflection.
	 */
	class ThumbTab extends BorderPane
	{
		ImageView imageView;
		ThumbViewable viewNode;
		Rectangle2D currentBounds,targetBounds;
		int borderInset;
		double animationRate;
		boolean hoveringNearTop,highlighted,selected;
		Effect normalEffect,selectedEffect,highlightEffect;
		String normalStyle,selectedStyle,highlightStyle;

		ThumbTab(ThumbViewable view)
		{
			this.viewNode=view;
			animationRate=20;
			borderInset=3;
			hoveringNearTop=false;
			imageView=new ImageView();
			imageView.setFitWidth(thumbWidth);
			imageView.setFitHeight(thumbHeight);
			imageView.setPreserveRatio(false);
			imageView.setCursor(Cursor.HAND);
			highlightEffect=new Reflection(0,0.4,0.5,0);
			selectedEffect=new Reflection(0,0.4,0.5,0);
			normalEffect=new Reflection(0,0.25,0.5,0);
			normalStyle="-fx-border-width:2 2 0 2; -fx-border-color:#58ACFA; -fx-border-radius:2 2 0 0; -fx-background-color:transparent;";
			highlightStyle="-fx-border-width:2 2 0 2; -fx-border-color:#58FA82; -fx-border-radius:2 2 0 0; -fx-background-color:transparent;";
			selectedStyle="-fx-border-width:2 2 0 2; -fx-border-color:#88FCFF; -fx-border-radius:2 2 0 0; -fx-background-color:transparent;";
			// Current bounds start equal to the target at the origin, so a new tab slides from the
			// top-left corner toward its slot.
			setLayoutBounds(0,0,thumbWidth,thumbHeight,0,1);
			this.currentBounds=targetBounds;
			this.setStyle(normalStyle);
			imageView.setEffect(normalEffect);
			imageView.setStyle("-fx-background-color:#ccc");
			this.setCenter(imageView);
			this.setClip(new Rectangle(0,0,thumbWidth,thumbHeight));
		}
		boolean hasBeenEdited()
		{
			return viewNode.hasBeenEdited();
		}
		/**
		 * Rows further back get a darker reflection: brightness -0.2 on row 0 and -0.4 on row 2.
		 * The new effect is shown at once only when the tab is not highlighted; otherwise setState
		 * applies it when highlighting ends. The image is inset on the top and sides only,
		 * matching the border style, which has no bottom edge.
		 */
		void setLayoutBounds(double x,double y,double w,double h,int row,int displayRows)
		{
			Reflection r=new Reflection(0,0.25,0.5,0);
			r.setInput(new ColorAdjust(0,0,-0.2-row*0.1,0));
			this.normalEffect=r;
			if (!highlighted)
				imageView.setEffect(normalEffect);
			this.targetBounds=new Rectangle2D(x,y,w,h);
			this.setPrefWidth(w);
			this.setPrefHeight(h);
			imageView.setFitWidth(w-2*borderInset);
			imageView.setFitHeight(h-borderInset);
			imageView.setLayoutX(borderInset);
			imageView.setLayoutY(borderInset);
			imageView.resize(w-2*borderInset,h-borderInset);
		}
		/**
		 * Clamps a step to ±animationRate, so each update moves each edge by at most 20 px.
		 */
		double rateLimit(double a)
		{
			if (a>0 && a>animationRate)
				return animationRate;
			if (a<0 && a<-animationRate)
				return -animationRate;
			return a;
		}
		/**
		 * Moves x, y, width and height toward the target by one clamped step each, and returns
		 * early once all four match exactly. Example: moving x from 0 to 340 takes 17 steps. The
		 * clip follows the current size.
		 */
		void animateToTargetPosition()
		{
			double a,b,c,d;
			a=targetBounds.getMinX()-currentBounds.getMinX();
			b=targetBounds.getMinY()-currentBounds.getMinY();
			c=targetBounds.getWidth()-currentBounds.getWidth();
			d=targetBounds.getHeight()-currentBounds.getHeight();
			if (a==0.0f && b==0.0f && c==0.0f && d==0.0f)
				return;
			a=rateLimit(a);
			b=rateLimit(b);
			c=rateLimit(c);
			d=rateLimit(d);
			currentBounds=new Rectangle2D(currentBounds.getMinX()+a, currentBounds.getMinY()+b, currentBounds.getWidth()+c, currentBounds.getHeight()+d);
			this.setLayoutX(currentBounds.getMinX());
			this.setLayoutY(currentBounds.getMinY());
			this.resize(currentBounds.getWidth(),currentBounds.getHeight());
			this.setClip(new Rectangle(0,0,currentBounds.getWidth(),currentBounds.getHeight()));
		}
		/**
		 * Requests the thumbnail at the tab's current inner size, and only when the viewable
		 * reports a change. A tab with no size yet is skipped.
		 */
		void doUpdates()
		{
			animateToTargetPosition();
			int w=(int)(this.getWidth()-2*borderInset);
			int h=(int)(this.getHeight()-borderInset);
			if (w<=0 || h<=0)
				return;
			if (viewNode.updateView())
			{
				imageView.setImage(viewNode.getImageForThumbnail(w,h));
			}
		}
		public void setHighlightState(boolean b)
		{
			setState(selected,b);
		}
		public void setSelectedState(boolean b)
		{
			setState(b,highlighted);
		}
		/**
		 * A call that leaves both flags unchanged does nothing.
		 */
		public void setState(boolean select,boolean highlight)
		{
			if (this.selected==select && this.highlighted==highlight)
				return;
			this.selected=select;
			this.highlighted=highlight;
			if (highlight)
				imageView.setEffect(highlightEffect);
			else
				imageView.setEffect(normalEffect);
			if (select)
				this.setStyle(selectedStyle);
			else
				this.setStyle(normalStyle);
		}
		public boolean isHoveringNearTop()
		{
			return hoveringNearTop;
		}
		/**
		 * Pointer coordinates are compared with currentBounds in the thumb pane's space. It also
		 * records whether the pointer is within 30 px of the tab's top, which the overlay uses to
		 * show the label and close button.
		 */
		public boolean isOver(MouseEvent e)
		{
			boolean over = currentBounds.contains(e.getX(),e.getY());
			hoveringNearTop=over && e.getY()-currentBounds.getMinY()<30;
			return over;
		}
	}

	/**
	 * Supplies the viewables to show as tabs. With this default, every tab is removed on the next
	 * updateUI.
	 */
	protected ThumbViewable[] getObservableNodes()
	{
		return new ThumbViewable[0];
	}
	/**
	 * Called when a tab is chosen by click, keyboard, double click, Enter or search.
	 */
	protected void tabSelected(ThumbViewable tab)
	{
		//do nothing
	}
	/**
	 * Decides whether closeTab may remove the tab; false keeps it. This default refuses every
	 * close.
	 */
	protected boolean tabCloseRequested(ThumbViewable tab)
	{
		return false;
	}
	/**
	 * Receives viewables created by the add-web, open-file and open-directory buttons. They appear
	 * as tabs only once getObservableNodes returns them.
	 */
	protected void addNewViewable(ThumbViewable newViewable)
	{
		//do nothing
	}
	/**
	 * Hooks for the three window buttons, each fired on a single click over its box.
	 */
	protected void closeRequested()
	{
		//do nothing
	}
	protected void maximiseRequested()
	{
		//do nothing
	}
	protected void minimiseRequested()
	{
		//do nothing
	}
}

/*
 * Stacks ThumbViewables so that the last child is the selected one. Only that child is sized to
 * fill the pane; the others keep the backing size they were given when added. setSelectedNode
 * moves a view to the top through layoutChildren(Node) and tells both the old and new top views.
 * Searches and reloads walk all children and cast each one to ThumbViewable.
 */
package org.mivitec.client;

import java.util.ArrayList;

import javafx.collections.ObservableList;
import javafx.scene.Node;
import javafx.scene.layout.Region;
import javafx.scene.shape.Rectangle;

public class MainStackPane extends Region
{
	/**
	 * Size given to each view when it is added; 960x800 by default.
	 */
	private int backingWidth;
	private int backingHeight;
	
	public MainStackPane() {
		this(960,800);
	}
	
	public MainStackPane(int backingWidth, int backingHeight) {
		this.backingWidth = backingWidth;
		this.backingHeight = backingHeight;
	}
	
	protected void layoutChildren() {
		layoutChildren(null);
	}
	
	protected void layoutChildren(Node selected) {
		// The clip keeps lower children, which may be larger than the pane, from drawing outside
		// it.
		setClip(new Rectangle(0, 0, getWidth(), getHeight()));

		// Note the highest level child represents the current node.
		ObservableList<Node> kids = getChildren();
		
		if (selected!=null) {
			// Removing and then adding moves the selected node to the end of the list, which is
			// the top.
			kids.remove(selected);
			kids.add(selected);
		}
		
		if (kids.size()==0) {
			return;
		}
		
		// Only the top child is resized; the others keep their earlier size.
		Node zChild = kids.get(kids.size()-1);
		zChild.setLayoutX(0);
		zChild.setLayoutY(0);
		zChild.resize(getWidth(), getHeight());
	}
	

	public void addComponent(ThumbViewable node)
	{
		getChildren().add(node);
		node.setLayoutX(0);
		node.setLayoutY(0);
		node.resize(backingWidth, backingHeight);
	}

	public ThumbViewable[] getThumbViewables()
	{
		ObservableList<Node> children = getChildrenUnmodifiable();
		ThumbViewable[] rval = new ThumbViewable[children.size()];
		children.toArray(rval);
		return rval;
	}

	public void updateUI() {
	}

	public void reloadAll() {
		ObservableList<Node> children = getChildrenUnmodifiable();
		for(int i=0; i<children.size(); i++) {
			ThumbViewable v = (ThumbViewable) children.get(i);
			v.reloadContents();
		}
	}

	/**
	 * A child matches on an exact ID, or when the argument occurs in its source spec or metadata.
	 * The continue statements add each child at most once.
	 */
	public ThumbViewable[] findAssociatedViews(String IDorURL)
	{
		ArrayList<ThumbViewable> rval = new ArrayList();
		ObservableList<Node> children =  getChildrenUnmodifiable();
		for(int i=0; i<children.size(); i++) {
			ThumbViewable test = (ThumbViewable) children.get(i);
			if (test.getID().equals(IDorURL)) {
				rval.add(test);
				continue;
			}

			String urlspec = test.getSourceSpec();

			if (urlspec!=null && urlspec.indexOf(IDorURL)>=0) {
				rval.add(test);
				continue;
			}

			String metadata = test.getMetadata();
			if (metadata!=null && metadata.indexOf(IDorURL)>=0) {
				rval.add(test);
				continue;
			}
		}
		ThumbViewable[] arry = new ThumbViewable[rval.size()];
		rval.toArray(arry);
		return arry;
	}

	protected boolean closeRequested(ThumbViewable source)
	{
		getChildren().remove(source);
		return true;
	}

	public int getViewableCount()
	{
		return getChildren().size();
	}

	public void setSelectedNode(ThumbViewable component) {
		ObservableList<Node> kids = getChildren();
		
		if (kids.size()>0) {
			// If component is already on top, it is told false and then true.
			ThumbViewable cur = (ThumbViewable)kids.get(kids.size()-1);
			cur.viewStateChanged(false);
		}
		
		layoutChildren(component);
		component.viewStateChanged(true);
	}
	
	public ThumbViewable getSelectedNode() {
		ObservableList<Node> kids = getChildren();
		if (kids.size()==0) {
			return null;
		}else{
			return (ThumbViewable)kids.get(kids.size()-1);
		}
	}
	
}

/*
 * Lays out rectangle symbols as a left-to-right tree. apply attaches each visible RectSymbol under
 * an already placed node it is linked to by lines, or under an invisible root. It then places
 * nodes horizontally, with each child offset from its parent, and vertically from the leaves up,
 * so each parent is centred on its children.
 */
package com.galberio.graphics;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Arrange the symbols in a diagram according to the diagram's lines.
 * For now, only supports a hierarchy (tree) of symbols.
 */
public class TreeLayout implements DiagramLayout {

	private static Logger log = Logger.getLogger(TreeLayout.class);

	private static final int verticalMarigin = 10;
	private static final int horizontalMarigin = 60;
	private static final int leftBorder = 10;
	private static final int topBorder = 10;

	@Override
	public void apply(Diagram diagram) {
		Node root = new Node(null);
		// get a list of symbols, decending
		ArrayList<RectSymbol> rects = new ArrayList<RectSymbol>();
		for (Iterator<Symbol> i = diagram.iterateVisibleSymbols(); i.hasNext();) {
			Symbol symbol = i.next();
			if (symbol instanceof RectSymbol) {
				RectSymbol rect = (RectSymbol)symbol;
				// Inserting at index 0 reverses the iteration order, so later symbols are placed
				// first and can become parents of earlier ones.
				rects.add(0, rect);
			}
		}
		ArrayList<TreeLayout.Node> nodes = new ArrayList<TreeLayout.Node>();
		for (RectSymbol rect : rects) {
			Node node = new Node(rect);
			// A node with no line to an earlier placed node starts its own top-level subtree under
			// the root.
			if (!node.placeInTree(diagram, nodes)) {
				node.parent = root;
				root.children.add(node);
			}
			nodes.add(node);
		}
		// at this point, we have a tree.
		root.setX(leftBorder);
		root.setY(topBorder);
		if (log.isDebugEnabled()) {
			StringBuffer buf = new StringBuffer("Result:\n");
			root.tree2string(buf, "");
			log.debug(buf.toString());
		}
	}

	private static class Node {
		private static final String TAB = "    ";
		private final RectSymbol rect;
		private Node parent;
		private LinkedList<Node> children = new LinkedList<Node>();

		public Node(RectSymbol rect) {
			this.rect = rect;
		}

		@Override
		public String toString() {
			if (rect == null) 
				return "Root";
			return rect.getCompartmentSize(0) > 0 ? rect.getText(0, 0) : "Node";
		}

		public void tree2string(StringBuffer buf, String marigin) {
			buf.append(marigin).append(this);
			if (rect != null) {
				buf.append(" at (").append(rect.getX()).append(",").append(rect.getY()).append(")");
			}
			buf.append(" width=").append(calculateWidth()).append(", height=").append(calculateHeight()).append("\n");
			for (Node child : children) {
				child.tree2string(buf, marigin + TAB);
			}
		}

		public boolean placeInTree(Diagram diagram, List<Node> nodes) {
			if (log.isDebugEnabled()) log.debug("Place "+this);
			Node conn = null;
			List<Symbol> connectedTo = diagram.findConnectedSymbolsViaLines(this.rect);
			for (Iterator<Symbol> i = connectedTo.iterator(); i.hasNext(); ) {
				Symbol sym = i.next();
				for (Node n : nodes) {
					// The conn == null test keeps the first match, so the earliest symbol in the
					// connected list that already has a node becomes the parent.
					if (n.rect == sym && conn == null) {
						conn = n;
					}
				}
			}
			if (conn != null) {
				if (log.isDebugEnabled()) log.debug("Place "+this+" under "+conn);
				this.parent = conn;
				conn.children.add(this);
				return true;
			}
			return false;
		}
		
		/**
		 * Returns vertical size, or total height of the tree, if it has multiple children
		 */
		public int calculateHeight() {
			int height = this.rect != null ? this.rect.getH() : 0;
			int childrenHeight = 0;
			for (Node n : children) {
				// Children stack with a 10 pixel gap. For example, heights 30 and 40 give 30+10+40
				// = 80, and the node reports 80 unless its own rect is taller.
				if (childrenHeight > 0) childrenHeight += verticalMarigin;
				childrenHeight += n.calculateHeight();
			}
			return childrenHeight > height ? childrenHeight : height;
		}
		
		/**
		 * Returns horizontal size.
		 * Simply returns the rect's width. 
		 */
		public int calculateWidth() {
			return this.rect != null ? this.rect.getW() : 0;
		}
		
		/**
		 * Position the subtree horizontally
		 */
		public void setX(int left) {
			if (rect != null) {
				rect.setX(left);
				// Children start to the right of this rect, past its width plus 60. A rect at x=10
				// with width 100 puts its children at x=170. The root has no rect, so its children
				// share its left edge.
				left += calculateWidth() + horizontalMarigin;
			}
			for (Node child : children) {
				child.setX(left);
			}
		}
		
		/**
		 * Adjust the Y position for the whole underlaying tree
		 */
		public void setY(int top) {
			int y = top;
			// Children are placed first, each below the previous child's subtree height plus the
			// gap, because this rect's y is worked out from where they end up.
			for (Node child : children) {
				child.setY(y);
				y += child.calculateHeight() + verticalMarigin;
			}
			if (rect != null) {
				if (children.size() == 0) {
					if (log.isDebugEnabled())log.debug(this +": "+top);
					rect.setY(top);
				} else if (children.size() == 1) {
					Node child = children.get(0);
					// Centres this rect on its only child. A child at y=50 with height 40 and an
					// own height of 20 gives 50+(40-20)/2 = 60, clamped so it never goes above
					// top.
					int rectY = child.rect.getY() + (child.rect.getH() - rect.getH())/2;
					if (log.isDebugEnabled())log.debug(this +": child.y="+child.rect.getY() + " h="+child.rect.getH());
					rect.setY(Math.max(rectY, top));
				} else {
					Node first = children.get(0);
					Node last = children.get(children.size()-1);
					// Centres between the first child's top and the last child's bottom. With
					// first.y=10, last.y=70, last.h=30 and own h=20 this gives (10+70+30-20)/2 =
					// 45.
					int rectY = (first.rect.getY() + (last.rect.getY() + last.rect.getH() - rect.getH()))/2;
					if (log.isDebugEnabled())log.debug(this +": first.y="+first.rect.getY() + " h="+first.rect.getH()+
							", last.y="+last.rect.getY() + " h="+last.rect.getH());
					rect.setY(Math.max(rectY, top));
				}
			}
		}
	}
}

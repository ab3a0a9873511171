/*
 * Moves keyboard focus through a component list that changes across calls. Forward traversal drops
 * the last two entries while the collapsible panel reports collapsed, and it swaps in the child
 * list when it reaches a FocusableComponentContainer that has children. The outer list waits in
 * oldOrder and is put back when the panel expands or the last child is passed. Backward traversal
 * never swaps lists; it only skips hidden or disabled entries.
 */
package com.talralia.aerobahn.util.aerobahnLauncher;

import java.awt.Component;
import java.awt.Container;
import java.awt.FocusTraversalPolicy;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JTabbedPane;

public class AerobahnLoginClientFocusTraversalPolicy extends FocusTraversalPolicy {

	private List<Component> order;
	private List<Component> oldOrder = new ArrayList<Component>();
	private AerobahnLoginClient.CollapsiblePanel cpane;
	private JTabbedPane tabs;
	private boolean traversingChildren;

	public AerobahnLoginClientFocusTraversalPolicy(List<Component> order, AerobahnLoginClient.CollapsiblePanel cpane, JTabbedPane tabs) {
		this.order = new ArrayList<Component>(order);
		this.cpane = cpane;
		this.tabs = tabs;
	}
	@Override
	public Component getComponentAfter(Container focusCycleRoot,
			Component aComponent) {
		// A component that is not in the list gives indexOf -1 and so index 0; the modulo wraps
		// the last entry, e.g. index 4 of 5, back to 0.
		int idx = (order.indexOf(aComponent) + 1) % order.size();
		Component component = order.get(idx);
		if (cpane != null && cpane.isCollapsed()) {
			traversingChildren = false;
			if (oldOrder.isEmpty()) {
				oldOrder.addAll(order);
				order.subList(order.size()-2, order.size()).clear();
			}
		}
		else if (!oldOrder.isEmpty() && !traversingChildren) {
			order.clear();
			order.addAll(oldOrder);
			oldOrder.clear();
		}

		if (component instanceof FocusableComponentContainer) {
			int selectedIndex = tabs.getSelectedIndex();
			// With the second tab selected, the entry after the container is used instead.
			if (selectedIndex == 1) component = order.get(idx+1);

			FocusableComponentContainer tabComponent = (FocusableComponentContainer) component;
			if (tabComponent.hasChildren()) {
				if (oldOrder.isEmpty()) oldOrder.addAll(order);
				order.clear();
				// The container itself is returned; on the next call it is not in the child list,
				// so traversal starts at child 0.
				order.addAll(tabComponent.getChildComponents());

				traversingChildren = true;
			}
		}
        else {
			if (!component.isVisible() || !component.isEnabled()) {
				int i = idx + 1;
				if (i >= order.size()) i = 0;
				component = order.get(i);

				// Stops after one full lap, which returns the starting entry if no entry is both
				// visible and enabled.
				while((!component.isVisible() || !component.isEnabled()) && i != idx) {
					i++;
					if (i >= order.size()) i = 0;
					component = order.get(i);
				}
				return component;
			}
			if (!oldOrder.isEmpty()) {
				// Inside a child list, every child except the last is returned directly; passing
				// the last child restores the outer list.
				if (idx < order.size()-1) return order.get(idx);

				order.clear();
				order.addAll(oldOrder);
				oldOrder.clear();
			}
		}

		return component;
	}

	@Override
	public Component getComponentBefore(Container focusCycleRoot,
			Component aComponent) {
		int idx = order.indexOf(aComponent) - 1;
		if (idx < 0) idx = order.size() - 1;
		Component component = order.get(idx);
		if (!(component instanceof FocusableComponentContainer)) {
			if (!component.isVisible() || !component.isEnabled()) {
				int i = idx - 1;
				if (i < 0) i = order.size() - 1;
				component = order.get(i);

				while((!component.isVisible() || !component.isEnabled()) && i != idx) {
					i--;
					if (i < 0) i = order.size() - 1;
					component = order.get(i);
				}
				return component;
			}
			else {
				return order.get(idx);
			}
		}
		else {
			FocusableComponentContainer tabComponent = (FocusableComponentContainer) component;
			if (tabComponent.hasChildren()) return order.get(idx);
		}

		return component;
	}

	@Override
	public Component getDefaultComponent(Container focusCycleRoot) {
		return order.get(0);
	}

	@Override
	public Component getLastComponent(Container focusCycleRoot) {
		return order.get(order.size()-1);
	}

	@Override
	public Component getFirstComponent(Container focusCycleRoot) {
		return order.get(0);
	}

}

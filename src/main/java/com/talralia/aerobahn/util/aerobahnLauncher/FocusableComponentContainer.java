package com.talralia.aerobahn.util.aerobahnLauncher;

import java.awt.Component;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Container Component for having multiple components as a focus target.
 */
@SuppressWarnings("serial")
// Suppressed warning - List is not serializable
public class FocusableComponentContainer extends Component {
    
    /** The childComponents. */
    private List<Component> childComponents;

    /**
     * Creates a blank FocusableComponentContainer.
     */
    public FocusableComponentContainer() {
        childComponents = new ArrayList<Component>();
    }
    
    /**
     * Returns whether this container has components or not.
     * 
     * @return whether this container has components or not.
     */
    public boolean hasChildren() {
        return childComponents != null && !childComponents.isEmpty();
    }
    
    /**
     * Adds children to this FocusableComponentContainer.
     * 
     * @param children the children
     */
    public void addChildren(Component... children) {
        // Children are appended in argument order. Duplicates and components already in the list
        // are not filtered out.
        childComponents.addAll(Arrays.asList(children));
    }

    /**
     * Returns the list of child components.
     * 
     * @return the list of child components.
     */
    public List<Component> getChildComponents() {
        // This returns the live list, so changes made by a caller change this container's
        // children.
        return childComponents;
    }
    
    
}

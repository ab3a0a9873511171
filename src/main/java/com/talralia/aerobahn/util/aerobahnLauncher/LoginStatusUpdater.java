/*
 * Holds the latest login status and announces each change to listeners as a "loginStatus" property
 * change; PropertyChangeSupport fires nothing when old and new values are equal.
 */
package com.talralia.aerobahn.util.aerobahnLauncher;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;

public class LoginStatusUpdater {

  private PropertyChangeSupport pcs = new PropertyChangeSupport(this);

  private String status;

  public void setStatus(String s) {
    // Arguments are evaluated left to right, so the old status is read before the assignment
    // stores s.
    pcs.firePropertyChange("loginStatus", status, status = s);
  }

  public void addListener(PropertyChangeListener listener) {
    this.pcs.addPropertyChangeListener(listener);
  }
}

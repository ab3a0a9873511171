/*
 * Delivers login status values to Swing's event thread: when the worker runs, doInBackground
 * registers it with the LoginStatusUpdater, and each later "loginStatus" change is published so
 * subclasses receive batches in process on the EDT.
 */
package com.talralia.aerobahn.util.aerobahnLauncher;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.List;

import javax.swing.SwingWorker;

public abstract class LoginStatusListener<T, S> extends SwingWorker<T, S> implements PropertyChangeListener {

  protected LoginStatusUpdater updater;

  public LoginStatusListener(LoginStatusUpdater updater) {
    this.updater = updater;
  }

  @Override
  protected T doInBackground() throws Exception {
    updater.addListener(this);
    return null;
  }

  @Override
  public void propertyChange(final PropertyChangeEvent evt) {
    if ("loginStatus".equals(evt.getPropertyName())) {
      publish((S) evt.getNewValue());
    }

  }

  @Override
  protected abstract void process(final List<S> chunks);

}

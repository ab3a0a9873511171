/*
 * A list model of host nicknames, whose add appends to the end through addElement.
 */
package com.talralia.aerobahn.util.aerobahnLauncher;

import javax.swing.DefaultListModel;

/**
 * Model of the host list in the manage hosts dialog.
 */
public class NicknameListModel extends DefaultListModel<String> {

    public void add(String nickname) {
        addElement(nickname);
    }
}

/*
 * A combo box model of host nicknames that adds only a check for whether a nickname is already
 * present.
 */
package com.talralia.aerobahn.util.aerobahnLauncher;

import javax.swing.DefaultComboBoxModel;

/**
 * Model of the nickname combo box, which holds each nickname once.
 */
public class NicknameComboBoxModel extends DefaultComboBoxModel<String> {

    public boolean isHostMissing(String nickname) {
        return getIndexOf(nickname) < 0;
    }
}

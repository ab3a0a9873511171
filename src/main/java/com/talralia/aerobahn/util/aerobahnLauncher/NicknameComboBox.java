package com.talralia.aerobahn.util.aerobahnLauncher;

import javax.swing.JComboBox;

/**
 * The login window's list of host nicknames; its items come from a {@link NicknameComboBoxModel}.
 */
public class NicknameComboBox extends JComboBox<String> {
}

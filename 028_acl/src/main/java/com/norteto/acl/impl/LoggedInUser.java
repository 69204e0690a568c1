package com.norteto.acl.impl;

import com.norteto.acl.api.User;

/** The user the login (004) let in; registered in the layer folder com-norteto-acl. */
public class LoggedInUser extends User {

    public LoggedInUser() {
        super(System.getProperty("com.norteto.acl.ui.user"), System.getProperty("com.norteto.acl.ui.password"));
    }
}

/*
 * Login window contract: shown with a listener for OK and Cancel, then marked busy, warned or
 * destroyed.
 */
package com.norteto.cms.core.startup.gui;

public interface GuiLoginView {

    interface GuiLoginViewListener {

        void okClicked(String username, String password);

        void cancelClicked();
    }

    void showView(GuiLoginViewListener viewListener);

    void destroyView();

    void setBusy(boolean busy);

    void showWarning();
}
